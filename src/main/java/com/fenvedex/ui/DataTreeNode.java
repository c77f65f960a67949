/*
 * Base node for the editable value tree. Each node holds one value and its position (parent and
 * index). Most questions about a node are answered by asking its parent about that index: the
 * declared element class, the label, and whether it may be edited, deleted or cut. Edits go
 * through setValue, which converts the input, stores it and passes it to the parent's
 * setChildValue; successful edits from the cell editor or from a paste then refresh the data views
 * through Explorer. canExecute maps menu commands onto these checks, and move commands resolve a
 * target index before the parent's moveChild is called.
 */
package com.fenvedex.ui;

import com.fenvedex.spi.TrackableSysType;

import java.util.Date;
import java.util.EnumSet;
import java.util.Stack;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Type;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public abstract class DataTreeNode extends BaseTreeNode {

    public static final DataTreeNode[] EMPTY = new DataTreeNode[0]; 

    /**
     * The value this node shows; setValue replaces it with the converted input.
     */
    Object object;
    
    Type type;

    public DataTreeNode(BasePanel pnl, Object object) {
        super(pnl);
        this.object = object;
    }

    DataTreeNode(Object object, DataTreeNode parent, int index) {
        super(parent, index);
        this.object = object;
    }

    @Override
    public ItemPanel getContext() {
        return (ItemPanel) context;
    }
    
    public final Object getObject() {
        return object;
    }

    /**
     * Defaults to no key; when a subclass returns one, getFullName appends it after a '#'.
     */
    public Object getKeyValue() {
        return null;
    }

    /**
     * The declared type of this slot comes from the parent's getChildClass for this index, so it
     * is null for the root and for parents that declare no child types.
     */
    public final Class getElementClass() {
        return parent != null ? ((DataTreeNode) parent).getChildClass(index) : null;
    }

    Class getChildClass(int index) {
        return null;
    }

    /**
     * For TrackableSysType instances the superclass is reported instead of the runtime class.
     */
    public Class getObjectClass() {
        if (object == null) return null;
        if (object instanceof TrackableSysType) return object.getClass().getSuperclass();
        return object.getClass(); 
    }
    
    public boolean hasObject(boolean errors) {
        return object != null;
    }
    
    /**
     * The root node is labelled "Selected Objects"; other nodes take their label from the parent's
     * indexLabel, which defaults to "[i] ".
     */
    public String getLabel() {
        DataTreeNode parent = getParent();
        return parent != null ? parent.indexLabel(index) : "Selected Objects";
    }

    String indexLabel(int index) {
        return "[" + index + "] ";
    }

    /**
     * The simple class name, followed by "#" and the key when getKeyValue returns one.
     */
    public String getFullName() {
        String s = EditorUtil.getSimpleName(getClassName());
        Object key = getKeyValue();
        if (key != null) s += "#" + key;
        return s;
    }

    /**
     * The runtime class of the value wins; the declared element class is the fallback for null
     * values, and "unknown" is used when neither is known.
     */
    String getClassName() {
        Class objClass = getObjectClass();
        Class eleClass = getElementClass();
        if (objClass != null) {
            return objClass.getName();
        } else if (eleClass != null) {
            return eleClass.getName();
        } else {
            return "unknown";
        }
    }
    
    public abstract ItemKind getKind();
    
    /**
     * Builds a breadcrumb from the root down to this node, with mainLabel standing in for the
     * root's own label.
     */
    public final String getPath(String mainLabel) {
        StringBuffer path = new StringBuffer(256);
        path.append(mainLabel);

        Stack stack = new Stack();
        DataTreeNode node = this;
        while (node != null) {
            stack.add(node);
            node = node.getParent();
        }
        
        // i-- > 0 stops before index size-1, which holds the root. Example for root > A > this:
        // the stack is [this, A, root], so only A and then this are appended.
        int i = stack.size() - 1;
        while (i-- > 0) {
            node = (DataTreeNode) stack.get(i);
            String s = node.getLabel();
            // Index labels such as "[2] " are appended directly after the previous part, while any
            // other label is preceded by " => ".
            if (!s.startsWith("[")) s = " => " + s;
            path.append(s);
        }
        return path.toString();
    }

    public Attribute getAttribute(int indeix) {
        return null;
    }

    @Override
    public DataTreeNode getParent() {
        return (DataTreeNode) parent;
    }

    @Override
    public abstract DataTreeNode getChildAt(int index);
    
    /**
     * obj must be non-null because equals is called on it. Values equal to the original are not
     * written, and focus returns to the panel in either case.
     */
    @Override
    public void setUserObject(Object obj) {
        boolean doEdit = !obj.equals(getOriginalValue());
        if (doEdit && setValue(obj)) {
            Explorer.instance.updateViews(EnumSet.of(BasePanel.Code.DATA));
        }
        context.requestFocus();
    }

    public void refresh2() {
    }

    public boolean canAdd(CMD id) {
        return false;
    }

    public void fail() {
        throw new InternalException();
    }

    /**
     * Root nodes are never editable; for other nodes the parent decides per index through
     * isChildEditable, which defaults to true.
     */
    public boolean canEdit() {
        return parent != null && getParent().isChildEditable(index);
    }

    boolean isChildEditable(int index) {
        return true;
    }

    public ValueCellEditor getEditor() {
        return null;
    }

    public Object getOriginalValue() {
        return null;
    }
    
    /**
     * Returns false instead of throwing: a refused edit or any exception from conversion or from
     * the parent's update ends here, and exceptions are also shown in an error dialog.
     */
    public final boolean setValue(Object obj) {
        try {
            if (!canEdit()) return false;
            // The converted value is stored in this node before the parent is told, so the node
            // holds it even if setChildValue then throws.
            object = convertValue(obj);
            getParent().setChildValue(index, object);
            return true;
            
        } catch (Exception e) {
            Explorer.showError("Edit Error", e);
            e.printStackTrace();
            
            return false;
        }
    }
    
    
    public void setChildValue(int index, Object obj) {
    }

    protected Object convertValue(Object obj) {
        return obj;
    }
    
    /**
     * The parent decides; by default a child may be deleted only when it holds a value.
     */
    public final boolean canDelete() {
        DataTreeNode parent = getParent();
        return parent != null && parent.canDeleteChild(this, index);
    }

    boolean canDeleteChild(DataTreeNode child, int index) {
        return child.hasObject(true);
    }
    
    public void deleteChild(int index) {
        throw new InternalException();
    }

    public boolean canMove(int index, int target) {
        return false;
    }
    
    public boolean moveChild(int index, int target) {
        return false;
    }
    
    /**
     * Cutting needs both a value to copy and a parent that allows this slot to be edited.
     */
    public final boolean canCut() {
        DataTreeNode parent = getParent();
        return hasObject(true) && parent != null && parent.canChildEdit(index);
    }

    final boolean canChildEdit(int index) {
        return isChildEditable(index);
    }
    
    /**
     * Exactly one node may be pasted, and its value's class must fit the declared element class
     * when one is known.
     */
    public boolean canPaste(DataTreeNode[] nodes) {
        Class clazz = getElementClass();
        return nodes.length == 1 && (clazz == null || clazz.isAssignableFrom(nodes[0].getObjectClass()));
    }

    public void paste(DataTreeNode[] nodes) {
        if (setValue(nodes[0].getObject())) {
            Explorer.instance.updateViews(EnumSet.of(BasePanel.Code.DATA));
        }
    }
    
    /**
     * Nodes are equal when they share the same index, or hold the same non-null value, and their
     * parents are the same object or equal recursively.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DataTreeNode)) return false;
        
        DataTreeNode other = (DataTreeNode) obj;
        if (index != other.index && (object != other.object || object == null)) return false;
        if (parent == other.parent) return true;
        if (parent == null) return false;
        return parent.equals(other.parent);
    }
    
    /**
     * The result is negative, zero or positive by index order; obj must be a DataTreeNode.
     */
    public final int compareIndex(Object obj) {
        DataTreeNode other = (DataTreeNode) obj;
        return index - other.index; 
    }

    /**
     * Strings are encoded through the settings, have newlines replaced by '|' and are wrapped in
     * quotes; characters are encoded, dates are formatted, and anything else uses its own
     * toString.
     */
    public String toString(int maxLength) {
        if (object == null) return "null";
        
        SET set = ExplorerConfig.getSettings();
        if (object instanceof String) {
            String s = set.encodeString((String) object).replace('\n', '|');
            return "\"" + s + "\""; 
        } else if (object instanceof Character) { 
            Character chr = set.encodeCharacter((Character) object);
            return chr.toString();
        } else if (object instanceof Date) {
            return EditorUtil.formatDateTime((Date) object);
        } else {
            return object.toString();
        }
    }
    
    @Override
    public String toString() {
        return toString(4);
    }
    
    /**
     * Unlike toString, strings are encoded but keep their newlines and get no quotes.
     */
    public final String getDisplayText() {
        SET set = ExplorerConfig.getSettings();
        if (object instanceof String) {
            String s = (String) object;
            return set.encodeString(s);
        } else { 
            return toString();
        }
    }
    
    /**
     * Enables a menu or toolbar command for this node by delegating to the matching check;
     * commands not listed are disabled.
     */
    public final boolean canExecute(CMD id, DataTreeNode[] nodes) {
        switch (id) {
            case WINDOW_FOCUS: case WINDOW_TREE: case WINDOW_TABLE:
                return canFocus();
                
            case EDIT_MULTI_LINE: {
                Class clazz = getElementClass();
                return clazz != null && clazz.isAssignableFrom(String.class);
            
            } case EDIT_SET_REF_TO_NULL: case EDIT_SET_REF_TO_NEW: {
                return canSetNull();
    
            } case EDIT_SET_REF_TO_EXISTING: {
                return canSetExisting();
    
            } case EDIT_ADD_NULL: case EDIT_ADD_EXISTING: case EDIT_ADD_NEW: {
                return canAdd(id);
    
            } case EDIT_DELETE: {
                return canDelete();
    
            } case EDIT_CUT: {
                return canCut();
    
            } case EDIT_COPY: {
                return hasObject(true);
    
            } case EDIT_PASTE: {
                return canPaste(nodes);
    
            } case MOVE_TOP: case MOVE_UP: case MOVE_DOWN: case MOVE_BOTTOM: case MOVE_POS: {
                DataTreeNode node = getParent();
                if (node == null) return false;

                // MOVE_POS is judged by whether either neighbour move is allowed, because
                // getTargetIndex would open an input dialog for it.
                int index = getPosition(); 
                if (id == CMD.MOVE_POS) {
                    return node.canMove(index, index - 1) || node.canMove(index, index + 1);  
                } else {
                    int target = getTargetIndex(id, index);
                    return node.canMove(index, target);   
                }
                
            } case TOOL_BOOKMARK: {
                return canBookmark();
                
            } default: {
                return false;
                
            }
        }
    }

    /**
     * Null can be assigned only to an editable slot whose declared class is known and is not
     * primitive.
     */
    private boolean canSetNull() {
        Class elementClass = getElementClass();
        return  canEdit() && 
                elementClass != null &&
                !elementClass.isPrimitive();
    }

    /**
     * On top of the null check, at least one entity or mapped superclass type in the persistence
     * metamodel must be assignable to the slot's declared class.
     */
    private boolean canSetExisting() {
        if (!canSetNull()) return false;

        Class elementClass = getElementClass();
        for (ManagedType type : EditorUtil.getSortedManagedTypes()) {
            switch (type.getPersistenceType()) {
            case ENTITY: case MAPPED_SUPERCLASS:
                Class javaType = type.getJavaType();
                    if (elementClass.isAssignableFrom(javaType)) return true;
                    break;
            }
        }
        return false;
    }
    
    /**
     * Maps a move command to a target index. MOVE_UP and MOVE_DOWN are not clamped, so range
     * checks are left to canMove. MOVE_POS asks the user, and -1 means cancelled or not a number.
     * Example: with 5 siblings, MOVE_BOTTOM gives 4.
     */
    public final int getTargetIndex(CMD id, int index) {
        switch (id) {
            case MOVE_TOP: 
                return 0;

            case MOVE_BOTTOM: 
                return ((DataTreeNode) getParent()).getChildCount() - 1;

            case MOVE_UP: 
                return index - 1;

            case MOVE_DOWN: 
                return index + 1;

            case MOVE_POS:
                DataTreeNode parent = getParent();
                int max = parent.getChildCount() - 1;
                String msg = "Move object to position [0-" + max + "]:";
                String targetString = JOptionPane.showInputDialog(Explorer.getMainFrame(), msg, "Object Moving", JOptionPane.PLAIN_MESSAGE);
                if (targetString == null) return -1;
                try {
                    int target = Integer.parseInt(targetString);
                    return target;
                
                } catch (NumberFormatException e) {
                    msg = "Error moving object to position '" + targetString + "'";
                    JOptionPane.showMessageDialog(Explorer.getMainFrame(), msg, "Object Moving", JOptionPane.ERROR_MESSAGE);
                    return -1;
                }

            default:
                throw new InternalException();
        }
    }

    protected boolean canBookmark() {
        return false;
    }
    
    protected boolean canFocus() {
        return hasObject(false);
    }
    
    /**
     * Called on the parent with the child to move; a target of -1 from a cancelled or invalid
     * position prompt skips the move.
     */
    public final void moveTo(CMD id, DataTreeNode source) {
        int index = source.getPosition();
        int target = source.getTargetIndex(id, index);
        if (target >= 0) {
            moveChild(index, target);
        }
    }

    /**
     * Each node kind has its own style in the session settings; any other kind throws.
     */
    public final ViewStyle getCellStyle(boolean focus) {
        StyleSet ste = ExplorerConfig.getSessionSettings();
        switch (getKind()) {
        
            case VALUE:
                return ste.getValueStyle(focus);
                
            case PERSISTABE:
                return ste.getObjectStyle(focus);
            
            case MULTI:
                return ste.getArrayStyle(focus);
            
            case MAP_ENTRY:
                return ste.getMapEntryStyle(focus);
                
            default: throw new InternalException();
        
        }
    }

    /**
     * Looks up the metamodel type of the value's runtime class and, if it is not identifiable,
     * walks up through the parents; null when no ancestor matches.
     */
    public IdentifiableType getIdentifiableType() {
        if (object != null) {
            Class objClazz = object.getClass();
            Type type = EditorUtil.getManagedType(objClazz);
            if (type instanceof IdentifiableType) {
                return (IdentifiableType) type;
            }
        }
        if (parent instanceof DataTreeNode) return ((DataTreeNode) parent).getIdentifiableType();
        else return null;
    }

    public Class getElementType() {
        return Object.class;
    }


}
