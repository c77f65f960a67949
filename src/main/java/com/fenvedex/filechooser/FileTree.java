package com.fenvedex.filechooser;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.files.FileSystem;
import com.fenvedex.protocol.client.RemoteFile;
import com.fenvedex.settings.EnvironmentSettings;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.ui.action.ActionHandler;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.mainwindow.AppMenu;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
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

/**
 * <code>FileTree</code> provides the model for the actual file/directory component used by 
 * {@link FileChooserDialog}.&nbsp; Most of the methods in this class are public 
 * event-related methods necessary for the correct implementation of the 
 * <code>TreeModel</code> interface.
 */
public class FileTree extends JTree implements TreeModel, MouseListener, ActionHandler, Runnable {

    // instance variables
    private FileChooserDialog controller;        // parent component of this folder component
    private FileSystem        fileSystemRoot;    // the root FileSystem instance of this component
    private String            selectedPath;      // the key under which the selected path is saved
    private ArrayList         treeModelListeners = new ArrayList(4);

    private Object   cachedParent;        // cached parent for method listChildren()
    private File[]   cachedChildren;      // cached children   for method listChildren()
    private Thread   scanThread;          // a thread performing the scan of the "file information" method                            
    private Stack    pendingStack;        // the stack of not-yet-scanned directories
    private int      dirCount, fileCount;    // file statistics
    private long     byteCount;

    // editor/rendering actions
    CommandAction newFolderAction =
        new CommandAction("New Directory...", 0, null, "newFolder",
                          "Create a new subdirectory", this);

    CommandAction cutAction =
        new CommandAction("Cut", 0, CommandAction.ctrlKeyStroke('X'), "cut",
                          "Cut the selected directory and moves it to the clipboard", this);
    
    CommandAction copyAction =
        new CommandAction("Copy", 0, CommandAction.ctrlKeyStroke('C'), "copy",
                          "Copy the selected directory to the clipboard", this);
    
    CommandAction pasteAction =
        new CommandAction("Paste", 0, CommandAction.ctrlKeyStroke('V'), "paste",
                          "Paste clipboard content into the selected directory", this);
    
    CommandAction deleteAction =
        new CommandAction("Delete", 0, CommandAction.plainKeyStroke(KeyEvent.VK_DELETE), "delete",
                          "Delete the selected directory", this);
    
    CommandAction renameAction =
        new CommandAction("Rename...", 0, null, null,
                          "Rename the selected directory", this);
    
    CommandAction propertiesAction =
        new CommandAction("Properties", 0, null, null,
                          "Show properties of the selected directory", this);

    /**
     * Creates a new <code>FileTree</code> instance.
     */
    public FileTree() {
        initTree();
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        putClientProperty("JTree.lineStyle", "None");
        // Rows are at least 16 pixels high and always one pixel taller than the default.
        setRowHeight(Math.max((getRowHeight() + 1), 16));

        // Only these four commands get keyboard shortcuts; the others are reachable only through
        // the context menu.
        deleteAction.bindKey(this);
        cutAction.bindKey(this);
        copyAction.bindKey(this);
        pasteAction.bindKey(this);
        
        // Commit the edited name when editing is interrupted;
        // any failure here is ignored.
        try {
            setInvokesStopCellEditing(true);
        }
        catch (Throwable ignored) {}

        addMouseListener(this);
    }

    /**
     * Links this <code>FileTree</code> to the {@link FileChooserDialog} that
     * contains it, so that directory operations can be reported to the dialog.
     * @param controller
     * 		the <code>FileChooserDialog</code> which owns this
     * 		<code>FileTree</code> object.
     */
    public void setController(FileChooserDialog controller) {
        this.controller = controller;
    }

    /**
     * Associates the 'fileSystemRoot' object ({@link FileSystem} instance) used for 
     * the physical file directory hierarchy, to the model and render objects which 
     * traverse or show it.
     * @param fsRoot
     *      the <code>FileSystem</code> instance to associate with this
     *      <code>FileTree</code>.
     */
    public void setFileSystemRoot(FileSystem fsRoot) {
        fileSystemRoot = fsRoot;
        // fileSystemRoot must be assigned before this, since the tree immediately queries
        // getRoot() on its model, which is this object.
        setModel(this);
        setCellRenderer(new FileTreeRenderer(this));
        // The renderer must be installed first: FileTreeEditor casts getCellRenderer() to
        // DefaultTreeCellRenderer and passes it to its superclass.
        setCellEditor(new FileTreeEditor(this));
        // With the root hidden, row 0 is the first top-level root.
        if (fsRoot.isCaseSensitive())
            expandRow(0);
        
        // These default icons apply only to values that are not File. FileTreeRenderer replaces
        // the icon for every File node.
        DefaultTreeCellRenderer p = (DefaultTreeCellRenderer) getCellRenderer();
        ImageIcon ops = CommonUtil.loadIcon("folderOpen.gif");
        p.setOpenIcon(ops);
        p.setClosedIcon(ops);
        p.setLeafIcon(ops);
    }

    /**
     * Restores the path yielded by the call <code>EnvironmentSettings.getInstance()
     * .getValue(key)</code> to selection state in this {@link FileTree} instance, if it 
     * is still present in the tree.
     * 
     * @param key
     *      the property name used to index the desired path.
     */
    public void selectPath (String key) {
        // The key is kept so that savePath() later writes under the same setting.
        selectedPath = key;
        String path = (String) EnvironmentSettings.getInstance().getValue(selectedPath);
        if (path == null)
            return;
        // getRowCount() is re-read on every pass, so rows added by expandPath() below are visited
        // in the same loop. Each row whose path string is a prefix of the saved path is expanded.
        // Example: a saved "C:\a\b" expands "C:\" and "C:\a", then selects "C:\a\b".
        for (int n = 0; n < getRowCount(); n++) {
            TreePath tp = getPathForRow(n);
            String dirName = tp.getLastPathComponent().toString();
            if (path.startsWith(dirName)) {
                if (path.length() == dirName.length()) {
                    setSelectionPath(tp);
                    // This requires that the tree sits directly inside a JViewport, such as a
                    // JScrollPane's.
                    JViewport v = (JViewport) getParent();
                    int height  = v.getHeight();
                    int marker  = getPathBounds(tp).y;
                    // The view is scrolled so the selected row sits about four rows below the top,
                    // clamped at 0 near the start. Example: a row at y = 40 with 16-pixel rows
                    // gives 40 - 64, which clamps to 0.
                    marker -= getRowHeight() * 4;
                    marker = Math.max(0, marker);
                    Point p = new Point(0, marker);
                    v.setViewPosition(p);

                    break;                                // we are done
                }
                expandPath(tp);
            }
        }
    }

    /**
     * Saves the current selection state as a recoverable entry within the application's 
     * environmental file, within a select category.
     */
    void savePath() {
        if (selectedPath == null)
            return;
        TreePath tp = getSelectionPath();
        if (tp == null)
            return;
        // File.toString() is stored, the same form that selectPath() compares against.
        EnvironmentSettings.getInstance().putValue(
                selectedPath,
                tp.getLastPathComponent().toString());
        EnvironmentSettings.saveInstance();
    }

    /**
     * Performs operations resulting from element selection in this <code>FileTree</code> 
     * instance.
     */
    public void handle(final CommandAction ca) throws IOException {
        // This also rejects a null selection, so tp below is never null.
        if (!accepts(ca))
            return;

        TreePath tp = getSelectionPath();
        if (ca == newFolderAction) {          // ---- "New Directory..." command ----
            File parentDir = (File) tp.getLastPathComponent();
            File dir = fileSystemRoot.createFolder(parentDir);
            // The parent is reloaded before editing so the new folder exists as a row that editing
            // can start at.
            fireStructureChanged(tp);
            startEditingAtPath(SwingUtil.appendPath(tp, dir));

        } else if (ca == cutAction) {         // ---- "Cut" command ----
            controller.setPendingNodeWithPath(tp);
            // Every visible row is repainted so the renderer can grey out the pending node through
            // isPending().
            fireAllNodesChanged();
        }

        else if (ca == copyAction) {          // ---- "Copy" command ----
            controller.setPendingNode(getSelectionPath());

        } else if (ca == pasteAction) {       // ---- "Paste" command ----
            controller.pasteSelected();

        } else if (ca == deleteAction) {      // ---- "Delete" command ----
            final File dir = (File) tp.getLastPathComponent();
            final int option = SwingUtil.showOptionDialog(ExplorerWindow.getFrame(),
                    "Delete folder '" + dir.getName() + "' and all its content ?",
                    "Folder Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            
            if (option != JOptionPane.YES_OPTION)
            	return;                           // no need to redraw everything
            
            final TreePath p = SwingUtil.parentPath(tp);
            // The index is taken before deletion, while the parent's listing still contains dir;
            // the removal event needs the old index.
            final int removedIndex = getIndexOfChild((File) p.getLastPathComponent(), dir);
            fileSystemRoot.deleteFiles(new File[]{dir});
            fireNodesRemoved(p, removedIndex, dir);
            // Selection moves to the parent because the deleted node's path is no longer valid.
            setSelectionPath(p);

        } else if (ca == renameAction) {      // ---- "Rename..." command ----
            startEditingAtPath(tp);

        } else if (ca == propertiesAction) {
        	// The counts are reset so totals cover only the newly selected directory.
        	synchronized (this) {
        	pendingStack = new Stack();
        	pendingStack.push(tp.getLastPathComponent());
            byteCount = 0; fileCount = 0; dirCount = 0;
        	if (scanThread == null) {
                (scanThread = new Thread(this)).setPriority(scanThread.getPriority() - 1);
                scanThread.start();
            }
        	}
        }
    }
    
    /**
     * Checks whether a command can be performed on the current selection.
     * No command is accepted when no path is selected.  "<i>New Folder</i>" and
     * "<i>Paste</i>" are accepted for any selected directory; all other commands
     * only when the selected directory has a parent directory.
     * @param 
     *      ca - the command to be checked for acceptance.
     * @return
     *      <b>true</b> if the command is accepted, <b>false</b> otherwise.
     */
    public boolean accepts(final CommandAction ca) {
    	TreePath tp = getSelectionPath();
        if (tp == null)
            return false;
        if (ca == newFolderAction || ca == pasteAction)
            return true;      
		// Parentless files are roots. Only New Directory and Paste apply to them.
		return ((File) tp.getLastPathComponent()).getParentFile() != null;
    }

    /**
     * If the {@link MouseEvent} is a popup trigger (or the meta button is down),
     * this method creates an {@link AppMenu} object and fills it with the 
     * commands associated with this directory tree:<br> 
     *    <code>"New Directory"</code>, <code>"Cut"</code>, <code>"Copy"</code>, 
     *    <code>"Paste"</code>, <code>"Delete"</code>, <code>"Rename..."</code> and  
     *    <code>"Properties."</code>&nbsp; It then uses this menu object to show 
     *    a contextual menu.
     */
    public void mousePressed(MouseEvent evt) {
    	// Without a controller there is nowhere to show the menu.
    	if ( controller == null )
    		return;

        // isMetaDown() is true for the right mouse button, so the menu also opens on platforms
        // that trigger popups on release.
        if (evt.isPopupTrigger() || evt.isMetaDown()) {
    		final Point p = evt.getPoint();
    		int row = getRowForLocation(p.x, p.y);
			// The row under the pointer becomes the selection so menu commands act on it. A click
			// outside any row, where row is -1, keeps the current selection.
			if (row >= 0  &&  !isRowSelected(row))
				setSelectionRow(row);
			
    		// Show context menu
    		AppMenu menu = new AppMenu("", 0, null);
    		menu.addAction(newFolderAction);
    		menu.addSeparator();
    		menu.addAction(cutAction);
    		menu.addAction(copyAction);
    		menu.addAction(pasteAction);
    		menu.addAction(deleteAction);
    		menu.addSeparator();
    		menu.addAction(renameAction);
            menu.addAction(propertiesAction);
    		controller.showPopup(this, menu, p, true);
    	}
    }

    /** A respose method to mouse clicks (not used). */
    public void mouseClicked(MouseEvent evt) {}

    /** A respose method to components mouse entered events (not used). */
    public void mouseEntered(MouseEvent evt) {}

    /** A respose method to components mouse exited events (not used). */
    public void mouseExited(MouseEvent evt) {}

    /** A respose method to components mouse realeased events (not used). */
    public void mouseReleased(MouseEvent evt) {}
  
    /**
     * Runs the "file information" thread used to collect information about
     * directories storage and "physical" content size.
     */
    public synchronized void run() {                    // tree scan
        // Depth-first walk over an explicit stack. The pendingStack field is read on every pass,
        // so a new Properties request made during a scan replaces the stack, and this same thread
        // continues with the new directory. A cleared stack ends the loop after the current
        // directory.
        while(!pendingStack.isEmpty()) {
            File dir = (File) pendingStack.pop();
            if (dir instanceof RemoteFile) {
                RemoteFile rf = (RemoteFile) dir;
                // For remote directories, subdirectories and files come from separate calls.
                // Pushing in reverse makes them pop in the order returned.
                File[] subdirs = rf.getDirectories();
                // The starting directory itself is not counted; only directories below it are.
                dirCount += subdirs.length;
                for (int n = subdirs.length; n-->0;)
                    pendingStack.push(subdirs[n]);             
                File[] files = rf.getFiles();           
                fileCount += files.length;
                for (int n = files.length; n-->0;)
                    byteCount += files[n].length();
            } else {
                String[] files = dir.list();
                if (files != null)
	                for (int n = files.length; n-->0;) {
	                    File f = new File(dir, files[n]);
	                    if (f.isDirectory()) {
	                        dirCount++;
	                        pendingStack.push(f);
	                    } else {
	                        fileCount++;
	                        byteCount += f.length();
	                    }
	                }
            }
            // Progress is reported after every directory, so the dialog updates while the scan
            // runs.
            controller.showDirectoryInfo(dirCount, fileCount, byteCount);
            // wait() releases this object's monitor for 10 ms between directories, letting the
            // synchronized resetCounts() run mid-scan.
            try { wait(10); } catch (java.lang.InterruptedException ie) {}
        }
        // The final report repeats the totals once the stack is empty.
        controller.showDirectoryInfo(dirCount, fileCount, byteCount);
        // Cleared so the next Properties command starts a new thread.
        scanThread = null;
    }

    /**
     * Clears the pending scan and resets the file statistics.
     */
    synchronized void resetCounts() {
        // Before the first Properties command there is no stack and nothing to reset.
        if (pendingStack != null) {
            pendingStack.clear();
            byteCount=dirCount=fileCount=0;
        }
    }

    /**
     * <code>FileTreeRenderer</code> extends the {@link DefaultTreeCellRenderer} class       
     * to show drive and folder icons for the nodes of the {@link FileTree}.
     */
    static class FileTreeRenderer extends DefaultTreeCellRenderer {

        private ImageIcon hardDriveIcon;
        private ImageIcon floppyIcon;
        private ImageIcon folderOpenIcon;
        private ImageIcon folderClosedIcon;

        private ImageIcon scaledFolderOpenIcon;   // a grey variant of folderOpenIcon
        private ImageIcon scaledFolderClosedIcon; // a grey variant of folderClosedIcon

        private final FileTree tree;

        FileTreeRenderer(FileTree tree) {
            this.tree     = tree;
            hardDriveIcon = CommonUtil.loadIcon("hardDrive.gif");
            floppyIcon    = CommonUtil.loadIcon("floppyDrive.gif");

            folderOpenIcon   = CommonUtil.loadIcon("folderOpen.gif");
            folderClosedIcon = CommonUtil.loadIcon("folderClosed.gif");

            scaledFolderOpenIcon   = FileChooserDialog.createDisabledIcon(folderOpenIcon.getImage());
            scaledFolderClosedIcon = FileChooserDialog.createDisabledIcon(folderClosedIcon.getImage());

            this.setFont(SwingUtil.getFont());
        }
        
        /**
         * Creates the rendering component for a given cell, which matching to the 
         * cell state and content.
         */
        public Component getTreeCellRendererComponent(
                JTree tree, 
                Object value,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

            JLabel d = (JLabel) super.getTreeCellRendererComponent(
                    tree, 
                    value, 
                    selected, 
                    expanded, 
                    leaf, 
                    row, 
                    hasFocus);

            // The hidden FileSystem root is not a File and keeps the default icon.
            if (value instanceof File) {                   //'value' should always be object type "File"
                File f = (File) value;

                // A pending Cut node is drawn with the grey icons, taking priority over drive and
                // folder icons.
                if (this.tree.controller != null
                	&&  this.tree.controller.isPending(f))
				{
                    if (selected)
                        d.setIcon(scaledFolderOpenIcon);
                    
					else
                        d.setIcon(scaledFolderClosedIcon);
                
				}
                else if (f != null  &&  f.getParentFile() == null) {                     
                    String path = f.getAbsolutePath();
                    if (path.equals("A:\\")  ||  path.equals("B:\\")) {
                        d.setIcon(floppyIcon);
                
                    } else {
                        d.setIcon(hardDriveIcon);
                    }
                
                } else if (selected) {
                    d.setIcon(folderOpenIcon);
                
                } else {
                    d.setIcon(folderClosedIcon); 
                }
            }
            return d;
        }
    }

    /**
     * Cell editor used for renaming directories in the tree.
     */
    static class FileTreeEditor extends DefaultTreeCellEditor {
        
        private final FileTree tree;
        
        FileTreeEditor(FileTree tree) {
            super(tree, (DefaultTreeCellRenderer) tree.getCellRenderer());
            this.tree = tree;
        }

        /**
         * Calls the default <code>shouldSelectCell(EventObject)</code> and, if the
         * cell is to be selected, selects all the text of the editing text field.
         * @return
         *      true if the cell is to be selected, false otherwise.
         */
        public boolean shouldSelectCell(EventObject evt) {
            boolean selCell = super.shouldSelectCell(evt);         // default implementation
            // Selecting all the text means typing replaces the whole name rather than inserting
            // into it.
            if (selCell && editingComponent instanceof JTextField)
                ((JTextField) editingComponent).selectAll();    // name only selection
            return selCell;
        }
    }

    // ------------------------------------------------------------------------
    //                           TREE MODEL INTERFACE                          
    // ------------------------------------------------------------------------
    
    /**
     * Converts the tree value of the given <code>File</code> node to a text string used
     * for the display of that node within the tree.&nbsp;The method returns the
     * name of the node, or its absolute path when the name is empty (as for roots).
     * @param value
     * 		the value to be converted into text.
     * @param selected
     * 		true if the node is selected.
     * @param expanded
     * 		true if the node is expanded.
     * @param leaf
     * 		true if the node is a leaf node.
     * @param row
     * 		an integer specifying the node's display row, where 0 is the first row
     *      in the display.
     * @param hasFocus
     * 		true if the node has the focus.
     * @return
	 * 		the string representation of the node's value.
     */
    public String convertValueToText(Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        if (value instanceof File) {
            // Root files have an empty name, so their absolute path is shown instead.
            String name = ((File)value).getName();
            if (name.length() > 0)
                return name;
            return ((File) value).getAbsolutePath();
        }
        return value.toString();
    }

    /**
     * Returns true if the value identified by <code>path</code> is
     * editable.
     * @param path
     *      the <code>TreePath</code> identifying a node.
     * @return
     *      true if the value is editable, otherwise false.
     */
    public boolean isPathEditable(TreePath path) {
        Object node = path.getLastPathComponent();
        // Roots and the FileSystem node cannot be renamed.
        return node instanceof File && ((File) node).getParentFile() != null;
    }

    /**
     * Returns the root of the tree.  Returns <b>null</b> if the tree has no nodes.
     * @return
     *      the root of the tree or <b>null</b>.
     */
    public Object getRoot() {
        return fileSystemRoot;
    }

    /**
     * Returns the child of <CODE>parent</CODE>
     * at index <CODE>index</CODE> in the parent's
     * child array.  <CODE>parent</CODE> must be a node previously obtained
     * from this data source. This should not return <b>null</b>
     * if <CODE>index</CODE> is a valid index for <CODE>parent</CODE>
     * @return
     * 	the child of <CODE>parent</CODE> at index <CODE>index</CODE>.
     */
    public Object getChild(Object parent, int index) {
        return listChildren(parent)[index];
    }

    /**
     * This calculates how many children a node has and returns the total number 
     * of children.
     * @param parent
     * 		a node in the tree, obtained from this data source.
     * @return
	 * 		the number of children of the node <code>parent</code>.
     */
    public int getChildCount(Object parent) {
        return listChildren(parent).length;
    }

    /**
     * Returns true if <CODE>node</CODE> is a leaf.  It is possible for
     * this method to return false even if <CODE>node</CODE> has no children.
     * A directory in a filesystem, for example, may contain no files; the node
     * representing the directory is not a leaf, but it also has no children.
     * @param
     * 		node
     *			a node in the tree, obtained from this data source.
     * @return true
     *			if <CODE>node</CODE> is a leaf.
     */
    public boolean isLeaf(Object node) {
        // The FileSystem node and roots are never leaves, so they are not listed just to decide
        // this. Other directories are leaves when they have no visible subdirectories.
        return node instanceof FileSystem || ((File)node).getParentFile() == null
               ? false : (getChildCount(node) == 0);
    }

    /**
     * Messaged when the user has altered the value for the item identified 
     * by <CODE>path</CODE> to <CODE>newValue</CODE>; renames the directory.
     * @param path
     *      the <code>TreePath</code> of the change value.
     * @param newValue
     *      the new value in a tree cell.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        try {                                                   // first rename the directory
            File dir = (File) path.getLastPathComponent();
            String name = newValue.toString();
            // If the rename throws, the tree is left as it was and the error is shown.
            File newdir = fileSystemRoot.renameFile(dir, name);
            
            TreePath p = SwingUtil.parentPath(path);

            // The structure change collapses the parent's subtree, so every sibling takes exactly
            // one row. That is why the row offset below is simply 1 + the child index. Example:
            // parent at row 3, new index 2, select row 6.
            fireStructureChanged(p);

            // first get the row of the parent node
            int row = getRowForPath(p);
            // then offset down by 1 + the index of the child node
            row += 1 + getIndexOfChild((File) p.getLastPathComponent(), newdir);

            setSelectionRow(row);

        } catch (IOException ioe) {
            ExplorerWindow.showError("File Operation Error", ioe);
        }
    }

    /**
     * Returns the index of <CODE>child</CODE> in <CODE>parent</CODE>.
     * @return
     *      -1 if <CODE>child</CODE> is not one of the children of
	 * 		<CODE>parent</CODE>.
     */
    public int getIndexOfChild(Object parent, Object child) {
        File[] leaves = listChildren(parent);
        // Children are compared with equals(). -1 means child is not listed under parent.
        for (int n = leaves.length; n-->0;)
            if (child.equals(leaves[n]))
                return n;
        return -1;
    }

    /**
     * Returns an array of {@link File}s describing the subdirectories of the
     * specified <b>'parent'</b>.&nbsp;The result for the last <b>parent</b> used
     * is cached and returned again when the same <b>parent</b> is passed.
     */
    private File[] listChildren(Object parent) {
        // Single-entry cache keyed by object identity, not equals(). The tree usually asks for
        // getChildCount() and then getChild() on the same node, so the directory is listed once
        // per node rather than once per call. An equal but distinct File instance causes a fresh
        // listing.
        if  (parent == cachedParent)              // reuse the cached result
            return cachedChildren;
        
        // The parent is recorded here, before the branches below, including those that return an
        // empty array.
        cachedParent = parent;                    // cache this 'parent'
        if (parent instanceof FileSystem) {
            cachedChildren = ((FileSystem) parent).getRoots();
            return cachedChildren;
        
        } else if (parent instanceof RemoteFile) {
            // Remote directories are returned in the order getDirectories() gives. Only local
            // directories are filtered and sorted below.
            cachedChildren = ((RemoteFile) parent).getDirectories();
            return cachedChildren;
        }

        // list and filter out mere files 
        File dir = (File) parent;
        if (!dir.isDirectory())
            return cachedChildren = new File[0];  // not a directory
        
        String[] subfolders = dir.list();
        if (subfolders == null)
            return cachedChildren = new File[0];

        // now iterate and create sorted tree
        ArrayList v = new ArrayList(subfolders.length);
        for (int n = subfolders.length; n-->0;) {
            File p = new File(dir, subfolders[n]);
            // Only visible subdirectories become tree nodes. Plain files are never children in
            // this model.
            if (!p.isDirectory() || p.isHidden())  // skip files and hidden dirs
                continue;

            // Insertion sort: scan from the end of the sorted list to the last element smaller
            // than p, and insert p after it, so v stays ascending by File.compareTo(). Example: v
            // = [b, d] and p = c. c < d, then c > b stops at 0, so c goes in at 1, giving [b, c,
            // d].
            int ub = v.size();
            
            // scan backwards for the insertion point
            for (; --ub >= 0;)
            	if (((Comparable) p).compareTo(v.get(ub)) > 0)
            		break;

            v.add(ub + 1, p);
        }
        cachedChildren = (File[]) v.toArray(new File[v.size()]);
        return cachedChildren;
    }

    /**
     * Adds <CODE>l</CODE> as a listener the tree model's changes, so that it
     * is able to receive all <b>treeChanged()</b> callbacks.
     */
    public void addTreeModelListener(TreeModelListener l) {
        treeModelListeners.add(l);
    }

    /**
     * Removes <CODE>l</CODE> as a tree model's listener, therefore 
     * disallowing it from receiving further callbacks.
     */
    public void removeTreeModelListener(TreeModelListener l) {
        treeModelListeners.remove(l);
    }

    /**
     * Fires structure-changed events for both paths, the shorter path first.
     */
    void fireNodesChanged(final TreePath node1, final TreePath node2) {
        // When both paths have equal length, node2 is fired first.
        if (node1.getPathCount() < node2.getPathCount()) {
            fireStructureChanged(node1);
            fireStructureChanged(node2);
        } else {
            fireStructureChanged(node2);
            fireStructureChanged(node1);
        }
    }

    void fireStructureChanged(final TreePath tp) {
        cachedParent = null;
        TreeModelEvent e = new TreeModelEvent(this, tp);
        // Listeners are notified from the last added to the first.
        for (int n = treeModelListeners.size(); n-->0;) {
            TreeModelListener l = (TreeModelListener)treeModelListeners.get(n);
            l.treeStructureChanged(e);
        }
    }

    void fireAllNodesChanged() {
        // Only visible rows are sent. getRowCount() is re-read on each pass.
        for (int n = 0; n < getRowCount(); n++)
            fireNodesChanged(getPathForRow(n));
    }

    void fireNodesChanged(final TreePath tp) {
        TreeModelEvent e = new TreeModelEvent(this, tp);
        for (int n = treeModelListeners.size(); n-->0;) {
            TreeModelListener l = (TreeModelListener)treeModelListeners.get(n);
            l.treeNodesChanged(e);
        }
    }

    void fireNodesInserted(final TreePath p, int pos, final File node) {
        cachedParent = null;
        TreeModelEvent e = new TreeModelEvent(this, p, new int[]{pos}, new Object[]{node});
        for (int n = treeModelListeners.size(); n-->0;) {
            TreeModelListener l = (TreeModelListener)treeModelListeners.get(n);
            l.treeNodesInserted(e);
        }
    }

    void fireNodesRemoved(final TreePath p, int pos, final File node) {
        cachedParent = null;
        TreeModelEvent e = new TreeModelEvent(this, p, new int[] {pos}, new Object[] {node});
        for (int n = treeModelListeners.size(); n-->0;) {
            TreeModelListener l = (TreeModelListener)treeModelListeners.get(n);
            l.treeNodesRemoved(e);
        }
    }

    // ------------------------------------------------------------------------
    //                          GUI INITIALIZATION                            
    // ------------------------------------------------------------------------
    
    /**
     * Initializes the GUI component of <code>FileTree</code>.
     */
    private void initTree() {

        setEditable(true);
        // The FileSystem root is hidden, so file system roots appear as the top-level rows.
        setRootVisible(false);
    }
}
