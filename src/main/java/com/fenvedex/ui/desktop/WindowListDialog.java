/*
 * Shows the desktop's frames in a list and applies window commands to the selected ones. The
 * constructor fills the list once from DesktopWindowManager, sets button states through
 * valueChanged, then registers itself as listener on the list and on every button. Buttons are
 * enabled by selection count. Tile and activate dispose the dialog, close keeps it open with a
 * reloaded list, and a double click in the list runs activate; action sources it does not handle
 * go to AbstractDialog.
 */
package com.fenvedex.ui.desktop;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.ui.AbstractDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("serial")
public class WindowListDialog extends AbstractDialog implements ListSelectionListener, MouseListener {

    JButton activateButton;
    JButton closeWindowsButton;
    JButton okButton;
    JButton tileHorizontalButton;
    JButton tileVerticalButton;
    /**
     * Holds the frame objects themselves; the default renderer shows each one's toString text.
     */
    JList windowList;

    public WindowListDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();

        // With no main window instance the list stays empty.
        if (ExplorerWindow.instance != null) {
            DesktopWindowManager desktop = ExplorerWindow.instance.getDesktop();
            windowList.setListData(desktop.getAllFrames());
        }

        // Sets the initial button states before any selection exists, so only OK starts enabled.
        valueChanged(null);
        windowList.addMouseListener(this);
        windowList.addListSelectionListener(this);
        okButton.addActionListener(this);
        activateButton.addActionListener(this);
        tileHorizontalButton.addActionListener(this);
        tileVerticalButton.addActionListener(this);
        closeWindowsButton.addActionListener(this);
    }

    // =======================
    // === ActionListener Interface === 
    
    public void actionPerformed(ActionEvent e) {
        DesktopWindowManager desktop = ExplorerWindow.instance.getDesktop();
        // Read once before branching; for tiling this array is exactly what tileFrames receives.
        Object[] selectedValues = windowList.getSelectedValues();
        Object source = e.getSource();
        if (source == okButton) {
            dispose();
        } else if (source == closeWindowsButton) {
            // The lowest selected index is kept; the selected frames are then closed last first,
            // skipping any that veto.
            int selectedIndex = windowList.getSelectedIndex();
            for (int i = selectedValues.length; i-- > 0;) {
                try {
                    QueryFrame window = 
                    	(QueryFrame) selectedValues[i];
                    window.setClosed(true);
                } catch (PropertyVetoException ex) {
                    // NOTHING
                }
            }
            windowList.setListData(desktop.getAllFrames());
            // Reselects near the old position, clamped to the new list size: an old index 3 in a
            // list now holding 2 selects index 1.
            windowList.setSelectedIndex(Math.min(selectedIndex,
            		windowList.getModel().getSize() - 1));
        } else if (source == tileHorizontalButton) {
            // Only the selected frames are tiled, spread over the whole desktop; the button needs
            // at least two selected.
            desktop.tileFrames(selectedValues, true);
            dispose();
        } else if (source == tileVerticalButton) {
            desktop.tileFrames(selectedValues, false);
            dispose();
        } else if (source == activateButton) {
            // Activates the first selected frame; the button is enabled only when exactly one is
            // selected.
            try {
                ((QueryFrame) windowList.getSelectedValue()).setSelected(true);
            } catch (PropertyVetoException ex) {
            }
            dispose();
        } else {
            super.actionPerformed(e);
        }
    }

    // =======================
    // === ListSelectionListener Interface === 
    
    public void valueChanged(ListSelectionEvent e) {
        // CALLED IF AN ITEM IS SELECTED OR UNSELECTED 
        int selectionCount;
        // Any exception while reading the selection counts as nothing selected, which turns off
        // every button but OK.
        try {
            selectionCount = windowList.getSelectedValues().length;
        } catch (Exception ex) {
            selectionCount = 0;
        }
        closeWindowsButton.setEnabled(selectionCount > 0);
        tileHorizontalButton.setEnabled(selectionCount > 1);
        tileVerticalButton.setEnabled(selectionCount > 1);
        activateButton.setEnabled(selectionCount == 1);
    }

    // =======================
    // === MouseListener Interface === 
    
    public void mousePressed(MouseEvent e) {
        // A double click on a list row is sent to actionPerformed as if it came from
        // activateButton, whatever that button's enabled state.
        if ((e.getClickCount() == 2) && (windowList.locationToIndex(e.getPoint()) >= 0)) {
            // DOUBLE CLICK IS IMPLEMENTED AS A MOUSE PRESSED EVENT
            actionPerformed(new ActionEvent(activateButton, 0, null));
        }
    }
    public void mouseClicked(MouseEvent e) {
        // NOT IMPLEMENTED
    }
    public void mouseEntered(MouseEvent e) {
        // NOT IMPLEMENTED
    }
    public void mouseExited(MouseEvent e) {
        // NOT IMPLEMENTED
    }
    public void mouseReleased(MouseEvent e) {
        // NOT IMPLEMENTED
    }

    private void initComponents() {
        JScrollPane windowListScrollPane = new JScrollPane();
        windowList = new JList();
        activateButton = new JButton();
        tileHorizontalButton = new JButton();
        tileVerticalButton = new JButton();
        closeWindowsButton = new JButton();
        okButton = new JButton();
        JPanel buttonShim = new JPanel();

        getContentPane().setLayout(new GridBagLayout());

        // The window's close box does nothing by itself; OK is the button that disposes the
        // dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Windows");
        setBackground((Color) UIManager.getDefaults().get("Panel.background"));
        windowListScrollPane.setViewportView(windowList);

        // The list fills column 0 across every row and takes all spare width through weightx.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridheight = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(12, 12, 12, 16);
        getContentPane().add(windowListScrollPane, constraints);

        activateButton.setMnemonic('A');
        activateButton.setText("Activate");
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.insets = new Insets(12, 0, 0, 12);
        // Relative placement puts Activate beside the list in column 1, row 0; the buttons after
        // it are placed at column 1, rows 1 to 4.
        getContentPane().add(activateButton, gridBagConstraints1);

        tileHorizontalButton.setMnemonic('H');
        tileHorizontalButton.setText("Tile Horizontally");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(tileHorizontalButton, gridBagConstraints2);

        tileVerticalButton.setMnemonic('V');
        tileVerticalButton.setText("Tile Vertically");
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(tileVerticalButton, gridBagConstraints3);

        closeWindowsButton.setMnemonic('C');
        closeWindowsButton.setText("Close Windows");
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(closeWindowsButton, gridBagConstraints4);

        okButton.setText("OK");
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 4;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.insets = new Insets(8, 0, 0, 12);
        getContentPane().add(okButton, gridBagConstraints5);

        // The shim has weighty 1, so it takes the spare height and the button rows stay at their
        // preferred height.
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.fill = GridBagConstraints.BOTH;
        gridBagConstraints6.weighty = 1.0;
        getContentPane().add(buttonShim, gridBagConstraints6);
        // Centres a 600x300 dialog on the screen: on a 1920x1080 screen it lands at 660,390.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 600) / 2, (screenSize.height - 300) / 2, 600, 300);
    }

}
