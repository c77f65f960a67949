package com.fenvedex.ui.action;

/**
 * Action manager responsible for calculating enable state of actions,
 * and for executing actions.
 */
public interface ActionHandler {

	/**
	 * Handle the run method of the desired action.
	 */
	void handle(CommandAction action) throws Exception;
	
	/**
	 * Returns true iff this manager can handle the specified action
	 */
	boolean accepts(CommandAction action);

}
