package com.fenvedex.editor;

import com.fenvedex.client.ExplorerWindow;

import java.awt.Component;

// ===========================================================================
// Task to process delayed combo focus lost event to avoid foucs transfers.
// ===========================================================================
//
class ComboFocusLostTask implements Runnable {

	private final ComboCellEditor.ComboFocusAdapter owner;

	ComboFocusLostTask(ComboCellEditor.ComboFocusAdapter object) {
		owner = object;
	}

	public void run() {
		// getFocusOwner returns null when the frame has no focus. isAncestorOf(null) is false, so
		// editing then stops.
		Component c = ExplorerWindow.getFrame().getFocusOwner();
		if (!owner.owner.comboBox.isAncestorOf(c)) {
			owner.owner.stopCellEditing();
		}
		if (c != null) {
			// Focus is requested again on the new owner, because stopping the edit removes the
			// combo and could move focus elsewhere.
			c.requestFocus(); // prevents focus transfer
		}
	}

}
