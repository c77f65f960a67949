package com.fenvedex.query.source;

import com.fenvedex.io.merge.MergeBuffer;

/**
 *  A source of the objects in the extent of a selected type or inner
 *  query variable.
 */
public interface ResultSource
{
    /**
     *  Return the name of the class whose extent provides the result items.
     */
    String getClassName();
    
    /**
     *  Collect the positions of the selected objects into a buffer.
     */
    MergeBuffer collect();
}
