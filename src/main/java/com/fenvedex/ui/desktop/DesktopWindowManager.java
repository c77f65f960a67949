/*
 * Lays out, closes and tracks the internal frames of the main window. The five CommandActions name
 * this object as their handler, so each command comes back to handle, and accepts offers every
 * command except the window list only while frames exist. Tiling, cascading and closing run
 * between ExplorerWindow's saveFocusOwner and restoreFocus. As InternalFrameListener it updates
 * frame icons and focus, and clears the active view when that view's frame closes; every frame is
 * assumed to be a QueryFrame.
 */
package com.fenvedex.ui.desktop;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.ui.action.ActionHandler;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.mainwindow.ActionMenuItem;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

@SuppressWarnings("serial")
public class DesktopWindowManager extends JDesktopPane implements InternalFrameListener, ActionHandler { 

  static final int cascadeOffsetX = 24, cascadeOffsetY = 20;
  /**
   * Next cascade position, reset to 0,0 by cascadeWindows and read and advanced by cascadeFrame.
   */
  private int cascadeX, cascadeY;

  public CommandAction cascadeItem = new CommandAction(
			  "Cascade", KeyEvent.VK_C, 
			  null, "cascade", "Arrange the windows as overlapping tiles", this);
  
  public CommandAction tileHorizontalItem = new CommandAction(
			  "Tile Horizontally", KeyEvent.VK_H, 
			  null, "tile_h", "Arrange the windows as horizontal, nonoverlapping tiles", this);
  
  public CommandAction tileVerticalItem = new CommandAction(
			  "Tile Vertically", KeyEvent.VK_V, 
			  null, "tile_v", "Arrange the windows as vertical, nonoverlapping tiles", this);

  public CommandAction closeAllItem = new CommandAction(
		  	"Close All", 'l',
		  	null, "close_all", "Close all open windows", this);

  public CommandAction windowsItem = new CommandAction(
		  	"Windows...", KeyEvent.VK_W, 
		  	null, "windows", "Manage the currently open windows", this);

  public void handle(CommandAction a) {
	  if (a == cascadeItem) {
		  cascadeWindows();
	  }
	  else
	  if (a == tileHorizontalItem) {
		  tileWindows(true); // horizontal
	  }
	  else
	  if (a == tileVerticalItem) {
		  tileWindows(false); // vertical	
	  }
	  else
	  if (a == closeAllItem) {
		  closeAllWindows();
	  }
	  else
	  if (a == windowsItem) {
		  new WindowListDialog(ExplorerWindow.getFrame(), true).show();
	  }
  }

  /**
   * The window list is always available; the other commands need at least one internal frame on
   * the desktop.
   */
  public boolean accepts(CommandAction a) {
	  if (a == windowsItem) {
		  return true;
	  }

	  return getAllFrames().length > 0;
  }

  public void tileWindows(boolean horizontal) {
	  tileFrames(getAllFrames(), horizontal);
  }

  /**
   * The list may be any subset of the desktop's frames, as the window list dialog passes; each
   * element must be a JInternalFrame, and unlisted frames keep their bounds.
   */
  public void tileFrames(Object[] list, boolean horizontal) {
    ExplorerWindow.instance.saveFocusOwner();

    // Figure out how many frames there are
    int frameCount = list.length;
    if (frameCount == 0) {
      return;
    }

    // Assign rows & cols
    int rows = (int)Math.sqrt(frameCount);
    int cols = rows;
    for (int i = 0; i < 2; i++) {
      if (rows * cols < frameCount) {
        cols++;
      }
    }
    if (rows * cols < frameCount) {
      rows++;
    }

    // Define frames per row: the first rows hold one frame less
    int shortRows = rows * cols - frameCount;
    int rowFrames = cols - 1;

    // Tile the frames
    Dimension size = getSize();
    // Horizontal mode swaps the axes: each row becomes a vertical strip across the width, with its
    // frames stacked down the height.
    int width = horizontal ? size.width : size.height;
    int height = horizontal ? size.height : size.width;
    int index = 0;
  	for (int row = 0; row < rows; row++) {
  		// Edges sit at index*extent/count and each size is the next edge minus this one, so
  		// integer rounding is spread out and the strips end exactly at the desktop edge: 1000 over
  		// 3 gives 0, 333, 666 with sizes 333, 333, 334.
  		int frameY = row * width / rows;
  		int frameH = (row + 1) * width / rows - frameY;
  		if (row == shortRows) {
  			rowFrames++;
  		}
  		for (int col = 0; col < rowFrames; col++) {
          JInternalFrame frame = (JInternalFrame) list[index++];

          try {
              frame.setSelected(true);
          } catch (PropertyVetoException ex) {
              // NOTHING
          }
  			
          try {
              // Iconified or maximized frames go back to normal state so the bounds set below
              // apply to the frame as shown; vetoes are ignored.
              if (!frame.isClosed()) {
                  if (frame.isIcon()) {
                      frame.setIcon(false);
                  } else if (frame.isMaximum()) {
                      frame.setMaximum(false);
                  }
              }
          }
          catch (PropertyVetoException ex) {
              // NOTHING
          }

          int frameX = col * height / rowFrames;
  			int frameW = (col + 1) * height / rowFrames - frameX;
  			if (horizontal) {
  				frame.setBounds(frameY, frameX, frameH, frameW);
  			}
  			else {
  				frame.setBounds(frameX, frameY, frameW, frameH);
  			}
  		}
  	}
      ExplorerWindow.instance.restoreFocus();
  }

  public void cascadeWindows() {
    ExplorerWindow.instance.saveFocusOwner();
    cascadeY = cascadeX = 0;
    JInternalFrame[] frames = getAllFrames();
    // Works from the end of the array, so frames[0] gets the largest offset.
    for (int i = frames.length; i-- > 0;) {
        JInternalFrame frame = frames[i];
        try {
        	if (!frame.isClosed()) {
        		if (frame.isIcon()) {
        		  frame.setIcon(false);
        		} else if (frame.isMaximum()) {
        		  frame.setMaximum(false);
        		}
        	}
        }
        catch (PropertyVetoException ex) {
        	// NOTHING
        }
        cascadeFrame(frame);
    }
    ExplorerWindow.instance.restoreFocus();
  }

  void cascadeFrame(JInternalFrame frame) {
    Dimension size = getSize();
    // Frames take 70% of each dimension, and each offset wraps to 0 on its own once the frame
    // would reach that edge. On a 1000x700 desktop frames are 700x490; x wraps at 312 since
    // 312+700>=1000, and y wraps at 220.
    int width = size.width * 7 / 10;
    int height = size.height * 7 / 10;
    if (cascadeX + width >= size.width) {
        cascadeX = 0;
    }
    if (cascadeY + height >= size.height) {
        cascadeY = 0;
    }
    frame.setBounds(cascadeX, cascadeY, width, height);
    cascadeX += cascadeOffsetX;
    cascadeY += cascadeOffsetY;
  }

  /**
   * A vetoed close prints VETO and the loop goes on, leaving that frame open.
   */
  public void closeAllWindows() {
    ExplorerWindow.instance.saveFocusOwner();
    JInternalFrame[] frames = getAllFrames();
    for (int i = frames.length; i-- > 0;) {
        try {
            frames[i].setClosed(true);
        }
        catch (PropertyVetoException ex) {
            System.out.println("VETO");
        }
    }
    ExplorerWindow.instance.restoreFocus();
  }

  /**
   * Walking back from the second-to-last item, removes entries until it reaches a separator, for
   * which getItem returns null; items above the separator and the menu's last item stay. New
   * entries go in just after the separator, or from index 0 if none was found.
   */
  public void rebuildWindowMenu(JMenu windowMenu) {
      // Remove query window submenu items (if needed): 
      int position = windowMenu.getItemCount() - 1;
      while (position-- > 0) {
          JMenuItem item = windowMenu.getItem(position);
          if ((item == windowMenu) || (item == null)) {
              break;
          } else {
              windowMenu.remove(position);
          }
      }

      // Add menu items for currently opened query frames: 
      JInternalFrame[] frames = getAllFrames();
      Font font = SwingUtil.getFont();
      for (int i = 0; i < frames.length; i++) {
    	  // Each entry is numbered from 1, its mnemonic is the first digit of that number, and its
    	  // title is the status text fitted to 400 in the menu font.
    	  final QueryFrame frame = (QueryFrame) frames[i];
    	  String s = Integer.toString(i + 1);
    	  Graphics g = getGraphics();
    	  String title = frame.fitTitle(frame.getStatusText(), g, 
    	  				font, 400);
    	  g.dispose();
    	  JMenuItem item = new JMenuItem(s + " " + title);
    	  windowMenu.insert(item, ++position);

    	  // Add shortcut (characters will be capital automatically)
    	  item.setMnemonic(s.charAt(0));

    	  // Empty icon and standard menu margin:
    	  item.setIcon(CommonUtil.getEmptyIcon());
    	  item.setMargin(ActionMenuItem.menuMargin);

    	  // Activate selected window:
    	  item.addActionListener(new ActionListener() {
    		  public void actionPerformed(ActionEvent ae) {
    			  try {
    				  frame.setSelected(true);
    			  } catch (PropertyVetoException ex) {
    			  }
    		  }
    	  });
      }
  }

  /**
   * Acts only on the frame at index 0 of getAllFrames.
   */
  public void clearSelection() {
	  JInternalFrame[] frames = getAllFrames(); 
	  if (frames.length > 0) { 
		  try { 
			  frames[0].setSelected(false); 
		  } catch (PropertyVetoException ex) { 
			  // NOTHING 
		  } 
	  }
  }

  public void refreshFrames() {
	  JInternalFrame[] frames = getAllFrames();
	  for (int i = frames.length; i-- > 0;) { 
		  QueryFrame frame = (QueryFrame)frames[i]; 
		  frame.content.onOpened(); 
	  }
  }

  public void resetFrames() {
	  JInternalFrame[] frames = getAllFrames();
	  for (int i = frames.length; i-- > 0;) { 
		  QueryFrame frame = (QueryFrame)frames[i]; 
		  frame.register();
	  }
  }

  // =================
  // === InternalFrameListener Interface === 
  
  public void internalFrameOpened(InternalFrameEvent e) {
  }

  public void internalFrameClosing(InternalFrameEvent e) {
  }

  /**
   * Clears the active view when it is the closed frame's content, so the window no longer refers
   * to it.
   */
  public void internalFrameClosed(InternalFrameEvent e) {
	  QueryFrame frame = (QueryFrame)e.getSource();
	  if (ExplorerWindow.instance.getActiveView() == frame.content) { 
		  // DETACH THE ACTIVE VIEW IF IT IS BEING CLOSED 
		  ExplorerWindow.instance.clearActiveView(); 
	  } 
  }

  public void internalFrameIconified(InternalFrameEvent e) {
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }

  /**
   * Focus goes to the frame's content, which must be a Component.
   */
  public void internalFrameActivated(InternalFrameEvent e) {
      QueryFrame frame = (QueryFrame)e.getSource();
      frame.updateFrameIcon(true);
      ((Component)frame.content).requestFocus();
  }

  public void internalFrameDeactivated(InternalFrameEvent e) {
      QueryFrame frame = (QueryFrame)e.getSource();
      frame.updateFrameIcon(false);
  }
}
