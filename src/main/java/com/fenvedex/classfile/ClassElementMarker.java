package com.fenvedex.classfile;

import com.fenvedex.enhancer.ClassFormatMessages;

/**
 * Marker interface.
 */
public interface ClassElementMarker extends ClassFormatMessages {
}
