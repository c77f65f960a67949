/*
 * Stores date fields as one compact long of epoch milliseconds and rebuilds them when read.
 * readValue and readDefault reuse the date already held by the cache entry when there is one, so
 * existing references to that object see the new time; otherwise they create a managed _Date. Each
 * in-place time change goes through setDateTime, which detaches a managed date's owner while
 * setTime runs and then puts the same owner back.
 */
package com.fenvedex.field.collection;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectGraphWriter;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.jdo.ManagedSysClass;
import com.fenvedex.jdo.managed._Date;

import java.util.Date;
import java.util.List;

/**
 * Date type handler.
 * 
 */
public final class DateHandler extends ManagedCollectionType
{

    public DateHandler(HandleRegistry registry, String name, int kind)
    {
        super(registry, name, kind);
    }    
    
    public int getKindCode()
    {
        // Kind code 11 is the same code that DateValue.getType reports.
        return 11;
    }

    public void writeValue(Object value, CacheEntry ce, ObjectGraphWriter writer)
    {
        writer.writeCompactLong(((Date)value).getTime());
    }
    
    public Object readValue(CacheEntry ce, PackedBuffer buffer, ObjectSession session)
    {
        long time = buffer.readCompactLong();
        // A null cache entry, or an entry with no object yet, leads to a fresh managed _Date.
        Date prev = ce != null ? (Date)ce.getObject() : null;
        
        if (prev != null)
        {
            setDateTime(prev, time);
            return prev;
        }
        return new _Date(time);
    }

    public void skipValue(PackedBuffer buffer)
    {
        buffer.skipCompactLong();
    }    
    
    public Object readDefault(CacheEntry ce, PackedBuffer buffer)
    {
        // Unlike readValue, this needs a non-null entry; an empty entry falls back to readValue
        // with the entry's owner passed as the session.
        Date date = (Date)ce.getObject();
        if (date == null)
        {
            return readValue(ce, buffer, ce.getOwner());
        }

        setDateTime(date, buffer.readCompactLong());
        return date;
    }

    public void resetValue(Object value)
    {
        // Resetting keeps the same Date instance and sets its time to epoch 0 instead of dropping
        // the reference.
        setDateTime((Date)value, 0);
    }
    
    public ManagedSysClass wrapCollection(Object value)
    {
        long time = ((Date)value).getTime();
        return new _Date(time);
    }
    
    public Object convertValue(Object value)
    {
        // The clone is an independent Date, so later changes to the field do not reach the
        // converted value.
        return ((Date)value).clone();
    }
    

    public void copyValue(Object dst, Object src)
    {
        setDateTime((Date)dst, ((Date)src).getTime());
    }

    private void setDateTime(Date date, long time)
    {
        if (date instanceof ManagedSysClass)
        {
            // The owner is cleared so that setTime runs with no owner attached; the previous
            // owner, which may be null, is restored right after.
            _Date dateSys = (_Date)date;
            CacheEntry oldOwner = dateSys.getOwner();
            dateSys.setOwner(null);            
            dateSys.setTime(time);
            dateSys.setOwner(oldOwner);      
        }
        else
        {
            date.setTime(time);
        }
    }
    
    public void visitValue(PackedBuffer buffer, ExportVisitor visitor)
    {
        long time = buffer.readCompactLong();
        visitor.writeDate(new Date(time), this);
    }
    
    public void collectMethods(String parent, List methods, String pathToRoot)
    {
        super.collectMethods(parent, methods, pathToRoot);
        
        // Comparison and arithmetic operators are added only at the top level, when parent is
        // null; nested paths get just the inherited methods.
        if (parent == null)
        {
            addComparisonOps(methods, pathToRoot);
            addArithmeticOps(methods);            
        }
    }    
}
