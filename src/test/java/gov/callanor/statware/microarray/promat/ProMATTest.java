/*
 * Runs the ProMAT tools end to end on tiny generated data. makeData writes a standards folder with
 * slides at concentrations 0, 10 and 100, and a samples folder with one slide. Tests fill form
 * fields by parameter name, press a button and read the dialog that follows through Answer, then
 * check the files written. Some cases start a main class in a child JVM with runJava, so that its
 * dialogs are answered automatically.
 */
package gov.callanor.statware.microarray.promat;

import static gov.callanor.statware.Answer.choose;
import static gov.callanor.statware.Answer.clickAndAnswer;
import static gov.callanor.statware.Answer.fill;
import static gov.callanor.statware.Answer.press;
import static gov.callanor.statware.Answer.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.callanor.statware.Answer;
import gov.callanor.statware.gui.RGui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProMATTest {
	static File standards, samples;

	static File write(File dir, String name, String content) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	/** Spot A has intensity (1+c)^2-1 and spot B 1+2c, so ln(1+I) is a straight line in ln(1+c). */
	@BeforeClass
	public static void makeData() throws Exception {
		standards = Files.createTempDirectory("standards").toFile();
		// The layout lists only A and B; spot C, present in every slide, is outside it.
		write(standards, "array_layout.csv", "ID\nA\nB\n");
		write(standards, "experiment_info.csv", "File,Concentration\ns1.csv,0\ns2.csv,10\ns3.csv,100\n");
		write(standards, "s1.csv", "ID,Intensity\nA,0\nB,1\nC,7\n");
		// At c = 10, spot A is 11^2 - 1 = 120 and spot B is 1 + 2*10 = 21.
		write(standards, "s2.csv", "ID,Intensity\nA,120\nB,21\nC,7\n");
		write(standards, "s3.csv", "ID,Intensity\nA,10200\nB,201\nC,7\n");
		samples = Files.createTempDirectory("samples").toFile();
		write(samples, "array_layout.csv", "ID\nA\nB\n");
		write(samples, "experiment_info.csv", "File\nx1.csv\n");
		// Sample A at 120 inverts to c = 10, since 11^2 - 1 = 120, and B at 101 to c = 50, since 1
		// + 2*50 = 101.
		write(samples, "x1.csv", "ID,Intensity\nA,120\nB,101\n");
	}

	/** Presses the button and returns what the dialog that follows says. */
	static String run(RGui gui, String button) throws Exception {
		// The single queued answer presses OK on the dialog that follows the click.
		return clickAndAnswer(gui.getContentPane(), button, press("OK"));
	}

	@Test
	public void runFitsStandardCurvesAndEstimatesSamplesInR() throws Exception {
		File out = Files.createTempDirectory("out").toFile();
		ProMAT gui = new ProMAT(new String[0]);
		try {
			fill(gui, "standards.directory", standards.getPath());
			fill(gui, "samples.directory", samples.getPath());
			fill(gui, "output.directory", out.getPath());
			fill(gui, "spot.intensity.colname", "Intensity");
			fill(gui, "spot.id.colname", "ID");
			assertEquals("Analysis completed successfully!\nResults are in directory:\n" + out, run(gui, "Run"));
			// After Run, standards.array.layout holds the path of the standards folder's
			// array_layout.csv.
			assertEquals(new File(standards, "array_layout.csv").getPath(), gui.getParameters().get("standards.array.layout").getCurrentValueString());
			List<String> curves = Files.readAllLines(new File(out, "standard_curves.csv").toPath());
			// A header plus one row for each layout spot, so C is not fitted.
			assertEquals(3, curves.size());
			String[] a = curves.get(1).split(","), b = curves.get(2).split(",");
			assertEquals("\"A\"", a[0]);
			// For A, 1+I = (1+c)^2 gives intercept 0 and slope 2. For B, 1+I = 2(1+c) gives
			// intercept ln 2 and slope 1.
			assertEquals(0, Double.parseDouble(a[1]), 1e-9);
			assertEquals(2, Double.parseDouble(a[2]), 1e-9);
			assertEquals(Math.log(2), Double.parseDouble(b[1]), 1e-9);
			assertEquals(1, Double.parseDouble(b[2]), 1e-9);
			String html = Files.readString(new File(out, "results.html").toPath());
			// Each result row carries the spot ID, the measured intensity and the estimated
			// concentration.
			assertTrue(html, html.contains("<td>A</td><td>120</td><td>10</td>"));
			assertTrue(html, html.contains("<td>B</td><td>101</td><td>50</td>"));
			assertTrue(Files.readString(new File(out, "ProMAT.log").toPath()).contains("Standard curves: 2 spot IDs"));

			fill(gui, "spot.id.colname", "Spot");
			// No column is named Spot, so R fails, and the dialog shows R's error text.
			assertTrue(run(gui, "Run").startsWith("Error in need.columns"));
			fill(gui, "standards.array.layout", "missing.csv");
			// A layout path that does not exist is reported as an invalid slide layout file.
			assertEquals("Invalid standards slide layout file:\nthis file does not exist!", run(gui, "Run"));
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void setupWritesTheHomeDirectoryIntoTheInitFile() throws Exception {
		File install = Files.createTempDirectory("install").toFile();
		// Setup rewrites ProMAT_init.csv where it is, so the file is first copied from the working
		// directory into a temp install folder.
		Files.copy(new File("ProMAT_init.csv").toPath(), new File(install, "ProMAT_init.csv").toPath());
		File home = Files.createTempDirectory("home").toFile();
		// The child runs in install with answer.dir set to home, so its folder chooser returns
		// home.
		Answer.runJava(install, home, "", ProMAT.class.getName(), "-setup", "ProMAT_init.csv");
		List<String> init = Files.readAllLines(new File(install, "ProMAT_init.csv").toPath());
		assertTrue(init.toString(), init.contains("user.init.directory," + home));
		assertTrue(init.toString(), init.contains("rHome,/usr/lib/R"));
		assertTrue(Files.readString(new File(install, "ProMATDataTemplates.bat").toPath()).contains("create.data.templates script.R"));
	}

	@Test
	public void massInputFileGoesToTheDataDirectoryAsCsv() throws Exception {
		BASEMassInputFileCreator gui = new BASEMassInputFileCreator();
		try {
			fill(gui, "directory.name", standards.getPath());
			// The bare name "mass" is expected to come out as mass.csv inside the data directory.
			fill(gui, "output.file", "mass");
			File mass = new File(standards, "mass.csv");
			assertEquals("Completed successfully!\nResults are in file:\n" + mass, run(gui, "OK"));
			// One column per slide in experiment_info order and one row per layout spot; spot C
			// does not appear.
			assertEquals(List.of("\"ID\",\"s1.csv\",\"s2.csv\",\"s3.csv\"", "\"A\",0,120,10200", "\"B\",1,21,201"),
					Files.readAllLines(mass.toPath()));

			// Points experiment.info at a list that names a slide file that does not exist.
			fill(gui, "experiment.info", write(standards, "bad_info.csv", "File\ngone.csv\n").getPath());
			assertTrue(run(gui, "OK").contains("data file not found"));
		} finally {
			gui.dispose();
		}
	}

	@Test
	public void elisaDialogsWriteTheirOutputFiles() throws Exception {
		File dir = Files.createTempDirectory("elisa").toFile();
		File out = new File(dir, "chosen.txt");
		// One Answer serves both main calls in turn: the list selection first, then the directory
		// chooser.
		Answer user = Answer.dialogs(select(0, 2), choose(dir));
		ElisaLibraryUtility.main(new String[] {"-listSelect", "Pick some", "a", "b", "c", "-out", out.getPath()});
		assertEquals(List.of("a", "c"), Files.readAllLines(out.toPath()));
		ElisaLibraryUtility.main(new String[] {"-directoryPrompt", "Pick a folder", "-out", out.getPath()});
		assertEquals(List.of(dir.getPath()), Files.readAllLines(out.toPath()));
		assertEquals("Pick some", user.said().get(0));

		// In a child JVM the -directory and -text prompts are answered with dir and "typed", and
		// vars.csv is written in dir as name,value lines.
		Answer.runJava(dir, dir, "typed", ElisaLibraryUtility.class.getName(), "-directory", "d", "-text", "t", "-out", "vars.csv");
		List<String> vars = Files.readAllLines(new File(dir, "vars.csv").toPath());
		assertTrue(vars.toString(), vars.contains("d," + dir) && vars.contains("t,typed"));
	}
}
