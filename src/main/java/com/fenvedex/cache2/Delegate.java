/*
 * Base of the tree nodes the explorer shows for database values: each node holds a value, its
 * actual and declared types, its parent and its index there, plus a State shared by the whole
 * tree. Subclasses supply getKind, size and getChild, while a parent answers for its children
 * through childType, childLabel, acceptsChild, allowsRemove and setChild, so an edit to a node is
 * routed through its parent. Names, text renderings and display styles are built lazily and
 * cached; reset drops the name and text caches after the data changes.
 */
package com.fenvedex.cache2;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.Session;
import com.fenvedex.gui.dialogs.DeleteOptions;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.jdo.OID;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.field.collection.PrimitiveArrayType;
import com.fenvedex.ui.CommonUtil;

import java.util.Date;
import java.util.Stack;

public abstract class Delegate implements DeleteOptions, Comparable {

	public static final int KIND_SIMPLE = 1;
	public static final int KIND_OBJECT = 2;
	public static final int KIND_COLLECTION = 3;
	public static final int KIND_MAP_ENTRY = 4;
	
	Object value;
	ObjectType baseType;
	String fieldName;
	ObjectType type;
	Delegate parent;
	int index;
	State state;
	String label;
	String name;
	
	private ViewStyle spec;
	
	private String renderCache;
	
	/**
	 * One instance is shared by a root and all its descendants through init, so setIndexer on any
	 * node changes the field layout and style freshness for the entire tree.
	 */
	protected static class State {
		// Shared by all the delegates of one tree (taken from the parent)
		public FieldIndexer indexer;

		public boolean fresh;
	}

	/**
	 * Wraps an object id so it displays as "#" followed by the id, e.g. 42 shows as "#42";
	 * DelegateFactory turns it into a plain ValueField.
	 */
	static final class IdMarker {
		// ID as a pseudo field
		
		private String text;
		
		IdMarker(long id) {
			this.text = "#" + id;
		}
		
		public String toString() {
			return text;
		}
		
	}
	
	// Hierarchy
	
	Delegate(Object value, ObjectType type) {
		this.value = value;
		this.type = type;
	}

	final void init(ObjectType baseType, String fieldType, String label, Delegate parent, int index) {
		this.parent = parent;
		this.index = index;
		// Children take the parent's State instead of a new one; only a root (null parent)
		// allocates a State.
		if (parent != null) {
			this.state = parent.state;
		} else {
			this.state = new State();
		}
		this.baseType = baseType;
		this.fieldName = fieldType; 
		this.label = label;
	}
	
	// Hook 
	
	public synchronized void release() {}
	
	public void setIndexer(FieldIndexer indexer, boolean fresh) {
		state.indexer = indexer;
		state.fresh = fresh;
	}
	
	// User API
	
	public final String getLabel() {
		return label;
	}
	
	/*
	 * User path.
	 */
	public final String path(String root) {
		// The stack holds this node at index 0 and the root at the top; the loop starts below the
		// root, so the root's own label is skipped and the root argument stands in for it.
		final StringBuffer sb = new StringBuffer(256);

		sb.append(root);
		
		Stack path = new Stack();
		for (Delegate d = this; d != null; d = d.getParent())
			path.add(d);
		
		int i = path.size() - 1;
		
		while (i-- > 0) {
			String x = ((Delegate) path.get(i)).getLabel();
			// Labels not starting with "[" get a " => " prefix, e.g. root "db", a field "name" and
			// an element "[0] " give "db => name[0] ".
			if (!x.startsWith("["))
				x = " => " + x;
			sb.append(x);
		}
		
		return sb.toString();
	}
	
	// Hierarchy
	
	public final Object getValue() {
		return value;
	}

	public final long getId() {
		final ObjectSession om = getSession().getObjectManager();
		if (value != null) {
			final OID oid = (OID) om.getObjectId(value);
			// Returns 0 when the value is null, has no OID, or the OID id is not positive.
			if (oid != null && oid.id > 0)
				return oid.id;
		}
		return 0;
	}
	
	public final ObjectType getBaseType() {
		return baseType;
	}
	
	/*
	 * Actual meta-type
	 */
	public final ObjectType getType() {
		return type;
	}
	
	/*
	 * Simple (most plain) name.
	 */
	public final String getName3() {
		if (name == null)
			buildName();
		return name;
	}
	
	protected void buildName() {
		if (type == null) { // field, array element, context object, collection 
			name = CommonUtil.getSimpleName(fieldName);
		} else if (type != null) {
			final String className;
			// For a declared primitive array type the declared type name is used instead of the
			// actual type; a positive id is appended, e.g. a simple name "Person" with id 42
			// becomes "Person#42".
			if (baseType instanceof PrimitiveArrayType)
				className = baseType.getTypeName();
			else
				className = type.getTypeName();
			if (className != null) {
				String simpleName = CommonUtil.getSimpleName(className);
				final long id = getId();
				if (id > 0)
					simpleName += "#" + id;
				name = simpleName;
			} else { // plain java types
				name = "";
			}
		}
	}
	
	/*
	 * Access rendering style.
	 */
	public final ViewStyle getSpec() {
		if (spec == null)
			spec = createSpec();
		return spec;
	}
	
	/**
	 * The style is chosen by kind and by the tree's shared fresh flag; it is cached in spec and
	 * reset does not clear it.
	 */
	private final ViewStyle createSpec() {
		final DisplaySettings ds = DisplaySettings.getInstance();		
		final boolean fresh = state.fresh;
		switch (getKind()) {

		case KIND_SIMPLE:
			return ds.getSimpleFieldsStyle(fresh);

		case KIND_OBJECT:			
			return ds.getUserObjectsStyle(fresh);
			
		case KIND_COLLECTION:
			return ds.getCollectionsStyle(fresh);
			
		case KIND_MAP_ENTRY:
			return ds.getMapEntriesStyle(fresh);
			
		}
		
		// A kind outside the four constants is an internal error.
		throw ErrorMgr.newInternalException();
	}

	public abstract int getKind();
	
	public boolean hasValue(boolean deep) {
		return value != null;
	}
	
	public final Delegate getParent() {
		return parent;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public boolean isEmpty() {
		return size() == 0;
	}
	
	public abstract int size();
	
	public abstract Delegate getChild(int index);
	
	ObjectType childType(int i) {
		return null;
	}
	
	String childTypeName(int i) {
		ObjectType type = childType(i);
		if (type != null)
			return type.getTypeName();
		return "java.lang.Object";
	}
	
	/**
	 * Default child label is the bracketed index plus a space, e.g. index 2 gives "[2] ".
	 */
	String childLabel(int i) {
		return new StringBuffer().append("[").append(i).append("] ").toString();
	}
	
	/**
	 * Re-derives the declared type and label from the parent at the same index, then drops cached
	 * text and name so toString and getName3 rebuild them.
	 */
	public void reset() {
		if (parent != null) {
			baseType = parent.childType(index);
			label = parent.childLabel(index);
		}
		renderCache = null;
		name = null;
	}

	// UI Hooks
	
	public final boolean canEdit() {
		return parent != null && parent.acceptsChild(this, index);
	}

	boolean acceptsChild(Delegate d, int index) { // Used to validate canEdit (and setter)
		return true;
	}
	
	public Object getRaw() {
		return value;
	}
	
	// UI hook
	
	public com.fenvedex.editor.ObjectCellEditor getRenderer() {
		return null;
	}
	
	/*
	 * Edit target value.
	 */
	public final Object setValue(Object v) {
		// Only an editable node changes: the transformed value is stored here, then pushed into
		// the parent at this index, and the parent's value is returned so the caller can refresh
		// the container; otherwise null.
		if (canEdit()) {
			value = transform(v);
			parent.setChild(index, value);
			return parent.getValue();
		}
		return null;
	}

	public void setChild(int i, Object value) {}

	protected Object transform(Object v) {
		return v;
	}
	
	public boolean isReadOnly() {
		return false;
	}

	public void insertValue() {
		throw ErrorMgr.newInternalException();
	}

	public final boolean canUnlink() {
		return parent != null && parent.allowsRemove(this, index);
	}
	
	boolean allowsRemove(Delegate d, int index) {
		return d.hasValue(true);
	}
	
	public void remove2(int i) {
		throw ErrorMgr.newInternalException(); // hook
	}

	public boolean canSwap(int i, int j) {
		return false;
	}
	
	public boolean move(int i, int j) {
		return false;
	}
	
	/*
	 * Hook
	 */
	public final boolean canClear() {
		// A node can be cleared only when it holds a value and its parent accepts an edit at its
		// index.
		return hasValue(true) && parent != null && parent.checkChild(this, index);
	}
	
	final boolean checkChild(Delegate d, int index) {
		return acceptsChild(d, index);  
	}
	
	public boolean canPaste(Delegate[] delegates) {
		// Exactly one source node is pasted, and only when no declared type exists or that type
		// accepts the source's actual type.
		return delegates.length == 1 && (baseType == null || baseType.isAssignableFrom2(delegates[0].getType()));
	}
	
	public void paste(Delegate[] delegates) {
		setValue(delegates[0].getValue());
		ExplorerWindow.instance.switchView(16);
	}
	
	// Comparable
	
	public final int compareTo(Object o) {
		// Nodes order by their index in the parent only; value and parent are not compared.
		return index - ((Delegate) o).index;
	}
	
	// toString()
	
	public String toString() {
		if (renderCache == null)
			renderCache = format(value);
		return renderCache;
	}

	/**
	 * Null prints as "null", strings are decoded by the display settings, have newlines shown as
	 * '|' and are wrapped in quotes, characters and dates use display helpers, and other values
	 * use their own toString.
	 */
	static String format(Object v) {
		if (v == null) {
			return "null";
		} else if (v instanceof String) {
			String s = (String) v;
			// Display-Encode non-printable chars
			s = DisplaySettings.getInstance().decode(s);
			s = s.replace('\n', '|');
			return new StringBuffer().append("\"").append(s).append("\"").toString();
		} else if (v instanceof Character) {
			return DisplaySettings.getInstance().decodeChar((Character) v).toString();
		} else if (v instanceof Date) {
			return CommonUtil.formatDateTime((Date) v);
		} else {
			return v.toString();
		}
	}
	
	/*
	 * Render as plain text (strings without quotes).
	 */
	public final String getPlainText() {
		// Strings are decoded but not quoted and keep their newlines, unlike toString.
		if (value instanceof String)
			return DisplaySettings.getInstance().decode((String) value);
		else
			return toString();
	}
	
	final ExplorerWindow getHost() {
		return ExplorerWindow.instance;
	}
	
	final Session getSession() { // when applicable
		return ExplorerWindow.instance.getDatabaseSession();
	}
	
	public boolean equals(Object obj) {
		
		if (this == obj)
			return true;
		
		if (!(obj instanceof Delegate))
			return false;
		
		Delegate that = (Delegate) obj;
		
		// Nodes at different indexes still count as equal when they hold the same non-null object;
		// equal indexes skip the value check, and equality then depends on the parents, compared
		// recursively up the tree.
		if (this.index != that.index) {
			if (this.value != that.value || this.value == null)
				return false;
		}
		
		if (this.parent == that.parent)
			return true;
		
		if (this.parent == null)
			return false;
		
		return this.parent.equals(that.parent);
	}
	
}
