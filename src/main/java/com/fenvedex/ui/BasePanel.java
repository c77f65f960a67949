/*
 * Abstract Swing panel that subclasses extend to show a titled, scrolling component, attach a
 * context menu and answer commands. The title, subtitle and status getters return null and execute
 * and canExecute return false by default, so subclasses override only what they support, while
 * setVisibleTabs and reload must be implemented. addPopupMenu keeps its menu in one field, which
 * showPopup later hands to the application together with a screen position.
 */
package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Base class of the explorer panels.
 */
public abstract class BasePanel extends JPanel implements CommandListener {

	/**
	 * Tab identifiers that are passed as a set to setVisibleTabs.
	 */
	public static enum Code { DETAILS, BOOKMARKS, SCHEMA, QUERY, MENU, DATA }

	/**
	 * Shared 2-pixel inset applied to every component added through addTitledComponent.
	 */
	private final static Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);

	protected final Explorer app;
	/**
	 * Holds only the menu from the latest addPopupMenu call, and showPopup uses it for every
	 * component, so a second call also changes the menu shown for earlier components.
	 */
	private PopupMenu popupMenu;

    protected BasePanel(final Explorer app) {
		this.app = app;
	}

    /**
     * Note: this method does not perform any data binding.
     */
    protected final void addTitledComponent(String title, JComponent content) {
    	// The layout is replaced on each call, and a second call puts its label and scroll pane
    	// into the same NORTH and CENTER regions.
    	setLayout(new BorderLayout());

    	final JLabel label = new JLabel(title);
    	label.setBorder(SwingHelper.getPaddedBorder());
    	add(label, BorderLayout.NORTH);

    	content.setBorder(emptyBorder);
    	final JScrollPane scrollPane = new JScrollPane(content);
    	add(scrollPane, BorderLayout.CENTER);
    }

	public String getTitle() {
		return null;
	}

	public String getSubtitle() {
		return null;
	}

	public String getStatus(boolean blocked) {
		return null;
	}

    public abstract void setVisibleTabs(Set<Code> tabs);

    public abstract void reload();


    protected final void addPopupMenu(final JComponent comp, final PopupMenu menu) {
    	popupMenu = menu;
    	comp.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
	            // Checked on press only, and isMetaDown also matches a right-button press on
	            // platforms whose popup trigger comes on release.
	            if (e.isPopupTrigger() || e.isMetaDown()) {
	                showPopup(comp, e.getPoint());
	            }
            }
        });
    }

    final void showPopup(final JComponent comp, final Point p) {
    	// Converts p in place from component to screen coordinates, so (10, 5) in a component at
    	// screen (100, 200) becomes (110, 205).
    	SwingUtilities.convertPointToScreen(p, comp);
		app.showPopupMenu(popupMenu, p);
    }

	public boolean execute(CMD cmd) throws Exception {
		return false;
	}

	public boolean canExecute(CMD cmd) {
		return false;
	}

	/**
	 * @return The Explorer application instance
	 */
	public final Explorer getApplication() {
		// Reads the static Explorer.instance, not the app field passed to the constructor.
		return Explorer.instance;
	}

	public final Connection getConnection() {
		return getApplication().getConnections();
	}

}
