package com.fenvedex.ui;

/**
 * Executes commands and decides, through canExecute, whether each is enabled.
 */
public interface CommandListener {
	/**
	 * Invoked when a defined command is selected.
	 */
	public boolean execute(CMD cmd) throws Exception;
	
	public boolean canExecute(CMD cmd);
}
