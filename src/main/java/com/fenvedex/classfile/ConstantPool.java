package com.fenvedex.classfile;

import com.fenvedex.jdo.ErrorMgr;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The ConstantPool is a table of unique typed data items.
 * <p>
 * It can be backed by an array of bytes or can be an empty ConstantPool
 * (that may be added more entries to and then get written to
 * a DataOutputStream).
 */
public final class ConstantPool extends AttributeBase
                                implements ClassElementMarker {

    /**
     * Constant Pool entrys' tag code
     */
    final static int
		TAG_UNUSED                  =  0, // not used
	    TAG_UTF8                    =  1,
	    TAG_INTEGER                 =  3,
	    TAG_FLOAT                   =  4,
	    TAG_LONG                    =  5,
	    TAG_DOUBLE                  =  6,
		TAG_CLASS                   =  7,
		TAG_STRING                  =  8,
		TAG_FIELDREF                =  9,
		TAG_METHODREF               = 10,
		TAG_INTERFACE_METHODREF     = 11,
		TAG_NAME_AND_TYPE           = 12;
		
    /**
     * The size of the entry according to its tag. The TAG_UTF8 entry is
     * variable sized (default value -1 matches any bad tag value).
     */
    static final int[] tagDataSize = {
		-1, // none
		-1, // Utf8
		-1, // none
		 4, // Integer
		 4, // Float
		 8, // Long
		 8, // Double
		 2, // Class
		 2, // String
		 4, // Field Ref
		 4, // Method Ref
		 4, // Interface Method Ref
		 4, // Name And Type
	};

    /**
     * The size (Entry Count) of the entry in the ConstantPool according to
     * its data. Long and Double don't fit into one ConstantPool entry.
     * (default value -1 matches any bad tag value).
     */
    static final int[] tagSlotCount = {
		-1, // none
		 1, // Utf8
		-1, // none
		 1, // Integer
		 1, // Float
		 2, // Long
		 2, // Double
		 1, // Class
		 1, // String
		 1, // Field Ref
		 1, // Method Ref
		 1, // Interface Method Ref
		 1, // Name And Type
	};

    /**
     * For 3 tag codes, the ConstantPool entry contains Indices in the
     * ConstantPool table. We call this a Reference Pair
     */
    static final boolean[] tagIsReferencePair = {
		false, // none
		false, // Utf8
		false, // none
		false, // Integer
		false, // Float
		false, // Long
		false, // Double
		false, // Class
		false, // String
		true,  // Field Ref
		true,  // Method Ref
		true,  // Interface Method Ref
		false, // Name And Type
	};

    /**
     * Constants to find the entry of the Name and Descriptor
     * in the Constant Pool for Field & Method & Code & Exceptions entry.
     */
    private final static Utf8Value
        CODE_NAME = new Utf8Value("Code"),
        EXCEPTIONS_NAME = new Utf8Value("Exceptions"),
        LOCAL_VARIABLE_TABLE_NAME = new Utf8Value("LocalVariableTable"),
        LINE_NUMBER_TABLE_NAME = new Utf8Value("LineNumberTable"),
        CONSTANT_VALUE_NAME = new Utf8Value("ConstantValue"),
        INIT_NAME = new Utf8Value("<init>"),
        ENHANCER_NAME = new Utf8Value("com.fenvedex.enhancer.Enhancer");

    /** The index of the first Entry in the table */
    private int firstEntry;

    /** Next unused index in the table */
    private int count;

    /** Type Tags of the Constant Pool entries */
    private int[] tags;

    /** Data Array of the Constant Pool entries */
    private int[] data1;

    /** Data Array of the Constant Pool entries */
    private int[] data2;

    /** Next index of the same hash slot for the Pool entries */
    private int[] chainNext;

    /**
     * The result of the resolve operation of entries.
     * Classes, methods, fields and so on.
     */
    private Object[] resolved;

    /** The Values of the UTF8 constant pool entires */
    private Utf8Value[] utf8Cache; // [i] = value

    /** The hash codes of the UTF8 constant pool entires */
    private int[] utf8Lengths; // [i] = hash

    /**
     * The Constant Pool Hash Table top level to find the top
     * entry of the same hash;
     */
    private int[] buckets;

    /** The index in the pool of the 'Code' UTF8 Entry */
    private int codeNameIndex;

    /** The index in the pool of the 'Exceptions' UTF8 Entry */
    private int exceptionsNameIndex;

    /** The index in the pool of the 'LocalVariableTable' UTF8 Entry */
    private int localVarNameIndex;
    
    /** The index in the pool of the 'LineNumberTable' UTF8 Entry */
    private int lineNumberNameIndex;
    
    /** The index in the pool of the 'ConstantValue' UTF8 Entry */
    private int constantValueNameIndex;
    
    /** The index in the pool of the 'init' UTF8 Entry */
    private int initNameIndex;
    
    /** The index in the pool of the 'com.fenvedex.enhancer.Enhancer' UTF8 Entry */
    private int enhancerNameIndex;
    
    /** Cache of last search for Class Name entry */
    private Utf8Value lastUtf8;
    
    /** Cache of last search for Class Name entry */
    private int lastUtf8Index;
    
    /**
     * Constructor
     */
    public ConstantPool() {
        
        // A new pool has no loaded bytes to copy, so marking it dirty makes write() emit every
        // entry from index 1.
        markDirty(); // to be written back
        
        // Initial room for 256 slots; grow() adds 512 more whenever an add would overflow.
        final int size = 256;
        tags = new int[size];
        data1 = new int[size];
        data2 = new int[size];
        chainNext = new int[size];
        utf8Cache = new Utf8Value[size];
        utf8Lengths = new int[size];
        resolved = new Object[size];
        // 997 buckets, the same count computeHashes() uses. The bucket table is never resized, so
        // chains just lengthen as entries are added.
        buckets = new int[997];
        // Slot 0 is never used: 0 ends every hash chain and means "not found", so the first real
        // entry is at index 1.
        count = 1;
    }

    /**
     * Reads Constant Pool data from the specified ByteReader.
     */
    public ConstantPool(ByteReader reader) throws IOException {
        super.read(reader);
    }
    
    /**
     * Read constant pool data including count.  Needed as constant pool is different
     * from other AttributeBases.
     * 
     * @see com.fenvedex.classfile.AttributeBase#readInfo(com.fenvedex.classfile.ByteReader)
     */
    public void readInfo(ByteReader reader) throws IOException {
        
        // read number of entries
        int count = reader.readUnsignedShort();
        
        // The stored count includes the unused slot 0, so valid indices run from 1 to count - 1
        // and the arrays need exactly count slots.
        int[] tags = new int[count];
        int[] data1 = new int[count];
        int[] data2 = new int[count];
        
        int pos = 1; // index 0 not used
        
        int[] tagSlotCount = ConstantPool.tagSlotCount;
        
        // Parses in place from the reader's buffer; data1 keeps byte offsets into it until
        // computeHashes() decodes them.
        byte[] bytes = reader.data;
        int end = reader.pos;
        
        while (pos < count) {
            
            byte tag = bytes[end++];
            
            tags[pos] = tag; // safe cast from byte to int
            // For most tags data1 first holds the offset of the bytes just after the tag.
            data1[pos] = end; // data offset
            
            // type 1 is StringUTF8
            if (tag == 1) {
                // Utf8 entries keep data1 at the big-endian u2 length, so the text starts at data1
                // + 2. Example: bytes 01 00 04 'C' 'o' 'd' 'e' give tag 1 and data2 = 4, and end
                // moves 6 bytes past the tag.
                int len = ((bytes[end++] & 0xFF) << 8) + (bytes[end++] & 0xFF);
                data2[pos] = len; // Utf8Value data length
                end += len; // skip data
                pos++;
            } else if (tag == 7) { // type 7 is Class ref
                // Class entries are decoded here, so data1 becomes the name index rather than an
                // offset; computeHashes() therefore does not decode them again.
                data1[pos] = ((bytes[end++] & 0xFF) << 8) + (bytes[end++] & 0xFF); // nameIndex
                pos++;
            } else if (tag >= tagDataSize.length) {
                // Tags from 15 on (method handles, invokedynamic) come with lambdas and later
                // class files; the tables above stop at Name And Type.
                throw ErrorMgr.newUserException("Unsupported constant pool tag " + tag
                    + " (method handle or invokedynamic, e.g. from a lambda);"
                    + " compile with --release 8 and without lambdas");
            } else {
                // all others
                end += tagDataSize[tag]; // find next record offset for dataSize[typeCode]
                // Long and Double take two slots. The second keeps tag 0 (TAG_UNUSED) from array
                // initialization and is skipped later.
                pos += tagSlotCount[tag];
            }
        }
        this.count  = count;
        // firstEntry = count means a clean write copies the loaded bytes and serializes only
        // entries added after loading.
        this.firstEntry = count;
        this.tags = tags;
        this.data1 = data1;
        this.data2 = data2;
        // Leave the reader just past the pool for the next section.
        reader.pos = end;
        // Hash chains, buckets and resolved are not set here; computeHashes() must run before any
        // find, add or resolve call.
        utf8Cache = new Utf8Value[tags.length];
        utf8Lengths = new int[tags.length];
    }
    
    /**
     * Decodes every loaded entry in place and builds the hash table. It must run exactly once
     * after readInfo(), because a second run would treat the decoded values in data1/data2 as byte
     * offsets.
     */
    public void computeHashes() {
         
        final byte[] data = this.data;
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;

        // initialze arrays
        int[] chainNext = new int[tags.length];
        int[] buckets = new int[997];
        int entryCount = buckets.length;
        
        // loop after all entries to insert them to the hash table
        for (int i = this.count; --i > 0; ) { // down to one not used entry #0
            
            // Walking down from the top and inserting at each chain head leaves every chain in
            // ascending index order, so lookups find the lowest duplicate first.
            int entry, hash;
            
            // switch on tag
            switch (tags[i]) {
                case TAG_UTF8: {
                    // data1 = offset, data2 = length
                    hash = Utf8Value.hashOf(data, data1[i] + 2, data2[i]);
                    // utf8Lengths holds the hash, not a length. It must equal Utf8Value.hashOf()
                    // so that addUtf8() and findUtf8(), which use value.hashCode(), search the
                    // same bucket.
                    utf8Lengths[i] = hash;
                    break;
                }
                case TAG_INTEGER:
                case TAG_FLOAT: {
                    // data1 = data1[index]
                    // data2 not used
                    data1[i] = readInt(data, data1[i]);
                    // Matches addEntry()'s formula 997 * value1 + 37 * value2 + tag with value2 =
                    // 0, as addInteger() passes. data2 stays 0 here, so the equality check in
                    // addEntry() also matches.
                    hash = (997 * data1[i]) + tags[i];
                    break;
                }
                case TAG_LONG:
                case TAG_DOUBLE: {
                    // data1 = most significant int
                    // data2 = least significant int
                    entry = data1[i];
                    // High word in data1 and low word in data2, the same split addLong() makes.
                    // Example: 0x0000000100000002L gives data1 = 1 and data2 = 2.
                    data1[i] = readInt(data, entry);
                    data2[i] = readInt(data, entry + 4);
                    hash = (997 * data1[i]) + (37 * data2[i]) + tags[i];
                    break;
                }
                case TAG_STRING: {
                    entry = data1[i];
                    // Decode the u2 Utf8 index, then fall through into the Class case to hash it;
                    // the missing break is needed for that.
                    data1[i] = ((data[entry++] & 0xFF) << 8) + (data[entry] & 0xFF);
                }
                case TAG_CLASS: {
                    // data1 = data1[index]
                    hash = (997 * data1[i]) + tags[i];
                    break;
                }
                case TAG_FIELDREF:
                case TAG_METHODREF:
                case TAG_INTERFACE_METHODREF:
                case TAG_NAME_AND_TYPE: {
                    // data1 = constantPool index 1 (Class)
                    // data2 = constantPool index 2 (NameAndType/NameAndDescriptor)
                    entry = data1[i];
                    // Two big-endian u2 indices: the class or name first, then the NameAndType or
                    // descriptor.
                    data1[i] = ((data[entry++] & 0xFF) << 8) + (data[entry++] & 0xFF);
                    data2[i] = ((data[entry++] & 0xFF) << 8) + (data[entry++] & 0xFF);
                    hash = (997 * data1[i]) + (37 * data2[i]) + tags[i];
                    break;
                }
                
                case TAG_UNUSED:
                    // Second slot of a Long or Double: no data and no hash entry.
                    continue;
    
                default:
                    throw ErrorMgr.newInternalException("Bad class file format.");
            }
            // insert into the bucket slot at the beginning
            hash &= 0x7FFFFFFF; // make positive
            // The sign bit is cleared first so the bucket is never negative. Example: hash 2000
            // gives bucket 2000 - 2 * 997 = 6.
            int bucket = hash % entryCount; // find the top bucket of the element
            entry = buckets[bucket]; // contains the prev entry
            // Insert at the chain head; the old head, or 0 for an empty bucket, becomes the next
            // link.
            chainNext[i] = entry;
            buckets[bucket] = i;
        }
        
        this.buckets = buckets;
        this.chainNext = chainNext;
        // Every resolved value starts as null.
        resolved = new Object[tags.length];
    }
    
    /**
     * Read int from byte stream.  No bound check done.  Caller guarantees valid
     * bytes.
     */
    public static int readInt(byte[] data, int offset) {
        // Big-endian. The first byte is left signed because its sign ends up in bit 31 anyway.
        // Example: FF FF FF FE gives -2.
        return (((((data[offset++] << 8) + (data[offset++] & 0xFF)) << 8)
                    + (data[offset++] & 0xFF)) << 8) + (data[offset] & 0xFF);
    }

    /**
     * Writes the Constant Pool to the specified DataOutputStream.
     */
    public void write(DataOutputStream out) throws IOException {
        
        // local vars for faster search
        int[] tags = this.tags;
        int[] data1 = this.data1;
        int[] data2 = this.data2;
        Utf8Value[] utf8Cache = this.utf8Cache;

        int entryCount = count;
        // The written count includes slot 0, the same value readInfo() reads.
        out.writeShort(entryCount);
        // A clean pool copies its loaded entries byte for byte and serializes only the entries
        // from firstEntry on, which were added since loading.
        if (!dirty) {
            // write original data
            out.write(data, offset + 2, length - 2);
        } else {
            // first entry #0 not saved
            firstEntry = 1;
        }
        for (int i = firstEntry, next; i < entryCount; i++) {
            next = tags[i];
            // tag value
            out.writeByte((byte)tags[i]);
            switch (next) {
                case TAG_UTF8: {
                    Utf8Value value = utf8Cache[i];
                    // Utf8 layout: a u2 byte length, then the bytes.
                    out.writeShort(value.size());
                    value.writeTo(out);
                    break;
                }
                case TAG_FLOAT:
                case TAG_INTEGER: {
                    out.writeInt(data1[i]); // same index for 32 bits
                    break;
                }
                case TAG_LONG:
                case TAG_DOUBLE: {
                    out.writeInt(data1[i]);
                    out.writeInt(data2[i]);
                    // Skip the second slot of the Long or Double; nothing is written for it.
                    i++; // one more index
                    break;
                }
                case TAG_CLASS:
                case TAG_STRING: {
                    out.writeShort(data1[i]);
                    break;
                }
                case TAG_FIELDREF:
                case TAG_INTERFACE_METHODREF:
                case TAG_METHODREF:
                case TAG_NAME_AND_TYPE: {
                    out.writeShort(data1[i]);
                    out.writeShort(data2[i]);
                    break;
                }
                default: {
                    throw ErrorMgr.newInternalException("Bad class file format.");
                }
            }
        }
    }

    /**
     * Returns the number of entries at the Constant Pool
     */
    public final int size() {
        return count;
    }

    /**
     * Retrieves the Utf8Value object stored at the specified index.
     *
     * @param index The index of the constant pool entry.
     * @return The Utf8Value object at the given index.
     */
    public Utf8Value utf8At(int index) {
        // Loaded Utf8 entries are built lazily as views over the pool bytes, reusing the hash from
        // computeHashes(). The text starts 2 bytes past data1, after the length. Entries from
        // addUtf8() are already in the cache.
        Utf8Value value = utf8Cache[index];
        return value != null ? value
                             : (utf8Cache[index] = new Utf8Value(data, data1[index] + 2, data2[index], utf8Lengths[index]));
    }

    /**
     * Returns the Utf8Value object stored in constant pool entry
     * <u><i>data1[index]</i></u>
     * of the Constant Pool.
     * The entry at index <i>data1[index]</i> is a (Utf8 name) entry.
     *
     * @param index Index of the Constant Pool entry whose first data word
     *              is the index of a Utf8 name entry.
     * @return      The Utf8Value object at the given index.
     */
    public Utf8Value nameAt(int index) {
        return utf8At(data1[index]);
    }

    /**
     * Returns the Utf8Value object stored in constant pool entry
     * <u><i>data1[data1[index]]</i></u>
     * of the Constant Pool.
     * The entry at index <i>index</i> is (Class, NameAndType) pair.
     * The entry at index <i>data1[index]</i> is a (Class ref) entry.
     * The entry <i>data1[data1[index]]</i> is a (Utf8 class name) entry.
     *
     * @param index Index of the Constant Pool entry that contains
     *              a pair of indices to a Class entry and Name entry.
     * @return      The Utf8Value object at the given index.
     */
    public Utf8Value classNameAt(int index) {
        return nameAt(data1[index]);
    }

    /**
     * Returns the Utf8Value object stored in constant pool entry
     * <u><i>data2[index]</i></u>
     * of the Constant Pool.
     * The entry at index <i>index</i> is (Class, NameAndType) pair.
     * The entry at index <i>data2[index]</i> is a (NameAndType) entry.
     * Then entry <i>data2[data2[index]]</i> is the Descriptor entry
     *
     * @param index Index of the Constant Pool entry that contains the wanted
     *              descriptor entry index
     * @return The Utf8Value object at the given index.
     */
    public Utf8Value descriptorAt(int index) {
        return utf8At(data2[data2[index]]);
    }

    /**
     * Returns the Utf8Value object stored in constant pool entry
     * <u><i>data1[data2[index]]</i></u>
     * of the Constant Pool.
     * The entry at index <i>index</i> is (Class, NameAndType) pair.
     * The entry at index <i>data2[index]</i> is a (NameAndType) entry.
     * The entry <i>data1[data2[index]]</i> is a (Utf8 name) entry.
     *
     * @param index Index of the Constant Pool entry that contains the wanted
                    NameAndType entry index
     * @return The Utf8Value object at the given index.
     */
    public Utf8Value nameAndTypeUtf8At(int index) {
        return utf8At(data1[data2[index]]);
    }

    /**
     * Adds an entry to the Constant Pool and returns its index.
     *
     * @param tag The entry type tag.
     * @param value1 The first data word.
     * @param value2 The second data word.
     * @return The index of the entry.
     */
    public int addEntry(int tag, int value1, int value2) {

        // get (find) the hash top bucket
        final int hashValue = 997 * value1 + 37 * value2 + tag;
        // Same formula as computeHashes(), so a value that was already loaded is found rather than
        // added twice. The sign bit is cleared before the modulo to keep the bucket non-negative.
        final int first = (hashValue & 0x7FFFFFFF) % buckets.length;
        
        int prev, next;
        
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;
        
        // Adding an equal entry returns the existing index and adds nothing.
        for (prev = buckets[first]; (next = prev) != 0; prev = chainNext[prev]) {
            if (tags[next] == tag && data1[next] == value1 && data2[next] == value2) {
                return next;
            }
        }

        // The new entry takes the first free slot.
        prev = count; // next entry to be inserted
        
        // Long and Double reserve two slots and the second keeps tag 0. Example: with count 10,
        // adding a Long returns 10 and sets count to 12.
        count += tagSlotCount[tag];
        if (count > tags.length) {
            // One grow() of 512 slots covers a step of at most two.
            grow();  // required length > pool length
        }
        // the arrays may have been replaced by grow()
        this.tags[prev] = tag;
        this.data1[prev] = value1;
        this.data2[prev] = value2;
        
        // insert into the bucket slot at the beginning
        chainNext[prev] = buckets[first]; 
        buckets[first] = prev; // contains the prev entry
        
        return prev;
    }
    
    /**
     * Adds a Utf8Value entry to the Constant Pool and returns its index.
     *
     * @param value The Utf8Value of the entry.
     * @return The index of the entry.
     */
    public int addUtf8(Utf8Value value) {

        final int[] tags = this.tags;

        // get (find) the hash top bucket
        final int first = (value.hashCode() & 0x7FFFFFFF) % buckets.length;

        for (int i = buckets[first]; i != 0; i = chainNext[i]) {
            // Compares content, so a value equal to a loaded entry returns that entry's index.
            if (tags[i] == TAG_UTF8 && utf8At(i).equals(value)) {
                return i;
            }
        }

        // Utf8 takes one slot; the returned index is the old count.
        int entryCount = count++;

        if (entryCount >= tags.length) {
            grow(); // required size (entries.length) > pool length
        }
        // the tags array may have been replaced by grow()
        this.tags[entryCount] = TAG_UTF8;
        // The value object itself is stored, not copied, so changing it later with reset() changes
        // this entry. data1 and data2 are not set because utf8At() returns the cached value.
        utf8Cache[entryCount] = value;
        
        // insert into the bucket slot at the beginning
        chainNext[entryCount] = buckets[first];
        buckets[first] = entryCount; // contains the prev entry
        
        return entryCount;
    }

    /**
     * Adds an Integer value to the Constant Pool and returns its index.
     *
     * @param value The int value.
     * @return The index of the entry.
     */
    public int addInteger(int value) {
        return addEntry(TAG_INTEGER, value, /*unused*/0);
    }

    /**
     * Adds a Long value to the Constant Pool and returns its index.
     *
     * @param value The long value.
     * @return The index of the entry.
     */
    public int addLong(long value) {
        // High 32 bits go in value1 and low 32 bits in value2, and write() emits them in that
        // order.
        return addEntry(TAG_LONG, (int)(value >>> 32), (int)value);
    }

    /**
     * Adds a String value to the Constant Pool and returns its index.
     *
     * @param value The string value of the entry.
     * @return The index of the entry.
     */
    public int addString(Utf8Value value) {
        // The Utf8 text is added first so the String entry can refer to its index.
        return addEntry(TAG_STRING, addUtf8(value), /*unused*/0);
    }

    /**
     * Adds a class reference to the Constant Pool and returns its index.
     *
     * @param className The name of the class referenced.
     * @return The index of the entry.
     */
    public int addClassRef(Utf8Value className) {
    
        // Identity check, not equals(). It only skips work when the same object is passed twice in
        // a row; addEntry() would deduplicate anyway.
        if (className == lastUtf8) {
            return lastUtf8Index;
        }
    
        lastUtf8 = className;
        return lastUtf8Index = addEntry(TAG_CLASS, addUtf8(className), /*unused*/0);
    }

    /**
     * Adds a member (field or method) reference to the Constant Pool
     * and returns its index.
     *
     * @param TAG_XXXREF  The member reference tag code.
     * @param className   The name of the class containing the member.
     * @param nameValue   The name of the referenced member.
     * @param descriptor  The descriptor of the referenced member.
     * @return The index of the entry.
     */
    public int addMemberRef(int TAG_XXXREF,
                            Utf8Value className,
                            Utf8Value nameValue,
                            Utf8Value descriptor) {
    
        // Each helper reuses an existing equal entry, so calling this again with equal arguments
        // adds nothing and returns the same index.
        int name = addUtf8(nameValue);
    
        int nameAndType = addEntry(TAG_NAME_AND_TYPE, name, addUtf8(descriptor));
        return addEntry(TAG_XXXREF, addClassRef(className), nameAndType);
    }

    /**
     * Adds a field reference to the Constant Pool and returns its index.
     */
    public int addFieldRef(Utf8Value className,
                           Utf8Value nameValue,
                           Utf8Value descriptor) {
        return addMemberRef(TAG_FIELDREF, className, nameValue, descriptor);
    }

    /**
     * Adds a method reference to the Constant Pool and returns its index.
     */
    public int addMethodRef(Utf8Value className,
                            Utf8Value nameValue,
                            Utf8Value descriptor) {
        return addMemberRef(TAG_METHODREF, className, nameValue, descriptor);
    }

    /**
     * Adds an interface method reference to the Constant Pool
     * and returns its index.
     */
    public int addInterfaceMethodRef(Utf8Value className,
                                     Utf8Value nameValue,
                                     Utf8Value descriptor) {
        return addMemberRef(TAG_INTERFACE_METHODREF, className, nameValue, descriptor);
    }

    /**
     * Find a string constant pool entry at the constant pool
     * @param value the string value to find
     * @return Index of an entry that contains the specified string value. Return 0 if not found
     */
    int findUtf8(final Utf8Value value) {
    
    	// get (find) the hash top bucket
    	final int first = (value.hashCode() & 0x7FFFFFFF) % buckets.length;
    	
    	int i, prev;
    	for (prev = buckets[first]; (i = prev) != 0; prev = chainNext[prev]) {
    		if (tags[i] == TAG_UTF8 && utf8At(i).equals(value)) {
    	    	return i;
    	    }
    	}
    	// The loop only ends with i at 0, so 0 means not found.
    	return i;
    }

    /** Find Code Attribute Constant Pool Index, or 0 if Not found.
     * @return The index of the entry in the Constant pool
     */
    int findCodeUtf8() {
        // A found index is cached, but 0 is not, so the search repeats until the name exists. The
        // add method below shares this field, so a later add is seen here too.
        if (codeNameIndex <= 0) {
        	codeNameIndex = findUtf8(CODE_NAME);
        }
        return codeNameIndex;
    }

    /** Find Code Attribute Constant Pool Index, or creates a new entry if Not found.
     * @return The index of the entry in the Constant pool
     */
    int addCodeUtf8() {
        if (codeNameIndex <= 0) {
        	codeNameIndex = addUtf8(CODE_NAME);
        }
        return codeNameIndex;
    }

    /** Find Exceptions Attribute Constant Pool Index, or 0 if Not found.
     * @return The index of the entry in the Constant pool
     */
    int findExceptionsUtf8() {
        if (exceptionsNameIndex <= 0) {
        	exceptionsNameIndex = findUtf8(EXCEPTIONS_NAME);
        }
        return exceptionsNameIndex;
    }

    /** Find Exceptions Code Attribute Constant Pool Index, or creates a new entry if Not found.
     * @return The index of the entry in the Constant pool
     */
    int addExceptionsUtf8() {
        if (exceptionsNameIndex <= 0) {
        	exceptionsNameIndex = addUtf8(EXCEPTIONS_NAME);
        }
        return exceptionsNameIndex;
    }

    /** Find LineNumberTable Code Attribute Constant Pool Index, or 0 if Not found.
     * @return The index of the entry in the Constant pool
     */
    int findLineNumberUtf8() {
        if (lineNumberNameIndex <= 0) {
        	lineNumberNameIndex = findUtf8(LINE_NUMBER_TABLE_NAME);
        }
        return lineNumberNameIndex;
    }

    /** Find ConstantValue Code Attribute Constant Pool Index, or creates a new entry if Not found.
     * @return The index of the entry in the Constant pool
     */
    int addConstantValueUtf8() {
        if (constantValueNameIndex <= 0) {
        	constantValueNameIndex = addUtf8(CONSTANT_VALUE_NAME);
        }
        return constantValueNameIndex;
    }

    /**
     * Find LocalVariableTable Code Attribute Constant Pool Index, or 0 if Not found.
     *
     * @return The index of the entry in the Constant pool.
    */
    int findLocalVariableUtf8() {
        if (localVarNameIndex <= 0) {
        	localVarNameIndex = findUtf8(LOCAL_VARIABLE_TABLE_NAME);
        }
        return localVarNameIndex;
    }

    /**
     * Find "<init>" Method Constant Pool Index, or 0 if Not found.
     * @return The index of the entry in the Constant pool
    */
    int findInitUtf8() {
        if (initNameIndex <= 0) {
        	initNameIndex = findUtf8(INIT_NAME);
        }
        return initNameIndex;
    }

    /**
     * Find "Enhancer" Constant Pool Index, or return 0 if not found.
     *
     * @return The index of the entry in the Constant pool
    */
    int findEnhancerUtf8() {
        if (enhancerNameIndex <= 0) {
        	enhancerNameIndex = findUtf8(ENHANCER_NAME);
        }
        return enhancerNameIndex;
    }

    /**
     * Find "Enhancer" Constant Pool Index, or creates a new entry.
     *
     * @return The index of the entry in the Constant pool
    */
    int addEnhancerUtf8() {
        if (enhancerNameIndex <= 0) {
        	enhancerNameIndex = addUtf8(ENHANCER_NAME);
        }
        return enhancerNameIndex;
    }

    /**
     * Called to resolve referenced classes.
     *
     * @param resolver The ReferenceResolver to use.
     */
    public void resolveClasses(ReferenceResolver resolver) {
        
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
    	final Object[] resolved = this.resolved;
    	
        int i;
        // Array class names (starting with '[') are not resolved and keep a null result. This must
        // run before resolveMembers(), which reads the resolved owner class of each field.
        for (i = count; --i > 0; ) { // skip i = 0 - not used entry
            Utf8Value value;
            if (tags[i] == TAG_CLASS && (value = utf8At(data1[i])).charAt(0) != '[') {
                resolved[i] = resolver.resolveClass(value);
            }
        }
    }

    /**
     * Called to resolve referenced fields and methods.
     *
     * @param resolver The ReferenceResolver to use.
     */
    public void resolveMembers(ReferenceResolver resolver) {
        
        final int[] tags = this.tags;
        final int[] data1 = this.data1;
        final int[] data2 = this.data2;
        final Object[] resolved = this.resolved;

        int i, next, nameAndType;
        for (i = count; --i > 0; ) {
    		switch (next = tags[i]) {
                case TAG_FIELDREF: {
    			    // The owner is the result of resolveClasses() for the Class entry; when it is
    			    // null the field stays unresolved.
    			    Object owner = resolved[data1[i]];
    			    nameAndType = data2[i];
    			    if (owner != null) {
                    	resolved[i] = resolver.resolveField(owner,
    				                            utf8At(data1[data1[i]]),
    				                            utf8At(data1[nameAndType]), // name from the nameAndType
    				                            utf8At(data2[nameAndType]));
    			    }
                    break;
                }
                case TAG_METHODREF:
                case TAG_INTERFACE_METHODREF: {
    			    nameAndType = data2[i];
                    // Methods are resolved by class name even when the Class entry was not
                    // resolved. The name takes two hops: member entry to Class entry to Utf8
                    // entry.
                    resolved[i] = resolver.resolveMethod(utf8At(data1[data1[i]]), // class name
                                            utf8At(data1[nameAndType]), // name from the nameAndType
                                            utf8At(data2[nameAndType])); // descriptor
                    break;
                }
            }
        }
    }

    /**
     * Returns the resolved value at the specified constant pool index.
     *
     * @param index The constant pool index.
     * @return The resolved value.  Returns null if the value wasn't resolved.
     */
    public Object getResolved(int index) {
        return resolved[index];
    }

    /**
     * Increases the pool and other internal structures sizes
     */
    private void grow() {
        
    	// current size
        int size = tags.length;

        // new size
        size += 512;
        // Indices never move, so buckets and chainNext stay valid without rehashing. Example: 256
        // slots grow to 768, then to 1280.
        tags = copyOf(tags, size);
        data1 = copyOf(data1, size);
        data2 = copyOf(data2, size);
        chainNext = copyOf(chainNext, size);
        utf8Lengths = copyOf(utf8Lengths, size);

        Utf8Value[] utf8Cache = new Utf8Value[size];
        System.arraycopy(this.utf8Cache, 0, utf8Cache, 0, this.utf8Cache.length);
        this.utf8Cache = utf8Cache;

        Object[] resolved = new Object[size];
        System.arraycopy(this.resolved, 0, resolved, 0, this.resolved.length);
        this.resolved = resolved;
    }

    /** Create a copy of an integer array with a bigger new size
     * @param source The source integer array that its values should be copied first
     * @param size The new size of the returning array. It should be greater than the input array size
     * @return new integer array
     */
    private static int[] copyOf(final int[] source, final int size) {
    
    	int[] newArray = new int[size];
        // size must be at least source.length, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(source, 0, newArray, 0, source.length);
        return newArray;
    }
}
