/*
 * Edits a tree cell by wrapping a ValueCellEditor that the panel creates for the node. The editor
 * sits at the value column's offset inside a container that paints the renderer's name and type
 * columns around it. Listeners registered here are kept in their own list and are notified only
 * from this class's editingStopped and editingCanceled callbacks, which the wrapped editor
 * triggers. A notifying flag stops re-entrant calls during notification. A key that started the
 * edit is replayed into the new editor unless it is Enter.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

@SuppressWarnings("serial")
final class ObjectTreeCellEditor extends DefaultTreeCellEditor implements CellEditorListener {

	// Attributes
	private final ObjectTreePanel panel;
	private final List<CellEditorListener> listeners = new ArrayList<CellEditorListener>();
	private final ObjectTreeCellRenderer renderer;
	private DataTreeNode currentNode;
	/**
	 * True while listeners are being notified; callbacks that arrive during that time are ignored.
	 */
	private boolean notifying;

	// Constructor
	ObjectTreeCellEditor(ObjectTreePanel panel, ObjectTree tree, ObjectTreeCellRenderer renderer) {
		super(tree, new DefaultTreeCellRenderer());
		this.panel = panel;
		this.renderer = renderer;
	}

	@Override
	protected boolean canEditImmediately(EventObject event) {
		if (event instanceof MouseEvent)
			return ((MouseEvent) event).getClickCount() >= 2;
		return true;
	}

	@Override
	protected Container createContainer() {
		return new EditorContainer() {
			@Override
			public void paint(Graphics g) {
				// Reloads the edited node as unselected and collapsed, then paints its name and
				// type columns beneath the editor.
				renderer.loadNode(currentNode, false, false);
				renderer.paintNameColumn(g);
				renderer.paintTypeColumn(g);
				super.paint(g);
			}

			@Override
			public Dimension getPreferredSize() {
				return renderer.getPreferredSize();
			}
		};
	}

	@Override
	protected void determineOffset(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
		// Places the editor at the start of the value column, after the name and type widths.
		offset = renderer.getValueOffset((DataTreeNode) value);
	}

	@Override
	public Component getTreeCellEditorComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row) {
		currentNode = (DataTreeNode) value;
		final ValueCellEditor realEditor = panel.createEditor(currentNode);
		realEditor.setOwner(this.tree);
		realEditor.setEditorValue(currentNode.getOriginalValue());
		realEditor.addCellEditorListener(this);
		// Replaces the inherited realEditor so that the base class's stop and cancel calls reach
		// this node's editor.
		this.realEditor = realEditor;
		// Select all characters
		final Component comp = realEditor.getComponent();
		if (comp instanceof JTextField) {
			final JTextField textField = (JTextField) comp;
			// Deferred so that selecting the text and taking focus happen after the editing
			// container is shown.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					textField.selectAll();
					textField.requestFocus();
				}
			});
		}
		// Update editor with pending key event (if any)
		KeyEvent pendingKeyEvent = ((ObjectTree) tree).takePendingKeyEvent();
		// An Enter key is not replayed into the editor.
		if (pendingKeyEvent != null && pendingKeyEvent.getKeyChar() != KeyEvent.VK_ENTER)
			realEditor.typeToEdit(pendingKeyEvent, comp);
		// Prepare container
		final Component front = super.getTreeCellEditorComponent(this.tree, value, selected, expanded, leaf, row);
		front.doLayout();
		return front;
	}

	// Listener methods
	@Override
	public void addCellEditorListener(CellEditorListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeCellEditorListener(CellEditorListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		if (notifying)
			return;
		notifying = true;
		// Listeners hear about the stop only if stopCellEditing accepts it.
		if (stopCellEditing()) {
			for (CellEditorListener listener : listeners)
				listener.editingStopped(e);
		}
		notifying = false;
	}

	@Override
	public void editingCanceled(ChangeEvent e) {
		if (notifying)
			return;
		notifying = true;
		for (CellEditorListener listener : listeners)
			listener.editingCanceled(e);
		notifying = false;
		// After a cancel, the editor component is removed from its container.
		if (editingComponent != null)
			editingContainer.remove(editingComponent);
	}

}
