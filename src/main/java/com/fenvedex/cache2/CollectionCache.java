/*
 * Presents a collection or map as an indexed node whose children are its elements or its map keys.
 * The constructor and reset build a list view from the value: a List value is used directly, while
 * any other Collection, or a Map's key set, is copied into a new ArrayList. setChild and remove2
 * apply edits to that list and, when it is a copy, write them back to the underlying value.
 * Reordering is allowed only when the list is the value itself. The superclass caches child
 * delegates, and removal drops that cache because indices shift.
 */
package com.fenvedex.cache2;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.table.EditDialog;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

// Collection.
final class CollectionCache extends ReferenceCache
{
    // The in-memory, mutable List, that represents the Collection in the UI.
    private List list;

    CollectionCache(Object value, ObjectType type)
    {
        super(value, type);
        syncList();
    }

    // Builds the list from the underlying collection or map keys.
    private void syncList()
    {
        Object array = value;
        
        // A null value leaves list null, so size reports 0; any value type not handled below is an
        // internal error.
        if(array == null)
        {
            list = null;
            return;
        }
        else if(array instanceof List)
        {
            list = (List) array;
            return;
        }
        else if(array instanceof Collection)
            list = new ArrayList((Collection) array);
        else if(array instanceof Map)
            list = new ArrayList(((Map) array).keySet());
        else
            throw ErrorMgr.newInternalException();
    }

    public int getKind()
    {
        return 3;
    }


    // Returns the number of elements.
    public int size()
    {
        if(list != null)
            return list.size();
        else
            return 0;
    }

    // Returns an element in the collection
    Object loadValue(int index)
    {
        // The element is read from list, so this relies on syncList having run for the current
        // value.
        if(value == null)
            throw ErrorMgr.newInternalException();
        return list.get(index);
    }


    // Updates the list after user refresh.
    public void reset()
    {
        syncList();
        super.reset();
    }

    // Modifies a single field child
    public void setChild(int index, Object childValue)
    {
        super.setChild(index, childValue);
        list.set(index, childValue);
        // When list is a copy, the whole collection is cleared and refilled from it so the
        // replaced element reaches the value; a Map value ends in the exception because it is not
        // a Collection.
        if(list == value)
            return;

        if(value instanceof Collection)
        {
            Collection coll = (Collection) value;
            coll.clear();
            coll.addAll(list);
        }
        else
            throw ErrorMgr.newInternalException();
    }

    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public void insertValue()
    {
        if(isReadOnly())
        {
            if(value == null)
            {
                // A null value is first replaced by a new instance of the declared type, so the
                // dialog has an object to add to.
                setValue(type.newInstance2(null));
                getHost().switchView(31);
            }
            if(value instanceof Collection)
                new EditDialog(ExplorerWindow.getFrame(), 3, this, null).show();
            else if(value instanceof Map)
                new EditDialog(ExplorerWindow.getFrame(), 4, this, null).show();
            else
                throw ErrorMgr.newInternalException();
        }
    }
    
    public void remove2(int index)
    {
        if(list == value)
            list.remove(index);
        else
        {
            // For a copied list the element is found by index in the copy, then removed from the
            // underlying collection by equality, or as a key from a map.
            Object obj = list.get(index);
            list.remove(index);
            if(value instanceof Collection)
                ((Collection) value).remove(obj);
            else
                ((Map) value).remove(obj);
        }

        // All cached children are dropped because every later index now refers to a different
        // element.
        refs = null;
    }

    public boolean canSwap(int index1, int index2)
    {
        // Only a List value can be reordered, since reordering a copy would not change the
        // underlying collection.
        if(value == null || list != value)
            return false;
        if(index1 == index2)
            return false;
        int len = list.size();
        if(index1 >= 0 && index1 < len)
            if(index2 >= 0 && index2 < len)
                return true;
        return false;
    }

    public boolean move(int index1, int index2)
    {
        if(!canSwap(index1, index2))
            return false;
        // Example: with [a, b, c], move(0, 2) removes a to give [b, c], then inserts it at index 2
        // to give [b, c, a].
        list.add(index2, list.remove(index1));

        return true;
    }

    @Override
    public boolean canPaste(Delegate[] fields)
    {
        return value instanceof Collection;
    }

    @Override
    public void paste(Delegate[] fields)
    {
        // The cast relies on canPaste having returned true; pasted values are appended in the
        // order of fields.
        Collection coll = (Collection) value;

        for(int idx = 0; idx < fields.length; ++idx)
            coll.add(fields[idx].getValue());
        getHost().switchView(16);
    }

    public String toString()
    {
        if(list != null)
        {
            int len = list.size();
            if(len == 0)
                return "[empty]";
            else if(len == 1)
                return "[1 object]";
            else
                return "[" + len + " objects]"; // NON-NLS
        }
        else
            return super.toString();
    }
}
