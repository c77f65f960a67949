/*
 * Serializes Hashtable, HashMap and TreeMap fields, chosen by type codes 31, 32 and 33, as a
 * packed entry count, then a comparator for TreeMap only, then alternating key and value payloads.
 * writeValue lets the graph writer substitute keys and values while writing. readValue refills the
 * map already held by the cache entry, or builds a new managed map through createMap. skipValue,
 * readRecord and visitValue walk the same layout without building a map. Managed maps have their
 * owner detached while they are cleared or bulk-filled, and reattached afterwards.
 */
package com.fenvedex.field.collection;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectGraphWriter;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.merge.FetchContext;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.jdo.managed._HashMap;
import com.fenvedex.jdo.managed._Hashtable;
import com.fenvedex.jdo.managed._TreeMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map type handler.
 * 
 */
public final class MapHandler extends ManagedCollectionType
{

    private static final int ENTRY_SIZE = 32 >> 3;

    public MapHandler(HandleRegistry registry, String name, int kind)
    {
        super(registry, name, kind);
    }    

    public boolean isEnhanced()
    {
        return true;
    }    

    public void writeValue(Object value, CacheEntry ce, ObjectGraphWriter writer)
    {        
        Map map = (Map)value;
        // The count comes first; readers loop over exactly this many key/value pairs.
        writer.writePackedInt(map.size());        
        
        // 33: TreeMap
        if (typeCode == 33)
        {
            Comparator comparator = ((TreeMap)map).comparator();
            // When the loader has changed and the comparator is a MapHandler, null is written
            // instead. Under the same condition, createMap turns a null comparator back into this
            // handler.
            if (registry.isLoaderChanged() && comparator instanceof MapHandler)
            {
                comparator = null;
            }
            writer.writeObject(comparator);
        }
        
        FieldMeta field = writer.getCurrentField();    
        // The current field's optional and nullable flags steer how keys and values are written;
        // with no current field, both are passed as null.
        Boolean optionalKey = field != null ? field.getOptional() : null;
        Boolean optionalValue = field != null ? field.getNullable() : null;        
        
        ArrayList pending = new ArrayList();
        for (Iterator i = map.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            // A non-null result is a replacement object to store instead of the original key or
            // value.
            Object key = writer.writeValue(entry.getKey(), optionalKey, false);
            Object val = writer.writeValue(entry.getValue(), optionalValue, true);

            if (key != null)
            {
                // Re-insert the entry under the replacement key after iteration ends.
                pending.add(key);
                pending.add(val != null ? val : entry.getValue());
                // Removing through the iterator is the only structural change allowed during
                // iteration. Putting the new key here would risk a
                // ConcurrentModificationException.
                i.remove();
            }
            else 
            {
                // If only the value was replaced, setValue updates the entry in place, so no
                // structural change is needed.
                if (val != null)
                {
                    entry.setValue(val);
                }
            }
        }
        // Pending holds flat key/value pairs. For example, an entry (k, v) whose key became k2 and
        // whose value is unchanged adds k2 and v, and is put back here as (k2, v).
        for (int j = 0; j < pending.size(); j += 2)
        {
            map.put(pending.get(j), pending.get(j + 1));
        }
    }
    
    public Object readValue(CacheEntry ce, PackedBuffer buffer, ObjectSession session)
    {
        int size = buffer.readPackedInt();        
        
        // A null entry, or an entry with no object, gets a new map; otherwise the existing
        // instance is cleared and refilled.
        Map map = ce != null ? (Map)ce.getObject() : null;
        CacheEntry oldOwner = null;
        
        if (map == null)
        {
            map = createMap(buffer, size, session);
        }
        else
        {
            if (map instanceof ManagedSysClass)
            {
                ManagedSysClass msc = (ManagedSysClass)map;
                oldOwner = msc.getOwner();
                // The owner is detached before clear, and is restored only after all entries are
                // back in place.
                msc.setOwner(null);
            }            
            
            map.clear();

            if (typeCode == 33)
            {
                // The stored comparator must still be read to move past it in the buffer, but it
                // is discarded; the existing map keeps its own comparator.
                buffer.readObject(session.getPmImpl());
            }
        }
        
        if (size > 0)
        {
            try
            {
                // The push is matched by popValue in finally, so the session's value stack stays
                // balanced even if a read throws.
                session.pushValue(map);
            
                // Read key-value pairs.
                for (int i = size; --i >= 0;)
                {
                    // Java evaluates arguments left to right, so the key is read before the value,
                    // which matches the write order.
                    map.put(
                        session.readValueTagged(buffer, ce, -1),  // key
                        session.readValueTagged(buffer, ce, -1)); // value
                }
            }
            finally
            {
                session.popValue();
                if (oldOwner != null)
                {
                    ((ManagedSysClass)map).setOwner(oldOwner);
                }
            }
        }
        else if (oldOwner != null)
        {
            ((ManagedSysClass)map).setOwner(oldOwner);
        }
        return map;
    }
    
    public void skipValue(PackedBuffer buffer)
    {
        // Each entry has two payloads, one for the key and one for the value; for example, 3
        // entries give 6.
        int count = buffer.readPackedInt() << 1;
        if (typeCode == 33)
        {
            // The comparator is skipped as a packed length followed by that many bytes.
            buffer.advance(buffer.readPackedInt());
        }
        for (int i = count; --i >= 0;)
        {
            registry.applyPayload(buffer);
        }
    }
    
    private Map createMap(PackedBuffer buffer, int size, ObjectSession session)
    {
        // Capacity is twice the entry count plus one, with a load factor of 0.5; for example, 10
        // entries give a capacity of 21.
        int capacity = ((size << 1) + 1);        
        
        switch (typeCode)
        {
            case 31:
                return new _Hashtable(capacity, (float)0.5);
            case 32:
                return new _HashMap(capacity, (float)0.5);
            case 33:
                Comparator comparator;
                try
                {
                    comparator = (Comparator)buffer.readObject(session.getPmImpl());
                }
                catch (Exception e)
                {
                    // Any failure while reading the comparator leaves it null, which means natural
                    // ordering unless the loader-changed rule below applies.
                    comparator = null;
                }
                if (registry.isLoaderChanged() && comparator == null)
                {
                    // This handler then serves as the TreeMap's comparator.
                    comparator = this;
                }                
                return new _TreeMap(comparator);
            default:
                throw ErrorMgr.newInternalException();
        }
    }
    
    public void resetValue(Object value)
    {
        Map map = (Map)value;
        
        if (map instanceof ManagedSysClass)
        {
            ManagedSysClass msc = (ManagedSysClass)map;
            CacheEntry oldOwner = msc.getOwner();
            msc.setOwner(null);            
            map.clear();
            msc.setOwner(oldOwner);      
        }
        else
        {
            map.clear();
        }
    }

    public ManagedSysClass wrapCollection(Object value)
    {
        switch (typeCode)
        {
            case 31:
                return new _Hashtable((Map)value);
            case 32:
                return new _HashMap((Map)value);
            case 33:
                // The TreeMap wrapper takes a SortedMap, so a value of type code 33 must be one.
                return new _TreeMap((SortedMap)value);
            default:
                throw ErrorMgr.newInternalException();
        }        
    }    
    
    public Object convertValue(Object value)
    {
        Map map = (Map)value;
        // The result is a two-slot array of keys and values in the map's iteration order;
        // putArrayEntries expects exactly this shape.
        Object[] array = new Object[2];
        array[0] = new ArrayList(map.keySet());
        array[1] = new ArrayList(map.values());
        return array;
    }
    
    public void copyValue(Object dst, Object src)
    {
        if (dst instanceof ManagedSysClass)
        {
            ManagedSysClass msc = (ManagedSysClass)dst;
            CacheEntry oldOwner = msc.getOwner();
            msc.setOwner(null);
            putArrayEntries((Map)dst, src);
            msc.setOwner(oldOwner);      
        }
        else
        {
            putArrayEntries((Map)dst, src);
        }        
    }
    
    private void putArrayEntries(Map map, Object src)
    {
        Object[] array = (Object[])src;
        Iterator keys = ((Collection)array[0]).iterator();
        Iterator values = ((Collection)array[1]).iterator();
        // The target is cleared first, so the copy replaces its contents. Keys and values are
        // paired by position, and the values collection must have at least as many elements as the
        // keys.
        map.clear();
        while (keys.hasNext())
        {        
            map.put(keys.next(), values.next());
        }        
    }

    public void readRecord(long record, PackedBuffer buffer, boolean skip, FetchContext context)
     throws IOException
    {
        // The comparator bytes are skipped, then the registry reads one payload per key and one
        // per value.
        int size = buffer.readPackedInt() << 1; // Multiplied by 2.
        if (typeCode == 33)
        {
            buffer.advance(buffer.readPackedInt());
        }
        registry.readValues(record, buffer, size, context);        
    }
    
    public void visitValue(PackedBuffer buffer, ExportVisitor visitor)
    {        
        int size = buffer.readPackedInt();
        if (typeCode == 33)
        {
            buffer.advance(buffer.readPackedInt());
        }
        
        // Read key-value pairs.
        visitor.beginMap(this);        
        // Each pair gets its own root, key and value callbacks, so the visitor can tell the key
        // from the value.
        for (int i = 0; i < size; ++i)
        {
            visitor.beginRoot();
            visitor.beginKey();
            registry.readValueInto(buffer, visitor, null);
            visitor.endKey();
            visitor.beginValue();
            registry.readValueInto(buffer, visitor, null);
            visitor.endValue();
            visitor.endRoot();
        }
        visitor.endMap(this);
    }
}
