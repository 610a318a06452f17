/*
 * Tests the StatGUI form and its Parameter values. The first test opens TestStatGUI's sample form
 * and lets an Answer thread handle its Browse dialogs. It then captures what Okay prints to
 * standard output. The other tests wrap Parameters around a bare JTextField to check validate and
 * the current value for each type, and add choice and group parameters to a plain form.
 */
package gov.callanor.statware.gui;

import static gov.callanor.statware.Answer.choose;
import static gov.callanor.statware.Answer.click;
import static gov.callanor.statware.Answer.find;
import static gov.callanor.statware.Answer.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.callanor.statware.Answer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Test;

public class StatGUITest {

	@Test
	public void formBrowsesAndOkayPrintsEveryParameter() throws Exception {
		// main leaves the form it builds in the static statGui field, which the next line reads.
		TestStatGUI.main(new String[0]);
		StatGUI form = TestStatGUI.statGui;
		try {
			File dir = Files.createTempDirectory("browse").toFile();
			// Two queued answers: choose the folder for the first Browse, then Cancel for the
			// second.
			Answer user = Answer.dialogs(choose(dir), press("Cancel"));
			// the second Browse button belongs to the directory parameter; a cancelled browse keeps it
			find(form.getContentPane(), JButton.class).get(1).doClick();
			find(form.getContentPane(), JButton.class).get(1).doClick();
			user.said();
			assertEquals(dir.getPath(), ((JTextField) form.getParameters().get("dir.param1").getGuiItem()).getText());
			((JCheckBox) form.getParameters().get("chk3").getGuiItem()).setSelected(true);

			PrintStream stdout = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Okay prints "name = value" lines to System.out. The stream is swapped for a buffer
			// and restored in finally, even when the click throws.
			System.setOut(new PrintStream(printed, true));
			try {
				click(form.getContentPane(), "Okay");
			} finally {
				System.setOut(stdout);
			}
			String out = printed.toString();
			for (String expected : new String[] {"txt.param1 = default", "file.param1 = ", "dir.param1 = " + dir,
					"combo.box1 = option2", "radio.btns1 = option2", "dbl.param1 = 1.0", "int.param1 = 1",
					"bool.param1 = true", "chk1 = false", "chk3 = true"})
				assertTrue(expected + " in " + out, out.contains(expected));
			// The form holds twelve parameters in all, more than the lines checked above.
			assertEquals(12, form.getParameters().size());
		} finally {
			form.dispose();
		}
	}

	/**
	 * Installs a fresh JTextField holding the given text as the GUI item, so validate and the
	 * current value read that text.
	 */
	private static Parameter textParameter(String type, String text, boolean required) {
		Parameter p = new Parameter("p", "P", type, "", required);
		p.setGuiItem(new JTextField(text));
		return p;
	}

	@Test
	public void validationRules() throws Exception {
		assertFalse(textParameter("String", "", true).validate());
		// Whitespace-only text passes a required String while empty text fails. An optional
		// Integer accepts a blank, but a required one rejects "12.0".
		assertTrue(textParameter("String", "  ", true).validate());
		assertTrue(textParameter("Integer", " ", false).validate());
		assertTrue(textParameter("Integer", "12", true).validate());
		assertFalse(textParameter("Integer", "12.0", true).validate());
		assertTrue(textParameter("Double", "12.0", true).validate());
		assertFalse(textParameter("Double", "x", false).validate());
		File f = File.createTempFile("param", ".csv");
		assertTrue(textParameter("File", f.getPath(), true).validate());
		// Appending "-gone" names a path that does not exist.
		assertFalse(textParameter("Directory", f.getPath() + "-gone", true).validate());
		// With no GUI item, a String parameter fails even though it is optional, while a NonGUI
		// one passes.
		assertFalse(new Parameter("p", "P", "String", "", false).validate());
		assertTrue(new Parameter("p", "P", "NonGUI", "x", true).validate());
	}

	@Test
	public void currentValuesFollowTheType() {
		// An Integer text that does not parse gives a null value, yet the string form keeps the
		// raw text.
		assertNull(textParameter("Integer", "3.5", true).getCurrentValue());
		assertEquals("3.5", textParameter("Integer", "3.5", true).getCurrentValueString());
		assertEquals(3.5, textParameter("Double", "3.5", true).getCurrentValue());
		assertEquals(new File("a/b"), textParameter("File", "a/b", true).getCurrentValue());
		assertEquals("\"log\"", new Parameter("p", "P", "NonGUI", "\"log\"", false).getCurrentValueString());
		assertNull(textParameter("Unknown", "x", true).getCurrentValue());

		StatGUI form = new StatGUI("form");
		try {
			String[] choices = {"a", "b", "c"};
			form.addParameter(new Parameter("combo", "Combo", "ComboBox", choices, 2, true));
			form.addParameter(new Parameter("radio", "Radio", "Radio", choices, 0, true));
			// Index -1 leaves the radio group unselected, which gives a null value and an empty
			// string.
			form.addParameter(new Parameter("none", "None", "Radio", choices, -1, true));
			List<Parameter> group = List.of(new Parameter("flag", "Flag", "Boolean", Boolean.TRUE, true));
			form.addParameterGroup(group, "Group");
			assertEquals("c", form.getParameters().get("combo").getCurrentValue());
			assertEquals("a", form.getParameters().get("radio").getCurrentValue());
			assertNull(form.getParameters().get("none").getCurrentValue());
			assertEquals("", form.getParameters().get("none").getCurrentValueString());
			assertEquals(Boolean.TRUE, form.getParameters().get("flag").getCurrentValue());
			// The temp directory exists and is accepted; a folder that does not exist is refused.
			assertTrue(form.setHomeDirectory(System.getProperty("java.io.tmpdir")));
			assertFalse(form.setHomeDirectory("d:\\proteomics"));
		} finally {
			form.dispose();
		}
	}
}
