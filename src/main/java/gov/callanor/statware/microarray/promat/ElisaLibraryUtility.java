package gov.callanor.statware.microarray.promat;

import gov.callanor.statware.gui.DialogUtility;
import gov.callanor.statware.gui.RGui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * This Class created for the demonstration of dumping some ELISA-customized
 * settings. These settings can be saved in a CSV file.
 */

public class ElisaLibraryUtility implements 	WindowListener,
                                                ActionListener,
                                                KeyListener {

    // Main dialog
    private JDialog dlg;

    // Setup dialog parameters
    private boolean finished, exitSuccessful;
    
    // Transformation types mapped to the text displayed in the
    // combo boxes
    private String[] transformText =
        {"Natural Log: f(x) = ln(x)", "Identity: f(x) = x" };
    private Map transformTypes =
        new HashMap(transformText.length);
    private Map transformInverseTypes;
    
    // Text fields
    private JTextField standardDirText;
    private JTextField sampleDirText;
    private JTextField outputDirText;
    private JTextField spotIntensityColumnText;
    private JTextField spotIDColumnText;
    private JTextField xAxisLabelText;
    private JTextField yAxisLabelText;
    private JComboBox spotTransform;
    private JComboBox concTransform;
    private JCheckBox noStandardCurves;
    private JCheckBox identifySampleOutliers;
    
    private String standardsSlideLayout;
    private String standardsExperInfo;
    private String samplesSlideLayout;
    private String samplesExperInfo;
    
    /**
     * Constructor which maps the combo box texts to the
     * forward and inverse transformation types.
     */
    public ElisaLibraryUtility(){
        // Each forward transform is paired with its inverse under the same display text: ln with
        // exp, identity with identity.
        transformTypes.put(transformText[0], "log");
        transformTypes.put(transformText[1], "identity");
        transformInverseTypes = new HashMap(transformText.length);
        transformInverseTypes.put(transformText[0], "exp");
        transformInverseTypes.put(transformText[1], "identity");
    }

    /**	
     * Allows the user to specify a directory.  The steps include
     * saving the last-visited directory to the system properties
     * list for future functions to ensure the initial directory shown
     * is the "next" directory, setting the selectable list to directories
     * only, setting the title of the JFileChooser dialog to the passed
     * String, and returning the directory selected or null upon "cancel".
     *
     * @param title The title of the dialog for the user.
     */
    private String getDirectory( String title ) {
        // The last chosen location is shared through the elisa.user.dir system property by all
        // three choosers. When it is unset, the chooser opens in its default directory.
        JFileChooser chooser = new JFileChooser(System.getProperty("elisa.user.dir"));
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
        chooser.setDialogTitle( title );
        if( chooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ){
            String path = chooser.getSelectedFile().getPath();
            System.setProperty("elisa.user.dir",path);
            // Only a trailing backslash is stripped, e.g. "C:\" becomes "C:". The system property
            // keeps the unstripped path.
            if (path.endsWith("\\"))
                path = path.substring(0,path.length()-1);
            return path;
        }else
            return null;
    }
    
    /**
     * Default directory getter which uses the standard title.
     */
    private String getDirectory(){
        return getDirectory("Choose a Directory");
    }

    /**
     * Allows the user to select a single file.  The steps include
     * saving the last visited directory to the system properties
     * for the next file getter to use, showing the JFileChooser
     * dialog, and returning the path of the selected file.
     *
     * @param title The title of the dialog for the user.
     */
    private String getFile( String title ){
        JFileChooser chooser = new JFileChooser(System.getProperty("elisa.user.dir"));
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        chooser.setDialogTitle( title );
        if( chooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ){
            // The parent directory, not the file, is remembered, so the next chooser opens beside
            // it.
            System.setProperty("elisa.user.dir",chooser.getSelectedFile().getParent());
            return chooser.getSelectedFile().getPath();
        }else{
            // Cancel yields "", unlike getDirectory, which yields null.
            return "";
        }
    }
    
    /**
     * Default file getter which uses a common title.
     */
    private String getFile(){
        return getFile( "Choose a File" );
    }
    
    /**
     * Allows the user to select multiple files.  The function
     * records the user's last visited directory that utilizes 
     * this utility class. The steps include
     * showing the JFileChooser
     * dialog, and returning the paths of the selected files
     * if the user does not press "cancel".  If the user
     * exits without selecting a file, a String array of length
     * 1 is returned with an empty String.
     *
     * @param title The title of the dialog for the user.
     */
    private String[] getFiles( String title ){
        JFileChooser chooser = new JFileChooser(System.getProperty("elisa.user.dir"));
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        chooser.setDialogTitle( title );
        if( chooser.showOpenDialog( null ) == JFileChooser.APPROVE_OPTION ){
            if( chooser.getSelectedFiles() != null ){
                File files[] = chooser.getSelectedFiles();
                String paths[] = new String[files.length];
                // The first file's parent is remembered; with multi-selection all files share one
                // directory.
                System.setProperty("elisa.user.dir",files[0].getParent());
                for( int i=0; i<paths.length; i++ ){
                    paths[i]=files[i].getPath();
                }
                return paths;
            }
        }
        // Cancel yields a one-element array holding "", never an empty array.
        String[] t = {""};
        return(t);
    }
    
    /**
     * A standard multiple file getter, which passes
     * to its corresponding function the default title.
     */
    private String[] getFiles() {
        return getFiles("Choose files");
    }
    
    /**
     * Asks the user for a line of text.
     *
     * @param title The title of the dialog.
     * @param prompt The prompt shown above the text box.
     */
    private String getText(String title, String prompt) {
        DialogUtility dialog = new DialogUtility();
        return(dialog.getText(title, prompt));
    }
    
    /**
     * Lets the user choose elements from the passed list and
     * returns the chosen ones.
     *
     * @param windowTitle The title of the dialog.
     * @param promptString The string displayed to prompt the user what
     * to do.
     * @param list The list values offered for selection.
     */
    private Object[] listSelect(String windowTitle, String promptString, Object[] list) {
        DialogUtility dialog = new DialogUtility();
        return(dialog.chooseFromList(windowTitle, promptString, list));
    }

    /**
     * Shows the modal startup dialog and returns the entered
     * settings, or a map with "user.cancel" set to TRUE if the
     * user cancelled.
     */
    private Map startup(){
        dlg = new JDialog((Frame)null, "ProMAT", true);
        // The window close button never dismisses the dialog; windowClosing only prints a message,
        // so OK and Cancel are the only ways out.
        dlg.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
        dlg.addWindowListener(this);
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	    int width  = 700;
	    int height = 360;
	    // Centres the 700x360 dialog. On a 1920x1080 screen, x = 610 and y = 360.
	    int x = (dim.width  - width)/2;
	    int y = (dim.height - height)/2;
	    dlg.setBounds(x, y, width, height);
        JPanel panel = getStartupPanel();
        dlg.getContentPane().add( panel );
        dlg.setVisible( true );
        // setVisible(true) on the modal dialog blocks until actionPerformed hides it with OK or
        // Cancel, so exitSuccessful is only read after the user has chosen.
        if( exitSuccessful==true ){
            // Collect data and return it in a hashmap
            Map dataMap = new HashMap(10);
            dataMap.put("standards.directory",
                standardDirText.getText());
            dataMap.put("samples.directory",
                sampleDirText.getText());
            dataMap.put("output.directory",
                outputDirText.getText());
            dataMap.put("spot.intensity.colname",
                spotIntensityColumnText.getText());
            dataMap.put("spot.id.colname",
                spotIDColumnText.getText());
            // Transformation types for saving to CSV later.
            dataMap.put("intensity.forward.transform",
                transformTypes.get(spotTransform.
                getSelectedItem()));
            dataMap.put("concentration.forward.transform",
                transformTypes.get(concTransform.
                getSelectedItem()));
            dataMap.put("intensity.inverse.transform",
                transformInverseTypes.get(spotTransform.
                getSelectedItem()));
            dataMap.put("concentration.inverse.transform",
                transformInverseTypes.get(concTransform.
                getSelectedItem()));
            // Axis labels
            dataMap.put("x.axis.label",xAxisLabelText.getText());
            dataMap.put("y.axis.label",yAxisLabelText.getText());
            // Whether standard curves will be plotted and whether
            // sample outliers are identified.
            dataMap.put("create.standard.curves",
                Boolean.toString(!noStandardCurves.isSelected()));
            dataMap.put("identify.sample.outliers",
                Boolean.toString(identifySampleOutliers.isSelected()));
            // Locations of the slide layout and experiment info files.
            dataMap.put("standards.slide.layout",
                standardsSlideLayout);
            dataMap.put("standards.experiment.info",
                standardsExperInfo);
            dataMap.put("samples.slide.layout",
                samplesSlideLayout);
            dataMap.put("samples.experiment.info",
                samplesExperInfo);
            //Dispose of the JDialog and return the map
            dlg.dispose();
            return(dataMap);
        }else{
            Map cancelMap = new HashMap(1);
            cancelMap.put("user.cancel","TRUE");
            return(cancelMap);
        }
    }
    
    /**
     * Handles the browse, OK and cancel buttons of the
     * startup dialog.
     */
    public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		if (command.equals("Browse standards")) {
			String newDir = getDirectory("Choose standards directory");
			// A cancelled chooser returns null and leaves the text field and both file paths
			// unchanged.
			if (newDir != null) {
				standardDirText.setText(newDir);
				// Here, we find the slide layout and the experimental
				// info file; if the standard ones (names) exist, we
				// just assume they're there; otherwise, we
				// ask the user for their correct location.
				File standardSlideLayout = new File(newDir,"slide_layout.csv");
				// If slide_layout.csv is not directly in the chosen directory, the user is asked
				// for it. Cancelling stores "", not null.
				if (!standardSlideLayout.exists()) {
					standardsSlideLayout =
						getFile("Choose slide layout file for standards");
				} else {
					standardsSlideLayout =
						standardSlideLayout.getPath();
				}
				File standardExperInfo = new File(newDir,"experiment_info.csv");
				if (!standardExperInfo.exists()) {
					standardsExperInfo =
						getFile("Choose experiment info file for standards");
				} else {
					standardsExperInfo = standardExperInfo.getPath();
				}
			}
		} else if (command.equals("Browse samples")) {
			String newDir = getDirectory("Choose samples directory");
			if (newDir != null) {
				sampleDirText.setText(newDir);
				// Same lookup as for the standards directory.
				File sampleSlideLayout = new File(newDir,"slide_layout.csv");
				if (!sampleSlideLayout.exists()) {
					samplesSlideLayout =
						getFile("Choose slide layout file for samples");
				} else {
					samplesSlideLayout =
						sampleSlideLayout.getPath();
				}
				File sampleExperInfo = new File(newDir,"experiment_info.csv");
				if (!sampleExperInfo.exists()) {
					samplesExperInfo =
						getFile("Choose experiment info file for samples");
				} else {
					samplesExperInfo = sampleExperInfo.getPath();
				}
			}
		} else if (command.equals("Browse output")) {
			String newDir = getDirectory("Choose output directory");
			if (newDir != null) {
				outputDirText.setText(newDir);
			}
		} else if (command.equals("OK startup")) {
			exitSuccessful = true;
			dlg.setVisible( false );
		} else if (command.equals("Cancel startup")) {
			exitSuccessful = false;
			dlg.setVisible( false );
		}
    }
    
    /**
     * Catch the window closing event and notify the user
     * that the dialog has not closed.
     *
     * @param event The WindowEvent passed by the JDialog.
     */
    public void windowClosing(WindowEvent event) {
        System.out.println("Uh oh...that's not allowed!");
    }
    
    /** All need to be implemented */
    public void windowActivated(WindowEvent event) {}
    public void windowClosed(WindowEvent event) {}
    public void windowDeactivated(WindowEvent event){}
    public void windowDeiconified(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowOpened(WindowEvent event) {}
	public void keyPressed(KeyEvent event) {}
	public void keyReleased(KeyEvent event) {}

	/**
	 * Only the OK and Cancel buttons register this listener, which keeps the JButton cast below
	 * valid. Adding it to any other component type would throw ClassCastException.
	 */
	public void keyTyped(KeyEvent event) {
        if (event.getKeyChar() == '\n') {
            // Treat Enter on a button like a click on it
            actionPerformed(new ActionEvent(event.getSource(),
                                       event.getID(),
                                       ((JButton)event.getSource()).
                                       getActionCommand()));
        }
	}

    /**
     * This creates the panel which has all the text boxes
     * in it.
     */
    private JPanel getStartupPanel(){
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(4,4,4,4);
        JPanel panel = new JPanel(layout);
        // Set up variable weighting
        double xHigh = 1.0;
        double xNorm = 0.5;
        double xALittleHigh = 2.5;
        // Standard directory input
        constraints.weightx = xHigh;
		constraints.weighty = 1.0;
        JLabel label = new JLabel("Standards directory:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        standardDirText = new JTextField();
        // Weights per row are label 1.0, field 2.0 (2.5 - 0.5) and button 0.5. Their total is 3.5,
        // the same as label 1.0 plus a full-width field 2.5, so columns line up across rows.
        constraints.weightx = xALittleHigh-xNorm;
        layout.setConstraints(standardDirText, constraints);
        panel.add(standardDirText);
        JButton standardBrowse = new JButton("Browse");
        standardBrowse.addActionListener(this);
        standardBrowse.setActionCommand("Browse standards");
        constraints.weightx = xNorm;
        // REMAINDER ends the row, so gridwidth must be reset to 1 at the start of each following
        // row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(standardBrowse, constraints);
        panel.add(standardBrowse);
        // Sample directory input
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("Samples directory:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        sampleDirText = new JTextField();
        constraints.weightx = xALittleHigh-xNorm;
        layout.setConstraints(sampleDirText, constraints);
        panel.add(sampleDirText);
        JButton sampleBrowse = new JButton("Browse");
        sampleBrowse.addActionListener(this);
        sampleBrowse.setActionCommand("Browse samples");
        constraints.weightx = xNorm;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(sampleBrowse, constraints);
        panel.add(sampleBrowse);
        // Output directory input
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("Output directory:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        outputDirText = new JTextField();
        constraints.weightx = xALittleHigh-xNorm;
        layout.setConstraints(outputDirText, constraints);
        panel.add(outputDirText);
        JButton outputBrowse = new JButton("Browse");
        outputBrowse.addActionListener(this);
        outputBrowse.setActionCommand("Browse output");
        constraints.weightx = xNorm;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(outputBrowse, constraints);
        panel.add(outputBrowse);
        // Spot intensity column name
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("Spot intensity column:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        spotIntensityColumnText = new JTextField();
        constraints.weightx = xALittleHigh;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(spotIntensityColumnText, constraints);
        panel.add(spotIntensityColumnText);
        // Spot ID column name
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel ("Spot ID column:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        spotIDColumnText = new JTextField();
        constraints.weightx = xALittleHigh;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(spotIDColumnText, constraints);
        panel.add(spotIDColumnText);
        // Data transformation options
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("Transform to apply to spot values:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        spotTransform = new JComboBox(transformText);
        spotTransform.setEditable(false);
        constraints.weightx = xALittleHigh;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(spotTransform, constraints);
        panel.add(spotTransform);
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("Transform to apply to concentration values:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        concTransform = new JComboBox(transformText);
        concTransform.setEditable(false);
        constraints.weightx = xALittleHigh;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(concTransform, constraints);
        panel.add(concTransform);
        // X axis for plotting
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("x-axis label for plotting:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        xAxisLabelText = new JTextField("Concentration (pg/mL)");
        constraints.weightx = xALittleHigh;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(xAxisLabelText, constraints);
        panel.add(xAxisLabelText);
        // Y axis for plotting
        constraints.weightx = xHigh;
        constraints.gridwidth = 1;
        label = new JLabel("y-axis label for plotting:");
        layout.setConstraints(label, constraints);
        panel.add(label);
        yAxisLabelText = new JTextField("Spot Fluorescence");
        constraints.weightx = xALittleHigh;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(yAxisLabelText, constraints);
        panel.add(yAxisLabelText);
        // No standard curves option
        noStandardCurves =
            new JCheckBox("Plot data only, no standard curves?",false);
        constraints.weightx = 1.0;
        constraints.gridwidth = 1;
        layout.setConstraints(noStandardCurves, constraints);
        panel.add(noStandardCurves);
        // Identify sample outliers option
        identifySampleOutliers =
            new JCheckBox("Identify sample outliers?",true);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(identifySampleOutliers, constraints);
        panel.add(identifySampleOutliers);
        // Last line: standard OK button
        JButton okButton = new JButton("OK");
        okButton.setActionCommand("OK startup");
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        // The wider side insets also apply to the Cancel button, which reuses these constraints.
        constraints.insets = new Insets(4,30,4,30);
		constraints.weightx = 1.0;
		constraints.gridwidth = 1;
        layout.setConstraints(okButton, constraints);
        panel.add(okButton);
        // Last line: standard Cancel button
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setActionCommand("Cancel startup");
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(cancelButton, constraints);
        panel.add(cancelButton);
        return(panel);
    }
    
    /**
     * Output the Map contents to a file with
     * the passed name. Output is of the form
     * KEY,VALUE\n for key-value pairs in the
     * Map.
     */
    private void outputCSV(Map map, String outputFileName) {
        try {
            File outputFile =  new File(outputFileName);
            FileWriter outputWriter = new FileWriter(outputFile);
            // The file is created or truncated even for an empty map. Lines come out in HashMap
            // order, not insertion order. A value containing a comma produces a line that readCSV
            // will skip.
            if (!map.isEmpty()) {
                Set keys = map.keySet();
                for (Iterator iterator = keys.iterator();
                    iterator.hasNext(); ) {
                    String key = (String)iterator.next();
                    String value= (String)map.get(key);
                    outputWriter.write(key+","+value+"\n");
                }
            }
            outputWriter.close();
        } catch (IOException e) {
            // Any write failure ends the process with status -1.
            System.exit(-1);
        }
    }
    
    /**
     * Assuming a two-column CSV file, we read
     * in the key-value pairs and return the map.
     */
    private Map readCSV(String inputFileName) {
        try {
            FileInputStream inputStream = new FileInputStream(
                new File(inputFileName));
            // The file is read in 512-byte chunks until read returns 0 or -1, then decoded to one
            // string at once, so a character split between two chunks stays whole.
            byte[] fileContents = new byte[512];
            int bytesRead = 0;
            ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
            while (true) {
                bytesRead = inputStream.read(fileContents,
                    0,fileContents.length);
                if (bytesRead<=0){
                    break;
                }else{
                    fileBytes.write(fileContents,0,bytesRead);
                }
            }
            inputStream.close();
            String completeInputFile = fileBytes.toString();
            // Only "\n" splits lines, so a "\r" from CRLF files stays on the value.
            String[] splitStrings = completeInputFile.
                split("\n");
            HashMap returnedMap = new HashMap();
            for (int i=0;i<splitStrings.length;i++) {
                String[] individualLine = splitStrings[i].split(",");
                // Lines without exactly two comma-separated fields are skipped. For duplicate keys
                // the last line wins.
                if (individualLine.length==2) {
                    returnedMap.put(individualLine[0],individualLine[1]);
                }
            }
            return(returnedMap);
        } catch (IOException e) {
                // Read failure ends the process, so the null return below is reached only if
                // System.exit returns.
                System.exit(-1);
        }
        return(null);
    }
    
    // Shows an error dialog with the passed message
    private void errorMessage( String s ){
        DialogUtility dialog = new DialogUtility();
		dialog.errorMessage(s);
	}

    /**
     * Command-line entry point; the usage string lists the
     * supported argument forms.
     */
    public static void main(String[] args) {
        ElisaLibraryUtility gt = new ElisaLibraryUtility();
	String usage = "\n" +
        "Usage 1: java ElisaLibraryUtility [-flag value]+\n" +
        "Flags:\n" +
        "   -directory\tGet directory name\n" +
        "   -file\tGet file name\n" +
        "   -text\tGet text field\n" +
        "   -out\t\tOutput file name (required)\n\n" +
        "Usage 2: java ElisaLibraryUtility -startup outFileName\n\n" +
        "Usage 3: java ElisaLibraryUtility -error errMessageString\n\n" +
        "Usage 4: java ElisaLibraryUtility -listSelect [instruction] " +
	    "[list_elements] -out [outFileName]\n\n"+
        "Usage 5: java ElisaLibraryUtility -directoryPrompt " +
		 "[prompt] -out [outFileName]\n\n" +
	    "Usage 6: java ElisaLibraryUtility -setup [initFileName]\n\n";
	// With no arguments or "?", the usage is printed and the startup dialog still runs, writing
	// vars.csv in the working directory before the look and feel is set.
	if(args.length==0 ||
	   args[0].equals("?")){
	    System.out.println(usage);
	    gt.outputCSV(gt.startup(),"vars.csv");
	    System.exit(0);
	}
	try {
	  UIManager.setLookAndFeel(
	    UIManager.getSystemLookAndFeelClassName());
	} catch (Exception exception) {}
	try{
	    // -startup, -setup and -error need exactly two args and match case-insensitively.
	    // -listSelect and -directoryPrompt are case-sensitive.
	    if (args.length==2 && args[0].equalsIgnoreCase("-startup")) {
		String outFileName = args[1];
		gt.outputCSV(gt.startup(),outFileName);
		System.exit(0);
	    }
      if( args.length==2 && args[0].equalsIgnoreCase( "-setup")){
         String outFileName = args[1];
         // The same file is read, extended with the chosen home directory and rewritten. A
         // cancelled chooser stores null, which is written as the word null.
         Map map = gt.readCSV( outFileName );
         map.put( "user.init.directory", gt.getDirectory( "Choose a home directory for ProMAT" ) );
         gt.outputCSV( map, outFileName );
         RGui rgui = new RGui();
         System.exit(0);
      }
      if( args.length==2 && args[0].equalsIgnoreCase("-error")){
         gt.errorMessage( args[1] );
         System.exit(0);
      }
	    if (args[0].equals("-listSelect")) {
		// Expected layout is -listSelect instruction e1 ... en -out outFile, so the list holds
		// args.length-4 elements taken from args[2] up to args[length-3]. With six args
		// (-listSelect, Pick, a, b, -out, f.txt) the list is {a, b}. args[length-2] is not checked
		// to be -out. Fewer than four args give a negative array size, which is caught below and
		// prints the usage.
		String[] listElements = new String[args.length-4];
		String outFileName = args[args.length-1];
		String instruction = args[1];
		for (int i=2;i<args.length-2;i++) {
			listElements[i-2] = args[i];
		}
		System.out.println(listElements);
		Object[] returnedElements =
			gt.listSelect("Choose one or more",instruction,
			listElements);
		File outputFile =  new File(outFileName);
        FileWriter outputWriter = new FileWriter(outputFile);
		// A null result from the list dialog leaves an empty output file. Otherwise one chosen
		// element is written per line.
		if (returnedElements!=null) {
			for (int i=0;i<returnedElements.length;i++) {
				outputWriter.write(returnedElements[i].toString()+"\n");
			}
		}
        outputWriter.close();
        return;
        }
        	// args[2] is taken to be -out without checking. A cancelled chooser writes "null".
        	if (args[0].equals("-directoryPrompt") && args.length == 4) {
			String dirReturned = gt.getDirectory(args[1]);
			File outputFile =  new File(args[3]);
        			FileWriter outputWriter = new FileWriter(outputFile);
                outputWriter.write(dirReturned + "\n");
             outputWriter.close();
             return;
	}
		Map map = new HashMap(args.length);
	    String outFileName = "";
	    // The last argument is never read as a flag, so a trailing flag without a value is
	    // ignored. Unrecognised words are skipped one at a time.
	    for (int i=0;i<args.length-1;i++) {
		String flag = args[i];
		if (flag.equals("-directory")){
		    map.put(args[++i],gt.getDirectory());
		} else if (flag.equals("-file")) {
		    map.put(args[++i],gt.getFile());
		} else if (flag.equals("-text")) {
		    // The name after -text is used as both the title and the prompt.
		    map.put(args[i+1],gt.getText(args[i+1],args[i+1]));
		    ++i;
		} else if (flag.equals("-out") && i<args.length-1) {
		    // When -out is given more than once, the last one wins.
		    outFileName = args[++i];
		}
	    }
	    // Without -out, nothing is written and only the usage is printed.
	    if (outFileName.equals("")){
		System.out.println(usage);
	    } else {
		gt.outputCSV(map,outFileName);
	    }
	}catch(Exception e){
	    e.printStackTrace();
	    System.out.println(usage);
	}
    	System.exit(0);
    }
}
