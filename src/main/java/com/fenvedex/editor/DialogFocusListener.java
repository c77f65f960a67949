package com.fenvedex.editor;

import java.awt.IllegalComponentStateException;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

// ====================================================================================
// Listens for focus gained events in order to activate a dialog with appropriate data.
// ====================================================================================
//
class DialogFocusListener extends FocusAdapter  {

	private final DialogCellEditor cellEditor;

	DialogFocusListener(DialogCellEditor field) {
		cellEditor = field;
	}

	/**
	 * If the field is not on screen yet, showDialog throws partway through; the exception is
	 * dropped and no dialog is shown on this call.
	 */
	public void focusGained(FocusEvent e) {
		try {
			cellEditor.showDialog();
		}
		catch (IllegalComponentStateException ice) {}
	}

}
