package com.fenvedex.client;

import com.fenvedex.ui.action.CommandAction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the Explorer window in tests: runs its actions on the event thread and answers its dialogs. */
final class Gui {

    /** Title and message of every option pane shown, in order. */
    static final List<String> messages = new CopyOnWriteArrayList<String>();
    private static final LinkedBlockingQueue<Consumer<JDialog>> answers = new LinkedBlockingQueue<Consumer<JDialog>>();
    private static final File errLog = new File(com.fenvedex.jdo.PMF.getObjectDBProperties()
        .getProperty("VendorName").split(" ")[0].toLowerCase() + "-explorer.err");
    private static final boolean hadErrLog = errLog.exists();

    static {
        try {
            // The window keeps its settings under user.home: a temporary one per test run.
            System.setProperty("user.home", Files.createTempDirectory("explorer-home").toString());
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        Thread watcher = new Thread(Gui::watch, "dialog-answerer");
        watcher.setDaemon(true);
        watcher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (!hadErrLog) errLog.delete(); }));
    }

    /** Each modal dialog that shows gets the next queued answer, or is closed. */
    private static void watch() {
        Set<Window> seen = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
        while (true) {
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing() || !seen.add(w))
                    continue;
                JDialog dialog = (JDialog) w;
                JOptionPane pane = find(dialog, JOptionPane.class);
                if (pane != null)
                    messages.add(dialog.getTitle() + ": " + pane.getMessage());
                Consumer<JDialog> answer = answers.poll();
                SwingUtilities.invokeLater(() -> {
                    if (answer != null) answer.accept(dialog); else dialog.dispose();
                });
            }
        }
    }

    /** Queues a dialog handler. */
    static void answer(Consumer<JDialog> handler) {
        answers.add(handler);
    }

    /** Queues a button answer (JOptionPane.YES_OPTION...) for the next option pane. */
    static void answer(int option) {
        answer(d -> find(d, JOptionPane.class).setValue(option));
    }

    /** Queues a text for the next input pane. */
    static void answer(String input) {
        answer(d -> {
            JOptionPane pane = find(d, JOptionPane.class);
            pane.setInputValue(input);
            pane.setValue(JOptionPane.OK_OPTION);
        });
    }

    static void onEdt(Runnable r) {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /** Runs a window action as its menu item does (it does nothing while not accepted). */
    static void run(CommandAction action) {
        onEdt(() -> action.actionPerformed(new ActionEvent(action, 0, action.getName())));
    }

    static boolean accepts(CommandAction action) {
        boolean[] b = new boolean[1];
        onEdt(() -> b[0] = ExplorerWindow.instance.accepts(action));
        return b[0];
    }

    static ExplorerWindow start(String... args) {
        messages.clear();
        onEdt(() -> new ExplorerWindow(args));
        return ExplorerWindow.instance;
    }

    static void stop() throws InterruptedException {
        Thread.sleep(200); // lets scheduled view refreshes run first
        onEdt(() -> {
            ExplorerWindow.instance.closeDatabase(true);
            ExplorerWindow.getFrame().dispose();
        });
        answers.clear();
    }

    static File newDbFile() throws IOException {
        File f = File.createTempFile("explorer", ".odb");
        f.delete();
        f.deleteOnExit();
        return f;
    }

    /** The first component of the type in the tree, depth first. */
    static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T> List<T> findAll(Container c, Class<T> type, List<T> into) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) into.add(type.cast(child));
            if (child instanceof Container) findAll((Container) child, type, into);
        }
        return into;
    }

    static void click(Container c, String text) {
        for (javax.swing.AbstractButton b : findAll(c, javax.swing.AbstractButton.class, new java.util.ArrayList<>()))
            if (text.equals(b.getText())) { b.doClick(); return; }
        throw new AssertionError("no button " + text);
    }

    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) Thread.sleep(100);
    }
}
