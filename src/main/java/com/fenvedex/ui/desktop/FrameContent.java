package com.fenvedex.ui.desktop;

/**
 * Describes the content of an internal frame (title, icon).
 */
public interface FrameContent {

	/**
	 * Return the name for an icon for the frame.
	 */
	public String getIconName(boolean windowOpen);

	/**
	 * Return the title for the frame.
	 */
	public String getTitle();

	/**
	 * Return the status text of the frame.
	 */
	public String getStatusText();

	/**
	 * Called when the frame is opened.
	 */
	public void onOpened();

	/**
	 * Called when the frame is attached to the desktop
	 */
	public void onAttached();

	/**
	 * Called on close of the frame
	 */
	public void onClosed();

}
