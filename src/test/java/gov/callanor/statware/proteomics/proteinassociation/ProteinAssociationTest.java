/*
 * Tests BEPro3 and GilchristProteinAssociation against R on a four-sample crosstab whose pedigree
 * maps the samples to two baits. Forms are filled by parameter name and run with Okay, and the
 * result dialog is read through Answer. Tests that rewrite BEPro3.init or GPA.init in the working
 * directory first save the old text in static fields, and the @After method writes it back.
 */
package gov.callanor.statware.proteomics.proteinassociation;

import static gov.callanor.statware.Answer.choose;
import static gov.callanor.statware.Answer.clickAndAnswer;
import static gov.callanor.statware.Answer.fill;
import static gov.callanor.statware.Answer.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gov.callanor.statware.Answer;
import gov.callanor.statware.gui.RGui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProteinAssociationTest {
	static File data, pedigree;

	/** Bait B1 was pulled down in samples S1 and S2, bait B2 in S3 and S4. */
	@BeforeClass
	public static void makeData() throws Exception {
		File dir = Files.createTempDirectory("pa").toFile();
		data = new File(dir, "crosstab.csv");
		Files.writeString(data.toPath(), "Prey,S1,S2,S3,S4\nP1,0.5,0,0.2,0.3\nP2,0,0,0.9,0\nP3,0.2,0.3,0,0\n");
		pedigree = new File(dir, "pedigree.csv");
		Files.writeString(pedigree.toPath(), "Sample.ID,Bait.ID\nS1,B1\nS2,B1\nS3,B2\nS4,B2\n");
	}

	@Test
	public void bepro3WritesPreyBaitFrequenciesFromR() throws Exception {
		File results = Files.createTempDirectory("results").toFile();
		BEPro3 gui = new BEPro3();
		try {
			fill(gui, "analysisName", "run1");
			fill(gui, "dataFilename", data.getPath());
			fill(gui, "pedigreeFilename", pedigree.getPath());
			fill(gui, "resultsDir", results.getPath());
			assertEquals("Analysis completed successfully!\nResults stored in\n" + results,
					clickAndAnswer(gui.getContentPane(), "Okay", press("OK")));
			// A frequency is the share of a bait's samples in which the prey is non-zero: P1
			// appears in S1 only of B1's two samples (0.5) and in both of B2's (1).
			assertEquals(List.of("\"Prey\",\"B1\",\"B2\"", "\"P1\",0.5,1", "\"P2\",0,0.5", "\"P3\",1,0"),
					Files.readAllLines(new File(results, "run1_PreyBait_Frequencies.csv").toPath()));
			assertTrue(new File(results, "run1_BEPro3_Analysis_Summary.html").isFile());

			fill(gui, "pedigreeFilename", "");
			// Clearing the pedigree field makes the run report an empty pedigree file name.
			assertTrue(clickAndAnswer(gui.getContentPane(), "Okay", press("OK")).contains("the pedigree file name is empty"));
		} finally {
			gui.dispose();
		}
	}

	static final File bepro3Init = new File("BEPro3.init"), gpaInit = new File("GPA.init");
	static String savedBEPro3, savedGpa;

	/** Restores the init files a test rewrote; a test that times out never reaches a finally of its own. */
	@After
	public void restoreInitFiles() throws Exception {
		if (savedBEPro3 != null) Files.writeString(bepro3Init.toPath(), savedBEPro3);
		if (savedGpa != null) Files.writeString(gpaInit.toPath(), savedGpa);
	}

	@Test
	public void bepro3AsksForAHomeDirectoryAndKeepsIt() throws Exception {
		savedBEPro3 = Files.readString(bepro3Init.toPath());
		File home = Files.createTempDirectory("home").toFile();
		Files.writeString(bepro3Init.toPath(), "scriptName,BEPro3.R\ntoolHome,.\n");
		// The first BEPro3 asks for a home and gets Cancel, which leaves the init file unchanged.
		// The second gets home chosen, which is appended after a blank line.
		Answer user = Answer.dialogs(press("Cancel"), choose(home));
		new BEPro3().dispose();
		assertEquals("scriptName,BEPro3.R\ntoolHome,.\n", Files.readString(bepro3Init.toPath()));
		new BEPro3().dispose();
		user.said();
		assertEquals("scriptName,BEPro3.R\ntoolHome,.\n\nhomeDirectory," + home, Files.readString(bepro3Init.toPath()));
	}

	/** R writes more to standard error than its pipe holds, then ends. */
	@Test(timeout = 120000)
	public void longErrorOutputIsReportedInFull() throws Exception {
		File dir = Files.createTempDirectory("loud").toFile();
		// Each message is about 210 characters, so 400 of them exceed 80 KB; seeing "400: warning"
		// in the dialog proves the last line was kept.
		Files.writeString(new File(dir, "loud.R").toPath(), "for (i in 1:400) message(i, ': ', strrep('warning ', 25))\n");
		savedBEPro3 = Files.readString(bepro3Init.toPath());
		savedGpa = Files.readString(gpaInit.toPath());
		// BEPro3 is given loud.R by full path, while GPA.init names loud.R and puts its folder in
		// gpaHome.
		Files.writeString(bepro3Init.toPath(), "scriptName," + dir + "/loud.R\ntoolHome,.\nhomeDirectory,.\n");
		Files.writeString(gpaInit.toPath(), "RHome,/usr/lib/R\nscriptName,loud.R\ngpaHome," + dir + "\nhomeDirectory,.\n");
		for (RGui gui : new RGui[] {new BEPro3(), new GilchristProteinAssociation()}) {
			assertTrue(clickAndAnswer(gui.getContentPane(), "Okay", press("OK")).contains("400: warning"));
			gui.dispose();
		}
	}

	@Test
	public void gpaListsAssociatedPairsOrReportsRsError() throws Exception {
		File results = Files.createTempDirectory("results").toFile();
		GilchristProteinAssociation gui = new GilchristProteinAssociation();
		try {
			fill(gui, "analysis.name", "g1");
			fill(gui, "data.filename", data.getPath());
			fill(gui, "pedigree.filename", pedigree.getPath());
			fill(gui, "results.dir", results.getPath());
			// At a threshold of 0.6, only some prey-bait pairs are expected to count as
			// associated.
			fill(gui, "cyt.assoc.prob.threshold", "0.6");
			assertEquals("Analysis completed successfully!\nWould you like to view the results now?",
					clickAndAnswer(gui.getContentPane(), "Okay", press("No")));
			String html = Files.readString(new File(results, "g1-results.html").toPath());
			// P3 with B1 and P1 with B2 are the pairs reported as associated.
			assertTrue(html, html.contains("<td>P3</td><td>B1</td><td>1</td>") && html.contains("<td>P1</td><td>B2</td><td>1</td>"));
			// Splitting on "<td>P" yields one more piece than there are matches, so this counts
			// prey cells: exactly two pairs.
			assertEquals(2, html.split("<td>P").length - 1);

			fill(gui, "bait.id.colname", "Bait");
			// Naming a bait column the pedigree lacks makes the dialog report it missing.
			assertTrue(clickAndAnswer(gui.getContentPane(), "Okay", press("OK")).contains("column 'Bait' missing"));
		} finally {
			gui.dispose();
		}
	}
}
