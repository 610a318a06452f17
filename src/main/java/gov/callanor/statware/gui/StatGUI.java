/*
 * Builds a fixed-size Swing form from Parameter objects and hands each created widget back to its
 * Parameter through setGuiItem, so callers later read values from the Parameter itself.
 * addParameter picks a widget builder from the parameter's type string, records the parameter in a
 * name-keyed map, then lays the widgets out with one shared GridBagConstraints object whose fields
 * carry over from call to call. Browse buttons route back to actionPerformed through an action
 * command made of a prefix plus the parameter name, which opens a chooser starting at the last
 * chosen path. Buttons from addButton sit in a bottom row.
 */
package gov.callanor.statware.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Callers build the form after construction by calling addParameter, addParameterGroup and
 * addButton, then pack and show the frame.
 */
public class StatGUI extends JFrame implements ActionListener, KeyListener {

	protected HashSet<ActionListener> actionListeners;
	
	protected String homeDirectory = null;
	protected String currDirectory = null;
	
	/**
	 * Keyed by parameter name; a second parameter with the same name replaces the first in the
	 * map, while the first one's widgets stay on the panel.
	 */
	protected HashMap<String, Parameter> parameters;	
	
	protected String appTitle;

	protected Box mainPanel;
	protected JPanel dataPanel;
	protected Box buttonBox;
	/**
	 * Shared, mutable constraints reused for every component; each layout branch sets only the
	 * fields it needs, so others such as weightx keep whatever value the previous call left.
	 */
	protected GridBagConstraints c;
	
	protected Insets standardInsets;
	
	protected GridBagLayout gbLayout;
	protected double lblWeight = 1;
	protected double btnWeight = 0.5;
	protected double textWeight = 2.5;
	protected int border = 10;			// for empty space around edges of dialog box
	protected int textColumns = 20;
	
	/**
	 * Action command prefixes; the parameter name follows, e.g. BROWSE-FILE-file.param1, and
	 * actionPerformed strips the prefix to look the parameter up.
	 */
	protected final String browseFileString = "BROWSE-FILE-";
	protected final String browseDirString = "BROWSE-DIR-";
	
	protected String os;

	public static final String OS_WINDOWS = "WINDOWS";
	public static final String OS_MAC = "MAC";
	
	public StatGUI()
	{
		appTitle = "";
		initialize();
	}
	
	public StatGUI(String title)
	{
		super(title);
		appTitle = title;
		initialize();
	}
	
	/**
	 * Both constructors call this, so the map exists before any addParameter call. The content is
	 * a vertical box: the gridbag data panel, a gap of border pixels, then the button row, which
	 * starts with a border-wide strut so the first button is indented.
	 */
	protected void initialize()
	{
		parameters = new HashMap<String, Parameter>();
		actionListeners = new HashSet<ActionListener>();
		
		setResizable(false);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		Box mainBox = new Box(BoxLayout.Y_AXIS);
		
		gbLayout = new GridBagLayout();
		c = getDefaultGridBagConstraints();
		dataPanel = new JPanel(gbLayout);
		buttonBox = new Box(BoxLayout.X_AXIS);
		
		buttonBox.add(Box.createHorizontalStrut(border));
		
		mainBox.add(dataPanel);
		mainBox.add(Box.createVerticalStrut(border));
		mainBox.add(buttonBox);
		
		getContentPane().add(mainBox);
		
		
		// Linux takes the Mac branch (R from the PATH); os stays null for any other name.
		String osName = System.getProperty("os.name");
		if (osName.contains("Windows"))
		{
			os = OS_WINDOWS;
		}
		else if (osName.contains("Mac") || osName.contains("Linux"))
		{
			os = OS_MAC;
		}
		
	}
	
	/**
	 * Returns new constraints that stretch components horizontally with 4-pixel margins; as a side
	 * effect it replaces standardInsets, which addItemsToPanel later assigns back to c.
	 */
	public GridBagConstraints getDefaultGridBagConstraints()
	{
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		standardInsets = new Insets(4, 4, 4, 4);
		c.insets = standardInsets;
		return c;
	}
	
	public Parameter addParameter(Parameter p)
	{
		return addParameter(p, dataPanel, gbLayout);
	}
	
	/**
	 * Type strings are matched exactly and case-sensitively; an unknown type adds nothing to the
	 * panel but still registers the parameter. Radio parameters get their own bordered panel
	 * placed here across the full row, with weighty one more than the choice count, e.g. 4 for
	 * three choices.
	 */
	public Parameter addParameter(Parameter p, JPanel parentPanel, GridBagLayout parentLayout)
	{
		ParameterGuiItems guiItems = null;
		
		if (p.getType().equals("File"))
			guiItems = createFileParameterGUIItems(p);
		else if (p.getType().equals("Directory"))
			guiItems = createDirectoryParameterGUIItems(p);
		else if (p.getType().equals("String"))
			guiItems = createStringParameterGUIItems(p);
		else if (p.getType().equals("ComboBox"))
			guiItems = createComboBoxParameterGUIItems(p);
		else if (p.getType().equals("Boolean"))
			guiItems = createBooleanParameterGUIItems(p);
		else if (p.getType().equals("Double"))
			guiItems = createDoubleParameterGUIItems(p);
		else if (p.getType().equals("Integer"))
			guiItems = createIntegerParameterGUIItems(p);
        else if (p.getType().equals("Radio")) {
            JPanel radioPanel = createRadioButtonParameterGUIItems(p);
            c.weightx = 1;
            c.weighty = p.getChoices().length+1;
            c.gridwidth = GridBagConstraints.REMAINDER;
            parentLayout.setConstraints(radioPanel, c);
            parentPanel.add(radioPanel);
        }
		
		// Registered by name so actionPerformed can later find this parameter's text field from a
		// browse command.
		parameters.put(p.getName(), p);
		
		if (guiItems != null) {
			addItemsToPanel(guiItems, parentPanel, parentLayout);
		}
		
		return p;
	}
	
	/**
	 * Builds widgets without placing them: returns a ParameterGuiItems for most types, a JPanel
	 * for Radio and null for unknown types, so callers must check the runtime type. The parameter
	 * is registered even when its type is unknown.
	 */
	public Object createParameterGuiItems(Parameter p)
	{
		parameters.put(p.getName(), p);
		
		if (p.getType().equals("File"))
			return createFileParameterGUIItems(p);
		else if (p.getType().equals("Directory"))
			return createDirectoryParameterGUIItems(p);
		else if (p.getType().equals("String"))
			return createStringParameterGUIItems(p);
		else if (p.getType().equals("ComboBox"))
			return createComboBoxParameterGUIItems(p);
		else if (p.getType().equals("Boolean"))
			return createBooleanParameterGUIItems(p);
		else if (p.getType().equals("Double"))
			return createDoubleParameterGUIItems(p);
		else if (p.getType().equals("Integer"))
			return createIntegerParameterGUIItems(p);
		else if (p.getType().equals("Radio"))
			return createRadioButtonParameterGUIItems(p);
		
		return null;
	}
	
	/**
	 * The whole group fills one full-width row of the main panel, with weighty equal to the number
	 * of parameters in the list.
	 */
	public List<Parameter> addParameterGroup(List<Parameter> paramList, String caption)
	{
		JPanel groupPanel;
		
		groupPanel = createParameterGroupPanel(paramList, caption);
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = paramList.size();
		gbLayout.setConstraints(groupPanel, c);	
		dataPanel.add(groupPanel);
	
		return paramList;
	}
	
	/**
	 * Nested gridbag panel with a bold caption row, then each parameter laid out through
	 * addParameter into this panel's own layout; group members are therefore also registered in
	 * the shared parameter map.
	 */
	public JPanel createParameterGroupPanel(List<Parameter> paramList, String caption)
	{
		GridBagLayout gb = new GridBagLayout();
		JPanel groupPanel = new JPanel(gb);
		groupPanel.setBorder(BorderFactory.createEtchedBorder());
		
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		JLabel lblCaption = new JLabel(caption);
		Font oldFont = lblCaption.getFont();
		lblCaption.setFont(new Font(oldFont.getName(), Font.BOLD, oldFont.getSize()+2));
		// setConstraints stores a copy of c, so the later changes made to c while adding members
		// don't move the caption.
		gb.setConstraints(lblCaption, c);
		groupPanel.add(lblCaption);
		
		for (Parameter p : paramList)
		{
			addParameter(p, groupPanel, gb);
		}
		
		return groupPanel;
	}
	
	/**
	 * Places any extra component in the main data panel with caller-supplied constraints instead
	 * of the shared c.
	 */
	public void addComponent(Component comp, GridBagConstraints c)
	{
		gbLayout.setConstraints(comp, c);
		dataPanel.add(comp);
	}
	
	private ParameterGuiItems createFileParameterGUIItems(Parameter p) {
		JLabel lbl = new JLabel(p.getPrompt());
		// The default value must be a String; any other type makes this cast throw
		// ClassCastException.
		JTextField tf = new JTextField((String)p.getDefaultValue());		
		tf.setColumns(textColumns);
		JButton btn =  new JButton("Browse");
		// The frame itself handles the click, and the action command carries the name of the
		// parameter whose field receives the chosen path.
		btn.addActionListener(this);
		btn.setActionCommand(browseFileString + p.getName());

		p.setGuiItem(tf);
		
		ParameterGuiItems items = new ParameterGuiItems();
		items.label = lbl;
		items.textBox = tf;
		items.button = btn;
		return items;
	}

	private ParameterGuiItems createDirectoryParameterGUIItems(Parameter p) {
		JLabel lbl = new JLabel(p.prompt);
		JTextField tf = new JTextField((String)p.getDefaultValue());			
		tf.setColumns(textColumns);
		JButton btn =  new JButton("Browse");
		btn.addActionListener(this);
		btn.setActionCommand(browseDirString + p.getName());

		p.setGuiItem(tf);
            
		ParameterGuiItems items = new ParameterGuiItems();
		items.label = lbl;
		items.textBox = tf;
		items.button = btn;
		return items;
	}

	private ParameterGuiItems createStringParameterGUIItems(Parameter p) {
		JLabel lbl = new JLabel(p.getPrompt());
		JTextField tf = new JTextField((String)p.getDefaultValue());			
		tf.setColumns(textColumns);

		p.setGuiItem(tf);
            
		ParameterGuiItems items = new ParameterGuiItems();
		items.label = lbl;
		items.textBox = tf;
		return items;
	}

	private ParameterGuiItems createComboBoxParameterGUIItems(Parameter p) {
		JLabel lbl = new JLabel(p.getPrompt());
		JComboBox cmbBox = new JComboBox(p.getChoices());			
		// The default value is the Integer index of the preselected choice, e.g. 1 selects option2
		// of three choices.
		cmbBox.setSelectedIndex((Integer)p.getDefaultValue());
		cmbBox.setEditable(false);

		p.setGuiItem(cmbBox);
            
		ParameterGuiItems items = new ParameterGuiItems();
		items.label = lbl;
		items.cmbBox = cmbBox;
		return items;
	}

	private ParameterGuiItems createBooleanParameterGUIItems(Parameter p) {
		// No separate label: the prompt is the checkbox text, so addItemsToPanel gives the
		// checkbox a row of its own.
		JCheckBox chkBox = new JCheckBox(p.getPrompt(), (Boolean)p.getDefaultValue());

		p.setGuiItem(chkBox);
            
		ParameterGuiItems items = new ParameterGuiItems();
		items.chkBox = chkBox;
		return items;
	}

	private ParameterGuiItems createDoubleParameterGUIItems(Parameter p) {
		JLabel lbl = new JLabel(p.getPrompt());
		// The default must be a Double; its toString form, e.g. 1.0, seeds the field.
		JTextField tf = new JTextField(
				((Double)p.getDefaultValue()).toString());			
		tf.setColumns(textColumns);

		p.setGuiItem(tf);
          
		ParameterGuiItems items = new ParameterGuiItems();
		items.label = lbl;
		items.textBox = tf;
		return items;
	}

	private ParameterGuiItems createIntegerParameterGUIItems(Parameter p) {
		JLabel lbl = new JLabel(p.getPrompt());
		JTextField tf = new JTextField(
				((Integer)p.getDefaultValue()).toString());			
		tf.setColumns(textColumns);

		p.setGuiItem(tf);
        
		ParameterGuiItems items = new ParameterGuiItems();
		items.label = lbl;
		items.textBox = tf;
		return items;
	}

	// builds a bordered panel with a bold caption and one radio button per choice;
	// the button group becomes the parameter's gui item
	private JPanel createRadioButtonParameterGUIItems(Parameter p) {
		JPanel btnPanel = new JPanel();
		// Zero rows and one column stack the caption and buttons vertically, one per cell, however
		// many choices there are.
		btnPanel.setLayout(new GridLayout(0, 1));
		btnPanel.setBorder(BorderFactory.createEtchedBorder());

		ButtonGroup btnGroup = new ButtonGroup();
		
		JLabel lblCaption = new JLabel(p.getPrompt());
		Font oldFont = lblCaption.getFont();
		lblCaption.setFont(new Font(oldFont.getName(), Font.BOLD, oldFont.getSize()+2));
		btnPanel.add(lblCaption);
		
		// Index of the choice selected at start; an index outside the choices leaves no button
		// selected.
		int initialSelection = (Integer)p.getDefaultValue();
		for (int i=0; i<p.getChoices().length; i++) {
			JRadioButton btn = new JRadioButton(p.getChoices()[i], i == initialSelection);
			// The choice text doubles as action command, so the group's selected button model
			// reports the chosen string.
			btn.setActionCommand(p.getChoices()[i]);
			btnGroup.add(btn);
			btnPanel.add(btn);
		}

		p.setGuiItem(btnGroup);
            
		return btnPanel;
	}
	
	/**
	 * Picks a row shape from which fields are set, tested in this order: checkbox alone; label
	 * plus text box; label, text box and button; label plus combo box. Each row ends with
	 * gridwidth REMAINDER so the next item starts a new row; items with none of these set add
	 * nothing.
	 */
	public void addItemsToPanel(ParameterGuiItems items, JPanel panel, GridBagLayout gb)
	{	
		if (items.chkBox != null) {
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			gb.setConstraints(items.chkBox, c);
			panel.add(items.chkBox);
		}
		else if (items.textBox != null && items.button == null) {
			c.weightx = lblWeight;
			c.weighty = 1;
			c.gridwidth = 1;
			// Reset here so the row uses the standard margins whatever insets c last held.
			c.insets = standardInsets;
			gb.setConstraints(items.label, c);
			panel.add(items.label);
	    	
			c.weightx = textWeight;
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(items.textBox, c);
			panel.add(items.textBox);
		}
		else if (items.textBox != null && items.button != null) {
			c.weightx = lblWeight;
			c.weighty = 1;
			c.gridwidth = 1;
			gb.setConstraints(items.label, c);
			panel.add(items.label);
	    	
			// The text box gives up the button's share: 2.5 minus 0.5 gives 2.0, so label, field
			// and button weigh 1 + 2.0 + 0.5 = 3.5, the same total as a plain label and field row.
			c.weightx = textWeight - btnWeight;
			gb.setConstraints(items.textBox, c);
			panel.add(items.textBox);
	    	
			c.weightx = btnWeight;
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(items.button, c);
			panel.add(items.button);
		}
		else if (items.cmbBox != null) {
			c.weightx = lblWeight;
			c.weighty = 1;
			c.gridwidth = 1;
			c.insets = standardInsets;
			gb.setConstraints(items.label, c);
			panel.add(items.label);
	    	
			c.weightx = textWeight;
			c.gridwidth = GridBagConstraints.REMAINDER;
			gb.setConstraints(items.cmbBox, c);
			panel.add(items.cmbBox);
		}
	}
	
	/**
	 * Appends the button followed by a border-wide strut; the frame does not listen to it, so the
	 * caller attaches listeners to the returned button.
	 */
	public JButton addButton(String caption)
	{
		JButton btn = new JButton(caption);
		buttonBox.add(btn);
		buttonBox.add(Box.createHorizontalStrut(border));
		
		return btn;
	}
	
	/**
	 * Returns the live map rather than a copy, so callers see every registered parameter and any
	 * change they make.
	 */
	public Map<String, Parameter> getParameters()
	{
		return parameters;
	}
	
	public boolean validateParameters()
	{
		return validateParameters(false);
	}
	
	/**
	 * Walks the map in HashMap order, so with several invalid entries the one reported can vary;
	 * it shows the first failure in an error dialog and returns false at once.
	 */
	public boolean validateParameters(boolean silent)
	{		
		for (String key : parameters.keySet())
		{
			if (!parameters.get(key).validate())
			{
				errorMessage("Invalid entry for parameter:\n" + parameters.get(key).getPrompt());
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Handles only browse commands; any other command falls through. The name after the prefix
	 * must be registered, because its gui item is read and cast to a text field.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String actionCmd = ae.getActionCommand();
		
		if (actionCmd.startsWith(browseFileString))
		{
			String param = actionCmd.substring(browseFileString.length());
			String filename = getFile("Choose File");
			JTextField tf = (JTextField)parameters.get(param).getGuiItem();
			// A cancelled chooser returns "", which leaves the field as it was.
			if (!filename.equals("")) tf.setText(filename);
		}
		else if (actionCmd.startsWith(browseDirString))
		{
			String param = actionCmd.substring(browseDirString.length());
			String pathname = getDirectory("Choose Directory");
			JTextField tf = (JTextField)parameters.get(param).getGuiItem();
			if (!pathname.equals("")) tf.setText(pathname);
		}
		
	}
	
	public void keyPressed(KeyEvent ke) { }
	public void keyReleased(KeyEvent ke) { }
	public void keyTyped(KeyEvent ke) { }
	
	/**
	 * Returns false and changes nothing when the path isn't an existing directory; otherwise it
	 * becomes both the home and the starting point of the next chooser.
	 */
	public boolean setHomeDirectory(String homeDir)
	{
		File f = new File(homeDir);
		if (!f.isDirectory())
		{
			return false;
		}
		
		homeDirectory = homeDir;
		currDirectory = homeDir;

		return true;
	}
	
	/**
	 * Modal, files-only chooser opened at currDirectory; on approval it stores the chosen path as
	 * the next starting point and returns it, otherwise it returns an empty string.
	 */
	protected String getFile(String message)
	{
		JFileChooser fc = new JFileChooser(currDirectory);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle(message);
		int returnVal = fc.showOpenDialog(null);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			currDirectory	 = fc.getSelectedFile().getPath();
			return fc.getSelectedFile().getPath();
		}
		else
			return "";
	}
	
	/**
	 * Same as getFile but only directories can be picked.
	 */
	protected String getDirectory(String message)
	{
		JFileChooser fc = new JFileChooser(currDirectory);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle(message);
		int returnVal = fc.showOpenDialog(null);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			currDirectory	 = fc.getSelectedFile().getPath();
			return fc.getSelectedFile().getPath();
		}
		else
			return "";
	}
	
	/**
	 * Echoes the text to standard output, then blocks on a modal error dialog over this frame.
	 */
	protected void errorMessage(String msg)
	{
		System.out.println(msg);
		JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
	}
	
	protected void message(String msg)
	{
		System.out.println(msg);
		JOptionPane.showMessageDialog(this, msg, appTitle, JOptionPane.PLAIN_MESSAGE);
	}
	
	/*
	 * Generate a dialog window with potentially multiple lines of message text.
	 */
	protected Window workingMessage(String msg, String title)
	{
		// Non-modal, so the call returns while the dialog stays up; the close button does nothing,
		// so the caller must dispose the returned window.
		JDialog d = new JDialog(this, title, false);
		
		// Each newline-separated line gets its own label row in a one-column grid, e.g. a two-line
		// message gives two rows.
		String[] lines = msg.split("\n");
		
		JPanel p = new JPanel(new GridLayout(0,1));
		for (int i = 0; i < lines.length; i++)
		{
			System.out.println(i + ": " + lines[i]);
			JLabel lblMsg = new JLabel(lines[i]);
			p.add(lblMsg);
		}

		d.add(p);
		d.pack();
		// After pack the dialog is made at least 200 by 75 pixels, and never smaller than its lines.
		d.setSize(Math.max(200, d.getWidth()), Math.max(75, d.getHeight()));
		d.setLocationRelativeTo(this);
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.setResizable(false);
		d.setVisible(true);
		
		return d;
	}
	
	/**
	 * Widgets built for one parameter; which fields are non-null tells addItemsToPanel the row
	 * shape, and unset fields stay null.
	 */
	public class ParameterGuiItems
	{
		JLabel label;
		JTextField textBox;
		JButton button;
		JComboBox cmbBox;
		JCheckBox chkBox;
	}
	
}
