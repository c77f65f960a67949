/*
 * Builds the right tree node for a value by checking, in a fixed order, whether it is an error, a
 * map entry, an id marker, a result collection, or a value whose meta type is a user class,
 * collection, map, array or other type. create is the entry point for a root, and createDelegate
 * also serves parents building their children, finishing every node with init so it joins the
 * parent's tree.
 */
package com.fenvedex.cache2;

import com.fenvedex.result.ResultCollection;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.collection.ArrayType;
import com.fenvedex.field.collection.CollectionType;
import com.fenvedex.field.collection.MapHandler;
import com.fenvedex.field.collection.OtherType;
import com.fenvedex.field.collection.PrimitiveArrayType;

import java.util.Collection;
import java.util.Map;

public class DelegateFactory {

	// Public API
	
	public static Delegate create(Object value, String alias) {
		// A class meta passed as the value becomes an extent node instead of being treated as a
		// value.
		if (value instanceof UserClassMeta)
			return new ExtentField((UserClassMeta) value);
		return createDelegate(value, null, 0, alias, null, null);
	}
	
	// Internal API
	
	static Delegate createDelegate(Object value, Delegate parent, int index, String label, ObjectType type, String fieldType) {
		// REM: parent is relevant only to check for key/value

		final ObjectType actual = 
			value == null || 
			value instanceof ResultCollection ||
			value instanceof Throwable ||
			value instanceof Delegate.IdMarker ||
			type instanceof PrimitiveArrayType
			? type 
			: ExplorerWindow.instance.getDatabaseSession().getObjectManager().getClassMeta(value);

		// actual is the declared type for null values, result collections, errors, id markers and
		// declared primitive arrays; for any other value it is the class meta the object manager
		// reports for that value.
		final Delegate d;
		if (value instanceof Throwable) {
			d = new ErrorDelegate((Throwable) value, actual);
		} else if (parent != null && parent.getValue() instanceof Map) {
			d = new MapEntryDelegate(value);
		} else if (value instanceof Delegate.IdMarker) {
			d = new ValueField(value, null); // plain text
		} else if (value instanceof ResultCollection) {
			d = new CollectionDelegate((ResultCollection) value);
		} else if (actual instanceof UserClassMeta) {
			d = new ObjectDelegate(value, actual);
		} else if (actual instanceof CollectionType) {
			d = new CollectionCache(value, actual);
		} else if (actual instanceof MapHandler) {
			// Maps and collections both use CollectionCache.
			d = new CollectionCache(value, actual); // share Map/Collection delegate
		} else if (actual instanceof ArrayType) {
			d = new ArrayDelegate(value, actual);
		} else if (actual instanceof OtherType) {
			// Collection classes without a dedicated meta type are still shown as collections
			Class javaClass = actual.getJavaClass();
			// An OtherType whose Java class implements Collection still becomes a collection node;
			// anything else under OtherType is a leaf value.
			if (javaClass != null && Collection.class.isAssignableFrom(javaClass))
				d = new CollectionCache(value, actual);
			else
				d = new ValueField(value, actual);
		} else if (type == null && actual == null) {
			// value is null and no type is known
			d = new ObjectDelegate(value, actual);
		} else {
			// Any remaining value, including one whose class meta is of none of the tested kinds,
			// is shown as a leaf.
			d = new ValueField(value, actual);
		}
		
		// Every branch ends here, so each node gets its parent, index, label and shared State; the
		// declared type becomes baseType and fieldType becomes fieldName.
		d.init(type, fieldType, label, parent, index);
		return d;
	}
	
}
