/*
 * Lets the user choose a view tab and a user class, then edit which of that class's fields the
 * view shows, in what order, and with which sort mode. Selecting in viewList and classList
 * resolves a ClassView (ordering) from the chosen ViewSet, and the shown list, the hidden list and
 * the sort combo are then filled from it. Four CommandActions put buttons above the two field
 * lists and bind Alt+arrow keys, and they call back into handle and accepts. handle changes the
 * ClassView, reloads both lists, restores a nearby selection and asks the main window to refresh
 * its views.
 */
package com.fenvedex.encoding;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.Session;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.client.settings.views.ClassView;
import com.fenvedex.client.settings.views.FieldEntry;
import com.fenvedex.client.settings.views.ViewSet;
import com.fenvedex.ui.action.ActionHandler;
import com.fenvedex.ui.action.CommandAction;
import com.fenvedex.ui.mainwindow.ToolButton;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.UserClassMeta;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves as the handler for its own four actions, as the selection listener for all four lists and
 * as the action listener for the sort combo, so each callback below branches on the event source
 * or the action.
 */
public final class FieldOrderPanel extends JPanel implements ActionListener, ListSelectionListener, ActionHandler {
    /**
     * Set only when a main window instance exists, and used here only to fill the class list.
     */
    private Session session;

    /**
     * Replaced on every view or class selection change, together with ordering.
     */
    private ViewSet selectedView;

    /**
     * The ClassView being edited; it is null while no view or no class is selected, and handle,
     * refreshLists and actionPerformed all read it.
     */
    private ClassView ordering;

    /**
     * Each action is given this panel as its handler, so triggering it by button or key reaches
     * handle, with accepts as the gate.
     */
    private CommandAction moveUpAction = new CommandAction("Move Field Up", 0, CommandAction.altKeyStroke(KeyEvent.VK_UP), "moveUp", "Move the selected field up", this);
    private CommandAction moveDownAction = new CommandAction("Move Field Down", 0, CommandAction.altKeyStroke(KeyEvent.VK_DOWN), "moveDown", "Move the selected field down", this);
    /**
     * Hide uses Alt+Right and Show uses Alt+Left because fieldsPanel places the shown list in the
     * left column and the hidden list in the right one.
     */
    private CommandAction hideAction = new CommandAction("Hide Field", 0, CommandAction.altKeyStroke(KeyEvent.VK_RIGHT), "moveRight", "Remove the selected field from the view", this);
    private CommandAction showAction = new CommandAction("Show Field", 0, CommandAction.altKeyStroke(KeyEvent.VK_LEFT), "moveLeft", "Add the selected field to the view", this);

    private boolean dirty;

    JComboBox orderingCombo;
    JList classList;
    JList hiddenFieldList;
    JList shownFieldList;
    JList viewList;

    JPanel hiddenPanel;
    JPanel shownPanel;
    JPanel selectorPanel;

    /**
     * buildUi must run first, because every list and panel used below is created there.
     */
    public FieldOrderPanel() {
        buildUi();
        // With no main window instance the session stays null and the class list stays empty, so
        // no ordering can be chosen.
        if (ExplorerWindow.instance != null) {
            session = ExplorerWindow.instance.getDatabaseSession();
            classList.setListData(session.getStore().getAllHandles(false));
        }
        viewList.setListData(DisplaySettings.getInstance().getTabs());

        FieldCellRenderer renderer = new FieldCellRenderer();
        shownFieldList.setCellRenderer(renderer);
        hiddenFieldList.setCellRenderer(renderer);

        // Only buttons made by createButton may go into shownPanel and hiddenPanel, since
        // refreshButtons casts every child of those panels to ToolButton.
        shownPanel.add(moveUpAction.createButton());
        shownPanel.add(moveDownAction.createButton());
        shownPanel.add(hideAction.createButton());

        hiddenPanel.add(showAction.createButton());

        refreshButtons();

        moveUpAction.bindKey(shownPanel);
        moveDownAction.bindKey(shownPanel);
        hideAction.bindKey(shownPanel);
        showAction.bindKey(hiddenPanel);

        refreshButtons();

        // Listeners are attached after the lists are filled and the buttons placed, so the
        // selection and combo callbacks never run against a half-built panel.
        viewList.addListSelectionListener(this);
        classList.addListSelectionListener(this);
        shownFieldList.addListSelectionListener(this);
        hiddenFieldList.addListSelectionListener(this);

        orderingCombo.addActionListener(this);
    }

    /**
     * Selecting the view and the class fires valueChanged, which loads that pair's ordering;
     * removing the selector then fixes the panel to that one view and class.
     */
    public void selectField(String viewName, UserClassMeta classMeta) {
        viewList.setSelectedValue(DisplaySettings.getInstance().findTab(viewName), false);
        classList.setSelectedValue(classMeta, false);

        // The panel uses a one-column GridLayout, so once the selector is removed the fields panel
        // is the only row left.
        remove(selectorPanel);
        doLayout();
    }

    public void handle(CommandAction action) {
        // Repeats the accepts check, so a key press with no selection, or one at a list edge, does
        // nothing.
        if (!accepts(action)) {
            return;
        }
        // Show acts on the hidden list; the other three actions act on the shown list.
        JList fieldList = action == showAction ? hiddenFieldList : shownFieldList;
        // Indices are captured before the ClassView changes so that a matching selection can be
        // restored after the lists reload.
        int[] shownIndices = fieldList.getSelectedIndices();
        Object[] selectedFields = fieldList.getSelectedValues();
        // Moving up walks the selection from the top down so each field moves into a slot already
        // vacated; for example, with {2,3} selected, 2 moves to 1 and then 3 moves to 2, and the
        // selection becomes {1,2}.
        if (action == moveUpAction) {
            for (int i = 0; i < selectedFields.length; i++) {
                ordering.moveFieldUp((FieldEntry) selectedFields[i]);
                shownIndices[i]--;
            }
        } else if (action == moveDownAction) {
            // Moving down walks from the bottom up for the same reason: with {2,3} selected, 3
            // moves to 4 and then 2 moves to 3.
            for (int i = selectedFields.length - 1; i >= 0; i--) {
                ordering.moveFieldDown((FieldEntry) selectedFields[i]);
                shownIndices[i]++;
            }
        } else if (action == hideAction) {
            for (int i = selectedFields.length - 1; i >= 0; i--) {
                ordering.hideField((FieldEntry) selectedFields[i]);
            }
            if (shownIndices.length > 0) {
                shownIndices = new int[] {shownIndices[0]};
            }
        } else if (action == showAction) {
            for (int i = selectedFields.length - 1; i >= 0; i--) {
                ordering.showField((FieldEntry) selectedFields[i]);
            }
            if (shownIndices.length > 0) {
                shownIndices = new int[] {shownIndices[0]};
            }
        }
        if (ordering != null) {
            refreshLists();
        }

        // Each restored index is clamped into the reloaded list; hiding row 5, the last of 6,
        // leaves 5 rows, so index 5 becomes 4, and a move-up result below 0 becomes 0.
        int curSize = fieldList.getModel().getSize();
        if (curSize > 0) {
            // Collects the union of the restored rows' bounds so the whole new selection can be
            // scrolled into view.
            Rectangle bounds = null;
            for (int i = shownIndices.length - 1; i >= 0; i--) {
                int index = shownIndices[i];
                if (index >= curSize) {
                    index = curSize - 1;
                } else if (index < 0) {
                    index = 0;
                }
                Rectangle rc = fieldList.getCellBounds(index, index);
                if (bounds == null) {
                    bounds = rc;
                }
                if (rc != null) {
                    bounds = bounds.union(rc);
                }
                shownIndices[i] = index;
            }
            // Focus returns to the field list so that the same Alt+arrow key can be pressed again
            // at once.
            fieldList.requestFocus();
            fieldList.setSelectedIndices(shownIndices);
            fieldList.repaint();
            if (bounds != null) {
                fieldList.scrollRectToVisible(bounds);
            }
        } else if (classList != null) {
            classList.requestFocus();
        }

        // Notifies the main window so that open views pick up the new field order or visibility.
        ExplorerWindow.instance.refreshViews();
    }

    /**
     * Chooses the list the same way handle does. Move Up is refused when the first selected row is
     * 0, and Move Down is refused when the last selected row is the last row; with 5 rows and
     * {1,4} selected, Move Down is refused because 4 equals 5-1. Hide and Show need only a
     * selection.
     */
    public boolean accepts(CommandAction action) {
        JList fieldList = action == showAction ? hiddenFieldList : shownFieldList;
        int[] shownIndices = fieldList.getSelectedIndices();
        if (shownIndices.length == 0) {
            return false;
        }
        if (action == moveUpAction) {
            return shownIndices[0] != 0;
        } else if (action == moveDownAction) {
            return shownIndices[shownIndices.length - 1] < fieldList.getModel().getSize() - 1;
        } else {
            return true;
        }
    }

    public void valueChanged(ListSelectionEvent event) {
        // Skips intermediate events while a selection is being dragged, so each change is handled
        // once.
        if (event.getValueIsAdjusting()) {
            return;
        }
        // Selecting in one field list clears the other, so an action always has one clear target;
        // the clear fires an event with index -1, which the >=0 check ignores, so the two lists
        // don't keep clearing each other.
        if (event.getSource() == shownFieldList) {
            if (shownFieldList.getSelectedIndex() >= 0) {
                hiddenFieldList.clearSelection();
                shownFieldList.requestFocus();
                refreshButtons();
            }
            return;
        } else if (event.getSource() == hiddenFieldList) {
            if (hiddenFieldList.getSelectedIndex() >= 0) {
                shownFieldList.clearSelection();
                hiddenFieldList.requestFocus();
                refreshButtons();
            }
            return;
        }

        // Only a change in the view or class list reaches this point, and it rebuilds ordering
        // from scratch from the current pair.
        ordering = null;

        selectedView = (ViewSet) viewList.getSelectedValue();
        if (selectedView != null) {
            UserClassMeta classMeta = (UserClassMeta) classList.getSelectedValue();
            if (classMeta != null) {
                ordering = selectedView.getView(classMeta);
            }
        }

        if (ordering != null) {
            refreshLists();
        } else {
            // With no view or class chosen, both field lists are emptied and the combo is
            // disabled, so no sort change can reach a null ordering.
            Object[] emptyList = new Object[0];
            shownFieldList.setListData(emptyList);
            hiddenFieldList.setListData(emptyList);
            orderingCombo.setEnabled(false);
            refreshButtons();
        }
    }

    /**
     * Requires a non-null ordering. The sort mode is used directly as the combo index, so 0, 1 and
     * 2 line up with None, By Type and By Name.
     */
    private void refreshLists() {
        shownFieldList.setListData(ordering.getShownFields());
        hiddenFieldList.setListData(ordering.getHiddenFields());
        orderingCombo.setEnabled(true);
        orderingCombo.setSelectedIndex(ordering.getSortMode());
        refreshButtons();
    }

    /**
     * Asks every button in both button panels to update its own enabled state after the selection
     * or the lists change.
     */
    private void refreshButtons() {
        java.util.List buttons = new ArrayList();
        buttons.addAll(Arrays.asList(shownPanel.getComponents()));
        buttons.addAll(Arrays.asList(hiddenPanel.getComponents()));
        for (int i = buttons.size() - 1; i >= 0; i--) {
            ((ToolButton) buttons.get(i)).updateEnabled();
        }
    }

    /**
     * The combo is enabled only by refreshLists, which runs once ordering is set, so user changes
     * here always have an ordering. Only the shown list is reloaded after the sort mode changes.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == orderingCombo) {
            ordering.setSortMode(orderingCombo.getSelectedIndex());
            shownFieldList.setListData(ordering.getShownFields());
            refreshButtons();
            ExplorerWindow.instance.refreshViews();
        }
    }

    /**
     * Sets a tooltip on each row: the type "<id>" gets a fixed description, and any other type
     * gets its class name from FieldMeta.toClassName followed by the entry's text. Every value
     * must be a FieldEntry.
     */
    static class FieldCellRenderer extends DefaultListCellRenderer implements java.io.Serializable {
        public java.awt.Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            java.awt.Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            FieldEntry field = (FieldEntry) value;
            String type = field.getType();
            String tooltipText =
                    type.equals("<id>")
                    ? "The Object ID in database"
                    : FieldMeta.toClassName(type) + " " + field.toString();
            ((JComponent) comp).setToolTipText(tooltipText);
            return comp;
        }
    }

    /**
     * The panel has two equal rows. On top, column 0 holds the view label, the view list, the
     * ordering label and the combo, and column 1 holds the class list spanning three rows; below
     * are the shown and hidden lists side by side.
     */
    private void buildUi() {
        selectorPanel = new JPanel();
        JLabel viewLabel = new JLabel();
        JScrollPane viewSelectorPane = new JScrollPane();
        viewList = new JList();
        JLabel classLabel = new JLabel();
        JScrollPane jclassListScrollPane = new JScrollPane();
        classList = new JList();
        JLabel orderingLabel = new JLabel();
        orderingCombo = new JComboBox();
        JPanel fieldsPanel = new JPanel();
        JPanel shownPanelWrapper = new JPanel();
        JPanel shownLabelPanel = new JPanel();
        JLabel shownLabel = new JLabel();
        shownPanel = new JPanel();
        JScrollPane shownFieldsListScrollPane = new JScrollPane();
        shownFieldList = new JList();
        JPanel hiddenPanelWrapper = new JPanel();
        JPanel hiddenLabelPanel = new JPanel();
        JLabel hiddenLabel = new JLabel();
        hiddenPanel = new JPanel();
        JScrollPane hiddenFieldsListScrollPane = new JScrollPane();
        hiddenFieldList = new JList();

        setLayout(new GridLayout(0, 1, 0, 8));

        selectorPanel.setLayout(new GridBagLayout());

        viewLabel.setText("View:");
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 8, 2, 0);
        selectorPanel.add(viewLabel, gridBagConstraints);

        // A fixed preferred width of 120 with no horizontal weight keeps the view column narrow,
        // while the class column, with weightx 1, takes the extra width.
        viewSelectorPane.setPreferredSize(new Dimension(120, 0));
        viewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        viewSelectorPane.setViewportView(viewList);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 8, 0, 0);
        selectorPanel.add(viewSelectorPane, gridBagConstraints);

        classLabel.setText("Class:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(8, 12, 2, 0);
        selectorPanel.add(classLabel, gridBagConstraints);

        classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jclassListScrollPane.setViewportView(classList);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 12, 0, 8);
        selectorPanel.add(jclassListScrollPane, gridBagConstraints);

        orderingLabel.setText("Field Ordering");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(12, 8, 2, 0);
        selectorPanel.add(orderingLabel, gridBagConstraints);

        // The order of these entries defines the sort mode numbers that refreshLists and
        // actionPerformed exchange with the ClassView.
        orderingCombo.setModel(new DefaultComboBoxModel(new String[] {"None", "By Type", "By Name"}));
        orderingCombo.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 8, 0, 0);
        selectorPanel.add(orderingCombo, gridBagConstraints);

        add(selectorPanel);

        // Two equal columns: shown fields on the left, hidden fields on the right.
        fieldsPanel.setLayout(new GridLayout(1, 2, 12, 12));
        fieldsPanel.setBorder(new EmptyBorder(new Insets(8, 8, 8, 8)));

        shownPanelWrapper.setLayout(new BorderLayout(0, 2));

        shownLabelPanel.setLayout(new GridBagLayout());

        shownLabel.setText("Shown Fields:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        shownLabelPanel.add(shownLabel, gridBagConstraints);

        // Right-aligned button rows with weightx 1 fill the space beside each label, pushing the
        // buttons to the right edge.
        shownPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        shownLabelPanel.add(shownPanel, gridBagConstraints);

        shownPanelWrapper.add(shownLabelPanel, BorderLayout.NORTH);

        shownFieldsListScrollPane.setViewportView(shownFieldList);
        shownPanelWrapper.add(shownFieldsListScrollPane, BorderLayout.CENTER);

        fieldsPanel.add(shownPanelWrapper);

        hiddenPanelWrapper.setLayout(new BorderLayout(0, 2));

        hiddenLabelPanel.setLayout(new GridBagLayout());

        hiddenLabel.setText("Hidden Fields:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
        hiddenLabelPanel.add(hiddenLabel, gridBagConstraints);

        hiddenPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        hiddenLabelPanel.add(hiddenPanel, gridBagConstraints);

        hiddenPanelWrapper.add(hiddenLabelPanel, BorderLayout.NORTH);

        hiddenFieldsListScrollPane.setViewportView(hiddenFieldList);
        hiddenPanelWrapper.add(hiddenFieldsListScrollPane, BorderLayout.CENTER);

        fieldsPanel.add(hiddenPanelWrapper);

        add(fieldsPanel);
    }
}
