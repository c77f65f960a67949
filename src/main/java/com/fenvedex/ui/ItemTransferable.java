/*
 * Carries an array of data tree nodes on the clipboard under an item flavor whose representation
 * class is DataTreeNode[], and also offers a string flavor.
 */
package com.fenvedex.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transferable adapter used for copy & paste of items within ObjectDB Explorer.
 */
public final class ItemTransferable implements Transferable, ClipboardOwner
{
    /**
     * Shared static flavors; readClipboardItems requests itemFlavor and casts the result to
     * DataTreeNode[].
     */
    public static DataFlavor itemFlavor = new DataFlavor(new DataTreeNode[0].getClass(), "item[]");
    public static DataFlavor[] flavors = { itemFlavor, DataFlavor.stringFlavor };

    private DataTreeNode[] items;


    public ItemTransferable(DataTreeNode[] items)
    {
        this.items = items;
    }


    public final DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }

    public final boolean isDataFlavorSupported(DataFlavor flavor)
    {
        for (int i = flavors.length; i-- > 0; ) {
            if (flavor.equals(flavors[i])) return true;
        }
        return false;
    }

    public final Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
    {
        // Flavors are matched here by identity, while isDataFlavorSupported uses equals, so
        // callers must pass the static instances.
        if (flavor == itemFlavor) return items;
        // The string flavor yields this object's toString().
        if (flavor == DataFlavor.stringFlavor) return toString();
        throw new UnsupportedFlavorException(flavor);
    }


    /**
     * Nothing is held that needs releasing when another owner replaces the clipboard contents.
     */
    public final void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }
}
