/*
 * Shows a persistent object graph as a tree whose nodes are Delegate wrappers, and draws each row
 * as side-by-side type, owner and value cells. Every row is drawn by one shared NodePainter, which
 * holds the column widths and the state of the row being drawn; the renderer, the editor container
 * and the mouse hit test all read that state. Dragging a column edge changes those widths. Typed
 * keys, double clicks and the action callbacks start in-place editing through NodeCellEditor,
 * which picks a per-node editor, and commits go back through ObjectTreeModel.valueForPathChanged.
 * onOpened rebuilds the model from the root object and restores expansion and selection by
 * matching node values.
 */
package com.fenvedex.ui.table;

import com.fenvedex.jdo.ExtentImpl;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.gui.dialogs.DeleteOptions;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.cache2.Delegate;
import com.fenvedex.cache2.DelegateFactory;
import com.fenvedex.cache2.FieldIndexer;
import com.fenvedex.cache2.IteratorDelegate;
import com.fenvedex.cache2.ValueField;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.editor.TextAreaCellEditor;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.ui.desktop.FrameContent;
import com.fenvedex.ui.desktop.QueryFrame;
import com.fenvedex.ui.CommonUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

@SuppressWarnings({ "CloneableImplementsClone", "AccessingNonPublicFieldOfAnotherObject" })
public final class ObjectTree extends JTree implements FrameContent, ActionSource {

    // Both cursors are shared constants, so mouseMoved can compare the current cursor by identity
    // and call setCursor only when it changes.
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    // One row height shared by every ObjectTree instance; zero means it has not been computed yet,
    // and onAttached resets it to zero to pick up new display settings.
    private static int cachedRowHeight;

    private String title;
    private Object rootObject;
    // When non-null, onOpened fetches the root again by this id before each rebuild; otherwise the
    // held rootObject is reused.
    private Object objectId;

    private ObjectTreeModel model;
    NodePainter painter;
    private NodeRenderer renderer;
    // Column edge under the pointer as returned by NodePainter.hitTest: 0 for none, 1 to 3 for the
    // right edge of the type, owner or value column.
    private int hitZone;
    // Left x of the last hit-tested row, used to turn a mouse x into an offset from the row start
    // while dragging a column edge.
    private int rowX = -1;
    // Lazily built array of selected nodes; the selection listener sets it to null so that the
    // next getSelectedNodes call rebuilds it.
    private Delegate[] selectedNodesCache;
    private ObjectAction callbacks = new BrowserCallbacks();
    // The typed key that started editing; NodeCellEditor replays it into the new editor and then
    // clears it.
    private KeyEvent pendingKeyEvent;
    // One-shot flag set by BrowserCallbacks.onClose so that the next editor opened is a
    // TextAreaCellEditor instead of the node's own renderer.
    private boolean startingEdit;

    // The oid text becomes the bracketed title, so "42" gives "[42]". objectId is then overwritten
    // with the raw text, which onOpened passes to getObjectById.
    public ObjectTree(String oidText) {
        this(ExplorerWindow.instance.getRootObject(oidText), '[' + oidText + ']');
        objectId = oidText;
    }

    public ObjectTree(Object rootObject, String title) {
        // Starts with a placeholder model built from an empty array; the Delegate-based model is
        // only installed by onOpened.
        super(new Object[0]);

        this.title = title;
        this.rootObject = rootObject;
        objectId = JDOHelper.getObjectId(rootObject);

        // Large-model mode works with the fixed row height set next, so rows are laid out from
        // that height rather than measured one by one.
        setLargeModel(true);
        setRowHeight(computeRowHeight());

        // The type column gets a quarter of the desktop width beyond 200 px, with a floor of 80. A
        // 1000 px desktop gives (1000 - 200) / 4 = 200, so the value column gets 9 * 200 / 5 =
        // 360. A 400 px desktop gives 50, raised to 80, and a value column of 144.
        int typeWidth = (ExplorerWindow.instance.getDesktop().getSize().width - 200) / 4;
        if (typeWidth < 80) {
            typeWidth = 80;
        }

        int editorWidth = 9 * typeWidth / 5;
        // The type and owner columns start at the same width; the value column starts wider.
        painter = new NodePainter(typeWidth, typeWidth, editorWidth);
        renderer = new NodeRenderer(this);
        setCellRenderer(renderer);
        setRootVisible(true);
        setCellEditor(new NodeCellEditor(this));
        // Editing is turned off for a new database; isPathEditable checks the same condition again
        // for each path.
        setEditable(!ExplorerWindow.instance.isNewDatabase());
        
        try {
            // With this set, an interrupted edit, for example by a selection change, commits
            // through stopCellEditing instead of being cancelled.
            setInvokesStopCellEditing(true);        // ignored where not supported
        }
        catch (Throwable x) {
        }

        addKeyListener(new KeyTypeHandler(this));
        MouseHandler mouseHandler = new MouseHandler(this);
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        // Any selection change makes the cached node array stale.
        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                selectedNodesCache = null;
            }
        });
        addFocusListener(ExplorerWindow.instance);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // isMetaDown is also true for a right-button press, so the menu opens on platforms
                // where the popup trigger only arrives on release.
                if (e.isPopupTrigger() || e.isMetaDown())
                    showPopupMenu(e.getPoint());
            }
        });
    }

    // Selects the row under the point only when it is not already selected, so right-clicking
    // inside a multiple selection keeps that selection. The caller's Point is changed in place to
    // screen coordinates before the menu is shown.
    final void showPopupMenu(Point p) {
        int selRow = getRowForLocation(p.x, p.y);
        if (!isRowSelected(selRow))
            setSelectionRow(selRow);

        SwingUtilities.convertPointToScreen(p, this);
        ExplorerWindow.instance.showPopup(ExplorerWindow.instance.getViewerMenu(), p);
    }

    /**
     * Converts the selected value to a string. If the value is a <code>Delegate</code> object, an empty string for a
     * null raw value, a formatted date, or the raw value's toString value is returned.
     *
     * @param value the selected value
     * @return a string representation of the value
     * @see javax.swing.JTree#convertValueToText
     */
    public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        String s;

        // A null raw value gives an empty string rather than the text "null"; non-Delegate values,
        // such as the placeholder model's root, fall back to JTree's default text.
        if (value instanceof Delegate) {
            Object v = ((Delegate) value).getRaw();
            if (v == null) {
                s = "";
            }
            else if (v instanceof Date) {
                s = CommonUtil.formatDateTime((Date) v);
            }
            else {
                s = v.toString();
            }
        }
        else {
            s = super.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
        }

        return s;
    }

    /**
     * Returns true if the node identified by path is currently editable.
     *
     * @param path the path of the item
     * @return true if the element is editable, false otherwise
     * @see javax.swing.JTree#isPathEditable
     * @see DefaultTreeCellEditor#isCellEditable
     */
    public boolean isPathEditable(TreePath path) {

        if (ExplorerWindow.instance.isNewDatabase()) {
            return false;
        }

        // Assumes every node in the model is a Delegate. A renderer is required because
        // NodeCellEditor normally takes its editor from getRenderer.
        Delegate n = (Delegate) path.getLastPathComponent();
        return n.canEdit() && n.getRenderer() != null;
    }

    /**
     * Returns null.
     */
    public TreePath getNextMatch(String s, int i, Position.Bias bias) {
        // Returning null turns off JTree's prefix search, so typed characters never move the
        // selection and go to KeyTypeHandler to start editing instead.
        return null;
    }

    /**
     * Reports data store errors and ignores <code>ClassCastException</code> exceptions thrown while processing events.
     */
    public void processEvent(AWTEvent p) {
        try {
            super.processEvent(p);
        }
        catch (JDODataStoreException x) {
            ExplorerWindow.showError("Data Store Error", x);
        }
        catch (ClassCastException cce) {
            // Ignored
        }
    }

    /**
     * Returns a 0x0 size if the preferred size cannot be computed.
     */
    public Dimension getPreferredSize() {
        try {
            return super.getPreferredSize();
        }
        catch (Throwable x) {
            return new Dimension(0, 0);
        }
    }


    public void paint(Graphics g) {
        try {
            super.paint(g);
        }
        catch (ClassCastException cce) {
            // Ignore
        }
        catch (JDODataStoreException dse) {
            // Ignore
        }
    }


    // Inner classes ///////////////////////////////////////////////////////////

    private static class KeyTypeHandler extends KeyAdapter {

        private final ObjectTree tree;

        private KeyTypeHandler(ObjectTree tree) {
            this.tree = tree;
        }

        /**
         * Ctrl and Alt chords are left to menus and bindings. A plain character also returns early
         * when the tree's input map binds an action to it; otherwise editing starts on the lead
         * selection with the character kept for the editor.
         */
        public void keyTyped(KeyEvent e) {
            TreePath tp;
            int mod = e.getModifiers();
            if ((mod & InputEvent.CTRL_MASK) != 0 || (mod & InputEvent.ALT_MASK) != 0)
                return;

            // Builds a keystroke from the character's key code and the event modifiers only to ask
            // whether the tree has an action bound to it.
            KeyStroke kstroke = KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar()), mod);
            if (tree.getActionForKeyStroke(kstroke) != null) {
                return;
            }

            if (tree.getSelectionPath() != null) {
                // Must be stored before startEditingAtPath, because the editor component is built
                // during that call and reads it there.
                tree.pendingKeyEvent = e;
                tp = tree.getSelectionPath();
                if (tp != null) {
                    tree.startEditingAtPath(tp);
                }
            }
        }
    }


    private static class MouseHandler extends MouseAdapter implements MouseMotionListener {

        private final ObjectTree tree;

        private MouseHandler(ObjectTree tree) {
            this.tree = tree;
        }

        /**
         * Recomputes the edge under the pointer on every move, which also refreshes rowX, and
         * shows the resize cursor only while over an edge.
         */
        public void mouseMoved(MouseEvent e) {
            tree.hitZone = getResizeZone(e);

            if (tree.hitZone != 0) {
                if (tree.getCursor() != resizeCursor)
                    tree.setCursor(resizeCursor);
            }
            else {
                if (tree.getCursor() != defaultCursor) {
                    tree.setCursor(defaultCursor);
                }
            }
        }

        public void mouseExited(MouseEvent e) {
            // The cursor is reset only when no button-1, Alt or Meta modifier is held, so a resize
            // drag that leaves the tree keeps the resize cursor.
            if ((e.getModifiers() & (InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK | InputEvent.META_MASK)) == 0) {
                tree.setCursor(defaultCursor);
            }
        }

        public void mouseDragged(MouseEvent e) {
            // hitZone keeps the value from the last move or release, so a drag resizes only if it
            // began on an edge.
            if (tree.hitZone != 0) {        // dragging a column edge; resize

                int x = e.getX();
                int y = e.getY();

                if (x > 0 && y > 0) {
                    ((JViewport) tree.getParent()).scrollRectToVisible(new Rectangle(x, y, 16, 16));
                }

                BasicTreeUI basicTree = (BasicTreeUI) tree.getUI();
                basicTree.setLeftChildIndent(basicTree.getLeftChildIndent());       // re-set the indent to refresh the UI

                // The drag position is measured from the row start. With rowX 20, zone 2,
                // typeWidth 200 and the mouse at x = 270, the owner column becomes 270 - 20 - 200
                // = 50 wide.
                tree.painter.resize(tree.hitZone, x - tree.rowX);
            }

            // Repaints on every drag, not only while resizing.
            tree.repaint();
        }

        public void mousePressed(MouseEvent e) {
            // A Meta or Alt press, which also covers the right and middle buttons, cancels any
            // pending resize.
            if (e.isMetaDown() || e.isAltDown()) {
                tree.hitZone = 0;
            }
            else if (e.getClickCount() == 1 && getResizeZone(e) != 0) {
               tree.getSelectionModel().clearSelection();
            }
        }

        public void mouseReleased(MouseEvent e) {
            // Re-evaluates the edge and cursor at the release point, which ends a resize when the
            // pointer is no longer on an edge.
            mouseMoved(e);
        }

        /**
         * Besides returning the zone, this stores the row's left x in rowX for the following drag.
         */
        private int getResizeZone(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();

            int row = tree.getRowForLocation(x, y);
            // A point just past the right end of a row is outside its bounds, so the right edge of
            // the value column could not be hit. Moving 4 px left lands inside the row, and
            // hitTest's 3 px tolerance still measures from the real x. For a 760 px row starting
            // at 20, x = 782 misses, 778 finds the row, and 762 from the row start gives zone 3.
            if (row == -1) {        // try again between nodes
                row = tree.getRowForLocation(x - 4, y);
            }

            if (row != -1) {
                Rectangle bounds = tree.getRowBounds(row);

                if (bounds != null) {
                    tree.rowX = bounds.x;
                    x -= tree.rowX;
                    return tree.painter.hitTest(x);
                }
            }
            return 0;
        }
    }


    // FrameContent implementation /////////////////////////////////////////////

    public String getIconName(boolean maximized) {
        return "browser_f.gif";
    }

    public String getTitle() {
        // The frame title and the status text both use the current title, which onOpened and
        // onDispose may replace.
        return "Object Browser - " + title;
    }

    public String getStatusText() {
        return "Browser - " + title;
    }

    /**
     * Reloads the tree; the implementation memorizes the currently expanded paths and selection of the visible rows
     * and restores them on the new tree.
     */
    public void onOpened() {
        Delegate rootNode;
        TreePath tp;
        ArrayList expandedPaths;
        TreePath selectedPath, selectedParent = null;
        Object selectedNode = null, selectedParentNode = null;
        Rectangle viewPortBounds;
        Enumeration paths;
        int visibleRows, lastVisibleRow;
        boolean ambiguous = false;

        // Any failure to find the object closes the frame and abandons the reload.
        if (objectId != null) {                             // viewing by oid?
            try {
                rootObject = ExplorerWindow.instance.getDatabaseSession().getObjectManager().getObjectById(objectId, true);       // search oid
            }
            catch (Throwable t) {                          // failed; close the frame
                QueryFrame.closeFrame(this);
                return;
            }
        }

        // An extent root is titled after its candidate class, and the frame title is refreshed
        // only when that text changes.
        if (rootObject instanceof ExtentImpl) {       // browse by extent?
            ExtentImpl extent = (ExtentImpl) rootObject;
            String newTitle = "Extent of " + extent.getCandidateClassName();
            if (!newTitle.equals(title)) {
                title = newTitle;
                QueryFrame.updateTitle(this);
            }
        }

        // Determine which nodes should remain visible after refresh

        viewPortBounds = getVisibleRect();          // remember rows currently visible
        // This is a ceiling division of the visible height by the row height: 100 px at 17 px per
        // row gives 99 / 17 + 1 = 6 rows. Adding the first visible row, say 10, gives 16, so only
        // rows 0 to 15 of the new tree are examined when restoring.
        visibleRows = (viewPortBounds.height - 1) / getRowHeight() + 1;
        lastVisibleRow = getRowForPath(getClosestPathForLocation(viewPortBounds.x, viewPortBounds.y + 1)) + visibleRows;

        // Save paths by value

        expandedPaths = new ArrayList();
        // The expanded paths still refer to the old nodes. TreePath.contains matching later uses
        // TreePath.equals, which compares each node with equals, so a new path matches only where
        // Delegate equality holds between old and new nodes.
        paths = getExpandedDescendants(getPathForRow(0));       // remember expanded nodes
        if (paths != null) {
            while (paths.hasMoreElements()) {
                expandedPaths.add(paths.nextElement());
            }
        }

        // The selection is remembered as the wrapped values of the node and of its parent, since
        // the new nodes will be different objects.
        selectedPath = getSelectionPath();                      // remember selected node
        if (selectedPath != null) {
            Delegate selected = (Delegate) selectedPath.getLastPathComponent();
            selectedNode = selected.getValue();

            if (selected.getParent() != null) {
                selectedParentNode = selected.getParent().getValue();
            }
        }

        // Construct new model

        rootNode = DelegateFactory.create(rootObject, title);

        // Picks up the shared row height, which onAttached may just have reset.
        setRowHeight(computeRowHeight());
        model = new ObjectTreeModel(rootNode);
        setModel(model);

        // Restore paths as before; find node(s) with same value

        selectedPath = null;
        // Expanding a row inserts its children right after it, and the loop asks for each row
        // again, so nested expansions are restored one level at a time in the same pass. The upper
        // bound stays at the row count computed earlier.
        for (int row = 0; row < lastVisibleRow; row++) {
            tp = getPathForRow(row);

            if (tp != null) {
                if (expandedPaths.contains(tp))         // restore expansion
                    expandPath(tp);

                Object oldValue = ((Delegate) tp.getLastPathComponent()).getValue();

                // If two visible rows hold an equal value, the selection is ambiguous; for
                // example, both showing the same string makes it fall back to the parent row.
                if (selectedNode != null && selectedNode.equals(oldValue)) {
                    if (selectedPath == null)
                        selectedPath = tp;
                    else
                        ambiguous = true;
                }

                // When several rows match the parent value, the last one seen wins.
                if (selectedParentNode != null && selectedParentNode.equals(oldValue)) {
                    selectedParent = tp;
                }
            }
        }

        if (selectedPath == null || ambiguous)
            selectedPath = selectedParent;

        if (selectedPath != null) {
            final TreePath sp = selectedPath;

            // Selection is applied from the event queue, after the events already queued when the
            // model was replaced.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setSelectionPath(sp);
                }
            });
        }
    }

    /**
     * Invoked when the tree is attached.
     */
    public void onAttached() {
        // Applies the general style, then drops the shared row height so the next computation
        // reads the current settings for all trees, and rebuilds the tree.
        DisplaySettings s = DisplaySettings.getInstance();
        s.getGeneralStyle().applyTo(this);   // update initial settings

        cachedRowHeight = 0;
        setRowHeight(computeRowHeight());

        onOpened();
    }

    // The row height is the configured height plus one. Cells are drawn with height one less, and
    // their outline spans h + 1 pixels, so a setting of 16 gives 17 px rows whose borders fill
    // them exactly.
    private static int computeRowHeight() {
        if (cachedRowHeight == 0)
            cachedRowHeight = DisplaySettings.getInstance().getRowHeight(false) + 1;
        return cachedRowHeight;
    }

    // Releases the root delegate of the current model; model is set to null, so a second call does
    // nothing.
    public synchronized void onClosed() {
        Delegate n;

        if (model != null && (n = (Delegate) model.getRoot()) != null) {
            n.release();
        }

        model = null;
    }


    // ActionSource implementation /////////////////////////////////////////////

    public ObjectAction getAction() {
        return callbacks;
    }

    // Clearing the selection also invalidates the cached node array through the selection
    // listener.
    public void refreshState() {
        getSelectionModel().clearSelection();
    }

    public void disposeAction() {
    }

    // Register specialized action handlers

    private class BrowserCallbacks extends ObjectAction {

        public JComponent getFocusComponent() {
            return ObjectTree.this;
        }

        /**
         * Returns the browser view name and the summary name taken from the display settings.
         */
        public String[] getDetailsFields() {
            DisplaySettings p = DisplaySettings.getInstance();
            return new String[] {p.getBrowserViewName(), DisplaySettings.getInstance().getSummaryName()};
        }

        public Delegate[] getSelectedItems() {
            return ObjectTree.this.getSelectedNodes();
        }

        /**
         * Finds the row holding the very object, compared by identity, that now sits at
         * targetIndex under node, then selects it and scrolls to it. Rows are scanned from the
         * bottom, so the lowest matching row wins; targetIndex must be a valid child index.
         */
        public void onMoved(Delegate node, int targetIndex) {
            Object target;
            Delegate n = node;

            target = n.getChild(targetIndex).getValue();

            for (int row = ObjectTree.this.getRowCount(); row-- > 0; ) {
                n = (Delegate) ObjectTree.this.getPathForRow(row).getLastPathComponent();

                if (n.getValue() == target) {
                    ObjectTree.this.setSelectionRow(row);
                    ObjectTree.this.scrollRowToVisible(row);
                    break;
                }
            }
        }

        public void onClose() {
            TreePath p = ObjectTree.this.getSelectionPath();
            if (p != null) {
                // The flag is read and cleared inside NodeCellEditor.getTreeCellEditorComponent.
                startingEdit = true;        // start explicitly with a text area editor
                ObjectTree.this.startEditingAtPath(p);
            }
        }

        /**
         * Makes the selected node the new root node.
         */
        public void onDispose() {
            // Re-roots the tree at the single selected node. The node is reused as the new root
            // rather than rebuilt, and the title is extended through path(title).
            Delegate target = getSingleSelection();
            if (target != null) {
                if (!target.hasValue(false)) {         // ignore if no value
                    return;
                }
                model = new ObjectTreeModel(target);
                ObjectTree.this.setModel(model);

                rootObject = target.getValue();
                title = target.path(title);
                QueryFrame.updateTitle(ObjectTree.this);

                // A value that is not persistent gives a null id, so later reloads reuse
                // rootObject directly instead of fetching it by id.
                objectId = JDOHelper.getObjectId(rootObject);       // update possible new oid selection
            }
        }

        public String getHelpText() {
            return title;
        }
    }

    // Selection operations ////////////////////////////////////////////////////

    /**
     * Returns an array of nodes selected in the tree. The nodes in the array are in the same order as the paths in the
     * array returned by {@link TreeSelectionModel#getSelectionPaths}.
     *
     * @return an array of tree nodes belonging to currently selected paths
     * @see TreeSelectionModel#getSelectionPaths
     * @see TreeSelectionModel#getSelectionPath
     * @see TreeSelectionModel#getSelectionRows
     */
    private Delegate[] getSelectedNodes() {
        // All callers get the same cached array until the selection changes; an empty selection
        // gives an empty array rather than null.
        TreePath[] paths;

        if (selectedNodesCache == null) {   // create cache once
            paths = getSelectionPaths();
            int count = paths != null ? paths.length : 0;

            selectedNodesCache = new Delegate[count];

            for (int i = count; i-- > 0; ) {
                selectedNodesCache[i] = (Delegate) paths[i].getLastPathComponent();
            }
        }

        return selectedNodesCache;
    }


    // Inner classes ///////////////////////////////////////////////////////////

    private class ObjectTreeModel implements TreeModel, DeleteOptions {

        private Delegate root;
        private ArrayList listeners;                // array of TreeModelListeners

        ObjectTreeModel(Delegate root) {
            listeners = new ArrayList();
            this.root = root;

            // Gives the root node the shared field indexer when the model is created.
            root.setIndexer(FieldIndexer.getInstance(), false);
        }

        public Object getRoot() {
            return root;
        }

        public Object getChild(Object parent, int i) {
            return ((Delegate) parent).getChild(i);
        }

        public int getChildCount(Object parent) {
            return ((Delegate) parent).size();
        }

        public boolean isLeaf(Object node) {
            return ((Delegate) node).isEmpty();
        }

        /**
         * Called when an edit is committed. The node is updated only when the new value differs
         * from its raw value, and a non-null result from setValue switches the explorer view. Any
         * exception, including one from a null newValue, is shown as an edit error.
         */
        public void valueForPathChanged(TreePath path, Object newValue) {
            Delegate n;

            try {
                n = (Delegate) path.getLastPathComponent();

                if (!newValue.equals(n.getRaw())) {
                    if (n.setValue(newValue) != null) {
                        ExplorerWindow.instance.switchView(16);
                    }
                }

                // Returns focus from the closed editor to the tree.
                ObjectTree.this.requestFocus();
            }
            catch (Exception x) {
                ExplorerWindow.showError("Edit Error", x);
            }
        }

        /**
         * The index comes from the child itself, and only when its parent is the same object as
         * the given parent; otherwise -1, and a null argument gives 0.
         */
        public int getIndexOfChild(Object parent, Object child) {
            if (parent == null || child == null)
                return 0;

            Delegate p = (Delegate) parent;
            Delegate c = (Delegate) child;

            if (c.getParent() == p) {
                return c.getIndex();
            }
            else {
                return -1;
            }
        }

        private void fireStructureChanged(TreeModelEvent e) {
            // Listeners are notified in reverse order of registration.
            for (int i = listeners.size(); i-- > 0; ) {
                ((TreeModelListener) listeners.get(i)).treeStructureChanged(e);
            }
        }

        public void addTreeModelListener(TreeModelListener l) {
            listeners.add(l);
        }

        public void removeTreeModelListener(TreeModelListener l) {
            listeners.remove(l);
        }
    }


    /* Paints the type, owner and value cells of a node row and tracks the column widths. */

    class NodePainter {

        /**
         * The selection colours are read once, when the painter is created.
         */
        private Color selectionBackground = UIManager.getColor("Tree.selectionBackground");
        private Color selectionForeground = UIManager.getColor("Tree.selectionForeground");

        /**
         * Width of the grey "OID:" box drawn in the editor row; getEditorOffset adds the same
         * width so the text field starts after it.
         */
        private final int oidLabelWidth = 40;
        private int typeWidth, nameWidth, valueWidth;

        /**
         * The per-row state below is overwritten by configure and read by the paint methods, so
         * configure must run before each row is painted.
         */
        private boolean simpleValue;
        private String typeName;
        private String ownerText;
        private String displayText;

        private Font font;
        private Color foreground, background;

        public NodePainter(int typeWidth, int nameWidth, int valueWidth) {
            this.typeWidth = typeWidth;
            this.nameWidth = nameWidth;
            this.valueWidth = valueWidth;
        }

        void configure(Delegate n, boolean selected, boolean expanded) {
            typeName = n.getLabel();
            displayText = n.toString();
            ownerText = n.getName3();
            // IteratorDelegate rows are drawn as one cell spanning all three columns.
            simpleValue = n instanceof IteratorDelegate;

            ViewStyle ss = n.getSpec();
            font = ss.getFont();

            if (selected) {
                background = selectionBackground;
                foreground = selectionForeground;
            }
            else {
                background = ss.resolveBackground();
                if (expanded && DisplaySettings.getInstance().getAutoSave()) {    // darken expanded rows
                    // Each channel is scaled by 7/8, so a background of 200 becomes 175. This only
                    // happens when the auto-save setting is on.
                    background = new Color((background.getRed() * 7) / 8, (background.getGreen() * 7) / 8, (background.getBlue() * 7) / 8);
                }
                foreground = ss.resolveForeground();
            }
        }

        public void paint2(Graphics g) {
            if (simpleValue) {
                paintSimpleRow(g);
            }
            else {
                paintTypeCell(g);
                paintOwnerCell(g);
                paintValueCell(g);
            }
        }

        /**
         * Draws the type label and text joined by a space across the full width of all columns.
         */
        void paintSimpleRow(Graphics g) {
            int width = typeWidth + nameWidth + valueWidth;
            int height = computeRowHeight() - 1;

            g.setFont(font);
            fillCell(g, 0, 0, width, height, background, true);
            drawText(g, 0, 0, width, height, typeName + ' ' + displayText, foreground);
        }

        void paintTypeCell(Graphics g) {
            int height = computeRowHeight() - 1;

            g.setFont(font);
            fillCell(g, 0, 0, typeWidth, height, background, true);
            drawText(g, 0, 0, typeWidth, height, typeName, foreground);
        }

        void paintOwnerCell(Graphics g) {
            int height = computeRowHeight() - 1;

            g.setFont(font);
            fillCell(g, typeWidth, 0, nameWidth, height, background, true);
            drawText(g, typeWidth, 0, nameWidth, height, ownerText, foreground);
        }

        void paintValueCell(Graphics g) {
            int height = computeRowHeight() - 1;

            g.setFont(font);
            fillCell(g, typeWidth + nameWidth, 0, valueWidth, height, background, true);
            drawText(g, typeWidth + nameWidth, 0, valueWidth, height, displayText, foreground);
        }

        void paintOidLabel(Graphics g) {
            int height = computeRowHeight() - 1;
            g.setFont(font);

            // Draws a grey label at the start of the value column; the editor is placed to its
            // right.
            fillCell(g, typeWidth + nameWidth, 0, oidLabelWidth, height, Color.lightGray, true);
            drawText(g, typeWidth + nameWidth, 0, valueWidth, height, "OID:", Color.black);
        }

        /**
         * Both the fill and the outline are w - 1 wide, so the outline covers exactly w pixels. A
         * 100 px cell at x = 0 borders columns 0 to 99, and the next cell starts at 100 without
         * overlap.
         */
        private void fillCell(Graphics g, int x, int y, int w, int h, Color bg, boolean border) {
            g.setColor(bg);
            g.fillRect(x, y, w - 1, h);

            if (border) {
                g.setColor(Color.black);
                g.drawRect(x, y, w - 1, h);
            }
        }

        /**
         * Text that does not fit within w - 5 px is cut to at most 80 characters, then shortened
         * one character at a time until text plus "..." fits. If nothing fits, an empty string is
         * drawn without an ellipsis. Drawing uses a clipped copy of the Graphics, so the caller's
         * clip and colour are unchanged.
         */
        private void drawText(Graphics g, int x, int y, int w, int h, String text, Color fg) {
            FontMetrics fm = g.getFontMetrics(g.getFont());
            int maxWidth = w - 5;

            if (text == null) text = "";
            if (fm.stringWidth(text) > maxWidth) {         // cut text; add ellipsis

                // Limit string size for extremely long text

                if (text.length() > 80)
                    text = text.substring(0, 80);

                while (text.length() > 0 && fm.stringWidth(text + "...") > maxWidth) {
                    text = text.substring(0, text.length() - 1);
                }

                if (text.length() > 0) {
                    text += "...";
                }
            }

            g = g.create();
            g.clipRect(x, y, w, h);
            g.setColor(fg);
            g.drawString(text, x + 3, h - 3);
            g.dispose();
        }

        int hitTest(int x) {
            // Each edge has a 3 px tolerance, and the outer edge is checked first. With widths
            // 200, 200 and 360, x = 758 gives 3, x = 402 gives 2, x = 197 gives 1 and x = 300
            // gives 0. Inner edges depend on simpleValue from the last configure call.
            if (Math.abs(x - (typeWidth + nameWidth + valueWidth)) <= 3) {
                return 3;
            }
            else if (!simpleValue) {
                if (Math.abs(x - typeWidth - nameWidth) <= 3) {
                    return 2;
                }
                else if (Math.abs(x - typeWidth) <= 3) {
                    return 1;
                }
            }

            return 0;
        }

        /**
         * i is the drag offset from the row start, and each column becomes that offset minus the
         * columns to its left, floored at 0. Moving the type edge leaves the other widths
         * unchanged, so the later edges shift along with it.
         */
        void resize(int column, int i) {
            switch (column) {
                case 1:
                    typeWidth = Math.max(0, i);
                    break;
                case 2:
                    nameWidth = Math.max(0, i - typeWidth);
                    break;
                case 3:
                    valueWidth = Math.max(0, i - typeWidth - nameWidth);
            }
        }

        public Dimension preferredSize() {
            // The renderer and the editor container both report this size, so row bounds match the
            // painted cells.
            return new Dimension(typeWidth + nameWidth + valueWidth, computeRowHeight());
        }

        // API methods

        int getEditorOffset(Delegate n) {
            // The editor starts after the owner column, plus the OID label when the node has a
            // value. This matches the label the editor container paints in the same case.
            if (n.hasValue(false)) {
                return typeWidth + nameWidth + oidLabelWidth;
            }
            else {
                return typeWidth + nameWidth;
            }
        }
    }


    // Renderer for JTree nodes ////////////////////////////////////////////////

    private static class NodeRenderer extends JPanel implements TreeCellRenderer {

        private final ObjectTree tree;

        NodeRenderer(ObjectTree tree) {
            this.tree = tree;
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // Selected rows use selection colours only while this tree is the active view;
            // otherwise they are drawn with their normal style.
            boolean treeHasFocus = ExplorerWindow.instance.getActiveView() == tree;     // paint with focus color if relevant
            this.tree.painter.configure((Delegate) value, selected && treeHasFocus, expanded);
            return this;
        }

        public void update(Graphics g) {
            // Paints directly without clearing first, since the painter fills every cell it draws.
            paint(g);
        }

        public void paint(Graphics g) {
            tree.painter.paint2(g);
        }

        public Dimension getPreferredSize() {
            return tree.painter.preferredSize();
        }
    }


    // Cell editor implementation

    static class NodeCellEditor extends DefaultTreeCellEditor implements CellEditorListener {

        /**
         * Set by isCellEditable and getTreeCellEditorComponent, and read by the container's paint.
         */
        Delegate currentNode;
        private ArrayList listeners;
        /**
         * Guards against re-entry while stop or cancel events are being relayed.
         */
        private boolean notifying;

        final ObjectTree objectTree;

        NodeCellEditor(ObjectTree tree) {
            super(tree, new DefaultTreeCellRenderer());
            this.objectTree = tree;

            listeners = new ArrayList();
        }

        // Creates a rendering component that includes the JTextField editor

        protected Container createContainer() {
            return new EditorContainer() {
                public void paint(Graphics g) {
                    // Reconfigures the shared painter for the edited node, unselected and
                    // unexpanded, before drawing the fixed cells; the superclass paint then draws
                    // the editing component over the value area.
                    objectTree.painter.configure(currentNode, false, false);
                    objectTree.painter.paintTypeCell(g);
                    objectTree.painter.paintOwnerCell(g);
                    if (currentNode.hasValue(false)) {
                        objectTree.painter.paintOidLabel(g);
                    }
                    super.paint(g);
                }

                public Dimension getPreferredSize() {
                    return objectTree.painter.preferredSize();
                }
            };
        }

        protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            // The superclass lays out the editing component at this offset inside its container.
            offset = this.objectTree.painter.getEditorOffset((Delegate) value);
        }

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
            ObjectCellEditor realEditor;

            currentNode = (Delegate) value;

            // determine the editor to use

            if (this.objectTree.startingEdit) {
                this.objectTree.startingEdit = false;       // do it once
                realEditor = new TextAreaCellEditor();
            }
            else {
                realEditor = currentNode.getRenderer();
            }

            realEditor.setTarget(tree);
            realEditor.setField(currentNode);
            final Component component = realEditor.getComponent();
            // This editor listens to each new real editor so its stop and cancel events reach
            // editingStopped and editingCanceled.
            realEditor.addCellEditorListener(this);

            component.addFocusListener(new FocusAdapter() {         // close the editor in a mouse click outside the component
                public void focusLost(FocusEvent e) {
                     if (editingComponent != null) {         // skip if editing already stopped
                         stopCellEditing();
                     }
                }
            });

            // The editor always uses the simple-fields font, whatever style the row was drawn
            // with.
            component.setFont(DisplaySettings.getInstance().getSimpleFieldsStyle(false).getFont());

            // When default text selected, must select all after painting because mouse event following mousePressed
            // may cancel selection.

            if (component instanceof JTextField) {
                ((JTextField) component).selectAll();       // select before constructing container
            }

            if (component instanceof JTextField) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (component != null) {
                            ((JTextField) component).selectAll();   // select after painting and possibly after mouse event
                            component.requestFocus();               // and then restore focus
                        }
                    }
                });
            }

            if (this.objectTree.pendingKeyEvent != null) {       // open editor due to a pressed key

                // Enter only opens the editor, while any other character is passed on as the first
                // input. The event is cleared either way so later edits do not replay it.
                if (this.objectTree.pendingKeyEvent.getKeyChar() != '\n') {  // Enter only opens the editor
                    realEditor.startEditingWithKey(this.objectTree.pendingKeyEvent, component);
                }

                this.objectTree.pendingKeyEvent = null;
            }

            // Create real editor

            this.realEditor = realEditor;
            Component editorComponent = super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row);

            // Set after the superclass call, so the editor shows the node's raw value.
            realEditor.setValue(currentNode.getRaw());      // update display value

            // Places the editing component at the computed offset before the tree shows it.
            editorComponent.doLayout();

            return editorComponent;
        }

        public boolean isCellEditable(EventObject e) {

            if (super.isCellEditable(e)) {

                // The node is resolved again for each request: a click takes the node at a
                // double-click location and other events take the selected node. A single click
                // leaves it unresolved.
                currentNode = null;
                // A single-click mouse event leaves selPath null, so this method returns false for
                // it even though canEditImmediately accepts every event.
                if (currentNode == null) {  // take the node from a double click location, otherwise from the selection

                    TreePath selPath = null;
                    if (e instanceof MouseEvent) {
                        MouseEvent me = (MouseEvent) e;
                        if (me.getClickCount() >= 2) {
                            selPath = tree.getPathForLocation(me.getX(), me.getY());
                        }
                    }
                    else {
                        selPath = objectTree.getSelectionPath();
                    }
                    if (selPath != null) {
                        currentNode = (Delegate) selPath.getLastPathComponent();
                    }
                }

                // Only ValueField nodes can be edited; a read-only ValueField shows an error and
                // returns false.
                if (currentNode instanceof ValueField) {
                    if (currentNode.canEdit()) {
                        return true;
                    }
                    else {
                        ObjectCellEditor.showReadOnlyError();
                    }
                }
            }

            return false;
        }

        /**
         * These override the superclass methods, so listeners are kept in this list and notified
         * only by the relay methods below.
         */
        public void addCellEditorListener(CellEditorListener l) {
           listeners.add(l);
        }

        public void removeCellEditorListener(CellEditorListener l) {
            listeners.remove(l);
        }

        /**
         * Overriding this method causes editing to start even with single click.
         */
        protected boolean canEditImmediately(EventObject e) {
            return true;
        }


        /* Stops editing and notifies the listeners; re-entrant calls are ignored. */

        public void editingStopped(ChangeEvent evt) {
            // stopCellEditing can make the real editor fire editingStopped back into this method;
            // the flag makes that inner call return at once. Listeners hear of the stop only when
            // it succeeds, and runtime exceptions raised during the stop are swallowed.
            if (!notifying) {
                notifying = true;

                try {
                    if (stopCellEditing()) {    // may return false
                        for (int i = listeners.size(); i-- > 0; ) {
                            ((CellEditorListener) listeners.get(i)).editingStopped(evt);
                        }
                    }
                }
                catch (RuntimeException x) {
                    // Ignored
                }

                notifying = false;
            }
        }

        public void editingCanceled(ChangeEvent evt) {
            // Relays the cancel to all listeners, then takes the editing component out of the
            // container; an index error from that removal is ignored.
            if (!notifying) {
                notifying = true;

                for (int i = listeners.size(); i-- > 0; ) {
                    ((CellEditorListener) listeners.get(i)).editingCanceled(evt);
                }

                notifying = false;

                if (editingComponent != null) {
                    try {
                        editingContainer.remove(editingComponent);
                    }
                    catch (ArrayIndexOutOfBoundsException x) {
                        // Ignored
                    }
                }
            }
        }
    }
}
