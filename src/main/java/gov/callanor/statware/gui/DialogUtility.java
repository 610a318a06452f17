package gov.callanor.statware.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
* DialogUtility contains several dialog utility routines:
* <ul>
*   <li>{@link #getText getText(String, String)} - Show a dialog with a textbox and get a String</li>
*   <li>{@link #errorMessage errorMessage(String)} - Show an error message</li>
*   <li>{@link #getPanel getPanel(String, Panel)} - Show a Panel of GUI components for the user to fill out</li>
*   <li>{@link #chooseFromList chooseFromList(String, String, Object[])} - Let the user choose elements from a list</li>
* </ul>
*/
public class DialogUtility implements WindowListener, ActionListener {
    /**
     * Set only by windowClosed and reset by each dialog routine before it returns, so one instance
     * can show several dialogs in turn.
     */
    private volatile boolean finished;
    /**
     * Built once in the constructor and reused by chooseFromList; both buttons report to this
     * object.
     */
    private JPanel twoButton = new JPanel(new GridLayout(0,2));
    /**
     * Holds the dialog now on screen; actionPerformed disposes whatever this field holds, so an
     * instance drives one dialog at a time.
     */
    private JDialog dlg;
    /**
     * Action command of the last button pressed: "OK" or "Cancel" for the buttons made here.
     */
    private String btnChosen;

    /**
    * Constructor - Create the 'OK' and 'Cancel' buttons that can be used in multiple routines
    */
    public DialogUtility() {
      JButton btn1 = new JButton("OK");
      btn1.addActionListener(this);
      JButton btn2 = new JButton("Cancel");
      btn2.addActionListener(this);
      twoButton.add(btn1);
      twoButton.add(btn2);
      finished = false;
    }

    /**
    * Pop up a dialog with a single text box for a user to enter some text
    * @param title The dialog box title
    * @param prompt The dialog box prompt (i.e. "Please enter your name")
    * @return The user's input
    */
    public String getText(String title, String prompt) {
        // Modal with no owner frame. setVisible on a modal dialog returns only after it is hidden
        // or disposed; the loop below then waits for windowClosed to set finished.
        dlg = new JDialog((JFrame)null, title, true);
        JPanel p = new JPanel(new GridLayout(0,1));
        p.add(new JLabel(prompt));
        // The text field must stay the second component (label, field, button), because it is read
        // back by index after the dialog closes.
        p.add(new JTextField(10));
        JButton btn = new JButton("OK");
        btn.addActionListener(this);
        p.add(btn);
		dlg.getContentPane().add(p);
		// This listener is what sets finished when the dialog is disposed, ending the wait below.
		dlg.addWindowListener(this);

		int w = 300, h = 100;
		dlg.setSize(w, h);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog, e.g. a 1920x1080 screen and a 300x100 dialog give x=810, y=490.
		int x = (size.width - w) / 2;
		int y = (size.height - h) / 2;
		dlg.setLocation(x, y);

		dlg.setVisible(true);

		while (finished != true) {}

        JTextField t = (JTextField)p.getComponent(1);
        String s = t.getText();
        // Reset so the next dialog on this instance waits again.
        finished = false;
        return s;
    }

    /**
    * Pop up a dialog to show an error message
    * @param s The error message to display
    */
    public void errorMessage(String s) {
        dlg = new JDialog((JFrame)null, "Error", true);
        JPanel p = new JPanel(new GridLayout(0,1));
        // Each line of the message gets its own label; heights add up and the width is that of the
        // widest line.
        String[] arr = s.split("\n");
        Dimension dimData = new Dimension(0,0);
        for (int i=0; i<arr.length; i++) {
          JLabel label1 = new JLabel(arr[i]);
          dimData.height = dimData.height + label1.getPreferredSize().height;
          dimData.width = Math.max(dimData.width, label1.getPreferredSize().width);
          p.add(label1);
        }
        JButton btn = new JButton("OK");
        Dimension dimButton = btn.getPreferredSize();
        btn.addActionListener(this);
        p.add(btn);
		dlg.getContentPane().add(p);
		dlg.addWindowListener(this);

	    int w, h;

		//We'll have a border of 10 on the left and right sides. The width of the dialog should be
        //big enough to display the widest string in the dialog or the OK button
		w = Math.max(dimData.width,dimButton.width) + 20;

        //Setting the dimension of the dialog box. The constant 40 is added for the top and bottom borders,
        //as is also the button height. This seemed to provide reasonable border spaces around those objects
	    h = dimData.height + dimButton.height + 40;
		// E.g. two lines 16 high and 260 wide with a 75x26 button give w=280 and h=32+26+40=98.
		dlg.setSize(w, h);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (size.width - w) / 2;
		int y = (size.height - h) / 2;
		dlg.setLocation(x, y);

		dlg.setVisible(true);

		while (finished != true) {}

        finished = false;
    }

    /**
    * Pop up a dialog with a panel of GUI components for a user to fill in.
    * @param title The dialog box title
    * @param p The Panel to display. The panel will most likely contain labels indicating the
    * requested information and corresponding text fields for the user information.
    * @return An array of components from the Panel. Each component will typically have its
    * value (text) extracted as a String or converted to some other more specific object.
    */
    public Component[] getPanel(String title, Panel p) {
        dlg = new JDialog((JFrame)null, title, true);
		// The caller's panel is shown as given, and its own components are returned after the
		// dialog closes.
		dlg.getContentPane().add(p);
		dlg.addWindowListener(this);

		int w = 300, h = 100;
		dlg.setSize(w, h);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (size.width - w) / 2;
		int y = (size.height - h) / 2;
		dlg.setLocation(x, y);

		dlg.setVisible(true);

		while (finished != true) {}

        finished = false;
        return p.getComponents();
    }

    /**
    * Pop up a dialog with a list of elements to choose from.
    * @param title The dialog box title
    * @param prompt The dialog box prompt (i.e. "Please choose one or more elements from the list")
    * @param elements The list of elements to display in the JList
    * @return The user's selection. If the user presses the 'OK' button, then the values he/she has
    * selected is returned. If the user presses the 'Cancel' button or closes the dialog, then null
    * is returned.
    */
    public Object[] chooseFromList(String title, String prompt, Object[] elements) {
        dlg = new JDialog((JFrame)null, title, true);
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(prompt), BorderLayout.NORTH);
        JList list = new JList(elements);
        // Lets the user pick any set of rows, not only one contiguous range.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        p.add(new JScrollPane(list), BorderLayout.CENTER);
          // The shared button panel is added here; a Swing component has one parent, so adding it
          // moves it from any earlier dialog.
          p.add(twoButton, BorderLayout.SOUTH);

		dlg.getContentPane().add(p);
		dlg.addWindowListener(this);
		//pack adjusts the size for the buttons automatically
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);

        while (finished != true) {}
        finished = false;

        if (btnChosen == "OK") {
          return list.getSelectedValues();
        } else {
          //user chose cancel
          return null;
        }
    }

    /**
    * WindowListener implementation
    */
    public void windowActivated(WindowEvent e) {}

    /**
    * WindowListener implementation
    */
    public void windowClosed(WindowEvent e) {
      // Fires after dispose(), which actionPerformed and windowClosing call; this is what releases
      // the wait loops.
      finished = true;
    }

    /**
    * WindowListener implementation
    */
    public void windowClosing(WindowEvent e) {
      // The window's close button counts as Cancel; disposing fires windowClosed, which ends the
      // wait in the dialog routines.
      btnChosen = null;
      e.getWindow().dispose();
    }

    /**
    * WindowListener implementation
    */
    public void windowDeactivated(WindowEvent e) {}

    /**
    * WindowListener implementation
    */
    public void windowDeiconified(WindowEvent e) {}

    /**
    * WindowListener implementation
    */
    public void windowIconified(WindowEvent e) {}

    /**
    * WindowListener implementation
    */
    public void windowOpened(WindowEvent e) {}

    /**
    * ActionListener implementation
    */
    public void actionPerformed(ActionEvent e) {
      // Stored before dispose so the command is in place when the waiting routine resumes.
      btnChosen=e.getActionCommand();

      //disposing of the window ends the wait in the dialog routines
      dlg.dispose();
    }

    /**
    * Simple test of the dialogs
    */
	public static void main(String[] args) {
	  DialogUtility d = new DialogUtility();
      System.out.println(d.getText("test box", "enter your string"));

      d.errorMessage("This is a very, very long error message\nwith a return in the middle to see what happens");

      Object[] sel = d.chooseFromList("Choose From List Dialog", "Choose one or more elements from the list",
        new String[]{"one", "two", "three","one", "two", "three", "one", "two", "three","one", "two", "three",
        "one", "two", "three", "one", "two", "three", "one", "two", "three", "one", "two", "three","one", "two", "three"});
      if (sel == null) {
         System.out.println("No elements chosen!");
      } else {
        for (int i=0; i<sel.length; i++)
          System.out.println(sel[i]);
      }

      // Exits explicitly so the test ends after the last dialog.
      System.exit(0);
	}

}
