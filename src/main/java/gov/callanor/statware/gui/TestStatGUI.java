/*
 * Builds a demo form with one parameter of each supported type plus a bordered group of four
 * checkboxes, wires Okay and Cancel buttons to this listener, and shows the window. Okay prints
 * the parameter map to standard output; Cancel hides the window and ends the program.
 */
package gov.callanor.statware.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TestStatGUI implements ActionListener {
	
	/**
	 * Static so the listener instance, created before the window, can reach the form from
	 * actionPerformed.
	 */
	static StatGUI statGui;
	
	public void actionPerformed(ActionEvent ae)
	{
		String actionCmd = ae.getActionCommand();
		
		if (actionCmd.equals("Okay"))
		{
			Map<String, Parameter> p = statGui.getParameters();
			System.out.println(p);
		}
		else if (actionCmd.equals("Cancel"))
		{
			statGui.setVisible(false);
			System.exit(0);
		}
		
	}
	
	public static void main(String[] args)
	{
		TestStatGUI gui = new TestStatGUI();
		
		statGui = new StatGUI("Test GUI");
		
		statGui.addParameter(new Parameter("txt.param1", "Test text parameter", "String", "default", false));
		statGui.addParameter(new Parameter("file.param1", "Choose a file", "File", "", false));
		statGui.addParameter(new Parameter("dir.param1", "Choose a directory", "Directory", "", true));
		String[] test = {"option1", "option2", "option3"};
		// For ComboBox and Radio the default is a choice index, so 1 preselects option2.
		statGui.addParameter(new Parameter("combo.box1", "Choose an option", "ComboBox", test, 1, false));
		statGui.addParameter(new Parameter("radio.btns1", "Choose an option", "Radio", test, 1, false));
		statGui.addParameter(new Parameter("dbl.param1", "Test double parameter", "Double", 1.0, false));
		statGui.addParameter(new Parameter("int.param1", "Test integer parameter", "Integer", 1, false));
		
		statGui.addParameter(new Parameter("bool.param1", "Test boolean parameter", "Boolean", true, false));
		
		List<Parameter> l = new ArrayList<Parameter>();
		l.add(new Parameter("chk1", "Checkbox1", "Boolean", false, true));
		l.add(new Parameter("chk2", "Checkbox2", "Boolean", false, true));
		l.add(new Parameter("chk3", "Checkbox3", "Boolean", false, true));
		l.add(new Parameter("chk4", "Checkbox4", "Boolean", false, true));
		statGui.addParameterGroup(l, "My parameter group");
		
		statGui.addButton("Okay").addActionListener(gui);
		statGui.addButton("Cancel").addActionListener(gui);
		
		// If this path isn't a directory the call returns false and choosers open at their default
		// location.
		statGui.setHomeDirectory("d:\\proteomics");
		statGui.pack();
		statGui.setVisible(true);
	}

}
