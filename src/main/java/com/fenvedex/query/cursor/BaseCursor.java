package com.fenvedex.query.cursor;

import com.fenvedex.field.value.Value;
import com.fenvedex.io.Locatable;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.query.QueryVariable;

/**
 * Base Cursor class.
 * All cursors that assign objects in the query result set to a context variable, are extending this class.
 * (no cursors that just iterate on cursor results - e.g. AND/OR cursors).
 */
public abstract class BaseCursor extends Cursor2 {

    /** The query variable context. */
    protected QueryVariable context;
    
    /** The count local variable to count the query results read so far. */
    protected long count;
    
    //-------------------------------------------------------------------------
    
    public BaseCursor(final QueryVariable context) {
        this.context = context;
    }

    //-------------------------------------------------------------------------

    public Value getHandle() {
        return context.binder;
    }

    //-------------------------------------------------------------------------
    
    public boolean next() {
        
        Locatable entry;
        
        // Entries that validate rejects are skipped. count grows only when true is returned.
        while ((entry = fetchNext()) != null) { // get the next entry (if any) 
            
            if (context.validate(entry)) { // validate/bind the context variable
                count++;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Subclasses return null at the end. ExtentCursor and IndexCursor also return null before open
     * or after close.
     */
    protected Locatable fetchNext() { // must be overridden
        throw ErrorMgr.newInternalException();
    }
}
