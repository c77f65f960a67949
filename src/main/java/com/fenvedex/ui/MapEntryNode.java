/*
 * Tree node for one map entry: the inherited element holds the key, and its two children are that
 * key and the value looked up in the parent node's map.
 */
package com.fenvedex.ui;

import java.util.Map;

final class MapEntryNode extends CollectionNode
{
    MapEntryNode(Object key, DataTreeNode parent, int position)
    {
        super(key, parent, position);
    }


    @Override
    public String getFullName()
    {
        return "MapEntry";
    }
    @Override
    String indexLabel(int index)
    {
        return (index == 0) ? "Key" : "Value";
    }

    @Override
    public final ItemKind getKind()
    {
        return ItemKind.MAP_ENTRY;
    }


    @Override
    public int getChildCount()
    {
        return 2;
    }
    @Override
    Object computeChild(int index)
    {
        return (index == 0) ? element : ((Map) getParent().getObject()).get(element);
    }

    @Override
    public void setChildValue(int index, Object value)
    {
        // The base class handles the child first, and then the map itself is updated.
        super.setChildValue(index, value);
        Map map = (Map) getParent().getObject();
        if (index == 0) {
            // For a key change, the old mapping is removed under the old key before element
            // changes, and its value is stored under the new key; for example, {a=1} with the key
            // set to b becomes {b=1}.
            Object curValue = map.remove(element);
            element = value;
            map.put(element, curValue);
        }
        else {
            map.put(element, value);
        }
    }

    @Override
    public boolean canMove(int oldIndex, int newIndex)
    {
        // Map entries cannot be reordered.
        return false;
    }


    @Override
    public String toString()
    {
        // Renders as 'key => value'.
        return getChildAt(0) + " => " + getChildAt(1).toString();
    }
}
