package com.fenvedex.ui.action;

import com.fenvedex.gui.dialogs.DeleteOptions;

/**
 * Interface for objects that have and manage ObjectActions
 */
public interface ActionSource extends DeleteOptions {

	/**
	 * Return the managed object action.
	 */
	public ObjectAction getAction();

	/**
	 * Properties of the managed action have changed. So it is
	 * desired to refresh the state of this object, e.g., state of its button.
	 */
	public void refreshState();

	/**
	 * Disposing the managed action - releasing its resources
	 */
	public void disposeAction();

}
