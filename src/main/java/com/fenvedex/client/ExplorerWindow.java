/*
 * Acts as the main controller of the explorer application. It owns the frame, the open Session and
 * its path, and one CommandAction per menu or toolbar command; every action names this object as
 * its handler. Commands come back through handle, which runs them, and through accepts, which
 * decides whether they are enabled. Database work runs in this class: opening, closing, saving,
 * copying, loading classes, and starting exports, rebuilds, the collector and a local server as
 * threads shown in the frame. View commands go to the ObjectAction of the ActionSource that last
 * gained focus, which the FocusListener methods track. The static instance field lets dialogs,
 * timers and error reporting reach the window.
 */
package com.fenvedex.client;

import com.fenvedex.Utilities;
import com.fenvedex.enhancer.Enhancer;
import com.fenvedex.gui.dialogs.DeleteOptions;
import com.fenvedex.ui.OpenRemoteDialog;
import com.fenvedex.gui.connect.TransferDialog;
import com.fenvedex.filechooser.FileChooserDialog;
import com.fenvedex.filechooser.PathPicker;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.EnvironmentSettings;
import com.fenvedex.encoding.OptionsDialog;
import com.fenvedex.explorer.ui.ExplorerFrame;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.ui.action.ActionHandler;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.desktop.DesktopWindowManager;
import com.fenvedex.ui.desktop.QueryFrame;
import com.fenvedex.ui.mainwindow.AppMenu;
import com.fenvedex.ui.mainwindow.StatusLabel;
import com.fenvedex.ui.table.EditDialog;
import com.fenvedex.ui.table.ObjectTable;
import com.fenvedex.ui.table.ObjectTree;
import com.fenvedex.cache2.Delegate;
import com.fenvedex.cache2.ExtentField;
import com.fenvedex.cache2.FieldIndexer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.files.LocalFileSystem;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.config.DbServer;
import com.fenvedex.index.ObjectSession;
import com.fenvedex.ui.AboutDialog;
import com.fenvedex.ui.SwingUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jdo.JDODataStoreException;
import javax.jdo.Query;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * FocusListener tracks the focused view, and ActionHandler supplies handle and accepts for the
 * CommandAction fields below.
 */
public final class ExplorerWindow
    implements FocusListener, ActionHandler, DeleteOptions{

    /**
     * Used as the title of the save-changes confirmation shown on exit and close.
     */
    public static final String APP_TITLE = "ObjectDB Explorer";
    /**
     * Set in the constructor. The static helpers getFrame, showErrorDialog and scheduleRefresh
     * read this field, and scheduleRefresh assumes it is already set.
     */
    public static ExplorerWindow instance;

    /**
     * Built in the constructor and used by the view, thread and dialog methods for the rest of the
     * window's life.
     */
    private ExplorerFrame frame;
    /**
     * Null whenever no database is open. hasDatabase, canSave, hasChanges and the other
     * availability getters all test it first.
     */
    private Session session;
    /**
     * Set only by recordDatabasePath and cleared with the session. writeDatabaseCopy compares it
     * with the target path to decide whether the file must be copied first.
     */
    private String databasePath;

    // Focused view:
    private ActionSource activeView;
    /**
     * While non-null, focusGained ignores events, so focus changes caused by dialogs or popups do
     * not replace the active view. restoreFocus refocuses this component and clears the field.
     */
    private Component savedFocusOwner;

    /**
     * A private clipboard, kept separate from the system clipboard, that reference actions obtain
     * through getReferenceClipboard.
     */
    private Clipboard referenceClipboard = new Clipboard("Reference Clipboard");

    // Actions:
    public CommandAction openLocalAction = new CommandAction(
        "Open Local...", KeyEvent.VK_O, CommandAction.ctrlKeyStroke(KeyEvent.VK_O),
        "open", "Open (or create) a local database file - without a database server",
        this);

    /**
     * Each action below is built with this object as its handler. handle and accepts therefore
     * identify a command by reference comparison with these fields, not by its label.
     */
    public CommandAction openRemoteAction = new CommandAction(
        "Open Remote...", KeyEvent.VK_R, null, "openRemote", "Open (or create) a remote database file - using a database server",
        this);

    public CommandAction closeAction = new CommandAction(
        "Close", KeyEvent.VK_C, null, null , "Close the database",
        this);

    public CommandAction saveChangesAction = new CommandAction(
        "Save Changes", KeyEvent.VK_S, CommandAction.ctrlKeyStroke(KeyEvent.VK_S), "save",
        "Save changes into the database (commit transaction)",
        this);

    public CommandAction saveAsAction = new CommandAction(
        "Save As...", KeyEvent.VK_A, null, null,
        "Save the database into a new file",
        this);

    public CommandAction discardChangesAction = new CommandAction(
        "Discard Changes", KeyEvent.VK_D, null, null,
        "Discard changes to the database (rollback transaction)",
        this);

    public CommandAction refreshDataAction = new CommandAction(
        "Refresh Data", 102, null, null,
        "Refresh the persistent object cache",
        this);

    public CommandAction loadClassesAction = new CommandAction(
        "Load New Classes...", KeyEvent.VK_L, null, null,
        "Load new persistent classes",
        this);

    public CommandAction exitAction = new CommandAction(
        "Exit", 120, null, null,
        "Quit the application",
        this);

    public CommandAction cutAction = new CommandAction(
        "Cut", 116, CommandAction.ctrlKeyStroke(KeyEvent.VK_X), "cut",
        "Cut the selected content into the clipboard",
        this);

    public CommandAction copyAction = new CommandAction(
        "Copy", KeyEvent.VK_C, CommandAction.ctrlKeyStroke(KeyEvent.VK_C), "copy",
        "Copy the selected content into the clipboard",
        this);

    public CommandAction pasteAction = new CommandAction(
        "Paste", KeyEvent.VK_P, CommandAction.ctrlKeyStroke(KeyEvent.VK_V), "paste",
        "Insert the clipboard content",
        this);

    public CommandAction deleteAction = new CommandAction(
        "Delete", KeyEvent.VK_D, CommandAction.plainKeyStroke(KeyEvent.VK_DELETE), "delete",
        "Delete the selected item",
        this);

    public CommandAction renameAction = new CommandAction(
        "Rename...", 109, null, null,
        "Rename the selected item",
        this);

    public CommandAction editMultiLineAction = new CommandAction(
        "Edit Multi Line String...", KeyEvent.VK_E, null, null,
        "Edit a string using a multi line editor",
        this);

    public CommandAction setReferenceAction = new CommandAction(
        "Set Reference...", KeyEvent.VK_S, null, null,
        "Change the selected reference",
        this);

    public CommandAction createRootAction = new CommandAction(
        "Create Root...", KeyEvent.VK_R, null, null,
        "Define a new database root",
        this);

    public CommandAction constructObjectsAction = new CommandAction(
        "Construct Objects...", KeyEvent.VK_O, null, null,
        "Construct new persistent objects",
        this);

    public CommandAction addToAction = new CommandAction(
        "Add to...", KeyEvent.VK_A, null, null,
        "Add objects to the selected collection",
        this);

    /**
     * The integers 1 to 5 passed by the move handlers to canMove and move follow the order of
     * these five actions: top, backward, forward, bottom, position.
     */
    public CommandAction moveToTopAction = new CommandAction(
        "Move to Top", 0, CommandAction.ctrlKeyStroke(KeyEvent.VK_HOME), null,
        "Move the selected element to the top",
        this);

    public CommandAction moveBackwardAction = new CommandAction(
        "Move Backward", 0, CommandAction.altKeyStroke(KeyEvent.VK_UP), null,
        "Move the selected element backward",
        this);

    public CommandAction moveForwardAction = new CommandAction(
        "Move Foreward", 0, CommandAction.altKeyStroke(KeyEvent.VK_DOWN), null,
        "Move the selected element foreward",
        this);

    public CommandAction moveToBottomAction = new CommandAction(
        "Move to Bottom", 0, CommandAction.ctrlKeyStroke(KeyEvent.VK_END), null,
        "Move the selected element to the bottom",
        this);

    public CommandAction moveToPositionAction = new CommandAction(
        "Move to Position...", 0, CommandAction.ctrlKeyStroke(KeyEvent.VK_RIGHT), null,
        "Move the selected element to a specified position",
        this);

    public CommandAction exportXmlAction = new CommandAction(
        "Export to XML...", KeyEvent.VK_E, null, null,
        "Export the content of the database to XML file",
        this);

    public CommandAction importXmlAction = new CommandAction(
        "Import from XML...", KeyEvent.VK_I, null, null,
        "Import objects from an XML file into the database",
        this);

    public CommandAction startServerAction = new CommandAction(
        "Start Database Server", KeyEvent.VK_S, null, null,
        "Start a database server on localhost",
        this);

    public CommandAction serverAdminAction = new CommandAction(
        "Server Administration...", KeyEvent.VK_A, null, null,
        "Administrate a database server",
        this);

    public CommandAction userSettingAction = new CommandAction(
        "User Setting...", 114, null, null,
        "Change user setting in server configuration",
        this);

    public CommandAction uploadToServerAction = new CommandAction(
        "Upload to Server...", KeyEvent.VK_U, null, null,
        "Upload a database file to a remote server",
        this);

    public CommandAction downloadFromServerAction = new CommandAction(
        "Download from Server...", KeyEvent.VK_D, null, null,
        "Download a database file from a remote server",
        this);

    public CommandAction rebuildAllExtentsAction = new CommandAction(
        "Rebuild All Extents", KeyEvent.VK_E, null, null,
        "Start rebuilding of all the class extents",
        this);

    public CommandAction rebuildAllIndexesAction = new CommandAction(
        "Rebuild All Indexes", KeyEvent.VK_I, null, null,
        "Start rebuilding of all the database indexes",
        this);

    public CommandAction startGarbageCollectorAction = new CommandAction(
        "Start Garbage Collector", KeyEvent.VK_G, null, null,
        "Start the garbage collector tool",
        this);

    public CommandAction stopThreadAction = new CommandAction(
        "Stop Thread...", KeyEvent.VK_T, null, null,
        "Stop the selected tool thread",
        this);

    public CommandAction optionsAction = new CommandAction(
        "Options...", KeyEvent.VK_O, null, null,
        "Set the configuration of the Explorer application",
        this);

    public CommandAction focusSelectionAction = new CommandAction(
        "Focus Selection", KeyEvent.VK_F, null, "focus",
        "Use the active window to show the selected item",
        this);

    public CommandAction openTableWindowAction = new CommandAction(
        "Open Table Window", KeyEvent.VK_T, null, "table",
        "Show the selected item in a new object table window",
        this);

    public CommandAction openBrowserWindowAction = new CommandAction(
        "Open Browser Window", KeyEvent.VK_B, null, "browser",
        "Show the selected item in a new object browser window",
        this);

    public CommandAction aboutAction = new CommandAction(
        "About", KeyEvent.VK_A, null, "about",
        "Display details about this program",
        this);

    public CommandAction setViewAction = new CommandAction(
        "Set View...", 0, null, null,
        "Set the current window view",
        this);

    public CommandAction rebuildClassExtentAction = new CommandAction(
        "Rebuild Class Extent", KeyEvent.VK_E, null, null,
        "Start rebuilding the class extent",
        this);

    public CommandAction rebuildClassIndexesAction = new CommandAction(
        "Rebuild Class Indexes", KeyEvent.VK_I, null, null,
        "Start rebuilding the class indexes",
        this);

    public CommandAction rebuildFieldIndexAction = new CommandAction(
        "Rebuild Field Index", KeyEvent.VK_F, null, null,
        "Start rebuilding the field index",
        this);

    /**
     * The last popup passed to showPopup. hidePopup clears it at once and hides the menu later, so
     * a second hidePopup call does nothing.
     */
    private AppMenu openPopupMenu;
    /**
     * Built on first use by getViewerMenu and reused afterwards.
     */
    private AppMenu viewerMenu;

     /**
      * Creates the main frame of the application.
      * @param args Command line arguments.
      */
    public ExplorerWindow(String[] args) {
        // Assigned before the frame is constructed, so code reached from ExplorerFrame(this)
        // already finds this window through instance, although getFrame still returns null until
        // the next line completes.
        instance = this;
        frame = new ExplorerFrame(this);
        // Must come before any openDatabase call, because a successful open reaches
        // frame.applyChanges through recordDatabasePath and switchView.
        frame.buildLayout();

        // Open database file given on the command line:
        if (args.length > 0)
            openDatabase(args[0], false, null, null, false);

        // Open last handled database file:
        else if (DisplaySettings.getInstance().getShowSummary()) {
            // LastLocalPath survives only when the previous run ended through exit, because
            // closeDatabase removes it on an ordinary close. The silent flag keeps a failed reopen
            // from showing an error dialog at startup.
            String path = (String)
                EnvironmentSettings.getInstance().getValue("LastLocalPath");
            if (path!= null)
                openDatabase(path, false, null, null, true);
        }

        // Display the frame:
        frame.show();
    }

    //-- System Actions:

    /**
     * Exits the application after asking to save changes if necessary.
     */
    public void exit() {
        // Any exception during the save prompt or the close is swallowed, so the process still
        // reaches System.exit.
        try {
            // With unsaved changes the user is asked first; Yes commits, No continues without
            // saving, and Cancel returns before anything is disposed.
            if (!hasChanges() || confirmSaveChanges()) {
                // The frame is disposed before the database is closed, so no view redraw uses the
                // session while it is being closed.
                frame.dispose();
                if (session != null) {
                    // Passing true skips a second save prompt and keeps LastLocalPath, so the next
                    // start can reopen the same file.
                    if (!closeDatabase(true))
                        return;
                }
            }
            else
                return;
        }
        catch (Exception e) {
            // Exit regardless of errors.
        }
        // Reached after a normal close or after a swallowed exception. A cancelled prompt has
        // already returned.
        System.exit(0);
    }

    /**
     * Closes the current database and opens a new one, set as a parameter.
     * @param path Database path.
     * @param readOnly Should the database be opened in read-only mode.
     * @param username The username to be used to connect to the database.
     * @param password The password to be used to connect to the database.
     * @param silent Opening attempt without displaying any error message.
     */
    public boolean openDatabase(String path, boolean readOnly, String username,
        String password, boolean silent) {

        // Close current database (if open) before opening a new one:
        if (session != null && !closeDatabase(false))
            return false;
        // Any Throwable from opening is caught below, so callers only see the boolean result.
        try {
            // Open session to the database:
            session = new Session(path, readOnly, username, password);

            // Set the database path:
            recordDatabasePath(path);

            // Returns true once the session exists and the path has been recorded. Callers such as
            // the delayed open in openLocalDatabase ignore the result.
            return true;
        }
        catch (Throwable e) {
            // The silent flag suppresses only the dialog. Cleanup and the view refresh still
            // happen.
            if (!silent) {
                // The path and the exception message are combined, so the user sees which file
                // failed. showErrorDialog also appends the stack trace to the error log.
                String message = "Error opening database file '" + path + "'\n" +
                    e.getMessage();
                showErrorDialog("Database Open Error", e, message, false);
            }
            // The session is non-null here only when the Session constructor succeeded and a later
            // step, such as recordDatabasePath, threw. In that case it is closed quietly rather
            // than left half open.
            if (session != null) {
                session.closeQuietly();
            }
            // Clearing the field keeps hasDatabase and the other availability getters false after
            // a failed open.
            session = null;
            // The views are refreshed so they reflect that no database is open.
            switchView(15);
            return false;
        }
    }

    /**
     * Saves the name of the database file location. Then synchronize the
     * application.
     */
    public void recordDatabasePath(String path) {
        // Remember last local path:
        EnvironmentSettings.getInstance().updateLastLocalPath(
            path, canSave());
        // Called only after canSave has been evaluated for the settings update above, so the
        // settings record uses the state of the new session.
        DisplaySettings.clearInstance();

        // Set the database path:
        this.databasePath = path;
        // Refreshes the frame now that both the session and the path are set.
        switchView(15);
    }

    /**
     * Closes current database.
     * @return False if operation was canceled.
     */
    public boolean closeDatabase(boolean skipConfirm) {
        // With no session there is nothing to close, and false is returned. exit calls this method
        // only when a session exists.
        if (session == null)
            return false;

        // Ask to save changes:
        if (skipConfirm || !hasChanges() || confirmSaveChanges()) {
            // Clear database information:
            session.closeQuietly();
            // Both fields are cleared together, so hasDatabase and getDatabasePath agree
            // afterwards.
            session = null;
            databasePath = null;
            // Clear selection:
            getDesktop().clearSelection();
            // Refresh views:
            switchView(15);
            // Forget last local path unless exiting:
            if (!skipConfirm) {
                // An explicit close forgets the file so the next start does not reopen it. The
                // settings are saved immediately so the removal persists.
                EnvironmentSettings.getInstance().removeValue("LastLocalPath");
                EnvironmentSettings.saveInstance();
            }
            // True means the database is closed. confirmSaveChanges may have committed pending
            // changes first.
            return true;
        }
        // Reached only when the user pressed Cancel in the save prompt, and the database stays
        // open.
        return false;
    }

    /**
     * Asks user to confirm saving changes into database file, if changes have
     * been made.
     * @return False if operation was canceled.
     */
    private boolean confirmSaveChanges() {
        // Yes commits, No returns true without committing, and Cancel returns false so the calling
        // close or exit aborts.
        int option = SwingUtil.showOptionDialog(getFrame(), "Save changes to database?",
            APP_TITLE, JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);

        // Cancel operation.
        if (option == JOptionPane.CANCEL_OPTION)
            return false;

        // Dump changes:
        if (option == JOptionPane.YES_OPTION)
            session.commit();
        // Any other answer, including No, lets the caller continue.
        return true;
    }

    /**
     * Refresh data and settings.
     */
    public void refreshDatabase() {
        // Only a JDODataStoreException is caught here, and it is reported as a dialog. Other
        // failures propagate to the caller.
        try {
            // The class loader is reloaded only when a database is open. The settings and cache
            // steps below run either way.
            if (session != null)
                session.reloadClassLoader();
            DisplaySettings.getInstance().refreshTabs();
            // The field indexer cache is cleared before the frame is redrawn, so the redraw does
            // not use field data cached before the reload.
            FieldIndexer.getInstance().clearCache();
            // loadClasses and saveDatabase also use this argument; the value passed here is the
            // same.
            frame.applyChanges(31);
        }
        catch (JDODataStoreException e) {
            // The error dialog shows the deepest cause and writes the stack trace to the log file.
            showError("Data Store Error", e);
        }
    }

    /**
     * Refresh current views.
     */
    public void switchView(int viewIndex) {
        // A data-store failure while redrawing closes the database without confirmation and
        // rethrows, so callers still see the exception.
        try {
            frame.applyChanges(viewIndex);
        }
        catch (JDODataStoreException e) {
            // Close the database and rethrow:
            closeDatabase(false);
            // The exception is rethrown only after the database has been closed.
            throw e;
        }
    }

    /**
     * Refreshes all the views according to the state of the application.
     */
    public void refreshViews() {
        // The frame check guards calls that arrive before construction has assigned the frame.
        if (frame != null) {
            // The cache is cleared first so the redrawn views read field data again.
            FieldIndexer.getInstance().clearCache();
            frame.refreshViews();
        }
    }

    /**
     * Schedule a future views refresh.
     */
    public static void scheduleRefresh() {
        // Refresh after a short delay:
        Timer timer = new Timer(50, new ActionListener() {
            // Swing timers fire on the event dispatch thread, so the refresh runs on the UI thread
            // even when scheduleRefresh is called from elsewhere.
            public void actionPerformed(ActionEvent event) {
                instance.refreshViews();
            }
        });
        // Runs once, 50 ms after the call. Each call creates its own timer, so several calls
        // produce several refreshes.
        timer.setRepeats(false);
        timer.start();
    }

    //-- Getters:

    /** @return The current session with the current database. */
    public Session getDatabaseSession() {
        return session;
    }

    /** @return The database file location or URL. */
    public String getDatabasePath() {
        return databasePath;
    }

    /** @return The clipboard to be used by the reference actions. */
    public Clipboard getReferenceClipboard() {
        return referenceClipboard;
    }

    public DesktopWindowManager getDesktop() {
        // The side panel is the desktop that holds the query frames. Clearing its selection is
        // part of closing or discarding a database.
        return frame.getSidePanel();
    }

    /** @return The status bar of the main frame. */
    public StatusLabel getToolbar() {
        return frame.getStatusBar();
    }

    //-- Getters for availability of operations:

    /** @return Is a database currently open. */
    public boolean hasDatabase() {
        return session != null;
    }

    /** @return Can the currently open database be saved into a new file. */
    public boolean canSave() {
        // True only when the session reports a store instance. This gates Save As, export and
        // import in accepts, and recordDatabasePath stores it with LastLocalPath.
        return session != null &&
            session.hasStoreInstance();
    }

    /** @return Is the currently open database new. */
    public boolean isNewDatabase() {
        // An optimistic session is treated as a new database. isExistingDatabase is exactly the
        // opposite whenever a session is open, and both are false without a session.
        return session != null &&
            session.isOptimistic();
    }

    /** @return Does the Explorer supports the remote connectivity API. */
    public boolean isServerSupported() {
        return true;
    }

    /** @return Is the currently open database an existing one. */
    public boolean isExistingDatabase() {
        return session != null &&
            !session.isOptimistic();
    }

    /** @return Do unsaved changes exist in the currently open database. */
    public boolean hasChanges() {
        // Drives the enabling of Save and Discard, the save prompts in exit and closeDatabase, and
        // the warnings before rebuild and garbage-collection tools.
        return session != null &&
            session.getObjectManager().isDirty();
    }

    /** @return Is there no background actions currently running. */
    public boolean canRunTool() {
        // Tools may run only when a session is open and its object manager is not busy.
        return session != null &&
            !session.getObjectManager().isBusy();
    }

    /** Display standard not supported error dialog. */
    public void showNotSupported() {
        JOptionPane.showMessageDialog(getFrame(),
            "Operation is not supported by this ObjectDB edition",
            "Not Supported", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The thread is handed to the frame, which displays it. Other starters in this class do the
     * same after obtaining a ToolThread.
     */
    public void runTool(ToolThread thread) {
        frame.showThread(thread);
    }

    /**
     * Display an error dialog box including full information about the
     * exception.
     */
    public static void showError(String title, Throwable error) {
        // Look for nested cause:
        Throwable nestedError = error;
        // Follows getCause to the end of the chain, so for a wrapper around a wrapper around an
        // IOException, the IOException and its message are shown.
        while (nestedError.getCause() != null)
            nestedError = nestedError.getCause();
        // Replace displayed error if different:
        if (nestedError != error)
            error = nestedError;
        // Passes true for log. showErrorDialog writes to the log file whatever the flag says.
        showErrorDialog(title, error, error.getMessage(), true);
    }

    public static void showErrorDialog(String title, Throwable error,
        String message, boolean log) {
        // Use main frame if available:
        ExplorerFrame parent = null;
        // Without a running window the dialog has no parent frame, so errors can be reported even
        // before construction finishes.
        if (instance != null)
            parent = instance.getFrame();
        // Modal, so the log entry below is written after the user dismisses the dialog.
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
        ExplorerWindow.logError(error);
    }

    public boolean discardDatabase() {
        // Unlike closeDatabase, the session is dropped without closeQuietly, without a save prompt
        // and without touching LastLocalPath.
        if (session != null) {
            session = null;
            databasePath = null;
            getDesktop().clearSelection();
            // Refreshes the views so they match the now empty state. The return value tells the
            // caller whether anything was open.
            switchView(15);
            return true;
        }
        return false;
    }

    /**
     * Append error message to log file with date and time.
     */
    public static void logError(Throwable error) {
        // Opening with append true adds to objectdb-explorer.err in the working directory instead
        // of overwriting it.
        try {
            // Append error to "objectdb-explorer.err" file:
            PrintWriter out = new PrintWriter(new FileWriter("objectdb-explorer.err", true));
            // The inner finally closes the writer even if printing the stack trace throws.
            try {
                out.println();
                // Each entry starts with a blank line and a timestamp header, followed by the full
                // stack trace.
                out.println("On " + new Date() + ":");
                error.printStackTrace(out);
            }
            finally {
                out.close();
            }
        }
        catch (Throwable e) {
            // Avoid nested exception and dumps.
        }
    }

    /**
     * @return The main frame, or null if the application is not running.
     */
    public static ExplorerFrame getFrame() {
        // Returns null before the constructor has run. Callers such as showErrorDialog handle that
        // case by passing a null dialog parent.
        if (instance != null)
            return instance.frame;
        return null;
    }

    //-- FocusListener responsible for current view:

    public void addFocusListeners(Component component, boolean recursive) {
        // Registers this window on the component. In recursive mode it also registers on every
        // descendant that exists now; components added later are not covered.
        component.addFocusListener(this);
        if (recursive &&
            component instanceof Container) {
            Component[] children = ((Container)component).getComponents();
            // Children are visited from last to first; the order has no effect on the result.
            int i = children.length;
            while (i-- > 0)
                addFocusListeners(children[i], true);
        }
    }

    /**
     * Traces the component associated with the focus to the nearest enclosing
     * ObjectView.
     * @see java.awt.event.FocusListener#focusGained(FocusEvent)
     */
    public void focusGained(FocusEvent event) {
        // Ignore message if waiting for replacement:
        if (savedFocusOwner != null)
            return;

        // The source check keeps the cast below from failing on a non-component source.
        Object source = event.getSource();
        if (!(source instanceof Component))
            return;

        // Focus outside the desktop panel clears the desktop selection, so desktop commands no
        // longer act on an item the user has left.
        Component child = (Component)source;

        // Deselect if focused out of desktop:
        if (!getDesktop().isAncestorOf(child))
            getDesktop().clearSelection();

        // Look for nearest ObjectView
        while (child != null &&
            !(child instanceof ActionSource)) {
            // Walks up the parent chain to the nearest ActionSource. If no ancestor implements it,
            // child ends as null and the active view is cleared.
            child = child.getParent();
        }
        // Reached with null when the focused component has no ActionSource ancestor, which
        // disables the view commands in accepts.
        setActiveView((ActionSource)child);
    }

    public void setActiveView(ActionSource view) {
        // The calls happen only on a real change, so repeated focus events inside one view trigger
        // nothing.
        if (view != activeView) {
            // The outgoing view is notified before the field is overwritten, while it can still be
            // reached.
            if (activeView != null) {
                activeView.refreshState();
            }
            activeView = view;
            if (activeView != null) {
                // Called on the new view right after it becomes active.
                activeView.disposeAction();
            }
        }
    }

    public void focusLost(FocusEvent event) {
        // Ignored
    }

    public ActionSource getActiveView() {
        return activeView;
    }

    /**
     * Clears the view directly, without calling any method on the old view as setActiveView does.
     */
    public void clearActiveView() {
        activeView = null;
    }

    /**
     * Saves the frame's current focus owner. Until restoreFocus runs, focusGained ignores all
     * events.
     */
    public void saveFocusOwner() {
        setFocusOwner(getFrame().getFocusOwner());
    }

    public void setFocusOwner(Component owner) {
        savedFocusOwner = owner;
    }

    /**
     * Requesting focus first and then clearing the field restores the saved component. Focus
     * events that arrive after the field is cleared are tracked normally again.
     */
    public void restoreFocus() {
        if (savedFocusOwner != null) {
            savedFocusOwner.requestFocus();
            savedFocusOwner = null;
        }
    }

    public void showPopup(final AppMenu menu, final Point point) {
        // The point is in screen coordinates and is changed in place, so the caller's Point object
        // ends up holding frame coordinates.
        Dimension desktopSize = getFrame().getToolkit().getScreenSize();
        // If the popup would pass the right edge it opens leftward. With a 1920-pixel screen, a
        // 200-pixel popup and x = 1800, 2000 exceeds 1920, so x becomes 1600.
        Dimension popupSize = menu.getPopupMenu().getPreferredSize();
        // Keep the popup on screen if possible:
        if (point.x + popupSize.width > desktopSize.width)
            point.x -= popupSize.width;
        // Vertically the popup must also fit above a margin of 42 pixels at the bottom of the
        // screen; otherwise it is moved up by its own height.
        if (point.y + popupSize.height > desktopSize.height - 42)
            point.y -= popupSize.height;

        // Convert to a point of the frame:
        final ExplorerFrame ownerFrame = getFrame();
        // Popup coordinates are relative to the owner frame, so the screen point is converted
        // before use.
        SwingUtilities.convertPointFromScreen(point, ownerFrame);

        // Display the popup menu:
        openPopupMenu = menu;

        // Update content and show
        SwingUtilities.invokeLater(new Runnable() {
            // Runs after the current event has been handled, so the items are updated against the
            // current state just before the menu is shown.
            public void run() {
                menu.updateItems();
                menu.getPopupMenu().show(ownerFrame, point.x, point.y);
            }});
    }

    public void hidePopup() {
        // The field is cleared at once, and the captured local keeps the menu reachable for the
        // delayed hide.
        if (openPopupMenu != null) {
            final AppMenu menu = openPopupMenu;
            openPopupMenu = null;

            // Hide after a delay:
            Timer timer = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Runs 500 ms after hidePopup, on the event dispatch thread. A menu reopened
                    // within that time is still hidden by this timer.
                    menu.getPopupMenu().setVisible(false);
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    public AppMenu getViewerMenu() {
        // Built once on first request. Later calls return the same menu with the same action
        // order.
        if (viewerMenu == null) {
            viewerMenu = new AppMenu("Viewer", 0, null);
            viewerMenu.addAction(focusSelectionAction);
            viewerMenu.addAction(openBrowserWindowAction);
            viewerMenu.addAction(openTableWindowAction);
            viewerMenu.addSeparator();
            viewerMenu.addAction(createRootAction);
            viewerMenu.addAction(editMultiLineAction);
            viewerMenu.addAction(setReferenceAction);
            viewerMenu.addAction(addToAction);
            viewerMenu.addSeparator();
            viewerMenu.addAction(cutAction);
            viewerMenu.addAction(copyAction);
            viewerMenu.addAction(pasteAction);
            viewerMenu.addAction(deleteAction);
            viewerMenu.addSeparator();
            viewerMenu.addAction(setViewAction);
        }
        return viewerMenu;
    }

    /** Opens a new view query for the set of delegates. */
    public void showObjects(final Delegate[] delegates, int mode) {
        // Check for multiple selection:
        Object value;
        String label;
        // Any count other than one, including zero, builds an object array and opens it as
        // Selected Objects. With zero delegates the array is empty.
        if (delegates.length != 1) {
            Object[] objects = new Object[delegates.length];
            // Copies each delegate's value into the same index, walking from the end to the start.
            for (int i = delegates.length; i-- > 0;)
                objects[i] = delegates[i].getValue();
            value = objects;
            label = "Selected Objects";
        }
        else {
            Delegate delegate = delegates[0];
            // Check if extent is referenced:
            if (delegate instanceof ExtentField) {
                // A single ExtentField opens the extent of its class instead of the field's value.
                // Its type is cast to UserClassMeta.
                openExtentView((UserClassMeta)delegate.getType(), mode);
                return;
            }
            else {
                value = delegate.getValue();
                label = delegate.getLabel();
            }
        }
        // No query is attached, so the QueryFrame receives null.
        openView(value, label, mode, null);
    }

    /** Opens a new view window for the given object or tree array. */
    public void openView(Object value, String title, int dataMode, final Query query) {
        JComponent component = null;
        // isTableMode decides: mode 1 gives a table, mode 2 a tree, and any other mode follows the
        // display settings.
        if (isTableMode(dataMode))
            component = new ObjectTable(value, title);
        else
            component = new ObjectTree(value, title);
        // The QueryFrame places itself on the desktop, so the new object is not stored here. The
        // query may be null.
        new QueryFrame(getDesktop(), query, component);
    }

    /** Opens separate views for each root. */
    public void openRootViews(Object[] roots, int dataMode) {
        // Sized for every root, but filled from index 0 only with the views that were built.
        // Because roots are walked from the end, frames[0] holds the view of the last root.
        final QueryFrame[] frames = new QueryFrame[roots.length];
        int validRootsCount = 0;
        int i = roots.length;
        while (i-- > 0) {
            // A root whose view cannot be built is reported and skipped, and the loop goes on to
            // the remaining roots.
            try {
                JComponent component = null;
                if (isTableMode(dataMode))
                    component = new ObjectTable((String)roots[i]);
                else
                    component = new ObjectTree((String)roots[i]);
                // The counter advances only after the frame is built. With three roots where the
                // middle one fails, frames holds the views of roots 2 and 0 followed by a null,
                // and the count is 2.
                frames[validRootsCount++] = new QueryFrame(getDesktop(), null, component);
            }
            catch (Throwable e) {
                showError("Root View Error", e);
            }
        }

        // Arrange all views of the valid roots:
        if (validRootsCount > 1)
            getDesktop().tileFrames(frames, true);
    }

    /** Opens a new view window for the extent of the given class. */
    public  void openExtentView(final UserClassMeta extent, int dataMode) {
        // Any failure while building the view is shown as an Extent View Error instead of
        // propagating.
        try {
            String title = "Extent of " + extent.toString();
            JComponent component = null;
            if (isTableMode(dataMode))
                component = new ObjectTable(extent, title);
            else
                component = new ObjectTree(extent, title);
            new QueryFrame(getDesktop(), null, component);
        }
        catch (Throwable e) {
            showError("Extent View Error", e);
        }
    }

    public Object getRootObject(String variableName) {
        // The variable name is encoded through the display settings before it is used as an object
        // id.
        final String initializer = DisplaySettings.getInstance().encode(variableName);

        // Uses the static instance and the current session, so it works only while a database is
        // open.
        return ExplorerWindow.instance.getDatabaseSession().getObjectManager().getObjectById(
            initializer, true);
    }

    private static boolean isTableMode(int dataMode) {
        // Mode 1 forces a table and mode 2 a tree. Any other value uses the wrap-text display
        // setting, which here selects a table when true.
        switch (dataMode) {
        case 1:
            return true;
        case 2:
            return false;
        default:
            return DisplaySettings.getInstance().getWrapText();
        }
    }

    //-- Main Actions:

    /**
     * Creates a dialog for opening a database file.
     */
    public void openLocalDatabase() {
        // Create the file choose page:
        final FileChooserDialog fileChooser = new FileChooserDialog(getFrame(), true);
        // The dialog is set to local files with the .odb filter and a read-only option, whose
        // state is read later through isReadOnly.
        fileChooser.setTitle("Open Local Database");
        fileChooser.setFileManager(new LocalFileSystem());
        fileChooser.setDirectory("local-selected-path");
        fileChooser.addFilter(FileChooserDialog.odbFilter());
        fileChooser.showReadOnly();
        fileChooser.show();

        // Schedule open after choosing path:
        Timer timer = new Timer(50, new ActionListener() {
            // The timer reads the selection 50 ms after show returns, so the database opens in a
            // later event rather than inside the dialog call.
            public void actionPerformed(ActionEvent event) {
                String selectedPath = fileChooser.getSelectedPath();
                // A null path means nothing was chosen, so nothing is opened.
                if (selectedPath != null)
                    openDatabase(selectedPath, fileChooser.isReadOnly(), null, null,
                        false);
            }
        });
        // Runs once; the open is not repeated.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Opens an existing remote database on the defined server.
     */
    public void openRemoteDatabase() {
        if (isServerSupported()) {
            // The second constructor argument is true, as for the other dialogs in this class. The
            // dialog handles the connection itself.
            OpenRemoteDialog dialog = new OpenRemoteDialog(frame, true);
            dialog.show();
        }
        else
            showNotSupported();
    }

    /**
     * Closes the database.
     * @param source The current session.
     */
    public void onClose(Session source) {
        // Close database:
        closeDatabase(false);
    }

    /**
     * Handles database save operation in local databases.
     * @param source The current session.
     */
    public void saveDatabase(Session source) {
        // Commits the transaction and then resets the object manager's change tracking, so
        // hasChanges turns false and Save is disabled again.
        if (source != null) {
            try {
                source.commit();
                source.getObjectManager().resetChanges();
            }
            catch (Throwable e) {
                // A failed commit is reported. The views are still refreshed below.
                showError("Save Error", e);
            }
            switchView(31);
        }
    }

    /**
     * Opens a save local database dialog for selecting a new database file.
     */
    public void saveDatabaseAs(Session session) {
        // The parameter hides the field of the same name. A null session, or one without a store
        // instance, makes Save As do nothing, which matches canSave.
        if (session == null || !session.hasStoreInstance())
            return;

        // Create the file choose page:
        FileChooserDialog fileChooser = new FileChooserDialog(getFrame(), true);
        fileChooser.setTitle("Save Database As");
        fileChooser.setFileManager(new LocalFileSystem());
        fileChooser.setDirectory("local-selected-path");
        fileChooser.addFilter(FileChooserDialog.odbFilter());
        fileChooser.setOpenLabel("Save");
        // The selected path is read right after show returns. A null path, meaning nothing was
        // chosen, skips the copy.
        fileChooser.show();

        String path = fileChooser.getSelectedPath();
        if (path != null) {
            writeDatabaseCopy(session, path);
        }
    }

    public boolean writeDatabaseCopy(Session source, String path) {
        // Verify if path exists and display an alert message:
        File newFile = new File(path);
        // An existing target needs an explicit Yes. Any other answer returns false and writes
        // nothing.
        if (newFile.exists()) {
            int option = SwingUtil.showOptionDialog(instance.getFrame(),
                "File '" + newFile.getName() + "' already exists\n" +
                "Replace existing file?", "Save Database As", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        try {
            // The session configuration is cast to ObjectSession to get the current file name and
            // backup.
            ObjectSession session = (ObjectSession)source.getConfig();
            // Current database file name:
            String originalPath = session.getName();

            // The file is copied only when the target differs from the current database path, so
            // saving onto the open file skips the copy and goes straight to the backup.
            if (!databasePath.equals(newFile.getAbsolutePath()))
                SupportUtils.copyFile(originalPath, path);

            // Writes the backup to the new path and then commits pending changes, so the file
            // reflects the saved state.
            session.backup(path);

            source.commit();

            // Set the database path:
            recordDatabasePath(path);
            switchView(31);

            return true;
        }
        catch (IOException e) {
            // Only IOException is caught and reported. Other exceptions from the copy, backup or
            // commit propagate to handle.
            showError("Save As Error", e);
        }
        return false;
    }

    public void discardChanges(Session source) {
        // Pending store work is discarded before the transaction is aborted. The cleared display
        // settings and a full refreshDatabase then rebuild the views from the rolled-back state.
        if (source != null) {
            source.getStore().discardPending();
            source.abort();
            DisplaySettings.clearInstance();
            refreshDatabase();
        }
    }

    /**
     * Opens a file chooser for choosing persistent classes and loads them.
     */
    public void loadClasses() {
        // Multi-select is enabled, so getSelectedFiles may return several paths. Null means the
        // user cancelled.
        FileChooserDialog fileChooser = new FileChooserDialog(getFrame(), true);
        fileChooser.setTitle("Class Loading");
        fileChooser.setFileManager(new LocalFileSystem());
        fileChooser.setDirectory("local-selected-path");
        fileChooser.addFilter(FileChooserDialog.classFilter());
        fileChooser.setOpenLabel("Load");
        fileChooser.setMultiSelect();
        fileChooser.show();

        String[] paths = fileChooser.getSelectedFiles();
        if (paths == null)
            return;

        try {
            File[] classFiles = new File[paths.length];
            // Every path is checked before anything is enhanced. The first missing file shows an
            // error and stops, so a partial list is never loaded.
            for (int i = 0; i < paths.length; i++) {
                classFiles[i] = new File(paths[i]);
                if (!classFiles[i].exists()) {
                    JOptionPane.showMessageDialog(getFrame(),
                        "Class file '" + paths[i] + "' cannot be found.",
                        "Class Upload Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // The enhancer runs in strict mode with output checks skipped over the selected files.
            // Its class registry then supplies the URLs to add and the class names to preload.
            Enhancer enhancer = new Enhancer();
            enhancer.setSkipOutputChecks(true);
            enhancer.setStrictMode(true);
            enhancer.enhance(null, Arrays.asList(classFiles), false);
            URL[] classUrls = enhancer.getClassRegistry().getURLs();
            String[] classNames = enhancer.getClassRegistry().getClassNames();
            DisplaySettings settings = DisplaySettings.getInstance();
            // Add new class URLs to the front of the class path:
            List classPathUrls = settings.getClassPathUrls();
            // URLs go to the front of the class path, walking backward so their order is kept.
            // With new URLs [A, B] and an existing [C], inserting B gives [B, C] and then A gives
            // [A, B, C]. URLs already present are skipped.
            int i = classUrls.length;
            while (i-- > 0) {
                if (!classPathUrls.contains(classUrls[i]))
                    classPathUrls.add(0, classUrls[i]);
            }
            // The updated class path is saved before the class loader is reloaded.
            settings.setClassPathUrls(classPathUrls);
            DisplaySettings.saveInstance();

            // Register the new classes:
            session.reloadClassLoader();
            // Preloading the enhanced class names after the reload registers them with the store.
            // The remaining steps repeat refreshDatabase: tabs, field cache, redraw.
            session.getStore().preloadClasses(classNames);

            settings.refreshTabs();
            FieldIndexer.getInstance().clearCache();
            frame.applyChanges(31);
        }
        catch (Throwable e) {
            // Any failure in enhancing, saving settings or reloading is reported as a Class Upload
            // Error. The class-path settings may already be saved at that point.
            showError("Class Upload Error", e);
        }
    }

    /**
     * Exports database content into an XML file.
     */
    public void exportXml() {
        FileChooserDialog fileChooser = new FileChooserDialog(getFrame(), true);
        fileChooser.setTitle("Export to XML");
        fileChooser.setFileManager(new LocalFileSystem());
        fileChooser.setDirectory("local-selected-path");
        fileChooser.addFilter(FileChooserDialog.xmlFilter());
        fileChooser.setOpenLabel("Export");
        fileChooser.show();

        // A null path means nothing was chosen and no export starts. Otherwise the export runs as
        // a thread that the frame displays.
        String path = fileChooser.getSelectedPath();
        if (path != null)
            frame.showThread(Utilities.startExport(session.getPersistenceManager(), path));
    }


    /**
     * Imports objects from an XML file (not supported).
     */
    public void importXml() {
        showNotSupported();
    }

    /**
     * Asks the user to save or discard changes first, if the database has
     * unsaved changes.
     */
    public boolean confirmNoChanges() {
        // Only informs the user; no choice is offered, and false makes handle skip refresh, class
        // loading, export and import.
        if (hasChanges()) {
            JOptionPane.showMessageDialog(getFrame(),
                "Please save or discard changes to the database.");
            return false;
        }
        return true;
    }

    /**
     * Opens a dialog for defining a new database root.
     */
    public void createRoot(Session source) {
        if (source != null) {
            Delegate delegate = null;
            // The single selection of the active view becomes the initial value of the dialog. A
            // delegate whose hasValue(true) is false is dropped, so the dialog opens empty.
            ActionSource activeView = getActiveView();
            if (activeView != null)
                delegate = activeView.getAction().getSingleSelection();
            // Ignore delegates without a value:
            if (delegate != null && !delegate.hasValue(true))
                delegate = null;
            // Mode 0 is passed here and mode 1 in constructObjects. The dialog handles the rest.
            new EditDialog(frame, 0, delegate, null).show();
        }
    }

    /**
     * Opens a dialog for constructing new persistent objects.
     */
    public void constructObjects(Session source) {
        if (source != null)
            new EditDialog(frame, 1, null, null).show();
    }

    /**
     * Starts a local ObjectDB server.
     */
    public void startServer() throws IOException {
        // Unsupported editions get the standard notice and no server is started.
        if (!isServerSupported()) {
            showNotSupported();
            return;
        }

        DisplaySettings settings = DisplaySettings.getInstance();
        // A non-blank configured source path is used as it is. Only a blank or missing one
        // triggers the search and the prompt below.
        String path = settings.getSourcePath();
        // Locate or ask for the server configuration:
        if (path == null ||
            path.trim().length() == 0) {
            // The two fixed locations are tried in order, and the first existing file wins. Its
            // canonical path may throw IOException, which this method declares.
            File file = SupportUtils.firstExistingFile(new String[] {
                "/server/server.xml",
                "/server/default.xml",
            });
            if (file != null)
                path = file.getCanonicalPath();
            else {
                // With no file found, the user picks a server configuration file in a confirmation
                // dialog. Any answer but OK returns without starting a server or saving a path.
                PathPicker picker = new PathPicker();
                picker.setLabelText("Server XML Configuration:");
                picker.setFilter(FileChooserDialog.xmlFilter());
                if (!(JOptionPane.showConfirmDialog(getFrame(), picker,
                    "Local Server Configuration", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)) {
                    return;
                }
                path = picker.getPath();
            }
            // Save selected path:
            settings.setSourcePath(path);
            DisplaySettings.saveInstance();
        }

        // The server runs as a thread that the frame displays.
        frame.showThread(DbServer.open(path));
    }

    /**
     * Server administration (not supported).
     */
    public void administerServer() {
        showNotSupported();
    }

    /**
     * Sets user details in server configuration (not supported).
     */
    public void setUserSetting() {
        showNotSupported();
    }

    /**
     * Opens a dialog used to uploading objectdb to a remote server.
     */
    public void uploadToServer() {
        if (isServerSupported()) {
            // The third argument is true for upload here and false in downloadFromServer.
            // Otherwise the two methods are identical.
            TransferDialog dialog = new TransferDialog(frame, true, true);
            dialog.show();
        }
        else
            showNotSupported();
    }

    /**
     * Opens a dialog used to downloading objectdb from a remote server.
     */
    public void downloadFromServer() {
        if (isServerSupported()) {
            TransferDialog dialog = new TransferDialog(frame, true, false);
            dialog.show();
        }
        else
            showNotSupported();
    }

    /**
     * Starts rebuilding of all the class extents.
     */
    public void rebuildAllExtents() {
        // Passing null as the type rebuilds every extent. Unlike the single-class rebuild, no
        // unsaved-changes warning is shown first.
        frame.showThread(Utilities.startExtentBuilder(
            session.getPersistenceManager(), null));
    }

    /**
     * Starts rebuilding of given class extent.
     */
    public void rebuildExtent(String type) {
        // Warn changes made:
        if (hasChanges()) {
            // With unsaved changes only Yes proceeds; No and Cancel both abort the rebuild.
            int option = JOptionPane.showConfirmDialog(getFrame(),
                "Database has been modified since last save.\n" +
                "Run Extent Builder anyway?",
                "Extent Builder", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.YES_OPTION)
                return;
        }
        // Runs the extent builder for the given class type as a thread shown in the frame.
        frame.showThread(Utilities.startExtentBuilder(
            session.getPersistenceManager(), type));
    }


    /**
     * Starts rebuilding of the given indexes.
     */
    public void rebuildIndexes(String type, String name) {
        // Warn changes made:
        if (hasChanges()) {
            // Same warning rule as rebuildExtent: only Yes starts the builder while changes are
            // unsaved.
            int option = JOptionPane.showConfirmDialog(getFrame(),
                "Database has been modified since last save.\n" +
                "Run Index Builder anyway?",
                "Index Builder", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.YES_OPTION)
                return;
        }
        // handle passes null for both type and name to rebuild all indexes.
        frame.showThread(Utilities.startIndexBuilder(
            session.getPersistenceManager(), type, name));
    }

    /**
     * Starts GC.
     */
    public void startGarbageCollector() {
        // Warn changes made:
        if (hasChanges()) {
            // The collector starts only with no unsaved changes or after an explicit Yes.
            int option = JOptionPane.showConfirmDialog(getFrame(),
                "Database has been modified since last save.\n" +
                "Run GC anyway?",
                "Garbage Collector", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (option != JOptionPane.YES_OPTION)
                return;
        }
        // The result of startGarbageCollector is cast to ToolThread so a finish callback can be
        // attached.
        ToolThread thread = (ToolThread)Utilities.startGarbageCollector(
            session.getPersistenceManager());
        frame.showThread(thread);
        // Add task to refresh after operation ended:
        thread.invokeOnFinish(new Runnable() {
            // Runs when the collector thread finishes, so the views are refreshed after objects
            // may have been removed.
            public void run() {
                switchView(1);
            }
        });
    }

    /**
     * Opens the options dialog.
     */
    public void showOptions() {
        // The second argument is true, as for the other dialogs in this class.
        new OptionsDialog(frame, true).show();
    }

    //-- ObjectHandler:

    public void handle(CommandAction command) throws Exception {

        // Main Actions:
        if (command == openLocalAction)
            openLocalDatabase();
        else if (command == openRemoteAction)
            openRemoteDatabase();
        else if (command == closeAction)
            onClose(getDatabaseSession());
        else if (command == saveChangesAction)
            saveDatabase(getDatabaseSession());
        else if (command == saveAsAction)
            saveDatabaseAs(getDatabaseSession());
        else if (command == discardChangesAction)
            discardChanges(getDatabaseSession());
        else if (command == refreshDataAction) {
            // Refresh, class loading, export and import all require no unsaved changes; otherwise
            // they are skipped after the notice.
            if (confirmNoChanges())
                refreshDatabase();
        }
        else if (command == loadClassesAction) {
            if (confirmNoChanges())
                loadClasses();
        }
        else if (command == exportXmlAction) {
            if (confirmNoChanges())
                exportXml();
        }
        else if (command == importXmlAction) {
            if (confirmNoChanges())
                importXml();
        }
        else if (command == exitAction)
            exit();
        else if (command == constructObjectsAction)
            constructObjects(getDatabaseSession());
        else if (command == createRootAction)
            createRoot(getDatabaseSession());
        else if (command == startServerAction)
            startServer();
        else if (command == serverAdminAction)
            administerServer();
        else if (command == userSettingAction)
            setUserSetting();
        else if (command == uploadToServerAction)
            uploadToServer();
        else if (command == downloadFromServerAction)
            downloadFromServer();
        else if (command == rebuildAllExtentsAction) {
            // Only Rebuild All Extents skips the unsaved-changes warning; Rebuild All Indexes and
            // the collector both show it.
            rebuildAllExtents();
        }
        else if (command == rebuildAllIndexesAction) {
            rebuildIndexes(null, null);
        }
        else if (command == startGarbageCollectorAction) {
            startGarbageCollector();
        }
        else if (command == optionsAction)
            showOptions();

        // Handle option:
        if (command == aboutAction)
            new AboutDialog(frame, "ObjectDB Database Explorer").show();
        // Handle other actions on delegate:
        else if (activeView != null)
            handleObjectAction(command, activeView.getAction());
    }

    /**
     * Forwards a view command to the matching method of the active view's ObjectAction. Commands
     * it does not list fall through every branch and do nothing, which is what happens to main
     * actions that handle also passes here.
     */
    private void handleObjectAction(CommandAction command, ObjectAction handler)
        throws Exception {
        // Table actions:
        if (command == cutAction)
            handler.cut();
        else if (command == copyAction)
            handler.copy();
        else if (command == pasteAction)
            handler.paste();
        else if (command == deleteAction)
            handler.delete();
        else if (command == renameAction)
            handler.onDeselected();
        else if (command == editMultiLineAction)
            handler.onClose();
        else if (command == setReferenceAction)
            handler.showProperties();
        else if (command == addToAction)
            handler.refresh();
        else if (command == moveToTopAction)
            handler.move(1);
        else if (command == moveBackwardAction)
            handler.move(2);
        else if (command == moveForwardAction)
            handler.move(3);
        else if (command == moveToBottomAction)
            handler.move(4);
        else if (command == moveToPositionAction)
            handler.move(5);
        // Checked outside the chain above. After the handler call the frame views are switched
        // with 0.
        if (command == stopThreadAction) {
            handler.onRefresh();
            instance.switchView(0);
        }
        // Browser actions:
        if (command == focusSelectionAction)
            handler.onDispose();
        else if (command == openBrowserWindowAction)
            handler.changeOrder(2);
        else if (command == openTableWindowAction)
            handler.changeOrder(1);
        else if (command == setViewAction)
            handler.showDetailsDialog();
        else if (command == rebuildClassExtentAction)
            handler.onUpdate();
        else if (command == rebuildClassIndexesAction)
            handler.onFocus();
        else if (command == rebuildFieldIndexAction)
            handler.onRelease();
    }

    /**
     * The first branch that matches decides. Commands not listed,
     * such as open, exit, options and about, are always enabled. View commands are disabled while
     * no ObjectView holds focus.
     */
    public boolean accepts(CommandAction command) {
        // Without an active view the handler stays null, and every view command below that depends
        // on it reports disabled.
        ObjectAction handler = null;
        if (activeView != null)
            handler = activeView.getAction();

        // Main Actions:
        if (command == closeAction || command == refreshDataAction || command == loadClassesAction)
            return hasDatabase();
        else if (command == saveChangesAction || command == discardChangesAction)
            return hasChanges();
        else if (command == saveAsAction || command == exportXmlAction ||
            command == importXmlAction)
            return canSave();
        else if (command == cutAction)
            return handler != null && handler.canMoveSelection();
        else if (command == copyAction)
            return handler != null && handler.canCopy();
        else if (command == pasteAction)
            return handler != null && handler.canPasteHere();
        else if (command == deleteAction)
            return handler != null && handler.canDelete();
        else if (command == renameAction)
            return handler != null && handler.canRefresh();
        else if (command == editMultiLineAction)
            return handler != null && handler.canEditObject();
        else if (command == setReferenceAction)
            return handler != null && handler.canShowDetails();
        else if (command == createRootAction || command == constructObjectsAction)
            return isExistingDatabase();
        else if (command == addToAction)
            return handler != null && handler.canExpand();
        else if (command == moveToTopAction)
            return handler != null && handler.canMove(1);
        else if (command == moveBackwardAction)
            return handler != null && handler.canMove(2);
        else if (command == moveForwardAction)
            return handler != null && handler.canMove(3);
        else if (command == moveToBottomAction)
            return handler != null && handler.canMove(4);
        else if (command == moveToPositionAction)
            return handler != null && handler.canMove(5);
        else if (command == rebuildAllExtentsAction ||
            command == rebuildAllIndexesAction ||
            command == startGarbageCollectorAction)
            return isExistingDatabase();
        else if (command == rebuildClassExtentAction ||
            command == rebuildClassIndexesAction ||
            command == rebuildFieldIndexAction)
            return isExistingDatabase();
        else if (command == stopThreadAction)
            return handler != null && handler.canInsert();
        else if (command == focusSelectionAction)
            return handler != null && handler.isSelectionValid();
        else if (command == openBrowserWindowAction || command == openTableWindowAction)
            return handler != null && handler.canRemoveAll();
        else if (command == setViewAction)
            return handler != null;
        else if (command == rebuildClassExtentAction)
            return handler != null && handler.canRemoveAll();
        else
            return true;
    }

}
