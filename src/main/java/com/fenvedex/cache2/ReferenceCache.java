package com.fenvedex.cache2;

import java.lang.ref.SoftReference;

import javax.jdo.JDOUserException;

import com.fenvedex.meta.ObjectType;

// A Delegate that caches its child delegates.
abstract class ReferenceCache extends Delegate
{
    // Cached child delegates, by index.
    SoftReference[] refs;
    
    // The child delegate that is returned when a non-existing child is requested.
    static Delegate nullField = DelegateFactory.create(null, "");

    // Constructor.
    ReferenceCache(Object value, ObjectType type)
    {
        super(value, type);
    }

    protected void buildName()
    {
        super.buildName();
        
        if(value == null)
            return;

        Delegate parent = getParent();

        // Marks a value that already appears among its ancestors.
        while(parent != null)
        {
            // Reference identity, not equals(): only the very same instance among the ancestors
            // counts as a repeat. A MapEntryDelegate ancestor holding the same value is not
            // treated as one.
            if(parent.getValue() == value && !(parent instanceof MapEntryDelegate))
            {
                name = name + " {R}";
                return;
            }
            parent = parent.getParent();
        }
    }

    // Returns this node's child corresponding to a given index.
    // The child is materialized if necessary.
    public final Delegate getChild(int index)
    {
        // An out-of-range index gets the shared nullField instead of an exception, so callers
        // never receive null.
        if(index >= size() || index < 0)
            return nullField;

        Object childValue;
        try
        {
            // A JDOUserException becomes the child's value, so the failure appears as a node
            // instead of propagating.
            childValue = loadValue(index);
        }
        catch(JDOUserException e)
        {
            childValue = e;
        }

        // The array is allocated lazily and grows to size() when the node has grown. A freshly
        // grown slot holds nothing, so the lookup is skipped.
        if(refs == null)
            refs = new SoftReference[size()];
        else if(index >= refs.length)
        {
            SoftReference[] array = new SoftReference[size()];
            System.arraycopy(refs, 0, array, 0, refs.length);
            refs = array;
        }
        else
        {
            SoftReference ref = refs[index];
            if(ref != null)
            {
                Delegate child = (Delegate) ref.get();
                // A cleared soft reference falls through and the child is rebuilt.
                if(child != null)
                    return child;
            }
        }
        
        Delegate child = DelegateFactory.createDelegate(childValue, this, index,
                childLabel(index),
                childType(index),
                childTypeName(index));
        
        refs[index] = new SoftReference(child);
        return child;
    }

    // Returns the value corresponding to a given index of this node.
    abstract Object loadValue(int index);
    
    // Refreshes the cached children after user refresh.
    public void reset()
    {
        // Nothing cached
        if(refs == null)
            return;
        
        // Update the reference cache
        int size = size();
        int index = refs.length;

        // Slots at or beyond the new size are cleared, but the array keeps its old length.
        while(index-- > 0)
        {
            if(index >= size)
                refs[index] = null;
            else
            {
                SoftReference ref = refs[index];
                if(ref == null)
                    continue;
                Delegate child = (Delegate) ref.get();
                if(child == null)
                    continue;
                // Identity check. A child whose slot now holds another object is detached (index
                // -1) and dropped, so the next getChild rebuilds it.
                if(loadValue(index) == child.getValue())
                    child.reset();
                else
                {
                    child.index = -1;
                    refs[index] = null;
                }
            }
        }

        super.reset();
    }

    public void setChild(int index, Object value)
    {
        // Only the cached slot is invalidated; the value argument is not stored here.
        if(refs != null && index < refs.length)
            refs[index] = null;
    }

    public void remove2(int index)
    {
        setChild(index, null);
    }
}
