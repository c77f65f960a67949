/*
 * A JTree of DataTreeNode rows whose cells ObjectTreeCellRenderer paints as three columns, with
 * draggable column dividers handled here. Mouse motion records the divider under the pointer in
 * resizeZone and rowX; a drag then moves that divider through the renderer and autoscrolls the
 * enclosing viewport. Typing a plain character on a selected row starts editing and stores the key
 * event, which the cell editor collects once through takePendingKeyEvent. restoreTreeState
 * rebuilds the model on the same root, re-expands paths and refreshes rows down to the bottom of
 * the view, then reselects the earlier node.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
final class ObjectTree extends JTree implements MouseListener, MouseMotionListener, KeyListener {

	// Static Attributes
	private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	private static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	// Attributes
	private final ObjectTreeCellRenderer renderer;
	/**
	 * Holds the key that started an edit until the cell editor takes it; taking it clears the
	 * field.
	 */
	private KeyEvent pendingKeyEvent;
	/**
	 * resizeZone is the divider under the mouse (0 for none, 1 to 3 from the renderer). rowX is
	 * the left edge of the last hit row and turns a mouse x into an offset within the row.
	 */
	private int resizeZone, rowX = -1;

	// Constructor
	ObjectTree(final ObjectTreeCellRenderer renderer, int rowHeight) {
		super(new Object[]{});
		setLargeModel(true);
		setCellRenderer(renderer);
		this.renderer = renderer;
		// Editing is switched off entirely for read-only connections; isPathEditable repeats the
		// check for each path.
		setEditable(!Explorer.instance.getConnections().isReadOnly());
		setInvokesStopCellEditing(true);
		setRowHeight(rowHeight);
		setRootVisible(true);
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		addFocusListener(Explorer.instance.getEventRouter());
	}

	// Overridden Methods
	@Override
	public TreePath getNextMatch(String text, int start, Position.Bias bias) {
		return null; // prefix search is disabled
	}

	@Override
	public boolean isPathEditable(TreePath path) {
		if (Explorer.instance.getConnections().isReadOnly())
			return false;
		final DataTreeNode node = (DataTreeNode) path.getLastPathComponent();
		// A node is editable only if it allows editing and also supplies an editor.
		return (node.canEdit() && node.getEditor() != null);
	}

	// Implementation of MouseListener
	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A right-button (meta) or alt press clears resizeZone, so a following drag does not move
		// a divider.
		if (e.isMetaDown() || e.isAltDown())
			resizeZone = 0;
		else if (e.getClickCount() == 1) {
			final int zone = hitZone(e);
			// A single click on a divider clears the selection.
			if (zone != 0)
				getSelectionModel().clearSelection();
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		mouseMoved(e); // update cursor
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	// Mouse Motion
	@Override
	public void mouseMoved(MouseEvent e) {
		resizeZone = hitZone(e);
		if (resizeZone != 0)
			setCursor(resizeCursor);
		else
			setCursor(defaultCursor);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// A divider moves only when the last mouseMoved found one; other drags just repaint.
		if (resizeZone != 0) {
			final int x = e.getX();
			final int y = e.getY();
			if (x > 0 && y > 0) {
				Component comp = getParent();
				// Walks up the parent chain to the nearest JViewport, which the JScrollPane in
				// ObjectTreePanel provides.
				while (!(comp instanceof JViewport))
					comp = comp.getParent();
				// Scrolls a 16x16 area at the pointer into view, so dragging past the visible edge
				// scrolls the viewport.
				final Rectangle rect = new Rectangle(x, y, 16, 16);
				((JViewport) comp).scrollRectToVisible(rect);
			}
			// Reset the indent to force the UI to recompute the row layout
			final BasicTreeUI ui = (BasicTreeUI) getUI();
			ui.setLeftChildIndent(ui.getLeftChildIndent());
			// Set new position
			renderer.setDividerPosition(resizeZone, x - rowX);
		}
		repaint();
	}

	// Inner Methods
	private int hitZone(MouseEvent e) {
		final int x = e.getX(), y = e.getY();
		int row = getRowForLocation(x, y);
		// Retries 4 pixels to the left, so a divider just past a row's right edge still hits. For
		// example, with a row ending at x=500, a mouse at 502 finds no row, but 498 does, and the
		// offset 502 - rowX is then checked.
		if (row == -1)
			row = getRowForLocation(x - 4, y);
		if (row != -1) {
			final Rectangle bounds = getRowBounds(row);
			if (bounds != null) {
				rowX = bounds.x;
				// The renderer returns 1, 2 or 3 when the offset is within 3 pixels of a divider,
				// and 0 otherwise; rowX is stored for mouseDragged.
				return renderer.getDividerAt(x - rowX);
			}
		}
		return 0;
	}

	// Implementation of KeyListener
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void keyTyped(KeyEvent e) {

		// Alt or Ctrl combinations never start editing.
		final int ignoreModifiers = KeyEvent.ALT_MASK | KeyEvent.CTRL_MASK;
		if ((e.getModifiers() & ignoreModifiers) != 0)
			return;

		if (e.getKeyChar() == (char) 127) // ignore Delete
			return;

		// Maps the typed character back to a key stroke, so that keys with a binding on the tree
		// keep their action instead of starting an edit.
		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.getExtendedKeyCodeForChar(e.getKeyChar()), e.getModifiers());
		if (getActionForKeyStroke(stroke) != null) // ignore registered keys
			return;

		if (getSelectionPath() != null) { // must have a selected row
			// Stored before startEditingAtPath, because starting the edit asks the cell editor for
			// its component, which reads and clears this field.
			pendingKeyEvent = e;
			TreePath path = getSelectionPath();
			if (path != null)
				startEditingAtPath(path);
		}
	}

	// Accessors
	KeyEvent takePendingKeyEvent() {
		final KeyEvent event = pendingKeyEvent;
		pendingKeyEvent = null;
		return event;
	}

	// Rebuilds the model and restores expansion and selection of the visible rows.
	public void restoreTreeState() {
		// Compute the last visible row
		final Rectangle rect = getVisibleRect();
		// Counts the rows that fit in the visible height, rounding up; for example, a height of
		// 100 with a row height of 20 gives 99/20 + 1 = 5.
		final int height = (rect.height - 1) / getRowHeight() + 1;
		final TreePath topPath = getClosestPathForLocation(rect.x, rect.y + 1);
		final int top = getRowForPath(topPath);
		// Rows past bottom are neither refreshed nor searched for the old selection.
		final int bottom = top + height;

		// Preserve expanded paths
		final List<TreePath> expandedPaths = new ArrayList<TreePath>();
		// Expanded paths are collected under row 0 before setModel collapses everything.
		for (final Enumeration exp = getExpandedDescendants(getPathForRow(0)); exp != null && exp.hasMoreElements();)
			expandedPaths.add((TreePath) exp.nextElement());

		// Preserve selection if required
		final TreePath selPath = getSelectionPath();
		Object preserved = null;
		Object parent = null;
		if (selPath != null) {
			final DataTreeNode selNode = (DataTreeNode) selPath.getLastPathComponent();
			preserved = selNode.getObject();
			if (selNode.getParent() != null)
				parent = ((DataTreeNode) selNode.getParent()).getObject();
		}

		// Rebuild the model, then re-expand and refresh the visible rows
		DataTreeNode root = (DataTreeNode) getModel().getRoot();
		// A new model on the same root discards expansion state, which the loop below restores row
		// by row. Expanding a row adds its children as later rows, so the loop then reaches them.
		setModel(new DefaultTreeModel(root));
		boolean ambig = false;
		TreePath parentPath = null, preservedPath = null;
		for (int row = 0; row < bottom; row++) {
			final TreePath path = getPathForRow(row);
			if (path == null)
				continue;

			if (expandedPaths.contains(path))
				expandPath(path);

			final DataTreeNode node = (DataTreeNode) path.getLastPathComponent();
			// Only nodes down to the last visible row get refresh2.
			node.refresh2();
			final Object object = node.getObject();

			if (preserved != null) {
				try {
					// The selected object is matched with equals; a second match marks the
					// selection ambiguous.
					if (preserved.equals(object)) {
						if (preservedPath == null)
							preservedPath = path;
						else
							ambig = true;
					}
				} catch (Throwable t) {
					// a failing comparison is treated as no match
				}
			}
			// The parent fallback matches by reference identity rather than equals, and the last
			// matching row wins.
			if (parent != null && parent == object)
				parentPath = path;
		}

		// Restore selection (if unambiguous, or keep parent)
		if (preservedPath == null)
			preservedPath = parentPath;
		else if (ambig)
			preservedPath = parentPath;
		if (preservedPath != null) {
			final TreePath finalPath = preservedPath;
			// The selection is applied later on the event thread, after this rebuild has finished.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setSelectionPath(finalPath);
				}
			});
		}
	}

	@Override
	public Dimension getPreferredSize() {
		try {
			// Any failure while computing the size yields 0x0 instead of propagating.
			return super.getPreferredSize();
		} catch (Throwable t) {
			return new Dimension(0, 0);
		}
	}

}
