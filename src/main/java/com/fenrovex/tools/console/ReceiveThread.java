/*
 * Keeps a connection to the console's host and port for as long as the program runs. It retries
 * once per second until a connect succeeds, then registers the socket and streams with the
 * console. It sends each received chunk to print until the stream ends or fails. After that it
 * closes everything and starts over.
 */
package com.fenrovex.tools.console;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class ReceiveThread extends Thread {
    static final int BUFSIZE = 1024;
    Console console;
    Socket socket;
    BufferedReader in;
    BufferedOutputStream out;
    char buf [];

    public ReceiveThread(Console console) throws IOException {
	this.console = console;
	buf = new char[BUFSIZE];
    }

    public void run() {
	int len;
	while(true) {
	    console.println("[waiting to connect ...]");
	    // Only an IOException from the connect attempt leads to a retry; the sleep paces retries
	    // to one per second.
	    while (true) {
		try {
		    socket = new Socket(console.host, console.port);
		    break;
		} catch (IOException ex) {
		    try {
			Thread.sleep(1000);
		    } catch (Exception ex2) {
		    }
		}
	    }
	    console.println("[connected.]\n");
	    console.setSocket(socket);

	    try {
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		console.setIn(in);
	    } catch (IOException ex) {
		console.printException(ex);
		try {
		    socket.close();
		} catch (Exception ex2) {
		}
		// A failure to open a stream closes what is already open and goes back to the outer loop,
		// which prints the waiting message again.
		continue;
	    }

	    try {
		out = new BufferedOutputStream(socket.getOutputStream());
		console.setOut(out);
	    } catch (IOException ex) {
		console.printException(ex);
		try {
		    in.close();
		} catch (Exception ex2) {
		}
		try {
		    socket.close();
		} catch (Exception ex2) {
		}
		continue;
	    }

	    // 切断されるまでループ
	    try {
		// Ends on end of stream or a zero-length read, and in both cases the "len <= 0" line is
		// printed. An exception, such as the one caused when Reconnect closes the socket, skips
		// that line and prints the error instead.
		while ( ((len = in.read(buf, 0, BUFSIZE)) != -1) && (len != 0)) {
		    console.print(new String(buf, 0, len));
		}
		console.println("len <= 0");
	    } catch (Exception ex) {
		console.printException(ex);
	    }

	    // 切断されたので、ソケット close() 以降の処理を行う。
	    // ストリームをクローズ
	    try {
		in.close();
	    } catch (Exception ex) {
	    }
	    try {
		out.close();
	    } catch (Exception ex) {
	    }
	    // ソケットクローズ
	    try {
		// After this close the outer loop starts a new connect cycle.
		socket.close();
	    } catch (Exception ex) {
	    }

	    // 切断されたので、リトライへ
	}
    }
}
