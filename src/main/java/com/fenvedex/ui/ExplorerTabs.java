/*
 * Bottom-placed tab pane hosting the database, schema and query panels, plus a dump panel in debug
 * view. updateTabs inserts the tabs when a connection is open and removes them when it is not.
 * refreshViews reloads only the panels that are currently visible.
 */
package com.fenvedex.ui;

import java.awt.Font;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public final class ExplorerTabs extends JTabbedPane {
    private final Explorer explorer;
    private final DetailsPanel databaseView;
    private final BookmarksPanel databaseTable;
    private final SchemaPanel schemaView;
    private final QueryPanel queryView;
    private final DumpPanel dumpView;

    ExplorerTabs(Explorer explorer) {
        super(JTabbedPane.BOTTOM);
        setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        this.explorer = explorer;

        databaseTable = new BookmarksPanel(this.explorer);
        databaseView = new DetailsPanel(this.explorer);
        schemaView = new SchemaPanel(this.explorer);
        queryView = new QueryPanel(this.explorer);
        // Created only in debug view. Otherwise it stays null, and updateTabs skips its tab.
        dumpView = EditorUtil.isDebugView() ? new DumpPanel(this.explorer) : null;
    }

    /**
     * Hidden panels are not reloaded here.
     */
    public void refreshViews() {
        if ((databaseView.isVisible())) {
            databaseView.reload();
        }
        if ((databaseTable.isVisible())) {
            databaseTable.reload();
        }
        if ((schemaView.isVisible())) {
            schemaView.reload();
        }
        if ((queryView.isVisible())) {
            queryView.reload();
        }
    }

    public void updateTabs(Set<BasePanel.Code> options) {
        if (explorer.getConnections().isOpen()) {
            // A tab count under 2 means the tabs are not yet inserted, so repeated calls while
            // open add nothing twice.
            if (getTabCount() < 2) {
                // The database tab is a vertical split with details above bookmarks, divider at
                // 240 pixels.
                JSplitPane pageEntityView = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
                pageEntityView.setRequestFocusEnabled(false);
                pageEntityView.setTopComponent(databaseView);
                pageEntityView.setBottomComponent(databaseTable);
                pageEntityView.setDividerLocation(240);
                insertTab("Database", EditorUtil.loadIcon("database.gif"), pageEntityView, "Database View", 0);
                insertTab("Schema", EditorUtil.loadIcon("class.gif"), schemaView, "Class View", 1);
                insertTab("Query", EditorUtil.loadIcon("query.gif"), queryView, "Query View", 2);
                if (dumpView != null) {
                    insertTab("Dump", EditorUtil.loadIcon("database.gif"), dumpView, "Dump View", 3);
                }
                doLayout();
                setFont(getFont().deriveFont(Font.PLAIN, 11.0F));
                refreshViews();
                // After tabs are built, the schema tab is shown first.
                setSelectedComponent(schemaView);
            }
        } else if (getTabCount() >= 2) {
            // The panels stay in their fields, so the next open reinserts the same instances.
            removeAll();
        }
    }

    public void handleEvent(DataTreeEvent e) {
    }
}
