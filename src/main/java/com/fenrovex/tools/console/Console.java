/*
 * Shows text that arrives over a TCP connection in a scrolling, read-only window and can also copy
 * it to a log file. main reads the options into static fields, builds the frame and starts a
 * ReceiveThread. That thread connects to host and port, hands each received chunk to print, and
 * reconnects whenever the link drops. print writes the chunk to the log file on the receiving
 * thread, then appends it to the text area on the Swing event thread and trims old lines there.
 * The receiving thread stores its socket and streams here through the setters, so File > Reconnect
 * can close the socket and force a fresh connection.
 */
package com.fenrovex.tools.console;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

public class Console extends JFrame implements ActionListener {
    static final String DEFAULT_HOST = "localhost";
    final static int DEFAULT_PORT = 19001;
    final static int DEFAULT_TELLPORT = 9002;
    final static int DEFAULT_MAXLINE = 10000; // 最大行数
    final static int DEFAULT_ROWS = 30; // 表示行数
    final static int DEFAULT_COLUMNS = 80; // 表示桁数

    /**
     * Number of lines the area may grow past maxLine before print trims it. With the defaults,
     * nothing is cut until the area holds 10100 lines, and then it goes back to 10000, so
     * replaceRange runs about once per hundred lines rather than on every chunk.
     */
    final static int MAXLINEOVER = 100;

    final static String DEFAULT_FILENAME_TO_WRITE = "console.log";

    final static String TOP_BUTTON_LABEL = "TOP";
    final static String BOTTOM_BUTTON_LABEL = "BOTTOM";
    final static String CLEAR_BUTTON_LABEL = "CLEAR";
    final static String ALLSELECT_BUTTON_LABEL = "All Select";
    final static String ALLCOPY_BUTTON_LABEL = "COPY";

    final static String LINEUP_COMMAND = "LineUp";
    final static String LINEDOWN_COMMAND = "LineDown";
    final static String PAGEUP_COMMAND = "PageUp";
    final static String PAGEDOWN_COMMAND = "PageDown";

    // ホスト名
    static String host;
    // パラメータ
    static int port = DEFAULT_PORT;
    /**
     * main sets these statics before the frame is built. The constructor reads rows and columns,
     * and ReceiveThread reads host and port through its Console reference.
     */
    static int maxLine = DEFAULT_MAXLINE;
    static int rows = DEFAULT_ROWS;
    static int columns = DEFAULT_COLUMNS;

    // コンソール
    JTextArea textArea;
    /**
     * socket, in and out are filled in by the receiving thread through the setters; serverSocket
     * is filled in by ListenThread.
     */
    JScrollPane scrollPane;
    ServerSocket serverSocket;
    Socket socket;
    BufferedOutputStream out;
    BufferedReader in;
    String savedDirectory;

    JPanel p1;
    /**
     * Size of p1 captured in main right after pack; the resize handler uses it as the base for
     * scaling rows and columns, and until it is set a resize only relayouts.
     */
    Dimension p1dimension;

    // ファイルに書き出す
    String fileNameToWrite;
    /**
     * Stays null unless -write was given or opening the file failed, and every log write checks
     * for null first.
     */
    PrintWriter outfile;

    // コネクション待ちスレッド
    ListenThread listenThread;

    public static void main(String[] args) {
	String outFileToWrite = null;

	// Options Processing
	for (int iarg = 0; iarg < args.length; iarg++) {
	    // Each option that takes a value needs a next argument that does not start with '-',
	    // otherwise usage is printed and the program ends; -write is the one exception and falls
	    // back to the default file name.
	    if (args[iarg].equals("-host")) { // -host
		if (iarg + 1 >= args.length
		    || args[iarg + 1].charAt(0)  == '-') {
		    usage();
		    return;
		}
		host = args[++iarg];
	    } else if (args[iarg].equals("-port")) { // -port
		if (iarg + 1 >= args.length
		    || args[iarg + 1].charAt(0)  == '-') {
		    usage();
		    return;
		}
		port = Integer.parseInt(args[++iarg]);
	    } else if (args[iarg].equals("-maxline")) { // -maxline
		if (iarg + 1 >= args.length
		    || args[iarg + 1].charAt(0)  == '-') {
		    usage();
		    return;
		}
		maxLine = Integer.parseInt(args[++iarg]);
	    } else if (args[iarg].equals("-row")) { // -row
		if (iarg + 1 >= args.length
		    || args[iarg + 1].charAt(0)  == '-') {
		    usage();
		    return;
		}
		rows = Integer.parseInt(args[++iarg]);
	    } else if (args[iarg].equals("-column")) { // -column
		if (iarg + 1 >= args.length
		    || args[iarg + 1].charAt(0)  == '-') {
		    usage();
		    return;
		}
		columns = Integer.parseInt(args[++iarg]);
	    } else if (args[iarg].equals("-write")) { // -write
		if (iarg + 1 >= args.length
		    || args[iarg + 1].charAt(0)  == '-') {
		    outFileToWrite = DEFAULT_FILENAME_TO_WRITE;
		} else {
		    outFileToWrite = args[++iarg];
		}
	    } else if (args[iarg].equals("-help")) { // -help
		usage();
		return;
	    }
	}

	// -host option is mandatory.
	if (host == null) {
	    System.err.println("-host option not found.\n");
	    usage();
	    return;
	}

	Console console = new Console();
	// pack must run before p1's size is read; otherwise p1 would still report a zero size, and the
	// resize handler divides by that size.
	console.pack();
	console.p1dimension = console.p1.getSize();
	if (outFileToWrite != null) {
	    // The log file is opened before the window shows and the connection starts, so the first
	    // received text is logged as well.
	    console.initOutFile(outFileToWrite);
	}
	console.show();
	// host was checked to be non-null above, so connect() is the branch that runs here.
	if (host == null) {
	    // -host が存在しない場合には、コネクション待ち
	    console.listen();
	} else {
	    // -host が存在する場合は、コネクトする
	    console.connect();
	}
    }

    public static void usage() {
	System.err.print("Copyright (c) 2001,2002 Example Corp. All Rights Reserved.\n"
			 +"usage: java -jar Console.jar  [options] or\n"
			 +"       java -cp Console.jar com.fenrovex.tools.console.Console [options]\n"
			 +"option:\n"
			 +"  -host host_name         : the host name to which this connects. mandatory.\n"
			 +"  -maxline maxline_number : the maximum number of remembered lines.\n"
			 +"                            (default "+maxLine+")\n"
			 +"  -write [logfilepath]    : write the displayed data to a log file.\n"
			 +"                            (default \""+DEFAULT_FILENAME_TO_WRITE+"\")\n"
			 +"  -help                   : display this message.\n"
	    );
    }

    /**
     * The close box does the same shutdown as File > Exit, closing the log file too.
     */
    public Console () {
	this.setTitle("Console");
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		// finish
		try {
		    if (serverSocket != null) {
			serverSocket.close();
		    }
		} catch (IOException ex) {
		}
		if (outfile != null) {
		    outfile.close();
		}
		System.exit(0);
	    }
	});

	Container content = getContentPane();
	content.setLayout(new BorderLayout());

	p1 = new JPanel();
	textArea = new JTextArea(rows, columns);
	textArea.setEditable(false);
	scrollPane = new JScrollPane(textArea);
	p1.add(scrollPane);

	JPanel p2 = new JPanel();
	JButton button;
	button = new JButton(TOP_BUTTON_LABEL);
	p2.add(button);
	// A button's action command is its label, and actionPerformed compares the command against
	// these label constants.
	button.addActionListener(this);
	button = new JButton(BOTTOM_BUTTON_LABEL);
	p2.add(button);
	button.addActionListener(this);
	button = new JButton(CLEAR_BUTTON_LABEL);
	p2.add(button);
	button.addActionListener(this);
	button = new JButton(ALLCOPY_BUTTON_LABEL);
	p2.add(button);
	button.addActionListener(this);

	content.add(p1, BorderLayout.CENTER);
	content.add(p2, BorderLayout.SOUTH);

	// menu
	JMenuBar menuBar = new JMenuBar();
	setJMenuBar(menuBar);
	JMenu menu;
	JMenuItem item;

	// Menu [File]
	menu = new JMenu("File");

	//  [File]Save
	item = new JMenuItem("Save");
	addMenu(menu, item);

	//  [File]Reconnect
	item = new JMenuItem("Reconnect");
	addMenu(menu, item);

	// separator
	menu.addSeparator();

	//  [File] Exit
	addMenu(menu, new JMenuItem("Exit"));
	menuBar.add(menu);

	// Ctrl+R と R のニーモニックは Reconnect に割り当てる
	item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));

	// item still holds the Reconnect entry because Exit was passed to addMenu without being
	// assigned to it, so both the Ctrl+R accelerator and the R mnemonic attach to Reconnect.
	menu.setMnemonic(KeyEvent.VK_F);
	item.setMnemonic(KeyEvent.VK_R);

	// ウィンドウサイズ変更時の動作定義
	p1.addComponentListener(new ComponentAdapter() {
	    public void componentResized(ComponentEvent e) {
		Dimension dimension = e.getComponent().getSize();
		if (p1dimension != null) {
		    // Scales the starting rows and columns by how much the panel has grown, with integer
		    // division done before the 0.9 factor. Example: with 30 rows, a panel that goes from
		    // 500 to 1000 pixels high gives 1000*30/500 = 60, and 60*0.9 = 54 rows.
		    double r = 0.9;
		    textArea.setRows((int)(dimension.height * rows / p1dimension.height * r));
		    textArea.setColumns((int)(dimension.width * columns / p1dimension.width * r));
		}
		textArea.invalidate();
		validate();
		repaint();
	    }
	});
    }

    public void addMenu(JMenu menu, JMenuItem item) {
	menu.add(item);
	item.addActionListener(this);
    }

    public void registerKeyboard(JComponent component, String keyCommand, int keyEvent) {
	component.registerKeyboardAction(this,
					 keyCommand,
					 KeyStroke.getKeyStroke(keyEvent, 0, false),
					 JComponent.WHEN_IN_FOCUSED_WINDOW
	    );
    }

    /**
     * FileWriter truncates an existing file. If opening fails, the error is printed and outfile
     * stays null, so the session runs without a log.
     */
    public void initOutFile(String fileNameToWrite) {
	try {
	    outfile = new PrintWriter(new FileWriter(fileNameToWrite), true);
	} catch ( Exception ex ) {
	    System.err.println(ex);
	    ex.printStackTrace();
	}
    }

    public void listen () {
	listenThread = new ListenThread(this);
	listenThread.start();
    }

    /**
     * The ReceiveThread constructor declares IOException, so it must be caught here; the thread
     * then runs its own endless connect-and-read loop.
     */
    public void connect () {
	try {
	    ReceiveThread receiveThread = new ReceiveThread(this);
	    receiveThread.start();
	} catch (IOException ex) {
	}
    }

    public void print(char[] buf, int off, int len) {
	print(new String(buf, off, len));
    }

    /**
     * The log write happens on the caller's thread, while the text-area update is queued on the
     * event thread, where Swing components are meant to be touched. Both receiver threads call
     * this method.
     */
    public void print(final String st) {
	if (outfile != null) {
	    outfile.print(st);
	}
	EventQueue.invokeLater(new Runnable() {
	    public void run() {
		textArea.append(st);

		// 行数
		int count = textArea.getLineCount();
		if (count - maxLine >= MAXLINEOVER) {
		    int offs = 1;
		    try {
			offs = textArea.getLineEndOffset(count-maxLine-1);
		    } catch (BadLocationException ex) {
		    }
		    textArea.replaceRange(null, 0, offs);
		}
	    }
	});
    }

    public void println(String st) {
	print(st + "\n");
    }

    /**
     * Writes the trace into an in-memory buffer first, so that it reaches the window and the log
     * as one piece of text.
     */
    public void printStackTrace(Throwable ex) {
	ByteArrayOutputStream bout;
	PrintWriter writer = new PrintWriter(bout = new ByteArrayOutputStream());
	ex.printStackTrace(writer);
	writer.flush();
	println(bout.toString());
    }

    public void printException(Throwable ex) {
	println(ex.toString());
	printStackTrace(ex);
    }

    public void setServerSocket (ServerSocket serverSocket) {
	this.serverSocket = serverSocket;
    }

    public void setSocket (Socket socket) {
	this.socket = socket;
    }

    public void setOut (BufferedOutputStream out) {
	this.out = out;
    }

    public void setIn (BufferedReader in) {
	this.in = in;
    }

    // actionPerformed
    public void actionPerformed(ActionEvent e) {
	// Buttons and menu items both arrive here and are told apart only by their command strings.
	String command = e.getActionCommand();
	if (command.equals(TOP_BUTTON_LABEL)) {
	    scrollPane.getViewport().setViewPosition(new Point(0,0));
	} else if (command.equals(BOTTOM_BUTTON_LABEL)) {
	    JViewport viewport = scrollPane.getViewport();
	    Dimension  viewdimension = viewport.getViewSize();
	    Dimension  extent = viewport.getExtentSize();
	    // Moving the view's top edge to the view height minus the visible height puts the last
	    // line at the bottom of the viewport.
	    viewport.setViewPosition(new Point(0, viewdimension.height-extent.height));
	} else if (command.equals(CLEAR_BUTTON_LABEL)) {
	    textArea.setText(null);
	} else if (command.equals(ALLSELECT_BUTTON_LABEL)) {
	    textArea.selectAll();
	} else if (command.equals(ALLCOPY_BUTTON_LABEL)) {
	    // クリップボードにコピー
	    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(textArea.getText()), null);
	} else if (command.equals("Save")) {
	    Calendar calendar = new GregorianCalendar();
	    // Two-digit year built from YEAR-2000 and zero-padded; MONTH counts from zero, hence the
	    // +1 below.
	    String year = String.valueOf(calendar.get(Calendar.YEAR)-2000);
	    if (year.length() == 1) {
		year = "0" + year;
	    }
	    String month = String.valueOf(calendar.get(Calendar.MONTH)+1);
	    if (month.length() == 1) {
		month = "0" + month;
	    }
	    String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	    if (day.length() == 1) {
		day = "0" + day;
	    }
	    String title = "log"+year+month+day+"-";
	    int len1 = title.length();

	    String dirpath;
	    if (savedDirectory == null)     {
		dirpath = ".";
	    } else {
		dirpath = savedDirectory;
	    }
	    // Looks for files named with today's prefix and a ".txt" ending, and keeps the highest
	    // number found between the prefix and ".txt". If the list comes back null, num stays -1.
	    String[] list = new File(dirpath).list();
	    int num = -1;
	    for (int i = 0; list != null && i < list.length; i++) {
		if (list[i].startsWith(title)) {
		    int posSuffix = list[i].lastIndexOf(".txt");
		    if (posSuffix >= 0) {
			// A name whose middle part is not a number, such as the prefix followed by "a.txt",
			// has its error printed and is left out of the count because tmpcount stays -1.
			String tmp = list[i].substring(len1, posSuffix);
			int tmpcount = -1;
			try {
			    tmpcount = Integer.parseInt(tmp);
			} catch (NumberFormatException ex) {
			    System.err.println(ex.toString() + ":"+tmp);
			}
			if (num < tmpcount) {
			    num = tmpcount;
			}
		    }
		}
	    }
	    // Example: if files numbered 03 and 07 exist, num becomes 8 and the default name ends in
	    // "08.txt"; if none exist, -1 becomes 0 and the name ends in "00.txt".
	    num++;
	    String defaultName = null;
	    if (num < 10) {
		defaultName = title +"0" + String.valueOf(num) + ".txt";
	    } else {
		defaultName = title + String.valueOf(num) + ".txt";
	    }

	    FileDialog dlg = new FileDialog(this, "Save the selected part or the entire to a file", FileDialog.SAVE);
	    dlg.setDirectory(dirpath);
	    dlg.setFile(defaultName);
	    dlg.show();
	    String file = dlg.getFile();
	    // getFile returns null when the dialog is cancelled, and in that case nothing is written.
	    if (file == null) {
		return;
	    }
	    String dir = dlg.getDirectory();

	    // save
	    try {
		PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(dir+file)));
		// Saves the selected text if there is a selection, otherwise the whole area.
		String st = textArea.getSelectedText();
		if (st == null) {
		    st =  textArea.getText();
		}
		writer.print(st);
		writer.close();
		// change directory.
		savedDirectory = dir;
	    } catch (IOException ex) {
		OKDialog dlgOK = new OKDialog(this, "File write error", "Failed to write to the file");
		Dimension parentDimension = getSize();
		Dimension dim = dlgOK.getSize();
		Point parentPoint = getLocation();
		// Centers the error dialog over the frame by adding half the size difference to the
		// frame's position.
		dlgOK.setLocation(Math.abs(parentDimension.width - dim.width)/2 + parentPoint.x,
				  Math.abs(parentDimension.height - dim.height)/2 + parentPoint.y
		    );
		dlgOK.show();
		return;
	    }
	} else if (command.equals("Reconnect")) {
	    // Closing the socket ends the blocked read in ReceiveThread, which then cleans up and
	    // connects again. When only a server socket exists, the current accepted client is closed
	    // instead.
	    if (socket != null) {
		try {
		    socket.close();
		} catch (Exception ex) {
		}
	    } else if (serverSocket != null) {
		listenThread.close();
	    }
	} else if (command.equals("Exit")) {
	    // finish
	    try {
		if (serverSocket != null) {
		    serverSocket.close();
		}
	    } catch (IOException ex) {
	    }

	    if (outfile != null) {
		// The log is opened with auto-flush, but print does not trigger it, so this flush keeps
		// the last output from being lost.
		outfile.flush();
		outfile.close();
	    }
	    System.exit(0);
	} else {
	    System.err.println("other command " + command);
	}
    }
}
