/*
 * Builds the application's menu bar from command constants, adding the Edit and Window menus only
 * when the constructor flag is true. Two submenus, recent connections and local database files,
 * are empty when built and refill themselves each time they are opened: one from the
 * configuration, the other from the file system. They number their first ten entries with the
 * mnemonics 1 to 9 and then 0. Selecting one of those entries strips the numeric prefix from the
 * action command and opens the rest through the application's connections. The reference,
 * collection and move submenu builders are public and static so panel context menus can reuse
 * them.
 */
package com.fenvedex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class ExplorerMenuBar extends JMenuBar
{
    /**
     * open is true when a connection is open (the main frame passes connection.isOpen()); the Edit
     * and Window menus are inserted between the others so the order stays File, Edit, Tools,
     * Window, Help.
     */
    public ExplorerMenuBar(boolean open)
    {
        add(createFileMenu());

        if (open) {
            add(createEditMenu());
        }
        add(createToolsMenu());

        if (open) {
            add(createWindowMenu());
        }
        add(createHelpMenu());
    }


    private PopupMenu createFileMenu()
    {
        PopupMenu mnu = new PopupMenu("File", 'F');
        mnu.addCommand(CMD.FILE_OPEN_EMBEDDED);
        mnu.addCommand(CMD.FILE_OPEN_CLIENT);
        mnu.addCommand(CMD.FILE_REFRESH);
        mnu.addCommand(CMD.FILE_CLOSE);

        mnu.addSeparator();
        mnu.addCommand(CMD.FILE_SAVE);
        mnu.addCommand(CMD.FILE_DISCARD);

        mnu.addSeparator();
        mnu.add(createRecentMenu());
        mnu.add(createLocalDatabasesMenu());

        mnu.addSeparator();
        mnu.addCommand(CMD.FILE_EXIT);

        return mnu;
    }

    private PopupMenu createRecentMenu()
    {
        PopupMenu mnu = new PopupMenu("Recent Connections", 'R');
        // The listener fills this submenu lazily, so it has no items until it is first selected.
        mnu.addMenuListener(new RecentConnectionsListener());
        mnu.setIcon(EditorUtil.getEmptyIcon());
        mnu.setMargin(CommandMenuItem.MARGIN);
        return mnu;
    }

    final class RecentConnectionsListener implements MenuListener
    {
        public void menuSelected(MenuEvent event)
        {
            PopupMenu mnu = (PopupMenu) event.getSource();
            // Cleared first because this runs on every opening; without it, entries from earlier
            // openings would pile up.
            mnu.removeAll();

            // Asks the configuration for the last 10 recent connections, which matches the ten
            // numbered mnemonics below.
            String[] connections = Config.getConfig(null).getRecentConnections().getLast(10);
            // One listener instance is shared by every item and tells the items apart only by
            // their action command.
            OpenConnectionListener listener = new OpenConnectionListener();
            for (int i = 0; i < connections.length; i++) {
                String connection = connections[i];

                // Replace main mnemonic with 1, 2, 3, ...
                char mainMnemonic = (char) (
                        (i <= 8) ?  ('1' + i) :
                        (i == 9) ?  ('0')   : 0 ); // None for rest

                // The space after the mnemonic is the first space in the text, which
                // OpenConnectionListener relies on; for example, i = 2 gives '3 ' followed by the
                // connection.
                String command = mainMnemonic + " " + connection;
                mnu.add(new CommandMenuItem(command, mainMnemonic, "Open " + connection, listener));
            }
        }
        public void menuDeselected(MenuEvent event) { }
        public void menuCanceled(MenuEvent event) { }
    }

    private JMenuItem createLocalDatabasesMenu()
    {
        PopupMenu mnu = new PopupMenu("Local Databases", 'L');
        mnu.addMenuListener(new LocalDatabasesListener());
        mnu.setIcon(EditorUtil.getEmptyIcon());
        mnu.setMargin(CommandMenuItem.MARGIN);
        return mnu;
    }

    final class LocalDatabasesListener implements MenuListener
    {
        public void menuSelected(MenuEvent event)
        {
            PopupMenu mnu = (PopupMenu) event.getSource();
            mnu.removeAll();

            // Scans the folder resolved from the path variable and keeps only file names ending in
            // .odb.
            File dbFolder = new File(new PathResolver("$objectdb/db").getPath());
            File[] databases = dbFolder.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().endsWith(".odb");
                }
            });
            // missing or unreadable folder: leave the menu empty
            if (databases == null) return;

            OpenConnectionListener listener = new OpenConnectionListener();
            for (int i = 0; i < databases.length; i++) {
                // The absolute path is both shown and passed on, so the item opens the same file
                // whatever the working directory is.
                String database = databases[i].getAbsolutePath();

                // Replace main mnemonic with 1, 2, 3, ...
                char mainMnemonic = (char) (
                        (i <= 8) ?  ('1' + i) :
                        (i == 9) ?  ('0')   : 0 ); // None for rest

                // Here the loop covers every file found, so from the eleventh file on the mnemonic
                // is char 0, and only the separator space still precedes the path.
                String command = mainMnemonic + " " + database;
                mnu.add(new CommandMenuItem(command, mainMnemonic, "Open " + database, listener));
            }
        }
        public void menuDeselected(MenuEvent event) { }
        public void menuCanceled(MenuEvent event) { }
    }

    static final class OpenConnectionListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            String command = event.getActionCommand();
            // Drops everything up to and including the first space, taken as the mnemonic prefix
            // if the action command is the item text; later spaces are kept, so '1 C:\My
            // Data\a.odb' yields 'C:\My Data\a.odb'.
            String connection = command.substring(command.indexOf(' ') + 1);

            Explorer.instance.getConnections().open(connection, false, null, null, false);
        }
    }


    private PopupMenu createEditMenu()
    {
        PopupMenu mnu = new PopupMenu("Edit", 'E');
        mnu.addCommand(CMD.EDIT_CUT);
        mnu.addCommand(CMD.EDIT_COPY);
        mnu.addCommand(CMD.EDIT_PASTE);

        mnu.addSeparator();
        mnu.addCommand(CMD.EDIT_RENAME);
        mnu.addCommand(CMD.EDIT_DELETE);
        mnu.addCommand(CMD.EDIT_MULTI_LINE);

        mnu.addSeparator();
        mnu.addCommand(CMD.EDIT_NEW_ENTITIES);
        mnu.add(createSetReferenceMenu());
        mnu.add(createAddToCollectionMenu());
        mnu.add(createMoveMenu());

        return mnu;
    }
    /**
     * Public and static so ItemPanel's context menu can build the same submenu; each call returns
     * a fresh instance because a Swing component can have only one parent.
     */
    public static PopupMenu createSetReferenceMenu()
    {
        PopupMenu mnu = new PopupMenu("Set Reference...", 'S');
        mnu.setIcon(EditorUtil.getEmptyIcon());
        mnu.setMargin(CommandMenuItem.MARGIN);

        mnu.addCommand(CMD.EDIT_SET_REF_TO_NULL);
        mnu.addCommand(CMD.EDIT_SET_REF_TO_EXISTING);
        mnu.addCommand(CMD.EDIT_SET_REF_TO_NEW);
        return mnu;
    }
    public static PopupMenu createAddToCollectionMenu()
    {
        PopupMenu mnu = new PopupMenu("Add to Collection...", 'A');
        mnu.setIcon(EditorUtil.getEmptyIcon());
        mnu.setMargin(CommandMenuItem.MARGIN);

        mnu.addCommand(CMD.EDIT_ADD_NULL);
        mnu.addCommand(CMD.EDIT_ADD_EXISTING);
        mnu.addCommand(CMD.EDIT_ADD_NEW);
        return mnu;
    }
    public static PopupMenu createMoveMenu()
    {
        PopupMenu mnu = new PopupMenu("Move Element", 'v');
        mnu.setIcon(EditorUtil.getEmptyIcon());
        mnu.setMargin(CommandMenuItem.MARGIN);

        mnu.addCommand(CMD.MOVE_TOP);
        mnu.addCommand(CMD.MOVE_UP);
        mnu.addCommand(CMD.MOVE_DOWN);
        mnu.addCommand(CMD.MOVE_BOTTOM);

        mnu.addCommand(CMD.MOVE_POS);
        return mnu;
    }


    private PopupMenu createToolsMenu()
    {
        PopupMenu mnu = new PopupMenu("Tools", 'T');
        mnu.addCommand(CMD.TOOL_BOOKMARK);

        mnu.addSeparator();
        mnu.addCommand(CMD.TOOL_OPTIONS);
        return mnu;
    }


    private PopupMenu createWindowMenu()
    {
        PopupMenu mnu = new PopupMenu("Window", 'W');
        // The window list changes over time, so the desktop rewrites this menu each time it opens.
        mnu.addMenuListener(new WindowMenuListener());
     
        mnu.addCommand(CMD.WINDOW_FOCUS);
        mnu.addCommand(CMD.WINDOW_TREE);
        mnu.addCommand(CMD.WINDOW_TABLE);

        mnu.addSeparator();
        mnu.addCommand(CMD.WINDOW_CASCADE);
        mnu.addCommand(CMD.WINDOW_TILE_HOR);
        mnu.addCommand(CMD.WINDOW_TILE_VER);
        mnu.addCommand(CMD.WINDOW_CLOSE_ALL);

        mnu.addSeparator();
        mnu.addCommand(CMD.WINDOW_LIST);
        return mnu;
    }

    static final class WindowMenuListener implements MenuListener
    {
        public void menuSelected(MenuEvent event)
        {
            Explorer application = Explorer.instance;
            // Passes the menu itself to the desktop, which updates its entries to match the open
            // windows.
            application.getDesktop().updateWindowMenu((PopupMenu) event.getSource());
        }
        public void menuDeselected(MenuEvent event) { 
        }
        public void menuCanceled(MenuEvent event) { 
        }
    }


    private PopupMenu createHelpMenu()
    {
        PopupMenu mnu = new PopupMenu("Help", 'H');
        mnu.addCommand(CMD.HELP_ABOUT);
        return mnu;
    }
}
