/*
 * Describes one field of a class view by its name, declared type and owning class, and orders such
 * fields for display. Equality uses name and owner. Natural order uses the name alone, and
 * compareWith can group by a coarse type rank before comparing names. qualify switches the display
 * text to "owner.name" for names that several owners share.
 */
package com.fenvedex.client.settings.views;

import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.accessor.PrimitiveType;

import java.io.Serializable;

/**
 * @exclude
 */
public final class FieldEntry implements Serializable, Comparable  {

    private String name;
	private String type;
    private String owner;
    private transient String qualifiedName;

	FieldEntry(FieldMeta fm) {
		this.name = fm.getName();
		this.type = fm.getTypeName();
		this.owner = fm.getOwner().getClassName2();
	}

	/**
	 * Name, type and owner all take the given text, for example "<id>".
	 */
	FieldEntry(String pseudoFieldName) {
		this.owner = this.type = this.name = pseudoFieldName;
	}

	/**
	 * Builds the text once; later calls keep the first result.
	 */
	public void qualify() {
		if (qualifiedName == null) {
			StringBuffer sb = new StringBuffer(64);
			sb.append(owner).append('.').append(name);
			qualifiedName = sb.toString();
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

    public String getOwner() {
        return owner;
    }

    public boolean equals(Object obj) {
		if (!(obj instanceof FieldEntry)) {
			return false;
		}
		FieldEntry fe = (FieldEntry) obj;
		return fe.name.equals(name) && fe.owner.equals(owner);
	}

	public int compareTo(Object obj) {
		FieldEntry fe = (FieldEntry) obj;
		return name.compareTo(fe.name);
	}

	/**
	 * With crossTypes, a lower typeRank sorts first and ties fall back to name order, so an int
	 * field (1) precedes a String (2), which precedes a user-class field (3).
	 */
	public int compareWith(FieldEntry other, boolean crossTypes) {
        if (crossTypes) {
            int delta = typeRank() - other.typeRank();
            if (delta != 0) {
                return delta;
            }
        }
        return name.compareTo(other.name);
    }

    /**
     * Gives 0 to "<id>", 1 to primitives, 2 to java.lang and java.util.Date, 3 to java.lang.Object
     * and other classes, 4 to other java.util types and 5 to names starting with '['. charAt(0)
     * needs a non-empty type.
     */
    private int typeRank() {
        if ("<id>".equals(type)) {
            return 0;
        }
        if (PrimitiveType.forName(type, false) != null) {
            return 1;
        }
        if (type.startsWith("java.lang.")) {
            if (type.equals("java.lang.Object")) {
                return 3;
            }
            return 2;
        }
        if (type.startsWith("java.util.")) {
            if (type.equals("java.util.Date")) {
                return 2;
            }
            return 4;
        }
        if (type.charAt(0) == '[') {
            return 5;
        }
        return 3;

    }

    public String toString() {
		return qualifiedName == null ? getName() : qualifiedName;
	}

}
