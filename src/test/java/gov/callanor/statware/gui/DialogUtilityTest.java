/*
 * Drives DialogUtility's modal dialogs from a background Answer thread that is started before the
 * first blocking call, so each call returns once its queued action has run. Actions are used
 * strictly in the order the dialogs appear, so the calls below must match the queue one for one.
 */
package gov.callanor.statware.gui;

import static gov.callanor.statware.Answer.close;
import static gov.callanor.statware.Answer.press;
import static gov.callanor.statware.Answer.select;
import static gov.callanor.statware.Answer.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import gov.callanor.statware.Answer;

import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

import org.junit.Test;

public class DialogUtilityTest {

	@Test(timeout = 60000)
	public void textErrorAndListDialogsOnOneInstance() throws Exception {
		DialogUtility d = new DialogUtility();
		// Five actions for five dialogs: type text, acknowledge the error, pick indices 1 and 2,
		// close the window, then Cancel.
		Answer user = Answer.dialogs(type("typed text"), press("OK"), select(1, 2), close, press("Cancel"));
		assertEquals("typed text", d.getText("title", "enter your string"));
		d.errorMessage("first line\nsecond line");
		// Indices 1 and 2 of one, two, three select "two" and "three", which come back as an
		// Object array.
		assertArrayEquals(new Object[] {"two", "three"}, d.chooseFromList("Choose", "Choose elements", new String[] {"one", "two", "three"}));
		// closing the window counts as Cancel
		assertNull(d.chooseFromList("Choose", "Choose elements", new String[] {"one"}));
		// Pressing Cancel must give null, just as closing did.
		assertNull(d.chooseFromList("Choose", "Choose elements", new String[] {"one"}));
		// said() joins the answer thread and checks that all five dialogs were seen before reading
		// what the first two showed.
		assertEquals("enter your string", user.said().get(0));
		assertEquals("first line\nsecond line", user.said().get(1));
	}

	@Test(timeout = 60000)
	public void getPanelReturnsThePanelsComponentsWhenClosed() throws Exception {
		Panel p = new Panel();
		Label label = new Label("Name:");
		TextField field = new TextField("value", 10);
		p.add(label);
		p.add(field);
		Answer user = Answer.dialogs(close);
		Component[] components = new DialogUtility().getPanel("Panel", p);
		user.said();
		assertArrayEquals(new Component[] {label, field}, components);
	}
}
