/*
 * Represents an object reference as a numeric oid plus a class id, acting as a Locatable so the
 * store can read and set the position (oid) and size (class id) directly. The referenced object is
 * resolved lazily: getValue asks the session by key, and passes the raw record only when loadBytes
 * has fetched it. loadFrom checks a candidate reference against expected metadata. It uses the
 * cache entry when the object is already cached, and otherwise the type tag of the stored record.
 * setSession must be called before loadFrom or getValue resolves anything.
 */
package com.fenvedex.field.value;

import com.fenvedex.cache.CacheEntry;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.index.IndexService;
import com.fenvedex.io.LocatedRecord;
import com.fenvedex.io.Locatable;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.OID;
import com.fenvedex.meta.ObjectType;

import javax.jdo.JDOHelper;

/**
 * Object reference value.
 * 
 */
public final class ObjectIdValue extends Value implements Locatable
{

    private transient ObjectSession session;
    private transient LocatedRecord buffer;    
    private transient Object value;    
    /**
     * When this flag is set on either side, equality compares oids instead of resolved objects.
     */
    boolean pending;
    private transient long oid;
    private transient int classId;
    private transient boolean bufferLoaded;
    /**
     * -1 means the encoded size is not yet computed.
     */
    private transient int encodedSize;
    

    /**
     * {@inheritDoc}
     */
    public void setValue(Object value)
    {
        this.value = value;
        oid = 0;
        classId = 0;
        bufferLoaded = false;        
        encodedSize = -1;
        
        if (value != null)
        {
            // JDOHelper returns null for an object that is not persistent, leaving the oid at 0; a
            // persistent id is cast to OID.
            Object cid = JDOHelper.getObjectId(value);            
            if (cid != null)
            {
                oid = ((OID)cid).id;
            }
        }
    }
    
    /**
     * Sets the relevant query session associated with this buffer.
     * 
     * @param session relevant query session.
     */
    public void setSession(ObjectSession session)
    {
        this.session = session;
    }
    
    /**
     * Loads the attributes and object reference from an existing result buffer.
     * 
     * @param loc the object id attributes (reference id and class id)
     * @param metaData the meta-data associated with the reference.
     * @return true if meta-data is relevant for loading the object as given 
     *              by {@code metaData} parameter.
     */
    public boolean loadFrom(Locatable loc, ObjectType metaData)
    {
        // The Locatable's position and size are taken as the oid and the class id.
        oid = loc.getPosition();
        classId = loc.getSize();
        bufferLoaded = false;
        
        value = null;
        encodedSize = -1;

        if (metaData != null)
        {
            // For a cached instance, compatibility is decided by its metadata. An entry in state 7
            // leaves value null, so getValue later resolves it through the session.
            CacheEntry ce = session.findEntryById(oid);
            if (ce != null)
            {
                if (metaData.isAssignableFrom2(ce.getMetaData()))
                {
                    // Instance exist - compute its value.
                    value = ce.getState() != 7 ?
                            ce.getObject() : null;
                    bufferLoaded = false;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                loadBytes();

                PackedBuffer buffer = this.buffer;
                int pos = buffer.position;
                // The first two fields are skipped to reach the type tag. The position is then
                // restored so the record can be read again from its start.
                buffer.skipTwoFieldBytes();
                            
                if (!metaData.isAssignableFromCode(buffer.readTagged()))
                {
                    return false;
                }
                buffer.position = pos;
            }
        }
        return true;
    }
    
    /**
     * Loads the object as a byte array.
     */
    private void loadBytes()
    {
        // The record buffer is created once and reused across loads.
        if (buffer == null)
        {
            buffer = new LocatedRecord();
        }
        IndexService service = session.getStore();
        // Access to the store is serialized on the service instance.
        synchronized (service)
        {
            // Read the embedded object.
            LocatedRecord rec = service.addRefKey(this, 0, this, buffer);
            // The rec.tag bytes starting at rec.position are copied into a fresh array, so the
            // record afterwards holds exactly those bytes from offset 0.
            byte[] subset = new byte[rec.tag];
            System.arraycopy(rec.bytes, rec.position, subset, 0, rec.tag);
            rec.position = 0;
            rec.bytes = subset;
        }
        bufferLoaded = true;
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getValue()
    {    
        // The object is resolved once and cached; an oid of 0 with no object stays null.
        if (value == null && oid != 0)
        {    
            LocatedRecord rec = bufferLoaded ? buffer : null;
            value = session.getObjectByKey(this, rec);
        }
        return value;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isNull()
    {    
        // The reference counts as null only when neither an oid nor an object is set.
        return oid == 0 && value == null;
    }
    
    /**
     * {@inheritDoc}
     */
    public int getType()
    {
        return 13;
    }
    
    /**
     * {@inheritDoc}
     */
    public final void setPosition(long value)
    {
        oid = value;
        // A new oid invalidates the cached encoded size; setSize does not, because write encodes
        // only the oid.
        encodedSize = -1;
    }

    /**
     * {@inheritDoc}
     */
    public final long getPosition()
    {
        return oid;
    }

    /**
     * {@inheritDoc}
     */
    public final void setSize(int size)
    {
        classId = size;    
    }

    /**
     * {@inheritDoc}
     */
    public final int getSize()
    {
        return classId;
    }

    /**
     * {@inheritDoc}
     */
    public boolean compare(int operator, Value v)
    {
        if (operator == 6)
        {
            return equalsValue(v);
        }
        if (operator == 7)
        {
            return !equalsValue(v);
        }

        // The ordering operators compare raw oids, so v must be an ObjectIdValue.
        long oid2 = ((ObjectIdValue)v).oid;    
        switch (operator)
        {
            case 8:
                return oid < oid2;
            case 9:
                return oid <= oid2;
            case 10:
                return oid > oid2;
            case 11:
                return oid >= oid2;
        }
        throw ErrorMgr.newInternalException();
    }
    
    private boolean equalsValue(Value v)
    {
        // Pending references are compared by oid when either oid is set.
        if (v instanceof ObjectIdValue && (pending || ((ObjectIdValue)v).pending))
        {
            long oid1 = oid;
            long oid2 = ((ObjectIdValue)v).oid;
            
            // When both oids are 0, the comparison falls through to the resolved objects.
            if (oid1 != 0 || oid2 != 0)
            {
                return oid1 == oid2;
            }
        }
        
        // getValue resolves this side and also fills value, which the equals call on the next line
        // relies on.
        if (getValue() == null)
        {
            return v.isNull();
        }
        return value.equals(v.getValue());
    }
    
    /**
     * {@inheritDoc}
     */
    public void read(PackedBuffer buffer)
    {
        value = null;
        classId = 0;
        bufferLoaded = false;
        
        int start = buffer.position;
        oid = buffer.readPackedLong();
        // Only the oid is encoded, so the class id is reset to 0.
        encodedSize = buffer.position - start;
    }

    /**
     * {@inheritDoc}
     */
    public void readNullable(PackedBuffer buffer)
    {
        // There is no separate null marker; a null reference is an oid of 0.
        read(buffer);
    }

    /**
     * {@inheritDoc}
     */
    public void write(PackedBuffer buffer)
    {
        buffer.writePackedLong(oid);
    }

    /**
     * {@inheritDoc}
     */
    public void skip(PackedBuffer buffer)
    {
        buffer.skipTwoFieldBytes();
    }

    /**
     * {@inheritDoc}
     */
    public int getSortOrder()
    {
        if (encodedSize < 0)
        {
            // The size is derived from the oid on demand.
            encodedSize = PackedBuffer.packHintPackedLongSize(oid);
        }
        return encodedSize;
    }

    /**
     * {@inheritDoc}
     */
    public int compareSerialized(PackedBuffer buffer)
    {
        long oid2;
        // An explicit three-way test avoids the overflow that subtracting longs could cause.
        return oid < (oid2 = buffer.readPackedLong()) ? -1 :
               oid == oid2 ? 0 : 1;
    }

}
