/*
 * Drives the Explorer window's server, remote-open, file-transfer, maintenance-tool and options
 * actions. Long operations run as ToolThread objects that the window appends to the thread tab's
 * list. lastThread reads the newest entry and can wait for it to finish, so its log can be
 * checked. Dialog-driven actions are answered with Gui.answer handlers that fill connection fields
 * and path pickers by position and click a named button. The server test writes its own
 * configuration file, stores its path in the display settings and starts the window without a
 * database.
 */
package com.fenvedex.client;

import static org.junit.Assert.*;

import com.fenvedex.filechooser.PathPicker;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.queryform.assist.ThreadPanel;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.ui.ConnectionPanel;
import com.fenvedex.ui.table.ObjectTable;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Test;

import testpc.GuiItem;

/** Server, remote open, transfer, tools, thread tab and options from the window. */
public class ExplorerToolsTest {

    @After
    public void tearDown() throws Exception {
        Gui.stop();
    }

    private static ThreadPanel threadPanel() {
        return Gui.find(ExplorerWindow.getFrame().getContentPane(), ThreadPanel.class);
    }

    private static JList threadList() {
        return Gui.find(threadPanel(), JList.class);
    }

    /** The tool thread the last action added to the thread tab, once it ends. */
    private static ToolThread lastThread(boolean waitEnd) throws InterruptedException {
        ListModel m = threadList().getModel();
        // The last list element is taken as the thread just started. waitFor polls every 100 ms up
        // to 300 times, about 30 seconds, and returns even if the thread is still alive.
        ToolThread t = (ToolThread) m.getElementAt(m.getSize() - 1);
        if (waitEnd) Gui.waitFor(() -> !t.isAlive());
        return t;
    }

    private static void connect(JDialog d, int port, String password) {
        ConnectionPanel c = Gui.find(d, ConnectionPanel.class);
        // The connection panel's combo boxes are filled by position: user, host, then port.
        List<JComboBox> boxes = Gui.findAll(c, JComboBox.class, new ArrayList<JComboBox>());
        boxes.get(0).setSelectedItem("admin");
        boxes.get(1).setSelectedItem("localhost");
        boxes.get(2).setSelectedItem(String.valueOf(port));
        Gui.find(c, JPasswordField.class).setText(password);
    }

    private static void path(JDialog d, int picker, String path) {
        // Picker 0 is the dialog's first path field (the source) and picker 1 its second (the
        // destination), as the upload and download calls use them.
        PathPicker p = Gui.findAll(d, PathPicker.class, new ArrayList<PathPicker>()).get(picker);
        Gui.find(p, JTextField.class).setText(path);
    }

    private static void openRemote(ExplorerWindow w, int port, String password) {
        Gui.answer(d -> {
            connect(d, port, password);
            path(d, 0, "/gui.odb");
            Gui.click(d, "Open");
            // If Open failed and the dialog is still showing, it is disposed so the action can
            // return and the next attempt gets a new dialog.
            if (d.isShowing()) d.dispose();
        });
        Gui.run(w.openRemoteAction);
    }

    @Test
    public void serverRemoteOpenTransferAndStop() throws Exception {
        File dir = Files.createTempDirectory("explorer-server").toFile();
        new File(dir, "data").mkdir();
        new File(dir, "log").mkdir();
        int port;
        // Port 0 lets the system pick a free port. The socket is closed again so the server can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        File xml = new File(dir, "server.xml");
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fenvedex.com>\n"
            + "<server port=\"" + port + "\"><connections max=\"10\" user-max=\"10\" timeout=\"0\"/>"
            + "<data path=\"" + dir + "/data\"/><log path=\"" + dir + "/log\"/></server>\n"
            + "<users><user name=\"admin\" password=\"admin\" address=\"127.0.0.1\"><dir path=\"/\">"
            + "<permissions access=\"+\" modify=\"+\" create=\"+\" delete=\"+\"/></dir></user></users>\n"
            + "</fenvedex.com>\n").getBytes("UTF-8"));
        DisplaySettings.getInstance().setSourcePath(xml.getPath());
        DisplaySettings.saveInstance();

        ExplorerWindow w = Gui.start();
        Gui.run(w.startServerAction);
        ToolThread server = lastThread(false);
        assertTrue(server.isRunning());

        // A wrong port and then a wrong password must each fail with one message, two in total,
        // before the correct login opens the remote /gui.odb.
        openRemote(w, port + 1, "admin");
        assertFalse(w.hasDatabase());
        openRemote(w, port, "wrong");
        assertFalse(w.hasDatabase());
        assertEquals(Gui.messages.toString(), 2, Gui.messages.size());
        openRemote(w, port, "admin");
        assertTrue(w.hasDatabase());
        Gui.run(w.closeAction);

        File local = new File(dir, "up.bin");
        Files.write(local.toPath(), new byte[] { 1, 2, 3, 4, 5 });
        // Uploads the five-byte file to the server root and downloads /up.bin back into back. The
        // upload log and the byte-by-byte comparison show that both transfers completed.
        Gui.answer(d -> { connect(d, port, "admin"); path(d, 0, local.getPath()); path(d, 1, "/"); Gui.click(d, "Upload"); });
        Gui.run(w.uploadToServerAction);
        assertTrue(lastThread(true).getLog().toString().contains("Upload End"));
        File back = new File(dir, "back");
        back.mkdir();
        Gui.answer(d -> { connect(d, port, "admin"); path(d, 0, "/up.bin"); path(d, 1, back.getPath()); Gui.click(d, "Download"); });
        Gui.run(w.downloadFromServerAction);
        lastThread(true);
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(back, "up.bin").toPath()));

        // Selecting the server thread and activating the thread tab enables stopThreadAction; the
        // queued Yes confirms its prompt.
        Gui.onEdt(() -> { threadList().setSelectedValue(server, false); w.setActiveView(threadPanel()); });
        assertTrue(Gui.accepts(w.stopThreadAction));
        Gui.answer(JOptionPane.YES_OPTION);
        Gui.run(w.stopThreadAction);
        Gui.waitFor(() -> !server.isRunning());
        assertFalse(server.isRunning());
    }

    @Test
    public void toolsRunWithLogAndAreRefusedWithUnsavedChanges() throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        PersistenceManager pm = w.getDatabaseSession().getPersistenceManager();
        GuiItem item = new GuiItem("t", 1);
        pm.makePersistent(item);
        Gui.run(w.saveChangesAction);

        // Each tool runs in its own thread and is waited for before its log is read. The garbage
        // collector counts one reachable object: the single saved item.
        Gui.run(w.rebuildAllExtentsAction);
        assertTrue(lastThread(true).getLog().contains(" + testpc.GuiItem"));
        Gui.run(w.rebuildAllIndexesAction);
        assertTrue(lastThread(true).getLog().toString().contains("indexes were found"));
        Gui.run(w.startGarbageCollectorAction);
        assertTrue(lastThread(true).getLog().contains("Total number of reachable objects: 1"));

        File xml = File.createTempFile("export", ".xml");
        Gui.answer(d -> { Gui.findAll(d, JTextField.class, new ArrayList<JTextField>()).forEach(f -> f.setText(xml.getPath())); Gui.click(d, "Export"); });
        Gui.run(w.exportXmlAction);
        lastThread(true);
        assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("GuiItem"));

        // The unsaved change must make both tools refuse to start, so no thread is added. No
        // answers the first prompt, which mentions the modification; the second message asks to
        // save or discard.
        item.setCount(2);
        int threads = threadList().getModel().getSize();
        Gui.answer(JOptionPane.NO_OPTION);
        Gui.run(w.startGarbageCollectorAction);
        Gui.run(w.exportXmlAction);
        assertEquals(threads, threadList().getModel().getSize());
        assertTrue(Gui.messages.toString(), Gui.messages.get(0).contains("modified"));
        assertTrue(Gui.messages.toString(), Gui.messages.get(1).contains("save or discard"));
    }

    @Test
    public void optionsSetTheDefaultViewer() throws Exception {
        ExplorerWindow w = Gui.start(Gui.newDbFile().getPath());
        GuiItem item = new GuiItem("o", 1);
        w.getDatabaseSession().getPersistenceManager().makePersistent(item);
        // The options checkbox is clicked by its label. Afterwards, opening an object shows an
        // ObjectTable on the desktop.
        Gui.answer(d -> { Gui.click(d, "Table (instead of browser) as a default viewer"); Gui.click(d, "OK"); });
        Gui.run(w.optionsAction);
        Gui.onEdt(() -> w.openView(item, "item", 0, null));
        assertNotNull(Gui.find(w.getDesktop(), ObjectTable.class));
    }
}
