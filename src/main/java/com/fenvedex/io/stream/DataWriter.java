package com.fenvedex.io.stream;

import java.io.IOException;

/**
 * Receives a stream of long values.
 */
public interface DataWriter {

    void writeLong(long value) throws IOException;
}
