package com.fenvedex.classfile.insn;

import com.fenvedex.classfile.ClassElementMarker;
import com.fenvedex.classfile.ConstantPool;

/**
 * BaseInsn represents the base class for an instrunction in the byte code.
 */

public class BaseInsn
    implements OpcodeTable, ClassElementMarker
{
    /**
     * getTargets returns these shared arrays, so each call overwrites the previous result; copy
     * the result before calling getTargets again, and do not share it between threads.
     */
    static int[] singleTarget = new int[ 1 ];
    static int[] pairTarget = new int[ 2 ];

    /**
     * The opcode of this instruction.
     */

    public byte opcode;

    /**
     * The size of this statement.
     */

    protected int size;

    /**
     * The number of elements the instruction pops from the stack,
     * or -9999 if there is no fixed number.
     */

    protected int popCount;

    /**
     * The number of elements the instruction pushes onto the stack,
     * or -9999 if there is no fixed number.
     */

    protected int pushCount;

    /**
     * Specifies if this instraction has a fixed length.
     */

    public boolean isFixedLength;

    /**
     * Specifies if this instraction is a terminal instracion.
     */

    public boolean isTerminal;

    /**
     * Specifies if this instruction is a special one.
     */

    public boolean isSpecial;

    /**
     * The instruction arity.
     */

    public int arity;

    /**
     * Constructs a new BaseInsn.
     * @param opcode the instruction opcode.
     * @param size the statement size.
     * @param popCount the instruction pop count.
     * @param pushCount the instruction push count.
     */

    protected BaseInsn( byte opcode, int size, int popCount, int pushCount )
    {
        // A popCount or pushCount of -9999 marks a count that subclasses compute from the operands
        // instead.
        this.opcode = opcode;
        this.size = size;
        this.popCount = popCount;
        this.pushCount = pushCount;
    }

    /**
     * Returns the size of this instruction.
     * @param code the container byte-code.
     * @param offset the instruction's byte offset inside the containing byte-code.
     * @return the size of this instruction.
     */

    public int getSize( byte[] code, int offset )
    {
        // Subclasses whose size depends on the operands, such as the switches and wide, override
        // this.
        return size;
    }

    /**
     * Returns the number of values this instrutcion pops from the stack.
     * @param code the container byte-code.
     * @param offset the instruction's byte offset inside the containing byte-code.
     * @param cp the container class's constant pool.
     * @return the number of values this instrutcion pops from the stack.
     */

    public int getPopCount( byte[] code, int offset, ConstantPool cp )
    {
        return popCount;
    }

    /**
     * Returns the number of values this instrutcion pushes onto the stack.
     * @param code the container byte-code.
     * @param offset the instruction's byte offset inside the containing byte-code.
     * @param cp the container class's constant pool.
     * @return the number of values this instrutcion pushes onto the stack.
     */

    public int getPushCount( byte[] code, int offset, ConstantPool cp )
    {
        return pushCount;
    }

    /**
     * Checks if this instraction is an invoke.
     * @return true if this instraction is an invoke.
     */

    public boolean isInvoke()
    {
        return false;
    }

    /**
     * Checks if this instraction uses a variable length format.
     * @return true if this instraction uses a variable length format.
     */

    public boolean isFixedSize()
    {
        // Only the switch instructions override this to return true.
        return false;
    }

    /**
     * Returns the number of jump targets for this instruction.
     * @param code the container byte-code.
     * @param offset the instruction's byte offset inside the containing byte-code.
     * @return the number of jump targets for this instruction.
     */

    public int getTargetCount( byte[] code, int offset )
    {
        // The default is one target, although getTargets below returns null; WideInsn treats null
        // as falling through to the next instruction.
        return 1;
    }

    /**
     * Returns the jump targets for this instruction.
     * @param code the container byte-code.
     * @param offset the instruction's byte offset inside the containing byte-code.
     * @return the jump targets for this instruction.
     */

    public int[] getTargets( byte[] code, int offset )
    {
        // null means there is no explicit target array, so callers must check for it before
        // indexing.
        return null;
    }

    /**
     * Relocates the jump targets of this instruction.
     * @param oldByteCode the byte-code holding the instruction.
     * @param offset the instruction's byte offset inside the byte-code.
     * @param oldOffsets the instruction offsets.
     * @param mappings the instruction mappings.
     */

    public void relocate( byte[] oldByteCode, int offset, int[] oldOffsets, int[] mappings )
    {
    }
}
