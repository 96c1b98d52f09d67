/*
 * Tests File > Save, which offers a numbered file name in the last directory used and writes the
 * selection, or the whole text when nothing is selected. A failed write shows an OKDialog and
 * leaves nothing behind. The dialogs are opened and closed from the test thread while the program
 * waits on the event thread.
 */
package com.fenrovex.tools.console;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SaveTest extends ConsoleTestBase {
    /**
     * The name prefix is "log", the date as yyMMdd, then a dash, which matches the names the
     * dialog offers.
     */
    final String title = "log" + new SimpleDateFormat("yyMMdd").format(new Date()) + "-";

    /**
     * Chooses File > Save and returns its file dialog while it is open.
     */
    FileDialog save() throws Exception {
	// invokeLater is used because the modal dialog holds the clicking call until it closes;
	// showing then polls for the dialog.
	SwingUtilities.invokeLater(() -> item("Save").doClick());
	return showing(FileDialog.class);
    }

    static String path(File folder) {
	return folder.getPath() + File.separator;
    }

    @Test
    public void saveOffersTheNextNumberAndSavesTheSelectionElseAll() throws Exception {
	File first = temp.newFolder("first");
	File chosen = temp.newFolder("chosen");
	// With 03 and 07 present, the dialog offers 08, one past the highest number, not the free 04.
	new File(first, title + "03.txt").createNewFile();
	new File(first, title + "07.txt").createNewFile();
	start("-host", "localhost", "-port", port());
	send(accept(), "alpha\nbeta\n");
	waitForText("alpha\nbeta\n");
	console.savedDirectory = path(first);
	String shown = text();
	// Selecting from "beta" to the end means only "beta\n" should be saved.
	SwingUtilities.invokeAndWait(() -> console.textArea.select(shown.indexOf("beta"), shown.length()));

	FileDialog dialog = save();
	assertEquals(path(first), dialog.getDirectory());
	assertEquals(title + "08.txt", dialog.getFile());
	dialog.setDirectory(path(chosen));
	// Hiding the dialog accepts it, so the file is written to the directory set just before.
	hide(dialog);
	waitFor("the selection saved", () -> "beta\n".equals(read(new File(chosen, title + "08.txt"))));

	SwingUtilities.invokeAndWait(() -> console.textArea.select(0, 0));
	dialog = save();
	// The chosen folder is offered now, with 09 because 08 exists there.
	assertEquals(path(chosen), dialog.getDirectory());
	assertEquals(title + "09.txt", dialog.getFile());
	hide(dialog);
	waitFor("the whole text saved", () -> shown.equals(read(new File(chosen, title + "09.txt"))));
    }

    @Test
    public void failedSaveShowsTheErrorDialogAndWritesNothing() throws Exception {
	File folder = temp.newFolder("folder");
	new File(folder, "sub").mkdir();
	start("-host", "localhost", "-port", port());
	console.savedDirectory = path(folder);

	FileDialog dialog = save();
	assertEquals(title + "00.txt", dialog.getFile());
	// Naming the existing directory as the file makes the write fail.
	dialog.setFile("sub");
	hide(dialog);
	OKDialog error = showing(OKDialog.class);
	assertEquals("File write error", error.getTitle());
	hide(error);
	// Neither folder holds a new file after the failed write.
	assertArrayEquals(new String[] {"sub"}, folder.list());
	assertArrayEquals(new String[0], new File(folder, "sub").list());
    }

    @Test
    public void errorDialogShowsEachLineOfItsMessage() {
	Frame frame = new Frame();
	OKDialog dialog = new OKDialog(frame, "File write error", "line one\nline two\nline three");
	List<String> labels = new ArrayList<>();
	// The dialog's first component is a Panel holding one Label per message line.
	for (Component label : ((Panel) dialog.getComponent(0)).getComponents()) {
	    labels.add(((Label) label).getText());
	}
	assertEquals(List.of("line one", "line two", "line three"), labels);
	frame.dispose();
    }
}
