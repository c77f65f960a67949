/*
 * Rewrites a packed record laid out by the source class's fields into the layout of the class the
 * registry now holds under the same Java name. The constructor matches each target field by name
 * against the source fields and prepends a copy, cast or zero-padding operation, so the finished
 * chain runs in target load order. transform records where every source field starts in the input
 * buffer, then runs the chain, with each operation appending to a fresh output buffer.
 */
package com.fenvedex.meta;

import com.fenvedex.io.PackedBuffer;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.meta.accessor.TypeCodes;
import com.fenvedex.field.value.Value;

public final class FieldMapper implements TypeCodes {

    /* Construction and Initialization Members */

    public FieldMapper(UserClassMeta meta) {
        try {
            build(meta);
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        }
    }
	
    private void build(UserClassMeta source) {
    	
    	// create the shifting operations in the ctor for later use
    	
        HandleRegistry registry = source.getRegistry();
        Class javaClass = source.getJavaClass();
        this.source = source;
        // The target is the handle the registry returns for the Java class name, so source and
        // target describe the same class under possibly different field layouts.
        this.target = (UserClassMeta) registry.getHandleForName(javaClass.getName(), true);
        
        //
        FieldMeta[] targetfields=target.getFields().clone();
        int[] targetorder = target.getLoadFieldOrder();
        int targetcnt=targetorder.length;
        //
        FieldMeta[] sourcefields 	= source.getFields();
        int[] sourceorder=source.getLoadFieldOrder();
        int sourcecnt=sourceorder.length;
        
        // for each target field, check if it exists on source
        // if both are non simple or both have the same type code, create a copy operation
        // if both are simple with different type codes, create a casting operation
        // otherwise add a padding of the target field size

        targets: while(targetcnt-->0){
                FieldMeta fielda=targetfields[targetorder[targetcnt]];
                String name=fielda.getName();
                // The scan runs from the last source field in load order to the first; i is a
                // load-order position and is used directly as an index into the offsets transform
                // builds in getFieldCodes order.
                for(int i=sourcecnt;i-->0; ){
                    FieldMeta fieldb = sourcefields[sourceorder[i]];
                    if(fieldb==null)continue;
                    if(!name.equals(fieldb.getName()))continue;
                    boolean ba=fieldb.isSimpleType();
                    boolean bb=fielda.isSimpleType();
                    if(!ba && !bb){
                        operations=CopyOperation.copyRange(operations,i);
                        continue targets;
                    }
                    if(ba && bb){
                        PrimitiveType tc1=fieldb.getTypeCode();
                        PrimitiveType tc2=fielda.getTypeCode();
                        if(tc1==tc2){
                            operations=CopyOperation.copyRange(operations,i);
                            continue targets;
                        }
                        if(tc1!=null && tc2!=null){
                            int code1=tc1.getTypeCode();
                            int code2=tc2.getTypeCode();
                            if(code1!=12 && code2!=12){
                                operations=CastOperation.create(operations,i,code1,code2);
                                continue targets;
                            }
                        }
                    }
                    // A name match that fits none of the cases above, such as a simple field
                    // against a non-simple one or code 12 on either side, ends the scan and falls
                    // through to padding, just as when no source field has the name.
                    break;
                }
                //insert padding
                PrimitiveType tc2=fielda.getTypeCode();
                int len=0;
                if(tc2!=null)len=tc2.getByteSize();
                // A target with no type code, or whose type reports byte size 0, is padded with
                // one byte; an unmatched field of size 4 next to one of size 8 ends up as a single
                // pad of 12 through PadOperation.add.
                len=(len==0)?(1):len;
                operations=PadOperation.add(operations,len);
        }
    }

    
    /* Operation Implementations */
    private abstract static class Operation {
    	/**
    	 * Operation applied after this one; null ends the chain.
    	 */
    	Operation next;
    	abstract void apply(PackedBuffer srcBlock, PackedBuffer tarBlock, int[] offsets);
    }
    
    private static class CopyOperation extends Operation {
    	private int start, end; // [start, end)
    	
    	/**
    	 * Called with the current head of the chain: when that head is a copy whose start equals
    	 * from, its start is lowered by one and it stays the head, otherwise a new one-field range
    	 * [from, from+1) is prepended.
    	 */
    	static Operation copyRange(Operation next, int from) {
            if (next instanceof CopyOperation) {
                CopyOperation prev = (CopyOperation)next;
                if (prev.start == from) {
                        prev.start--;
                        return prev;
                }
            }
            CopyOperation coper = new CopyOperation();
            coper.start = from;
            coper.end = from + 1;
            coper.next = next;
            return coper;
    	}
    	
        void apply(PackedBuffer srcBlock, PackedBuffer tarBlock, int[] offsets) {
            // Copies the raw bytes from the start of field start up to the start of field end, so
            // [2,4) copies fields 2 and 3 as they lie in the source; offsets[count] holds the
            // record end, so a range ending at the last field still has a bound.
            int srcStart = offsets[start];
            int len = offsets[end] - srcStart;
            tarBlock.writeBytesRange(srcBlock.bytes , srcStart, len);
        }
    }
    
    private static class PadOperation extends Operation {
    	private int count;
    	
    	static Operation add(Operation next, int pad) {
            // Pads that arrive one after another during build fold into one operation by summing
            // their byte counts.
            if (next instanceof PadOperation) {
                PadOperation prev = (PadOperation)next;
                prev.count += pad;
                return prev;
            }
            PadOperation pad_oper = new PadOperation();
            pad_oper.count = pad;
            pad_oper.next = next;
            return pad_oper;
    	}
    	
        void apply(PackedBuffer srcBlock, PackedBuffer tarBlock, int[] offsets) {
            tarBlock.writeZeros(count);
        }
    }
    
    private static class CastOperation extends Operation {
    	private int index;
    	private Value srcValue;
    	private Value tarValue;
    	
    	static Operation create(Operation next, int index, int srcType, int tarType) {
            System.out.println("construct CastingOperation : " + srcType + " -> " + tarType);
            CastOperation coper = new CastOperation();
            coper.index = index;
            // The two Value holders are created once and reused on every apply, so concurrent
            // transform calls on one mapper share them.
            coper.srcValue = Value.createByType(srcType);
            coper.tarValue = Value.createByType(tarType);
            coper.next = next;
            return coper;
    	}
    	
        void apply(PackedBuffer srcBlock, PackedBuffer tarBlock, int[] offsets) {
            System.out.println("perform CastingOperation : " + srcValue.getClass().getName() + " -> " + tarValue.getClass().getName());
            // Moves the source buffer to the field's start before reading; transform has already
            // recorded every offset, so later operations do not depend on this position.
            srcBlock.position = offsets[index];
            srcValue.read(srcBlock);
            System.out.println("srcBlock = " + srcBlock);
            tarValue.writeWith(srcValue, tarBlock);
            System.out.println("m_tarValue = " + tarValue);
        }
    }
    
    private Operation operations;
    private RuntimeException failure;

    public UserClassMeta source;
    public UserClassMeta target;
    
    /* External Invocation Members */
    
    public PackedBuffer transform(PackedBuffer buffer, boolean filling) {
        if (failure != null) {
            throw failure;
        }
        PackedBuffer tarBlock=new PackedBuffer(256);
        UserClassMeta oc = source;
        byte[] codes = oc.getFieldCodes();
        int count=codes.length;
        int[] offsets = new int[count + 1];
        if (filling) {
            int position=0;
            for(;position<count;++position){
                offsets[position] = buffer.position;
                buffer.skipField(codes[position]);
            }
        } else {
            int position=0;
            HandleRegistry registry =oc.getRegistry();
            for(;position<count;++position){
                offsets[position] = buffer.position;
                if(codes[position]!=-4){
                    buffer.skipField(codes[position]);
                }else{
                    registry.applyPayload(buffer);
                }
            }
        }
        offsets[count] = buffer.position;
        // Operations write to tarBlock in chain order, so the output follows the target layout,
        // while reads from buffer go through the recorded offsets.
        for (Operation op = operations; op != null; op = op.next) {
            op.apply(buffer, tarBlock, offsets);
        }
        return tarBlock;
    }
}
