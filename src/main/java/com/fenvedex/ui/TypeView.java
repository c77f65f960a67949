/*
 * A named, serializable collection of per-type field orderings, loaded from an XML child element
 * and written back as a "view" element. Lookups by type reuse the ordering with the same Java
 * class name or add a new one, and every lookup refreshes that ordering against the current type.
 * Only modified orderings are saved, so unchanged ones, including those added at runtime, are not
 * written.
 */
package com.fenvedex.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Type;

public final class TypeView implements Serializable {
    private final String name;
    private final String label;
    private final boolean visibleByDefault;
    private final List<FieldOrdering> types = new ArrayList<>(4);

    public TypeView(final XmlNode xml, final String name, final String label, final boolean visible) {
        this.name = name;
        this.label = label;
        final XmlNode node = xml.getChild(name);
        // The XML flag overrides the caller's default, and the result is passed to every ordering
        // made here or later in findOrCreateTypeView.
        this.visibleByDefault = node.getBoolean("visible-by-default", visible);
        for (XmlNode triplet : node.getChildren("type")) types.add(new FieldOrdering(triplet, visibleByDefault));
    }

    public XmlNode toXml() {
        final XmlNode node = new XmlNode("view");
        node.setAttribute("name", name);
        node.setAttribute("visible-by-default", visibleByDefault);
        for (FieldOrdering o : types) if (o.isModified()) node.addChild(o.toXml());
        return node;
    }

    public String getLabel() {return label;}

    /**
     * Find or create a type view for a given type.
     *
     * @param type persistent type; cannot be null
     * @return a type view for the type
     */
    public FieldOrdering getViewFor(final ManagedType type) {
        final FieldOrdering ordering = findOrCreateTypeView(type);
        ordering.updateType(type);
        return ordering;
    }

    private FieldOrdering findOrCreateTypeView(final Type type) {
        // Matching is by fully qualified class name, so different ManagedType instances for one
        // class share an ordering.
        final String name = type.getJavaType().getName();

        // Lookup for the type
        for (FieldOrdering v : types) if (name.equals(v.getName())) return v;

        // Add the view on runtime
        final FieldOrdering ordering = new FieldOrdering(name, visibleByDefault);
        types.add(ordering);
        return ordering;
    }

    @Override
    public String toString() {
        return label;
    }
}
