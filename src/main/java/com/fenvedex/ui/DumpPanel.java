/*
 * Shows the open database's storage tree in a titled JTree. setVisibleTabs rebuilds it from the
 * connection's root node, and reload restyles it from the session settings.
 */
package com.fenvedex.ui;

import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public final class DumpPanel extends BasePanel {

  private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

  public DumpPanel(Explorer app) {
    super(app);

    addTitledComponent("Dump", tree);

    app.getEventRouter().addFocusListeners(this, true);
  }

  @Override
  public void reload() {
    final int height = ExplorerConfig.getSessionSettings().getFontSize();
    // Rows are three pixels taller than the font size, so a size of 12 gives 15-pixel rows.
    tree.setRowHeight(height + 3);
    final ViewStyle style = ExplorerConfig.getSessionSettings().getStyle();
    style.applyToComponent(tree);
    SwingHelper.setFontRecursive(this, style.getFont());
  }

  @Override
  public void setVisibleTabs(Set<Code> panels) {
    // With no open connection the tree gets an empty placeholder root instead of reading storage.
    TreeNode root = getConnection().isOpen() ? new ModelTreeNode(getConnection().getStorage().getRootNode(), this)
        : new DefaultMutableTreeNode();
    tree.setModel(new DefaultTreeModel(root));
    // Row 0 is the root, so this expands the first level of children.
    tree.expandPath(tree.getPathForRow(0));
    reload();
  }
}
