/*
 * Waits for one client at a time on a listening port and sends everything the client sends to the
 * console, in chunks of up to BUFSIZE characters. When the client closes or an error occurs, the
 * loop goes back to accept. close() drops the current client to force that return.
 */
package com.fenrovex.tools.console;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class ListenThread extends Thread {
    static final int BUFSIZE = 1024;
    Console console;
    ServerSocket serverSocket;
    BufferedReader in;
    BufferedWriter out;
    char buf [];

    Socket client;

    public ListenThread(Console console) {
	this(console, console.port);
    }

    /**
     * Binds right away and registers the server socket with the console, so Reconnect and Exit can
     * act on it.
     */
    public ListenThread (Console console, int port) {
	this.console = console;
	buf = new char[BUFSIZE];
	try {
	    serverSocket = new ServerSocket(port);
	} catch (IOException ex) {
	    console.printException(ex);
	}
	// If binding fails, the error is printed, the socket stored in the console stays null and run()
	// ends at once.
	console.setServerSocket(serverSocket);
    }

    public void run() {
	int len;
 	// The loop runs only while the bind succeeded; each pass serves exactly one accepted client
 	// until end of stream.
 	while (serverSocket != null) {
	    try {
		console.println("[waiting to accept ...]");
		client = serverSocket.accept();
		in = new BufferedReader(new InputStreamReader(client.getInputStream()));
		out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
		// read returns -1 when the client closes its side, which ends this client and leads back
		// to accept.
		while ((len = in.read(buf, 0, BUFSIZE)) != -1) {
		    console.print(new String(buf, 0, len));
		}
		client.close();
	    } catch (Exception ex) {
		console.printException(ex);

		try {
		    if (in != null) {
			in.close();
		    }
		} catch (Exception ex2) {
		    console.printException(ex);
		}
		try {
		    out.close();
		} catch (Exception ex2) {
		    console.printException(ex);
		}
	    }
	}
    }

    /**
     * Closing the client makes the blocked read in run fail; the error is printed and the loop
     * waits for a new client.
     */
    public void close () {
	if (client != null) {
	    try {
		client.close();
	    } catch (Exception ex) {
		console.printException(ex);
	    }
	}
    }
}
