/*
 * Holds the application-wide state: the main frame, focus router, clipboard and database
 * connection, all built in the constructor and reached elsewhere through the static instance.
 * After building the frame, it opens a database named by the first argument, or the most recent
 * file when settings ask for that. Other methods reload views, open object views in desktop
 * frames, place popup menus on screen, and show, print and log errors.
 */
package com.fenvedex.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.util.EnumSet;
import java.util.Set;

import javax.jdo.JDODataStoreException;
import javax.persistence.TupleElement;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Explorer {

  public static volatile Explorer instance;

  private final MainFrame mainFrame;
  private final FocusRouter eventRouter;
  private final Clipboard clipboard;
  private final DatabaseConnection connections;

  public Explorer(String[] args) {
    // Assigned before anything else, so code running during the rest of construction already sees
    // this app, though its mainFrame stays null until the frame is built.
    instance = this;

    eventRouter = new FocusRouter(this);
    connections = new DatabaseConnection(this);
    clipboard = new Clipboard("DataItem");
    mainFrame = new MainFrame(this);
    mainFrame.init();

    if (args.length > 0) {
      connections.open(args[0], false, null, null, false);
    } else if (ExplorerConfig.getSettings().isReopenLast()) {
      // getLatest(1) gives at most one path; an empty history leaves no database open.
      String[] recent = Config.getInstance(null).getRecentFiles().getLatest(1);
      if (recent.length > 0) {
        connections.open(recent[0], false, null, null, false);
      }
    }
  }

  public void exit() {
    // Exits at once when nothing is open; otherwise close(false) decides, and a false result keeps
    // the application running.
    if (!connections.isOpen() || connections.close(false)) {
      System.exit(0);
    }
  }

  public static MainFrame getMainFrame() {
    if (instance != null) {
      return instance.mainFrame;
    }
    return null;
  }

  public MdiDesktop getDesktop() {
    return mainFrame.getDetailPanel();
  }

  public DatabaseConnection getConnections() {
    return connections;
  }

  public FocusRouter getEventRouter() {
    return eventRouter;
  }

  public Clipboard getClipboard() {
    return clipboard;
  }

  public void refresh() {
    if (mainFrame != null) {
      IndexMapCache.instance.clearCache();
      mainFrame.refreshAll();
    }
  }

  public void reload() {
    try {
      // A data store failure stops the remaining steps and is shown as a dialog instead of
      // propagating.
      connections.clearCache();
      ExplorerConfig.reload();
      IndexMapCache.instance.clearCache();
      refreshAllViews();
    } catch (JDODataStoreException ex) {
      showError("Data Store Error", ex);
    }
  }

  public void refreshAllViews() {
    updateViews(EnumSet.allOf(BasePanel.Code.class));
  }

  public void updateViews(Set<BasePanel.Code> views) {
    mainFrame.updateView(views);
  }

  public void openView(CMD cmd, TupleElement[] projection, DataTreeNode... nodes) {
    DataTreeNode obj = null;
    String tabName = null;

    // nodes must hold at least one element, since nodes[0] is read first. Extent and query-result
    // nodes are shown as they are. Several nodes, or a table command, are wrapped together as an
    // array of their objects. A single node in tree mode is rewrapped from its own object, and its
    // label names the tab.
    if (nodes[0] instanceof ExtentItem) {
      obj = nodes[0];
      tabName = "Extent of " + nodes[0].getObjectClass();
    } else if (nodes[0] instanceof ResultListNode) {
      obj = nodes[0];
      tabName = "Query Result List";
    } else if (nodes.length > 1 || cmd.isTableViewer()) {
      Object[] objects = new Object[nodes.length];

      for (int i = 0; i < nodes.length; i++) {
        objects[i] = nodes[i].getObject();
      }
      obj = NodeFactory.create(objects, null, null, 0);
      tabName = "Selected Objects";
    } else {
      // opening a tree view for a single object
      obj = NodeFactory.create(nodes[0].getObject(), null, null, 0);
      tabName = obj.getLabel();
    }

    try {
      ItemPanel panel = cmd.isTableViewer() ? new ObjectTablePanel(this, obj, projection, tabName)
          : new ObjectTreePanel(this, obj, tabName);
      new DocumentFrame(getDesktop(), panel);
    } catch (Throwable e) {
      showError("Open View Error", e);
    }
  }

  public static void showError(String title, Throwable e) {
    // Walks to the innermost cause, so a wrapped failure shows the message of the exception that
    // started it.
    while (e.getCause() != null) {
      e = e.getCause();
    }
    showErrorMessage(title, e, e.getMessage());
  }

  public static void showErrorMessage(String title, Throwable e, String message) {
    JOptionPane.showMessageDialog(instance != null ? getMainFrame() : null, message, title, JOptionPane.ERROR_MESSAGE);
    e.printStackTrace();
    Config.getInstance(null).getLogger("explorer").logError(e);
  }

  public void showNotSupported() {
    JOptionPane.showMessageDialog(getMainFrame(), "Operation is not supported by this ObjectDB edition",
        "Not Supported", JOptionPane.INFORMATION_MESSAGE);
  }

  public void showPopupMenu(final PopupMenu menu, final Point point) {
    Dimension s = getMainFrame().getToolkit().getScreenSize();
    Dimension d = menu.getPopupMenu().getPreferredSize();
    // Moves the menu left of the point when it would pass the right screen edge, and above the
    // point when its bottom would come within 42 pixels of the screen bottom. For example, on a
    // 1920-pixel screen a 200-pixel menu at x 1800 would end at 2000, so x becomes 1600.
    if (point.x + d.width > s.width) { // Right
      point.x -= d.width;
    }
    if (point.y + d.height > s.height - 42) { // Bottom
      point.y -= d.height;
    }
    // show positions relative to mainFrame, so the screen point is converted to frame coordinates
    // first.
    SwingUtilities.convertPointFromScreen(point, mainFrame);
    // Display is deferred to the Swing event queue, with updateState run just before show.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        menu.updateState();
        menu.getPopupMenu().show(mainFrame, point.x, point.y);
      }
    });
  }
}
