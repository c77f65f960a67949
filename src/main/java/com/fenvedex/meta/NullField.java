/*
 * Registers the type named null with id -1 in a HandleRegistry; it reports kind code 14 and
 * rejects any attempt to visit a value with an internal error.
 */
package com.fenvedex.meta;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.export.ExportVisitor;
import com.fenvedex.jdo.ErrorMgr;

public final class NullField extends ObjectType {

    public NullField(HandleRegistry registry) {
        super(registry, "null", -1);
    }

    public void visitValue(PackedBuffer buffer, ExportVisitor visitor) {
        throw ErrorMgr.newInternalException();
    }
    
    public int getKindCode() {
        return 14;
    }
}
