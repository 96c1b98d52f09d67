package com.fenrovex.tools.console;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the console through main and plays the host it connects to.
 */
abstract class ConsoleTestBase {
    /**
     * Host sockets stay open for the whole run: a console whose connection dropped would reconnect
     * to Console.port, which is static, and so to a later test's host.
     */
    static final List<Object> OPEN = new ArrayList<>();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ServerSocket host;
    Console console;

    @Before
    public void openHost() throws IOException {
	host = new ServerSocket(0);
	host.setSoTimeout(10000);
	OPEN.add(host);
    }

    @After
    public void closeConsole() throws Exception {
	if (console != null) {
	    SwingUtilities.invokeAndWait(console::dispose);
	}
    }

    String port() {
	return String.valueOf(host.getLocalPort());
    }

    /**
     * Runs Console.main and returns the window it opened, or null.
     */
    Console start(String... args) {
	Console.host = null;
	Console.port = Console.DEFAULT_PORT;
	Console.maxLine = Console.DEFAULT_MAXLINE;
	List<Frame> before = Arrays.asList(Frame.getFrames());
	Console.main(args);
	for (Frame frame : Frame.getFrames()) {
	    if (frame instanceof Console && !before.contains(frame)) {
		return console = (Console) frame;
	    }
	}
	return null;
    }

    Socket accept() throws IOException {
	Socket socket = host.accept();
	socket.setSoTimeout(10000);
	OPEN.add(socket);
	return socket;
    }

    static void send(Socket socket, String text) throws IOException {
	socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
	socket.getOutputStream().flush();
    }

    String text() {
	String[] text = new String[1];
	try {
	    SwingUtilities.invokeAndWait(() -> text[0] = console.textArea.getText());
	} catch (Exception ex) {
	    throw new IllegalStateException(ex);
	}
	return text[0];
    }

    /**
     * Waits until the parts stand in the console's text in this order.
     */
    void waitForText(String... parts) throws InterruptedException {
	waitFor(Arrays.toString(parts) + " in order", () -> {
	    int at = 0;
	    for (String part : parts) {
		at = text().indexOf(part, at);
		if (at < 0) {
		    return false;
		}
		at += part.length();
	    }
	    return true;
	});
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
	long end = System.currentTimeMillis() + 10000;
	while (!condition.getAsBoolean()) {
	    if (System.currentTimeMillis() > end) {
		fail("timed out waiting for " + what);
	    }
	    Thread.sleep(50);
	}
    }

    static String read(File file) {
	try {
	    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	} catch (IOException ex) {
	    return null;
	}
    }

    /**
     * The button or menu item with this label, as the user finds it in the window.
     */
    AbstractButton item(String label) {
	return find(console, label);
    }

    static AbstractButton find(Container container, String label) {
	List<Component> children = new ArrayList<>(Arrays.asList(container.getComponents()));
	if (container instanceof JMenu) {
	    children.addAll(Arrays.asList(((JMenu) container).getMenuComponents()));
	}
	for (Component child : children) {
	    if (child instanceof AbstractButton && label.equals(((AbstractButton) child).getText())) {
		return (AbstractButton) child;
	    }
	    AbstractButton found = child instanceof Container ? find((Container) child, label) : null;
	    if (found != null) {
		return found;
	    }
	}
	return null;
    }

    void click(String label) throws Exception {
	SwingUtilities.invokeAndWait(() -> item(label).doClick());
    }

    /**
     * Waits for a modal window of this type, which the program shows on the event thread.
     */
    static <T extends Window> T showing(Class<T> type) throws InterruptedException {
	List<T> found = new ArrayList<>();
	waitFor(type.getSimpleName(), () -> {
	    for (Window window : Window.getWindows()) {
		if (type.isInstance(window) && window.isShowing()) {
		    found.add(type.cast(window));
		}
	    }
	    return !found.isEmpty();
	});
	return found.get(0);
    }

    static void hide(Window window) throws Exception {
	SwingUtilities.invokeAndWait(() -> window.setVisible(false));
    }

    /**
     * Runs a command on the event thread that ends in System.exit, which is trapped here.
     */
    static void exitBy(Runnable command) throws Exception {
	System.setSecurityManager(new SecurityManager() {
	    public void checkPermission(Permission permission) {
	    }

	    public void checkExit(int status) {
		throw new SecurityException("exit " + status);
	    }
	});
	try {
	    SwingUtilities.invokeAndWait(command);
	    fail("the command did not exit");
	} catch (InvocationTargetException ex) {
	    assertTrue(ex.getCause() instanceof SecurityException);
	} finally {
	    System.setSecurityManager(null);
	}
    }
}
