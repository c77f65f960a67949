/*
 * Rewrites the bytecode of each method of a class file in place: managed field accesses become
 * invokestatic calls to accessor methods, calls whose resolved constant is an Integer key are
 * redirected to generated helper methods, and positions described by StackLayout records get a
 * call to a generated make-ready or make-dirty method. rewrite resets the per-class caches and
 * passes each eligible method to rewriteMethod. That method scans the instructions into Slot
 * entries, optionally runs predecessor walks that find a local holding the reference, drop checks
 * already covered and narrow ranges, then emits the checks and flushes ranges through the
 * inherited writer. Helper methods and constant-pool references are created lazily and cached in
 * int fields, where 0 means not yet created.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.ClassFile;
import com.fenvedex.classfile.CodeAttribute;
import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.MethodInfo;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.classfile.insn.BaseInsn;
import com.fenvedex.classfile.insn.OpcodeTable;
import com.fenvedex.collections.IntArrayList;
import com.fenvedex.jdo.ErrorMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

final class CodeRewriter2 extends MethodWriter implements OpcodeTable, EnhancerConstants {
    
    /**
     * Keys are matched by reference in getSlotForKey, so only these exact instances select a
     * helper; an equal Integer built elsewhere reaches the internal-exception branch.
     */
    public static final Integer KEY_ONE = new Integer(1);
    public static final Integer KEY_TWO = new Integer(2);
    public static final Integer KEY_THREE = new Integer(3);
    
    /**
     * When true, rewriteMethod runs the forward, backward and local-index passes; when false,
     * every pending entry gets a check using the dup or store-and-restore form.
     */
    private boolean sorted;
    
    private boolean cloneAllowed;
    
    private CodeAttribute codeAttribute;

    private ConstantPool constantPool;

    /**
     * Bytecode of the method being rewritten; handleConstantRef and replaceWithConstant patch it
     * in place and keep instruction lengths unchanged.
     */
    private byte[] code2;
    
    private int codeLength2;
    
    /**
     * Entries found in the current method; after emission they move to entryPool, so Slot objects
     * are reused across methods instead of reallocated.
     */
    private List pendingEntries = new ArrayList(32);
    
    private List entryPool = new ArrayList(32);
    
    /**
     * Indexed by instruction index, each cell holds the newest entry for that instruction, and
     * older ones for the same instruction hang off it as parents; it is cleared up to the
     * instruction count after each method.
     */
    private Slot[] lastEntries = new Slot[CodeRewriter.initialCapacity];
    
    /**
     * Offsets of invokespecial calls resolved to "clone", collected only while cloneAllowed is
     * set; null means none were seen in this method.
     */
    private IntArrayList jumpStack;

    /**
     * Constant-pool indexes of the make-ready and make-dirty method references, 0 until first
     * added; reset per class, so each is added once per class.
     */
    private int cachedSlotOne;
    
    private int cachedSlotTwo;

    /**
     * Constant-pool indexes of the helper methods for KEY_ONE, KEY_TWO and KEY_THREE, also 0 until
     * created and reset per class.
     */
    private int cachedSlotKeyOne;

    private int cachedSlotKeyTwo;
    
    private int cachedSlotKeyThree;
    
    /**
     * Opcode-table entry for 0xb8, the opcode that replaceWithConstant writes; rewriteMethod swaps
     * it into the instruction array so later walks see the patched instruction.
     */
    private static BaseInsn NOP_INSTRUCTION = OPCODES[0xb8];
    
    CodeRewriter2(CodeRewriter codeRewriter, boolean sorted) {
        super(codeRewriter);
        this.sorted = sorted;
    }

    /**
     * Synchronized because all per-method state lives in fields. The caches are reset before the
     * loop because constant-pool indexes belong to one class file.
     */
    synchronized void rewrite(ClassFile classFile, boolean cloneAllowed) {

        attach(classFile);
        this.cloneAllowed = cloneAllowed;
        this.constantPool = this.classFile.getConstantPool();
        
        cachedSlotKeyThree = 0;
        cachedSlotKeyTwo   = 0;
        cachedSlotKeyOne   = 0;
        cachedSlotTwo      = 0;
        cachedSlotOne      = 0;

        List methods = this.classFile.getMethods();
        // Methods are visited from last to first.
        for (int i = methods.size(); --i >= 0; ) {
            MethodInfo method = (MethodInfo) methods.get(i);
            codeAttribute = method.getCodeAttribute();
            if (codeAttribute == null)
                continue;
            
            Utf8Value name = method.getName();
            // These methods are left unchanged, as is any method without a code attribute.
            if (name.equals(JDO_POST_LOAD_NAME) || 
                name.equals(JDO_PRE_CLEAR_NAME) || 
                name.equals(READ_OBJECT_NAME))
                continue;

            this.code2 = codeAttribute.getCode();
            this.codeLength2 = code2.length;
            
            output.attach(codeAttribute);

            rewriteMethod(method);
        }
    }
    
    /**
     * Scan phase, then analysis, then emission; the emission order matters because the helper
     * bodies must be emitted only after flushRanges has written the checks of this method.
     */
    private void rewriteMethod(MethodInfo method) {
        
        int length = output.getInstructionCount();
        int[] offsets = output.getOffsetByIndex();
        BaseInsn[] instructions = output.getInstructions();

        // The array only grows, so a small method after a large one reuses the bigger array.
        if (lastEntries.length < length)
            lastEntries = new Slot[length];

        for (int i = 0; i < length; i++) {
            int arity = instructions[i].arity;
            if (arity == 0)
                continue;
            
            int offset = offsets[i];

            switch(arity) {
            case 1:
            case 2:
                // Arities 1 and 2 are field accesses folded into accessor calls, 3 records an
                // entry from the opcode's type code, and 4 resolves a constant-pool reference that
                // may be rewritten, recorded as a clone call, or expanded into entries.
                if (tryFoldConstant(arity, offset))
                    instructions[i] = NOP_INSTRUCTION;
                break;
            case 3:
                addEntry(offset, i, StackLayout.forTypeCode(this.code2[offset]));
                break;
            case 4:
                handleConstantRef(offset, i);
                break;
            default:
                throw ErrorMgr.newInternalException(); // unexpected
            }
        }

        // The margin is the extra stack depth the inserted code needs on top of the method's max
        // stack: at least 3 for clone cleanups and at least 1 for checks, which push one extra
        // reference by dup or aload.
        resumeBlock(method);
        int margin = 0;
        boolean readyNeeded = false, dirtyNeeded = false;

        if (this.jumpStack != null) {
            margin = Math.max(3, margin);
            IntArrayList list = this.jumpStack;
            for (int i = list.size(); --i >= 0; )
                emitJumpCleanup(list.get(i));
            this.jumpStack = null;
        }

        if (pendingEntries.size() > 0) {
            margin = Math.max(1, margin);
            // Forward walks set marks, backward walks lock entries whose check is already covered
            // on every path, and resolveLocalIndex narrows what is left; each pass depends on the
            // previous one.
            if (this.sorted) {
                for (Iterator it = pendingEntries.iterator(); it.hasNext(); )
                    findTargetForward((Slot) it.next());
                for (Iterator it = pendingEntries.iterator(); it.hasNext(); ) {
                    Slot entry = (Slot) it.next();
                    if (entry.getMark() >= 0)
                        findTargetBackward(entry);
                }
                for (Iterator it = pendingEntries.iterator(); it.hasNext(); ) {
                    Slot entry = (Slot) it.next();
                    if (entry.isLocked() == false)
                        resolveLocalIndex(entry);
                }
            }
            // Locked entries get no call. Flagged entries call make-dirty and the others
            // make-ready; the booleans become true only for the call that first adds the method
            // reference in this class.
            for (Iterator it = pendingEntries.iterator(); it.hasNext(); ) {
                Slot entry = (Slot) it.next();
                if (entry.isLocked() == false) {
                    if (entry.isFlagged())
                        dirtyNeeded |= emitDoubleCheck(entry);
                    else
                        readyNeeded |= emitSingleCheck(entry);
                }
            }
            
            // Entries go back to the pool and lastEntries is cleared so the next method starts
            // with no chains.
            this.entryPool.addAll(pendingEntries);
            this.pendingEntries.clear();
            Arrays.fill(this.lastEntries, 0, length, null);
        }
        
        flushRanges(codeAttribute.getMaxStack() + margin, 0);

        // The guarded helper bodies are emitted in the method where their reference was first
        // added, so each is generated once per class.
        if (readyNeeded)
            emitExceptionGuard(OBJECTDB_JDO_MAKE_READY_NAME, MAKE_READY_NAME);
        if (dirtyNeeded)
            emitExceptionGuard(OBJECTDB_JDO_MAKE_DIRTY_NAME, MAKE_DIRTY_NAME);
    }
    
    /**
     * The second parameter is the instruction index, passed on to addEntry. The constant-pool
     * index is big-endian: bytes 0x01 and 0x2C give 300.
     */
    private void handleConstantRef(int offset, int length) {

        int index = ((code2[offset+1] & 0xff) << 8) + (code2[offset+2] & 0xff);
        Object constant = constantPool.getResolved(index);

        if (constant instanceof Integer) { // rewrite constant-pool entry index
            int slot = getSlotForKey((Integer) constant);
            // Opcode 0xb9 is five bytes long, so the trailing two bytes become zero and the
            // rewritten three-byte invokestatic keeps the instruction length unchanged.
            if (code2[offset] == (byte) 0xb9)
                this.code2[offset+4] = this.code2[offset+3] = 0; // clear nargs field
            this.code2[offset] = (byte) 0xb8; // rewrite opcode
            this.code2[offset+1] = (byte) (slot >> 8);
            this.code2[offset+2] = (byte) (slot & 0xff);
            codeAttribute.markDirty();
        } else if (constant instanceof String && constant.equals("clone")) {
            if (code2[offset] == (byte) 0xb7 && this.cloneAllowed) {
                if (this.jumpStack == null)
                    this.jumpStack = new IntArrayList(4);
                this.jumpStack.add(offset);
            }
        } else  { 
            // A null resolution casts to a null layout and adds nothing. Otherwise each layout up
            // the parent chain adds one entry, except static layouts at a 0xb8 call.
            for (StackLayout layout = (StackLayout) constant; layout != null; layout = layout.getParent())
                if (layout.isStatic() == false || this.code2[offset] != (byte) 0xb8)
                    addEntry(offset, length, layout);
        }
    }
    
    /**
     * Reuses the most recently pooled Slot when available; passing the previous entry for the same
     * instruction chains entries so findTargetBackward can scan them all.
     */
    private void addEntry(int offset, int instructionIndex, StackLayout layout) {

        Slot entry;
        int size = this.entryPool.size();
        if (size > 0)
            entry = (Slot) this.entryPool.remove(size-1);
        else
            entry = new Slot();

        entry.init(layout, offset, instructionIndex, this.lastEntries[instructionIndex]);
        this.pendingEntries.add(entry);
        this.lastEntries[instructionIndex] = entry;
    } 
    
    /**
     * Both arities need a non-null managed field; arity 1 takes the getter index and arity 2 the
     * setter index. A false result leaves the bytes and the instruction-array entry untouched.
     */
    private boolean tryFoldConstant(int arity, int offset) {
        int index = ((this.code2[offset+1] & 0xff) << 8) + (this.code2[offset+2] & 0xff);
        FieldInfo field = (FieldInfo) constantPool.getResolved(index);
        if (arity == 1) {
            if (field == null || !field.isManaged())
                return false;
            replaceWithConstant(offset, field.resolveGetterIndex(constantPool));
            return true;
        } else {
            if (field == null || !field.isManaged())
                return false;
            replaceWithConstant(offset, field.resolveSetterIndex(constantPool));
            return true;
        }
    }

    /**
     * The constant-pool index is split big-endian: 0x0123 is written as 0x01 then 0x23.
     */
    private void replaceWithConstant(int offset, int index) {
        this.code2[offset] = (byte) 0xb8; // invokestatic
        this.code2[offset+1] = (byte) (index >> 8);
        this.code2[offset+2] = (byte) (index & 0xff);
        codeAttribute.markDirty();
    }
    
    private boolean emitSingleCheck(Slot entry) {
        // emits a call to the generated make-ready method
        boolean alreadyAdded = cachedSlotOne != 0;
        if (!alreadyAdded)
            cachedSlotOne = addMethodRef(this.classFile.getInternalName(), OBJECTDB_JDO_MAKE_READY_NAME, VOID_OBJECT_DESC);
        emitCheckedCall(entry, cachedSlotOne);
        // Returns true only when this call added the reference, which tells rewriteMethod to emit
        // the make-ready helper.
        return !alreadyAdded;
    }
    
    private boolean emitDoubleCheck(Slot entry) {
        // emits a call to the generated make-dirty method
        boolean alreadyAdded = cachedSlotTwo != 0;
        if (!alreadyAdded)
            cachedSlotTwo = addMethodRef(this.classFile.getInternalName(), OBJECTDB_JDO_MAKE_DIRTY_NAME, VOID_OBJECT_DESC);
        emitCheckedCall(entry, cachedSlotTwo);
        return !alreadyAdded;
    }
    
    /**
     * Three shapes: with no words above the reference it dups it; with a mark it loads that local;
     * otherwise it moves the words above the reference into fresh locals, dups, calls and reloads
     * them. The inserted code is tied to the entry's start position through addRange.
     */
    private void emitCheckedCall(Slot entry, int index) {
        markBlockStart();

        boolean zeroStack = entry.getWordSize() == 0;
        boolean flow = entry.getMark() >= 0;
        boolean store = zeroStack == false && flow == false;

        if (store)
            emitLoadArguments(entry);
        if (zeroStack || flow == false)
            putByte((byte) 0x59); // dup
        else
            putALoad(entry.getMark());
        putByteShort((byte) 0xb8, index); // invokestatic
        if (store)
            emitRestoreArguments(entry);
        addRange(entry.getStartPos(), 0);
    }
    
    /**
     * Moves the words above the reference into new locals, top slot first. Type codes 3 and 5 take
     * two words and 2, 4, 6 and 8 take one. The deepest slot, when one word, is swapped under the
     * reference instead of stored.
     */
    private void emitLoadArguments(Slot entry) {

        int wordSize = entry.getWordSize();
        int slotIndex = entry.getSlotCount()-1;
        for (int i = 0; wordSize > 0; i++, slotIndex--) {
            int slot = entry.getSlotAt(i);
            int size = 1 + (slot & 1);
            wordSize -= size;
            
            // Example: slots int (code 2) then long (code 3), word size 3: the int is stored with
            // istore, then the long, the deepest, needs lstore, since swap only moves one-word
            // values.
            if (slotIndex == 0 && size == 1) {
                putByte((byte) 0x5f); // swap
                continue;
            }
            
            int position = codeAttribute.allocateLocals(size);
            
            switch(slot) {
            case 2: putIStore(position); break;
            case 3: putLStore(position); break;
            case 4: putFStore(position); break;
            case 5: putDStore(position); break;
            case 6:
            case 8: putAStore(position); break;
            default: // unexpected layout type
                throw ErrorMgr.newInternalException();
            }
        }
        // A word size that runs out before every slot is visited, or a slot that is not one of the
        // known codes, is an internal error.
        if (slotIndex >= 0) // not all slots were visited
            throw ErrorMgr.newInternalException(); // unexpected
    }
    
    /**
     * Undoes emitLoadArguments in reverse slot order. Positions are counted down from max locals,
     * so this relies on the locals just allocated being the topmost ones, laid out in allocation
     * order.
     */
    private void emitRestoreArguments(Slot entry) {

        int wordSize = entry.getWordSize();
        int position = codeAttribute.getMaxLocals();
        int i = 0;
        for (int slotIndex = entry.getSlotCount()-1; wordSize > 0; i++, slotIndex--) {
            int slot = entry.getSlotAt(slotIndex);
            int size = 1 + (slot & 1);
            wordSize -= size;

            // The deepest one-word slot was swapped rather than stored, so swapping again puts it
            // back under the reference.
            if (i == 0 && size == 1) {
                putByte((byte) 0x5f); // swap
                continue;
            }

            position -= size;

            switch(slot) {
            case 2: putILoad(position); break;
            case 3: putLLoad(position); break;
            case 4: putFLoad(position); break;
            case 5: putDLoad(position); break;
            case 6:
            case 8: putALoad(position); break;
            default: // unexpected layout type
                throw ErrorMgr.newInternalException();
            }
        }
        if (i < entry.getSlotCount())
            throw ErrorMgr.newInternalException();
    }
    
    /**
     * The cleanup is placed after the three-byte invokespecial at offset, which is why the range
     * starts at offset+3.
     */
    private void emitJumpCleanup(int offset) {
        markBlockStart();
        emitTypeCheck();
        addRange(offset+3, 0);
    }
    
    private void emitExceptionGuard(Utf8Value name, Utf8Value implName) {
        // emits
        //
        //  try {
        //      if (skipSafeCall == false)
        //          implName(arg);
        //      return;
        //  } catch (NoClassDefFoundError e) {
        //      skipSafeCall = true;
        //  }

        int ref = addMemberRef(OBJECTDB_JDO_SKIP_SAFE_CALL_FIELD, BOOLEAN_DESC, 10);

        // When beginMethod returns false nothing is emitted, but the field reference above has
        // already been added.
        if (beginMethod(name, VOID_OBJECT_DESC) == false)
            return;
        
        // if (skipSafeCall == false)
        putByteShort((byte) 0xb2, ref); // getstatic
        // ifne sits at offset 3 and its target is 3+7=10, the return right after the invokestatic,
        // so a set flag skips the call without entering the handler at 11.
        putByteShort((byte) 0x9a, 7); // ifne
        //     implName(arg);
        putByte((byte) 0x2a); // aload_0
        putByteShort((byte) 0xb8, addMethodRef(PM_IMPL_CLASS, implName, VOID_OBJECT_DESC)); // invokestatic
        putByte((byte) 0xb1); // return
        int catchOffset = getCodeLength();
        //     catch (NoClassDefFoundError e) {
        //         skipSafeCall = true; }
        putByte((byte) 0x57); // pop
        putByte((byte) 0x04); // iconst_1
        putByteShort((byte) 0xb3, ref); // putstatic
        putByte((byte) 0xb1); // return
        
        // The handler registered here covers code from 0 to catchOffset and catches
        // NoClassDefFoundError, whose pop discards the exception before the flag is set.
        createBlock(10, 2, 2);
        currentBlock.getCodeAttribute().addStackMapEntry(0, catchOffset, catchOffset, addClassRef(NO_CLASS_DEF_ERROR));
    }
    
    /**
     * Returns the constant-pool index of a generated static helper on this class for the key,
     * creating the helper body the first time. The helper calls the PM_IMPL_CLASS method unless
     * the skip flag is set, and falls back to the plain interface call.
     */
    private int getSlotForKey(Integer key) {
        
        Utf8Value methodName;
        Utf8Value targetMethodName;
        Utf8Value descriptor;
        int index;
        boolean listIterator;
        if (key == KEY_ONE) {
            // obtain iterator
            if (this.cachedSlotKeyOne != 0)
                return this.cachedSlotKeyOne;
            methodName = OBJECTDB_JDO_ITERATOR_NAME;
            targetMethodName = ITERATOR_NAME;
            descriptor = ITERATOR_COLLECTION_DESC;
            listIterator = false;
            index = addInterfaceMethodRef(COLLECTION_CLASS, ITERATOR_NAME, ITERATOR_NO_ARG_DESC);
        } else if (key == KEY_TWO) {
            // obtain list-iterator
            if (cachedSlotKeyTwo != 0)
                return cachedSlotKeyTwo;
            methodName = OBJECTDB_JDO_LIST_ITERATOR_NAME;
            targetMethodName = LIST_ITERATOR_NAME;
            descriptor = LIST_ITERATOR_LIST_DESC;
            listIterator = false;
            index = addInterfaceMethodRef(LIST_CLASS, LIST_ITERATOR_NAME, LIST_ITERATOR_NO_ARG_DESC);
        } else if (key == KEY_THREE) {
            // obtain list-iterator
            if (cachedSlotKeyThree != 0)
                return cachedSlotKeyThree;
            methodName = OBJECTDB_JDO_LIST_ITERATOR_NAME;
            targetMethodName = LIST_ITERATOR_NAME;
            descriptor = LIST_ITERATOR_LIST_INT_DESC;
            listIterator = true;
            index = addInterfaceMethodRef(LIST_CLASS, LIST_ITERATOR_NAME, LIST_ITERATOR_INT_DESC);
        } else
            throw ErrorMgr.newInternalException(); // unexpected

        // create utility method
        
        int ref = addMemberRef(OBJECTDB_JDO_SKIP_SAFE_CALL_FIELD, BOOLEAN_DESC, 10);

        // The method reference is added and cached whether or not beginMethod emits a new body.
        if (beginMethod(methodName, descriptor) == true) {
            
            // if (skipSafeCall == false)
            putByteShort((byte) 0xb2, ref); // getstatic
            // The branch lands on the fallback aload_0: without the int argument the catch block
            // starts at 11 and the aload_0 follows at 16, which is 3+13; the extra iload_1 shifts
            // it to 17, which is 3+14.
            putByteShort((byte) 0x9a, listIterator ? 14 : 13); // ifne
            //     return targetMethodName(arg[, intValue]);
            putByte((byte) 0x2a); // aload_0
            if (listIterator)
                putByte((byte) 0x1b); // iload_1
            putByteShort((byte) 0xb8, addMethodRef(PM_IMPL_CLASS, targetMethodName, descriptor)); // invokestatic
            putByte((byte) 0xb0); // areturn
            int catchOffset = getCodeLength();
            //     catch (NoClassDefFoundError e) { skipSafeCall = true; }
            putByte((byte) 0x57); // pop
            putByte((byte) 0x04); // iconst_1
            putByteShort((byte) 0xb3, ref); // putstatic
            // return arg.iterator/listIterator([intValue]);
            putByte((byte) 0x2a); // aload_0
            if (listIterator)
                putByte((byte) 0x1b); // iload_1
            // The count passed matches the argument words including the receiver: 1 for iterator,
            // 2 when the int index is also loaded.
            putInvokeInterface(index,  listIterator ? 2 : 1);
            putByte((byte) 0xb0); // areturn
            
            createBlock(10, 2, 2);
            currentBlock.getCodeAttribute().addStackMapEntry(0, catchOffset, catchOffset, addClassRef(NO_CLASS_DEF_ERROR));
        }
            
        int slot = addMethodRef(this.thisType, methodName, descriptor);

        if (key == KEY_ONE)
            cachedSlotKeyOne = slot;
        else if (key == KEY_TWO)
            cachedSlotKeyTwo = slot;
        else if (key == KEY_THREE)
            cachedSlotKeyThree = slot;
        
        return slot;
    }
    
    /**
     * Walks predecessors from the entry's end to find the instruction that pushed the reference,
     * sitting wordSize words below the top. It sets the mark to the local read by an aload there,
     * and the result stands only if every path agrees on the same local.
     */
    private void findTargetForward(Slot entry) {
        
        CodeRewriter code = this.output;
        
        int[] offsets = code.getOffsetByIndex();
        BaseInsn[] instructions = code.getInstructions();
        
        byte[] b = this.code2;
        ConstantPool cp = this.constantPool;
        int size = 1 + entry.getWordSize();
        int index = entry.getEndPos();
        int target = -1;
        
        code.begin(index);
        
        // Depth counts words pushed minus popped going backwards. Example: word size 1 gives size
        // 2; a one-word push brings depth to 1, and the next push reaching 2 is the instruction
        // that produced the reference.
        for (int depth = 0; code.getStackSize() > 0; depth = 0) {
            while ((index = code.nextPredecessor()) >= 0) {
                BaseInsn insn = instructions[index];
                int offset = offsets[index];
                
                depth += insn.getPushCount(b, offset, cp);
                if (depth > size)
                    return;

                boolean terminal = depth == size;
                depth -= insn.getPopCount(b, offset, cp);
                if (terminal == false)
                    continue;
                    
                byte opcode = insn.opcode;
                // A dup at the terminal point pushed a copy, so the reference is searched one word
                // deeper.
                if (opcode == (byte) 0x59 /*dup*/)
                    size++;
                else if (opcode == (byte) 0xbc /*newarray*/ || 
                         opcode == (byte) 0xbd /*anewarray*/) {
                    entry.setLocked(true); // prevent use of local slot
                    return;
                } else if (insn.isSpecial) {
                    // The walk accepts only aload forms, and it returns without setting a mark
                    // when paths disagree or any other producer is met.
                    index = readLoadIndex(b, offset);
                    if (index >= 0) {
                        if (target >= 0 && target != index)
                            return;
                        code.pop();
                        target = index;
                        break; // termination necessary
                    }
                    return;
                } else
                    return; // always return on unexpected instruction
            }
            // A path ending with -1 abandons the search without setting a mark.
            if (index == -1)
                return;
        }

        entry.setMark(target);
    }
    
    /**
     * Returns the local index read by aload_0..aload_3 (42-45), aload (25) or wide aload, else -1.
     */
    private int readLoadIndex(byte[] b, int offset) {
        byte opcode = b[offset];
        if (opcode >= 42 && opcode <= 45) // aload_?
            return opcode - 42;
        else if (opcode == 25) // aload
            return b[offset+1] & 0xff;
        else if (opcode == (byte) 0xc4 && (b[offset+1] & 0xff) == 25) // wide //aload
            return ((b[offset+2] & 0xff) << 8) + (b[offset+3] & 0xff);
        else
            return -1;
    }
    
    /**
     * Locks the entry when every predecessor path from its end reaches an earlier entry on the
     * same local with an equal or flagged check before any astore to that local, any call outside
     * JAVA_PREFIX classes, or instruction 0. Locked entries get no check.
     */
    private void findTargetBackward(Slot entry) {
        
        CodeRewriter code = this.output;

        int[] offsets = code.getOffsetByIndex();
        BaseInsn[] instructions = code.getInstructions();
        Slot[] last = this.lastEntries;
        
        byte[] b = this.code2;
        int index;
        int target = entry.getMark();
        
        code.begin(entry.getEndPos());

        outer:
        while (code.getStackSize() > 0) {
            while ((index = code.nextPredecessor()) >= 0) {
                int i = readStoreIndex(b, offsets[index]);
                if (i == target)
                    return; // no valid slots
                // A call into a class outside JAVA_PREFIX ends the search, leaving the entry
                // unlocked.
                if (instructions[index].isInvoke() && isUnsafeCall(b, offsets[index]))
                    return; // no valid slots
                // skip the path if a matching entry exists at this instruction
                Slot changed = last[index];
                // An earlier flagged entry covers both kinds; an unflagged one covers only
                // unflagged entries.
                while (changed != null)
                    if (changed.getMark() == target && (changed.isFlagged() || entry.isFlagged() == false))
                        break;
                    else
                        changed = (Slot) changed.getParent();
                if (changed != null) {
                    code.pop();
                    continue outer;
                }
                if (index == 0)
                    return;
            }
            // Only a path that ends with -2 lets the walk go on to the remaining paths.
            if (index != -2)
                return;
        }
        
        entry.setLocked(true);
    }
    
    /**
     * Mirror of readLoadIndex for astore_0..astore_3 (75-78), astore (58) and wide astore.
     */
    private static int readStoreIndex(byte[] b, int offset) {
        byte opcode = b[offset];
        if (opcode >= 75 && opcode <= 78) // astore_?
            return opcode - 75;
        else if (opcode == 58) // astore
            return b[offset+1] & 0xff;
        else if (opcode == (byte) 0xc4 && (b[offset+1] & 0xff) == 58) // wide //astore
            return ((b[offset+2] & 0xff) << 8) + (b[offset+3] & 0xff);
        return -1;
    }
    
    /**
     * Reads the class of the member reference at the invoke's operand; names outside JAVA_PREFIX
     * count as unsafe.
     */
    private boolean isUnsafeCall(byte[] b, int offset) {
        int index = ((b[offset+1] & 0xff) << 8) + (b[offset+2] & 0xff);
        return this.constantPool.classNameAt(index).startsWith(JAVA_PREFIX) == false;
    }
    
    /**
     * Tries the full word size first, then one less down to 1; the first cap with a producer
     * common to all paths sets the range, and if none is found the entry is left as it was.
     */
    private void resolveLocalIndex(Slot entry) {
        int[] offsets = output.getOffsetByIndex();
        for (int wordSize = entry.getWordSize(); wordSize > 0; wordSize--) {
            int index = findLocalSlot(entry.getEndPos(), wordSize);
            if (index >= 0) {
                entry.setRange(offsets[index], index, wordSize);
                break;
            } 
        }
    }
    
    /**
     * Returns the index of the instruction where the top cap words begin, when all predecessor
     * paths agree on it, else -1.
     */
    private int findLocalSlot(int index, int cap) {
        
        CodeRewriter code = this.output;

        int[] offsets = code.getOffsetByIndex();
        BaseInsn[] instructions = code.getInstructions();

        byte[] b = this.codeAttribute.getCode();
        ConstantPool cp = this.constantPool;

        code.begin(index);
        
        // Size counts open paths: each pass subtracts one and each predecessor adds its target
        // count minus one, so the target is kept only when the count ends at zero.
        int size = 1;
        int depth, target = -1;
        
        while (code.getStackSize() > 0) {
            size--;
            depth = 0;
            while ((index = code.nextPredecessor()) >= 0) {
                size += instructions[index].getTargetCount(b, offsets[index]) - 1;
                depth += instructions[index].getPushCount(b, offsets[index], cp);
                if (depth > cap)
                    return -1;
                depth -= instructions[index].getPopCount(b, offsets[index], cp);
                // At depth equal to cap this instruction starts the top cap words; a second path
                // naming another instruction fails the search.
                if (depth == cap) {
                    if (target >= 0 && target != index)
                        return -1;
                    code.pop();
                    target = index;
                    break;
                }
            }
            if (index == -1)
                return -1;
        }
        
        return size == 0 ? target : -1;
    }

}
