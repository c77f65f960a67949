/*
 * Top-level window with a toolbar, a status bar and a split pane: the tree tabs sit on the left
 * and the MDI desktop on the right. The constructor creates the parts and listeners, and init must
 * then be called to lay them out, restore the saved bounds and show the window. Moving or resizing
 * the window stores its bounds in the window settings and saves the configuration. Closing is
 * routed to the application's exit. updateView rebuilds the title from the connection state,
 * passes the event set to the tabs and to every nested panel, and replaces the menu bar when a
 * MENU event is present.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;

public final class MainFrame extends JFrame
{
    private final Explorer app;
    private ExplorerTabs treeView;
    private final MdiDesktop detailPanel;
    private final StatusBar statusBar;


    public MainFrame(final Explorer app)
    {
        super("ObjectDB Explorer");
        this.app = app;

        treeView = new ExplorerTabs(app);
        detailPanel = new MdiDesktop(app);
        statusBar = new StatusBar("Ready");

        // Setup icon, close operation, and listeners
        setIconImage(EditorUtil.loadIcon("explorer.gif").getImage());
        // Closing does nothing by itself; the window listener below calls app.exit(), which then
        // decides what happens.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent event) {
                takeMainWindowBounds();
            }
            @Override
            public void componentResized(ComponentEvent event) {
                takeMainWindowBounds();
            }
            private void takeMainWindowBounds() {
                // Ignored while the window is hidden, so only a shown window's bounds are saved;
                // each move or resize event writes the configuration.
                if (isVisible()) {
                    ExplorerConfig.getWindowSettings().getMainBounds().setBounds(MainFrame.this.getBounds());
                    ExplorerConfig.getInstance().save();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                MainFrame.this.app.exit();
            }
            @Override
            public void windowActivated(WindowEvent event) {
                MainFrame.this.requestFocus();
            }
        });
    }


    public void init()
    {
        // Starts with the menu for no open connection, and updateView replaces it on a MENU event.
        setJMenuBar(new ExplorerMenuBar(false));

        MainToolBar tbr = new MainToolBar();
        getContentPane().add(tbr, BorderLayout.NORTH);
        getContentPane().add(statusBar, BorderLayout.SOUTH);

        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeView, detailPanel);
        pane.setDividerLocation(400);
        getContentPane().add(pane, BorderLayout.CENTER);

        Rectangle rect = ExplorerConfig.getWindowSettings().getMainBounds();
        // Clamps the restored bounds to the screen origin and a 400 by 300 minimum; for example,
        // saved (-20, 10, 200, 500) becomes (0, 10, 400, 500).
        rect.x = Math.max(rect.x, 0);
        rect.y = Math.max(rect.y, 0);
        rect.width = Math.max(rect.width, 400);
        rect.height = Math.max(rect.height, 300);
        setBounds(rect);

        setVisible(true);
        requestFocus();

        refreshAll();
    }

    public ExplorerTabs getTreeView()
    {
        return treeView;
    }

    public MdiDesktop getDetailPanel()
    {
        return detailPanel;
    }

    public StatusBar getStatusBar()
    {
        return statusBar;
    }

    public void refreshAll()
    {
        treeView.refreshViews();
        detailPanel.refreshAll();
    }

    public void updateView(Set<BasePanel.Code> events)
    {
        // Update main frame title
        String title = "ObjectDB Explorer";

        DatabaseConnection connection = app.getConnections();
        if (connection.isOpen()) {
            // Title parts are appended in order, for example ' - sales [:6000] [Read Only]
            // (modified)'; the port appears only when the factory has an embedded-client-port
            // property, and the read-only and modified checks run even when no connection is open.
            title += " - " + connection.getDatabaseName();
            Object port = connection.getEntityManagerFactory().getProperties().get("embedded-client-port");
            if (port != null) title += " [:" + port + "]";
        }
        if (connection.isReadOnly()) title += " [Read Only]";
        if (connection.isDirty()) title += " (modified)";

        setTitle(title);

        // Update individual sub-components
        treeView.updateTabs(events);
        refreshComponents(getContentPane(), events);

        // Regenerate menu if requested
        if (events.contains(BasePanel.Code.MENU)) {
            setJMenuBar(new ExplorerMenuBar(connection.isOpen()));
        }
    }

    /**
     * Works depth-first: each JComponent child is refreshed before its container, non-Swing
     * children are not descended into, and only BasePanel containers receive the event set.
     */
    static void refreshComponents(Container container, Set<BasePanel.Code> events)
    {
        Component[] cmps = container.getComponents();
        for (Component cmp : cmps) {
            if (cmp instanceof JComponent) {
                refreshComponents((JComponent) cmp, events);
            }
        }
        if (container instanceof BasePanel) {
            ((BasePanel) container).setVisibleTabs(events);
        }
    }
}
