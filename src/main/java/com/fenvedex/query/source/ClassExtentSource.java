/*
 * Lists the stored positions of every instance of a named class, with subclasses if requested, by
 * opening an extent query on the index service and copying each entry's position into a new merge
 * buffer.
 */
package com.fenvedex.query.source;

import com.fenvedex.result.ResultIterator;
import com.fenvedex.index.IndexService;
import com.fenvedex.io.merge.MergeBuffer;

/**
 *  Access to a set of instances of a specified class or interface. 
 */
public class ClassExtentSource implements ResultSource
{
    private IndexService store;
    private String className;
    private boolean withSubclasses;
    
    public ClassExtentSource(IndexService store, String className, boolean withSubclasses)
    {
        this.store = store;
        this.className = className;
        this.withSubclasses = withSubclasses;
    }
    
    public String getClassName()
    {
        return className;
    }

    public MergeBuffer collect()
    {
        // A fresh buffer is filled on each call, so every collect reruns the extent query.
        MergeBuffer result = new MergeBuffer(false, true);
        ResultIterator iterator = store.openQuery(className, withSubclasses);
        while (iterator.hasNext()) {
            result.add(iterator.nextEntry().getPosition());
        }
        return result;
    }
}
