/*
 * A folder browser that is its own TreeModel: the root is the FileOperations object, its children
 * are the file system roots from listRoots, and below them come sorted directories (for plain
 * folders only non-hidden ones; for archives their listDirectories). setFileModel must run before
 * the tree can show anything, since it installs the tree as its own model along with the renderer
 * and the editor. Commands from the popup menu or the accelerators go through execute, which acts
 * on the current selection and hands file work to FileOperations and clipboard work to the
 * FileChooserDialog actions. PROPERTIES starts a lower-priority thread that walks a stack of
 * pending folders and reports running totals. The fire methods send model events and clear the
 * one-entry child cache.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class FileTree extends JTree
    implements TreeModel, MouseListener, CommandListener, Runnable {

    /** Background thread computing folder statistics. */
    private Thread worker;

    /** Queue of the remaining paths to be scanned by worker. */
    private Stack pending;

    /** Invisible root for the tree. */
    private FileOperations fileModel;

    /** Path requested for selection (or null). */
    private String pathToSelect;

    /** Actions positioned above the tree. */
    FileChooserDialog actions;

    /** List of model listeners. */
    private ArrayList treeListeners = new ArrayList(4);

    /**
	 * Creates a new empty uninitialized tree.
	 * Showing or fetching the root children will not work before setFileModel.
	 */
    public FileTree() {
        // Makes the tree editable and hides the root, so the FileOperations object never shows as
        // a row and the file system roots appear as top-level rows.
        configureTree();
        getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Adjust appearance: remove branch lines
        putClientProperty("JTree.lineStyle", "None");
        // Relax over-compact vertical row distance.
        setRowHeight(Math.max(getRowHeight() + 1, 16));
        // Register accelerators
        Command.EDIT_DELETE.registerAcceleratorFor(this);
        Command.EDIT_CUT.registerAcceleratorFor(this);
        Command.EDIT_COPY.registerAcceleratorFor(this);
        Command.EDIT_PASTE.registerAcceleratorFor(this);
        // Tolerate failure of the cell edition setup
        try {
            // With this flag set, leaving an edit (for example by clicking elsewhere) commits the
            // typed name through valueForPathChanged instead of discarding it. A failure here is
            // ignored and the editor keeps its default behaviour.
            setInvokesStopCellEditing(true);
        } catch (Throwable exc) {
        }
        // Request popup notification and focus transfer
        addMouseListener(this);
        // Focus changes are reported to the explorer's shared event router.
        addFocusListener(Explorer.instance.getEventRouter());
    }

    /** Setups required parent actions! */
    public void setActions(FileChooserDialog actions) {
        // mousePressed does nothing while this is null, but execute and run call it without a
        // check, so it must be set before cut, copy, paste or PROPERTIES are used.
        this.actions = actions;
    }

    /** Slow initialization: real model is here. */
    public void setFileModel(FileOperations fileModel) {
        this.fileModel = fileModel;
        // The tree is its own model, and getRoot returns fileModel, so the field must be assigned
        // first.
        setModel(this);
        // The renderer must be installed before the editor, because FileCellEditor reads
        // getCellRenderer when it is built.
        setCellRenderer(new IconCellRenderer());
        setCellEditor(new FileCellEditor());
        if (fileModel.isRootExpanded()) {
            expandRow(0);
        }
        // The cast holds because IconCellRenderer extends DefaultTreeCellRenderer. For File nodes,
        // IconCellRenderer sets its own icon on each call, so these defaults show only for other
        // values.
        DefaultTreeCellRenderer renderer =
            (DefaultTreeCellRenderer) getCellRenderer();
        ImageIcon icon = EditorUtil.loadIcon("folderOpen.gif");
        renderer.setOpenIcon(icon);
        renderer.setClosedIcon(icon);
        renderer.setLeafIcon(icon);
    }

    /**
	 * Stores the given path and selects and shows the section of the tree
	 * matching the last session path.
	 */
    public void selectPath(String path) {
        // The argument is only stored. The search below uses the last path from the session
        // settings and returns without selecting anything when no path is recorded.
        pathToSelect = path;
        path = Config.forSession(null).getSessionSettings().getLastPath();
        if (path == null) return;
        // Expand each visible row matching a prefix until path is found.
        for (int i = 0; i < getRowCount(); i++) {
            TreePath tr = getPathForRow(i);
            String value = tr.getLastPathComponent().toString();
            if (path.startsWith(value)) {
                if (path.length() == value.length()) {
                    setSelectionPath(tr);
                    // move scroll view position to show some trail.
                    JViewport viewport = (JViewport) this.getParent();
                    Rectangle rect = getPathBounds(tr);
                    // Scrolls so that four rows above the selected one stay in view, clamped at
                    // the top. For example, y=100 with row height 16 gives y=36.
                    rect.y = Math.max(0, rect.y -= getRowHeight() * 4);
                    Point point = new Point(0, rect.y);
                    viewport.setViewPosition(point);
                    return;
                } else {
                    expandPath(tr);
                }
            }
        }
    }

    /** Executes operations on current path or its contens. */
    public boolean execute(Command cmd) throws IOException {
        // A false result covers a missing selection, so tr is non-null below.
        if (!canExecute(cmd)) {
            return false;
        }
        TreePath tr = getSelectionPath();
        if (cmd == Command.DIR_CREATE) {
            File subf = (File) tr.getLastPathComponent();
            File nf = fileModel.createFolder(subf);
            // The structure event clears the child cache, so the new folder is listed before its
            // path is built and the tree starts editing its name.
            fireStructureChanged(tr);
            tr = SwingHelper.appendPath(tr, nf);
            startEditingAtPath(tr);
        } else if (cmd == Command.EDIT_CUT) {
            actions.setTreeSelectionWithCache(tr);
            // All rows are refreshed so the renderer can redraw the nodes that actions now reports
            // as selected with lightened icons.
            fireAllNodesChanged();
        } else if (cmd == Command.EDIT_COPY) {
            actions.setTreeSelection(this.getSelectionPath());
        } else if (cmd == Command.EDIT_PASTE) {
            actions.pasteSelected();
        } else if (cmd == Command.EDIT_DELETE) {
            File target = (File) tr.getLastPathComponent();
            String name = target.getName();
            String q = "Delete folder '" + name + "' and all its content ?";
            if (SwingHelper.showMessage(Explorer.getMainFrame(), q,
                "Folder Deletion", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                // Any answer other than Yes cancels the command and reports it as not executed.
                return false;
            }
            tr = SwingHelper.parentPath(tr);
            // The index is read before the delete, while the folder is still listed. Afterwards
            // getIndexOfChild would return -1 for it.
            int index = this.getIndexOfChild(
                (File) tr.getLastPathComponent(), target);
            fileModel.delete(new File[]{target});
            fireNodesRemoved(tr, index, target);
            // After the deletion the selection moves to the parent folder.
            this.setSelectionPath(tr);
        } else if (cmd == Command.EDIT_RENAME) {
            startEditingAtPath(tr);
        } else if (cmd == Command.PROPERTIES) {
            // This locks the same monitor as run, which releases it only during wait(10), so the
            // counters are reset between scan steps. A running worker reads the new stack at its
            // next loop check. A new thread starts only when none is running.
            synchronized (this) {
                pending = new Stack();
                pending.push(tr.getLastPathComponent());
                totalSize = 0;
                fileCount = 0;
                folderCount = 0;
                if (worker == null) {
                    worker = new Thread(this);
                    int prt = worker.getPriority();
                    worker.setPriority(prt - 1);
                    worker.start();
                }
            }
        }
        return true;
    }

    /** Defines which actions are valid. */
    public boolean canExecute(Command command) {
        TreePath tr = this.getSelectionPath();
        // Without a selection no command is allowed. Create, paste and properties work on any
        // selected folder, including a file system root.
        if (tr == null) return false;
        if (command == Command.DIR_CREATE ||
            command == Command.EDIT_PASTE ||
            command == Command.PROPERTIES) {
            return true;
        } else {
            File file = (File) tr.getLastPathComponent();
            // Cut, copy, delete and rename are refused for file system roots, whose parent is
            // null.
            return (file.getParentFile() != null);
        }
    }

    /** Shows the folder popup menu on a popup trigger. */
    public void mousePressed(MouseEvent event) {
        if (actions == null) return;
        // isMetaDown also accepts the right button on platforms where the popup trigger comes on
        // release and not on press.
        if (!event.isPopupTrigger() && !event.isMetaDown()) {
            return;
        }
        Point point = event.getPoint();
        int row = this.getRowForLocation(point.x, point.y);
        // Right-clicking an unselected row selects it first, so the menu acts on that row. A click
        // on empty space keeps the current selection.
        if (row >= 0 && !this.isRowSelected(row)) {
            this.setSelectionRow(row);
        }
        PopupMenu popup = new PopupMenu("", 0);
        popup.addCommand(Command.DIR_CREATE);
        popup.addSeparator();
        popup.addCommand(Command.EDIT_CUT);
        popup.addCommand(Command.EDIT_COPY);
        popup.addCommand(Command.EDIT_PASTE);
        popup.addCommand(Command.EDIT_DELETE);
        popup.addSeparator();
        popup.addCommand(Command.EDIT_RENAME);
        popup.addCommand(Command.PROPERTIES);
        popup.build();
        actions.showPopup(this, popup, point, true);
    }

    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}

    // 'pending' folder stats computation //////////////////////////////////

    /** Folder statistics. */
    private int folderCount;
    private int fileCount;
    private long totalSize;

    /** Gradually scans all pending folders. */
    public synchronized void run() {
        // Walks depth first: subfolders are pushed in reverse so they are popped in listing order.
        // wait(10) releases the monitor after each folder, which lets execute or resetScan replace
        // or empty the stack in between.
        while (!pending.isEmpty()) {
            File file = (File) pending.pop();
            if ((Object) file instanceof ArchiveFile) {
                ArchiveFile zip = (ArchiveFile) (Object) file;
                // Archive contents are counted from the archive's own directory and file listings
                // rather than from file.list.
                File[] sub = zip.listDirectories();
                folderCount += sub.length;
                int index = sub.length;
                while (index-- > 0) pending.push(sub[index]);
                File[] files = zip.listFiles();
                fileCount += files.length;
                index = files.length;
                while (index-- > 0) totalSize += files[index].length();
            } else {
                String[] names = file.list();
                // A null list (an unreadable folder or a non-directory) adds nothing and the scan
                // goes on.
                if (names != null) {
                    int index = names.length;
                    while (index-- > 0) {
                        File child = new File(file, names[index]);
                        if (child.isDirectory()) {
                            folderCount++;
                            pending.push(child);
                        } else {
                            fileCount++;
                            totalSize += child.length();
                        }
                    }
                }
            }
            // Totals are reported after every folder so the display grows while the scan runs.
            actions.showDirectoryStats(folderCount, fileCount, totalSize);
            try {
                wait(10);
            } catch (InterruptedException exc) {}
        }
        actions.showDirectoryStats(folderCount, fileCount, totalSize);
        // Clearing the worker lets the next PROPERTIES command start a new thread.
        worker = null;
    }

    /**
     * Empties the stack so a running scan ends at its next check, after one last report. The
     * counters are reset only when a scan has been set up.
     */
    synchronized void resetScan() {
        if (pending != null) {
            pending.clear();
            totalSize = 0;
            fileCount = 0;
            folderCount = 0;
        }
    }

    // Inner classes ////////////////////////////////////////////////////////

    /** Tree node renderer. */
    final class IconCellRenderer extends DefaultTreeCellRenderer {

        /**
         * The icons are loaded once per renderer instance. The two lightened variants are derived
         * in the constructor.
         */
        private ImageIcon
            driveIcon = EditorUtil.loadIcon("hardDrive.gif"),
            floppyIcon = EditorUtil.loadIcon("floppyDrive.gif"),
            openFolderIcon = EditorUtil.loadIcon("folderOpen.gif"),
            closedFolderIcon = EditorUtil.loadIcon("folderClosed.gif"),
            darkOpenIcon, darkClosedIcon;

        IconCellRenderer() {
            darkOpenIcon = FileChooserDialog.lightenIcon(
                openFolderIcon.getImage());
            darkClosedIcon = FileChooserDialog.lightenIcon(
                closedFolderIcon.getImage());
            setFont(SwingHelper.getDefaultFont());
        }

        // Deduces type and status from displayed file.
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row,
            boolean hasFocus) {
            JLabel renderer = (JLabel) super.getTreeCellRendererComponent(
                tree, value, selected, expanded, leaf, row, hasFocus);
            // Checks run in order: a file that actions marks as selected, then a file system root
            // (floppy or drive), then a plain folder, open when selected and closed otherwise.
            if (value instanceof File) {
                File file = (File) value;
                if (actions != null && actions.isFileSelected(file)) {
                    if (selected) {
                        renderer.setIcon(darkOpenIcon);
                    } else {
                        renderer.setIcon(darkClosedIcon);
                    }
                } else if (file.getParentFile() == null) {
                    String path = file.getAbsolutePath();
                    if (path.equals("A:\\") || path.equals("B:\\")) {
                        renderer.setIcon(floppyIcon);
                    } else {
                        renderer.setIcon(driveIcon);
                    }
                } else if (selected) {
                    renderer.setIcon(openFolderIcon);
                } else {
                    renderer.setIcon(closedFolderIcon);
                }
            }
            return renderer;
        }
    }

    /** Nonshared cell editor specializing selection of all text. */
    final class FileCellEditor extends DefaultTreeCellEditor {

        FileCellEditor() {
            // The editor shares the tree's current renderer, so setFileModel builds it after
            // setCellRenderer.
            super(FileTree.this,
                (DefaultTreeCellRenderer) FileTree.this.getCellRenderer());
        }

        // Automatically selects all file names.
        @Override
        public boolean shouldSelectCell(EventObject event) {
            if (super.shouldSelectCell(event)) {
                // Selecting the whole name when editing starts lets typing replace it.
                if (editingComponent instanceof JTextField) {
                    ((JTextField) editingComponent).selectAll();
                }
                return true;
            }
            return false;
        }
    }

    // TreeModel ////////////////////////////////////////////////////////////

    /** Provides simple names instead of absolute ones for nodes. */
    @Override
    public String convertValueToText(Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus) {
        if (value instanceof File) {
            String val = ((File) value).getName();
            // File system roots have an empty name, so the absolute path, such as "C:\", is shown
            // instead.
            if (val.length() > 0) {
                return val;
            } else {
                return ((File) value).getAbsolutePath();
            }
        }
        return value.toString();
    }

    @Override
    public boolean isPathEditable(TreePath path) {
        Object last = path.getLastPathComponent();
        // Only folders with a parent can be renamed. Roots and the synthetic root cannot.
        return (last instanceof File)
            && ((File) last).getParentFile() != null;
    }

    public Object getRoot() {
        return fileModel;
    }

    // File scanning cache: to avoid duplicate queries.
    private Object cachedParent;
    private File[] cachedChildren;

    // Children are ordered and skip leaf files.
    public Object getChild(Object parent, int index) {
        // JTree asks for the count and then for each child of the same parent, so these calls
        // reuse the cached listing.
        return listChildren(parent)[index];
    }

    public int getChildCount(Object parent) {
        return listChildren(parent).length;
    }

    // The synthetic root and the file system roots are never leaves.
    public boolean isLeaf(Object node) {
        // The synthetic root and the file system roots are reported as expandable without listing
        // them. Other folders are leaves when they have no listed subdirectory.
        if (node instanceof FileOperations ||
            ((File) node).getParentFile() == null) {
            return false;
        } else {
            return getChildCount(node) == 0;
        }
    }

    public void valueForPathChanged(TreePath path, Object object) {
        try {
            // Change the file name in FS and in model.
            File file = (File) path.getLastPathComponent();
            String name = object.toString();
            // Renames on disk first. If rename throws, the tree is left unchanged and the error is
            // shown.
            File newFile = fileModel.rename(file, name);
            // Rebuild hierarchy and select path again.
            TreePath parent = SwingHelper.parentPath(path);
            fireStructureChanged(parent);
            int index = this.getIndexOfChild(
                (File) parent.getLastPathComponent(), newFile);
            // The row is computed on the assumption that the parent's children sit directly below
            // it after the structure event. For example, parent at row 3 and the renamed folder
            // sorted to index 2 selects row 6.
            int row = this.getRowForPath(parent);
            this.setSelectionRow(row + 1 + index);
        } catch (Exception exc) {
            Explorer.showError("File Operation Error", exc);
        }
    }

    public int getIndexOfChild(Object parent, Object node) {
        File[] files = listChildren(parent);
        int n = files.length;
        // A linear search from the end, using File.equals. It returns -1 when the node is no
        // longer listed.
        while (n-- > 0) {
            if (node.equals(files[n])) {
                return n;
            }
        }
        return -1;
    }

    private File[] listChildren(Object parent) {

        // A one-entry cache compared by identity. The structure, insert and remove events set
        // cachedParent to null so the next call lists again. fireNodesChanged leaves it as it is.
        if (parent == cachedParent) return cachedChildren;
        cachedParent = parent;

        // Root is synthesized with all possible roots.
        if (parent instanceof FileOperations) {
            cachedChildren = ((FileOperations) parent).listRoots();
            return cachedChildren;
        }

        // Archive directories.
        if (parent instanceof ArchiveFile) {
            cachedChildren = ((ArchiveFile) parent).listDirectories();
            return cachedChildren;
        }

        // Real file parent to provide children.
        File file = (File) parent;
        if (!file.isDirectory())
            return cachedChildren = new File[0];
        String[] names = file.list();
        if (names == null)
            return cachedChildren = new File[0];

        // Filter and order directories
        ArrayList dirs = new ArrayList(names.length);
        // Insertion sort by File.compareTo: step back while the new folder compares less than or
        // equal, then insert after that point. For example, with [a, c], adding b stops at a and
        // gives [a, b, c].
        for (int index = names.length; index-- > 0; ) {
            File dir = new File(file, names[index]);
            // Only visible directories are listed.
            if (dir.isDirectory() && !dir.isHidden()) {
                int i = dirs.size();
                while (--i >= 0 && dir.compareTo((File) dirs.get(i)) <= 0) ;
                dirs.add(i + 1, dir);
            }
        }
        cachedChildren = (File[]) dirs.toArray(new File[dirs.size()]);
        return cachedChildren;
    }

    // Listener management.
    public void addTreeModelListener(TreeModelListener listener) {
        treeListeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        treeListeners.remove(listener);
    }

    // Internal firing of events ////////////////////////////////////////////

    // Notifies the shorter path first.
    void fireStructureChangedPair(TreePath first, TreePath second) {
        // The shorter, outer path is refreshed before the deeper one.
        if (first.getPathCount() < second.getPathCount()) {
            fireStructureChanged(first);
            fireStructureChanged(second);
        } else {
            fireStructureChanged(second);
            fireStructureChanged(first);
        }
    }

    // Synchronously forces tree to refresh specified path completely.
    void fireStructureChanged(TreePath parent) {
        // The cache is cleared because the children under this path may have changed.
        cachedParent = null;
        TreeModelEvent event = new TreeModelEvent(this, parent);
        // Listeners are notified from the last added to the first.
        for (int n = treeListeners.size(); n-- > 0; ) {
            TreeModelListener listener =
                (TreeModelListener) treeListeners.get(n);
            listener.treeStructureChanged(event);
        }
    }

    // Forces repaint of all visible nodes.
    void fireAllNodesChanged() {
        // The tree is read for each row and the loop walks only the rows currently visible.
        for (int n = 0; n < this.getRowCount(); n++) {
            TreePath tr = this.getPathForRow(n);
            fireNodesChanged(tr);
        }
    }

    // Synchronously forces single node to be completely repainted.
    void fireNodesChanged(TreePath parent) {
        TreeModelEvent event = new TreeModelEvent(this, parent);
        for (int n = treeListeners.size(); n-- > 0; ) {
            TreeModelListener listener =
                (TreeModelListener) treeListeners.get(n);
            listener.treeNodesChanged(event);
        }
    }

    // Notifies insertion of a single child.
    void fireNodesInserted(TreePath parent, int index, File child) {
        // Clearing the cache makes the inserted child show up in the next listing.
        cachedParent = null;
        int[] indices = new int[]{index};
        Object[] children = new Object[]{child};
        TreeModelEvent event = new TreeModelEvent(
            this, parent, indices, children);
        for (int n = treeListeners.size(); n-- > 0; ) {
            TreeModelListener listener =
                (TreeModelListener) treeListeners.get(n);
            listener.treeNodesInserted(event);
        }
    }

    // Notifies removal of a single child.
    void fireNodesRemoved(TreePath parent, int index, File child) {
        cachedParent = null;
        int[] indices = new int[]{index};
        Object[] children = new Object[]{child};
        TreeModelEvent event = new TreeModelEvent(
            this, parent, indices, children);
        for (int n = treeListeners.size(); n-- > 0; ) {
            TreeModelListener listener =
                (TreeModelListener) treeListeners.get(n);
            listener.treeNodesRemoved(event);
        }
    }

    // Initialization ///////////////////////////////////////////////////////

    private void configureTree() {
        setEditable(true);
        setRootVisible(false);
    }
}
