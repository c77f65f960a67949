/*
 * Presents a collection or map value as a tree node whose children are its elements, or the keys
 * for a map, held in the items list. For a List value items is the value itself, so edits and
 * moves act on it directly. For any other Collection, or a Map, items is a snapshot copy, and
 * setItemAt and removeItemAt push each change back into the real value. loadItems builds items on
 * construction and again on reload, and the element class used in describe and for children comes
 * from the parent's JPA plural attribute when one exists.
 */
package com.fenvedex.ui;

import com.fenvedex.spi.OType;
import com.fenvedex.spi.TrackableSysType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.Type;

@SuppressWarnings({"unchecked"})
public final class CollectionItem extends MultiValueItem {
    // Elements of the value (the value itself if it is a List, otherwise a copy)
    private List items;

    CollectionItem(final Object object, final DataTreeNode parentNode, final int fieldIndex) {
        super(object, parentNode, fieldIndex);
        loadItems();
    }

    private void loadItems() {
        // A null value gives a null items list, which getChildCount reports as zero children.
        if (object == null) {
            items = null;
        }
        else if (object instanceof Map) {
            // Only keys become children; map values are not listed.
            items = new ArrayList(((Map) object).keySet());
        }
        else if (object instanceof List) {
            // Aliased rather than copied, which is what canMoveItem tests with items == object.
            items = (List) object;
        }
        else {
            // Any value that is not a Map or List is cast to Collection here; another type would
            // throw ClassCastException.
            items = new ArrayList((Collection) object);
        }
    }

    String describe() {
        // Inverse (mapped-by) fields and tracked system types get a fixed label instead of the
        // generic one below.
        if (object instanceof MappedAttribute) {
        	final Class fc = ((MappedAttribute) object).getValueClass();
            return "* Inverse (Mapped By) " + TypeNames.getName(fc);
        } else if (object instanceof TrackableSysType) {
        	final OType type = ((TrackableSysType) object).__odbGetType();        	
        	if (type != null) {
        		return type.getShortName();
        	}    	
        }
        final StringBuilder sb = new StringBuilder(64);
        sb.append(super.describe());
        final Class ec = getElementClass();
        // The element type is appended only when it is more specific than Object; for example, an
        // element class of String yields the superclass text followed by <String>.
        if (ec != Object.class) {
            sb.append('<').append(TypeNames.getName(ec)).append('>');
        }
        return sb.toString();
    }

    public int getChildCount() {
        try {
            // A failure inside size() is printed and reported as zero children, so the tree still
            // renders.
            return items != null ? items.size() : 0;
        } catch (RuntimeException x) {
            x.printStackTrace();
            return 0;
        }
    }

    Object getChildObject(final int i) {
        // Guards against reading children of a null value, where items is null.
        if (object == null) throw new InternalException();
        return items.get(i);
    }

    public void reload() {
        // items is rebuilt before the superclass reload runs.
        loadItems();
        super.reload();
    }

    public boolean isCommandEnabled(final CMD cmd) {
        // Only EDIT_ADD_EXISTING is restricted; every other command is enabled for this node.
        if (cmd != CMD.EDIT_ADD_EXISTING) return true;
        if (!(object instanceof TrackableSysType)) return true;
        final TypeMetadata metaModel =
            (TypeMetadata) (Object) ((TrackableSysType) object).__odbGetType();
        // Adding an existing entity needs type metadata that describes an entity; a missing type
        // disables the command.
        return metaModel != null && metaModel.getMetaType().isEntity();
    }

    public void refresh() {
        // Plain collections/maps cannot be refreshed
        Explorer.instance.showNotSupported();
    }

    public void setItemAt(final int i, final Object value) {
        // The list is updated first; for a copy, the whole collection is then cleared and refilled
        // from items so its contents match, e.g. a set {a, b} with items [a, b] and b replaced by
        // c becomes {a, c}.
        super.setItemAt(i, value);
        items.set(i, value);
        if (items != object) { // items is a separate copy of the value
            if (object instanceof Collection) {
                final Collection js = (Collection) object;
                js.clear();
                js.addAll(items);
            }
            else {
                // Reached for a Map, since replacing a key by position has no mapping onto the
                // map.
                throw new InternalException();
            }
        }
    }

    public void removeItemAt(final int i) {
        // Removes by position from items, then removes by value from a copied source:
        // Collection.remove drops one equal element, and for a Map the key's whole entry goes.
        final Object item = items.remove(i);
        if (items != object) {
            if (object instanceof Collection) {
                ((Collection) object).remove(item);
            }
            else {
                ((Map) object).remove(item);
            }
        }
    }

    public boolean canMoveItem(final int currPos, final int newPos) {
        // Reordering is allowed only when items is the value itself, because reordering a copy
        // would not change the real collection.
        return items == object && super.canMoveItem(currPos, newPos);
    }

    public boolean moveItem(final int currPos, final int newPos) {
        if (!canMoveItem(currPos, newPos)) return false;

        // Remove then insert; moving index 0 to 2 in [a, b, c] gives [b, c] and then [b, c, a].
        items.add(newPos, items.remove(currPos));
        return true;
    }

    public boolean canDrop(final DataTreeNode dragNodes[]) {
        // Maps are not drop targets; only Collection values accept dragged objects.
        return object instanceof Collection;
    }

    public void drop(final DataTreeNode dragNodes[]) {
        final Collection js = (Collection) object;
        for (final DataTreeNode drag : dragNodes) {
            // When items is a copy it does not see these additions until loadItems runs again.
            js.add(drag.getObject());
        }
        Explorer.instance.updateViews(EnumSet.of(BasePanel.Code.DATA));
    }

    public void addNull() {
        ((Collection) object).add(null);
        Explorer.instance.updateViews(EnumSet.of(BasePanel.Code.DATA));
    }

    public Class getElementClass() {
        // Uses the element type declared by the parent's JPA plural attribute when present, and
        // otherwise falls back to the superclass.
        if (parentNode instanceof DataTreeNode) {
            final Attribute fieldAttr = ((DataTreeNode) parentNode).getAttribute(fieldIndex);
            if (fieldAttr instanceof PluralAttribute) {
            	final Type elementType = ((PluralAttribute) fieldAttr).getElementType();
                if (elementType != null) return elementType.getJavaType();
            }
        }
        return super.getElementClass();
    }

    Class getChildClass(final int child) {
        return getElementClass();
    }
}
