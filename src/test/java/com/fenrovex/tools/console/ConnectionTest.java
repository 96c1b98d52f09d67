/*
 * Tests the console started by main as a client of the test's host socket, and the console started
 * directly in listen mode. The console shows what arrives, reconnects when the host closes the
 * link or Reconnect is clicked, and in listen mode takes senders one after another. Each check
 * polls the window text with waitForText, which needs its pieces in the given order.
 */
package com.fenrovex.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.Socket;

import org.junit.Test;

public class ConnectionTest extends ConsoleTestBase {
    @Test
    public void showsWhatTheHostSendsAndConnectsAgainWhenItCloses() throws Exception {
	start("-host", "localhost", "-port", port());
	Socket first = accept();
	send(first, "one\ntwo\n");
	// The text appears after the connect marker, and the later lines add to it rather than
	// replacing it.
	waitForText("[connected.]\n", "one\ntwo\n");
	send(first, "three\n");
	waitForText("[connected.]\n", "one\ntwo\nthree\n");
	first.close();
	// Accepting a second connection on the same host shows the console connected again after the
	// first socket closed.
	accept();
	waitForText("three\n", "[waiting to connect ...]\n", "[connected.]\n");
    }

    @Test
    public void reconnectDropsTheConnectionAndOpensANewOne() throws Exception {
	start("-host", "localhost", "-port", port());
	Socket first = accept();
	// The click only comes once console.socket is set, so Reconnect meets an open connection.
	waitFor("the connection", () -> console.socket != null);
	click("Reconnect");
	// Reading -1 shows the console closed its end of the old connection.
	assertEquals(-1, first.getInputStream().read());
	accept();
	waitForText("[connected.]\n", "[connected.]\n");
    }

    @Test
    public void listenModeShowsSenderLinesAndClosesClientsThatEndOrAreDropped() throws Exception {
	String port = port();
	// Closing the host frees its port so the listen mode can bind it.
	host.close();
	// main opens only the connect mode, so the listen mode is started as main starts that one.
	Console.port = Integer.parseInt(port);
	console = new Console();
	console.pack();
	console.p1dimension = console.p1.getSize();
	console.show();
	console.listen();

	Sender.main(new String[] {"-host", "localhost", "-port", port, "-line", "3"});
	// Each line is "n:" repeated 50 times and cut to 99 characters, so it ends in the digit, as in
	// "3:3:...:3".
	String lines = "1:".repeat(50).substring(0, 99) + "\n"
	    + "2:".repeat(50).substring(0, 99) + "\n"
	    + "3:".repeat(50).substring(0, 99) + "\n";
	// The second accept marker shows the console went back to accepting after the sender ended.
	waitForText("[waiting to accept ...]\n" + lines + "[waiting to accept ...]\n");

	Socket client = new Socket("localhost", Integer.parseInt(port));
	client.setSoTimeout(10000);
	send(client, "next client\n");
	waitForText(lines, "next client\n");
	click("Reconnect");
	assertEquals(-1, client.getInputStream().read());
	waitForText("next client\n", "[waiting to accept ...]\n");

	Socket last = new Socket("localhost", Integer.parseInt(port));
	last.setSoTimeout(10000);
	// Ending the client's output must make the console close this client too, which the read of -1
	// proves within the 10 second timeout.
	last.shutdownOutput();
	assertEquals(-1, last.getInputStream().read());
    }

    @Test
    public void listenModeOnAPortInUseReportsItAndStops() throws Exception {
	// The host's ServerSocket still holds this port, so listen mode cannot bind it.
	Console.port = host.getLocalPort();
	console = new Console();
	console.listen();
	console.listenThread.join(10000);
	assertFalse(console.listenThread.isAlive());
	waitForText("java.net.BindException");
    }
}
