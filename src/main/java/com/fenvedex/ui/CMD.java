/*
 * Defines each Explorer command as an enum constant holding its menu text, mnemonic, optional
 * accelerator, enabled and disabled icons and description, and acting as its own Swing
 * ActionListener. Every constant stores the application's event router as its CommandListener
 * while the enum initializes, so Explorer.instance must already exist before any CMD constant is
 * first touched. Menu items, tool buttons and keyboard bindings made from a constant all lead to
 * actionPerformed. It asks the listener whether the command can run, runs it, and turns exceptions
 * into error dialogs.
 */
package com.fenvedex.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.persistence.EntityNotFoundException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public enum CMD implements ActionListener {
	/**
	 * Arguments are menu text, mnemonic key code, accelerator (null for none), icon file prefix
	 * (null for an empty icon) and description.
	 */
	FILE_OPEN_EMBEDDED("Open Embedded...",  KeyEvent.VK_O, getCtrlKeyStroke(KeyEvent.VK_O), "open", "Open (or create) a local database in embedded mode"),
	FILE_OPEN_CLIENT("Open C/S Connection...", KeyEvent.VK_C, null, "openRemote", "Open (or create) a database in client-server mode"),
	FILE_CLOSE("Close Connection", 101, null, null, "Close the database connection"),
	FILE_SAVE("Save Changes", KeyEvent.VK_S, getCtrlKeyStroke(KeyEvent.VK_S), "save", "Save changes into the database (commit transaction)"),
	FILE_SAVE_AS("Save As...", KeyEvent.VK_A, null, null, "Save the database content into a new database file"),
    FILE_DISCARD("Discard Changes", KeyEvent.VK_D, null, null, "Discard changes to the database (rollback transaction)"),
    FILE_REFRESH("Refresh Data", 102, null, null, "Refresh the persistence context and the display"),
	FILE_LOAD_CLASSES("Load New Classes...", KeyEvent.VK_L, null, null, "Load new entity classes"),
	FILE_EXIT("Exit", 120, null, null, "Quit the Explorer"),

	EDIT_CUT("Cut", 116, getCtrlKeyStroke(KeyEvent.VK_X), "cut", "Cut the selected content into the clipboard"),
	EDIT_COPY("Copy", KeyEvent.VK_C, getCtrlKeyStroke(KeyEvent.VK_C), "copy", "Copy the selected content into the clipboard"),
	EDIT_PASTE("Paste", KeyEvent.VK_P, getCtrlKeyStroke(KeyEvent.VK_V), "paste", "Insert the clipboard content"),
	EDIT_DELETE("Delete", KeyEvent.VK_D, getSimpleKeyStroke(KeyEvent.VK_DELETE), "delete", "Delete the selected item"),
	EDIT_RENAME("Rename...", 109, null, null, "Rename the selected item"),
    EDIT_MULTI_LINE("Edit Multi Line String...", KeyEvent.VK_E, null, null, "Edit a string using a multi line editor"),
	EDIT_NEW_ENTITIES("New Entity Objects...", KeyEvent.VK_N, null, null, "Construct and persist new entity objects"),
	EDIT_SET_REF_TO_NULL("Set to Null", KeyEvent.VK_N, null, null, "Set reference to null"),
	EDIT_SET_REF_TO_EXISTING("Set to Existing Entity..", KeyEvent.VK_E, null, null, "Set reference to an existing entity"),
	EDIT_SET_REF_TO_NEW("Set to New Object...", KeyEvent.VK_O, null, null, "Set reference to a new object"),
	EDIT_ADD_NULL("Add Null", KeyEvent.VK_N, null, null, "Adds a null value to the collection"),
	EDIT_ADD_EXISTING("Add Existing Entity..", KeyEvent.VK_E, null, null, "Adds an existing entity to the collection"),
	EDIT_ADD_NEW("Add New Object...", KeyEvent.VK_O, null, null, "Adds a new object to the collection"),
	/**
	 * A mnemonic of 0 equals KeyEvent.VK_UNDEFINED, meaning no mnemonic key.
	 */
	MOVE_TOP("Move to Top", 0, getAltKeyStroke(KeyEvent.VK_HOME), null, "Move the selected element to the top"),
	MOVE_UP("Move Up", 0, getAltKeyStroke(KeyEvent.VK_UP), null, "Move the selected element up"),
	MOVE_DOWN("Move Down", 0, getAltKeyStroke(KeyEvent.VK_DOWN), null, "Move the selected element down"),
	MOVE_BOTTOM("Move to Bottom", 0, getAltKeyStroke(KeyEvent.VK_END), null, "Move the selected element to the bottom"),
	MOVE_POS("Move to Position...", 0, getAltKeyStroke(KeyEvent.VK_RIGHT), null, "Move the selected element to a specified position"),

	TOOL_EXPORT("Export to XML...", KeyEvent.VK_E, null, null, "Export the content of the database to an XML file"),
	TOOL_IMPORT("Import from XML...", KeyEvent.VK_I, null, null, "Import data from an XML file into the database"),
	TOOL_START_SERVER("Start Database Server", KeyEvent.VK_S, null, null, "Start a database server on localhost"),
	TOOL_UPLOAD("Upload to Server...", KeyEvent.VK_U, null, null, "Upload a database to an ObjectDB server"),
	TOOL_DOWNLOAD("Download from Server...", KeyEvent.VK_D, null, null, "Download a database from an ObjectDB server"),
	TOOL_REBUILD_ALL_INDEXES("Rebuild All Indexes", KeyEvent.VK_I, null, null, "Start rebuilding of all the database indexes"),
	TOOL_STOP_THREAD("Stop Thread...", KeyEvent.VK_T, null, null, "Stop the selected tool thread"),
	TOOL_BOOKMARK("Bookmark...", KeyEvent.VK_B, null, null, "Create a new database bookmark (root)"),
	TOOL_OPTIONS("Options...", KeyEvent.VK_O, null, null, "Set the configuration of the Explorer application"),

	WINDOW_CASCADE("Cascade", KeyEvent.VK_C, null, "cascade", "Arrange the windows as overlapping tiles"),
	WINDOW_TILE_HOR("Tile Horizontally", KeyEvent.VK_H, null, "tile_h", "Arrange the windows as horizontal, nonoverlapping tiles"),
	WINDOW_TILE_VER("Tile Vertically", KeyEvent.VK_V, null, "tile_v", "Arrange the windows as vertical, nonoverlapping tiles"),
	WINDOW_CLOSE_ALL("Close All", 108, null, "close_all", "Close all open windows"),
	WINDOW_LIST("Windows...", KeyEvent.VK_W, null, "windows", "Manage the open windows"),
	WINDOW_FOCUS("Focus Selection", KeyEvent.VK_F, null, "focus", "Use the active window to show the selected item"),
	WINDOW_TREE("Open Tree Window", KeyEvent.VK_T, null, "tree", "Show the selected item in a new tree window"),
	WINDOW_TABLE("Open Table Window", 98, null, "table", "Show the selected item in a new table window"),

	HELP_ABOUT("About", KeyEvent.VK_A, null, "about", "Display details about this program"),

	SET_VIEW("Set View...", 0, null, null, "Set current types view"),
	REBUILD_CLASS_INDEXES("Rebuild Class Indexes", KeyEvent.VK_I, null, null, "Start rebuilding the class indexes"),
	REBUILD_FIELD_INDEXES("Rebuild Field Index", KeyEvent.VK_F, null, null, "Start rebuilding the field index"),
    /**
     * These reuse the Alt+arrow strokes of the MOVE_ commands; accelerators are bound per
     * component through registerAcceleratorFor, so each component decides which of the two
     * commands a stroke triggers.
     */
    MEMBER_SHOW("Show Field", 0, getAltKeyStroke(KeyEvent.VK_LEFT), "moveLeft", "Show the selected field"),
	MEMBER_HIDE("Hide Field", 0, getAltKeyStroke(KeyEvent.VK_RIGHT), "moveRight", "Hide the selected field"),
	MEMBER_UP("Move Field Up", 0, getAltKeyStroke(KeyEvent.VK_UP), "moveUp", "Move the selected field up"),
	MEMBER_DOWN("Move Field Down", 0, getAltKeyStroke(KeyEvent.VK_DOWN), "moveDown", "Move the selected field down"),
	DB_CREATE("New Database...", 0, null, "newDB", "Create a new database file"),
	/**
	 * DB_DELETE and DIR_DELETE share the text, icon and Delete key of EDIT_DELETE and differ only
	 * in description, so the listener tells them apart by constant, not by label.
	 */
	DB_DELETE("Delete", 0, getSimpleKeyStroke(KeyEvent.VK_DELETE), "delete", "Delete the selected file"),
	DIR_CREATE("New Directory...", 0, null, "newFolder", "Create a new subdirectory"),
	DIR_DELETE("Delete", 0, getSimpleKeyStroke(KeyEvent.VK_DELETE), "delete", "Delete the selected directory"),
	PROPERTIES("Properties", 0, null, null, "Show properties of the selected item"),

	/**
	 * Has no icon prefix and a null description, so it gets the empty icon.
	 */
	LOST_FOCUS("Lost Focus", 0, null, null, null),

	;

	/**
	 * Each field is set once in the constructor and only read afterwards.
	 */
	private final String m_menuText;
	private final int m_mnemonic;
	private final KeyStroke m_accelerator;
	private final ImageIcon m_enabledIcon;
	private final ImageIcon m_disabledIcon;
	private final String m_toolTip;
    private final String m_description;

	/**
	 * Captured once per constant when the enum initializes; replacing the event router later does
	 * not reach the commands.
	 */
	private final CommandListener m_commandListener;

	/**
	 * Runs once per constant, in declaration order, during class initialization of CMD.
	 */
	CMD(final String menuText, final int mnemonic,
		final KeyStroke accelerator,
		final String iconPrefix,
		final String description) {

		// Tool tip and menu text are always the same string.
		m_toolTip = menuText; // use menu text for tool tip too
		m_menuText = menuText;
		m_mnemonic = mnemonic;
		m_accelerator = accelerator;
		m_description = description;
		// Throws NullPointerException, which fails CMD's class initialization, if
		// Explorer.instance is still null at this point.
		m_commandListener = Explorer.instance.getEventRouter();

		if (iconPrefix != null) {
			// Icon names derive from the prefix; for example "open" loads open.gif for the enabled
			// state and open_x.gif for the disabled state.
			m_enabledIcon = EditorUtil.loadIcon(iconPrefix + ".gif");
			m_disabledIcon = EditorUtil.loadIcon(iconPrefix + "_x.gif");
		} else {
			// Both fields refer to one shared empty icon, so commands without a prefix still take
			// up icon space in menus.
			m_enabledIcon = m_disabledIcon = EditorUtil.getEmptyIcon(); // empty
																		// icon
		}
	}

	public final String getMenuText() {
		return m_menuText;
	}

	public final int getMnemonic() {
		return m_mnemonic;
	}

	public final KeyStroke getAccelerator() {
		return m_accelerator;
	}

	public final String getToolTip() {
		return m_toolTip;
	}

	public final String getDescription() {
		return m_description;
	}

	public final ImageIcon getEnabledIcon() {
		return m_enabledIcon;
	}

	public final ImageIcon getDisabledIcon() {
		return m_disabledIcon;
	}

    /**
     * WINDOW_TABLE always answers true and WINDOW_TREE always false; every other command follows
     * the user's configured default view.
     */
    public final boolean isTableViewer() {
        return this == WINDOW_TABLE ? true :
               this == WINDOW_TREE  ? false :
               ExplorerConfig.getSettings().isTableViewDefault();
    }

    /**
     * Builds a new menu item on each call, so one command can appear in several menus.
     */
    public final JMenuItem createMenuItem() {
        return new CommandMenuItem(this);
    }

    /**
     * Builds a new tool bar button on each call.
     */
    public final JButton createToolButton() {
        return new BTN(this);
    }

	/**
	 * Registers a (WHEN_ANCESTOR_OF_FOCUSED_COMPONENT) accelerator for the
	 * command.
	 */
	public final void registerAcceleratorFor(final JComponent component) {
		// The command itself is the listener, so the key stroke ends up in actionPerformed and
		// goes through the same enabled check as a menu click.
		component.registerKeyboardAction(this, getAccelerator(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Executes the command.
	 */
	public final void actionPerformed(final ActionEvent e) {
		// Checked on every invocation, so a disabled command bound to a key does nothing when the
		// key is pressed.
		if (isEnabled()) {
			try {
				// The boolean returned by execute is ignored here.
				m_commandListener.execute(CMD.this);
			} catch (final TypeNotFoundException tex) {
				// Dialogs are shown only while an Explorer instance exists; otherwise the
				// exception is silently dropped.
				if (Explorer.instance != null) {
					Explorer.showErrorMessage("Type Not Found", tex, "Type " + tex.getTypeName() + " is not found.");
				}
			} catch (final javax.persistence.EntityNotFoundException x) {
				if (Explorer.instance != null) {
					Explorer.showErrorMessage("Entity Not Found", x, "Entity object " + x + " is not found");
				}
			} catch (final Throwable th) {
				// Unexpected errors go to standard error before the generic dialog, so a stack
				// trace is kept even without a UI.
				th.printStackTrace();
				if (Explorer.instance != null) {
					Explorer.showError("Error", th);
				}
			}
		}
	}
	
	/**
	 * Checks if the command is enabled.
	 */
	public final boolean isEnabled() {
		// Delegates to the same listener that executes the command, so menu enabling and execution
		// share one rule.
		return m_commandListener.canExecute(CMD.this);
	}

	public static KeyStroke getSimpleKeyStroke(final int keyCode) {
		// The false argument makes the stroke fire on key press rather than on release.
		return KeyStroke.getKeyStroke(keyCode, 0, false);
	}

	public static KeyStroke getCtrlKeyStroke(final int keyCode) {
		// Uses the older InputEvent.CTRL_MASK modifier constant.
		return KeyStroke.getKeyStroke(keyCode, InputEvent.CTRL_MASK, false);
	}

	public static KeyStroke getAltKeyStroke(final int keyCode) {
		// Uses the older InputEvent.ALT_MASK modifier constant.
		return KeyStroke.getKeyStroke(keyCode, InputEvent.ALT_MASK, false);
	}
}
