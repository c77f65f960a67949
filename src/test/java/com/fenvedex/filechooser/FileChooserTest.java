/*
 * Builds a file chooser dialog on the Swing event thread, selects a temporary folder holding one
 * 3,000,000,000-byte file and runs the tree's properties action, then polls the status label until
 * the byte total appears. The size is above the int range, so the label must show the full total,
 * files and subdirectories counted.
 */
package com.fenvedex.filechooser;

import static org.junit.Assert.assertEquals;

import com.fenvedex.files.LocalFileSystem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/** The file chooser's directory properties. */
public class FileChooserTest {

    @Test
    public void propertiesTotalFilesPastTwoGigabytes() throws Exception {
        File dir = Files.createTempDirectory("chooser").toFile();
        File big = new File(dir, "big.odb");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength gives the file this length without writing its bytes.
            file.setLength(3000000000L);
        }
        // An array of one so the lambda can set the dialog.
        FileChooserDialog[] dialog = new FileChooserDialog[1];
        SwingUtilities.invokeAndWait(() -> {
            dialog[0] = new FileChooserDialog(null, true);
            dialog[0].setFileManager(new LocalFileSystem());
            FileTree tree = dialog[0].directoryTree;
            tree.setSelectionPath(new TreePath(new Object[] { tree.getRoot(), dir }));
            try {
                tree.handle(tree.propertiesAction);
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
        });
        try {
            long end = System.currentTimeMillis() + 10000;
            // Polls every 20 ms for at most 10 seconds, until the label ends with "bytes.".
            while (!dialog[0].statusLabel.getText().endsWith("bytes.") && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals("Contains 0 subdirectories,  1 files,  3,000,000,000 bytes.", dialog[0].statusLabel.getText());
        } finally {
            big.delete();
            dir.delete();
            SwingUtilities.invokeAndWait(dialog[0]::dispose);
        }
    }
}
