/*
 * Tests the console's text view: trimming to -maxline lines, the TOP, BOTTOM, COPY and CLEAR
 * buttons, and the text area gaining rows and columns when the window grows. The host feeds
 * numbered lines through a real socket before each check.
 */
package com.fenrovex.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ViewTest extends ConsoleTestBase {
    static String lines(int count) {
	StringBuilder lines = new StringBuilder();
	for (int i = 1; i <= count; i++) {
	    lines.append("line ").append(i).append('\n');
	}
	return lines.toString();
    }

    @Test
    public void keepsOnlyTheNewestMaxLines() throws Exception {
	start("-host", "localhost", "-port", port(), "-maxline", "50");
	send(accept(), lines(150));
	waitForText("line 150\n");
	String text = text();
	assertFalse(text, text.contains("line 1\n"));
	assertTrue(text, text.startsWith("line 102\n"));
	assertEquals(50, console.textArea.getLineCount());
    }

    @Test
    public void buttonsScrollClearAndCopy() throws Exception {
	start("-host", "localhost", "-port", port());
	send(accept(), lines(200));
	waitForText("line 200\n");
	JViewport viewport = console.scrollPane.getViewport();
	// The checks wait until the view is over twice the visible height, so TOP and BOTTOM really
	// move the viewport.
	waitFor("a view taller than the window", () -> viewport.getViewSize().height > 2 * viewport.getExtentSize().height);

	click("TOP");
	assertEquals(0, viewport.getViewPosition().y);
	click("BOTTOM");
	// BOTTOM leaves the viewport at the view height minus the visible height.
	assertEquals(viewport.getViewSize().height - viewport.getExtentSize().height, viewport.getViewPosition().y);
	click("COPY");
	assertEquals(text(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	click("CLEAR");
	assertEquals("", text());
    }

    @Test
    public void largerWindowGivesMoreRowsAndColumns() throws Exception {
	start("-host", "localhost", "-port", port());
	// Doubling the window size must bring more rows and columns than the defaults.
	SwingUtilities.invokeAndWait(() -> console.setSize(console.getWidth() * 2, console.getHeight() * 2));
	waitFor("more rows and columns", () -> console.textArea.getRows() > Console.DEFAULT_ROWS
		&& console.textArea.getColumns() > Console.DEFAULT_COLUMNS);
    }
}
