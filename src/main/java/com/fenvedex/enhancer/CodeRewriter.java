/*
 * Splices byte patches into a method's bytecode and keeps offset-dependent data consistent. It
 * also answers backward control-flow questions over the same instructions. attach decodes the code
 * into tables mapping offset to index and index to offset, plus an opcode handler per instruction;
 * applyEdits and the predecessor walk both read these tables. applyEdits copies the old code
 * between sorted edits, inserts patch bytes, redoes four-byte operand padding, and records
 * old-to-new offset maps for the CodeAttribute relocation calls. begin, nextPredecessor and pop
 * drive a depth-first walk toward predecessors, whose lists are built lazily on the first begin
 * after each attach. The working arrays are fields reused across calls and are only ever grown.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.CodeAttribute;
import com.fenvedex.classfile.insn.BaseInsn;
import com.fenvedex.classfile.insn.OpcodeTable;
import com.fenvedex.jdo.ErrorMgr;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CodeRewriter implements OpcodeTable, ClassFormatMessages {

    /**
     * For each edit, order is the input offset where it applies, size is the number of bytes
     * inserted from patch starting at index length, and offset is the number of input bytes
     * skipped after the insert. The list passed in is sorted in place so that the single forward
     * pass below meets the edits in that order.
     */
    public void applyEdits(byte[] patch, List edits) {
        CodeAttribute code = this.code;
        byte[] input = code.getCode();
        int inputSize = input.length;
        Collections.sort(edits);
        int outputSize = inputSize;
        int editCount = edits.size();
        for (int i = editCount; i-- > 0;) {
            OrderedKey key = (OrderedKey) edits.get(i);
            // This prediction ignores changes in padding: a 10-byte input with one edit at order
            // 4, size 3 and offset 1 gives 10 + 3 - 1 = 12.
            outputSize += key.size - key.offset;
        }
        // The buffers get about a third more room than the prediction, leaving space for padding
        // that grows when instructions move.
        int capacity = 4 * outputSize / 3 + 1;
        int length = capacity + 1;
        if (this.output.length < length) {
            this.output = new byte[length];
            this.newOffsets = new int[length];
            this.oldOffsets = new int[length];
        }
        final int[] newOffsets = this.newOffsets;
        final int[] oldOffsets = this.oldOffsets;
        // Entries left at -1 have no mapped position; the extra slot holds the mapping for the end
        // of the input.
        Arrays.fill(newOffsets, 0, inputSize + 1, -1);
        Arrays.fill(oldOffsets, 0, length, -1);
        // Resets outputSize, which from here on is the write cursor into output.
        newOffsets[0] = outputSize = 0;
        int inputOffset = 0;
        int order = 0;
        byte[] output = this.output;
        for (int i = 0; i < editCount; i++) {
            OrderedKey key = (OrderedKey) edits.get(i);
            order = key.order;
            // Unchanged bytes up to the edit's position go through copyCode, which may change
            // their length when padding moves. The input cursor advances by the bytes consumed,
            // and the output cursor by the count copyCode returns.
            int size = order - inputOffset;
            if (size > 0) {
                size = copyCode(input, inputOffset, output, outputSize, size);
                inputOffset += order - inputOffset;
                outputSize += size;
            }
            size = key.size;
            System.arraycopy(patch, key.length, output, outputSize, size);
            outputSize += size;
            // Skips the replaced input bytes; for the example edit, input resumes at 5 while
            // output stands at 4 + 3 = 7.
            inputOffset += key.offset;
        }
        if (inputSize - inputOffset > 0) {
            int size = copyCode(input, inputOffset, output, outputSize, inputSize - inputOffset);
            inputOffset += inputSize - inputOffset;
            outputSize += size;
        }
        // Maps the end of the new code back to the end of the old code, so ranges ending at the
        // last byte can be translated.
        oldOffsets[outputSize] = inputOffset;
        // Copies into an exact-size array because output is a reused, oversized buffer.
        input = new byte[outputSize];
        System.arraycopy(output, 0, input, 0, outputSize);
        code.setCode(input);
        // The instruction tables passed here still describe the old code as decoded by attach.
        code.relocateCode(newOffsets, oldOffsets, instructionCount, instructions, offsetByIndex);
        code.relocateExceptionTable(newOffsets);
        code.relocateLocalVariables(newOffsets);
        code.relocateLineNumbers(newOffsets);
    }

    /**
     * Copies size bytes starting at an instruction boundary, one instruction at a time, and
     * returns the number of bytes written. inputOffset and inputOffset + size must both be
     * instruction starts, because indexByOffset holds valid indices only there. Bytes are copied
     * lazily: endOffset and outputEndOffset mark how far copying has actually gone, and the rest
     * is flushed in one arraycopy at the end.
     */
    private int copyCode(byte[] input, int inputOffset, byte[] output, int outputOffset, int size) {
        BaseInsn[] instructions = this.instructions;
        int[] offsetByIndex = this.offsetByIndex;
        int[] indexByOffset = this.indexByOffset;
        int[] newOffsets = this.newOffsets;
        int[] oldOffsets = this.oldOffsets;
        int endOffset = inputOffset;
        int outputEndOffset = outputOffset;
        int outputStart = outputOffset;
        int firstIndex = indexByOffset[inputOffset];
        int lastIndex = indexByOffset[inputOffset + size];
        int index = firstIndex;
        while (index < lastIndex) {
            if (index > firstIndex) {
                newOffsets[inputOffset] = outputOffset;
            }
            oldOffsets[outputOffset] = inputOffset;
            if (instructions[index].isFixedSize()) {
                // copy up to and including the opcode, then redo the padding
                // so that the operands start on a four-byte boundary
                int offset = inputOffset - endOffset + 1;
                System.arraycopy(input, endOffset, output, outputEndOffset, offset);
                endOffset += offset;
                outputEndOffset += offset;
                size -= offset;
                // Padding after an opcode at position p is 3 - p % 4. An opcode at old offset 5
                // has 2 pad bytes, so its operands start at 8. Moved to new offset 6 it needs only
                // 1, so every later output offset shifts by 1 - 2 = -1.
                int oldPadding = 3 - inputOffset % 4;
                endOffset += oldPadding;
                size -= oldPadding;
                int newPadding = 3 - outputOffset % 4;
                for (int i = newPadding; i-- > 0;) {
                    output[outputEndOffset++] = 0;
                }
                outputOffset += newPadding - oldPadding;
            }
            // insnSize includes the old padding, so outputOffset, already corrected by the padding
            // difference, lands on the new start of the next instruction.
            int insnSize = offsetByIndex[index + 1] - inputOffset;
            outputOffset += insnSize;
            inputOffset += insnSize;
            index++;
        }
        // Maps the end of the range, which is also the start of whatever follows it.
        newOffsets[inputOffset] = outputOffset;
        // size now counts only the bytes not yet copied by the padding branch.
        if (size > 0) {
            System.arraycopy(input, endOffset, output, outputEndOffset, size);
        }
        return outputOffset - outputStart;
    }

    // -----------------------------------------------------------------------

    void attach(CodeAttribute code) {
        // The predecessor data describes the previous code, so it is marked stale and rebuilt on
        // the next begin.
        this.code = code;
        indexInstructions();
        analyzed = false;
    }

    /**
     * Decodes instructions in sequence from offset 0, using the unsigned opcode byte to pick a
     * handler whose getSize gives the instruction's length. Grown arrays get length + 1 slots,
     * since at most one instruction starts per byte, plus one end sentinel. Offsets inside an
     * instruction keep stale indexByOffset values.
     */
    private void indexInstructions() {
        CodeAttribute code = this.code;
        byte[] bytes = code.getCode();
        int length = bytes.length;
        if (this.offsetByIndex.length <= length) {
            this.indexByOffset = new int[length + 1];
            this.offsetByIndex = new int[length + 1];
            this.instructions = new BaseInsn[length + 1];
        }
        BaseInsn[] tables = OPCODES;
        int[] indexByOffset = this.indexByOffset;
        int[] offsetByIndex = this.offsetByIndex;
        BaseInsn[] instructions = this.instructions;
        int count = 0;
        int offset;
        for (offset = 0; offset < length;) {
            BaseInsn instruction = tables[bytes[offset] & 0xFF];
            indexByOffset[offset] = count;
            instructions[count] = instruction;
            offsetByIndex[count++] = offset;
            int size = instruction.getSize(bytes, offset);
            offset += size;
        }
        // These sentinels let offsetByIndex[index + 1] give any instruction's end and let
        // indexByOffset[length] give the instruction count.
        indexByOffset[offset] = count;
        offsetByIndex[count] = offset;
        this.instructionCount = count;
    }

    // -----------------------------------------------------------------------

    CodeAttribute getCode() {
        return code;
    }

    int getInstructionCount() {
        return instructionCount;
    }

    int[] getIndexByOffset() {
        // These arrays are returned by reference and are larger than the instruction count. Only
        // the first getInstructionCount entries plus the sentinel are meaningful, and they are
        // overwritten on the next attach.
        return indexByOffset;
    }

    int[] getOffsetByIndex() {
        return offsetByIndex;
    }

    BaseInsn[] getInstructions() {
        return instructions;
    }

    // -----------------------------------------------------------------------

    void begin(int index) {
        // Starts a walk from the given index, with only that index stacked and visited. Each index
        // is pushed at most once per walk, so count + 1 stack slots suffice.
        if (!analyzed) {
            computePredecessors();
        }
        stack[0] = index;
        stackTop = 0;
        Arrays.fill(visited, 0, instructionCount, false);
        visited[index] = true;
    }

    int getStackSize() {
        // stackTop is -1 when the stack is empty, which gives a size of 0.
        return stackTop + 1;
    }

    void pop() {
        stackTop -= 1;
    }

    int nextPredecessor() {
        // Pops the top index and pushes its unvisited predecessors. It returns -1 when the index
        // has no list entries, which includes jsr targets and handlers marked -1. It returns -2
        // when every predecessor was already visited, and otherwise the last index pushed, which
        // is now on top.
        if (stackTop < 0) {
            throw ErrorMgr.newInternalException("Bad class file format.");
        }
        int index = stack[stackTop--];
        int offset = predecessorStart[index];
        // After computePredecessors, predecessorCount holds the exclusive end of each list, not
        // its length.
        int end = predecessorCount[index];
        if (offset >= end) {
            return -1;
        }
        int top = stackTop;
        for (; offset < end; offset++) {
            int predecessor = predecessors[offset];
            if (!visited[predecessor]) {
                visited[predecessor] = true;
                stack[++stackTop] = predecessor;
            }
        }
        return (top != stackTop) ? stack[stackTop] : -2;
    }

    /**
     * Builds the predecessor lists packed into one array in three passes: a count pass, a prefix
     * pass giving each list its start, and a fill pass that repeats the count pass's choices.
     */
    private void computePredecessors() {
        if (analyzed) {
            return;
        }
        analyzed = true;
        BaseInsn instruction;
        int index;
        int[] targets;
        int target;
        int target2;
        int total;
        int offset;
        int count = instructionCount;
        if (predecessorCount.length <= count) {
            int length = count + 1;
            predecessorStart = new int[length];
            predecessorCount = new int[length];
            stack = new int[length];
            visited = new boolean[length];
        }
        int[] indexByOffset = this.indexByOffset;
        int[] offsetByIndex = this.offsetByIndex;
        BaseInsn[] instructions = this.instructions;
        int[] predecessorStart = this.predecessorStart;
        int[] predecessorCount = this.predecessorCount;
        CodeAttribute code = this.code;
        byte[] bytes = code.getCode();
        int length = bytes.length;
        Arrays.fill(predecessorCount, 0, count + 1, 0);
        for (index = count; index-- > 0;) {
            instruction = instructions[index];
            // When isFixedLength is false, the instruction counts only as a predecessor of the
            // next instruction, and its targets are not read.
            if (!instruction.isFixedLength) {
                predecessorCount[index + 1] += 1;
                continue;
            }
            targets = instruction.getTargets(bytes, offsetByIndex[index]);
            if (targets == null) {
                continue;
            }
            // opcodes -88 and -55 are jsr and jsr_w; their targets get no predecessor list
            if (instruction.opcode == -88 || instruction.opcode == -55) {
                for (int jsrTarget : targets) {
                    if (jsrTarget < length) {
                        predecessorCount[indexByOffset[jsrTarget]] = -1;
                    }
                }
                continue;
            }
            for (target = targets.length; target-- > 0;) {
                offset = targets[target];
                // Targets at or past the end of the code have no instruction to count.
                if (offset < length
                        && predecessorCount[target2 = indexByOffset[offset]] != -1) {
                    predecessorCount[target2] += 1;
                }
            }
        }
        // exception handlers get no predecessor list either
        for (target = code.getExceptionCount(); target-- > 0;) {
            predecessorCount[indexByOffset[code.getHandlerPc(target)]] = -1;
        }
        // Walking down from the sentinel lays the lists out in descending index order. Counts 0,
        // 2, 1 for indices 0, 1, 2 give starts 3, 1, 0 and a total of 3. Both arrays receive the
        // start, so predecessorCount becomes a write cursor.
        for (index = count + 1, total = 0; index-- > 0;) {
            if (predecessorCount[index] == -1) {
                continue;
            }
            offset = total;
            total += predecessorCount[index];
            predecessorStart[index] = offset;
            predecessorCount[index] = offset;
        }
        if (predecessors.length < total) {
            predecessors = new int[total];
        }
        int[] predecessors = this.predecessors;
        // Repeats the first pass so that each cursor stops at its list's end. Entries still at -1
        // are skipped, since valid cursors are never negative.
        for (index = count; index-- > 0;) {
            instruction = instructions[index];
            if (!instruction.isFixedLength) {
                predecessors[predecessorCount[index + 1]++] = index;
                continue;
            }
            targets = instruction.getTargets(bytes, offsetByIndex[index]);
            if (targets == null) {
                continue;
            }
            for (target = targets.length; target-- > 0;) {
                offset = targets[target];
                if (offset < length
                        && predecessorCount[target2 = indexByOffset[offset]] != -1) {
                    predecessors[predecessorCount[target2]++] = index;
                }
            }
        }
    }

    // -----------------------------------------------------------------------

    static int initialCapacity = 1024;

    private CodeAttribute code;

    private int instructionCount;

    /**
     * indexByOffset is indexed by byte offset, while offsetByIndex and instructions are indexed by
     * instruction index. All three describe the code as it was at attach.
     */
    private int[] indexByOffset = new int[initialCapacity];
    private int[] offsetByIndex = new int[initialCapacity / 2];
    private BaseInsn[] instructions = new BaseInsn[initialCapacity];

    private int[] stack = new int[initialCapacity / 2];
    private int stackTop;
    /**
     * visited and stack are indexed by instruction index and sized together with the predecessor
     * arrays.
     */
    private boolean[] visited = new boolean[initialCapacity / 2];

    /**
     * analyzed is false after attach and becomes true once computePredecessors runs.
     */
    private boolean analyzed;
    private int[] predecessors = new int[initialCapacity / 2];
    private int[] predecessorStart = new int[initialCapacity / 2];
    private int[] predecessorCount = new int[initialCapacity / 2];

    private byte[] output = new byte[initialCapacity];
    /**
     * newOffsets is indexed by old byte offset and holds the new offset, and oldOffsets is the
     * reverse; -1 means no mapping.
     */
    private int[] newOffsets = new int[initialCapacity];
    private int[] oldOffsets = new int[initialCapacity];

}
