package com.fenvedex.ui;

import com.fenvedex.Utilities;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * A panel that displays the application's connection's bookmarks list.
 */
@SuppressWarnings("serial")
public final class BookmarksPanel extends BasePanel {

    private final JList bookmarkList = new JList();

    public BookmarksPanel(ExplorerApp app) {
        super(app);

        // Build the user interface
        addTitledComponent("Bookmarks", bookmarkList);

        bookmarkList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Customize the JList cell renderer to show a cell as selected
        // only when it is both selected and focused
        bookmarkList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {

                // A selected cell is highlighted only while it has focus. The same flag is passed
                // for both selection and focus, so highlight and focus border appear together.
                isSelected &= cellHasFocus;

                return super.getListCellRendererComponent(
                        list, value, index, isSelected, isSelected);
            }
        });

        // Create and set the panel's popup menu
        CommandPopupMenu menu = new CommandPopupMenu("", 0);
        menu.addCommand(Command.WINDOW_TREE);
        menu.addCommand(Command.WINDOW_TABLE);
        menu.addSeparator();
        menu.addCommandLabeled(Command.EDIT_RENAME, "Rename Root...");
        menu.addCommandLabeled(Command.EDIT_DELETE, "Delete Root");
        addPopupMenu(bookmarkList, menu);

        // Add useful listeners
        bookmarkList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ev) {

                // Counts of two or more both qualify, so a triple click also opens a window.
                if (ev.getClickCount() >= 2) {

                    // On double click open a new window with selected root
                    runCommand(Command.WINDOW_FOCUS);
                }
            }
        });

        bookmarkList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ev) {

                if (ev.getKeyCode() == KeyEvent.VK_ENTER) {

                    // On ENTER open a new window with selected root
                    runCommand(Command.WINDOW_FOCUS);
                }
            }
        });

        // Register this panel with the application's event router
        app.getEventRouter().register(this, true);
    }


    @Override
    public void reload() {

        // Apply specific cards style on the roots list
        StyleSet styleSet = ExplorerConfig.getSessionSettings();

        ViewStyle style = styleSet.getCardsStyle();
        style.applyToComponent(bookmarkList);
        SwingHelper.setFontRecursive(this, style.getFont());

        // Set list cell height depending on font size
        bookmarkList.setFixedCellHeight(styleSet.getRowHeight() + 2);

        // Force update
        repaint();
    }


    @Override
    public void setVisibleTabs(Set<Code> codes) {

        // The list is rebuilt only when bookmarks are among the updated codes. Otherwise the
        // current model stays.
        if (codes.contains(Code.BOOKMARKS)) {

            // Initialize the bookmarks list
            DefaultListModel model = new DefaultListModel();

            // Show the connection's bookmarks names
            String[] names = app.getConnections().getDatabase().getBookmarkNames();

            // Display bookmark names encoded by the configuration settings
            Settings settings = ExplorerConfig.getSettings();            
            for (String bk : names) {
                // The list holds encoded names, which is why lookupBookmark decodes a name before
                // use.
                model.addElement(settings.encodeString(bk));
            }

            bookmarkList.setModel(model);
        }
    }


    @Override
    public boolean execute(Command cmd) throws Exception {

        // Delegate command-specific execution
       switch (cmd) {
            // Repainting drops the highlight, since the renderer shows selection only with focus.
            case LOST_FOCUS: repaint(); break;
            case WINDOW_TREE:
            // These go through runCommand, which checks canExecute first.
            case WINDOW_TABLE: runCommand(cmd); break;
            case EDIT_DELETE: deleteBookmark(); break;
            case EDIT_RENAME: renameBookmark(); break;
            default: return false;
        }

        return true;
    }



    @Override
    public boolean canExecute(Command cmd) {

        // Delegate command-specific "canExecute" method
        switch (cmd) {
            case WINDOW_TREE:
            case WINDOW_TABLE:
            // WINDOW_FOCUS is reached only through runCommand. execute returns false for it.
            case WINDOW_FOCUS: return (bookmarkList.getSelectedValue() != null);

            case EDIT_DELETE:
            // Delete and rename are disabled on a read-only connection.
            case EDIT_RENAME:  return (bookmarkList.getSelectedValue() != null &&
                                      !app.getConnections().isReadOnly());

            default:           return false;
        }
    }

    
    /**
     * Opens a new window with the selected bookmark.
     */
    public void runCommand(Command cmd) {

        if (canExecute(cmd)) {

            // Events from the list are suspended while the view opens and resumed afterwards.
            app.getEventRouter().suspend(bookmarkList);

            // Open the selected bookmark in a new, tree or table, window
            DataTreeNode root = NodeFactory.create(lookupBookmark((String) bookmarkList.getSelectedValue()), null, null, -1);
            app.openView(cmd, null, root);

            app.getEventRouter().resume();
        }
    }


    /**
     * Finds the bookmark object for the specified bookmark name.
     */
    private Object lookupBookmark(String bookmark) {
        Settings settings = ExplorerConfig.getSettings();
        // Reverses the encoding applied when the list was filled.
        bookmark = settings.decodeString(bookmark);        
        return ExplorerApp.instance.getConnections().getDatabase().getBookmarkedObject(bookmark);
    }


    public void deleteBookmark() {

        // Get the selected bookmark
        String bookmark = (String) bookmarkList.getSelectedValue();
        if (bookmark == null) {
            return;
        }

        // Ask the user to confirm the deletion
        int result = SwingHelper.showMessage(ExplorerApp.getMainFrame(),
                "Delete bookmark "+ bookmark + " from the database?",
                "Bookmark Deletion", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Any answer other than Yes, including closing the prompt, cancels.
        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        try {
            // Unbind the bookmark and flush the changes
            EntityManager em = app.getConnections().getEntityManager();
            Utilities.unbind(em, bookmark);
            em.flush();
        } catch (final Throwable t) {
            // The error is reported, and the views are still refreshed afterwards.
            ExplorerApp.showError("Bookmark Deletion Error", t);
        }

        // Update all interested views
        app.updateViews(EnumSet.of(Code.BOOKMARKS));
    }


    public void renameBookmark() {

        // Get the selected bookmark
        String bookmark = (String) bookmarkList.getSelectedValue();
        if (bookmark == null) {
            return;
        }

        // Decode the current name using the configuration settings
        Settings settings = ExplorerConfig.getSettings();        
        String oldName = settings.decodeString(bookmark);
        // Returns null when the user cancels. The field starts with the decoded name.
        String newName = (String) JOptionPane.showInputDialog(ExplorerApp.getMainFrame(),
            "Rename bookmark from '" + bookmark + "' to:",
            "Bookmark Renaming",
            JOptionPane.QUESTION_MESSAGE,
            null, null, oldName);

        // Validate new name
        if (newName == null || bookmark.equals(newName)) {
            return;
        }
        // The typed name is decoded the same way as list entries before it is bound.
        newName = settings.decodeString(newName);        

        try {
            // Get the bookmarked object
            Object obj = lookupBookmark(bookmark);

            // Add the new bookmark
            EntityManager em = app.getConnections().getEntityManager();
            // The new name is bound before the old one is removed, so a failure during binding
            // leaves the old bookmark in place. Both changes are flushed together.
            Utilities.bind(em, obj, newName);

            // Remove the old bookmark
            Utilities.unbind(em, oldName);
            em.flush();
        } catch (final Throwable t) {
            ExplorerApp.showError("Bookmark Renaming Error", t);
        }

        // Update all interested views
        app.updateViews(EnumSet.of(Code.BOOKMARKS));
    }

}
