/*
 * Sends all three DocumentListener callbacks to onChange, which does nothing here, so a subclass
 * overrides one method.
 */
package com.fenvedex.gui.dialogs.events;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DocumentChangeListener implements DocumentListener {

	public void changedUpdate(DocumentEvent e) {
		onChange();
	}

	public void insertUpdate(DocumentEvent e) {
		onChange();
	}

	public void removeUpdate(DocumentEvent e) {
		onChange();
	}

	public void onChange() {
	}

}
