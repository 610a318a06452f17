package gov.callanor.statware.proteomics.proteinassociation;

import gov.callanor.statware.gui.Parameter;
import gov.callanor.statware.gui.RGui;
import gov.callanor.statware.util.CSVUtilities;

import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Front end that collects the analysis settings, passes them to an R session, runs the configured
 * script, and can gather the CSV outputs into one workbook.
 */
public class BEPro3 extends RGui implements ActionListener {
	
	private String scriptName;
	private String toolHome;
	private String logFile = "BEPro3.log";
	private String initFile = "BEPro3.init";
	private FileWriter logWriter;
	
	private final String htmlFilename = "BEPro3_Analysis_Summary.html";
	private final String xlsFilename = "results.xls";
	private final String tmpBatFile = "view_html.bat";
	/**
	 * csvFileNames and xlsTabNames are parallel arrays. The file matched at index x goes into the
	 * tab named at index x, so both must keep the same length and order.
	 */
	private String[] csvFileNames = {"PreyBait_Frequencies.csv", 
									 "LRT-Bayes_Posterior_Probabilities.csv", 
									 "Global_Posterior_Probabilities.csv", 
									 "Global_TrialSuccess_Frequencies.csv", 
									 "Global_TrialSuccess_Probabilities.csv"};
	private String[] xlsTabNames = {"Prey_by_Bait_Freq", 
									 "LRT-Bayes_Posterior_Prob", 
									 "Global_Posterior_Prob", 
									 "Global_TrialSuccess_Freq", 
									 "Global_TrialSuccess_Prob"};
	
	public BEPro3() {
		super("Bayesian Estimator of " +
				"Protein-Protein Association Probabilities");
		
		// This must run first, since the init file supplies scriptName, toolHome, RHome and
		// possibly the home directory. An unreadable init file ends the program.
		loadInitFile();	
		// runAnalysis never sends setwd on a Mac, so toolHome is only kept for its string use
		// there.
		if(os.equals(OS_MAC))
			toolHome = "";
		
		// choose a home directory if none was selected when 
		// initialization file was parsed
		if(homeDirectory == null) {
			String dir = getDirectory("Choose a directory to be the file " +
									  				"browsing home");
			// add the home directory string to the 
			// initialization file, unless the chooser was cancelled
			if(setHomeDirectory(dir))
			try {
				// Opened in append mode so the existing settings stay. The new entry goes on its
				// own line in the "key,value" form that loadInitFile parses.
				FileWriter out = new FileWriter(initFile, true);
				out.write("\nhomeDirectory," + dir);
				out.close();
		  	}
 		    catch(IOException ioErr) {
		    	errorMessage("Unable to update " + initFile + 
		    					 "\nExiting program now...");
		}
		}
		
		// add the input parameters for the analysis:
		// the input data files
		addParameter(new Parameter("analysisName", "Analysis Name:",
								    	 "String", "", true));
		addParameter(new Parameter("dataFilename", 
								"Affinity isolation data file: (crosstab or long format)",
								"File", "", true));
		addParameter(new Parameter("pedigreeFilename", 
					        	 "Sample pedigree file: (leave empty for long format data files)",
				   		  	 "File", "", true));
				
		addParameter(new Parameter("sampleID", "Sample ID column:",
										"String", "Sample.ID", true));
		addParameter(new Parameter("baitID", "Bait ID column:",
								    	 "String", "Bait.ID", true));
		
		// add an input parameter selecting the name of the output dir
		addParameter(new Parameter("resultsDir", "Results directory:",
								    	 "Directory", "", true));

		// add the numeric and option parameters for the analysis
		addParameter(new Parameter("preyObservable", 
								   "Maximum number of observable prey proteins:", 
								   "Integer", new Integer(1287), true));
		addParameter(new Parameter("preyPopulation", 
									        "Number of population prey proteins:", 
									        "Integer", new Integer(2574), true));
		addParameter(new Parameter("inputThreshold", 
								"Minimum prey/bait score indicating association:",
							   "Double", new Double(0.01), true));
		addParameter(new Parameter("numSimulations", 
				"Number of Monte Carlo simulations for LRT p-value estimate:",
				"Integer", new Integer(10000), true));
		addParameter(new Parameter("fdrCrit", "False discovery rate:", 
								   "Double", new Double(0.05), true));
		addParameter(new Parameter("cytAssocThreshold", "Cytoscape probability threshold:", 
								   "Double", new Double(0.05), true));
		addParameter(new Parameter("boLow", "Bayes' Odds Lower bound :", 
								   "Double", new Double(2.497028e-004), true));
		addParameter(new Parameter("boHi", "Bayes' Odds Upper bound :", 
								   "Double", new Double(9.029334e-001), true));
		addParameter(new Parameter("createCytoscapeOutput", "Create Cytoscape files for LRT-Bayes results?", 
						     "Boolean", new Boolean(false), true));
		addParameter(new Parameter("createGlobalSupplements",
				"Create global supplementary files?", 
		      "Boolean", new Boolean(false), true));
		
		// This option is only added off Mac. runAnalysis checks the OS before reading "excel", so
		// the absent parameter is never looked up on a Mac.
		if(!os.equals(OS_MAC))
			addParameter(new Parameter("excel", 
	      "Store results in Excel file?", "Boolean", new Boolean(true), true));
		
		
		// add an Okay button to the GUI
		addButton("Okay").addActionListener(this);
		// add an Exit button to the GUI
		addButton("Exit").addActionListener(this);
		
		// instantiate the log file writer
		try {
			// Each start replaces the previous log. If opening fails, logWriter stays null, and
			// the writes in runAnalysis check for that.
			logWriter = new FileWriter(new File(logFile));
		}
		catch(IOException ioErr) {
			// don't do anything if this fails...
		}
		
		if(RHome == null && !os.equals(OS_MAC)) {
		  // findRHome's result decides whether the program can go on. A found R home is then
		  // appended to the init file so later starts can read it.
		  if(!findRHome()) {
		    errorMessage("Cannot find R installed on this computer!\n" +
		                  "Please download and install version 2.2 " +
		                  "or higher\n" +
		                  "from http:\\\\www.r-project.org\n" +
		                  "Exiting program now...");
		  	System.exit(-1);
		  }
		  // add the R home directory string to the 
		  // initialization file
		  try {
		    FileWriter out = new FileWriter(initFile, true);
		    out.write("\nRHome," + RHome);
		    out.close();
		  }
		  catch(IOException ioErr) {
		    errorMessage("Unable to update " + initFile + 
		                 "\nExiting program now...");
		  }
		}
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	public void actionPerformed(ActionEvent event) {
		// retrieve the name of the event that occurred
		String eventName = event.getActionCommand();
		
		if(eventName.equals("Okay")) {
			runAnalysis();
		}
		else if(eventName.equals("Exit")) {
			shutDown();
			System.exit(0);
		}
		else
			super.actionPerformed(event);
	}
	
	/**
	 * Runs one analysis on the event thread. The window stays blocked until R has finished and
	 * both of its output streams are read.
	 */
	private void runAnalysis() {
		Window working = null;
		try {
			working = 
				workingMessage("Running analysis", "Please wait");
			// change the cursor
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// create a new R session
			Process r = runRTerm();
		
			// set the parameter values in R
			setParameterValuesInR(r);
			
			// execute the script under R
			// create the command to run the R script...
			String cmd = "setwd(\"" + toolHome.replace("\\", "/") + "\")\n";
			// write the command to R
			OutputStream rIn = r.getOutputStream();
			// the working directory is not set on Macs
			if(!os.equals(OS_MAC))
				rIn.write(cmd.getBytes());
			// Backslashes become forward slashes because R treats a backslash as an escape inside
			// a string literal. For example, C:\tool\x.R becomes C:/tool/x.R.
			cmd = "source(\"" + scriptName.replace("\\", "/") + 
				        "\")\n";
			// Closing R's input after this command lets the session end once the script is
			// sourced. That is what allows the read loops below to reach end of stream.
			rIn.write(cmd.getBytes());
			// close the output stream down
			rIn.close();
			
			// read the standard error from R on a thread of its own while the standard output is
			// read here, so R never stalls on a full error pipe
			FutureTask<byte[]> rErrBytes = new FutureTask<byte[]>(r.getErrorStream()::readAllBytes);
			new Thread(rErrBytes).start();
			// read the standard output from R
			InputStream rOut = r.getInputStream();
			String outMsg = "";
			int character;
			// This loop only ends when R closes its standard output.
			while((character = rOut.read()) != -1)
				outMsg += String.valueOf((char)character);
			// write the message to the log file
			if(logWriter != null)
				logWriter.write(outMsg + "\n\n");
			System.out.println("\n\nOUTPUT STREAM:\n" + outMsg + "\n\n");
			
			// read the standard error from R
			InputStream rErr = new ByteArrayInputStream(rErrBytes.get());
			String errMsg = "";
			while((character = rErr.read()) != -1)
				errMsg += String.valueOf((char)character);
			// close the error stream
			rErr.close();
			// write the message to the log file
			if(logWriter != null)
				logWriter.write(errMsg + "\n\n");
			System.out.println("ERROR STREAM:\n" + errMsg + "\n\n");
						
			// get rid of the wait dialog after the analysis is complete
			working.setVisible(false);
			setCursor(Cursor.getDefaultCursor());

			// This is the same directory that getCSVFiles scans for the analysis outputs.
			String dir = parameters.get("resultsDir").getCurrentValueString();

			// if the Excel option is selected, combine all the 
			// *.csv files into one *.xls file
			if(!os.equals(OS_MAC) && 
					((Boolean)parameters.get("excel").getCurrentValue()).
					  booleanValue()) {
				// For an analysis named "run1", the workbook is written as "run1_results.xls"
				// inside the results directory.
				combineCSVFilesIntoXLS(getCSVFiles(dir), xlsTabNames,
								  new File(dir, parameters.get("analysisName").
										  				  getCurrentValueString() +
										  				  	"_" + xlsFilename));
			}
			
			if(errMsg != "") 
				errorMessage(errMsg);			
			else if(!os.equals(OS_MAC)) {
				if(JOptionPane.showConfirmDialog(this,
	                   "Analysis completed successfully!\n" +
	                   "Would you like to view the results now?",
	                   "Analysis complete",
	                   JOptionPane.YES_NO_OPTION) ==
	                   			JOptionPane.YES_OPTION) {
					// open the results through a temporary batch file
					String filename = 
					  new File(dir, 
							       parameters.get("analysisName").getCurrentValueString() +
							       	 "_" + htmlFilename).getPath();
					System.out.println(filename);
					// The batch file holds only the quoted HTML path, so running it opens that
					// file with the program Windows associates with .html. An example path is
					// "run1_BEPro3_Analysis_Summary.html".
					FileWriter out = new FileWriter(new File(tmpBatFile));
					out.write("\"" + filename + "\"\n");
					out.close();
					Runtime.getRuntime().exec(tmpBatFile);
				}
			}
			else
				message("Analysis completed successfully!\n" +
								 "Results stored in\n" + dir);
			
			// The log is closed after each run so its contents reach the disk. It is reopened in
			// append mode so the next run's output follows rather than replaces it.
			if(logWriter != null) logWriter.close();
			logWriter = new FileWriter(new File(logFile), true);
		}
		catch(Exception err) {
		  if(working != null) working.setVisible(false);
		  setCursor(Cursor.getDefaultCursor());
		  errorMessage(err.getMessage());
		}
	}

	private void loadInitFile() {
		// open the initialization file set up for this installation
		// and read in the parameters that store
		// the base directory etc.
		try {
			// Each line reads "key,value", with keys RHome, scriptName, toolHome and homeDirectory
			// (the last is case-insensitive). Only the second comma field is kept, after trimming.
			// A non-blank line without a comma throws, and that ends the program through the catch
			// below. If RHome is still empty afterwards, findRHome is tried.
			FileInputStream in = new FileInputStream(new File(initFile));
			
			// put the contents of the initialization file into a string, decoded at once so that
			// a character split between two reads stays whole
			byte[] buffer = new byte[512];
			int bytesRead = 0;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while((bytesRead = in.read(buffer,0,buffer.length)) > 0)
				bytes.write(buffer, 0, bytesRead);
			in.close();

			// split the contents into lines
			String[] tokens = bytes.toString().split("\n");
			for(int i=0; i<tokens.length; i++) {
			  // parse the initialization file line by line
				// if the line is blank, skip it
				if(tokens[i].trim().length() == 0) continue;
				
				// split the line by commas
				String[] subtokens = tokens[i].split(",");
				// set the appropriate base directory
				if(subtokens[0].equals("RHome")) 
					RHome = subtokens[1].trim();
				if(subtokens[0].equals("scriptName")) 
					scriptName = subtokens[1].trim();
				if(subtokens[0].equals("toolHome")) 
					toolHome = subtokens[1].trim();
				if(subtokens[0].equalsIgnoreCase("homedirectory")) 
					setHomeDirectory(subtokens[1].trim());
				System.out.println(subtokens[0] + ":  " + subtokens[1].trim());
			}
			// if no R home was specified in the initialization file
			// then try to set it automatically
			if(RHome == null || RHome.equals("")) findRHome();
		}
		catch(Exception exp) {
		  errorMessage("Cannot read initialization file!\nExiting program now...");
		  System.exit(-1);
		}
	}

	/**
	 * The returned array is indexed like csvFileNames. A slot stays null when no file name starts
	 * with the analysis name and ends with that suffix. The match is by prefix, so "run1" also
	 * matches files of "run10".
	 */
	private File[] getCSVFiles(String dirName) {
		
		File[] csvFiles = new File[csvFileNames.length];
		
		String analysisName = parameters.get("analysisName").getCurrentValueString();

		for(File file : new File(dirName).listFiles()) {
			if(file.getName().startsWith(analysisName))
				for(int x=0; x<csvFileNames.length; x++)
					if(file.getName().endsWith(csvFileNames[x])) {
						csvFiles[x] = file;
						// Each file fills at most one slot: the first suffix it ends with.
						break;
					}
		}
		
		return csvFiles;		
	}
	
	/**
	 * Each existing CSV becomes the tab at the same index in tabNames. Null or missing entries
	 * produce no tab. importCSV gets the workbook built so far, which is null on the first call,
	 * and returns the one to continue with.
	 */
	private void combineCSVFilesIntoXLS(File[] csvImports, 
			String[] tabNames, File xlsFile) {
		if(csvImports == null || csvImports.length == 0) return;
		
		List<File> filesToDelete = new ArrayList<File>(csvImports.length);
		
		// create the Excel workbook
		HSSFWorkbook wb = null;
		
		for(int i=0; i<csvImports.length; i++) {
			if(csvImports[i] == null || !csvImports[i].exists()) continue;
			try {
				// import the CSV file
				wb = CSVUtilities.importCSV(csvImports[i].getPath(), 
                        wb, tabNames[i]);
			}
			catch(IOException e) {e.printStackTrace();}
		}
		// no tab was imported, so there is no workbook to save
		if(wb == null) return;
		
		// save the workbook
		try {
			FileOutputStream out = new FileOutputStream(xlsFile);
			wb.write(out);
			out.close();
			for(File file : filesToDelete) file.delete();
		}
		catch(IOException e) {e.printStackTrace();}
	}

  /**
   * Reached only through Exit. It removes the batch file that viewing the results leaves behind.
   */
  private void shutDown() {
    // if the temporary bat file was created, get rid of it
    if(new File(tmpBatFile).isFile()) new File(tmpBatFile).delete();
    
    try {
      if(logWriter != null) logWriter.close();
    }
    catch(IOException err) {
      // do nothing if this fails
    }
  }

	public static void main(String[] args) {
		new BEPro3();
	}

}
