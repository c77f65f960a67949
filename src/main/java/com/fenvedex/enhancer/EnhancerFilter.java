/*
 * Answers the resolution callbacks made while the constant pool is resolved during enhancement,
 * and classifies field and parameter types. A type cache drives isSupportedType and
 * isPrimitiveWrapper; the constructor seeds it with primitive-like and collection descriptors, and
 * user classes are added as they are found. resolveClass, resolveField and resolveMethod map
 * references to ClassEnhancer, FieldInfo, marker keys or StackLayout objects, or to null when a
 * reference needs no handling. When skipUtilTypes is set, java.util class names and the general
 * mutator names are not loaded, so only the Collections method names mark calls as mutating.
 */
package com.fenvedex.enhancer;

import com.fenvedex.classfile.ReferenceResolver;
import com.fenvedex.classfile.Utf8Value;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.metadata.ClassMetadata;
import com.fenvedex.metadata.MetadataRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for resolving symbolic references from the 
 * byte-code of a given persistent class. Specifically, this filter collect 
 * information about the mutation methods and collection classes used by the 
 * class during enhancement.
 */
final class EnhancerFilter implements ReferenceResolver, EnhancerConstants, ClassFormatMessages {

	//<editor-fold defaultstate="collapsed" desc="Constants">
	private final String[] primitiveWrapperDescs = {
		"Ljava/lang/Boolean;",
		"Ljava/lang/Byte;",
		"Ljava/lang/Short;",
		"Ljava/lang/Integer;",
		"Ljava/lang/Long;",
		"Ljava/lang/Character;",
		"Ljava/lang/Float;",
		"Ljava/lang/Double;",
		"Ljava/lang/Number;",
		"Ljava/lang/String;",
		"Ljava/util/Locale;",
		"Ljava/math/BigDecimal;",
		"Ljava/math/BigInteger;",
		"Ljava/util/Date;",
		"B",
		"C",
		"D",
		"F",
		"I",
		"J",
		"S",
		"Z"
	};
	
	private final String[] collectionDescs = {
		"Ljava/util/ArrayList;",
		"Ljava/util/LinkedList;",
		"Ljava/util/HashMap;",
		"Ljava/util/TreeMap;",
		"Ljava/util/Map;",
		"Ljava/util/HashSet;",
		"Ljava/util/TreeSet;",
		"Ljava/util/Set;",
		"Ljava/util/Vector;",
		"Ljava/util/Hashtable;",
		"Ljava/util/Collection;",
		"Ljava/util/List;"
	};
	
	private final String[] javaUtilClassNames = {
		"Collection",
		"List",
		"Map",
		"Set",
		"SortedMap",
		"SortedSet",
		"AbstractCollection",
		"AbstractList",
		"AbstractMap",
		"AbstractSet",
		"AbstractSequentialList",
		"Date",
		"ArrayList",
		"LinkedList",
		"Vector",
		"HashMap",
		"TreeMap",
		"Hashtable",
		"Dictionary",
		"HashSet",
		"TreeSet",
		"Iterator",
		"ListIterator",
		"IdentityHashMap",
		"LinkedHashSet"
	};
	
	/**
	 * A call to a method with one of these names is marked flagged in resolveMethod. They
	 * are added only when skipUtilTypes is false.
	 */
	private final String[] mutatorMethodNames = {
		"add", "addAll", "addFirst", "addLast", "addElement",
		"remove", "removeAll", "removeFirst", "removeLast",
		"removeRange", "removeElement", "removeElementAt", "removeAllElements",
		"clear", "pop", "push",
		"put", "putAll",
		"set", "setElementAt", "setSize",
		"setTime", "setField", "setYear", "setMonth", "setDate", "setHours",
		"setMinutes", "setSeconds"
	};
	
	private final String[] collectionsMethodNames = {
		"copy",
		"fill",
		"reverse",
		"shuffle",
		"sort",	
		"fill",	
		"swap",
		"rotate",
		"replaceAll",
	};	
	// </editor-fold>
	
	
	private Enhancer enhancer;
	private ClassPathLoader classRegistry;
	private MetadataRegistry persistenceFactory;

	// This maps is used to cache information about common types.
	private HashMap typeCache = new HashMap(101, 0.5f); // Value is either marker or null.
	private final Object primitiveMarker = new Object();
	private final Object collectionMarker = new Object();

	/**
	 * Comes from Enhancer's preferCache flag.
	 */
	private boolean skipUtilTypes; // If set, ignore java.util types.
	// Sets of class and method names.
	private HashSet utilClassNames = new HashSet(101, 0.5f);
	/**
	 * Always holds the collectionsMethodNames; holds the mutatorMethodNames only when
	 * skipUtilTypes is false.
	 */
	private HashSet mutatorNames = new HashSet(101, 0.5f);
	// Scratch fields.
	private Utf8Value scratchName = new Utf8Value(""); // Used as temporary UTF8 name.

	//<editor-fold defaultstate="collapsed" desc="Initiliazation Helpers">
	
	public EnhancerFilter(Enhancer enhancer, boolean legacy) {
		this.enhancer = enhancer;
		this.classRegistry = this.enhancer.getClassRegistry();
		this.persistenceFactory = this.enhancer.getPersistenceFactory();
		this.skipUtilTypes = legacy;
		for (int i = primitiveWrapperDescs.length; i-- > 0;) {
			typeCache.put(new Utf8Value(primitiveWrapperDescs[i]), primitiveMarker);
		}
		for (int i = collectionDescs.length; i-- > 0;) {
			typeCache.put(new Utf8Value(collectionDescs[i]), collectionMarker);
		}
		if (!this.skipUtilTypes) {
			for (int i = javaUtilClassNames.length; i-- > 0;) {
				utilClassNames.add(new Utf8Value("java/util/".concat(javaUtilClassNames[i])));
			}
			addMutatorNames(mutatorMethodNames);
		}
		addMutatorNames(collectionsMethodNames);
	}

	private void addMutatorNames(String[] value) {
		for (int i = value.length; i-- > 0;) {
			this.mutatorNames.add(new Utf8Value(value[i]));
		}
	}
	// </editor-fold>
	boolean isSupportedType(Utf8Value type) { // Is the type supported?
		// Leading '[' characters are counted as dimensions and stripped. Example: "[[I" gives dims
		// 2 and "I", a primitiveMarker, so true. "[Ljava/util/List;" is a collectionMarker with
		// dims 1, so false.
		int dims = 0;
		while (type.charAt(dims) == '[') {
			++dims;
		}
		if (dims > 0) {
			type = type.substringFrom(dims);
		}
		Object o = typeCache.get(type);
		// An uncached descriptor outside JAVA_DESC_PREFIX is stripped of its leading 'L' and
		// trailing ';'. If the registry resolves that name, the descriptor is cached as a
		// collection and counts only when it is not an array; otherwise the result is false.
		if (o == null) { // Direct reference to a user class?
			if (!type.startsWith(JAVA_DESC_PREFIX)) {
				Utf8Value internalName = type.substring(1, type.size() - 1);
				if (classRegistry.resolveClassInfo(internalName, true) != null) {
					typeCache.put(type, collectionMarker);
					return dims == 0;
				}
			}
		}
		return (o == primitiveMarker) || (dims == 0 && o != null);
	}

	boolean isPrimitiveWrapper(Utf8Value type) {
		return typeCache.get(type) == primitiveMarker;
	}

	//<editor-fold defaultstate="collapsed" desc="ReferenceResolver Methods">
	public Object resolveClass(Utf8Value name) {
		ClassEnhancer ce;
		// Names under JAVA_PREFIX or JAVAX_PREFIX return null. Cached entries are returned only
		// when persistence-capable, and uncached names are left to the registry.
		if (name.startsWith(JAVA_PREFIX) || name.startsWith(JAVAX_PREFIX)) {
			return null;
		}
		if ((ce = classRegistry.getCachedEntry(name)) == null) {
			return classRegistry.resolveClassInfo(name, false);
		}
		return ce.isPersistenceCapable() ? ce : null;
	}

	public Object resolveField(Object persistenceObj, Utf8Value type, Utf8Value name, Utf8Value descr) {
		// Searches the class and then each superEnhancer. A match in the persistent list returns
		// its FieldInfo, while a match in the non-persistent list returns null without checking
		// ancestors. This requires collectFields to have run on every class in the chain.
		// ClassMetadata owners get a fresh FieldInfo.
		if (persistenceObj instanceof ClassEnhancer) {
			ClassEnhancer ce = (ClassEnhancer)persistenceObj;
			for (; ce != null; ce = ce.getSuperEnhancer()) {
				List fields = ce.getPersistentFields();
				for (Iterator i = fields.iterator(); i.hasNext();) {
					FieldInfo fi = (FieldInfo)i.next();
					if (fi.getFieldName().equals(name)) {
						return fi;
					}
				}
				fields = ce.getNonPersistentFields();
				if (fields != null) {
					for (Iterator i = fields.iterator(); i.hasNext();) {
						FieldInfo fi = (FieldInfo)i.next();
						if (fi.getFieldName().equals(name)) {
							return null;
						}
					}
				}
			}
		} else if (persistenceObj instanceof ClassMetadata) {
			return new FieldInfo(type, name, descr);
		}
		return null;
	}

	public Object resolveMethod(Utf8Value declaringClass, Utf8Value name,
			Utf8Value desc) {
		// Constructors and methods declared by classes in the registry cache are ignored, and a
		// no-argument clone returning Object maps to "clone".
		if (name.equals(INIT_NAME)) {
			return null;
		}
		if (enhancer.getClassRegistry().getCachedEntry(declaringClass) != null) {
			return null; // User-defined method - ignore
		}
		if (name.equals(CLONE_NAME) && desc.equals(OBJECT_NO_ARG_DESC)) {
			return "clone";
		}
		if (!this.skipUtilTypes && declaringClass.startsWith(JAVA_UTIL_PREFIX)) {
			// For java.util methods returning a ListIterator, a descriptor like
			// "()Ljava/util/ListIterator;" has ')' at index 1 and maps to KEY_TWO, while
			// "(I)Ljava/util/ListIterator;" maps to KEY_THREE.
			if (desc.endsWith(ITERATOR_RETURN_DESC)) {
				return CodeRewriter2.KEY_ONE;
			} else if (desc.endsWith(LIST_ITERATOR_RETURN_DESC)) {
				return desc.charAt(1) == ')' ? CodeRewriter2.KEY_TWO
						: CodeRewriter2.KEY_THREE;
			}
		}
		// Mutator names flag the stack layout. Non-mutator calls declared on Iterator or
		// ListIterator return null.
		StackLayout result = StackLayout.fromDescriptor(this,
				isCollectionClass(declaringClass), desc);
		if (result != null) {
			if (mutatorNames.contains(name)) {
				result.markFlagged();
			} else {
				if (declaringClass.equals(ITERATOR_CLASS)
						|| declaringClass.equals(LIST_ITERATOR_CLASS)) {
					return null;
				}
			}
		}
		return result;
	}

	boolean isPersistentTypeAt(Utf8Value desc, int pos) {
		// pos points at the type character. Arrays always count; otherwise ++pos skips the 'L' and
		// the text up to ';', e.g. java/util/List, is checked against the util class names. With
		// skipUtilTypes set, non-array types give false.
		if (desc.charAt(pos) == '[') { // Array type?
			return true;
		}
		if (!this.skipUtilTypes) {
			int semi = desc.indexOf(';', ++pos);
			if (semi < 0) {
				ErrorMgr.newInternalException("Bad class file format.");
			}
			scratchName.reset(desc.bytes(), desc.offsetOf() + pos, semi - pos);
			return isCollectionClass(scratchName);
		}
		return false;
	}

	private boolean isCollectionClass(Utf8Value type) {
		// utilClassNames is filled only when skipUtilTypes is false, so with it set this is false
		// for every name.
		return type.startsWith(JAVA_PREFIX) && utilClassNames.contains(type);
	}
	//</editor-fold>
}
