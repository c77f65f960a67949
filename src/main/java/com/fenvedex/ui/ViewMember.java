package com.fenvedex.ui;

import javax.persistence.metamodel.Attribute;

/**
 * Represents a single field (name and type) as a member of a view.
 */
public final class ViewMember implements Comparable {

	/**
	 * Identity is fieldName plus declaringType. typeName stays null until the member is resolved.
	 */
	private String fieldName;
	private String declaringType; // declaring class name
	private String typeName; // derived from a match with MetaModel attribute
	private boolean qualified; // use also the declaringType class name for toString()
	
	public ViewMember(Attribute mt, boolean q) {
		this.fieldName = mt.getName();
		this.declaringType = mt.getDeclaringType().getJavaType().getName();
		this.typeName = mt.getJavaType().getName();
		this.qualified = q;
	}

	/**
	 * An unresolved pseudo-member (there is no type yet).
	 */
	ViewMember(String fieldName, String declaringType) {
		this.fieldName = fieldName;
		this.declaringType = declaringType;
	}

	/**
	 * Matches on field name and declaring type only; a match also sets typeName and qualified on
	 * this member.
	 */
	public boolean matchAttribute(Attribute mt, boolean q) {
		if (!fieldName.equals(mt.getName())) {
			return false;
		}
		if (!declaringType.equals(mt.getDeclaringType().getJavaType().getName())) {
			return false;
		}
		typeName = mt.getJavaType().getName();
		qualified = q;
		return true; // a match
	}
	
	public boolean isResolved() {
		return typeName != null;
	}

	public XmlNode toXml(boolean visible) {
		XmlNode node = new XmlNode("member");
		node.setAttribute("name", fieldName);
		node.setAttribute("declaring-type", declaringType);
		node.setAttribute("visible", visible);
		return node;
	}

	public String getFieldName() {
		return fieldName;
	}
	
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Ignores typeName and qualified, so list indexOf and remove treat a loaded pseudo-member and
	 * a resolved one as the same member.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ViewMember)) {
			return false;
		}
		ViewMember other = (ViewMember) obj;
		return other.fieldName.equals(fieldName) && other.declaringType.equals(declaringType);
	}

	/**
	 * Compares by name only, so equal names from different declaring types compare as 0.
	 */
	public int compareTo(Object obj) {
		return fieldName.compareTo(((ViewMember) obj).fieldName);
	}
	
	public int compareTo(ViewMember o, boolean byType) {
		if (byType) {
			int rank = typeRank() - o.typeRank();
			if (rank != 0) {
				return rank;
			}
		}
		return fieldName.compareTo(o.fieldName);
	}

	/**
	 * Lower ranks sort first: 1 for TypeHelper types, 2 for java.lang and java.util.Date, 3 for
	 * Object and custom types, 4 for other java.util types, 5 for arrays. Requires typeName to be
	 * set.
	 */
	private int typeRank() {
		if (TypeHelper.getType(typeName) != null) {
			return 1;
		} 
		if (typeName.startsWith("java.lang.")) {
			if (typeName.equals("java.lang.Object")) {
				return 3;
			}
			return 2;
		} else if (typeName.startsWith("java.util.")) {
			if (typeName.equals("java.util.Date")) {
				return 2;
			} 
			return 4;
		} else if (typeName.charAt(0) == '[') {
			return 5;
		}
		return 3; // any other custom Java type, after the built-ins
	}
	
	@Override
	public String toString() {
		if (!qualified) {
			return fieldName;
		}
		return declaringType + '.' + fieldName;
	}

}
