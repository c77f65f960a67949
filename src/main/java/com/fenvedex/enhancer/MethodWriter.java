/*
 * Builds JVM bytecode in a growable byte buffer and installs it into a ClassFile, either as a
 * whole new method or as edits to an existing method's code. The order of calls is: attach a
 * class, then beginMethod or resumeBlock, then write instructions. A new method is finished with
 * createBlock. For edits, each span of bytes is recorded with addRange, and all the spans go to
 * the CodeRewriter at once in flushRanges. Constant pool entries come from the attached class's
 * pool. The writer can also work out a serialVersionUID by loading the class's current bytes in a
 * private class loader.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.ClassFile;
import com.fenvedex.classfile.CodeAttribute;
import com.fenvedex.classfile.ConstantPool;
import com.fenvedex.classfile.FieldMemberInfo;
import com.fenvedex.classfile.MethodInfo;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.classfile.insn.OpcodeTable;
import com.fenvedex.jdo.ErrorMgr;

import java.io.ByteArrayOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/**
 * Constants such as INIT_NAME and VOID_NO_ARG_DESC are used unqualified, and they reach this class
 * through these interfaces.
 */
public class MethodWriter implements OpcodeTable, EnhancerConstants {
  protected ClassFile classFile;

  protected ConstantPool constants;

  protected CodeRewriter output;

  protected Utf8Value thisType;

  protected Utf8Value superType;

  protected Utf8Value methodOwner;

  protected Utf8Value methodDesc;

  /**
   * This is the method being written or edited. It stays null after a successful beginMethod, and
   * createBlock requires that.
   */
  protected MethodInfo currentBlock;

  /**
   * One scratch buffer serves every method and every class. It starts at 4096 bytes and doubles in
   * growCode whenever a write would overflow it.
   */
  private byte[] code = new byte[4096];

  /**
   * Offset in the code buffer where the next range starts. addRange records the bytes from here up
   * to codeLength.
   */
  protected int blockStart;

  private int codeLength;

  /**
   * OrderedKey ranges recorded by addRange that flushRanges has not yet applied.
   */
  private List pendingRanges = new ArrayList(32);

  /**
   * Spent OrderedKey objects kept for reuse so that addRange can recycle one instead of
   * allocating.
   */
  private List freeRanges = new ArrayList(32);

  /**
   * Cached constant pool index of the Class.forName method ref, where 0 means not added yet. It is
   * reset in attach because each class has its own pool.
   */
  private int objectIndex;

  private SerialUidComputer serialLoader;

  public MethodWriter(CodeRewriter output) {
    this.output = output;
  }

  /**
   * Resets the per-class state. Ranges left pending from an earlier class are dropped into the
   * free pool without being applied.
   */
  public final void attach(ClassFile cf) {
    classFile = cf;
    constants = cf.getConstantPool();
    thisType = cf.getInternalName();
    superType = cf.getSuperInternalName();
    objectIndex = 0;
    codeLength = 0;
    if (pendingRanges.size() > 0)
      moveRangesToFree();
  }

  /**
   * Declares the field only when no field with that name exists; the descriptor is not compared. A
   * field ref index is returned either way.
   */
  protected final int addMemberRef(Utf8Value name, Utf8Value desc, int flags) {
    if (classFile.findField(name) == null)
      classFile.addField(new FieldMemberInfo(
          constants, flags, name, desc));
    return constants.addFieldRef(thisType, name, desc);
  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// METHOD AND BLOCK HELPERS /////////////////////
  /////////////////////////////////////////////////////////////////////////

  /**
   * Prepares for creating a method with the specified method name and
   * descriptor. Returns 'true' if the method does not exist yet.
   */
  protected final boolean beginMethod(
      Utf8Value name, Utf8Value desc) {
    // When the method already exists, currentBlock is set to it, so a later createBlock would
    // throw.
    methodOwner = name;
    methodDesc = desc;
    codeLength = 0; // reset CLM
    blockStart = 0; // reset BS
    currentBlock = classFile.findMethod(name, desc);
    return (currentBlock == null);
  }

  /**
   * Selects an existing method for editing through addRange and flushRanges. The name and
   * descriptor are cleared because only createBlock reads them.
   */
  protected final void resumeBlock(MethodInfo bcelMethod) {
    methodOwner = null;
    methodDesc = null;
    currentBlock = bcelMethod;
    codeLength = 0; // reset CLM
    blockStart = 0; // reset BS
  }

  /**
   * Valid only after beginMethod returned true. The new method's code is code[0..codeLength) with
   * the given limits.
   */
  protected final void createBlock(int flags, int maxStack, int maxLocals) {
    if (currentBlock != null)
      throw ErrorMgr.newInternalException();
    currentBlock = new MethodInfo(constants, flags,
        methodOwner, methodDesc, maxStack, maxLocals, code, 0, codeLength);
    classFile.addMethod(currentBlock);
  }

  /**
   * Marks start of a generated code block.
   */
  protected final void markBlockStart() {
    blockStart = codeLength;
  }

  /**
   * Records the code written since the block start as a pending range.
   */
  protected final void addRange(int value1, int value2) {
    // Ranges need a selected method. For example, with blockStart 10 and codeLength 25 the key
    // gets start 10 and length 15, and the next range then starts at 25.
    if (currentBlock == null)
      throw ErrorMgr.newInternalException();
    OrderedKey key;
    int size = freeRanges.size();
    if (size > 0) {
      // The last free key is reused, which avoids shifting the list.
      key = (OrderedKey)freeRanges.remove(size - 1);
    } else {
      key = new OrderedKey();
    }
    key.assign(value1, value2, blockStart, codeLength - blockStart);
    pendingRanges.add(key);
    blockStart = codeLength;
  }

  /**
   * Applies the pending ranges to the Code attribute of the current
   * method, setting the specified max stack and max locals values.
   * @param stackMax
   * @param localMax
   */
  protected final void flushRanges(int stackMax, int localMax) {
    // With nothing pending this does nothing, and the max stack and max locals values stay as they
    // were.
    if (!pendingRanges.isEmpty()) {
      if (currentBlock == null)
        throw ErrorMgr.newInternalException();
      CodeAttribute code = currentBlock.getCodeAttribute();
      code.setMaxStack(stackMax);
      code.setMaxLocals(localMax);
      // The ranges hold offsets into this.code, so the rewriter receives the whole buffer together
      // with the range list.
      output.attach(code);
      output.applyEdits(this.code, pendingRanges);
      code.markDirty();
      // Applied keys go back to the free pool for the next addRange.
      moveRangesToFree();
    }
  }
  private final void moveRangesToFree() {
    freeRanges.addAll(pendingRanges);
    pendingRanges.clear();
  }
  
  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// METHOD HELPERS ///////////////////////////////
  /////////////////////////////////////////////////////////////////////////
  
  protected final void startStubMethod(Utf8Value name, Utf8Value desc) {
    // The stub is added only when absent. Its body is a single return byte, with flags 1
    // (ACC_PUBLIC), max stack 1 and max locals 5.
    if (beginMethod(name, desc)) {
      putByte((byte)-79); // return
      createBlock(1, 1, 5);
    }
  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// CODE WRITING HELPERS /////////////////////////
  /////////////////////////////////////////////////////////////////////////

  protected final int getCodeLength() {
    return codeLength;
  }

  /**
   * Lets a caller reserve or rewind space. The buffer doubles until it can hold value bytes.
   */
  protected final void setCodeLength(int value) {
    while (value > code.length)
      growCode();
    codeLength = value;
  }

  protected final void putByte(byte op) {
    if (codeLength >= code.length)
      growCode();
    code[codeLength++] = op;
  }

  /**
   * Writes the opcode followed by the low 16 bits of u2 in big-endian order, so u2 0x1234 becomes
   * 0x12, 0x34. One doubling is always enough for these 3 bytes.
   */
  protected final void putByteShort(byte op, int u2) {
    byte[] buffer = code;
    int caret = codeLength;
    if ((caret + 3) >= buffer.length) {
        growCode();
        buffer = code;
    }
    buffer[caret ++] = op;
    buffer[caret ++] = (byte)(u2 >> 8);
    buffer[caret ++] = (byte)(u2 & 0xff);
    codeLength = caret;
  }

  /**
   * The JVM format puts an argument-slot count byte and a mandatory zero byte after the 2-byte
   * method ref.
   */
  protected final void putInvokeInterface(int ref, int argCount) {
    putByteShort((byte)-71, ref); // invokeinterface
    putByte((byte)argCount);
    putByte((byte)0);
  }

  /**
   * Writes big-endian bytes at an absolute offset without moving codeLength. This makes it usable
   * for patching bytes already written.
   */
  protected final void putIntAt(int index, int value) {
    byte[] buffer = code;
    if ((index + 3) >= buffer.length) {
      growCode();
      buffer = code;
    }
    buffer[index] = (byte)(value >>> 24);
    buffer[index+1] = (byte)(value >>> 16 & 0xff);
    buffer[index+2] = (byte)(value >>> 8 & 0xff);
    buffer[index+3] = (byte)(value & 0xff);
  }

  protected final void putInt(int value) {
    putIntAt(codeLength, value);
    codeLength += 4;
  }

  /**
   * Patches 2 big-endian bytes at index, and codeLength is unchanged.
   */
  protected final void putShortAt(int index, int value) {
    byte[] buffer = code;
    if ((index + 1) >= buffer.length) {
      growCode();
      buffer = code;
    }
    buffer[index] = (byte)(value >>> 8);
    buffer[index+1] = (byte)(value & 0xff);
  }

  /**
   * The padding brings the 4-byte fields to a multiple of 4 measured from blockStart. For example,
   * with blockStart 0, the opcode at 4 leaves codeLength 5, so 3 zero bytes are added. The default
   * offset is written as a 0 placeholder, and the jump table entries are not written here.
   */
  protected final void putTableSwitch(int min, int max) {
    putByte((byte)-86); // tableswitch
    while (((codeLength - blockStart) % 4) != 0)
      putByte((byte)0);
    putInt(0);
    putInt(min);
    putInt(max);
  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// BYTE INSTRUCTION HELPERS /////////////////////
  /////////////////////////////////////////////////////////////////////////

  protected final void emitThrowNew(Utf8Value typeToThrow) {
    // Emits new, dup, invokespecial of the no-argument constructor, then athrow. The dup keeps one
    // reference for athrow after the constructor consumes the other.
    putByteShort((byte)-69, addClassRef(typeToThrow)); // new
    putByte((byte)89); // dup
    putByteShort((byte)-73, // invokespecial
        addMethodRef(typeToThrow, INIT_NAME, VOID_NO_ARG_DESC));
    putByte((byte)-65); // athrow
  }

  /**
   * The local at varIndex is passed to the single-String constructor. For indexes 0 to 3 the short
   * aload_<n> form (42+n) is used.
   */
  protected final void emitThrowNewIndexed(Utf8Value typeToThrow, int varIndex) {
    putByteShort((byte)-69, addClassRef(typeToThrow)); // new
    putByte((byte)89); // dup
    if (varIndex <= 3)
      putByte((byte)(42 + varIndex)); // aload_<n>
    else {
      putByte((byte)42);
      putByte((byte)(varIndex & 0xff));
    }
    putByteShort((byte)-73, // invokespecial
        addMethodRef(typeToThrow, INIT_NAME, VOID_STRING_DESC));
    putByte((byte)-65); // athrow
  }

  protected final void putCheckCast(Utf8Value type) {
    // A class constant takes an internal name, so "Ljava/lang/String;" becomes "java/lang/String".
    // Array descriptors are left as they are.
    if (type.charAt(0) == 'L' && type.charAt(type.size() - 1) == ';')
      type = type.substring(1, type.size() - 1);
    putByteShort((byte)-64, addClassRef(type)); // checkcast
  }

  /**
   * Picks the shortest encoding. Values 0 to 5 use iconst_<n>, and 100 uses bipush. 1000 uses
   * sipush (0 to 32767), while 40000 is loaded from the pool with ldc. A negative value fails
   * every mask test and is also loaded with ldc.
   */
  protected final void putIntConst(int value) {
    if (value >= 0 && value <= 5) {
      putByte((byte)(3 + value)); // iconst_<n>
    } else if ((value & 0xffffff80) == 0) {
      putByte((byte)16); // bipush
      putByte((byte)value);
    } else if ((value & 0xffff8000) == 0) {
      putByteShort((byte)17, value); // sipush
    } else {
      int index = constants.addInteger(value);
      putLdc(index);
    }
  }

  protected final void putLongConst(long value) {
    int index = constants.addLong(value);
    putLdc(index);
  }

  protected final void putLdcConstant(Utf8Value value) {
    int index = constants.addString(value);
    putLdc(index);
  }

  /**
   * Pool indexes below 256 fit the 1-byte ldc operand. Index 300 is emitted as ldc_w 0x01 0x2C.
   */
  private final void putLdc(int index) {
    if ((index >> 8) == 0) {
      putByte((byte)18); // ldc
      putByte((byte)(index & 0xff));
    } else {
      putByteShort((byte)19, index); // ldc_w
    }
  }

  protected final void putClassLiteral(
      Utf8Value type, JavaType wrapper) {
    // A wrapper that supplies a nonzero field ref is loaded with getstatic instead of a
    // Class.forName call.
    if (wrapper != null) {
      int wrapperRef = wrapper.getWrapperRef(constants);
      if (wrapperRef != 0) {
        putByteShort((byte)-78, wrapperRef); // getstatic
        return;
      }
    }

    // Class.forName takes dotted names, so "Lcom/x/Foo;" is stripped and converted to "com.x.Foo".
    if (type.charAt(0) == 'L' && type.charAt(type.size() - 1) == ';')
      type = type.substring(1, type.size() - 1);
    putLdcConstant(type.replaceChar('/', '.'));

    if (objectIndex == 0)
      objectIndex = addMethodRef(CLASS_CLASS, FOR_NAME_NAME, CLASS_STRING_DESC);
    putByteShort((byte)-72, objectIndex); // invokestatic
  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// LOAD AND STORE HELPERS ///////////////////////
  /////////////////////////////////////////////////////////////////////////

  protected void putAStore(int index) {
    // Each load and store helper passes the base opcode of its short _<n> form and the opcode of
    // its general form.
    putLocalOp(index, (byte)75, (byte)58);
  }

  protected void putIStore(int index) {
    putLocalOp(index, (byte)59, (byte)54);
  }

  protected void putFStore(int index) {
    putLocalOp(index, (byte)67, (byte)56);
  }

  protected void putLStore(int index) {
    putLocalOp(index, (byte)63, (byte)55);
  }

  protected void putDStore(int index) {
    putLocalOp(index, (byte)71, (byte)57);
  }

  protected void putALoad(int index) {
    putLocalOp(index, (byte)42, (byte)25);
  }

  protected void putILoad(int index) {
    putLocalOp(index, (byte)26, (byte)21);
  }

  protected void putFLoad(int index) {
    putLocalOp(index, (byte)34, (byte)23);
  }

  protected void putLLoad(int index) {
    putLocalOp(index, (byte)30, (byte)22);
  }

  protected void putDLoad(int index) {
    putLocalOp(index, (byte)38, (byte)24);
  }

  /**
   * Index 2 becomes the short opcode plus 2. Index 200 becomes the opcode and one byte. Index 300
   * becomes wide, the opcode, 0x01, 0x2C.
   */
  private final void putLocalOp(int index,
                                byte indexedOpcode, byte opcode) {
    if (index <= 3) {
      putByte((byte)(indexedOpcode + index));
    } else if (index <= 255) {
      putByte(opcode);
      putByte((byte)index);
    } else {
      putByte((byte)-60); // wide
      putByteShort(opcode, index);
    }
  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// STATE FIELD HELPERS //////////////////////////
  /////////////////////////////////////////////////////////////////////////

  /**
   * If the object on the stack is an instance of this type, clears its
   * state manager field and its flags field.
   */
  void emitTypeCheck() {
    // The stack is unchanged overall. Each dup gives instanceof or putfield a copy and keeps the
    // original reference for the caller.
    putByte((byte)89); // dup
    putByteShort((byte)-63, addClassRef(thisType)); // instanceof
    // The offset counts from the ifeq opcode. It is 3 for ifeq itself plus 16 for two groups of
    // dup (1), checkcast (3), constant (1) and putfield (3), so 19 lands just past the second
    // putfield.
    putByteShort((byte)-103, 19); // ifeq: skip the next 16 bytes
    putByte((byte)89); // dup
    putCheckCast(thisType);
    putByte((byte)1); // aconst_null
    putByteShort((byte)-75, getInitRef()); // putfield
    putByte((byte)89); // dup
    putCheckCast(thisType);
    putByte((byte)3); // iconst_0
    putByteShort((byte)-75, getSizeRef()); // putfield
  }

  /**
   * Field ref for the state manager field on this type, used by emitTypeCheck to store null.
   */
  int getInitRef() {
    return constants.addFieldRef(thisType,
        JDO_STATE_MANAGER_FIELD, STATE_MANAGER_DESC);
  }

  /**
   * Field ref for the byte flags field on this type, used by emitTypeCheck to store 0.
   */
  int getSizeRef() {
    return constants.addFieldRef(thisType,
        JDO_FLAGS_FIELD, BYTE_DESC);
  }

  /////////////////////////////////////////////////////////////////////////
  ////////////////////////// CONSTANT POOL MANAGEMENT /////////////////////
  /////////////////////////////////////////////////////////////////////////

  protected final int addClassRef(Utf8Value name) {
    return constants.addClassRef(name);
  }

  protected final int addMethodRef(
      Utf8Value typeName, Utf8Value methodName, Utf8Value desc) {
    return constants.addMethodRef(typeName, methodName, desc);
  }

  protected final int addInterfaceMethodRef(
      Utf8Value typeName, Utf8Value methodName, Utf8Value desc) {
    return constants.addInterfaceMethodRef(typeName, methodName, desc);
  }

  /**
   * Adds an interface method ref on STATE_MANAGER_CLASS, not a static ref on this class.
   */
  protected final int addStaticMethodRef(Utf8Value methodName, Utf8Value desc) {
    return constants.addInterfaceMethodRef(STATE_MANAGER_CLASS, methodName, desc);
  }

  /////////////////////////////////////////////////////////////////////////
  /////////////////////// SERIAL VERSION UID SUPPORT //////////////////////
  /////////////////////////////////////////////////////////////////////////

  long computeSerialUid() {
    // The loader is created on first use and then reused for every later call.
    if (serialLoader == null) {
      serialLoader = new SerialUidComputer();
    }
    return serialLoader.computeSerialVersionUid(classFile);
  }

  static class SerialUidComputer extends ClassLoader {
    /**
     * Serializes the class file as it stands now, defines it under its dotted name, and asks
     * ObjectStreamClass for the UID that Java serialization would use. Any exception is rethrown
     * as an internal exception.
     */
    long computeSerialVersionUid(ClassFile classFile) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        classFile.write(baos);
        byte[] classBytes = baos.toByteArray();
        baos.close();
        Class clazz = defineClass(classFile.getInternalName().toString().replace('/', '.'), classBytes, 0, classBytes.length);
        return ObjectStreamClass.lookup(clazz).getSerialVersionUID();
      } catch (Exception e) {
        throw ErrorMgr.newInternalException(e);
      }
    }
  }

  /**
   * Only the first codeLength bytes are copied, so bytes past codeLength in the new buffer start
   * as zero.
   */
  private void growCode() {
    byte[] newCode = new byte[code.length * 2];
    System.arraycopy(code, 0, newCode, 0, codeLength);
    code = newCode;
  }
}
