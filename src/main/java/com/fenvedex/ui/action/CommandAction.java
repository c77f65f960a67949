/*
 * Holds the display data of one command (name doubling as label, mnemonic, key stroke, normal and
 * rollover icons, help key) and runs it as an ActionListener for menu items, tool buttons or bound
 * keys. With an ActionHandler, accepts() gates the command and handle() runs it; without one, the
 * overridable run() does the work.
 */
package com.fenvedex.ui.action;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.mainwindow.ActionMenuItem;
import com.fenvedex.ui.mainwindow.ToolButton;
import com.fenvedex.ui.CommonUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * CommandAction represents an stateless operation.
 * It is designed to support menu items, as well as script actions.
 */
public class CommandAction implements ActionListener {

	private String name;
	private int mnemonic;
	private KeyStroke keyStroke;
	private String label;
	private ImageIcon icon;
	private ImageIcon iconOver;
	private String helpKey;
	private ActionHandler handler;
	
	public CommandAction(String name, int mnemonic, KeyStroke keyStroke, String iconName, String helpKey, ActionHandler handler) {
		init(name, mnemonic, keyStroke, iconName, helpKey);
		this.handler = handler;
	}
	
	public void init(String name, int mnemonic, KeyStroke keyStroke, String iconName, String helpKey) {
		this.name = name;
		this.label = name;
		this.mnemonic = mnemonic;
		this.keyStroke = keyStroke;
		this.helpKey = helpKey;
		
		// Icons are loaded from iconName plus ".gif" and "_x.gif", e.g. "open" gives open.gif and
		// open_x.gif; with no name both fields share the empty icon.
		if (iconName != null) {
			this.icon = CommonUtil.loadIcon(iconName + ".gif");
			this.iconOver = CommonUtil.loadIcon(iconName + "_x.gif");
			if (this.iconOver == null) this.iconOver = null;
		} else {
			this.icon = this.iconOver = CommonUtil.getEmptyIcon();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public int getMnemonic() {
		return mnemonic;
	}
	
	public KeyStroke getKeyStroke() {
		return keyStroke;
	}
	
	public String getLabel() {
		return label;
	}
	
	public ImageIcon getIcon() {
		return icon;
	}
	
	public ImageIcon getIconOver() {
		return iconOver;
	}

	public String getHelpKey() {
		return helpKey;
	}

	public JMenuItem createMenuItem() {
		return new ActionMenuItem(this);
	}
	
	public JButton createButton() {
		ToolButton button = new ToolButton(this);
		return button;
	}

	public void bindKey(JComponent component) {
		// Fires while focus is anywhere inside the component, not only on the component itself.
		component.registerKeyboardAction(this, getKeyStroke(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * Final so every trigger passes the canExecute() gate; any failure, even an Error, is caught,
	 * shown only when the application window exists, and otherwise dropped.
	 */
	public final void actionPerformed(ActionEvent e) {
		if (canExecute()) {
			try {
				// Use the handler if exists, or bind to the run() method
				if (handler != null) {
					handler.handle(this);
				} else {
					run();
				}
			} catch (Throwable t) {
				// Report the error through the application, if available
				if (ExplorerWindow.instance != null) {
					ExplorerWindow.showError("Error", t);
				}
			}
		}
	}
	
	public void run() {
		// Override this method for non-managed actions
	}

	/**
	 * Without a handler the command is always executable.
	 */
	public boolean canExecute() {
		return handler == null || handler.accepts(this);
	}
	
	public static KeyStroke plainKeyStroke(int key) {
		// The false argument makes these key strokes fire on key press rather than release.
		return KeyStroke.getKeyStroke(key, 0, false);
	}
	
	public static KeyStroke ctrlKeyStroke(int key) {
		return KeyStroke.getKeyStroke(key, InputEvent.CTRL_MASK, false);
	}
	
	public static KeyStroke altKeyStroke(int key) {
		return KeyStroke.getKeyStroke(key, InputEvent.ALT_MASK, false);
	}
	
}
