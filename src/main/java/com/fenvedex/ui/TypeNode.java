/*
 * Builds the schema tree node for one managed type, filling its children eagerly in the
 * constructor. The order is the super type as a nested TypeNode, then a "Fields" group of declared
 * attributes, then an "Indexes" group from the type definition, then a model tree in debug view.
 * Groups are added only when they have children. Because the super type node runs this same
 * constructor, building one node builds the whole chain up to a type with no super type. The label
 * prefixes "extends" when the parent is another TypeNode.
 */
package com.fenvedex.ui;

import com.fenvedex.jpa.type.ManagedTypeImpl;

import java.util.ArrayList;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Type;

public final class TypeNode extends SchemaItem {
    private final ManagedType type;

    TypeNode(final ManagedType type, final SchemaItem parent) {
        super(parent, parent.getChildCount());
        this.type = type;
        // Only the implementation class carries a type definition; for any other type it is null,
        // which skips the super-name lookup and the index group.
        final TypeDef typeDef = type instanceof ManagedTypeImpl ?
            ((ManagedTypeImpl) this.type).getTypeDef() : null;
        // Looked up by the type's Java class; used for each field's definition and for the debug
        // model tree.
        final ClassInfo classModel = (ClassInfo) getApp().getConnection().getDatabase().getSchema().getType(this.type.getJavaType());

        // Create tree of child nodes
        children = new ArrayList<>();

        // Add super type
        ManagedType<?> superType = null;
        // Identifiable types expose their super type directly; for other types the super class
        // name from the type definition is loaded and looked up in the metamodel.
        if (this.type instanceof IdentifiableType) {
            superType = ((IdentifiableType<?>) this.type).getSupertype();
        } else if (typeDef != null) {
            // Not an identifiable type: resolve the super class by name
            try {
                final EntityManager em = getApp().getConnection().getEntityManager();
                final String superName = typeDef.getSuperClassName();
                if (superName != null) {
                    final Class<?> superClass = Class.forName(superName);
                    superType = em.getMetamodel().managedType(superClass);
                }
            } catch (final ClassNotFoundException cnfe) {
                // Ignore - super class is not available
            }
        }
        // The nested node repeats this lookup for its own super type, so the chain continues until
        // no super type is found.
        if (superType != null) children.add(new TypeNode((ManagedType<?>) superType, this));

        // Add fields only if they exist
        final GroupNode fieldNode = new GroupNode("Fields", "fields.gif", this);
        // Only attributes declared on this type; inherited ones appear under the super type node.
        // Each field definition is found by attribute name among the class model's members.
        for (Attribute attr : EditorUtil.getDeclaredAttributesArray(type)) {
            final FieldDef fieldDef = classModel.getMembers().getMember(attr.getName()).getFieldDef();
            fieldNode.addChild(new MemberNode(attr, fieldDef, fieldNode, fieldNode.getChildCount()));
        }
        if (fieldNode.getChildCount() > 0) children.add(fieldNode);

        // Add indexes only if they exist
        if (typeDef != null) {
            final GroupNode indexNode = new GroupNode("Indexes", "indexes.gif", this);
            for (IndexDef index : typeDef.getIndexes()) {
                indexNode.addChild(new IndexNode(index, indexNode));
            }
            if (indexNode.getChildCount() > 0) children.add(indexNode);
        }

        // Add model tree for debug view
        if (EditorUtil.isDebugView()) children.add(new ModelTreeNode(classModel.getModel(), this));
    }

    public Type getType() {return type;}

    @Override
    public String getIconName() {
        return "class.gif";
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append("<html>");
        // A super type node reads, for example, "extends pkg.Base" with "extends" in gray.
        if (parent instanceof TypeNode) {
            sb.append("<font color='gray'>");
            sb.append("extends ");
            sb.append("</font>");
        }
        sb.append(type.getJavaType().getName());
        sb.append("</html>");

        return sb.toString();
    }

}
