package com.fenvedex.queryform.assist;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.ui.mainwindow.AppMenu;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.jdo.ToolThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A data panel showing tool threads and their output.<p>
 */
public class ThreadPanel
  extends JPanel
  implements ActionSource
{
  //
  // Fields
  //
  
  private ExplorerWindow mainFrame;    // The application main window
  
  private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  
  private DefaultListModel threadModel = new DefaultListModel();
  
  private JList threadList = new JList(threadModel);
  
  private OutputModel outputModel = new OutputModel(this);
  
  private JList outputList = new JList(outputModel);
  
  private ObjectAction outputActions = new OutputActions();

  private MouseHandler mouseHandler = new MouseHandler(this);
  
  private AppMenu rootMenu; // The pop-up menu
  
  private int count;
  
  
  //
  // Constructor
  //
  
  /**
   * Constructs a new thread panel with empty list of threads.<p>
   */
  public ThreadPanel(ExplorerWindow mainFrame)
  {
    setLayout(new BorderLayout());
    
    // Split pane vertically
    splitPane.setRequestFocusEnabled(false);
    add(splitPane, "Center");
    
    // Set main frame link
    this.mainFrame = mainFrame;
    
    // Configure threadList
    threadList.setPrototypeCellValue("dummy"); // for performance
    
    // Build top panel of split
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    
    JLabel label = new JLabel("Threads");
    label.setBorder(SwingUtil.getInsetBorder());
    p.add(label, "North");
    p.add(new JScrollPane(threadList), "Center");
    splitPane.setTopComponent(p);
    
    // Create and assign cell renderer to threadList
    threadList.setCellRenderer(new DefaultListCellRenderer()
    {
      private ImageIcon runningIcon = CommonUtil.loadIcon("running.gif");
      private ImageIcon stoppedIcon = CommonUtil.loadIcon("stopped.gif");
      
      public Component getListCellRendererComponent(JList list, Object value,
                                                    int index, boolean isSelected,
                                                    boolean cellHasFocus)
      {
        JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof ToolThread)
        {
          ToolThread thread = (ToolThread)value;
          if (thread.isRunning())
          {
            label.setIcon(runningIcon);
          }
          else
          {
            label.setIcon(stoppedIcon);
          }
        }
        
        return label;
      }
    });

    // Add listener and update output list and panel selection
    threadList.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent event)
      {
        // The log now belongs to another thread, so all rows are refreshed and the old output
        // selection and scroll position are dropped.
        outputModel.update(false);
        outputList.getSelectionModel().clearSelection();
        outputList.ensureIndexIsVisible(0);
      }
    });

    // Configure outputList
    outputList.setPrototypeCellValue("dummy"); // for performance
    
    // Build bottom panel of split
    p = new JPanel();
    p.setLayout(new BorderLayout());
    
    label = new JLabel("Output");
    label.setBorder(SwingUtil.getInsetBorder());
    p.add(label, "North");
    p.add(new JScrollPane(outputList), "Center");
    splitPane.setBottomComponent(p);
    
    // Add mouse handler to main panel and lists
    addMouseListener(mouseHandler);
    threadList.addMouseListener(mouseHandler);
    outputList.addMouseListener(mouseHandler);
    
    // Set divider location
    splitPane.setDividerLocation(240);
    doLayout();
    
    // Add local focus listeners
    mainFrame.addFocusListeners(this, true);
  }

  /**
   * Updates the list cell height and lays out the panel again.<p>
   */
  public void relayout()
  {
    updateCellHeight();
    doLayout();
  }
  
  /**
   * Applies a font to this component and all its descendents.<p>
   */
  public void applyFont()
  {
    updateCellHeight();
    
    DisplaySettings displaySettings = DisplaySettings.getInstance();
    ViewStyle viewStyle = displaySettings.getLeftTabbedWindowsStyle();
    
    viewStyle.applyRecursively(threadList);
    viewStyle.applyRecursively(outputList);

    // The style font is applied to the whole panel, labels included, after the lists get their
    // view style.
    SwingUtil.setFontRecursive(this, DisplaySettings.getInstance().getLeftTabbedWindowsStyle().getFont());
  }
  
  /**
   * Updates the list cells height according to the current font.<p>
   */
  private void updateCellHeight()
  {
    // Update default list cell size according to new font
    if (mainFrame != null)
    {
      // getGraphics returns null until the frame can be displayed. The cell heights are then left
      // as they are.
      Graphics g = ExplorerWindow.getFrame().getGraphics();
      if (g != null)
      {
        FontMetrics fm = g.getFontMetrics(DisplaySettings.getInstance().getLeftTabbedWindowsStyle().getFont());
        // Example: a font height of 15 pixels gives 17-pixel rows in both lists.
        int height = fm.getHeight() + 2; // small padding
        threadList.setFixedCellHeight(height);
        outputList.setFixedCellHeight(height);
        g.dispose();
      }
    }
  }
  
  /**
   * Adds a tool thread to the list and makes it selected.<p>
   */
  public void addThread(final ToolThread toolThread)
  {
    // Add dynamic output update support
    toolThread.invokeOnLogChange(new Runnable()
    {
      public void run()
      {
         // The log callback may run on the tool's own thread, so model and list changes are
         // deferred to the event dispatch thread, as Swing requires.
         SwingUtilities.invokeLater(new Runnable()
         {
           private int counter = 0;
          
           public void run()
           {
             // Update model element to repaint the thread entry
             int index = threadModel.indexOf(toolThread);
             if (index >= 0) // can be -1 if the thread was removed from the list
             {
               // Setting the same element fires a contents change, so the renderer redraws the
               // running or stopped icon.
               threadModel.set(index, toolThread);
             }
             
             if (getSelectedThread() == toolThread)
             {
               outputModel.update(false);
               // Keeps the newest output line in view while the selected thread writes.
               outputList.ensureIndexIsVisible(outputModel.getSize() - 1);
             }
           }
         });
      }
    });
    
    // Call window switch on thread finish
    toolThread.invokeOnFinish(new Runnable()
    {
      public void run()
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            mainFrame.switchView(31);
          }
        });
      }
    });
    
    // Add thread to panel list
    threadModel.addElement(toolThread);
    // Selecting the new entry fires the selection listener, which reloads the output list for it.
    threadList.setSelectedIndex(threadModel.getSize() - 1);
  }
  
  /**
   * Removes all threads from the list.<p>
   */
  public void clearThreads()
  {
    threadModel.clear();
    outputModel.update(false);
  }
  
  /**
   * Getter.<p>
   */
  ToolThread getSelectedThread()
  {
    return (ToolThread)threadList.getSelectedValue();
  }

  //
  // Mouse handler
  //
  
  static class MouseHandler extends MouseAdapter
  {
    private final ThreadPanel owner;
    
    MouseHandler(ThreadPanel owner) { this.owner = owner; }
    
    public void mousePressed(MouseEvent event)
    {
      // The meta flag marks a right-button press, which catches platforms that report the popup
      // trigger only on release.
      if (event.isPopupTrigger() || event.isMetaDown())
      {
        Point p = event.getPoint();
        SwingUtilities.convertPointToScreen(p, (Component)event.getSource());
        // Focus moves to the thread list so the menu actions work on the thread selection.
        owner.threadList.requestFocus();
        owner.mainFrame.showPopup(owner.getPopupMenu(), p);
      }
    }
  }
  
  
  //
  // Pop-up menu items
  //
  
  /**
   * Returns the pop-up menu, creating it on first use.<p>
   */
  public AppMenu getPopupMenu()
  {
    // Built once on first use and reused afterwards. ExplorerWindow.instance must already be set
    // by then.
    if (rootMenu == null)
    {
      rootMenu = new AppMenu("Roots", 0, null);
      
      rootMenu.addAction(ExplorerWindow.instance.startServerAction);
      rootMenu.addSeparator();

      rootMenu.addAction(ExplorerWindow.instance.uploadToServerAction);
      rootMenu.addAction(ExplorerWindow.instance.downloadFromServerAction);
      rootMenu.addSeparator();

      rootMenu.addAction(ExplorerWindow.instance.rebuildAllExtentsAction);
      rootMenu.addAction(ExplorerWindow.instance.rebuildAllIndexesAction);
      rootMenu.addAction(ExplorerWindow.instance.startGarbageCollectorAction);
      rootMenu.addSeparator();
      
      rootMenu.addAction(ExplorerWindow.instance.stopThreadAction);
      rootMenu.addActionWithText(ExplorerWindow.instance.deleteAction, "Delete Thread");
      rootMenu.addActionWithText(ExplorerWindow.instance.copyAction, "Copy Selected Output");
    }
    
    return rootMenu;
  }
  
  /**
   * Retrieves the object action for this view.<p>
   */
  public ObjectAction getAction()
  {
    return outputActions;
  }

  /**
   * Clears the output selection.<p>
   */
  public void refreshState()
  {
    // Clear output selection
    outputList.getSelectionModel().clearSelection();
  }
  
  /**
   * This method allows to dispose the action when not needed.<p>
   */
  public void disposeAction()
  {
    // nothing to dispose, return
  }
  
  //
  // Output action
  //
  
  private class OutputActions extends ObjectAction
  {
    /**
     * Retrieves true if selected text can be copied to clipboard.<p>
     */
    public boolean canCopy()
    {
      // Copy applies only while this panel is the active view and at least one output line is
      // selected.
      return mainFrame.getActiveView() == ThreadPanel.this &&
             outputList.getSelectedIndex() >= 0;
    }
    
    /**
     * Copies the output lines selected in the outputList to the system clipboard as plain text.<p>
     */
    public void copy()
    {
      ToolThread toolThread = getSelectedThread();
      if (toolThread == null)
      {
        return;
      }
      
      StringBuffer temp = new StringBuffer(4*1024);

      // Retrieve selected range
      Object[] lines = outputList.getSelectedValues();
      for (int i = 0; i < lines.length; i++)
      {
        // Every line ends with a newline, including the last one.
        temp.append(lines[i] + "\n");
      }

      // Show error instead of clipboard copy when output is too large
      if (temp.length() > 1024*16)
      {
        JOptionPane.showMessageDialog(ExplorerWindow.getFrame(), "Selected output is too large for Copy.", "Output Copy Error", JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        Clipboard clipboard = getToolkit().getSystemClipboard();
        StringSelection output = new StringSelection(temp.toString());
        clipboard.setContents(output, new ClipboardHandler());
      }
    }
    
    /**
     * Retrieves true if selected threads can be deleted.<p>
     */
    public boolean canDelete()
    {
      // Delete is enabled only when at least one thread is selected and none of them is running.
      Object[] selected = threadList.getSelectedValues();
      if (selected == null || selected.length == 0)
      {
        return false;
      }
      
      int i = selected.length;
      while(i-- > 0)
      {
        if (((ToolThread)selected[i]).isRunning())
        {
          return false;
        }
      }
      
      return true;
    }
    
    /**
     * Deletes the selected threads.<p>
     */
    public void delete()
    {
      int[] selected = threadList.getSelectedIndices();
      if (selected == null || selected.length <= 0)
      {
        return;
      }
      
      // Process selected threads in reverse order
      int i = selected.length;
      int m = 0;
      while(i-- > 0)
      {
        m = selected[i];
        ToolThread toolThread = (ToolThread)threadModel.get(m);
        // Running threads stay in the list. Only stopped ones are removed.
        if (toolThread.isRunning())
        {
          continue;
        }
        
        // Stop and remove selected thread
        toolThread.requestStop();
        threadModel.remove(m);
      }
      
      // Update selection
      m = Math.min(selected[0], threadModel.getSize() - 1);
      if (m >= 0)
      {
        threadList.setSelectedIndex(m);
      }
      else
      {
        // An empty list produces no selection event, so the output is cleared here.
        outputModel.update(false);
      }
    }
    
    /**
     * Retrieves true if selected threads can be stopped.<p>
     */
    public boolean canInsert()
    {
      // Stopping is enabled only when at least one thread is selected and all of them are running.
      Object[] selected = threadList.getSelectedValues();
      if (selected == null || selected.length == 0)
      {
        return false;
      }
      
      int i = selected.length;
      while(i-- > 0)
      {
        if (!((ToolThread)selected[i]).isRunning())
        {
          return false;
        }
      }
      
      return true;
    }
    
    /**
     * Stops the selected threads after confirmation.<p>
     */
    public void onRefresh()
    {
      int ret = SwingUtil.showOptionDialog(ExplorerWindow.getFrame(), 
                                     "Are you sure you want to stop the selected thread[s] ?",
                                     "Thread Stopping",
                                     JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      // OK_OPTION and YES_OPTION share the same value, so this accepts the Yes answer.
      if (ret != JOptionPane.OK_OPTION)
      {
        return;
      }
      
      Object[] threads = threadList.getSelectedValues();
      int i = threads.length;
      while(i-- > 0)
      {
        ToolThread thread = (ToolThread)threads[i];
        thread.requestStop();
      }
    }
  }

  //
  // Clipboard event handler
  //
  
  class ClipboardHandler implements ClipboardOwner
  {
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
    }
  }
    
  //
  // Output model
  //

  /**
   * The tool thread views output list model.<p>
   */
  static class OutputModel extends AbstractListModel
  {
    /**
     * Row count last announced to listeners, not the live log size. getSize returns it so the list
     * stays consistent with the log between updates.
     */
    int size;
    
    private final ThreadPanel owner;
    
    OutputModel(ThreadPanel owner) { this.owner = owner; }
    
    public int getSize()
    {
      return size;
    }

    public Object getElementAt(int index)
    {
      ToolThread toolThread = owner.getSelectedThread();
      // Reads the currently selected thread's log. The list only asks for indices below size, and
      // update sets size to 0 when nothing is selected, so the null selection is not reached here.
      return toolThread.getLog().get(index);
    }
    
    void update(boolean last)
    {
      ToolThread toolThread = owner.getSelectedThread();
      if (toolThread == null)
      {
        if (size > 0)
        {
          // Interval ends are inclusive, hence size - 1.
          fireIntervalRemoved(owner.outputList, 0, size - 1);
        }
        
        size = 0;
      }
      else
      {
        final int newSize = toolThread.getLog().size();
        // With last true only the final existing row is refreshed, otherwise every existing row
        // is. Example: size 10 gives row 9 alone, or rows 0 to 9. Every caller in this panel
        // passes false.
        fireContentsChanged(owner.outputList, last ? size - 1 : 0, size - 1);
        if (size < newSize)
        {
          fireIntervalAdded(owner.outputList, size, newSize - 1);
        }
        else if (newSize < size)
        {
          fireIntervalRemoved(owner.outputList, newSize, size - 1);
        }
        
        size = newSize;
      }
    }
  }
}
