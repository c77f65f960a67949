/*
 * Carries a selection of tree nodes through AWT clipboard and drag transfers, offering it either
 * as the node array itself or as a string.
 */
package com.fenvedex.cache2;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * AWT Adapter
 */
public final class DelegateTransferable implements Transferable, ClipboardOwner {

	/**
	 * Flavor whose representation class is Delegate[], so receivers in the same program get the
	 * node array directly.
	 */
	public static DataFlavor delegateFlavor = new DataFlavor(new Delegate[0].getClass(), "Delegate[]");
	public static DataFlavor[] flavors = {delegateFlavor, DataFlavor.stringFlavor};
	
	private Delegate[] delegates;
	
	public DelegateTransferable(Delegate[] selection) {
		this.delegates = selection;
	}
	
	public final DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}
	
	/**
	 * Matches with equals against both offered flavors, scanning from the last.
	 */
	public final boolean isDataFlavorSupported(DataFlavor f) {
		int i = flavors.length;
		while (i-- > 0)
			if (f.equals(flavors[i]))
				return true;
		return false;
	}
	
	public final Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
		// Flavors are matched here by identity, so only the shared delegateFlavor instance and
		// DataFlavor.stringFlavor return data; any other flavor object throws
		// UnsupportedFlavorException.
		if (f == delegateFlavor)
			return delegates;
		// The text comes from this transferable's own toString, not from the selected nodes.
		if (f == DataFlavor.stringFlavor)
			return toString();
		throw new UnsupportedFlavorException(f);
	}

	public final void lostOwnership(Clipboard clipboard, Transferable contents) {}

}
