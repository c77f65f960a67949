/*
 * Shows the managed types of the open database as a tree inside a titled panel and handles
 * commands for opening views of, and creating entities of, the selected type. The tree is rebuilt
 * from a ManagedTypeNode root whenever the schema tab is made visible, and reload restyles it from
 * the session cards style. Selection is drawn highlighted only while the focus router reports this
 * panel as active, which is why LOST_FOCUS just repaints. Commands that act on a type take it from
 * the nearest TypeNode on the selected path.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.util.Set;

import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.Type;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel that displays the managed types of the database schema in a tree.
 */
public final class SchemaPanel extends BasePanel {

    /**
     * Tree to display schema elements in a hierarchy.
     */
    private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

    public SchemaPanel(Explorer app) {
        super(app);

        addTitledComponent("Managed Types", tree);

        /*
         * Tree properties
         */
        tree.setRootVisible(false);
        // Single selection keeps getSelectedType tied to one path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        /*
         * Tree renderer: per-instance and to enable assign icons by schema tree node type
         */
        tree.setCellRenderer(new DefaultTreeCellRenderer() {

            /**
             * This method finds the image and text corresponding
             * to the selected value and returns the label, set up
             * to display the text and image.
             */
            @Override
            public Component getTreeCellRendererComponent(JTree tree,
                    Object value, boolean sel, boolean expanded, boolean leaf,
                    int row, boolean hasFocus) {
                // The selection highlight appears only while this panel is the router's active
                // handler; otherwise selected rows render as unselected.
                JLabel label = (JLabel) super.getTreeCellRendererComponent(
                        tree, value, sel & SchemaPanel.this.app.getEventRouter().isActive(SchemaPanel.this), expanded, leaf, row, hasFocus);
                // The renderer component is reused for every row, so the border set for an empty
                // icon name must be cleared each time.
                label.setBorder(null);

                /*
                 * Assign an icon according to the tree node type
                 */
                if (value instanceof SchemaItem) {
                    String s = ((SchemaItem) value).getIconName();
                    // A null name keeps the default icon from the superclass, and an empty name
                    // removes the icon and pads the text 2 pixels on the left. Any other name
                    // loads an icon from the schema folder.
                    if (s != null) {
                        if (s.length() > 0) {
                            label.setIcon(EditorUtil.loadIcon("schema/" + s));
                        } else {
                            label.setIcon(null);
                            label.setBorder(new EmptyBorder(0, 2, 0, 0));
                        }
                    }
                }

                return label;
            }
        });

        /*
         * Popup menu of the tree.
         */
        PopupMenu tpm = new PopupMenu("", SwingConstants.CENTER);
        tpm.addCommand(Command.WINDOW_TREE);
        tpm.addCommand(Command.WINDOW_TABLE);
        tpm.addSeparator();
        tpm.addCommand(Command.EDIT_NEW_ENTITIES);
        addPopupMenu(tree, tpm);

        /*
         * to receive focus events for an accurate system of active frame.
         */
        app.getEventRouter().addFocusListeners(this, true);
    }

    @Override
    public void reload() {
        StyleSet ps = ExplorerConfig.getSessionSettings();
        ViewStyle s = ps.getCardsStyle();
        s.applyToComponent(tree);
        SwingHelper.setFontRecursive(this, s.getFont());
        // Rows are 3 pixels taller than the cards font, so a font height of 15 gives rows of 18.
        tree.setRowHeight(ps.getRowHeight() + 3);
        repaint();
    }

    @Override
    public void setVisibleTabs(Set<BasePanel.Code> tabs) {
        // Nothing happens unless the schema tab is among the visible tabs.
        if (tabs.contains(BasePanel.Code.SCHEMA)) {
            TreeNode root;
            // With no open connection, an empty root replaces the tree, and because the root is
            // hidden the tree shows blank.
            if (getConnection().isOpen()) {
                root = new ManagedTypeNode(this);
            } else {
                root = new DefaultMutableTreeNode();
            }

            tree.setModel(new DefaultTreeModel(root));

            // Expands from the last row upward. Expanding a row inserts rows below it, so counting
            // down leaves the indices of rows not yet visited unchanged. With rows 0 to 2, rows 2,
            // 1 and 0 are expanded, and newly revealed rows are not visited.
            int i = tree.getRowCount();
            while (i-- > 0) {
                tree.expandPath(tree.getPathForRow(i));
            }
        }
    }

    //-------------------------------------------------------------------------
    // Utility Methods
    //-------------------------------------------------------------------------

    private Type getSelectedType() {
        TreePath tp = tree.getSelectionPath();

        if (tp != null) {
            int i = tp.getPathCount();
            // Scans from the selected node toward the root and returns the type of the closest
            // TypeNode; the result is null when nothing is selected or no TypeNode is on the path.
            while (i-- > 0) {
                Object node = tp.getPathComponent(i);
                if (node instanceof TypeNode) {
                    return ((TypeNode) node).getType();
                }
            }
        }

        return null;
    }

    //-------------------------------------------------------------------------
    // Commands
    //-------------------------------------------------------------------------

    @Override
    public boolean execute(Command cmd) throws Exception {
        switch (cmd) {
            case LOST_FOCUS:
                repaint();
                break;
            case EDIT_NEW_ENTITIES:
                Type type = getSelectedType();
                // A type that is not an IdentifiableType opens the editor without a preselected
                // type.
                FocusRouter.editNewEntity(type instanceof IdentifiableType ? (IdentifiableType) type : null);
                break;
            case EDIT_DELETE:
                deleteSelected();
                break;
            case WINDOW_TREE:
            case WINDOW_TABLE:
                openSelected(cmd);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean canExecute(Command cmd) {
        // EDIT_NEW_ENTITIES is not enabled here; the router enables it globally when a database is
        // open and still offers it to this panel's execute first.
        switch (cmd) {
            case EDIT_DELETE:
                return (getSelectedType() != null) && app.getConnections().isEditable();
            case WINDOW_TREE:
            case WINDOW_TABLE:
                return getSelectedType() instanceof IdentifiableType;
            default:
                return false;
        }
    }

    public void openSelected(Command cmd) {
        Type type = getSelectedType();
        if (type instanceof IdentifiableType) {
            // Saving focus on this panel makes the router ignore focus events while the view
            // opens, so this panel stays the active handler; restoreFocus then requests focus
            // back.
            app.getEventRouter().setSavedFocus(this);
            app.openView(cmd, null, new ExtentItem(this, (IdentifiableType) type));
            app.getEventRouter().restoreFocus();
        }
    }

    public void deleteSelected() {
    }

    public void refreshAll() {
        Explorer.instance.showNotSupported();
    }
}
