/*
 * Desktop pane that hosts the document frames, all of which are cast to DocumentFrame. It carries
 * out the window commands (cascade, tile, close all, window list) and rebuilds the frame entries
 * in the Window menu. As an internal frame listener it updates frame icons, focuses content when a
 * frame is activated, and tells the event router when a frame closes. Layout and close-all runs
 * are wrapped in beginBatch/endBatch on the owner's event router. cascadeX and cascadeY carry the
 * next cascade offset from one cascadeFrame call to the next.
 */
package com.fenvedex.ui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

@SuppressWarnings("serial")
public final class MdiDesktop extends JDesktopPane implements InternalFrameListener, CommandListener {
    
    private final Explorer owner;

    /**
     * Left offset for the next cascaded frame; it is reset by cascadeFrames and wraps to 0 in
     * cascadeFrame.
     */
    private int cascadeX;
    
    private int cascadeY;
    
    MdiDesktop(Explorer owner) {
        this.owner = owner;
    }
    
    /**
     * Returns true only for the five window commands it handles, and false for any other command.
     */
    public boolean execute(final CMD id) {
        switch (id) {
            case WINDOW_CASCADE: {
                cascadeFrames();
                break;
                
            } case WINDOW_TILE_HOR: {
                tileFrames(true);
                break;

            } case WINDOW_TILE_VER: {
                tileFrames(false);
                break;
                
            } case WINDOW_CLOSE_ALL: {
                closeAllFrames();
                break;
                
            } case WINDOW_LIST: {
                new WindowListDialog(Explorer.getMainFrame(), true).setVisible(true);
                break;
                
            } default: {
                return false;
                
            }
        }
        return true;
    }
    
    /**
     * Arranging or closing frames needs at least one frame; the window list is always available.
     */
    public boolean canExecute(CMD id) {
        switch (id) {
            case WINDOW_CASCADE: 
            case WINDOW_TILE_HOR: 
            case WINDOW_TILE_VER: 
            case WINDOW_CLOSE_ALL:
                return getAllFrames().length > 0;
                
            case WINDOW_LIST: 
                return true;

            default: {
                return false;
                
            }
        }
    }
    
    /**
     * Replaces the frame entries in the Window menu. These sit after the last separator and before
     * the final item, which is kept.
     */
    public void updateWindowMenu(JMenu windowMenu) {
        int i = windowMenu.getItemCount() - 1;
        // The scan starts at the second-to-last item and removes items until it reaches a
        // separator, for which getItem returns null. Example: for [Cascade, Tile, separator, F1,
        // F2, List], it removes F2 and F1 and stops with i at the separator, so new entries are
        // inserted from index 3.
        while (i-- > 0) {
            JMenuItem item = windowMenu.getItem(i);
            if (item == windowMenu || item == null) break;
            windowMenu.remove(i);
        }
        JInternalFrame[] frames = getAllFrames();
        Font font = SwingHelper.getDefaultFont();
        for (int j = 0; j < frames.length; j++) {
            DocumentFrame frame = (DocumentFrame) frames[j];

            String idx = Integer.toString(j + 1);
            // getGraphics may be null while the desktop is not displayable; a non-null one is
            // disposed after the title has been fitted to 400 px.
            Graphics g = getGraphics();
            String title = frame.fitTitle(frame.getContent().getSubtitle(), g, font, 400);
            if (g != null) g.dispose();
            JMenuItem item = new JMenuItem(idx + " " + title);
            windowMenu.insert(item, ++i);
            // The mnemonic is the first digit of the number, so frame 10 gets the same mnemonic as
            // frame 1.
            item.setMnemonic(idx.charAt(0));
            item.setIcon(EditorUtil.getEmptyIcon());
            item.setMargin(CommandMenuItem.MARGIN);
            item.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            frame.setSelected(true);
                        } catch (PropertyVetoException pve) {
                            // Ignore
                        }
                    }
                }
            );
        }
    }
    
    public void tileFrames(boolean horizontally) {
        tileFrameArray(getAllFrames(), horizontally);
    }

    /**
     * Lays the frames out in a grid of bands across the width (horizontally) or the height, and
     * splits each band into cells along the other side.
     */
    public void tileFrameArray(Object[] frames, boolean horizontally) {
        int len = frames.length;
        if (len == 0) return;
        
        owner.getEventRouter().beginBatch();

        // Starts from floor(sqrt(len)) rows and columns, adds up to two columns and then one row
        // until the grid holds every frame. Example: for 5 frames, s is 2, and 2x2 is too small,
        // so the grid becomes 2x3.
        final int s = (int) Math.sqrt(len);
        int rowsCount = s;
        int colsCount = s;
        for (int i = 0; i < 2; i++) {
            if (rowsCount * colsCount < len) colsCount++;
        }
        if (rowsCount * colsCount < len) rowsCount++;
        
        // The spare cells make the first bands one cell shorter. Example: for 5 frames on 2x3,
        // remainder is 1, so band 0 gets 2 frames and band 1 gets 3.
        int remainder = rowsCount * colsCount - len;
        // rows from the remainder row on get one more cell
        int cellsCount = colsCount - 1;
        int k = 0;
        Dimension desktopSize = getSize();
        int max = horizontally ? desktopSize.width : desktopSize.height;
        int min = horizontally ? desktopSize.height : desktopSize.width;
        for (int i = 0; i < rowsCount; i++) {
            // Integer division gives edges that touch with no gaps: 1000 px over 3 bands gives
            // 0-333, 333-666 and 666-1000.
            int x1 = i * max / rowsCount;
            int x2 = (i + 1) * max / rowsCount;
            
            if (i == remainder) cellsCount++;
            for (int j = 0; j < cellsCount; j++) {
                JInternalFrame frame = (JInternalFrame) frames[k++];
                try {
                    frame.setSelected(true);
                } catch (PropertyVetoException pve) {
                    // Ignore
                }
                // Iconified or maximized frames are restored first so that the new bounds take
                // effect on a normal frame.
                try {
                    if (!frame.isClosed()) {
                        if (frame.isIcon()) {
                            frame.setIcon(false);
                        } else if (frame.isMaximum()) {
                            frame.setMaximum(false);
                        }
                    }
                } catch (PropertyVetoException pve) {
                    // ignore
                }
                int y1 = j * min / cellsCount;
                int y2 = (j + 1) * min / cellsCount;
                if (horizontally) {
                    frame.setBounds(x1, y1, x2 - x1, y2 - y1);
                } else {
                    // In vertical tiling the band and cell coordinates are swapped, so bands run
                    // across the height.
                    frame.setBounds(y1, x1, y2 - y1, x2 - x1);
                }
            }
        }
        owner.getEventRouter().endBatch();
    }
    
    /**
     * Cascade all internal frames
     */
    public void cascadeFrames() {
        // Offsets restart at the corner for each cascade, and frames are placed from the last one
        // returned by getAllFrames to the first.
        owner.getEventRouter().beginBatch();
        cascadeY = 0;
        cascadeX = 0;
        JInternalFrame allFrames[] = getAllFrames();
        int i = allFrames.length;
        while (i-- > 0) {
            JInternalFrame frame = allFrames[i];
            try {
                if (!frame.isClosed()) {
                    if (frame.isIcon()) {
                        frame.setIcon(false);
                    } else if (frame.isMaximum()) {
                        frame.setMaximum(false);
                    }
                }
            } catch (PropertyVetoException pve) {
                // Ignore
            }
            cascadeFrame(allFrames[i]);
        }
        owner.getEventRouter().endBatch();
    }

    /**
     * Gives each frame 70% of the desktop size and steps the offset by 24 px to the right and 20
     * px down. Example: on a 1000x800 desktop, frames are 700x560 and y wraps to 0 at 240, since
     * 240 + 560 reaches 800.
     */
    void cascadeFrame(JInternalFrame frame) {
        Dimension desktopSize = getSize();
        int frameWidth = desktopSize.width * 7 / 10;
        int frameHeight = desktopSize.height * 7 / 10;
        // The offset wraps to 0 on each axis where the frame would reach the desktop edge.
        if (cascadeX + frameWidth >= desktopSize.width) cascadeX = 0;
        if (cascadeY + frameHeight >= desktopSize.height) cascadeY = 0;
        frame.setBounds(cascadeX, cascadeY, frameWidth, frameHeight);
        cascadeX += 24;
        cascadeY += 20;
    }

    public void closeAllFrames() {
        owner.getEventRouter().beginBatch();

        JInternalFrame[] frames = getAllFrames();
        for (JInternalFrame frame : frames) {
            try {
                // A vetoed close leaves the frame open and only prints "VETO".
                frame.setClosed(true);
            } catch (PropertyVetoException pve) {
                System.out.println("VETO");
            }
        }
        owner.getEventRouter().endBatch();
    }

    /**
     * Only the first frame returned by getAllFrames is deselected; with no frames this does
     * nothing.
     */
    public void deselectFrames() {
        JInternalFrame[] frames = getAllFrames();
        if (frames.length > 0) try {
            frames[0].setSelected(false);
        } catch (PropertyVetoException pve) {
            // Ignore
        }
    }
    
    /**
     * Every hosted frame must be a DocumentFrame, or the cast fails.
     */
    public void refreshAll() {
        JInternalFrame[] frames = getAllFrames();
        for (JInternalFrame frame : frames) {
            ((DocumentFrame) frame).applyStyle();
        }
    }

    /**
     * Activation switches the frame's icon to its active form and moves keyboard focus into its
     * content.
     */
    public void internalFrameActivated(InternalFrameEvent e) {
        DocumentFrame frame = (DocumentFrame) e.getSource();
        frame.updateFrameIcon(true);
        frame.getContent().requestFocus();
    }
    
    public void internalFrameClosing(InternalFrameEvent e) {
    }
    
    /**
     * The closed frame's content is reported to the event router.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
        DocumentFrame frame = (DocumentFrame) e.getSource();
        owner.getEventRouter().contentClosed(frame.getContent());
    }

    public void internalFrameDeactivated(InternalFrameEvent e) {
        DocumentFrame frame = (DocumentFrame) e.getSource();
        frame.updateFrameIcon(false);
    }

    public void internalFrameDeiconified(InternalFrameEvent e) {
    }

    public void internalFrameIconified(InternalFrameEvent e) {
    }

    public void internalFrameOpened(InternalFrameEvent e) {
    }

}
