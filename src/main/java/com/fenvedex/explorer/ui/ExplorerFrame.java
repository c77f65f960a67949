package com.fenvedex.explorer.ui;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.gui.dialogs.DeleteOptions;
import com.fenvedex.settings.EnvironmentSettings;
import com.fenvedex.ui.desktop.DesktopWindowManager;
import com.fenvedex.ui.mainwindow.MainMenuBar;
import com.fenvedex.ui.mainwindow.MainToolBar;
import com.fenvedex.ui.mainwindow.StatusLabel;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.ui.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

/**
 * ObjectDB Explorer's application window. 
 */
@SuppressWarnings("serial")
public final class ExplorerFrame extends JFrame implements DeleteOptions {

	/**
	 * The underlying database and data model
	 */
	ExplorerWindow database;

	/**
	 * ObjectDB Explorer's tabbed window (main window content)
	 */
	private ExplorerTabs tabs;

	/**
	 * ObjectDB Explorer's side panel
	 */
	private DesktopWindowManager sidePanel = new DesktopWindowManager();
	
	/**
	 * ObjectDB Explorer's status bar
	 */
	private StatusLabel statusBar = new StatusLabel("Ready");

	/**
	 * Create ObjectDB Explorer's frame
	 */
	public ExplorerFrame(ExplorerWindow database) {

		// set title
		super("ObjectDB Explorer");

		// keep reference to data model
		this.database = database;

		// set icon
		setIconImage(CommonUtil.loadIcon("explorer.gif").getImage());

		// closing is handled by the registered window listener
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	
	/**
	 * Build full layout of tool window 
	 */
	public void buildLayout() {

		// create the view tabs
		tabs = new ExplorerTabs(database);

		// set menu
		setJMenuBar(new MainMenuBar(false));

		// create tool bar for the explorer's main window
		MainToolBar toolBar = new MainToolBar();

		// set layout
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(statusBar, BorderLayout.SOUTH);

		// create side panel split panel
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, sidePanel);
		// The tabs pane starts 300 pixels wide and the side panel takes the rest.
		split.setDividerLocation(300);
		getContentPane().add(split, BorderLayout.CENTER);

		// save the window bounds when the window is moved or resized
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				saveWindowBounds();
			}

			public void componentMoved(ComponentEvent e) {
				saveWindowBounds();
			}

			private void saveWindowBounds()
			{
				// Only a visible window's bounds are stored, so moves and resizes before the
				// window is shown are not saved.
				if (isVisible()) {
					EnvironmentSettings.getInstance().getWindowBounds().setBounds(getBounds());
					// Settings are written on every move or resize event.
					EnvironmentSettings.saveInstance();
				}
			}
		});
		
		// register window listener
		addWindowListener(new WindowAdapter() {
			// exit the explorer
			public void windowClosing(WindowEvent e) {
				// Since the default close operation does nothing, this call is all that happens
				// when the user closes the window.
				database.exit();
			}
			public void windowActivated(WindowEvent e) {
				// restore focus to the main window
				requestFocus();
			}
			public void windowDeactivated(WindowEvent e) {
				database.hidePopup();
			}
		});
	}

	/**
	 * Shows ObjectDB Explorer's window
	 */
	public void show() {

		// set bounds
		Rectangle r = EnvironmentSettings.getInstance().getWindowBounds();
		// Stored bounds are clamped to an origin of at least 0 and a size of at least 400 by 300,
		// so 200x100 at (-50,20) becomes 400x300 at (0,20).
		r.x = Math.max(r.x,0); r.y = Math.max(r.y,0);
		r.width = Math.max(r.width,400);
		r.height = Math.max(r.height,300);
		setBounds(r);

		// show
		super.show();
		
		// set the focus explicitly after the window is shown
		requestFocus();
		
		// refresh views
		refreshViews();
	}

	/**
	 * Use the given view type flags to apply changes to the views
	 */
	public void applyChanges(int viewType) {

		// refresh tabs, tables and details
		tabs.updateTabs(viewType);

		// update ObjectDB Explorer's title bar
		updateTitle();

		// refresh menu bar
		if ((viewType & 8) != 0) {

			// refresh menu
			setJMenuBar(new MainMenuBar(database.hasDatabase()));
			validate();
			repaint();
		}

		// refresh side panel
		if ((viewType & 0x10) != 0) {
			// Bit 8 rebuilds the menu bar and bit 0x10 refreshes the side panel frames; bits 1, 2
			// and 4 are handled by the tabs.
			sidePanel.refreshFrames();
		}
	}

	/**
	 * Updates title bar 
	 */
	public void updateTitle() {
		String title = "ObjectDB Explorer";
		if (database.hasDatabase()) {
			title += " - " + database.getDatabasePath();
		}
		if (database.isNewDatabase()) title += " [Read Only]";
		if (database.hasChanges()) title += " (modified)";
		setTitle(title);
	}
	
	/**
	 * Refresh display, preserving the same tab
	 */
	public void refreshViews() {
		// tabs is null until buildLayout runs, so this method, show, applyChanges and showThread
		// must be called after it.
		tabs.refreshViews();
		sidePanel.resetFrames();
	}

	/**
	 * Returns the side panel
	 */
	public DesktopWindowManager getSidePanel() {
		return sidePanel;
	}

	/**
	 * Returns the main status bar.
	 */
	public StatusLabel getStatusBar() {
		return statusBar;
	}
	
	/**
	 * Shows the thread output
	 */
	public void showThread(Thread thread) {
		// A thread that is not a ToolThread throws ClassCastException here.
		tabs.showThread((ToolThread)thread);
	}
}
