/*
 * Routes menu and keyboard commands first to whichever component holds focus, then to the main
 * frame, and finally to a set of application-wide file, edit, tool and help actions. Focus events
 * from registered components decide the active handler: the nearest CommandListener ancestor of
 * the component that gained focus becomes active, and the previous handler is sent LOST_FOCUS.
 * Both execute and canExecute walk the same three-level chain, and execute refuses any command
 * that canExecute rejects. Between setSavedFocus and restoreFocus, focus changes are ignored, so a
 * view opened in between does not take over the active handler.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.persistence.metamodel.IdentifiableType;
import javax.swing.Timer;

/**
 * Focus router that dispatches commands to the appropriate active handler.
 */
public final class FocusRouter implements CommandListener, FocusListener {

    /**
     * Supplies the MDI desktop, the connection document, reload and exit.
     */
    private final Explorer explorer;
    /**
     * Nearest CommandListener ancestor of the last focused registered component; null when there
     * is none or after clearActive.
     */
    private CommandListener activeHandler;
    /**
     * Non-null while focus is being saved; focusGained returns early during that time.
     */
    private Component pendingFocus;

    FocusRouter(Explorer explorer) {
        this.explorer = explorer;
    }

    public boolean execute(Command cmd) throws Exception {
        // A command disabled at every level does nothing and returns false.
        if (!canExecute(cmd)) {
            return false;
        }

        // focused handler
        CommandListener activeHandler = getActiveHandler();
        // A handler that returns true consumes the command; false lets it fall through to the main
        // frame and then to the global switch below.
        if (activeHandler != null && activeHandler.execute(cmd)) {
            return true;
        }

        // main frame handler
        if (Explorer.getMainFrame().getCommandListener().execute(cmd)) {
            return true;
        }

        // other global commands
        switch (cmd) {
            case FILE_OPEN_EMBEDDED:
                openLocalDatabase();
                break;
            case FILE_OPEN_CLIENT:
                openClientDatabase();
                break;
            case FILE_CLOSE:
                getDocument().close(false);
                break;
            case FILE_SAVE:
                getDocument().commit2();
                break;
            case FILE_SAVE_AS:
                break;
            case FILE_DISCARD:
                // Rolls back the connection first, then reloads the explorer so the views show the
                // restored data.
                getDocument().rollback2();
                explorer.reload();
                break;
            case FILE_REFRESH:
                explorer.reload();
                break;
            case FILE_EXIT:
                explorer.exit();
                break;
            case EDIT_NEW_ENTITIES:
                editNewEntity(null);
                break;
            case TOOL_OPTIONS:
                new OptionsDialog(Explorer.getMainFrame(), true).setVisible(true);
                break;
            case HELP_ABOUT:
                new AboutDialog(Explorer.getMainFrame(), "ObjectDB Database Explorer").setVisible(true);
                break;
            default:
                return false;
        }

        return true;
    }

    public boolean canExecute(Command cmd) {
        // Uses the same order as execute: focused handler, main frame, then the global defaults
        // below.
        CommandListener activeHandler = getActiveHandler();
        if (activeHandler != null && activeHandler.canExecute(cmd)) {
            return true;
        }

        if (Explorer.getMainFrame().getCommandListener().canExecute(cmd)) {
            return true;
        }

        switch (cmd) {
            case FILE_OPEN_EMBEDDED:
            case FILE_OPEN_CLIENT:
            case FILE_EXIT:
            case TOOL_OPTIONS:
            case HELP_ABOUT:
                // always enabled
                return true;

            case FILE_CLOSE:
            case FILE_REFRESH:
            case EDIT_NEW_ENTITIES:
                // These need an open database, while FILE_SAVE and FILE_DISCARD below need unsaved
                // changes.
                return getDocument().isOpen();

            case FILE_SAVE:
            case FILE_DISCARD:
                return getDocument().isDirty();

            case FILE_SAVE_AS:
                return getDocument().isStorageReady();

            default:
                return false;
        }
    }

    /**
     * Shows the modal chooser, which blocks until it is closed, then opens the chosen file 50 ms
     * later on the event thread through a single-shot Timer.
     */
    public void openLocalDatabase() {
        final FileChooserDialog fileChooser = new FileChooserDialog(Explorer.getMainFrame(), true);
        fileChooser.setTitle("Open Local Database");
        fileChooser.setModel(new FileOperations());
        fileChooser.selectTreePath("local-selected-path");
        fileChooser.addFilter(FileChooserDialog.odbFilesFilter());
        fileChooser.showReadOnlyCheck();
        fileChooser.setVisible(true);

        // Open the chosen database shortly after the modal dialog has closed
        Timer timer = new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                String path = fileChooser.getChosenPath();
                // A null path means nothing was chosen, so no database is opened.
                if (path != null) {
                    getDocument().open(path, fileChooser.isReadOnly(), null, null, false);
                }
            }
        });
        // Without setRepeats(false) the open call would run again every 50 ms.
        timer.setRepeats(false);
        timer.start();
    }

    public void openClientDatabase() {
        new OpenRemoteDialog(Explorer.getMainFrame(), true).setVisible(true);
    }

    /**
     * Opens the entity editor.
     */
    public static void editNewEntity(IdentifiableType type) {
        EntityEditor editor = new EntityEditor(Explorer.getMainFrame(), true);
        // A null type leaves the editor's entity type unset.
        if (type != null) {
            editor.setEntityType(type);
        }
        editor.setVisible(true);
    }

    //-------------------------------------------------------------------------
    // Focus Events
    //-------------------------------------------------------------------------

    public void addFocusListeners(Component c, boolean deep) {
        // With deep set, registers this router on c and on every descendant present now;
        // components added later are not covered.
        c.addFocusListener(this);
        if (deep && c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (Component cc : children) {
                addFocusListeners(cc, true);
            }
        }
    }

    public boolean isActive(CommandListener handler) {
        // Compares by reference, so an equal but distinct handler does not count as active.
        return (activeHandler == handler);
    }

    public CommandListener getActiveHandler() {
        return activeHandler;
    }

    public void clearActive(CommandListener handler) {
        // Only the current handler can clear itself, so a stale handler cannot wipe out a newer
        // one.
        if (handler == activeHandler) {
            activeHandler = null;
        }
    }

    public void focusGained(FocusEvent fe) {
        // Focus is saved around a view change, and ignoring events here keeps the current handler.
        if (pendingFocus != null) {
            return;
        }

        Object source = fe.getSource();
        if (source instanceof Component == false) {
            return;
        }

        Component c = (Component) source;
        MdiDesktop desktop = explorer.getDesktop();
        // Focus leaving the MDI desktop deselects its internal frames.
        if (desktop.isAncestorOf(c) == false) {
            desktop.deselectFrames();
        }

        // Walks up to the nearest CommandListener; if no ancestor is one, c ends as null and the
        // active handler is cleared.
        while (c != null && c instanceof CommandListener == false) {
            c = c.getParent();
        }

        if (c != activeHandler) {
            if (activeHandler != null) {
                // Exceptions from the old handler are dropped so the switch to the new handler
                // still happens.
                try {
                    activeHandler.execute(Command.LOST_FOCUS);
                } catch (Exception e) {
                    // continue
                }
            }
            activeHandler = (CommandListener) c;
        }
    }

    public void focusLost(FocusEvent fe) {
    }

    public void saveFocusOwner() {
        // getFocusOwner returns null when the main frame has no focused component, which leaves
        // nothing saved.
        setSavedFocus(Explorer.getMainFrame().getFocusOwner());
    }

    public void setSavedFocus(Component focusOwner) {
        pendingFocus = focusOwner;
    }

    public void restoreFocus() {
        // Clearing after the request ends the period in which focusGained is ignored.
        if (pendingFocus != null) {
            pendingFocus.requestFocus();
            pendingFocus = null;
        }
    }

    //-------------------------------------------------------------------------
    // Utility methods
    //-------------------------------------------------------------------------

    private DatabaseConnection getDocument() {
        return explorer.getConnections();
    }
}
