/*
 * Abstract base for panels that show and edit data tree nodes: subclasses supply the selected
 * nodes, column widths, editor font style and type views, and this class turns menu commands into
 * edits. canExecute gates each command by selection size, read-only state and each node's own
 * check against the current clipboard items. execute then sends the command to clipboard, delete,
 * move, reference, collection, bookmark or new-entity helpers. Reference, collection and bookmark
 * edits flush the connection's entity manager, and most edits then ask the application to refresh
 * its data or bookmark views. The panel registers itself as its node's context when constructed.
 */
package com.fenvedex.ui;

import com.fenvedex.spi.OType;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.EnumSet;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.ManagedType;
import javax.swing.JOptionPane;

public abstract class ItemPanel extends BasePanel
{
    protected DataTreeNode item;
    protected String label;
    /**
     * One-shot flag: when set, createEditor returns a multi-line editor once and then clears the
     * flag.
     */
    protected boolean useMultiLineEditor;


    public ItemPanel(Explorer application, DataTreeNode item, String label)
    {
        super(application);
        this.item = item;
        this.label = label;

        item.setContext(this);
    }


    public abstract boolean isMonospaced();
    public abstract int[] computeColumnWidths(ManagedType metaClass, boolean isIdentifiable);
    public abstract DataTreeNode[] getItems();
    public final DataTreeNode getSingleItem()
    {
        DataTreeNode[] dits = getItems();
        // Returns null both when there is no selection array and when zero or several nodes are
        // selected.
        return dits != null && dits.length == 1 ? dits[0] : null;
    }
    protected abstract void onLostFocus();


    /**
     * Returns the nodes on the application clipboard and never returns null: foreign content,
     * missing content or any failure yields DataTreeNode.EMPTY.
     */
    private final DataTreeNode[] readClipboardItems()
    {
        DataTreeNode[] dits = null;
        try {
            Transferable data = getApplication().getClipboard().getContents(this);
            if (data != null) {
                // Only content offering the item flavor, as placed by copyItems, can be read;
                // other content throws and ends up in the catch.
                dits = (DataTreeNode[]) data.getTransferData(ItemTransferable.itemFlavor);
            }
        }
        catch (Exception e) {
            // treated as an empty clipboard
        }
        if (dits == null) dits = DataTreeNode.EMPTY;

        return dits;
    }

    public final ValueCellEditor createEditor(DataTreeNode dit)
    {
        ValueCellEditor ite;
        if (useMultiLineEditor) {
            // The flag is reset before use, so only this one editor is multi-line and the next
            // call goes back to the node's own editor.
            useMultiLineEditor = false;
            ite = new MultiLineEditor();
        }
        else {
            ite = dit.getEditor();
        }
        ite.setNode(dit);

        // The font comes from the session settings, monospaced or not depending on the subclass.
        ite.getComponent().setFont(
                ExplorerConfig.getSessionSettings().getFontSettings(isMonospaced()).getFont());
        return ite;
    }

    public final void showContextMenu(Point point)
    {
        // Builds a fresh unlabeled menu on each call that mirrors the Window, Edit and Tools
        // entries of the menu bar and reuses its static submenu builders.
        PopupMenu mnu = new PopupMenu("", 0);
        mnu.addCommand(CMD.WINDOW_FOCUS);
        mnu.addCommand(CMD.WINDOW_TREE);
        mnu.addCommand(CMD.WINDOW_TABLE);
        mnu.addCommand(CMD.SET_VIEW);
        mnu.addCommand(CMD.TOOL_BOOKMARK);

        mnu.addSeparator();
        mnu.addCommand(CMD.EDIT_CUT);
        mnu.addCommand(CMD.EDIT_COPY);
        mnu.addCommand(CMD.EDIT_PASTE);
        mnu.addSeparator();
        mnu.addCommand(CMD.EDIT_DELETE);
        mnu.addCommand(CMD.EDIT_MULTI_LINE);
        mnu.addSeparator();
        mnu.addCommand(CMD.EDIT_NEW_ENTITIES);
        mnu.add(ExplorerMenuBar.createSetReferenceMenu());
        mnu.add(ExplorerMenuBar.createAddToCollectionMenu());
        mnu.add(ExplorerMenuBar.createMoveMenu());

        getApplication().showPopupMenu(mnu, point);
    }

    @Override
    public boolean canExecute(CMD command)
    {
        switch (command)
        {
            case WINDOW_FOCUS:
            case WINDOW_TREE:
            case WINDOW_TABLE:
                // Opening views accepts 1 to 10 nodes and works on a read-only connection, since
                // checkEditable is false.
                return isCommandEnabledFor(command, 1, 10, false);

            case SET_VIEW:
                return true;

            case EDIT_SET_REF_TO_NULL:
                return isCommandEnabledFor(command, 1, 1, true);
            case EDIT_SET_REF_TO_EXISTING:
                return isCommandEnabledFor(command, 1, 1, true);
            case EDIT_SET_REF_TO_NEW:
                return isCommandEnabledFor(command, 1, 1, true);

            case EDIT_ADD_NULL:
                return isCommandEnabledFor(command, 1, 1, true);
            case EDIT_ADD_EXISTING:
                return isCommandEnabledFor(command, 1, 1, true);
            case EDIT_ADD_NEW:
                return isCommandEnabledFor(command, 1, 1, true);

            case EDIT_CUT:
            case EDIT_COPY:
                // Cut, copy and delete accept up to 1000 selected nodes, and the other editing
                // commands need exactly one.
                return isCommandEnabledFor(command, 1, 1000, true);
            case EDIT_DELETE:
                return isCommandEnabledFor(command, 1, 1000, true);
            case EDIT_PASTE:
                return isCommandEnabledFor(command, 1, 1, true);

            case EDIT_MULTI_LINE:
                return isCommandEnabledFor(command, 1, 1, true);

            case MOVE_TOP:
            case MOVE_UP:
            case MOVE_DOWN:
            case MOVE_BOTTOM:
            case MOVE_POS:
                return isCommandEnabledFor(command, 1, 1, true);

            case TOOL_BOOKMARK:
                return isCommandEnabledFor(command, 1, 1, true);
        }
        // Commands not listed, including LOST_FOCUS and EDIT_NEW_ENTITIES, report false here.
        return false;
    }

    /**
     * True only if the connection is writable (when checkEditable is set), the selection size is
     * within [minCount, maxCount], and every selected node accepts the command given the clipboard
     * contents; for example, a paste with two nodes selected fails on the count before any node is
     * asked.
     */
    private boolean isCommandEnabledFor(CMD command, int minCount, int maxCount, boolean checkEditable)
    {
        if (checkEditable && getConnection().isReadOnly()) return false;

        DataTreeNode[] dits = getItems();
        int length = dits.length;
        if (length < minCount || length > maxCount) return false;

        // Read once and shared by every node's check, so the clipboard is not queried per node.
        DataTreeNode[] clipboard = readClipboardItems();
        for (DataTreeNode dit : dits) {
            if (!dit.canExecute(command, clipboard)) return false;
        }

        return true;
    }

    @Override
    public boolean execute(CMD command) throws Exception
    {
        DataTreeNode[] dits = getItems();
        // dit is null unless exactly one node is selected; the commands that use it are enabled
        // only for a single node.
        DataTreeNode dit = (dits.length == 1) ? dits[0] : null;
        switch (command)
        {
            case WINDOW_FOCUS:
                // Refocuses this panel on the first selected node instead of opening a new view.
                setItem(dits[0]);
                break;

            case WINDOW_TREE:
            case WINDOW_TABLE:
                getApplication().openView(command, null, dits);
                break;

            case SET_VIEW:
                showTypeChooser();
                break;

            case EDIT_MULTI_LINE:
                openMultiLineEditor();
                break;

            case EDIT_SET_REF_TO_NULL:
            // Setting a reference to null shares the delete path: the node is removed from its
            // parent by its position.
            case EDIT_DELETE:
                deleteItems(dits);
                break;

            case EDIT_SET_REF_TO_EXISTING:
                setReference(dit);
                break;

            case EDIT_SET_REF_TO_NEW:
                setReferenceToNew(dit);
                break;

            case EDIT_ADD_NULL:
                ((CollectionItem) dit).addNull();
                break;

            case EDIT_ADD_EXISTING:
                addExisting(dit);
                break;

            case EDIT_ADD_NEW:
                addNew(dit);
                break;

            case EDIT_CUT:
                // Copy runs before delete so the clipboard receives the nodes before they are
                // removed from their parents.
                copyItems(dits);
                deleteItems(dits);
                break;

            case EDIT_COPY:
                copyItems(dits);
                break;

            case EDIT_PASTE:
                // Paste is enabled only for exactly one selected node, which is what getSingleItem
                // returns.
                getSingleItem().paste(readClipboardItems());
                break;

            case MOVE_TOP:
            case MOVE_UP:
            case MOVE_DOWN:
            case MOVE_BOTTOM:
            case MOVE_POS:
                for (DataTreeNode child : dits) {
                    // Each node is moved by its own parent, and the views are refreshed once after
                    // all moves.
                    child.getParent().moveTo(command, child);
                }  
                getApplication().updateViews(EnumSet.of(Code.DATA));
                break;

            case TOOL_BOOKMARK:
                addBookmark(dit);
                break;

            case LOST_FOCUS:
                // Focus loss arrives as a command and is handed to the subclass.
                onLostFocus();
                break;

            case EDIT_NEW_ENTITIES:
                // Try to select a reasonable entity type (if possible)
                IdentifiableType meta = null;
                if (dits.length > 0) {
                    // Proposes the first selected node's entity type; with nothing selected, meta
                    // stays null.
                    meta = dits[0].getIdentifiableType();
                }
                FocusRouter.editNewEntity(meta);
                break;

            default:
                // false tells the caller that this panel did not handle the command.
                return false;
        }
        return true;
    }

    protected void setItem(DataTreeNode item) 
    {
        this.item = item;
        // The label is recomputed from the new node, using the previous label as input.
        label = item.getPath(label);

        Component cmp = this;
        // Climbs the parent chain to the enclosing DocumentFrame; if there is none, no title is
        // updated.
        while (cmp != null && !(cmp instanceof DocumentFrame)) {
            cmp = cmp.getParent();
        }
        if (cmp != null) {
            ((DocumentFrame) cmp).setTitle(getTitle());
            cmp.repaint();
        }
    }

    public void showTypeChooser()
    {
        // Climbs from the single selected node to the nearest EntityNode, the node itself
        // included; without a single selection, no type is preselected.
        DataTreeNode dit = getSingleItem();
        while (dit != null && !(dit instanceof EntityNode)) dit = dit.getParent();

        Class type = null;
        if (dit != null) {
            // Prefers the object's actual class and falls back to the declared element class when
            // that is null.
            type = dit.getObjectClass();
            if (type == null) type = dit.getElementClass();
        }

        OptionsDialog dial = new OptionsDialog(Explorer.getMainFrame(), true, getAllowedTypes(), type);
        dial.setVisible(true);
    }
    public abstract TypeView[] getAllowedTypes();

    protected abstract void openMultiLineEditor();

    private void copyItems(DataTreeNode[] dits)
    {
        // The transferable acts as its own clipboard owner and offers the nodes in the item flavor
        // that readClipboardItems reads back.
        ItemTransferable transferable = new ItemTransferable(dits);
        getApplication().getClipboard().setContents(transferable, transferable);
    }
    private void deleteItems(DataTreeNode[] dits)
    {
        int count = dits.length;
        // Deletes from the last node to the first; when the nodes share a parent in ascending
        // position order, removing later positions first keeps the earlier ones valid, so
        // positions 1 and 3 are deleted as 3 then 1, while forward order would shift 3 to 2.
        while (count-- > 0) {
            dits[count].getParent().deleteChild(dits[count].getPosition());
        }  
        getApplication().updateViews(EnumSet.of(Code.DATA));
    }

    private void addBookmark(DataTreeNode dit)
    {
        Object entity = dit.getObject();

        String message = "<html>Select bookmark name for entity:<br/>" +
                         "&nbsp;&nbsp;<b>" + EditorUtil.objectIdToString(entity) + 
                         "</b><br/>&nbsp;</html>";

        String name = JOptionPane.showInputDialog(Explorer.getMainFrame(), 
                message, "Bookmark Entity", JOptionPane.PLAIN_MESSAGE);
        // Cancelling the dialog returns null and leaves the database untouched.
        if (name == null) return;
        EntityManager em = getConnection().getEntityManager();
        // Binds the name to the entity and flushes, so the bookmark is written before the bookmark
        // views refresh.
        com.fenvedex.Utilities.bind(em, entity, name);
        em.flush();

        getApplication().updateViews(EnumSet.of(Code.BOOKMARKS));
    }

    private void setReference(DataTreeNode dit)
    {
        Class expected = dit.getElementClass();
        assignReference(dit, askExistingEntity("Set Reference", expected));
    }
    private void setReferenceToNew(DataTreeNode dit)
    {
        Class expected = dit.getElementClass();
        // The node's current object class is offered as the type when the declared type is
        // abstract.
        Class requested = dit.getObjectClass();
        assignReference(dit, askNewInstance("Set Reference", expected, requested));
    }
    private void assignReference(DataTreeNode dit, Object obj)
    {
        // null means the dialog was cancelled, so nothing is assigned, flushed or refreshed.
        if (obj != null) {
            dit.setValue(obj);

            getConnection().getEntityManager().flush();
            getApplication().updateViews(EnumSet.of(Code.DATA));
        }
    }

    private void addExisting(DataTreeNode dit)
    {
        Class expected = dit.getElementType();
        addToCollection(dit, askExistingEntity("Add to Collection", expected));
    }
    private void addNew(DataTreeNode dit)
    {
        Class expected = dit.getElementType();
        addToCollection(dit, askNewInstance("Add to Collection", expected, null));
    }
    private void addToCollection(DataTreeNode dit, Object obj)
    {
        if (obj != null) {
            // The node's collection is changed in place and then set back, so the node records the
            // change.
            Collection values = (Collection) dit.getObject();
            values.add(obj);
            dit.setValue(values);

            getConnection().getEntityManager().flush();
            getApplication().updateViews(EnumSet.of(Code.DATA));
        }
    }

    private Object askExistingEntity(String title, Class expected)
    {
        // Try to propose a "valid name" (e.g. "Item#1")
        String name = TypeNames.getShortName(expected);
        // Pre-fills the short type name plus '#', for example 'Point#', leaving the user to type
        // the id.
        String initial = name + '#';

        String question = "<html>Specify an existing entity object (e.g. Point#1):<br/>&nbsp;</html>";
        String answer = (String) JOptionPane.showInputDialog(Explorer.getMainFrame(),
                question, title,
                JOptionPane.PLAIN_MESSAGE,
                null, null,
                initial);
        if (answer == null) return null;

        Object obj = EditorUtil.parseEntity(answer);
        // An unknown id throws, and so does an entity of the wrong class; both exceptions reach
        // the caller of execute.
        if (obj == null) throw Messages.ENTITY_NOT_FOUND.newException(new String[] { answer });
        if (!expected.isInstance(obj)) {
            throw new ClassCastException("Selected entity is not an isntance of " + expected.getName());
        }
        return obj;
    }

    private Object askNewInstance(String title, Class expected, Class requested)
    {
        DatabaseConnection connection = explorer.getConnections();
        TypeManager tym = connection.getObjectDB().getTypeManager();

        String initial = null;
        // For an abstract declared type, the node's current class is proposed instead when it is
        // known.
        if (TypeHelper.isAbstract(expected) && requested != null) {
            initial = requested.getName();
        }
        else {
            initial = expected.getName();
        }

        String question = "<html>Specify a type for instantiation of a new object:<br/>&nbsp;</html>";
        String answer = (String) JOptionPane.showInputDialog(Explorer.getMainFrame(),
                question, title,
                JOptionPane.PLAIN_MESSAGE,
                null, null,
                initial);
        if (answer == null) return null;

        // The typed name is resolved through the database's type manager, not through
        // Class.forName.
        OType ote = tym.getType(answer);
        Class type = ote.getSysType();
        if (ote.isArray()) {
            // Array sizes come from the brackets: 'int[3][4]' becomes 'int[3]4]', the text after
            // the first '[' is '3]4]', and the split gives 3 and 4 (the trailing empty piece is
            // dropped), so a 3 by 4 array is created; a non-numeric size throws
            // NumberFormatException.
            String spec = answer.replace("][", "]");
            spec = TypeNames.substringFrom(spec, spec.indexOf('[') + 1);

            String[] parts = spec.split("\\]");
            int[] dims = new int[parts.length];
            for (int i = 0; i < dims.length; i++) {
                dims[i] = Integer.parseInt(parts[i]);
            }

            OType base = ote;
            // Unwraps nested array types down to the element type, since Array.newInstance takes
            // the element class plus all dimensions.
            while (base instanceof ArrayType) {
                base = ((ArrayType) base).getComponentType();
            }
            return Array.newInstance(base.getSysType(), dims);
        }

        if (TypeHelper.isAbstract(type)) {
            throw new InstantiationError("Selected type (" + type.getName() + ") is abstract.");
        }

        Object obj = ote.newInstance();
        // New entities are persisted at once, so they are managed before they are assigned or
        // added to a collection.
        if (ote.isEntity()) {
            EntityManager em = connection.getEntityManager();
            em.persist(obj);
        }

        return obj;
    }


    @Override
    protected void paintComponent(Graphics g)
    {
        // A painting failure is reported, and then the enclosing window found by climbing the
        // parents is disposed, so the panel is not painted again.
        try {
            super.paintComponent(g);
        }
        catch (Exception e) {
            Explorer.showError("File Operation Error", e);
            e.printStackTrace();
            Component cmp = this;
            while (!(cmp instanceof Window)) cmp = cmp.getParent();
            ((Window) cmp).dispose();
        }
    }
}
