/*
 * A modal dialog that shows a message as one label per line above a single OK button. Pressing OK
 * or the close box only hides the dialog, which ends the blocking show().
 */
package com.fenrovex.tools.console;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

public class OKDialog extends Dialog {
    private Insets insets;
    public OKDialog(Frame parentFrame, String title, String message) {
	super(parentFrame, title, true);
	OKDialogInternal(title, message);
    }

    public OKDialog(Dialog parentDialog, String title, String message) {
	super(parentDialog, title, true);
	OKDialogInternal(title, message);
    }

    /**
     * Shared by both constructors, since the Frame and Dialog parents need different super calls
     * but the same contents.
     */
    public void OKDialogInternal(String title, String message) {
	insets = new Insets(30,30,30,30);

	this.setLayout(new BorderLayout());
	Container texts = new Panel();
	texts.setLayout(new GridLayout(0,1,0,0));

	// StringTokenizer skips empty pieces, so "a\n\nb" gives two labels; countTokens is read before
	// any token is taken, so it sizes the array exactly.
	StringTokenizer st = new StringTokenizer(message, "\n");
	Label[] labels = new Label[st.countTokens()];
	int clabel = 0;
	while(st.hasMoreTokens()) {
	    String s = st.nextToken();
	    texts.add(labels[clabel++] = new Label(s));
	}

	Panel okPanel = new Panel();
	Button b;
	okPanel.add(b = new Button("OK"));
	add("North", texts);
	add("Center", okPanel);

	b.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    setVisible(false);
		}
	    });
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    setVisible(false);
		}
	    });
	pack();
    }

    /**
     * Returning a fixed 30-pixel margin on every side makes the layout leave that space around the
     * labels and the button.
     */
    public Insets getInsets() { // getInsets  override method
	return insets;
    }
}
