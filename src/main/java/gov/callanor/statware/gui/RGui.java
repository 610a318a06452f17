package gov.callanor.statware.gui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
* Provides a base set of functions for calling an R Program from Java and
* running code from within R.<br><br>The {@link StatGUI StatGUI} could be
* used by the client in order to allow for the building of a GUI to get the
* R parameters, however it is technically not a requirement. The RGui provides
* its own routines for reading and writing the parameters from and to a file.
* <br><br>The basic sequence of operations for using the RGui would
* be<br><br><ol><li>Locate the R installation on the user's system.</li>
* <li>Set the R directory.</li><li>Write an R batch file.</li>
* <li>Run the R batch file.</li><li>Open the R GUI.</li></ol>
*/
public class RGui extends StatGUI {
    /**
     * While true, commands and generated R code are printed to stdout and setParameterValuesInR
     * appends objects() to its script.
     */
    protected final boolean DEBUG = true;
    protected String RHome;
    /**
     * BATCH runs a script without interaction; --no-restore and --no-save leave the saved
     * workspace untouched.
     */
    protected String RcmdParams = "BATCH --no-restore --no-save";
    /**
     * --vanilla starts R without profiles or saved data; --slave keeps R quiet so output holds
     * mostly results.
     */
    protected String RtermParams = "--vanilla --slave";
    protected Pattern oldRDirs, newRDirs;

    /**
    * No argument constructor.  See {@link StatGUI#StatGUI() StatGUI.StatGUI}.
    */
    public RGui() {
      super();
    }

    /**
    * Constructor passing in a String. See {@link StatGUI#StatGUI(String)
    * StatGUI.StatGUI}.
    */
    public RGui(String propsIn) {
      super(propsIn);
    }

    @Override
    protected void initialize() {
      super.initialize();
      oldRDirs = Pattern.compile("rw*");
      newRDirs = Pattern.compile("R-*");
    }

    /**
    * Set the RHome parameter. The typical use is to indicate the directory where R.exe is located.
    * An example might be 'c:/Program Files/R/R-2.6.0'.
    * Validation is performed by checking for the
    * existence of Rcmd.exe and R.exe in the \bin subdirectory. For example,
    * 'c:/Program Files/R/R-2.6.0/bin/R.exe' must exist to consider R in this directory.
    * @param loc The directory of R
    * @return true if the directory is valid and was set; false otherwise
    */
    public boolean setRHome(String loc) {
      // Both bin/Rcmd.exe and bin/R.exe must be regular files; on any failure RHome keeps its
      // earlier value.
      File rDir = new File(loc);
      if (rDir.isDirectory() == false) return false;
      File binDir = new File(rDir, "bin");
      if (binDir.isDirectory() == false) return false;
      File f = new File(binDir, "Rcmd.exe");
      // if file doesn't exists or must be a real file and not a directory
      if (f.isFile() == false) return false;
      //check for R.exe, too
      f = new File(binDir, "R.exe");
      if (f.isFile() == false) return false;

      RHome = loc;
      return true;
    }

    /**
     * Returns null unless loc holds bin/Rcmd.exe and bin/R.exe; otherwise the version comes from
     * the folder name, and a name with neither prefix gives null.
     */
    public String getRVersion(String loc){
      // Verify that this directory is a R installation
      File rDir = new File(loc);
      File binDir = new File(rDir, "bin");
      if (binDir.isDirectory() == false) return null;
      File f = new File(binDir, "Rcmd.exe");
      // if file doesn't exists or must be a real file and not a directory
      if (f.isFile() == false) return null;
      //check for R.exe, too
      f = new File(binDir, "R.exe");
      if (f.isFile() == false) return null;
      
      //if this is a R install, determine its version
      String version = null;
      String locName = (new File(loc)).getName();
      // Examples: "rw26" gives "2.6", "rw281" gives "2.8.1", "rw1091" gives "1.09.1"; other
      // lengths are kept as they are.
      if (locName.startsWith("rw")){
        version = locName.substring(2);
        if (version.length() == 2){
            //Convert to a decimal version number
            version = version.charAt(0) + "." + version.charAt(1);
        } else if (version.length() == 3){
            //Convert to a decimal version number
            version = version.charAt(0) + "." + version.charAt(1) + "." + version.charAt(2);
        } else if (version.length() == 4){
            //Convert to a decimal version number
            version = version.charAt(0) + "." + version.charAt(1) + version.charAt(2) + "." + version.charAt(3);
        }
      }
      else if (locName.startsWith("R-")){
        // E.g. "R-2.6.0" gives "2.6.0".
        version = locName.substring(2);
      }
      
      return version;
    }

    /**
    *  Attempts to find the R installation of the user by looking in the <b>'c:\\Program Files\\R'</b> directory
    *  and picking the subdirectory with the highest R version.
    */
    public boolean findRHome(){
      //if the user already set the R directory, just use that
      if (RHome != null){
        // An RHome set earlier is checked again; if it is no longer valid the search below runs.
        if (this.setRHome(RHome)) return true;
      }

      File rDirsDir = new File("c:\\Program Files\\R");
      if (rDirsDir.isDirectory() == false) return false;
      File[] subDirs = rDirsDir.listFiles(new FileTypeFilter(FileTypeFilter.DIRECTORIES_ONLY));
      if (subDirs == null || subDirs.length == 0) return false;
      //pick which directory on the c drive to use by comparing the versions
      String highestVersion = "0";
      String highestDir = "";
      for (int i=0; i<subDirs.length; i++){
        String version = this.getRVersion(subDirs[i].getPath());
        if (version != null && compareVersions(highestVersion, version) < 0){
          highestVersion = version;
          highestDir = subDirs[i].getPath();
        }
      }

      if (highestDir != null && this.setRHome(highestDir)) {
        return true;
      } else return false;      
    }

    /**
     * Compares two versions number by number, so "2.10.0" is higher than "2.9.0"; a missing or
     * non-numeric part counts as 0.
     */
    private static int compareVersions(String v1, String v2) {
      String[] a = v1.split("\\D+"), b = v2.split("\\D+");
      for (int i=0; i<Math.max(a.length, b.length); i++){
        long n1 = (i < a.length && !a[i].isEmpty()) ? Long.parseLong(a[i]) : 0;
        long n2 = (i < b.length && !b[i].isEmpty()) ? Long.parseLong(b[i]) : 0;
        if (n1 != n2) return Long.compare(n1, n2);
      }
      return 0;
    }
    
    /**
    *  Attempts to find the R installation of the user by looking in the <b>'c:\\Program Files\\R'</b> directory.
    *  The subdirectories are tried in descending name order and the first valid one is used.
    */
    public boolean findRHomeOld(){
      //if the user already set the R directory, just use that
      if (RHome != null){
        if (this.setRHome(RHome)) return true;
      }

      File rDirsDir = new File("c:\\Program Files\\R");
      if (rDirsDir.isDirectory() == false) return false;
      File[] subDirs = rDirsDir.listFiles(new FileTypeFilter(FileTypeFilter.DIRECTORIES_ONLY));
      if (subDirs == null || subDirs.length == 0) return false;
      //pick which directory on the c drive to use
      Arrays.sort(subDirs);
      for (int i=subDirs.length - 1; i>=0; i--){
        if (this.setRHome(subDirs[i].getPath())) return true;
      }

      return false;
    }

    /**
    * Run an R batch file and return a handle to the new process. This handle can be used to query for
    * output, check if the batch file is done running, stop the process, etc.
    * @param script The R batch file to run
    * @return A handle to the newly created process
    */
    public Process runRBatch(String script) throws IOException {
      // RHome must be set first by setRHome or findRHome, or the path starts with "null".
      String cmd = "\"" + RHome + "\\bin\\Rcmd.exe\" " + RcmdParams + " \"" + script + "\"";
      if (DEBUG) System.out.println(cmd);

      return Runtime.getRuntime().exec(cmd);
    }

   /**
    * Run an R batch file, specifying a working directory, and return a handle to the new process. This handle can
    *  be used to query  for output, check if the batch file is done running, stop the process, etc.
    * @param script The R batch file to run
    * @param rWorkingDir The R working directory
    * @return A handle to the newly created process
    */
    public Process runRBatch(String script, File rWorkingDir) throws IOException {
      String cmd = "\"" + RHome + "\\bin\\Rcmd.exe\" " + RcmdParams + " \"" + script + "\"";
      if (DEBUG) System.out.println(cmd);

      // A null environment keeps this process's environment; rWorkingDir becomes R's current
      // directory.
      return Runtime.getRuntime().exec(cmd, null, rWorkingDir);
    }

    /**
    * Start R and return a handle to the new process. This handle can be used to query for
    * output, check if the process is done running, stop it, etc.
    * @return A handle to the newly created process
    */
    public Process runRTerm() throws IOException {
      // os comes from StatGUI; any value other than OS_WINDOWS takes the Mac branch.
      if (os.equals(OS_WINDOWS)){
        return runRTermWindows();
      } else {
        return runRTermMac();
      }
    }

    public Process runRTermWindows() throws IOException {
      String cmd = "\"" + RHome + "\\bin\\Rterm.exe\" " + RtermParams;

      return Runtime.getRuntime().exec(cmd);
    }

    protected Process runRTermMac() throws IOException {
      // Relies on "R" being on the PATH; RHome is not used.
      String cmd = "R " + RtermParams;
      
      return Runtime.getRuntime().exec(cmd);
    }
    
    /**
    * Start R, source the given R script file and return a handle to the new process.
    * This handle can be used to query for output, check if the process is done running, stop it, etc.
    * @param script The path of the R script file to source
    * @return A handle to the newly created process
    */
    public Process runRTerm(String script) throws IOException {
      Process p = runRTerm();
      OutputStream out = p.getOutputStream();
      // R reads backslashes in strings as escapes, so the script path should use forward slashes.
      // The trailing newline makes R run the line.
      out.write(("source(\"" + script + "\")\n").getBytes());
      // The process input is buffered; flushing hands the line to R now.
      out.flush();
      return p;
    }
    
    /**
    * Start R and return a handle to the new process. This handle can be used to query for
    * output, check if the process is done running, stop it, etc.
    * An array of code can be passed, where each element in the array is a line of code.
    * @param lines A String array containing commands to run
    * @return A handle to the newly created process
    */
    public Process runRTerm(String[] lines) throws IOException {
      Process p = runRTerm();
      OutputStream out = p.getOutputStream();
      // Lines are written as given, so each must end with "\n" itself, as in main.
      for (int i=0; i<lines.length; i++) out.write(lines[i].getBytes());
      out.flush();
      return p;
    }

    /**
    * Output the {@link StatGUI#parameters StatGUI.parameters} to an R <b>Rterm</b> session. This method should be used
    * after {@link #runRTerm RGui.runRTerm} has started the R session.<br><br>
    * It iterates through the parameter list and outputs an assignment for each parameter.
    * For example, if the user selected the directory
    * <blockquote><pre>'c:\myFile'</pre></blockquote>
    * as the value for the <b>MY_LOCATION</b> parameter, the R command would look like:
    * <blockquote><pre>MY_LOCATION &lt;- "c:/myFile"</pre></blockquote>
    *
    *<br><br>It's important to note that <b>valid variable names</b> must be used for input parameter names!
    * See {@link #readParametersFromFile RGui.readParametersFromFile} for more details.
    * @param r The RTerm Process
    */
    public void setParameterValuesInR(Process r) throws IOException {
      // The whole script is built first and written to R in a single call.
      String s = "";
      for (String name : parameters.keySet()){
        String s2 = parameters.get(name).getCurrentValueString();
        String type = parameters.get(name).getType();
        if (type.equals(Parameter.FILE_PARAM_TYPE) || type.equals(Parameter.DIRECTORY_PARAM_TYPE)){
          //for paths, you need to replace with slash for r
          s2 = s2.replace("\\", "/");
        }
        
        if (type.equals(Parameter.FILE_PARAM_TYPE) || type.equals(Parameter.DIRECTORY_PARAM_TYPE) || 
          type.equals(Parameter.STRING_PARAM_TYPE) || type.equals(Parameter.COMBOBOX_PARAM_TYPE) ||
          type.equals(Parameter.RADIOBUTTON_PARAM_TYPE)){
            
          // File, Directory, String, ComboBox and Radio values go in as quoted R strings, with
          // backslashes and double quotes escaped, e.g. NAME <- "c:/myFile".
          s += name + " <- \"" + s2.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n";
          
        } else if (type.equals(Parameter.BOOLEAN_PARAM_TYPE)){
          // "true" becomes TRUE, R's logical literal.
          s += name + " <- " + s2.toUpperCase() + "\n";
        } else {
          // Integer, Double and NonGUI text goes in unquoted and must be valid R, e.g. "3.5" gives
          // X <- 3.5.
          s += name + " <- " + s2 + "\n";
        }
      }
      // objects() makes R list its workspace after the assignments.
      if (DEBUG) s += "objects()\n";
      if (DEBUG) System.out.println(s);

      r.getOutputStream().write(s.getBytes());
      r.getOutputStream().flush();
    }

    /**
    * <p>Writes parameter information to an output file.
    * <p>It iterates over the parameter list and outputs each one with the separator
    * provided with a newline between each parameter. The parameter name is followed by the
    * separator and the current value of the parameter.
    * @param outputFile The fully qualified path and file to output the parameter information to.
    * If the file already exists, it overwrites it
    * @param delim The delimiter for separating the parameter name from the parameter value
    */
    public void writeParametersToFile(String outputFile, String delim) throws IOException {
      this.writeParametersToFile(outputFile, delim, true);
    }


    public void writeParametersToFile(String outputFile, String delim, boolean validate) throws IOException {
      // Check the validity of all the parameters currently chosen, unless validate is false.
      if (validate) this.validateParameters();

      File file = new File(outputFile);
      // FileWriter truncates an existing file.
      FileWriter fw = new FileWriter(file);

      if (!parameters.isEmpty()){
        String s;
        for (String n : parameters.keySet()){
          s = parameters.get(n).getCurrentValueString();
          // E.g. delim "=" writes "FILES_LOC=c:\data"; lines follow the key order of parameters.
          fw.write(n + delim + s + "\n");
        }
      }

      fw.close();
    }


    /**
    * Reads in a file of parameters: parameterName + 'separator' + parameterValue.
    *
    * @param inputFile The fully qualified path and file of the parameter input file.
    * @param separator The separator (a regular expression) separating the parameter name from the parameter value
    *
    * @return The input parameter information is returned as a map for other methods to use.
    * Lines that don't split into exactly a name and a value are skipped.
    *<br><br>It's important to note that <b>valid variable names</b> must be used for the input parameter names. A valid variable name contains
    * only letters, numbers, '.', and '_'. It typically should not begin with digits or '_'.
    */
    public Map readParametersFromFile(String inputFile, String separator) throws IOException{
      FileInputStream fis = new FileInputStream(new File(inputFile));
      // Keep reading until we hit the end of file
      byte[] barray = new byte[512];
      int nBytes;
      // Collects the whole file in 512-byte chunks until read reports no more bytes, then decodes it
      // at once, so a character split between two chunks stays whole.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      while((nBytes = fis.read(barray, 0, barray.length)) > 0){
        bytes.write(barray, 0, nBytes);
      }
      fis.close();
      String s = bytes.toString();

      // separator is a regular expression. "ALPHA=0.05\r" with "=" gives ALPHA and 0.05; the trim
      // drops the "\r" from the value but not spaces from the name. Blank lines and lines with two
      // separators are skipped; a repeated name keeps its last value.
      String[] a1 = s.split("\n");
      String[] a2;
      Map m = new HashMap();
      for (int i=0; i<a1.length; i++){
          a2 = a1[i].split(separator);
          if (a2.length == 2) m.put(a2[0], a2[1].trim());
      }

      return m;
    }

    /**
    * Writes the entries of a Map to a comma-separated value (CSV) file.
    * @param m The Map supplied to the method
    * @param outputFile The file to write to
    * @throws IOException if the file cannot be written; the writer is closed first
    */
    public void outputCSV(Map m, String outputFile) throws IOException {
      File file;
      FileWriter fw = null;

      try{
        file = new File(outputFile);
        fw = new FileWriter(file);

        // Populate the CSV file
        if (m.isEmpty() == false){
          Set s1 = m.keySet();
          Iterator i2 = s1.iterator();
          String name, value;
          while(i2.hasNext()){
              name = (String)i2.next();
              // Keys and values must be Strings, or the casts throw ClassCastException; entries
              // are written unquoted as name,value.
              value = (String)m.get(name);
              fw.write(name + "," + value + "\n");
          }
        }

        // Tidy up
        fw.close();
      } catch (IOException ioE){
        // The error goes to the caller, which reports it.
        if (fw != null) fw.close();
        throw ioE;
      }
    }
	
    /**
    * Test methods on RGui.
    */
    public static void main(String[] args) throws Exception {
      RGui r = new RGui();
      r.findRHome();

      String[] lines = new String[4];
      lines[0] = "source(\"c:/temp/test.r\")\n";
      lines[1] = "print(\"running commands from java!\")\n";
      lines[2] = "z <- z+1\n";
      lines[3] = "print(z)\n";

      Process p = r.runRTerm();

      String[] commands = new String[2];
      commands[0] = "z <- 5/3\n";
      commands[1] = "print(z)";
      
      OutputStream out = p.getOutputStream();
      out.write(commands[0].getBytes());
      out.write(commands[1].getBytes());
      // Closing R's input ends its session, which lets the read loop below reach end of stream.
      out.close();
      
      InputStream inputStream = p.getInputStream();
      int c;
      String output = "";
      while((c = inputStream.read()) != -1) {

          // Convert the raw byte codes to a char and add it to the output
          output += String.valueOf((char)c);

      }
      
      // Close the stream
      inputStream.close();
      
      System.out.println(output);
    }

}
