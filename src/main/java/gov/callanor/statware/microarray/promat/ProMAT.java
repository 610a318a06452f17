/*
 * Builds a Swing front end that collects standards, samples, options, plotting and curve-fitting
 * settings, then runs an R analysis script and reports its outcome. On startup the init file
 * supplies the home directory and R location, and the form panels are built from the transform
 * labels that initialize prepares. Pressing Run validates the slide layout and experiment info
 * files, then the form, opens a log in the output directory and adds forward and inverse transform
 * names as hidden parameters. It then starts R, feeds it the parameter values plus
 * working-directory and source commands, and collects standard output into the log. Standard error
 * decides whether an error or a success message is shown. Started with "-setup" and a parameter
 * file, it records a home directory and writes a Windows batch file that launches the
 * data-template R script, then exits without showing the form.
 */
package gov.callanor.statware.microarray.promat;

import gov.callanor.statware.gui.Parameter;
import gov.callanor.statware.gui.RGui;

import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ProMAT extends RGui
{
	/**
	 * Button labels double as action commands, so actionPerformed compares against these exact
	 * strings.
	 */
	private static final String runActionCommand = "Run";
	private static final String exitActionCommand = "Exit";
	private String ProMATDir;
	/**
	 * Created by setup in ProMATDir; it is never read here.
	 */
	private String dataTemplatesBatFile = "ProMATDataTemplates.bat";
	private String initFile;
	private String rScriptFile;
	private String varOutputFile;
	private String logFile;
	private String logBaseName;
	private String tmpBatFile;
	private String htmlFilename;
	/**
	 * Combo box labels for both transform choices; they are also the keys of transformTypes.
	 */
	private String[] transformText;
	/**
	 * Maps a transform label to a two-element array: the forward R function name at index 0 and
	 * the inverse at index 1, each already wrapped in double quotes.
	 */
	private HashMap transformTypes;
	/**
	 * Null until the first run opens the log; closeLogFile and the writes in runAnalysis check for
	 * null.
	 */
	private FileWriter logWriter;

	public ProMAT()
	{
		super("ProMAT");
		defineParameters();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * With "-setup" followed by a file path, only setup runs and the process ends; any other
	 * arguments are ignored and the form is shown.
	 */
	public ProMAT(String[] args)
	{
		super("ProMAT");
		if (args != null && args.length > 1 && args[0].equalsIgnoreCase("-setup"))
		{
			setup(args[1]);
			System.exit(0);
		}
		try
		{
			// A missing icon resource is not fatal: any exception is swallowed and the default
			// window icon stays.
			URL url = getClass().getClassLoader().getResource("gov/callanor/statware/microarray/promat/ProMAT.gif");
			Image icon = (new ImageIcon(url)).getImage();
			setIconImage(icon);
		}
		catch (Exception e) { }
		defineParameters();
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}// ProMAT(String[] args)

	/**
	 * Commands other than Run and Exit go to RGui, so its own buttons keep working.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		String com = ae.getActionCommand();
		if (com.equals(runActionCommand))
			runAnalysis();
		else if (com.equals(exitActionCommand))
		{
			// Removes the temporary batch file and closes the log before the JVM exits.
			shutDown();
			System.exit(0);
		}// exit if
		else
			super.actionPerformed(ae);
	}// actionPerformed(ActionEvent)

	/**
	 * Enter on a focused Run or Exit button clicks it; all other keys and sources are ignored.
	 */
	public void keyTyped(KeyEvent ke)
	{
		char key = ke.getKeyChar();
		if (key == '\n' && ke.getSource() instanceof JButton)
		{
			JButton b = (JButton) ke.getSource();
			b.doClick();
		}// if
	}// keyTyped(KeyEvent)

	/**
	 * Sets up the file paths, loads the init file and builds the transform table; defineParameters
	 * reads transformText, so that array must exist before the form is built.
	 */
	protected void initialize()
	{
		super.initialize();
		// On MAC ProMATDir is empty, so the init file, R script and temp files resolve against the
		// working directory.
		if (os.equals(OS_MAC))
			ProMATDir = "";
		else if (os.equals(OS_WINDOWS))
			ProMATDir = "C:\\Program Files\\ProMAT\\";
		// Each path is ProMATDir plus a file name, e.g. "C:\Program Files\ProMAT\ProMAT_init.csv"
		// on Windows or "ProMAT_init.csv" on Mac.
		initFile = ProMATDir + "ProMAT_init.csv";
		rScriptFile = ProMATDir + "promat script.R";
		varOutputFile = ProMATDir + "vars.csv";
		logBaseName = "ProMAT.log";
		tmpBatFile = ProMATDir + "view_html.bat";
		htmlFilename = "results.html";
		loadInitFile();
		transformText= new String[] {"Identity: f(x) = x", "Natural Log: f(x) = ln(1+x)"};
		transformTypes = new HashMap(transformText.length);
		// Identity maps both ways to the same R function, so values pass through unchanged.
		transformTypes.put(transformText[0], new String[] {"\"identity\"","\"identity\""});
		transformTypes.put(transformText[1], new String[] {"\"log.promat\"", "\"exp.promat\""});
	}// initialize()

	/**
	 * Reads the comma-separated parameter file, stores the chosen home directory, checks for R,
	 * then writes a two-line batch file that starts Rcmd on the template script.
	 */
	protected void setup(String paramFile)
	{
		try
		{
			Map params = readParametersFromFile(paramFile, ",");
			// The chosen home directory is added to the map and written back over the same
			// parameter file; a cancelled chooser keeps the directory already there.
			String homeDir = getDirectory("Choose a home directory for ProMAT");
			if (!homeDir.equals("")) params.put("user.init.directory", homeDir);
			outputCSV(params, paramFile);
			// Looking for R is skipped when the file already names rHome; if R can still not be
			// found the process exits with -1.
			if (!params.containsKey("rHome") && !findRHome())
			{
				errorMessage("Cannot find R installed on this computer!\nPlease download and install version 1.9.1 or higher\nfrom http:\\\\www.r-project.org\n");
				System.exit(-1);
			}// if
			FileWriter out = new FileWriter(new File(ProMATDir + dataTemplatesBatFile));
			// The empty quoted argument is the window title that the Windows start command expects
			// when the program path is quoted.
			out.write("start \"\" \"" + RHome + "\\bin\\Rcmd.exe\" " + RcmdParams + " \"create.data.templates script.R\"\n");
			out.write("exit");
			out.close();
		}
		catch (IOException ioe)
		{
			errorMessage("File error: \n" + ioe.getMessage());
		}
	}// setup(String)

	/**
	 * When the log cannot be opened, the whole program exits with -1 rather than running without a
	 * log.
	 */
	private void openLogFile(boolean append)
	{
		try
		{
			logWriter = new FileWriter(logFile, append);
		}
		catch (IOException ioe)
		{
			errorMessage("Cannot open log file: " + logFile + "\nExiting program...");
			System.exit(-1);
		}
	}// openLogFile(boolean)

	private void closeLogFile()
	{
		try
		{
			if (logWriter != null)
				logWriter.close();
		}
		catch (IOException ioe)
		{ } // ignore
	}// closeLogFile()

	private void shutDown()
	{
		// The batch file exists only after a user chose to view results, so its absence is normal.
		if ((new File(tmpBatFile)).isFile())
			(new File(tmpBatFile)).delete();
		closeLogFile();
	}// shutDown()

	/**
	 * Builds four parameter groups plus a radio group and adds them in grid-bag order. The data
	 * panel spans two rows on the left; curve types end the first row, the bounds radio group ends
	 * the second, and the options and plotting panels share a third row.
	 */
	private void defineParameters()
	{
		List paramVector = new ArrayList();
		paramVector.add(new Parameter("standards.directory","Standards directory:", "Directory", "", true));
		paramVector.add(new Parameter("standards.array.layout", "Standards slide layout:", "File", "array_layout.csv", true));
		paramVector.add(new Parameter("standards.experiment.info", "Standards experiment info:", "File", "experiment_info.csv", true));
		paramVector.add(new Parameter("samples.directory","Samples directory:", "Directory", "", false));
		paramVector.add(new Parameter("samples.array.layout", "Samples slide layout:", "File", "array_layout.csv", false));
		paramVector.add(new Parameter("samples.experiment.info", "Samples experiment info:", "File", "experiment_info.csv", false));
		paramVector.add(new Parameter("output.directory","Output directory:", "Directory", "", true));
		paramVector.add(new Parameter("spot.intensity.colname", "Spot intensity column:", "String", "", true));
		paramVector.add(new Parameter("spot.id.colname", "Spot ID column:", "String", "", true));
		JPanel inputPanel = createParameterGroupPanel(paramVector, "Data:");

		paramVector = new ArrayList();
		// combo box with the following:
		 // identity = "identity", "identity"
		 // log = "log.promat", "exp.promat"
		paramVector.add(new Parameter("intensity.tmp.transform", "Transform to apply to spot values:","ComboBox", transformText, 1, true));
		paramVector.add(new Parameter("concentration.tmp.transform", "Transform to apply to concentration values:","ComboBox", transformText, 1, true));
		paramVector.add(new Parameter("laser.settings.colnames", "Imager settings column names:", "String", "", false));
		paramVector.add(new Parameter("create.standard.curves", "Create standard curves?", "Boolean", new Boolean(true), true));
		paramVector.add(new Parameter("identify.sample.outliers", "Identify sample outliers?", "Boolean", new Boolean(true), true));
		JPanel optionsPanel = createParameterGroupPanel(paramVector, "Options:");

		paramVector = new ArrayList();
		paramVector.add(new Parameter("x.axis.label", "x-axis label for plotting:", "String", "Concentration (pg/mL)", false));
		paramVector.add(new Parameter("y.axis.label", "y-axis label for plotting:", "String", "Spot Fluorescence", false));
		paramVector.add(new Parameter("constant.y.axes", "Keep y-axis range constant in plots?", "Boolean", new Boolean(false), true));
		paramVector.add(new Parameter("show.standard.data", "Show standard data on plots?", "Boolean", new Boolean(true), true));
		paramVector.add(new Parameter("show.data.means", "Show replicate means on plots?", "Boolean", new Boolean(false), true));
		paramVector.add(new Parameter("show.data.stdevs", "Show replicate standard deviations on plots?", "Boolean", new Boolean(false), true));
		paramVector.add(new Parameter("show.standard.curves", "Show standard curves in plots?", "Boolean", new Boolean(true), true));
		paramVector.add(new Parameter("show.curve.bounds", "Show upper and lower bounds in plots?", "Boolean", new Boolean(true), true));
		JPanel plotOptionsPanel = createParameterGroupPanel(paramVector, "Plotting Options:");

		paramVector = new ArrayList();
		paramVector.add(new Parameter("fit.logistic.spline.backup", "Logistic with Spline backup", "Boolean", new Boolean(true), true));
		paramVector.add(new Parameter("fit.logistic", "Logistic curve", "Boolean", new Boolean(false), true));
		paramVector.add(new Parameter("fit.power", "Power curve", "Boolean", new Boolean(false), true));
		paramVector.add(new Parameter("fit.linear", "Linear curve", "Boolean", new Boolean(false), true));
		paramVector.add(new Parameter("fit.splines", "Spline curve (Monte Carlo bounds)", "Boolean", new Boolean(false), true));
		JPanel curveTypesPanel = createParameterGroupPanel(paramVector, "Curve types:");
		String[] boundTypes = {"Analytic bounds", "Monte Carlo bounds", "No bounds"};
		// Default index 0 selects analytic bounds.
		JPanel boundsTypePanel = (JPanel)createParameterGuiItems(new Parameter("bounds.type",
			"Method for calculating bounds:", "Radio", boundTypes, 0, true));

		// Add all the parameter panels to the GUI
		GridBagConstraints gbc = getDefaultGridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridheight = 2;
		gbc.anchor = GridBagConstraints.NORTH;
		addComponent(inputPanel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		addComponent(curveTypesPanel, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		addComponent(boundsTypePanel, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 1;
		addComponent(optionsPanel, gbc);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(plotOptionsPanel, gbc);

		// Add the action buttons
		JButton runButton = addButton("Run");
		runButton.addActionListener(this);
		runButton.addKeyListener(this);
		JButton exitButton = addButton("Exit");
		exitButton.addActionListener(this);
		exitButton.addKeyListener(this);
	}// defineParameters()

	/**
	 * A stored rHome is used as-is; otherwise R is searched for, and only on Mac may the search
	 * fail without ending the program. A read failure of the init file also exits with -1.
	 */
	private void loadInitFile()
	{
		try
		{
			Map params = readParametersFromFile(initFile, ",");
			setHomeDirectory((String)params.get("user.init.directory"));
			String tmpRHome = (String)params.get("rHome");
			if (tmpRHome != null)
				setRHome(tmpRHome);
			else
			{
				if (!findRHome() && !os.equals(OS_MAC))
				{
					errorMessage("Cannot find R installed on this computer!\nPlease download and install version 1.9.1 or higher\nfrom http:\\\\www.r-project.org\nExiting program now...");
					System.exit(-1);
				}// if
			}
			System.out.println(RHome);
		}// try
		catch (java.io.IOException ioe)
		{
			// Problem reading init file
			errorMessage("Could not read initialization file: "+ initFile + "\nExiting program...");
			System.exit(-1);
		}// catch
	}// loadInitFile()

	/**
	 * Each file field is first tried as a path on its own, then resolved against its directory; on
	 * success the field is rewritten with the resolved path. For example, "array_layout.csv" with
	 * standards directory "D:\std" becomes "D:\std\array_layout.csv". The first missing file shows
	 * an error and returns false.
	 */
	private boolean validateSlideLayoutAndExperimentInfo()
	{
		Parameter p = parameters.get("standards.array.layout");
		if (!(new File(p.getCurrentValueString())).isFile())
		{
			File f = new File(parameters.get("standards.directory").getCurrentValueString(), p.getCurrentValueString());
			if (!f.isFile())
			{
				errorMessage("Invalid standards slide layout file:\nthis file does not exist!");
				return false;
			}// if
			else
				((JTextField)p.getGuiItem()).setText(f.getPath());
		}// if the file can't be found
		p = parameters.get("standards.experiment.info");
		if (!(new File(p.getCurrentValueString())).isFile())
		{
			File f = new File(parameters.get("standards.directory").getCurrentValueString(), p.getCurrentValueString());
			if (!f.isFile())
			{
				errorMessage("Invalid standards experiment info file:\nthis file does not exist!");
				return false;
			}// if
			else
				((JTextField)p.getGuiItem()).setText(f.getPath());
		}// if the file can't be found
		String sDir = parameters.get("samples.directory").getCurrentValueString().trim();
		// An empty samples directory means a standards-only run. The samples directory and file
		// fields are cleared and their checks are skipped.
		if (sDir.equals(""))
		{
			((JTextField)parameters.get("samples.directory").getGuiItem()).setText("");
			((JTextField)parameters.get("samples.array.layout").getGuiItem()).setText("");
			((JTextField)parameters.get("samples.experiment.info").getGuiItem()).setText("");
			return true;
		}
		p = parameters.get("samples.array.layout");
		if (!(new File(p.getCurrentValueString())).isFile())
		{
			File f = new File(parameters.get("samples.directory").getCurrentValueString(), p.getCurrentValueString());
			if (!f.isFile())
			{
				errorMessage("Invalid samples slide layout file:\nthis file does not exist!");
				return false;
			}// if
			else
				((JTextField)p.getGuiItem()).setText(f.getPath());
		}// if the file can't be found
		p = parameters.get("samples.experiment.info");
		if (!(new File(p.getCurrentValueString())).isFile())
		{
			File f = new File(parameters.get("samples.directory").getCurrentValueString(), p.getCurrentValueString());
			if (!f.isFile())
			{
				errorMessage("Invalid samples experiment info file:\nthis file does not exist!");
				return false;
			}// if
			else
				((JTextField)p.getGuiItem()).setText(f.getPath());
		}// if the file can't be found
		return true;
	}// validateSlideLayoutAndExperimentInfo()

	/**
	 * File validation runs before validateParameters so that it sees full paths that were already
	 * written back into the fields.
	 */
	private void runAnalysis()
	{
		if (!validateSlideLayoutAndExperimentInfo())
			return;
		if (!validateParameters(true))
			return;
		// The log is opened with append false, so each run overwrites ProMAT.log in the output
		// directory.
		logFile = new File(parameters.get("output.directory").getCurrentValueString(), logBaseName).getPath();
		openLogFile(false);
		String itt = parameters.get("intensity.tmp.transform").getCurrentValueString();
		System.out.println(((String[])transformTypes.get(itt))[1]);
		// The selected label picks the function pair: choosing natural log stores "exp.promat" as
		// the inverse and "log.promat" as the forward transform. Calling put again on every run
		// replaces the previous run's entries.
		parameters.put("intensity.inverse.transform",new Parameter("intensity.inverse.transform", "", "NonGUI", ((String[])transformTypes.get(itt))[1], false));
		parameters.put("intensity.forward.transform",new Parameter("intensity.forward.transform", "", "NonGUI", ((String[])transformTypes.get(itt))[0], false));
		String ctt = parameters.get("concentration.tmp.transform").getCurrentValueString();
		parameters.put("concentration.inverse.transform",new Parameter("concentration.inverse.transform", "", "NonGUI", ((String[])transformTypes.get(ctt))[1], false));
		parameters.put("concentration.forward.transform",new Parameter("concentration.forward.transform", "", "NonGUI", ((String[])transformTypes.get(ctt))[0], false));
		try
		{
			Window wait = workingMessage("Running analysis on the data", "Please wait");
			// Parameter values are sent to R first so the script sourced afterwards can read them.
			Process r = runRTerm();
			setParameterValuesInR(r);
			String setDirCmd = "setwd(\"" + ProMATDir + "\")\n";
			setDirCmd = setDirCmd.replace("\\", "/"); // R expects forward slashes in paths
			OutputStream rIn = r.getOutputStream();
			// On Mac no setwd is sent, so R keeps its own working directory and the script path is
			// relative to it.
			if (!os.equals(OS_MAC))
				rIn.write(setDirCmd.getBytes());  
			String sourceCmd = "source(\"" + rScriptFile + "\")\n";
			sourceCmd = sourceCmd.replace("\\", "/"); // R expects forward slashes in paths
			rIn.write(sourceCmd.getBytes());
			// Closing R's input marks the end of the commands, so R can finish and the read loop
			// below reaches end of stream.
			rIn.close();
			// Standard error is read on a thread of its own while standard output is read here, so
			// R never stalls on a full error pipe.
			FutureTask<byte[]> rErrBytes = new FutureTask<byte[]>(r.getErrorStream()::readAllBytes);
			new Thread(rErrBytes).start();
			InputStream rOut = r.getInputStream();
			String results = "";
			int code;
			// Bytes are turned into characters one at a time, so each byte becomes one char.
			while ((code = rOut.read()) != -1)
				results += String.valueOf((char)code);
			if (logWriter != null)
				logWriter.write("*************************Analysis*************************\n\n" + results + "\n\n");
			rOut.close();
			// get blocks until the error-reading thread has read all of standard error.
			InputStream rErr = new ByteArrayInputStream(rErrBytes.get());
			String errors = "";
			while ((code = rErr.read()) != -1)
				errors += String.valueOf((char)code);
			rErr.close();
			wait.dispose();
			System.out.println("ERROR STREAM:\n" + errors + "\n\n");
			// Only output containing "error" in any letter case counts as a failure; other
			// standard-error text, such as warnings, still leads to the success path.
			if (!errors.equals("") && errors.toLowerCase().contains("error"))
			{
				if (logWriter != null)
					logWriter.write("ERRORS:\n" + errors + "\n\n");
				closeLogFile();
				errorMessage(errors + "\nSee file\n" + logFile + "\nfor full details");
				// For Windows, open up the log file in Notepad
				if (os.equals(OS_WINDOWS))
					Runtime.getRuntime().exec(new String[] {"notepad", logFile});
			}// if there's an error
			else
			{
				closeLogFile();
				String outdir = parameters.get("output.directory").getCurrentValueString();
				// Viewing results is offered only on Windows and only when a samples directory was
				// given; in all other cases the output directory is just reported.
				if (!parameters.get("samples.directory").getCurrentValueString().equals("") && os.equals(OS_WINDOWS))
				{
					int doIt = JOptionPane.showConfirmDialog(this, "Analysis completed successfully!\nWould you like to view the results now?", "Analysis complete", JOptionPane.YES_NO_OPTION);
					if (doIt == JOptionPane.YES_OPTION)
					{
						String rawPath = (new File(outdir, htmlFilename)).getPath();
						System.out.println(rawPath);
						// The batch file holds a single quoted line with the path of results.html
						// in the output directory, so running it opens that page.
						FileWriter out = new FileWriter(new File(tmpBatFile));
						out.write("\"" + rawPath + "\"\n");
						out.close();
						Runtime.getRuntime().exec(new String[] {tmpBatFile});
					}// if the user wants to view the results
				}// if there were samples analyzed
				else
				{
					message("Analysis completed successfully!\n" + "Results are in directory:\n" + outdir);
				}// else just report the output directory
			}// else there are no errors
		}// try
		catch (Exception e)
		{
			// Any exception during the run, including a failed wait for the error stream, ends the
			// program after closing the log.
			errorMessage("Error running analysis:\n" +  e.getMessage() + "\n\nExiting program...");
			e.printStackTrace();
			closeLogFile();
			System.exit(-1);
		}// catch
	}// runAnalysis()

	public static void main(String[] args)
	{
		new ProMAT(args);
	}// main(String[])

}// class ProMAT
