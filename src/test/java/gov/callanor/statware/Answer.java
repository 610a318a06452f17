package gov.callanor.statware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import gov.callanor.statware.gui.StatGUI;

import javax.swing.AbstractButton;
import javax.swing.CellRendererPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper that plays the user: on its own thread it waits for each modal dialog in turn, notes
 * what the dialog says and answers it on the event thread. Run as a main class it starts another
 * program in a child JVM and answers all of its dialogs (see {@link #main}).
 */
public class Answer extends Thread {
	private static final Set<Window> answered = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private final List<Consumer<Dialog>> actions;
	private final List<String> said = Collections.synchronizedList(new ArrayList<>());

	private Answer(List<Consumer<Dialog>> actions) {
		this.actions = actions;
		setDaemon(true);
	}

	/** Answers the next modal dialogs, one action each, in order. */
	@SafeVarargs
	public static Answer dialogs(Consumer<Dialog>... actions) {
		Answer a = new Answer(Arrays.asList(actions));
		a.start();
		return a;
	}

	public void run() {
		for (Consumer<Dialog> action : actions) {
			Dialog d = nextDialog(60000);
			if (d == null) return;
			said.add(text(d));
			try {
				SwingUtilities.invokeAndWait(() -> action.accept(d));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until every dialog was answered, and returns what each said. */
	public List<String> said() throws InterruptedException {
		join(60000);
		assertEquals("dialogs answered " + said, actions.size(), said.size());
		return said;
	}

	private static Dialog nextDialog(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing() && answered.add(w))
					return (Dialog) w;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return null;
			}
		}
		return null;
	}

	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			// a list's cell renderers are not shown as components of their own
			if (child instanceof Container && !(child instanceof CellRendererPane)) found.addAll(find((Container) child, type));
		}
		return found;
	}

	/** Clicks the button that carries this caption. */
	public static void click(Container c, String caption) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (caption.equals(b.getText())) {
				b.doClick();
				return;
			}
		throw new AssertionError("no button " + caption);
	}

	/** The message of an option pane, else the text of every label. */
	public static String text(Container c) {
		List<JOptionPane> panes = find(c, JOptionPane.class);
		if (!panes.isEmpty()) return String.valueOf(panes.get(0).getMessage());
		List<String> lines = new ArrayList<>();
		for (JLabel l : find(c, JLabel.class)) lines.add(l.getText());
		return String.join("\n", lines);
	}

	/** Clicks the button and answers the dialog that follows; returns what that dialog said. */
	public static String clickAndAnswer(Container c, String caption, Consumer<Dialog> answer) throws InterruptedException {
		Answer user = dialogs(answer);
		click(c, caption);
		return user.said().get(0);
	}

	/** Types the text into the form's field of that parameter. */
	public static void fill(StatGUI form, String name, String text) {
		((JTextField) form.getParameters().get(name).getGuiItem()).setText(text);
	}

	public static Consumer<Dialog> press(String caption) {
		return d -> click(d, caption);
	}

	public static Consumer<Dialog> choose(File f) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class).get(0);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		};
	}

	public static Consumer<Dialog> type(String text) {
		return d -> {
			find(d, JTextField.class).get(0).setText(text);
			click(d, "OK");
		};
	}

	public static Consumer<Dialog> select(int... indices) {
		return d -> {
			find(d, JList.class).get(0).setSelectedIndices(indices);
			click(d, "OK");
		};
	}

	public static final Consumer<Dialog> close = d -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));

	/**
	 * Runs a main class in a child JVM in the folder dir, with this class answering its dialogs:
	 * a file chooser picks answerDir, a list selects every element, a text field gets answerText;
	 * then OK. Returns what the child printed, after checking that it exited with 0.
	 */
	public static String runJava(File dir, File answerDir, String answerText, String... mainAndArgs) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Danswer.dir=" + answerDir, "-Danswer.text=" + answerText,
				Answer.class.getName()));
		cmd.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		assertTrue("child JVM finished", p.waitFor(120, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	public static void main(String[] args) throws Exception {
		Thread user = new Thread(() -> {
			while (true) {
				Dialog d = nextDialog(Long.MAX_VALUE / 2);
				System.out.println("said: " + text(d));
				Consumer<Dialog> action = !find(d, JFileChooser.class).isEmpty() ? choose(new File(System.getProperty("answer.dir")))
						: !find(d, JList.class).isEmpty() ? d2 -> {
							JList<?> list = find(d2, JList.class).get(0);
							list.setSelectionInterval(0, list.getModel().getSize() - 1);
							click(d2, "OK");
						}
						: !find(d, JTextField.class).isEmpty() ? type(System.getProperty("answer.text")) : press("OK");
				SwingUtilities.invokeLater(() -> action.accept(d));
			}
		});
		user.setDaemon(true);
		user.start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
