package com.fenvedex.classfile;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Represents a method in a class file.
 */
public final class MethodInfo extends MemberInfo {

    /** Optimized access to a parsed version of the Code atribute. */
    private CodeAttribute codeAttribute;

    /** Optimized access to the parsed <code>Exceptions</code> attribute. */
    private Attribute exceptionsAttribute;

    /**
     * Constructor. Builds a new method with the specified properties.
     *
     * @param pool        The ConstantPool to use.
     * @param modifiers   The modifiers for this method.
     * @param name        The method name.
     * @param descriptor  The descriptor of the method.
     * @param maxStack    The max stack size.
     * @param maxLocals   The max number of local variables.
     * @param code        The code buffer.
     * @param offset      The offset within the code buffer of the method.
     * @param codeLength  The length of the method's bytecode.
     */
    public MethodInfo(ConstantPool pool,
                      int modifiers,
                      Utf8Value name,
                      Utf8Value descriptor,
                      int maxStack,
                      int maxLocals,
                      byte[] code,
                      int offset,
                      int codeLength) {

        super(pool, modifiers, name, descriptor);

        // Copies the bytecode so the caller's buffer can be reused or changed afterwards.
        byte[] codeData = new byte[codeLength];
        System.arraycopy(code, offset, codeData, 0, codeLength);

        this.codeAttribute = new CodeAttribute(this, maxStack, maxLocals, codeData);
        // Counts the Code attribute just created.
        attributeCount = 1;
    }

    /**
     * Constructor. Reads the method from a class file.
     *
     * @param reader The class file input.
     * @param pool The ConstantPool to use.
     */
    public MethodInfo(ByteReader reader, ConstantPool pool) throws IOException {
        super(reader, pool);
    }

    /**
     * Called when methods are loaded.  Handles certain types of attributes
     * (CodeAttribute, Exceptions) specially to extract data to be used later.
     */
    void addAttribute(Attribute attr) throws IOException {

        int nameIndex = attr.getNameIndex();

        // Attributes are matched by the pool index of their name, not by text. Code and Exceptions
        // are kept here and not passed on, so writeAttributes() writes them itself.
        if (nameIndex == pool.findCodeUtf8()) {
            codeAttribute = new CodeAttribute(this, attr); // parse the code
        } else if (nameIndex == pool.findExceptionsUtf8()) {
            this.exceptionsAttribute = attr;
        } else {
            super.addAttribute(attr);
        }
    }

    /**
     * Called to write out the attributes of this method.  The Exceptions and
     * Code atributes are dealt with specially (and first).
     *
     * @param output Data output stream for the clas file.
     */
    void writeAttributes(DataOutputStream output) throws IOException {
        // Exceptions first, then Code, then the remaining attributes.
        if (exceptionsAttribute != null) {
            exceptionsAttribute.write(output);
        }
        if (codeAttribute != null) {
            codeAttribute.write(output);
        }
        super.writeAttributes(output);
    }

    /**
     * Determines whether or not this method is a constructor.
     *
     * @return true if the name of this method is <code>&lt;init&gt;</code>.
     */
    public boolean isConstructor() {
        // Compares pool indices, not text; findInitUtf8() returns 0 when "<init>" is not in the
        // pool.
        return nameIndex == pool.findInitUtf8();
    }

    /**
     * Retrieves the CodeAttribute object used to store this method's byte
     * codes.
     *
     * @return The code attribute for this method.
     */
    public CodeAttribute getCodeAttribute() {
        return codeAttribute;
    }

    /**
     * Retrieves the Exceptions attribute, creating it if necessary.
     *
     * @return The Exceptions attribute.
     */
    public Attribute getOrCreateExceptionsAttribute() {
        if (exceptionsAttribute == null) {
            exceptionsAttribute = new ExceptionsAttribute(pool);
            // Keeps the attribute count in step with the Exceptions attribute just added.
            attributeCount++;
        }
        return exceptionsAttribute;
    }
}
