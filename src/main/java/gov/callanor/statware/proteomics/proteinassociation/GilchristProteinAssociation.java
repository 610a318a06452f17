package gov.callanor.statware.proteomics.proteinassociation;

import gov.callanor.statware.gui.Parameter;
import gov.callanor.statware.gui.RGui;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.FutureTask;

import javax.swing.JOptionPane;

/**
 * Same flow as BEPro3, but without the Excel step. The R script is found as gpaHome/scriptName.
 */
public class GilchristProteinAssociation extends RGui implements ActionListener {
	
	private String scriptName;
	private String gpaHome;
	private String logFile = "GPA.log";
	private String initFile = "GPA.init";
	private FileWriter logWriter;
	
	private final String htmlFilename = "results.html";
	private final String tmpBatFile = "view_html.bat";
	
	public GilchristProteinAssociation() {
		super("PNNL Gilchrist Protein Association Tool");
		
		// Must run before anything else, since it supplies gpaHome, scriptName and RHome. Any
		// failure to read the file ends the program.
		loadInitFile();
		
		// add the input parameters for the analysis:
		// the input data files
		addParameter(new Parameter("analysis.name", "Analysis Name:",
								    	 "String", "", true));
		addParameter(new Parameter("data.filename", "Prey and bait data file:",
				   		  	 "File", "", true));
		addParameter(new Parameter("pedigree.filename", "Sample pedigree file:",
				   		  	 "File", "", true));
		
		addParameter(new Parameter("sample.id.colname", "Sample ID column:",
										"String", "Sample.ID", true));
		addParameter(new Parameter("bait.id.colname", "Bait ID column:",
								    	 "String", "Bait.ID", true));
		addParameter(new Parameter("rep.colname", "Rep ID column:",
					   "String", "Rep.ID", true));
		
		// add an input parameter selecting the name of the output dir
		addParameter(new Parameter("results.dir", "Results directory:",
								    	 "Directory", "", true));

		// add the numeric parameters for the analysis
		addParameter(new Parameter("n.Umax.observable", 
								   "Maximum number of observable prey proteins:", 
								   "Integer", new Integer(1000), true));
		addParameter(new Parameter("assoc.score.threshold", 
								"Presence/absence threshold for protein association:",
							   "Double", new Double(0.0), true));
		addParameter(new Parameter("cyt.assoc.prob.threshold", 
							    "Probability threshold for returned protein associations:", 
							   "Double", new Double(.05), true));
		
		// add an Okay button to the GUI
		addButton("Okay").addActionListener(this);
		
		// add an Exit button to the GUI
		addButton("Exit").addActionListener(this);
		
		// instantiate the log file writer
		try {
			logWriter = new FileWriter(new File(logFile));
		}
		catch(IOException ioErr) {
			// don't do anything if this fails...
		}
		
		// This only happens when neither the init file nor findRHome gave an R home.
		if(RHome == null) {
		  if(!findRHome()) {
		    errorMessage("Cannot find R installed on this computer!\n" +
		                  "Please download and install version 1.9.1 " +
		                  "or higher\n" +
		                  "from http:\\\\www.r-project.org\n" +
		                  "Exiting program now...");
		  	System.exit(-1);
		  }
		  // rewrite the initialization file with the R home
		  // directory and the other settings
		  try {
		    // This rewrites the whole init file from the current fields instead of appending. Any
		    // other lines are dropped, and an unset scriptName or gpaHome is written as "null".
		    FileWriter out = new FileWriter(new File(initFile));
		    out.write("RHome," + RHome + "\n");
		    out.write("scriptName," + scriptName + "\n");
		    out.write("gpaHome," + gpaHome + "\n");
		    if(homeDirectory != null)
		      out.write("homeDirectory," + homeDirectory + "\n");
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
	
	private void runAnalysis() {
		Window working = null;
		try {
			working = 
				workingMessage("Running analysis", "Please wait");
		
			// create a new R session
			Process r = runRTerm();
			
			// set the parameter values in R
			setParameterValuesInR(r);
			
			// execute the script under R
			// create the command to run the R script...
			String scriptPath = new File(gpaHome,
					    scriptName).getPath(); 
			// Both commands go in one write. The working directory becomes gpaHome, and
			// backslashes become forward slashes because R treats them as escapes in strings.
			String cmd = "setwd(\"" + gpaHome.replace("\\", "/") + "\")\n" + 
			                "source(\"" + scriptPath.replace("\\", "/") + 
			                "\")\n";
			// write the command to R
			OutputStream rIn = r.getOutputStream();
			// R's input is closed right after this, so the session exits once the script is
			// sourced and the read loops below can finish.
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
			
			if(errMsg == "") {
				String dir = parameters.get("results.dir").getCurrentValueString();

				if(JOptionPane.showConfirmDialog(this,
	                   "Analysis completed successfully!\n" +
	                   "Would you like to view the results now?",
	                   "Analysis complete",
	                   JOptionPane.YES_NO_OPTION) ==
	                   			JOptionPane.YES_OPTION) {
					// open the results through a temporary batch file
					String filename = 
					  new File(dir, 
							       parameters.get("analysis.name").getCurrentValueString() +
							       	 "-" + htmlFilename).getPath();
					// For an analysis named "run1", this opens "run1-results.html" in the results
					// directory. The joining character is a hyphen here, where BEPro3 uses an
					// underscore.
					System.out.println(filename);
					// The batch file holds only the quoted path, so running it opens the page with
					// the program Windows associates with .html.
					FileWriter out = new FileWriter(new File(tmpBatFile));
					out.write("\"" + filename + "\"\n");
					out.close();
					Runtime.getRuntime().exec(tmpBatFile);
				}
			}
			else
				errorMessage(errMsg);
			
			// get rid of the wait dialog after the analysis is complete
			working.setVisible(false);
		}
		catch(Exception err) {
		  if(working != null) working.setVisible(false);
		  errorMessage(err.getMessage());
		}
	}

	/**
	 * Same "key,value" format as BEPro3's init file, with gpaHome in place of toolHome. A
	 * non-blank line without a comma ends the program.
	 */
	private void loadInitFile() {
		// open the initialization file set up for this installation
		// and read in the parameters that store
		// the base directory etc.
		try {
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
				if(subtokens[0].equals("gpaHome")) 
					gpaHome = subtokens[1].trim();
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
   * Reached only through Exit. It removes the batch file left by viewing the results.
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
		new GilchristProteinAssociation();
	}

}
