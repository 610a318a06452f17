/*
 * Exercises RGui against a real R process. runRTerm starts R from command lines or a script, and
 * setParameterValuesInR turns the form's parameters into R assignments. Parameters also round-trip
 * through delimited files, and R home folders are recognised by their bin executables and a
 * version taken from the folder name. Tests that read R's output depend on an R that RGui can
 * start.
 */
package gov.callanor.statware.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JTextField;

import org.junit.Test;

public class RGuiTest {

	/**
	 * Closing R's standard input first lets R reach end of input and exit, so readAllBytes sees
	 * end of stream instead of blocking; waitFor then reaps the process.
	 */
	private static String output(Process r) throws Exception {
		r.getOutputStream().close();
		String out = new String(r.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		r.waitFor();
		return out;
	}

	@Test
	public void runRTermWithLinesAndWithAScript() throws Exception {
		RGui r = new RGui();
		// R prints 5/3 with seven significant digits, as 1.666667.
		assertTrue(output(r.runRTerm(new String[] {"z <- 5/3\n", "print(z)\n"})).contains("[1] 1.666667"));
		File script = File.createTempFile("script", ".R");
		Files.writeString(script.toPath(), "cat('sourced', 6 * 7, '\\n')\n");
		// The script's cat prints "sourced 42", since 6 * 7 is 42.
		assertTrue(output(r.runRTerm(script.getPath())).contains("sourced 42"));
		r.dispose();
	}

	/**
	 * Reads one line while R's input is still open, then destroys the process. A returned line
	 * proves the output arrived without waiting for end of input.
	 */
	private static String firstLine(Process r) throws Exception {
		String line = new BufferedReader(new InputStreamReader(r.getInputStream())).readLine();
		r.destroy();
		return line;
	}

	@Test(timeout = 60000)
	public void commandsReachRWhileItsInputIsStillOpen() throws Exception {
		RGui gui = new RGui();
		assertEquals("ready", firstLine(gui.runRTerm(new String[] {"cat('ready\\n')\n"})));
		File script = File.createTempFile("script", ".R");
		Files.writeString(script.toPath(), "cat('sourced\\n')\n");
		assertEquals("sourced", firstLine(gui.runRTerm(script.getPath())));
		gui.addParameter(new Parameter("text.value", "", "String", "x", true));
		Process r = gui.runRTerm();
		gui.setParameterValuesInR(r);
		// The first line R prints after the assignments is expected to be the parameter name as a
		// character vector. This shows the commands were flushed while the pipe stayed open.
		assertEquals("[1] \"text.value\"", firstLine(r));
		gui.dispose();
	}

	@Test
	public void everyParameterTypeBecomesAnRAssignment() throws Exception {
		RGui gui = new RGui();
		// The value holds quotes and backslashes, which must be escaped in the assignment so that
		// R reads back the same characters.
		gui.addParameter(new Parameter("text.value", "", "String", "say \"hi\" to c:\\new", true));
		gui.addParameter(new Parameter("file.value", "", "File", "", true));
		((JTextField) gui.getParameters().get("file.value").getGuiItem()).setText("c:\\data\\in.csv");
		gui.addParameter(new Parameter("dir.value", "", "Directory", "/tmp", true));
		gui.addParameter(new Parameter("combo.value", "", "ComboBox", new String[] {"a", "b"}, 1, true));
		gui.addParameter(new Parameter("radio.value", "", "Radio", new String[] {"x", "y"}, 0, true));
		gui.addParameter(new Parameter("flag.value", "", "Boolean", Boolean.TRUE, true));
		gui.addParameter(new Parameter("int.value", "", "Integer", 42, true));
		gui.addParameter(new Parameter("dbl.value", "", "Double", 2.5e-4, true));
		// This parameter goes straight into the map rather than through addParameter. It is a
		// NonGUI value that is already R source, so it arrives as the character log.promat with no
		// extra quoting.
		gui.getParameters().put("fn.value", new Parameter("fn.value", "", "NonGUI", "\"log.promat\"", false));
		Process r = gui.runRTerm();
		gui.setParameterValuesInR(r);
		OutputStream in = r.getOutputStream();
		// Each parameter gets one cat line printing its name, class and formatted value joined by
		// '|', so each expectation below is a single substring match.
		for (String name : gui.getParameters().keySet())
			in.write(("cat('" + name + "', class(" + name + "), format(" + name + "), sep = '|'); cat('\\n')\n").getBytes());
		String out = output(r);
		// The file path expects backslashes turned into slashes (c:\data\in.csv becomes
		// c:/data/in.csv). The combo gives its selected index 1, "b", the radio gives index 0,
		// "x", and 2.5e-4 is formatted as 0.00025.
		for (String expected : new String[] {"text.value|character|say \"hi\" to c:\\new", "file.value|character|c:/data/in.csv",
				"dir.value|character|/tmp", "combo.value|character|b", "radio.value|character|x", "flag.value|logical|TRUE",
				"int.value|numeric|42", "dbl.value|numeric|0.00025", "fn.value|character|log.promat"})
			assertTrue(expected + " in " + out, out.contains(expected));
		gui.dispose();
	}

	@Test
	public void parametersAndMapsGoToFilesAndBack() throws Exception {
		RGui gui = new RGui();
		gui.addParameter(new Parameter("alpha", "", "Double", 0.05, true));
		gui.addParameter(new Parameter("name", "", "String", "run 1", true));
		File file = File.createTempFile("params", ".txt");
		gui.writeParametersToFile(file.getPath(), "=");
		// Reading the file back yields every value as a string, so the Double 0.05 returns as
		// "0.05".
		assertEquals(Map.of("alpha", "0.05", "name", "run 1"), gui.readParametersFromFile(file.getPath(), "="));

		// The content mixes a CRLF line, a blank line and a three-field line. Only the two-field
		// lines a,1 and c,x are expected in the map.
		Files.writeString(file.toPath(), "a,1\r\n\nb,2,3\nc,x\n");
		Map read = gui.readParametersFromFile(file.getPath(), ",");
		assertEquals(Map.of("a", "1", "c", "x"), read);
		gui.outputCSV(read, file.getPath());
		assertEquals(read, gui.readParametersFromFile(file.getPath(), ","));
		// The target's parent is a regular file, so opening it for writing must fail with
		// IOException.
		assertThrows(IOException.class, () -> gui.outputCSV(read, new File(file, "in.a.file.csv").getPath()));
		gui.dispose();
	}

	private static File rFolder(String name, boolean withRExe) throws IOException {
		return rFolder(Files.createTempDirectory("rhome").toFile(), name, withRExe);
	}

	/**
	 * Builds a fake R home with an empty bin/Rcmd.exe, adding an empty bin/R.exe only when
	 * withRExe is set.
	 */
	private static File rFolder(File parent, String name, boolean withRExe) throws IOException {
		File dir = new File(parent, name);
		new File(dir, "bin").mkdirs();
		new File(dir, "bin/Rcmd.exe").createNewFile();
		if (withRExe) new File(dir, "bin/R.exe").createNewFile();
		return dir;
	}

	@Test
	public void rHomeNeedsBothExecutablesAndTheVersionComesFromTheName() throws Exception {
		RGui gui = new RGui();
		File r260 = rFolder("R-2.6.0", true);
		assertTrue(gui.setRHome(r260.getPath()));
		assertEquals("2.6.0", gui.getRVersion(r260.getPath()));
		// An "rw" name is split into its first digit, its middle digits and its last digit: rw281
		// gives 2.8.1 and rw1091 gives 1.09.1.
		assertEquals("2.8.1", gui.getRVersion(rFolder("rw281", true).getPath()));
		assertEquals("1.09.1", gui.getRVersion(rFolder("rw1091", true).getPath()));
		assertNull(gui.getRVersion(rFolder("other", true).getPath()));
		File noR = rFolder("R-3.0.0", false);
		// Without bin/R.exe the folder is refused as home and gets no version, even though its
		// name reads as one.
		assertFalse(gui.setRHome(noR.getPath()));
		assertNull(gui.getRVersion(noR.getPath()));
		gui.dispose();
	}

	@Test
	public void findRHomeTakesTheHighestVersion() throws Exception {
		// a folder in the working directory here
		File rDirs = new File("c:\\Program Files\\R");
		try {
			for (String name : new String[] {"R-2.9.0", "R-2.10.0", "rw281"})
				rFolder(rDirs, name, true);
			new File(rDirs, "notes.txt").createNewFile();
			// The three R folders plus notes.txt make four entries, which confirms the setup
			// before findRHome searches.
			assertEquals(4, rDirs.listFiles(new FileTypeFilter(FileTypeFilter.FILES_AND_DIRECTORIES)).length);
			RGui gui = new RGui();
			assertTrue(gui.findRHome());
			// R-2.10.0 must win over R-2.9.0, so versions are compared part by part as numbers,
			// not as text; rw281, read as 2.8.1, loses as well.
			assertEquals(new File(rDirs, "R-2.10.0").getPath(), gui.RHome);
			gui.dispose();
		} finally {
			try (Stream<Path> paths = Files.walk(rDirs.toPath())) {
				// Reverse path order deletes the entries inside a folder before the folder itself,
				// so each directory is empty when its turn comes.
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}
}
