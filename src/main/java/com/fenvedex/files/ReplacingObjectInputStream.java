/*
 * Deserializes objects, swapping each AgObjReplacement read from the stream for the result of
 * resolving it with the given PersistenceManager.
 */
package com.fenvedex.files;

import com.fenvedex.jdo.AgObjReplacement;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.jdo.PersistenceManager;

public class ReplacingObjectInputStream extends ObjectInputStream {

    // Passed to the replacements when they are resolved
    private PersistenceManager persistenceManager;

    public ReplacingObjectInputStream(InputStream in, PersistenceManager pm) throws IOException {
        super(in);
        this.persistenceManager = pm;
        // Without this call, ObjectInputStream never invokes resolveObject.
        enableResolveObject(true);
    }

    // Resolve replacements, during deserialization
    protected Object resolveObject(Object obj) throws IOException {
        return obj instanceof AgObjReplacement ?
                ((AgObjReplacement) obj).resolve(persistenceManager) : obj;
    }

}
