package com.fenvedex.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import javax.jdo.PersistenceManager;
import javax.persistence.LockModeType;
import javax.persistence.Persistence;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Type;

/**
 * Tree node for a persistable object; its children are the object's JPA attributes, optionally
 * filtered and reordered by the context's field index mapping.
 */
public final class EntityNode extends CollectionNode {

	private boolean deleted;

	EntityNode(Object value, DataTreeNode parent, int index) {
		super(value, parent, index);
	}

	@Override
	public Object getKeyValue() {
		// A node without an object has no key.
		if (object == null) return null;
		return getEntityManager().getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(object);
	}

	@Override
	Class<?> getChildClass(final int index) {
		final Attribute<?, ?> attribute = getAttribute(index);
		return attribute != null ? attribute.getJavaType() : null;
	}

	@Override
	final String indexLabel(int index) {
		final Attribute<?,?> attribute = getAttribute(index);
		return attribute != null ? attribute.getName() : null;
	}

	@Override
	public ItemKind getKind() {
		return ItemKind.PERSISTABE;
	}

	@Override
	public int getChildCount() {
		// attributes are accessed only for existing non-deleted entities
		if (object == null || deleted) return 0;

		// retrieve the persistent object before accessing its attributes
		if (!Persistence.getPersistenceUtil().isLoaded(object)) {
			// Unloaded state is fetched through the JDO PersistenceManager behind the JPA
			// EntityManager, so that the reflective reads below see the stored values.
			final PersistenceManager pm = getEntityManager().unwrap(PersistenceManager.class);
			pm.retrieve(object);
		}

		// With a mapping, only the mapped attributes are children; without one, every attribute of
		// the managed type is a child, in array order.
		final int[] indices = getMappedIndexes(false);
		return indices != null ? indices.length : getAttributes().length;
	}

	@Override
	Object computeChild(final int index) {
		final Attribute<?,?> attr = getAttribute(index);
		return attr != null ? readAttribute(attr) : null;
	}

	private Attribute<?, ?>[] getAttributes() {
		final Type<?> type = EditorUtil.getManagedType(getObjectClass());
		return EditorUtil.getAttributesArray((ManagedType<?>)type);
	}

	/**
	 * Returns the JPA attribute of the entity for a child index.
	 *
	 * @param index An index of an entity field
	 * @return An Attribute instance, or null if the index is not mapped
	 */
	@Override
	public Attribute<?,?> getAttribute(int index) {
		// For example, a mapping of {2, 0} makes child 0 attribute 2 and child 1 attribute 0, and
		// child 2 maps to -1 and yields null.
		index = toAttributeIndex(index);
		return index >= 0 ? getAttributes()[index] : null;
	}

	@Override
	public void setChildValue(int index, Object value) {
		// The tree's child is updated first, then the entity itself.
		super.setChildValue(index, value);
		writeAttribute(getAttribute(index), value);
	}

    @Override
    boolean isChildEditable(final int index) {
        // Only children backed by a mapped attribute can be edited.
        return toAttributeIndex(index) >= 0;
    }

    @Override
    public boolean canMove(int index1, int index2) {
    	// Children follow the attribute order, so they are never reordered.
    	return false;
    }

	/**
	 * Refreshes the entity, retrying once if the first refresh fails.
	 *
	 * @return true if the first refresh was successful, false otherwise.
	 */
	private boolean refresh3() {
		try {
			getEntityManager().refresh(object);
			return true;
		} catch (Exception x) {
			x.printStackTrace();
			getEntityManager().refresh(object);
			return false;
		}
	}

	private Object readAttribute(final Attribute<?,?> attribute) {
		// The member is a Field under field access and a getter Method under property access;
		// setAccessible is needed for non-public members.
		final Member member = attribute.getJavaMember();
		try {
			if (member instanceof Field) {
				final Field field = (Field)member;
				field.setAccessible(true);
				return field.get(object);
			}
			else {
				final Method getter = (Method)member;
				getter.setAccessible(true);
				return getter.invoke(object);
			}
		} catch (Exception x) {
			return x;	// show the exception as an attribute value
		}
	}

	private void writeAttribute(final Attribute<?,?> attribute, final Object newValue) {
		final Member member = attribute.getJavaMember();
		try {
			if (member instanceof Field) {
				final Field field = (Field)member;
				field.setAccessible(true);
				field.set(object, newValue);
			}
			else {	// try a setter
				final Method getter = (Method)member;
				// Under property access the member is the getter, so the matching setter has to be
				// looked up.
				final Method setter = findSetter(getter);
				setter.setAccessible(true);
				setter.invoke(object, newValue);
			}

			// update the object version if possible
			final Object lockable = findLockableEntity();
			// A forced version increment on the nearest entity makes a concurrent update of it
			// fail optimistically; non-entity objects have no version of their own, so the owning
			// entity up the tree is used.
			if (lockable != null) getEntityManager().lock(lockable, LockModeType.OPTIMISTIC_FORCE_INCREMENT);

		} catch (Exception x) {
			// Failures are reported to the user, not thrown, and the tree value set by
			// setChildValue stays as it is.
			Explorer.showError("setting field " + attribute.getName(), x);
		}
	}

	/**
	 * Returns the first entity in the path that can be locked, or null if no entity was found.
	 * The entity's version can be incremented to cause optimistic exception on concurrent updates.
	 */
	private Object findLockableEntity() {
		// Climbs through EntityNode parents until the schema reports an entity type; null when
		// none is found.
		if (getApp().getConnections().getObjectDB().getSchema().getTypeOf(object).isEntity()) return object;
		if (parent instanceof EntityNode) return ((EntityNode)parent).findLockableEntity();
		return null;
	}

	/**
	 * Finds a setter method that matches a getter method.
	 * A get/is prefix of the getter name is replaced by a set prefix.
	 * The declaring class and its superclasses are searched.
	 *
	 * @param getter A getter method
	 * @return A setter method that matches the getter
	 * @throws NoSuchMethodException if failed to find a setter method
	 */
	private Method findSetter(final Method getter) throws Exception {
		Class<?> entityClass = getter.getDeclaringClass();
		String setterName = getter.getName();

		// For example "getName" and "isName" both give "setName"; a name without either prefix is
		// kept whole, so "name" gives "setname".
		if (setterName.startsWith("get"))
			setterName = setterName.substring(3);
		else if (setterName.startsWith("is"))
			setterName = setterName.substring(2);

		setterName = "set" + setterName;
		// The setter parameter type must equal the getter's return type exactly.
		final Class<?>[] params = { getter.getReturnType() };

		do {
			try {
				// getDeclaredMethod finds non-public methods but searches one class only, hence
				// the walk up the hierarchy, which stops before Object.
				return entityClass.getDeclaredMethod(setterName, params);
			}
			catch (final NoSuchMethodException x) {
				entityClass = entityClass.getSuperclass();
				if (entityClass == Object.class) throw x;
			}
		} while (true);
	}

	/**
	 * Null means no mapping applies (no context, or the type is not managed); callers then treat
	 * child and attribute indexes as identical.
	 */
	private int[] getMappedIndexes(final boolean all) {
		if (context != null) {
			final Type<?> type = EditorUtil.getManagedType(getObjectClass());
			if (type instanceof ManagedType) {
				return getContext().getFieldIndexes((ManagedType)type, all);
			}
		}
		return null;
	}

	/**
	 * Maps a child index to the index of the attribute in the attribute array.
	 * @param index The child index
	 * @return The attribute index, or -1 if the child index is not mapped
	 */
	private int toAttributeIndex(int index) {
		final int[] indices = getMappedIndexes(false);
		if (indices == null) return index;
		return index < indices.length ? indices[index] : -1;
	}

	/**
	 * Maps an attribute index to the child index that is used by the tree (TreeModel)
	 * @param index An attribute index
	 * @return The child index, or -1 if the attribute is not mapped
	 */
	private int toChildIndex(int index) {
		final int[] indices = getMappedIndexes(false);
		if (indices == null) return index;
		int i = indices.length;
		// Scans from the end, so with repeated entries the highest child index wins; -1 when the
		// attribute is not shown.
		while (i-- > 0) {
			if (indices[i] == index) return i;
		}
		return -1;
	}

	@Override
	public String toString(int maxDepth) {
		if (object == null) return super.toString(maxDepth);
		if (deleted) return "{deleted}";
		// maxDepth bounds nesting: at the limit the entity prints as "o" and is not expanded.
		if (--maxDepth == 0) return "o";
		getApp().getConnections().getPersistenceManager().retrieve(object);	// ensure loaded
		final int[] indices = getMappedIndexes(true);
		if (indices == null) return "";
		final StringBuffer str = new StringBuffer(128);
		final char br = '{';
		str.append(br);
		for (int i=0, n=indices.length; i<n; i++) {
			if (i > 0) str.append(", ");
			final int index = indices[i];
			final int ci = toChildIndex(index);
			final DataTreeNode child = ci >= 0 ? getChildAt(ci):
											NodeFactory.create(readAttribute(getAttributes()[index]), getAttributes()[index].getJavaType(), this, 0);
			str.append(child.toString(maxDepth));
		}
		str.append('}');
		return str.toString();
	}

	@Override
	protected boolean canBookmark() {
		final Class<?> classType = getObjectClass();
		// Only entity types can be bookmarked, not other managed types.
		return classType != null && EditorUtil.getManagedType(classType) instanceof EntityType;
	}

}
