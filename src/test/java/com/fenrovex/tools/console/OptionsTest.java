/*
 * Checks that main prints the usage to standard error and opens no window in three cases: no -host
 * given, -help, or -port without a value.
 */
package com.fenrovex.tools.console;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OptionsTest extends ConsoleTestBase {
    @Test
    public void noHostHelpAndMissingValuesPrintTheUsageAndOpenNoWindow() {
	String err = errorsOf();
	assertTrue(err, err.startsWith("-host option not found.\n"));
	assertTrue(err, err.contains("usage: java -jar Console.jar"));
	assertTrue(errorsOf("-help").contains("usage: java -jar Console.jar"));
	assertTrue(errorsOf("-host", "localhost", "-port").contains("usage: java -jar Console.jar"));
    }

    String errorsOf(String... args) {
	PrintStream old = System.err;
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	// Standard error goes to a buffer and is put back in finally, even if the assertion fails.
	System.setErr(new PrintStream(err, true));
	try {
	    assertNull(start(args));
	} finally {
	    System.setErr(old);
	}
	return err.toString();
    }
}
