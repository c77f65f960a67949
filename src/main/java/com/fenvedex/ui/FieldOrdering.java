package com.fenvedex.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ManagedType;

/**
 * A type-related settings within a view including a field ordering (for each type).
 */
public final class FieldOrdering implements Comparator {

	private final String name;
	private final boolean visibleMode; // new members are shown; also affects what toXml() stores
	private final List<ViewMember> shownFields = new ArrayList<ViewMember>(4);
	private final List<ViewMember> hiddenFields = new ArrayList<ViewMember>(4);
	private FieldOrder order;
	private ManagedType managedType;
	private boolean modified;

	public FieldOrdering(String name, boolean visibleMode) {
		this.name = name;
		this.visibleMode = visibleMode;
		this.order = FieldOrder.BY_TYPE; // new type views should be initially sorted
		this.modified = false;
	}
		
	FieldOrdering(XmlNode node, boolean visibleMode) {
		this.name = node.getAttribute("name");
		// Expects the lowercased enum name written by toXml().
		this.order = FieldOrder.valueOf(node.getAttribute("order").toUpperCase());
		this.visibleMode = visibleMode;
		this.modified = true; // these are the loaded settings
		for (XmlNode m: node.getChildren("member")) {
			String fieldName = m.getAttribute("name");
			String declaringType = m.getAttribute("declaring-type");
			// Loaded members stay unresolved until updateType() matches them, or removes them.
			ViewMember member = new ViewMember(fieldName, declaringType); // a pseudo member, no typeName
			if (m.getBooleanAttribute("visible")) {
				shownFields.add(member);
			} else { // "hidden"
				hiddenFields.add(member);
			}
		}
	}

	public XmlNode toXml() {
		XmlNode node = new XmlNode("type");
		node.setAttribute("name", name);
		node.setAttribute("order", order.name().toLowerCase());
		// In visible mode under a sorted order, all attributes not saved as hidden become shown
		// and are re-sorted, so storing the shown list adds nothing.
		if (!visibleMode || order == FieldOrder.USER_DEFINED) { // in visible mode shown fields are stored only when ordered by the user
			for (ViewMember member : shownFields) {
				node.addChild(member.toXml(true));
			}
		}
		if (visibleMode) { // hidden fields are stored only in visible mode
			for (ViewMember member : hiddenFields) {
				node.addChild(member.toXml(false));
			}
		}
		return node;
	}


	/**
	 * When switching the type (when selection changes), the available MetaModel
	 * live attributes are supplied. Items are attempted to be matched with the loaded
	 * members and remain in the same place within their list. Unmatched members
	 * (pseudo-fields) are removed from their list.
	 */
	public void updateType(ManagedType managedType) {
		// Reference comparison; selecting the same type again keeps the current lists untouched.
		if (this.managedType == managedType) {
			return;
		}
		this.managedType = managedType;
		
		List dest = visibleMode ? shownFields : hiddenFields;
		Set<Attribute> attrs = (Set<Attribute>) this.managedType.getAttributes();
		
		// identify ambiguous names (same field name, different super classes):
		Set<String> uniqueNames = new HashSet<String>();
		Set<String> ambiguousNames = new HashSet<String>();
		for (Attribute attr : attrs) {
			String name = attr.getName();
			if (!uniqueNames.contains(name)) {
				uniqueNames.add(name);
			} else {
				ambiguousNames.add(name);
			}
		}
		
		// A matched member keeps its list and position; an unmatched attribute becomes a new
		// member in dest (shown in visible mode, hidden otherwise).
		for (Attribute attr : attrs) {
			boolean q = ambiguousNames.contains(attr.getName());
			if (!refreshMember(shownFields, attr, q) && !refreshMember(hiddenFields, attr, q)) {
				dest.add(new ViewMember(attr, q));
			}
		}
		// Drops loaded members with no matching attribute.
		removeUnresolved(shownFields);
		removeUnresolved(hiddenFields);
		
		sortFields();
	}
	
	/**
	 * Attempts to match existing ViewMember with a new Attribute.
	 */
	private boolean refreshMember(List<ViewMember> list, Attribute attr, boolean q) {
		for (ViewMember member: list) {
			if (member.matchAttribute(attr, q)) {
				return true;
			}
		}
		return false;
	}

	private void removeUnresolved(List<ViewMember> list) {
		Iterator<ViewMember> i = list.iterator();
		while (i.hasNext()) {
			if (!i.next().isResolved()) {
				i.remove();
			}
		}
	}

	public String getName() {
		return name;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public ViewMember[] getShownFields() {
		return shownFields.toArray(new ViewMember[shownFields.size()]);
	}
	
	/**
	 * Uses toString(), so ambiguous names come out qualified by their declaring type.
	 */
	public String[] getShownFieldNames() {
		String[] array = new String[shownFields.size()];
		int n = array.length;
		while (n-- > 0) {
			array[n] = shownFields.get(n).toString();
		}
		return array;
	}

	public ViewMember[] getHiddenFields() {
		return hiddenFields.toArray(new ViewMember[hiddenFields.size()]);
	}

	public void setOrder(FieldOrder order) { // UI edit
		if (this.order != order) {
			this.order = order;
			sortFields(); // according to defined ordering
			modified = true;
		}
	}

	public FieldOrder getOrder() {
		return order;
	}
	
	/**
	 * In USER_DEFINED mode a re-shown member stays appended at the end of the shown list.
	 */
	public void showField(ViewMember member) {
		shownFields.add(member);
		hiddenFields.remove(member);
		sortFields(); // according to defined ordering
		modified = true;
	}
	
	public void hideField(ViewMember member) {
		hiddenFields.add(member);
		shownFields.remove(member);
		sortFields(); // according to defined ordering
		modified = true;
	}

	/**
	 * Any move switches to USER_DEFINED, even when the member is already first.
	 */
	public void moveUp(ViewMember member) {
		int index = shownFields.indexOf(member);
		if (index > 0) {
			shownFields.remove(index);
			shownFields.add(index-1, member);
		}
		// switching the field ordering into UserDefined mode:
		order = FieldOrder.USER_DEFINED;
		modified = true;
	}

	public void moveDown(ViewMember member) {
		int index = shownFields.indexOf(member);
		if (index < shownFields.size() - 1) {
			shownFields.remove(index);
			shownFields.add(index + 1, member);
		}
		// switching the field ordering into UserDefined mode:
		order = FieldOrder.USER_DEFINED;
		modified = true;
	}
	
	private void sortFields() {
		if (order != FieldOrder.USER_DEFINED) { // unless ordered by the user
			Collections.sort(shownFields, this);
		}
		// Hidden fields are always sorted by name whatever the order.
		Collections.sort(hiddenFields); // by name (see ViewMember.compareTo())
	}

	public int compare(final Object o1, final Object o2) {
		return ((ViewMember) o1).compareTo((ViewMember) o2, order == FieldOrder.BY_TYPE);
	}

	@Override
	public String toString() {
		return getName();
	}
	
}
