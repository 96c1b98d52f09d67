/*
 * Checks that a console started with -write leaves a log file holding exactly the shown text when
 * it exits through the Exit item or the close box. exitBy traps the exit, so the file can be read
 * afterward.
 */
package com.fenrovex.tools.console;

import static org.junit.Assert.assertEquals;

import java.awt.event.WindowEvent;
import java.io.File;

import org.junit.Test;

public class LogFileTest extends ConsoleTestBase {
    File showTextWithLog() throws Exception {
	File log = new File(temp.getRoot(), "out.log");
	start("-host", "localhost", "-port", port(), "-write", log.getPath());
	send(accept(), "logged line\n");
	waitForText("logged line\n");
	return log;
    }

    @Test
    public void exitLeavesTheShownTextInTheLog() throws Exception {
	File log = showTextWithLog();
	exitBy(() -> item("Exit").doClick());
	assertEquals(text(), read(log));
    }

    @Test
    public void closeBoxLeavesTheShownTextInTheLog() throws Exception {
	File log = showTextWithLog();
	exitBy(() -> console.dispatchEvent(new WindowEvent(console, WindowEvent.WINDOW_CLOSING)));
	assertEquals(text(), read(log));
    }
}
