/*
 * Shows a query's result component in a closable, maximizable internal frame on the desktop,
 * styled with the general display style. The component must also be a FrameContent, which supplies
 * title, icon and status text and is told when the frame is attached and closed. On close the
 * query's results are closed too. The static helpers find the enclosing frame by walking up a
 * content's parents. Titles are shortened to the frame width.
 */
package com.fenvedex.ui.desktop;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;

import javax.jdo.Query;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Query frame (the "document" of a query)
 */
public class QueryFrame extends JInternalFrame {

	FrameContent content;
	/**
	 * The content's title at construction; tryCloseQuery() closes the session query by this name.
	 */
	String queryName;
	Query query;
	private JPanel panel = new JPanel();

	public QueryFrame(DesktopWindowManager desktop, final Query query, Component content) {
		// Main panel
		panel.setLayout(new BorderLayout());
		
		Color scrollBackground = DisplaySettings.getInstance().getGeneralStyle().resolveBackground();
		
		// Content pane
		getContentPane().setLayout(new BorderLayout());
		JScrollPane scroller = new JScrollPane(content);
		panel.add(scroller, BorderLayout.CENTER);
		getContentPane().add(panel, BorderLayout.CENTER);
		
		// Throws ClassCastException unless the component implements FrameContent; it must be set
		// before register(), which calls content.onAttached().
		this.content = (FrameContent) content;
		queryName = this.content.getTitle();

		SwingUtil.relayoutOnResize(content, scroller);
		
		register();
		
		// Use background color of the general style
		panel.setBackground(scrollBackground);
		scroller.getViewport().setBackground(scrollBackground);
		
		this.query = query;
		setClosable(true);
		setMaximizable(true);
		setIconifiable(true);
		setResizable(true);
		updateFrameIcon(true);
		desktop.add(this);
		desktop.cascadeFrame(this);
		// A veto of maximizing is ignored and the frame keeps its cascaded bounds.
		try { setMaximum(true); } catch (PropertyVetoException e) {}
		addInternalFrameListener(desktop);
		setVisible(true);
		content.requestFocus();
		setTitle(this.content.getTitle());
		
		// The title is refitted on each resize because its allowed width follows the frame width.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				setTitle(QueryFrame.this.content.getTitle());
				repaint();
			}
		});

		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				try {
					QueryFrame.this.content.onClosed();
					// Runtime failures here are swallowed and do not propagate out of the
					// listener.
					if (QueryFrame.this.query != null) QueryFrame.this.query.closeAll();
				} catch (RuntimeException re) {
					// Ignored
				}
			}
		});
	}
	
	public void register() {
		ViewStyle style = DisplaySettings.getInstance().getGeneralStyle();
		style.applyTo(this);
		style.applyTo(panel);
		content.onAttached();
	}
	
	public static void updateTitle(FrameContent content) {
		Component frame = (Component) content;
		while (frame != null && !(frame instanceof QueryFrame)) frame = frame.getParent();
		if (frame != null) {
			((QueryFrame) frame).setTitle(content.getTitle());
			frame.repaint();
		}
	}
	
	public static void closeFrame(FrameContent content) {
		Component frame = (Component) content;
		while (frame != null && !(frame instanceof QueryFrame)) frame = frame.getParent();
		if (frame != null) {
			QueryFrame qframe = (QueryFrame) frame;
			// The frame is closed only if closing the named query raised nothing, or there is no
			// name; a veto is just printed.
			if (!qframe.tryCloseQuery()) {
				try {
					qframe.setClosed(true);
				} catch (PropertyVetoException pve) {
					System.out.println("VETO");
				}
			}
		}
	}

	public void setTitle(String title) {		
		Font font = UIManager.getFont("InternalFrame.titleFont");
		int maxWidth = getSize().width - 80;

		Graphics g = getGraphics();
		super.setTitle(fitTitle(title, g, font, maxWidth));
		g.dispose();
	}

	/**
	 * <P>Shorten the title by replacing long parts between "=>" arrows
	 * with " ... ", until it fits in the allowed width.</P>
	 * 
	 * <P>If the title still does not fit in the allowed space, cut its tail
	 * and add the '...' suffix.</P>
	 */
	String fitTitle(String title, Graphics g, Font font, int maxWidth) {
		FontMetrics fm = g.getFontMetrics(font);
		if (fm.stringWidth(title) <= maxWidth) return title;

		int arrowIndex = -1;

		do {
			arrowIndex = title.indexOf("=>", arrowIndex + 1);
			if (arrowIndex < 0) break;

			// Find the following arrow
			int nextArrowIndex = title.indexOf("=>", arrowIndex + 2);
			if (nextArrowIndex < 0) break;

			// Part is already short
			if (nextArrowIndex - arrowIndex <= 7) continue;

			// Keeps text up to the first arrow and from the second on, e.g. "A=>LongPart=>B"
			// becomes "A=> ... =>B"; a replaced part spans exactly 7 characters, so the check
			// above skips it next time.
			title = title.substring(0, arrowIndex + 2) + " ... " + title.substring(nextArrowIndex);
			if (fm.stringWidth(title) <= maxWidth) break;
		} while (true);

		// Characters are then dropped one at a time until the text plus "..." fits; if even "..."
		// is too wide, the result is just "...".
		if (fm.stringWidth(title) > maxWidth) {
			// Cut the tail until the title with the suffix fits
			while (title.length() > 0 && fm.stringWidth(title + "...") > maxWidth) {
				title = title.substring(0, title.length() - 1);
			}
			title += "...";
		}

		return title;
	}
	
	public void updateFrameIcon(boolean windowOpen) {	
		setFrameIcon(CommonUtil.loadIcon(content.getIconName(windowOpen)));
	}
	
	String getStatusText() {
		return content.getStatusText();
	}
	
	/**
	 * Return true only if closing the named query failed.
	 */
	public boolean tryCloseQuery() {
		// Any failure, even an Error, is reported as true instead of being thrown.
		if (queryName != null) {
			try {
				ExplorerWindow.instance.getDatabaseSession().getQueryManager().closeQuery(queryName, true);
			} catch (Throwable t) {
				return true;
			}
		}
		
		return false;
	}
	
	public String toString() {
		return content.getTitle();
	}
}
