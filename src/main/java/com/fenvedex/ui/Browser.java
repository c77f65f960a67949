package com.fenvedex.ui;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens a web page in the system browser.
 */
public final class Browser {

	private Browser() {
	}

	/**
	 * Throws when no browser can be launched; callers ignore the failure.
	 */
	public static void open(String url) throws Exception {
		Desktop.getDesktop().browse(new URI(url));
	}
}
