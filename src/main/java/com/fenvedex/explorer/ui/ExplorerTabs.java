package com.fenvedex.explorer.ui;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.gui.dialogs.DeleteOptions;
import com.fenvedex.queryform.assist.ClassBrowserPanel;
import com.fenvedex.queryform.assist.QueryFormPanel;
import com.fenvedex.queryform.assist.QueryPanel;
import com.fenvedex.queryform.assist.ThreadPanel;
import com.fenvedex.jdo.ToolThread;
import com.fenvedex.ui.CommonUtil;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

/**
 * Tabs sit on the right; the class, database and query tabs exist only while the explorer window
 * has a database.
 */
public final class ExplorerTabs extends JTabbedPane implements DeleteOptions {

	private ExplorerWindow database;
	/**
	 * Bits 1, 2 and 4 of viewType refresh the database, class and query views, so a value of 3
	 * refreshes only the first two.
	 */
	private QueryPanel databaseView;
	private ClassBrowserPanel classView;
	private QueryFormPanel queryView;
	private ThreadPanel threadView;
	
	/**
	 * Create the ObjectDB Explorer tabs pane
	 */
	public ExplorerTabs(ExplorerWindow database) {
		
		// tabs appear on the right
		super(JTabbedPane.RIGHT);

		// set border 
		setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

		// keep the reference to the explorer window
		this.database = database;

		// create the tabs - only the thread view is shown at first, the other
		// views are added once a database is available
		databaseView = new QueryPanel(this.database);
		classView = new ClassBrowserPanel(this.database);
		queryView = new QueryFormPanel(this.database);
		// This is the only tab until a database appears: the count is 1 now and 4 once the other
		// views are inserted, and updateTabs compares it with 2 to tell these apart.
		threadView = new ThreadPanel(this.database); addTab("Thread", CommonUtil.loadIcon("thread.gif"), threadView, "Thread View");
	}

	/**
	 * Refresh views of all tabs and displays it according to the given viewType
	 */
	public void updateTabs(int viewType) {

		// is there a database to be viewed?
		if (database.hasDatabase()) {

			// refresh database view
			if ((viewType & 1) != 0) databaseView.refresh();
			if (getSelectedComponent() == databaseView) databaseView.setVisible(true);

			// refresh class view
			if ((viewType & 2) != 0) classView.refresh();

			// refresh query view
			if ((viewType & 4) != 0) queryView.refreshClasses();
			
			// add tabs if needed 
			if (getTabCount() <= 2) {
				// Indices 0 to 2 place these ahead of the thread tab, which ends up last at index
				// 3.
				insertTab("Class", CommonUtil.loadIcon("class.gif"), classView, "Class View", 0);
				insertTab("Database", CommonUtil.loadIcon("database.gif"), databaseView, "Database View", 1);
				insertTab("Query", CommonUtil.loadIcon("query.gif"), queryView, "Query View", 2);

				// now it is time to show tabs to the user 
				doLayout();
				setFont(getFont().deriveFont(Font.PLAIN, 11));

				// refresh views
				refreshViews();

				// display class view after all tabs are shown
				setSelectedComponent(classView);
			}
		} else {
			
			// remove all other tabs if needed, leaving the thread view
			if (getTabCount() > 2) {
				// The thread tab stays, so the count drops from 4 back to 1.
				remove(databaseView);
				remove(classView);
				remove(queryView);
			}
		}
	}

	/**
	 * Refresh display of all views, preserving the same tab
	 */
	public void refreshViews() {
		
		// refresh database view
		if (indexOfComponent(databaseView) >= 0) 
			databaseView.applyLook();
		
		// refresh class view
		if (indexOfComponent(classView) >= 0) 
			classView.applyTheme();

		// refresh query view
		if (indexOfComponent(queryView) >= 0) 
			queryView.refreshStyle();

		// refresh thread view
		threadView.applyFont();
	}

	/**
	 * Adds another thread and shows that thread on top of the other views
	 */
	public void showThread(ToolThread thread) {
		
		// add current thread
		threadView.addThread(thread);
		
		// bring thread panel to front
		setSelectedComponent(threadView);
	}
}
