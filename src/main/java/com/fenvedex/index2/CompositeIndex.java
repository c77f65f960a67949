package com.fenvedex.index2;

import com.fenvedex.index.IndexedClass;
import com.fenvedex.index.node.bulk.DenseNode;
import com.fenvedex.index.node.bulk.MarkedNode;
import com.fenvedex.index.node.bulk.NodeBase;
import com.fenvedex.io.PackedBuffer;
import com.fenvedex.io.SupportUtils;
import com.fenvedex.collections.IntHashTable;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.meta.accessor.PrimitiveType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * A composite index node consists of sub-indexes for the referenced object's fields.
 */
public class CompositeIndex extends IndexNode {

	private String typeName; // the indexed type name
	private HashMap children; // table of sub-indexes
	/**
	 * Chooses MarkedNode (true) or DenseNode (false) when indexRecord builds its per-version node.
	 */
	private boolean multiValued; // true for nested field nodes, false for top-level nodes

	/**
	 * Holds one NodeBase per type version id, built on first use by indexRecord.
	 */
	private IntHashTable cache = new IntHashTable(11, .5F);
	/**
	 * Set when countMatches finds something; clearCache recurses only while it is set.
	 */
	private boolean dirty;

	/**
	 * Returns null when no field of classMeta matched an entry of nested. Matched entries are
	 * removed from nested.
	 */
	public static CompositeIndex build(List nested, UserClassMeta classMeta, CompositeIndex parent, IndexedClass classNode) {
		HashMap children = buildChildren("", nested, classMeta, parent, classNode);
		if(!children.isEmpty()) {
			CompositeIndex node = new CompositeIndex(classNode);
			node.typeName = classMeta.getTypeName();
			node.children = children;
			node.multiValued = false; // assignment unneeded
			return node;
		}
		else
			return null;
	}

	static CompositeIndex buildNested(String path, String fieldName, String typeName, boolean isTarget, List nested, IndexNode parent, IndexedClass classNode) {
		// isTarget means a path named this object-typed field itself; that only triggers a
		// warning, and nested paths are still built.
		if(isTarget)
			System.err.println("Warning: Invalid index path '" + path + "' in class '" + classNode.getName() + "'");

		if(nested == null || nested.isEmpty())
			return null;

		ObjectType fieldClassMeta = classNode.getIndex().getStorage().getHandleForName(typeName, true);
		if(!(fieldClassMeta instanceof UserClassMeta)) { // unsupported type
			System.err.println("Warning: Invalid index path '" + path + ".*' in class '" + classNode.getName() + "'");
			return null;
		}

		HashMap children = buildChildren(path, nested, (UserClassMeta)fieldClassMeta, parent, classNode);
		if(!children.isEmpty()) {
			CompositeIndex node = new CompositeIndex(classNode);
			node.typeName = fieldClassMeta.getTypeName();
			node.fieldName = fieldName;
			node.children = children;
			node.multiValued = true;
			return node;
		}
		else
			return null;
	}

	/**
	 * Returns this unchanged when other is null or has no children. Otherwise it also removes the
	 * keys that other shares from this node's own map, so this node changes too. In the returned
	 * node other's sub-indexes replace them, and multiValued keeps its default of false.
	 */
	public CompositeIndex merge(CompositeIndex other) {
		if(other == null)
			return this;

		HashMap otherChildren = other.children;
		if(otherChildren.isEmpty())
			return this;

		// Drop own sub-indexes that the other node also has
		for(IndexNode child : (Collection<IndexNode>)otherChildren.values()) {
			String key = child.fieldName;
			if(this.children.get(key) != null)
				this.children.remove(key);
		}

		CompositeIndex node = new CompositeIndex(this.classMeta);
		node.typeName = this.typeName;
		node.indexPath = this.indexPath;
		node.fieldName = this.fieldName;
		node.className = this.className;
		node.children = (HashMap)(this.children.clone());
		node.children.putAll(otherChildren);
		return node;
	}

	public CompositeIndex(IndexedClass classMeta) {
		super(classMeta);
	}

	/**
	 * Removes the entries matched by buildChild from nested, so the caller's list changes;
	 * anything left afterwards matched no field and is reported.
	 */
	private static HashMap buildChildren(String path, List nested, UserClassMeta userClassMeta, IndexNode parent, IndexedClass classNode) {
		HashMap children = new HashMap(23);

		FieldMeta[] fields = userClassMeta.getFields();
		for(int j = fields.length; j-- > 0; ) {
			FieldMeta fm = fields[j];

			String fm_path = fm.getName();
			String nodePath = fm_path;
			if(path.length() > 0)
				nodePath = path + "." + nodePath;

			// A parent node is passed only when the parent is composite and getChild accepts its
			// child for this field.
			IndexNode parentNode = null;
			if(parent instanceof CompositeIndex)
				parentNode = ((CompositeIndex)parent).getChild(fm_path);

			IndexNode fnode = buildChild(nodePath, fm, nested, parentNode, classNode);
			if(fnode != null)
				children.put(fm_path, fnode);
		}

		// Report index paths that matched no field
		for(int i = nested.size(); i-- > 0;)
			System.err.println("Warning: Invalid index path '" + nested.get(i) + "' in class '" + classNode.getName() + "'");

		return children;
	}

	/**
	 * Builds and returns an index node for the given field. Consumes the matching entries of the indexNames list.
	 * Returns null in case the node should not be indexed for any reason, in particular if all the related info
	 * (including its nested properties) does not occur in the indexNames list.
	 *
	 * @param path in current branch
	 * @param fm the field to verify
	 * @param indexNames the list which should be analyzed
	 * @param parent the parent node corresponding to this node, if found
	 * @param classNode the containing class meta
	 * 
	 * @return the new node or null
	 */
	private static IndexNode buildChild(String path, FieldMeta fm, List indexNames, IndexNode parent, IndexedClass classNode) {
		String subIndexName = fm.getName();
		boolean simple = false;
		boolean matchAll = false;
		ArrayList nested = null; // indexes rest of path
		// Iterates backward so that remove(i) does not shift entries not yet visited.
		for(int i = indexNames.size(); i-- > 0;) {
			String nodePath = (String)indexNames.get(i);
			// The separator check keeps field "addr" from matching "address". "addr" gives simple,
			// "addr*" gives simple and matchAll, and "addr.city" adds "city" to nested. "address"
			// is skipped and left in the list.
			if(!nodePath.startsWith(subIndexName))
				continue;

			// found partial match - but is it prefix?
			int mpLen = subIndexName.length();
			if(nodePath.length() == mpLen) { // a match
				simple = true;
			}
			else {
				char sep = nodePath.charAt(mpLen); // separator after the match
				if(sep == '*') { // "myField*"
					matchAll = simple = true;
				}
				else if(sep == '.') { // collect nested path strings
					if(nested == null)
						nested = new ArrayList();
					nested.add(nodePath.substring(mpLen + 1));
				}
				else { // partial match has no effect
					continue;
				}
			}

			// consume the matched index path
			indexNames.remove(i);
		}

		if(!simple && nested == null)
			return null;

		// Non-internal fields go to a leaf with code 13. Internal fields whose primitive code is
		// not 13 also go to a leaf; code 13 continues to the array, collection or nested branches.
		if(!fm.isInternal()) {
			return LeafIndex.create(path, fm.getName(), 13, simple, matchAll, nested, parent, classNode);
		}
		else {
			int fieldCode = PrimitiveType.codeForName(fm.getTypeName());
			if(fieldCode != 13) {
				return LeafIndex.create(path, fm.getName(), fieldCode, simple, matchAll, nested, parent, classNode);
			}
			else {
				Class fieldClass = fm.getType();
				String tableName = null;

				// An array is keyed by its component type name and a collection by its related
				// name; a collection with no related name is skipped with a warning.
				if(fieldClass.isArray()) {
					tableName = fieldClass.getComponentType().getName();
				}
				else if(SupportUtils.collectionClass.isAssignableFrom(fieldClass)) {
					tableName = fm.getRelatedName();
					if(tableName == null) {
						System.err.println("Warning: Missing element type for index path '" + path + "' in class '" + classNode.getName() + "'");
						return null;
					}
				}
				if(tableName != null) {
					return CollectionIndex.create(path, fm.getName(), fm.getNullable(), tableName, simple, matchAll, nested, parent, classNode);
				}
				else { // compose into the tree recursively
					return buildNested(path, fm.getName(), fm.getTypeName(), simple, nested, parent, classNode);
				}
			}
		}
	}

	public boolean matches(FieldMeta check) {
		return this.typeName.equals(check.getTypeName());
	}

	public void indexRecord(long position, PackedBuffer data, int version, int mode) {

		// The children map is cloned, so later put or remove calls on this node are not seen by
		// cached bases.
		NodeBase base = (NodeBase)cache.get(version);
		if(base == null) {

			UserClassMeta uc = (UserClassMeta)classMeta.getIndex().getStorage().getHandleById(version);
			HashMap children = (HashMap)this.children.clone();

			if(this.multiValued) {
				base = new MarkedNode(children, uc);
			}
			else {
				base = new DenseNode(children, uc);
			}

			cache.put(version, base);
		}

		base.update(position, data, mode);
	}

	public int getKind() {
		return IndexNode.COMPOSITE_KIND;
	}

	public IndexNode getChild(String name) {
		IndexNode child = (IndexNode)children.get(name);
		// Leaf children with a nonzero version are treated as absent.
		if(child != null && (!(child instanceof LeafIndex) || ((LeafIndex)child).version == 0)) {
			return child;
		}
		else {
			return null;
		}
	}

	////////////////////// SERIALIZATION METHODS ////////////////////////////

	/**
	 * Writes the node.
	 */
	public void write(PackedBuffer out) {
		super.write(out);

		// Layout after the base fields: type name, multiValued, child count, children, then two
		// reserved zeroes. read must follow the same order.
		out.writeString(typeName);
		out.writeBoolean(multiValued);

		// Save subfields - leaves and composites alike
		int subs = children.size();
		out.writePackedInt(subs);
		for(IndexNode fn : (Collection<IndexNode>)children.values()) {
			fn.write(out);
		}

		// End with two reserved zeroes
		out.writePackedInt(0);
		out.writePackedInt(0);
	}

	/**
	 * Reads the node.
	 */
	public void read(PackedBuffer in) {
		super.read(in);

		typeName = in.readString();
		multiValued = in.readBoolean();

		// Load sub-fields
		int subs = in.readPackedInt();
		HashMap subMap = new HashMap(subs * 2 + 1);
		while(subs-- > 0) {
			IndexNode fnode = IndexNode.readNode(in, classMeta);
			// Children are keyed by field name, as build does.
			subMap.put(fnode.fieldName, fnode);
		}
		this.children = subMap;

		// Skip the two reserved zeroes
		in.advance(2);
	}

	public int countMatches(String reference, IndexedClass classMeta) {
		int total = 0;

		// Sum the matches of all sub-indexes
		for(IndexNode child : (Collection<IndexNode>)children.values()) {
			total += child.countMatches(reference, classMeta);
		}

		// Marks the cache for clearCache only when something matched.
		if(total > 0) // something found
			dirty = true;

		return total;
	}

	public void clearCache(String key) {
		if(dirty) {

			for(IndexNode child : (Collection<IndexNode>)children.values()) {
				child.clearCache(key);
			}

			dirty = false;
		}
	}

}
