/*
 * Builds a Swing form on top of RGui that collects a data directory, a slide layout file, an
 * experiment info file and an output file name, then turns them into a CSV by scripting an R
 * process. initialize picks the ProMAT directory for the OS, reads the init CSV for the home
 * directory and R location, and opens the log file, so it must run before runAnalysis writes to
 * logWriter. On OK, runAnalysis validates and rewrites the path fields, feeds parameter values and
 * an R script to the process, and logs what R prints. Any stderr text is reported as a failure and
 * the log is reopened in append mode.
 */
package gov.callanor.statware.microarray.promat;

import gov.callanor.statware.gui.Parameter;
import gov.callanor.statware.gui.RGui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JTextField;

public class BASEMassInputFileCreator extends RGui {
	/**
	 * Replaced in initialize: empty on Mac, so the init file, log and R workspace are taken
	 * relative to the working directory; other systems keep this default.
	 */
	private String ProMATDir = "c:\\Program Files\\ProMAT\\";
	private String initFile, logFile;
	private FileWriter logWriter;
	public BASEMassInputFileCreator() {
		super("Mass Input File Generator");
        defineParameters();
        pack();
		this.setLocationRelativeTo(null); // center window on screen
	    this.setVisible(true);
	}
	protected void initialize() {
		super.initialize();
		if (os.equals (OS_MAC)) {
			ProMATDir = "";
	    }
		else if (os.equals (OS_WINDOWS)) {
			ProMATDir = "C:\\Program Files\\ProMAT\\";
	    }
		// For example, on Windows the init file resolves to "C:\Program
		// Files\ProMAT\ProMAT_init.csv".
		initFile = ProMATDir + "ProMAT_init.csv";
        logFile = ProMATDir + "mass_input.log";
        loadInitFile();
        // Opened with append false, so each program start truncates the log; it is reopened with
        // append true only after a failed analysis.
        openLogFile(false);
	}
	private void loadInitFile() {
		try {
			Map initParams = readParametersFromFile(initFile, ",");
  		    // Check to see if there are any parameters specified in the
		    // Home Directory for the user
  		    setHomeDirectory((String) initParams.get("user.init.directory"));
		    // A saved rHome takes precedence over searching; on Mac a failed search does not stop
		    // the program.
		    String saveRHomePath = (String) initParams.get("rHome");
	        if (saveRHomePath != null) {
				setRHome(saveRHomePath);
	        }
	        else if (!findRHome() && !os.equals(OS_MAC)) { // could not find R,
	        	// exit program
	        	errorMessage("Cannot find R installed on this computer!\nPlease download and install version 1.9.1 or higher" +
	        			"\nfrom http:\\\\www.r-project.org\nExiting program now...");
	        	System.exit(-1);
	        }        
		    System.out.println(RHome);
		}
		catch (IOException ex) {
			errorMessage("Could not read initialization file: " + initFile + "\nExiting program...");
			System.exit(-1);
		}
	}
	private void defineParameters() {
		// Define the input parameters
		addParameter(new Parameter("directory.name", "Data directory:", "Directory", "", true));
		// The keys match the R variable names that runAnalysis's script refers to, so renaming one
		// here means renaming it in that script too.
		addParameter(new Parameter("array.layout", "Slide layout:", "File", "array_layout.csv", true));
		addParameter(new Parameter("experiment.info", "Experiment info:", "File", "experiment_info.csv", true));
		addParameter(new Parameter ("output.file", "Output file name:", "File", "output.csv", false));

		// The labels double as action commands, which actionPerformed compares against.
		JButton button = addButton("OK");
		button.addActionListener(this);
		button.addKeyListener(this);
		button = addButton("Exit");
		button.addActionListener(this);
		button.addKeyListener(this);
	}
	// Set the parameter values as R objects within the R term process
	// and run the analysis there
	private void runAnalysis() {
		// Input and layout paths are resolved and written back into their fields first, so the
		// general check sees full paths; the output file is checked last because
		// validateParameters skips it.
		if (!validateSlideLayoutAndExperimentInfo()) return;
		if (!validateParameters(true)) return;
		if (!validateOutputFileParameter()) return;
		try {
			Window win = workingMessage("Reading data", "Please wait");
			Process RTerm = runRTerm();// run the R term process
			setParameterValuesInR(RTerm);
	        String command = "setwd(\"" + ProMATDir + "\")\n";
	        // R needs forward slashes, so "C:\Program Files\ProMAT\" becomes "C:/Program
	        // Files/ProMAT/"; the command is skipped on Mac, where the directory is empty.
	        command = command.replace("\\", "/");
			OutputStream out = RTerm.getOutputStream();
			if (!os.equals (OS_MAC)) {
					out.write(command.getBytes());
			}
		    out.write("load(\"ProMAT_Library.RData\")\n".getBytes());
		    out.write("data <- create.BASE.mass.input.matrix(directory.name, layout.file=array.layout, experiment.file=experiment.info)\n".getBytes());
		    out.write("write.table(data, file=output.file, col.names=TRUE, row.names=FALSE, sep=\",\")".getBytes());
		    // Closing stdin ends R's input, so R exits after the last command even though it has
		    // no trailing newline.
		    out.close();
			// Stderr is read on a thread of its own while stdout is read here, so R never stalls on
			// a full error pipe.
			FutureTask<byte[]> errBytes = new FutureTask<byte[]>(RTerm.getErrorStream()::readAllBytes);
			new Thread(errBytes).start();
			InputStream in = RTerm.getInputStream();
			int c;
			String msg = "";
			// Reads until R closes stdout, which blocks until the process finishes.
			while ((c = in.read()) != -1) {
			     msg += String.valueOf((char)c);   
			}
			if (logWriter != null) {
				logWriter.write("*************************Analysis*************************\n\n" + msg + "\n\n");
			}
			in.close();
			in = new ByteArrayInputStream(errBytes.get());
			String errorMessage = "";
			while ((c = in.read()) != -1) {
			     errorMessage += String.valueOf((char)c);   
			}
			in.close();
			win.dispose();
			System.out.println("ERROR STREAM:\n" + errorMessage + "\n\n");
		    // Any stderr output, warnings included, is treated as failure.
		    if ( !errorMessage.equals("") ) {
		    	if (logWriter != null) {
		    		logWriter.write("ERRORS:\n" + errorMessage + "\n\n");
		    	}
		    	// Closed to flush the log before notepad opens it, then reopened in append mode so
		    	// later runs add to it.
		    	closeLogFile();
	    		errorMessage (errorMessage + "\nSee file\n" + logFile + "\nfor full details");
	    		if (os.equals(OS_WINDOWS)) {
	    			Runtime.getRuntime().exec(new String[] {"notepad", logFile});
	    		}
	    		openLogFile(true);
	    	}
		    else { // successful analysis
		    	// The field may already hold the value rewritten by validateOutputFileParameter,
		    	// with the data directory and ".csv" added.
		    	String file = parameters.get("output.file").getCurrentValueString();
		    	message("Completed successfully!\n" + "Results are in file:\n" + file);
		    }
			
		}
		catch (Exception ex) {
		    errorMessage("Error running analysis:\n" + ex.getMessage() + "\n\nExiting program...");
		    ex.printStackTrace();
		    System.exit(-1);
		}
	}
	public boolean validateParameters(boolean strictCheck) {
		Iterator iter = parameters.keySet().iterator();
		while (iter.hasNext()) { // check each parameter
			String parameterName = (String) iter.next();
			// The output file is validated separately by validateOutputFileParameter.
			if (parameterName.equals("output.file")) continue; // check later
			Parameter p = parameters.get(parameterName);
		    if (!p.validate()){
		    	errorMessage("Invalid entry for parameter:\n" + p.getPrompt());
		    	return false;
		    }
		}		
		return true;
	}
	// Make sure that the slide layout and experiment info are valid paths
	// Take them to be filenames in the data directory if they are not already valid
	private boolean validateSlideLayoutAndExperimentInfo() {
		Parameter p = parameters.get("array.layout");
		File f = new File(p.getCurrentValueString());
		// For example, "array_layout.csv" that is not a file relative to the working directory is
		// retried as the data directory plus that name, and the field is rewritten with the full
		// path when found.
		if (!f.isFile()) {
			File f2 = new File(parameters.get("directory.name").getCurrentValueString(), p.getCurrentValueString());
			if (!f2.isFile()) {
		    	errorMessage("Invalid slide layout file:\nthis file does not exist!");
		    	return false;
			}
			else {
				JTextField tf = (JTextField) p.getGuiItem();
				tf.setText(f2.getPath());
			}
		}
		p = parameters.get("experiment.info");
		f = new File(p.getCurrentValueString());
		if (!f.isFile()) {
			File f2 = new File(parameters.get("directory.name").getCurrentValueString(), p.getCurrentValueString());
			if (!f2.isFile()) {
		    	errorMessage("Invalid experiment info file:\nthis file does not exist!");
		    	return false;
			}
			else {
				JTextField tf = (JTextField) p.getGuiItem();
				tf.setText(f2.getPath());
			}
		}
		return true;
	}
	
	// Make sure that the output file is valid
	// Take it to be filename in the data directory if valid locator not given
	private boolean validateOutputFileParameter() {
		Parameter p = parameters.get("output.file");
		File f = new File(p.getCurrentValueString());
		// A bare name has no parent: "output.csv" with data directory "D:\data" becomes
		// "D:\data\output.csv".
		if (f.getParent() == null) {
			String dir = parameters.get("directory.name").getCurrentValueString();
			f = new File(dir, f.getName());
			JTextField tf = (JTextField) p.getGuiItem();
			tf.setText(f.getPath());
		}
		// Missing parent directories are created; failure only if they are absent and mkdirs
		// fails.
		if (!new File(f.getParent()).isDirectory() && !new File(f.getParent()).mkdirs()) {
			errorMessage ("Cannot create directory: " + f.getParent());
			return false;
		}
		// Only ".csv" and ".CSV" are accepted as is; "results" becomes "results.csv", and
		// "out.Csv" becomes "out.Csv.csv".
		if (!f.getName().endsWith(".csv") && !f.getName().endsWith(".CSV")) { // add .csv extension
			f = new File(f.getPath() + ".csv");
			JTextField tf = (JTextField) p.getGuiItem();
			tf.setText(f.getPath());
		}
		return true;
	}	
	private void openLogFile(boolean append) {
		try {
			logWriter = new FileWriter (logFile, append);
		}
		catch (IOException ex) {
			errorMessage("Cannot open log file: " + logFile + "\nExiting program...");
			System.exit(-1);
		}
	}
	private void closeLogFile() {
		try {
			// Errors on close are ignored.
			if (logWriter != null) logWriter.close();
		}
		catch (IOException ex) {}
	}
	
	private void shutDown() {
		closeLogFile();
	}
	public void actionPerformed(ActionEvent e) {
		String eventName = e.getActionCommand();
	    if (eventName.equals("OK")) {
	    	runAnalysis();
	    }
        else if (eventName.equals("Exit")) {
        	shutDown();
            System.exit(0);
        }

	    else super.actionPerformed(e);
	}
	public static void main(String [] args) {
		new BASEMassInputFileCreator();
	}
}
