package com.fenvedex.io.merge;

import com.fenvedex.io.stream.DataWriter;

/**
 * A set filled by writing its keys.
 */
public interface KeySet extends DataWriter {

    long size();
}
