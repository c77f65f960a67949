package com.fenvedex.query.cursor;

import java.util.Collection;
import java.util.Iterator;
import com.fenvedex.query.QueryVariable;

/**
 * A cursor that iterates over all of the entries in a given collection.
 */
public class CollectionCursor extends BaseCursor {
    
    /** The class of the instances to include in the collection scope. */
    private Class instanceClass;
    
    /** The collection. */
    private Collection collection;
    
    /** The iterator used to read the entries in the collection (initialized when the cursor is opened). */
    private Iterator iterator;
    
    //-------------------------------------------------------------------------
    
    /**
     * Constructor.
     * 
     * @param context The variable context.
     * @param instanceClass The class of the instances to include in the collection scope.
     * @param collection The collection.
     */
    public CollectionCursor(final QueryVariable context, final Class instanceClass, final Collection collection) {
        super(context);
        this.instanceClass = instanceClass;
        this.collection = collection;
    }
    
    //-------------------------------------------------------------------------

    @Override
    public void open() {
        // Reopening restarts from the first element of the collection.
        iterator = collection.iterator();
    }
    
    @Override
    public boolean next() {
        
        // This replaces BaseCursor.next: there is no validate step, and each matching element is
        // bound straight into the binder. Before open it returns false.
        final Iterator iterator = this.iterator;
        if (iterator == null) {
            return false;
        }
        
        while (iterator.hasNext()) {
            
            final Object instance = iterator.next();
            
            // Elements of other classes are skipped, and so are null elements, since
            // isInstance(null) is false.
            if (instanceClass.isInstance(instance)) {
                context.binder.setValue(instance);
                count++;
                return true;
            }
        }
        
        return false;
    }
    
    @Override
    public void close() {
        iterator = null;
    }
}
