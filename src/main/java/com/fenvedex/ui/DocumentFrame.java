package com.fenvedex.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Internal frame showing an ItemPanel in a scroll pane; its title is shortened to fit the frame
 * width.
 */
public final class DocumentFrame extends JInternalFrame {

    /** Content to be represented. */
    private final ItemPanel content;

    /** Inner 'div' panel to be colored as background. */
    private final JPanel wrapperPanel;

    /** Decoration around the view. */
    private final JScrollPane scrollPane;

    /** Creates a frame for the given content on the desktop. */
    public DocumentFrame(MdiDesktop desktop, ItemPanel content) {
        this.scrollPane = new JScrollPane(content);
        this.wrapperPanel = new JPanel();
        wrapperPanel.setLayout(new BorderLayout());
        wrapperPanel.add(scrollPane, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(wrapperPanel, BorderLayout.CENTER);
        this.content = content;
        SwingHelper.linkLayout(content, this.scrollPane);
        // Needs content assigned, since it calls content.refresh.
        applyStyle();
        // Frame decorations
        setClosable(true);
        setMaximizable(true);
        setIconifiable(true);
        setResizable(true);
        updateFrameIcon(true);
        // Cascade adjusting
        desktop.add(this);
        desktop.cascadeFrame(this);
        // Maximize to occupy full MDI space
        try {
            // A vetoed maximize leaves the frame at its cascaded bounds.
            setMaximum(true);
        } catch (PropertyVetoException exc) {
        }
        // Enable focus tracking
        this.addInternalFrameListener(desktop);
        // Show
        setVisible(true);
        content.requestFocus();
        // First time set proper shortened title.
        setTitle(this.content.getTitle());
        // Arrange automatic GUI notifications.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Re-fits from the full content title, so widening the frame restores shortened
                // text.
                DocumentFrame.this.setTitle(DocumentFrame.this.content.getTitle());
                DocumentFrame.this.repaint();
            }
        });
    }

    public ItemPanel getContent() {
        return content;
    }

    // Event reactions //////////////////////////////////////////////////////

    /** Applies the session view style and refreshes the content. */
    public void applyStyle() {
        ViewStyle style = ExplorerConfig.getSessionSettings().getViewStyle();
        style.applyToComponent(this);
        style.applyToComponent(wrapperPanel);
        style.applyToComponent(scrollPane.getViewport());
        this.content.refresh();
    }

    /** Updates mdi frame icon depending on focus state. */
    public void updateFrameIcon(boolean windowFocused) {
        ImageIcon icon = EditorUtil.loadIcon(
            content.getIconName(windowFocused));
        this.setFrameIcon(icon);
    }

    // Internal frame specific mechanics ////////////////////////////////////

    /**
     * Adjust title for the current frame width.
     */
    @Override
    public void setTitle(String title) {
        Font font = UIManager.getFont("InternalFrame.titleFont");
        // Fits the title into 80 pixels less than the frame width.
        int width = this.getSize().width - 80;
        Graphics g = this.getGraphics();
        title = fitTitle(title, g, font, width);
        if (g != null) g.dispose();
        super.setTitle(title);
    }

    /**
     * Reduces title string to the given width preserving base part.
     */
    String fitTitle(String text, Graphics g, Font font, int width) {
        if (g == null) return text;
        // Shorten if too long.
        FontMetrics metrics = g.getFontMetrics(font);
        if (metrics.stringWidth(text) > width) {
            // Reducing phase #1: shorten embedded wrappers.
            int p1 = -1;
            while (true) {
                p1 = text.indexOf("=>", p1 + 1);
                if (p1 < 0) break;
                int p2 = text.indexOf("=>", p1 + 2);
                if (p2 < 0) break;
                // Spans of 7 characters or fewer are kept. A replaced span becomes exactly 7 ("=>"
                // plus " ... "), so it is skipped when the search continues.
                if (p2 - p1 <= 7) continue;
                // "A=>abcdefgh=>B" becomes "A=> ... =>B".
                text = text.substring(0, p1 + 2) + " ... " + text.substring(p2);
                if (metrics.stringWidth(text) > width) continue;
                break;
            }
            if (metrics.stringWidth(text) > width) {
                // Reducing phase #2: shorten base.
                while (text.length() > 0) {
                    if (metrics.stringWidth(text + "...") <= width) {
                        break;
                    }
                    text = text.substring(0, text.length() - 1);
                }
                text += "...";
            }
        }
        return text;
    }

    // Easy access to widely used base label.
    @Override
    public String toString() {
        return content.getTitle();
    }
}
