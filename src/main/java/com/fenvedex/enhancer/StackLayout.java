package com.fenvedex.enhancer;

import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.classfile.insn.OpcodeTable;
import com.fenvedex.jdo.ErrorMgr;

/**
 * A StackLayout packs the type codes of a sequence of slots into a single long,
 * 4 bits per slot. A slot's type code of 3 or 5 takes two words, any other
 * code takes one word.
 */
class StackLayout implements OpcodeTable, ClassFormatMessages {
  /** Slot type codes. */
  static final int SIZE_TWO = 2;
  static final int SIZE_THREE = 3;
  static final int SIZE_FOUR = 4;
  static final int SIZE_FIVE = 5;
  static final int SIZE_SIX = 6;
  static final int SIZE_EIGHT = 8;
  
  private static final int WORD_SIZE = 4;

  /** Shared layouts of the array access instructions, created lazily. */
  private static StackLayout LAYOUT_34;
  private static StackLayout LAYOUT_35;
  private static StackLayout LAYOUT_36;
  private static StackLayout LAYOUT_37;
  private static StackLayout LAYOUT_38;
  private static StackLayout EMPTY_ARG_LAYOUT;

  /**
   * Returns the shared layout for an array load or store opcode.
   */
  static StackLayout forTypeCode(byte typeCode) {
    switch (typeCode) {
      // iaload .. saload
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
        // Each layout is created once and the same instance returned on every call, so truncate or
        // markFlagged on it changes it for every later caller.
        if (EMPTY_ARG_LAYOUT == null) {
          // One slot of code 2, one word.
          EMPTY_ARG_LAYOUT = new StackLayout(false, 0x02L);
        }
        return EMPTY_ARG_LAYOUT;
      // iastore, bastore, castore, sastore
      case 79:
      case 84:
      case 85:
      case 86:
        if (LAYOUT_34 == null) {
          // Two slots of code 2, two words.
          LAYOUT_34 = new StackLayout(true, 0x22L);
        }
        return LAYOUT_34;
      // lastore
      case 80:
        if (LAYOUT_35 == null) {
          // Code 3 in the low slot and 2 above it: two slots, three words, as code 3 is wide.
          LAYOUT_35 = new StackLayout(true, 0x23L);
        }
        return LAYOUT_35;
      // fastore
      case 81:
        if (LAYOUT_36 == null) {
          LAYOUT_36 = new StackLayout(true, 0x24L);
        }
        return LAYOUT_36;
      // dastore
      case 82:
        if (LAYOUT_37 == null) {
          // Code 5 is wide as well: two slots, three words.
          LAYOUT_37 = new StackLayout(true, 0x25L);
        }
        return LAYOUT_37;
      // aastore
      case 83:
        if (LAYOUT_38 == null) {
          LAYOUT_38 = new StackLayout(true, 0x26L);
        }
        return LAYOUT_38;
    }
    throw ErrorMgr.newInternalException();
  }

  static StackLayout fromDescriptor(EnhancerFilter jdoTypes,
                                    boolean isStatic,
                                    Utf8Value descriptor) {
    // For instance methods, encoding starts after the first persistent class or array argument; a
    // static method encodes all arguments from position 1, right after '('.
    int argEnd = (isStatic) ? 1 : findArgsEnd(jdoTypes, descriptor, 1);
    if (argEnd < 0) {
      // No persistent class or array argument.
      return null;
    }
    long locals = encodeSlots(jdoTypes, descriptor, argEnd);
    StackLayout L = new StackLayout(locals, isStatic);

    // Builds the parent chain: each parent holds the slots below the highest code-8 slot of its
    // child.
    StackLayout nextSplit = L.splitTop();
    while (nextSplit != null) {
      nextSplit = nextSplit.splitTop();
    }
    return L;
  }

  /**
   * Packs the type codes of the arguments from the given descriptor position
   * up to the closing ')' into a long, 4 bits per argument.
   */
  private static long encodeSlots(EnhancerFilter jdoTypes, Utf8Value desc, int start) {
    int index = start;
    long locals = 0;
  
    while (true) {
      int slotByte = 1;
      switch (desc.charAt(index)) {
        case ')':
          // The end of the argument list.
          return locals;
        case 'L':
          // Non-primitive reference.
          slotByte = jdoTypes.isPersistentTypeAt(desc, index) ? 8 : 6;
          // Leaves index on the ';' so the shared index++ below moves past it.
          index = desc.indexOf(';', index + 1);
          break;
        case '[':
          // Array type - up to the last item: whether a primitive or reference.
          slotByte = SIZE_EIGHT;
          // Every array is code 8 whatever its element type; index ends on the element code or the
          // ';'.
          while (desc.charAt(++index) == '[') {
          }
          if (desc.charAt(index) == 'L') {
            while (desc.charAt(++index) != ';') {
            }
          }
          break;
        case 'B':
        case 'C':
        case 'I':
        case 'S':
        case 'Z':
          slotByte = SIZE_TWO;
          break;
        case 'F':
          slotByte = SIZE_FOUR;
          break;
        case 'J':
          slotByte = SIZE_THREE;
          break;
        case 'D':
          slotByte = SIZE_FIVE;
          break;
        default:
          throw ErrorMgr.newInternalException("Bad class file format.");
      }
      index++;
      // Each new argument shifts the earlier ones up, so the last argument sits in the lowest 4
      // bits; (IJ) gives 0x23. Past 16 arguments the earliest codes are shifted out of the long.
      locals = (locals << 4) + slotByte;
    }
  }

  /**
   * Returns the descriptor position following the first argument that is a
   * persistent class reference or an array, or -1 if there is no such argument.
   */
  private static int findArgsEnd(EnhancerFilter jdoTypes, Utf8Value desc, int index) {
    while (true) {
      switch (desc.charAt(index)) {
        case ')':
          // The end of the argument list.
          return -1;
        case 'L':
          // Non-primitive reference.
          int end = desc.indexOf(';', index + 1) + 1;
          if (jdoTypes.isPersistentTypeAt(desc, index)) {
            return end;
          }
          index = end;
          continue;
        case '[':
          // Array type - up to the last item: whether a primitive or reference.
          while (true) {
            if ((desc.charAt(++index)) != '[') {
              break;
            }
          }
          if (desc.charAt(index) == 'L') {
            while (desc.charAt(++index) != ';') {
            }
          }
          // Any array returns at once, whatever the element type.
          return index + 1;
        case 'B':
        case 'C':
        case 'I':
        case 'S':
        case 'Z':
        case 'F':
        case 'J':
        case 'D':
          index++;
          continue;
        default:
          throw ErrorMgr.newInternalException("Bad class file format.");
      }
    }
  }

  // -------------------------------------------------------------------------

  /** The slot bits packed in this StackLayout. Size is 4 bits per slot. */
  private long slotBits;

  /** Number of valid slots in the layout. */
  private int slotCount;

  /**
   * Size in words of the layout. Slots can be wide (2 words).
   */
  private int wordSize;

  /** true if the layout is flagged. */
  private boolean flagged;

  /** true if static operations. */
  private boolean staticFlag;

  /**
   * The layout of the slots below a split point.
   */
  private StackLayout parent;

  /**
   * Constructs an empty StackLayout.
   */
  StackLayout() {
  }

  /**
   * Constructs a StackLayout from packed slot bits.
   */
  private StackLayout(long slotBits, boolean staticFlag) {
    this.slotBits = slotBits;
    this.staticFlag = staticFlag;

    // Compute the size information of all bit slots.
    while (slotBits != 0) {
      slotCount++;
      // Odd codes (3 for long, 5 for double) add two words. Counting stops at the highest nonzero
      // nibble, so code 0 cannot be a slot; 0x23 gives 2 slots and 3 words.
      wordSize += (1 + ((int) slotBits & 1));
      slotBits >>>= 4;
    }
  }

  /**
   * Constructs a non static StackLayout from packed slot bits.
   */
  private StackLayout(boolean flagged, long slotBits) {
    this(slotBits, false);
    this.flagged = flagged;
  }

  final void markFlagged() {
    this.flagged = true;
  }

  final void copyFrom(StackLayout src, StackLayout parent) {
    slotBits = src.slotBits;
    slotCount = src.slotCount;
    wordSize = src.wordSize;
    flagged = src.flagged;
    staticFlag = src.staticFlag;
    // The source's parent is not copied; the given one is used instead.
    this.parent = parent;
  }

  final int getSlotCount() {
    return slotCount;
  }

  final int getWordSize() {
    return wordSize;
  }

  final int getSlotAt(int index) {
    // Index 0 is the lowest nibble, the last argument encoded.
    return (int) (slotBits >>> (index * 4)) & 0x0F;
  }

  final boolean isFlagged() {
    return flagged;
  }

  /**
   * Returns the static flag of the layout.
   */
  final boolean isStatic() {
    return staticFlag;
  }

  final StackLayout getParent() {
    return parent;
  }

  /**
   * Finds the most significant slot with code 8 and makes a new layout of the
   * slots below it the parent. Returns that parent, or null if there is none.
   */
  private final StackLayout splitTop() {
    int i = slotCount;
    while (i-- > 0) {
      if (getSlotAt(i) == SIZE_EIGHT) {
        int shift = i * 4;
        // parentBits keeps slot i and those above it, and the slots below i become the new parent;
        // 0x828 split at slot 2 keeps 0x800 and gives a parent 0x28. This layout's own bits stay
        // unchanged.
        long parentBits = (slotBits >>> shift) << shift;
        long lowerBits = slotBits & ~parentBits;
        // The parent is always non-static; when slot 0 is the code-8 slot the parent is empty and
        // the chain ends.
        return parent = new StackLayout(lowerBits, false);
      }
    }
    return null;
  }

  final void truncate(int newWordSize) {
    int wordsOver = wordSize - newWordSize;

    // A target at or above the current size clears the layout entirely.
    if (wordsOver <= 0) {
      slotBits = 0;
      wordSize = slotCount = 0;
    } else {
      // Low slots are dropped until at most wordsOver words remain; 0x222 (3 words) with
      // truncate(1) leaves 0x22, 2 words. A wide slot can leave one word fewer.
      while (wordSize > wordsOver) {
        slotCount--;
        wordSize -= (1 + ((int) slotBits & 1));
        slotBits >>>= 4;
      }
    }
  }
}
