/*
 * Requests keyboard focus for the component of the given cell editor each time it runs.
 */
package com.fenvedex.ui.query.model;

import javax.swing.DefaultCellEditor;

class EditorFocusTask implements Runnable {
	private final DefaultCellEditor editor;
	private final ClausePanel.Owner owner;

	EditorFocusTask(ClausePanel.Owner o, DefaultCellEditor editor) {
		owner = o;
		this.editor = editor;
	}

	public void run() {
		editor.getComponent().requestFocus();
	}
}
