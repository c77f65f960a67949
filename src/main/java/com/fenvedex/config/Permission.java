/*
 * Holds four independent access flags for one path (read, write, create and remove), each false
 * until set; only code in this package can construct one.
 */
package com.fenvedex.config;

import com.fenvedex.jdo.ErrorMgr;

public final class Permission implements Cloneable {

	private boolean read;
	private boolean write;
	private boolean create;
	private boolean remove;

	Permission() {
	}

	/**
	 * A field-by-field clone, so the copy's flags change independently; CloneNotSupportedException
	 * cannot occur because the class implements Cloneable.
	 */
	public Permission copy() {
		try {
			return (Permission) clone();
		} catch (CloneNotSupportedException e) {
			throw ErrorMgr.newInternalException();
		}
	}

	public boolean isRead() {
		return read;
	}

	public boolean isWrite() {
		return write;
	}

	public boolean isCreate() {
		return create;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setWrite(boolean write) {
		this.write = write;
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}
}
