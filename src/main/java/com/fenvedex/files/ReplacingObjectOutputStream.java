/*
 * Serializes objects, writing an AgObjReplacement in place of each PersistenceCapable object and
 * each non-null object that is not Serializable. ReplacingObjectInputStream resolves these
 * replacements when reading.
 */
package com.fenvedex.files;

import com.fenvedex.jdo.AgObjReplacement;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.jdo.spi.PersistenceCapable;

public class ReplacingObjectOutputStream extends ObjectOutputStream {

    public ReplacingObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    // Create replacements for non-serializable or PersistenceCapable objects, during serialization
    protected Object replaceObject(Object obj) throws IOException {
        // Because && binds tighter than ||, null passes through unchanged.
        return obj != null && !(obj instanceof Serializable) || obj instanceof PersistenceCapable ?
                new AgObjReplacement(obj) : obj;
    }

}
