/*
 * A command-line client that connects to a host and port and sends a fixed number of 100-byte test
 * lines, then closes the connection. Errors are only printed.
 */
package com.fenrovex.tools.console;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Sender {
    static final String DEFAULT_HOST = "localhost";
    static String host;
    static int port = 9001;
    static int linenum = 2000;

    JTextArea textArea;
    JScrollPane scrollPane;

    public Sender () {
    }

    /**
     * Options are read by position, and the value after each flag is also scanned as a possible
     * flag.
     */
    public static void main(String[] args) {
	for (int iarg = 0; iarg < args.length; iarg++) {
	    if (args[iarg].equals("-host")) {
		host = args[iarg+1];
	    } else if (args[iarg].equals("-port")) {
		port = Integer.parseInt(args[iarg+1]);
	    } else if (args[iarg].equals("-line")) {
		linenum = Integer.parseInt(args[iarg+1]);
	    }
	}
	new Sender().run();
    }

    public void run() {
	try {
	    Socket socket = new Socket(host, port);
	    BufferedReader in;
	    BufferedOutputStream out;

	    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	    out = new BufferedOutputStream(socket.getOutputStream());

	    // 100 バイトの行を送る
	    int num = 0;
	    byte[] bs = new byte[100];
 	    for (num = 0; num < linenum; num++) {
		String str = String.valueOf(num+1);
		byte[] b = str.getBytes();
		int i;
		int j;
		for (i = 0, j = 0; i < 99; i++) {
		    if (j >= b.length) {
			bs[i] = (byte)':';
			j = -1;
		    } else {
			bs[i] = b[j];
		    }
		    j++;
		}
		bs[99] = (byte)'\n';
		out.write(bs, 0, bs.length);
	    }
	    // Closing the buffered stream flushes whatever bytes are still buffered before the socket
	    // closes.
	    out.close();
	    in.close();
	    socket.close();
	} catch (Exception ex) {
	    System.out.println(ex);
	}
    }
}
