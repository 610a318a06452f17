package gov.callanor.statware.gui;

import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
* Parameter represents a parameter (option/argument) for the the code
* to run on. The values for this parameter can be assigned to R objects
* if the program to run is written in R.
*/
public class Parameter {

    /**
    * Constant for file as a parameter type. Same as "File".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String FILE_PARAM_TYPE = "File";

    /**
    * Constant for directory as a parameter type. Same as "Directory".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String DIRECTORY_PARAM_TYPE = "Directory";

    /**
    * Constant for String as a parameter type. Same as "String".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String STRING_PARAM_TYPE = "String";

    /**
    * Constant for double as a parameter type. Same as "Double".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String DOUBLE_PARAM_TYPE = "Double";

    /**
    * Constant for integer as a parameter type. Same as "Integer".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String INTEGER_PARAM_TYPE = "Integer";

    /**
    * Constant for boolean as a parameter type. Same as "Boolean".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String BOOLEAN_PARAM_TYPE = "Boolean";

    /**
    * Constant for a JComboBox as a parameter type. Same as "ComboBox".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String COMBOBOX_PARAM_TYPE = "ComboBox";

    /**
    * Constant for a parameter that has no GUI component.
    * Its value is the default value.
    * Same as "NonGUI".
    */
    public static final String NONGUI_PARAM_TYPE = "NonGUI";

    /**
    * Constant for radio button group as a parameter type. Same as "Radio".
    * May be used for checking parameter type, casting, etc.
    */
    public static final String RADIOBUTTON_PARAM_TYPE = "Radio";

    protected String name;
    protected String prompt;
    protected String type;
    protected Object defaultValue;
    protected boolean required;
    protected String[] choices;
    /**
     * Its class must fit the type: JComboBox for ComboBox, JCheckBox for Boolean, ButtonGroup for
     * Radio, JTextField for the rest; NonGUI needs none. The casts below throw ClassCastException
     * otherwise.
     */
    protected Object guiItem;

    /**
    * Constructor.
    * @param name The option/argument name (i.e. "FILES_LOC")
    * @param prompt The prompt shown while editing in the properties (i.e. "Type in or browse for the location of the input files.")
    * @param type The type of parameter, one of the *_PARAM_TYPE constants
    * @param defaultValue The default value for this parameter. This field can be null depending on the type.
    * @param required <b>true</b> if the this parameter is required; <b>false</b> otherwise
    */
    public Parameter(String name, String prompt, String type, Object defaultValue, boolean required) {
        this.name = name;
        this.prompt = prompt;
        this.type = type;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    /**
    * Constructor. This constructor is used for parameters of type 'ComboBox'.
    * @param name The option/argument name (i.e. "FILES_LOC")
    * @param prompt The prompt shown while editing in the properties (i.e. "Type in or browse for the location of the input files.")
    * @param type The type of parameter, so far this is 'ComboBox'
    * @param choices A list of choices for building the ComboBox
    * @param defaultOption The default option for the choice, an index in the choices array
    * @param required <b>true</b> if the this parameter is required; <b>false</b> otherwise
    */
    public Parameter(String name, String prompt, String type, String[] choices, int defaultOption, boolean required) {
        this.name = name;
        this.prompt = prompt;
        this.type = type;
        // Stores the index, boxed, not the chosen string: choices {"a","b"} with 1 give Integer 1.
        this.defaultValue = new Integer(defaultOption);
        this.required = required;
        this.choices = choices;
    }

    /**
    * Get the parameter name.
    * @return the parameter name.
    */
    public String getName() {
        return name;
    }

    /**
    * Get the properties prompt.
    * @return the properties prompt.
    */
    public String getPrompt() {
        return prompt;
    }

    /**
    * Get the type of parameter.
    * @return the type of parameter.
    */
    public String getType() {
        return type;
    }

    /**
    * Get the default value.
    * @return The default value.
    */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
    * Get the <b>required</b> setting.
    * @return the <b>required</b> setting.
    */
    public boolean isRequired() {
        return required;
    }

    /**
    * Get the choices.
    * @return the choices.
    */
    public String[] getChoices() {
        return choices;
    }

    /**
    * Set the gui edit component.
    * @param g the gui edit component.
    */
    public void setGuiItem(Object g) {
      this.guiItem = g;
    }

    /**
    * Get the GUI component.
    * @return the GUI component.
    */
    public Object getGuiItem() {
      return guiItem;
    }

    /**
    * Retrieves the current value of the parameter
    *
    * @return The parameter value, converted according to the parameter type,
    * or null if the type is unknown or a number can't be parsed
    */
    public Object getCurrentValue() {
      // An empty or non-numeric field for Integer or Double ends in the catch and yields null,
      // e.g. "3.5" for an Integer parameter.
      try {
        if (type.equals(COMBOBOX_PARAM_TYPE)) {
          return ((JComboBox)guiItem).getSelectedItem();
        } else if (type.equals(BOOLEAN_PARAM_TYPE)) {
          return new Boolean(((JCheckBox)guiItem).isSelected());
        } else if (type.equals(STRING_PARAM_TYPE)) {
          return ((JTextField)guiItem).getText();
        } else if (type.equals(INTEGER_PARAM_TYPE)) {
          return new Integer(((JTextField)guiItem).getText());
        } else if (type.equals(DOUBLE_PARAM_TYPE)) {
          return new Double(((JTextField)guiItem).getText());
        } else if (type.equals(FILE_PARAM_TYPE) || type.equals(DIRECTORY_PARAM_TYPE)) {
          // No existence check here; validate does that.
          return new File(((JTextField)guiItem).getText());
        } else if (type.equals(NONGUI_PARAM_TYPE)) {
          return defaultValue;
        } else if (type.equals(RADIOBUTTON_PARAM_TYPE)) {
          // The value is the action command of the selected button, so each radio button needs its
          // action command set; with no button selected it is null.
          ButtonModel selected = ((ButtonGroup)guiItem).getSelection();
          return selected == null ? null : selected.getActionCommand();
        } else {
          //can't find type
          return null;
        }
      } catch (NumberFormatException nfe) {
        return null;
      }
    }

    /**
     * Returns the value as text without parsing, so a bad number comes back as typed; Boolean
     * gives "true" or "false".
     */
    public String getCurrentValueString() {
        if (type.equals(COMBOBOX_PARAM_TYPE)) {
          return ((JComboBox)guiItem).getSelectedItem().toString();
        } else if (type.equals(BOOLEAN_PARAM_TYPE)) {
          return new Boolean(((JCheckBox)guiItem).isSelected()).toString();
        } else if (type.equals(RADIOBUTTON_PARAM_TYPE)) {
          // With no button selected the text is empty, as for an empty text field.
          ButtonModel selected = ((ButtonGroup)guiItem).getSelection();
          return selected == null ? "" : selected.getActionCommand();
        } else if (type.equals(NONGUI_PARAM_TYPE)) {
          // A NonGUI parameter therefore needs a non-null default.
          return defaultValue.toString();
        } else {
          //all remaining types are edited in a text field
          return ((JTextField)guiItem).getText();
       }
    }

    /**
     * NonGUI always passes; a missing component fails; required text fields must not be empty;
     * optional blank fields and non-text types pass unchecked; anything else must exist or parse.
     */
    public boolean validate() {
      //nongui params have no component to check
      if (type.equals(NONGUI_PARAM_TYPE)) return true;
      if (guiItem == null) return false;
      //we assume that all non-user-input components are valid
      if (required && !type.equals(BOOLEAN_PARAM_TYPE) && !type.equals(COMBOBOX_PARAM_TYPE) && 
        !type.equals(RADIOBUTTON_PARAM_TYPE) &&
        ((JTextField)guiItem).getText().equals("")) return false;
      // Required text is tested untrimmed and optional text trimmed, so "  " counts as filled when
      // required and as blank when optional.
      if (!required && (type.equals(BOOLEAN_PARAM_TYPE) || type.equals(COMBOBOX_PARAM_TYPE) ||
        type.equals(RADIOBUTTON_PARAM_TYPE) || ((JTextField)guiItem).getText().trim().equals(""))){
        //Don't validate
        return true;
      }
      try {
       
        if (type.equals(FILE_PARAM_TYPE) || type.equals(DIRECTORY_PARAM_TYPE)) {
          // Existence alone is checked for both File and Directory.
          if ((new File(((JTextField)guiItem).getText())).exists() == false) return false;
        } else if (type.equals(INTEGER_PARAM_TYPE)) {
          // The parsed value is discarded; only parsability matters: "12" passes, "12.0" fails
          // here but passes as Double.
          Integer.valueOf(((JTextField)guiItem).getText()).intValue();
          return true;
        } else if (type.equals(DOUBLE_PARAM_TYPE)) {
          Double.valueOf(((JTextField)guiItem).getText()).doubleValue();
        }

        return true;
      } catch (NumberFormatException e) {
        return false;
      }

    }

    /**
    * Return a name and value of the parameter in format &lt;Name&gt; = &lt;value&gt;.
    * @return a name and value of the parameter.
    */
    @Override
    public String toString() {
        // Uses the parsed value, so an unparsable number prints as "null".
        return name + " = " + getCurrentValue();

    }

}
