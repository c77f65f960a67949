package com.fenvedex.ui.action;

import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.field.collection.PrimitiveArrayType;
import com.fenvedex.field.collection.StringType;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.gui.dialogs.DeleteOptions;
import com.fenvedex.encoding.OptionsDialog;
import com.fenvedex.ui.table.EditDialog;
import com.fenvedex.cache2.Delegate;
import com.fenvedex.cache2.DelegateTransferable;
import com.fenvedex.cache2.ExtentField;
import com.fenvedex.cache2.ObjectDelegate;
import com.fenvedex.ui.SwingUtil;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Common properties and operations of full object views.
 * Every view supplies it own actions for full-object processing,
 * and the main menu/toolbar uses these actions to maintain their state.
 */
public abstract class ObjectAction implements DeleteOptions {

	public static final int MOVE_FIRST = 1;
	public static final int MOVE_PREVIOUS = 2;
	public static final int MOVE_NEXT = 3;
	public static final int MOVE_LAST = 4;
	public static final int MOVE_TO = 5;
	
	/**
	 * Return the application instance.
	 */
	public ExplorerWindow getApp() {
		return ExplorerWindow.instance;
	}
	
	/**
	 * Returns true iff this action may be selected and executed with another action at once.
	 */
	public boolean isMultiSelectable() {
		return false;
	}
	
	/**
	 * Called when the action should release its data.
	 */
	public void onDispose() {
	}
	
	/**
	 * Return true iff paste operation is valid to current clipboard contents.
	 */
	public boolean canPaste() {
		return false;
	}

	/**
	 * Refresh action state before being processed.
	 */
	public void onActivated() {
	}
	
	/**
	 * Return true iff both cut operation is valid to current selection.
	 */
	public boolean canMoveSelection() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate[] delegates = getSelectedItems();
		if (delegates == null || delegates.length == 0) return false;

		// All selected items must be removable from their parents
		for (int i = 0; i < delegates.length; i++) {
			if (delegates[i] == null) return false;
			if (!delegates[i].canClear()) return false;
		}

		return true;
	}
	
	/**
	 * Cut and copy current selected items.
	 * Calling this method is valid only if canMoveSelection() returns true.
	 */
	public void cut() {
		copy();
		deleteSelected(false);
	}
	
	/**
	 * Return true iff both copy operation is valid to current selection.
	 */
	public boolean canCopy() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate[] delegates = getSelectedItems();
		if (delegates == null) return false;
		
		// All selected items must have values to copy
		for (int i = 0; i < delegates.length; i++) {
			if (delegates[i] == null) return false;
			if (!delegates[i].hasValue(true)) return false;
		}
		
		return true;
	}

	/**
	 * Copy selected items.
	 * Calling this method is valid only if canCopy() returns true.
	 */
	public void copy() {
		Delegate[] delegates = getSelectedItems();
		DelegateTransferable dt = new DelegateTransferable(delegates);
		getApp().getReferenceClipboard().setContents(dt, dt);
	}

	/**
	 * Returns true iff paste operation is valid to current selection.
	 */
	public boolean canPasteHere() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;

		Delegate target = getSingleSelection();
		Delegate[] clipboard = getClipboardItems();
		return target != null && clipboard != null && target.canPaste(clipboard);
	}

	/**
	 * Paste clipboard items into a single selected item.
	 * Calling this method is valid only if canPasteHere() returns true.
	 */
	public void paste() {
		if (canPasteHere()) {
			getSingleSelection().paste(getClipboardItems());
		}
	}

	/**
	 * Returns true iff deletion of selected items (explicit references)
	 * if a valid operation on current selection.
	 */
	public boolean canDelete() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate[] delegates = getSelectedItems();
		if (delegates == null || delegates.length == 0) return false;
		
		// All selected items must exist and be unlinkable
		for (int i = delegates.length; i --> 0;) {
			if (delegates[i] == null) return false;
			if (!delegates[i].canUnlink()) return false;
		}
		
		return true;
	}
	
	/**
	 * Delete the selected explicit references.
	 * Calling this method is valid only if canDelete() returns true.
	 */
	public void delete() {
		deleteSelected(true);
	}
	

	private void deleteSelected(boolean tellUser) {
		if (!canDelete()) return;
		
		Delegate[] delegates = getSelectedItems();
		if (tellUser) {
			boolean objects = isAllObjects(delegates);
			String message = "Delete the selected " + (objects ? "object" : "reference") + (delegates.length == 1 ? "" : "s") + "?";
			if (!objects) {
				message += "\n\nThis operation is mainly for deleting references - not objects.\n" +
					"Immediate physical deletion is done only when direct references\n" +
					"from an Extent or from query results are deleted.\n" +
					"On other cases references are set to null, and objects are deleted\n" +
					"if they become unreachable - by next Garbage Collection run.";
			}
			
			if (SwingUtil.showOptionDialog(getApp().getFrame(), message, "Reference Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != 0) return;
		}
		
		for (int i = delegates.length; i --> 0;) {
			Delegate delegate = delegates[i];
			// Remove from parent
			delegate.getParent().remove2(delegate.getIndex());
		}
		
		getApp().switchView(16);
	}

	private boolean isAllObjects(Delegate[] selection) {
		for (int i = selection.length; i --> 0;) {
			if (!(selection[i].getParent() instanceof ExtentField)) return false;
		}
		return true;
	}

	/**
	 * Returns true iff current view includes a refresh button,
	 * or knows how to support refresh of database data.
	 */
	public boolean canRefresh() {
		return false;
	}
	
	/**
	 * Called when the action is deselected.
	 */
	public void onDeselected() {
	}
	
	/**
	 * Return true iff the selection represent an editable object value.
	 */
	public boolean canEditObject() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate d = getSingleSelection();
		return d != null && d.canEdit() && d.getType() instanceof StringType;
	}

	/**
	 * Close current view.
	 */
	public void onClose() {
	}

	/**
	 * Return true iff the single selected item may be expanded
	 */
	public boolean canExpand() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate d = getSingleSelection();
		return d != null && d.isReadOnly();
	}

	/**
	 * Return true iff the selected object may be shown in its own window.
	 */
	public boolean canShowDetails() {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate d = getSingleSelection();
		return d != null && d.canEdit() && !(d.getType() instanceof PrimitiveArrayType);
	}

	/**
	 * Show new window displaying the details of the
	 * current selected object.
	 * Calling this method is valid only if canShowDetails() returns true.
	 */
	public void showProperties() {
		EditDialog dlg = new EditDialog(ExplorerWindow.getFrame(), 2, getSingleSelection(), null);
		dlg.show();
		if (getFocusComponent() != null) getFocusComponent().requestFocus();
	}

	/**
	 * Expand selected item into a lower view
	 * Calling this method is valid only if canExpand() returns true.
	 */
	public void refresh() {
		getSingleSelection().insertValue();
		if (getFocusComponent() != null) getFocusComponent().requestFocus();
	}

	/**
	 * Returns true iff it is possible to move the single selected item
	 * in the specified direction.
	 */
	public boolean canMove(int direction) {
		// Do not edit new (unsaved) databases
		if (getApp().isNewDatabase()) return false;
		
		Delegate d = getSingleSelection();
		if (d == null) return false;
		
		final int index = d.getIndex();
		final Delegate parent = d.getParent();
		if (parent == null) return false;

		if (direction == MOVE_TO) {
			return parent.canSwap(index, index - 1) || parent.canSwap(index, index + 1);
		} else {
			int newIndex = computeTargetIndex(direction, parent, index);
			return parent.canSwap(index, newIndex);
		}
	}

	/**
	 * Move the single selected item in the specified direction within the parent
	 * object/array/collection/Extent.
	 * 
	 * Calling this method is valid only if canMove(direction) returns true.
	 */
	public void move(int direction) {
		Delegate d = getSingleSelection();
		final Delegate parent = d.getParent();
		final int index = d.getIndex();
		final int newIndex = computeTargetIndex(direction, parent, index);
		
		if (newIndex >= 0 && parent.move(index, newIndex)) {
			getApp().switchView(16);
			onMoved(parent, newIndex);
		}
	}

	/**
	 * Compute target index of a move
	 * Return -1 if the user cancelled or entered an invalid position
	 */
	private int computeTargetIndex(int direction, Delegate parent, int index) {
		switch (direction) {
			case MOVE_FIRST :	return 0;
			case MOVE_PREVIOUS : return index - 1;
			case MOVE_NEXT : return index + 1;
			case MOVE_LAST : return parent.size() - 1;
			case MOVE_TO : {
				// Ask user to enter the new position
				int max = parent.size() - 1;
				String value = JOptionPane.showInputDialog(getApp().getFrame(), "Move object to position [0-" + max + "]:", "Object Moving", JOptionPane.PLAIN_MESSAGE);
				
				// Interrupted by the user
				if (value == null) return -1;

				// Convert input to numeric value
				try {
					return Integer.parseInt(value);
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(getApp().getFrame(), "Error moving object to position '" + value + "'", "Object Moving", JOptionPane.ERROR_MESSAGE);
					return -1;
				}
			}
			default : throw ErrorMgr.newInternalException();
		}
	}

	/**
	 * Returns true iff Insert operation is valid to the current selection.
	 */
	public boolean canInsert() {
		return false;
	}
	
	/**
	 * Called when database data was updated.
	 */
	public void onRefresh() {
	}
	
	/**
	 * Return true iff current selection may be handled by this action.
	 */
	public boolean isSelectionValid() {
		return isSingleObjectSelected();
	}
	
	/**
	 * Called when a view supported by this action is left.
	 */
	public void onRelease() {
	}

	/**
	 * Returns true iff removal of all items is valid to current selection.
	 */
	public boolean canRemoveAll() {
		Delegate[] delegates = getSelectedItems();
		if (delegates == null || delegates.length == 0) return false;

		// Unable to handle too many selected items
		if (delegates.length > 32) return false;
		
		// All selected items must exist, and have values
		// or be Extent fields
		for (int i = delegates.length; i --> 0;) {
			if (delegates[i] == null) return false;
			if (!delegates[i].hasValue(false)) {
				if (!(delegates[i] instanceof ExtentField)) return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Change order of selected collection items according to specified sorting mode.
	 */
	public void changeOrder(int sortingMode) {
		getApp().showObjects(getSelectedItems(), sortingMode);
	}

	/**
	 * Return a text describing the actions available for this handler.
	 */
	public String getHelpText() {
		return "";
	}

	/**
	 * Display details dialog for the type of the enclosing object
	 */
	public void showDetailsDialog() {
		ObjectType type = null;
		Delegate parent = findParentOfType();
		if (parent != null) {
			type = parent.getType();
			if (type == null) type = parent.getBaseType();
		}
		
		new OptionsDialog(ExplorerWindow.getFrame(), true, getDetailsFields(), (UserClassMeta) type).show();
	}

	/**
	 * Find the nearest object delegate that is or contains
	 * the selected item, or null if it does not exist.
	 */
	protected Delegate findParentOfType() {
		Delegate selection = getSingleSelection();
		for (;;) {
			if (selection == null || selection instanceof ObjectDelegate) return selection;
			selection = selection.getParent();
		}
	}

	/**
	 * Called when new data is available to the action
	 */
	public void onUpdate() {
	}
	
	/**
	 * Called when action operation focus is obtained
	 */
	public void onFocus() {
	}
	
	/**
	 * Called when main window is opened.
	 */
	public void onOpened() {
	}

	/**
	 * Return the component that should get focus when the action is activated
	 */
	public JComponent getFocusComponent() {
		return null;
	}

	/**
	 * Return details fields for template details
	 */
	public String[] getDetailsFields() {
		return null;
	}

	/**
	 * Return currently selected reference(s) of the displayed object.
	 * Return null iff no selection is valid. 
	 */
	public Delegate[] getSelectedItems() {
		return null;
	}
	
	public Delegate getSingleSelection() {
		Delegate[] selection = getSelectedItems();
		return selection != null && selection.length == 1 ? selection[0] : null;
	}
	
	/**
	 * Called after the selected item was moved to newIndex in its parent.
	 */
	public void onMoved(Delegate parent, int newIndex) {
	}
	
	/**
	 * Return true iff the current selection is a single item that has a value.
	 */
	public final boolean isSingleObjectSelected() {
		Delegate[] selection = getSelectedItems();
		return selection != null && selection.length == 1 && selection[0] != null && selection[0].hasValue(false);
	}

	private final Delegate[] getClipboardItems() {
		try {
			Transferable contents = getApp().getReferenceClipboard().getContents(this);
			if (contents == null) return null;

			Delegate[] delegates = (Delegate[]) contents.getTransferData(DelegateTransferable.delegateFlavor);
			return delegates == null ? null : delegates;
		} catch (IOException io) {
			return null;
		} catch (UnsupportedFlavorException ufe) {
			return null;
		}
	}

}
