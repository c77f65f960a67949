/*
 * Swing form for editing how one view lays out the fields of one managed type. Choosing a view and
 * a class fetches that view's FieldOrdering, and loadMembers copies its shown and hidden members
 * into two lists and its order into the combo. Toolbar commands go through canExecute and execute,
 * which change the ordering, reload both lists, restore a clamped selection and refresh the
 * Explorer. Selection in the two member lists is kept exclusive, and selectedFieldOrdering is the
 * shared state that every edit acts on.
 */
package com.fenvedex.ui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.persistence.metamodel.ManagedType;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Form to edit field orderings in type views.
 */
public final class MemberViewPanel extends JPanel implements ActionListener, ListSelectionListener, CommandListener {

	private DatabaseConnection controller;
	/**
	 * View picked in viewList, re-read on every view or class selection change.
	 */
	private TypeView selectedView;
	/**
	 * Ordering being edited; null while either list has no selection, which empties the member
	 * lists and disables the combo.
	 */
	private FieldOrdering selectedFieldOrdering;
	
	public MemberViewPanel() {
		// Must come first: every list, combo and toolbar field used below is created there.
		initComponents();
		
		// Managed types are listed only when an Explorer instance exists; otherwise no class can
		// be picked and no ordering is ever loaded.
		if (Explorer.instance != null) {
			classList.setListData(EditorUtil.getSortedManagedTypes());
		}
		viewList.setListData(ExplorerConfig.getViewSettings().getViews());
		
		// One renderer is shared by both member lists and adds a tooltip with the member's type
		// name.
		MemberCellRenderer vtr = new MemberCellRenderer();
		shownList.setCellRenderer(vtr);
		hiddenList.setCellRenderer(vtr);
		
		if (Explorer.instance != null) {
			// The event router is told when either member list gains or loses focus.
			shownList.addFocusListener(Explorer.instance.getEventRouter());
			hiddenList.addFocusListener(Explorer.instance.getEventRouter());
		}
		
		// Up, down and hide act on the shown list and show acts on the hidden list, the same split
		// canExecute and execute use to pick their list.
		shownToolbar.add(CMD.MEMBER_UP.createToolButton());
		shownToolbar.add(CMD.MEMBER_DOWN.createToolButton());
		shownToolbar.add(CMD.MEMBER_HIDE.createToolButton());
		hiddenToolbar.add(CMD.MEMBER_SHOW.createToolButton());
		
		updateButtons();
		
		// Each accelerator is bound to the toolbar that holds that command's button.
		CMD.MEMBER_UP.registerAcceleratorFor(shownToolbar);
		CMD.MEMBER_DOWN.registerAcceleratorFor(shownToolbar);
		CMD.MEMBER_HIDE.registerAcceleratorFor(shownToolbar);
		CMD.MEMBER_SHOW.registerAcceleratorFor(hiddenToolbar);
		
		updateButtons();
		
		// Listeners are attached last, so the list filling above cannot reach valueChanged before
		// the panel is fully set up.
		viewList.addListSelectionListener(this);
		classList.addListSelectionListener(this);
		shownList.addListSelectionListener(this);
		hiddenList.addListSelectionListener(this);
		orderCombo.addActionListener(this);
	}
	
	/**
	 * Each setSelectedValue fires valueChanged, so the ordering is loaded once both the view and
	 * the class are set; removing selectorPanel also removes the order combo, so only the member
	 * lists stay editable.
	 */
	public void selectView(TypeView view, Class clazz) {
		viewList.setSelectedValue(view, false);
		classList.setSelectedValue(EditorUtil.getManagedType(clazz), false);
		remove(selectorPanel); // hides the view and class selectors
		// Lays out the panel again after selectorPanel is removed.
		doLayout();
	}
	
	public void valueChanged(final ListSelectionEvent e) {
		// Only the final event of a drag selection is handled.
		if (e.getValueIsAdjusting()) {
			return;
		}
		
		// Selecting in one member list clears the other; the cleared list then fires an event with
		// index -1, which takes no action here, so this does not loop.
		if (e.getSource() == shownList) {
			if (shownList.getSelectedIndex() >= 0) {
				hiddenList.clearSelection();
				shownList.requestFocus();
				updateButtons();
			}
			return;
		} else if (e.getSource() == hiddenList) {
			if (hiddenList.getSelectedIndex() >= 0) {
				shownList.clearSelection();
				hiddenList.requestFocus();
				updateButtons();
			}
			return;
		}
		
		// Any other source is the view or class list, so the ordering is rebuilt from both
		// selections.
		selectedFieldOrdering = null;
		selectedView = (TypeView) viewList.getSelectedValue();
		if (selectedView != null) {
			ManagedType selectedMT = (ManagedType) classList.getSelectedValue();
			if (selectedMT != null) {
				selectedFieldOrdering = selectedView.getViewFor(selectedMT);
			}
		}

		if (selectedFieldOrdering != null) {
			loadMembers();
		} else {
			// No ordering: both lists are emptied and the combo disabled, so no command or order
			// change can run.
			Object[] emptyArray = new Object[0];
			shownList.setListData(emptyArray);
			hiddenList.setListData(emptyArray);
			orderCombo.setEnabled(false);
			updateButtons();
		}
	}
	
	private void loadMembers() {
		// The lists receive array copies, so they do not follow later edits and must be reloaded
		// after each change.
		shownList.setListData(selectedFieldOrdering.getShownFields());
		hiddenList.setListData(selectedFieldOrdering.getHiddenFields());
		orderCombo.setEnabled(true);
		// The combo index equals the FieldOrder ordinal: "None", "By Type", "By Name" line up with
		// USER_DEFINED, BY_TYPE, BY_NAME.
		orderCombo.setSelectedIndex(selectedFieldOrdering.getOrder().ordinal());
		updateButtons();
	}
	
	@SuppressWarnings({"rawtypes","unchecked"})
	private void updateButtons() {
		// Buttons from both toolbars are gathered and cast to BTN, which holds because the
		// constructor adds only command tool buttons to them.
		ArrayList btns = new ArrayList();
		btns.addAll(Arrays.asList(shownToolbar.getComponents()));
		btns.addAll(Arrays.asList(hiddenToolbar.getComponents()));
		for (BTN btn: (ArrayList<BTN>) btns) {
			btn.refreshEnabled();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == orderCombo) {
			// setOrder re-sorts, but only the shown list is reloaded because the hidden list is
			// always sorted by name whatever the order; choosing None keeps the current shown
			// sequence.
			selectedFieldOrdering.setOrder(FieldOrder.values()[orderCombo.getSelectedIndex()]);
			shownList.setListData(selectedFieldOrdering.getShownFields());
			updateButtons();
			Explorer.instance.refresh();
		}
	}
	
	/**
	 * Returns false without changing anything when canExecute rejects the command; otherwise edits
	 * the ordering, reloads, reselects and returns true.
	 */
	public boolean execute(CMD cmd) {
		
		if (!canExecute(cmd)) {
			return false;
		}
		
		JList focusedList = cmd == CMD.MEMBER_SHOW ? hiddenList : shownList;
		int[] selected = focusedList.getSelectedIndices();
		// Indices and values come from the same selection and are both in ascending order, so
		// selected[i] is the position of values[i].
		Object[] values = focusedList.getSelectedValues();
		
		if (cmd == CMD.MEMBER_UP) {
			// Moving top-down keeps adjacent picks together: indices 2 and 3 become 1 and 2, and
			// each remembered index drops by one to follow its member.
			for (int i=0; i<values.length; i++) {
				selectedFieldOrdering.moveUp((ViewMember) values[i]);
				selected[i]--;
			}
		} else if (cmd == CMD.MEMBER_DOWN) {
			// Moving bottom-up keeps the lower pick from being pushed by the upper: for indices 3
			// and 4, 4 goes to 5 first, then 3 goes to 4.
			int i = values.length;
			while (i-- > 0) {
				selectedFieldOrdering.moveDown((ViewMember) values[i]);
				selected[i]++;
			}
		} else if (cmd == CMD.MEMBER_HIDE) {
			// Each hideField moves one member and re-sorts both lists, so the order of the calls
			// does not affect the result.
			int i = values.length;
			while (i-- > 0) {
				selectedFieldOrdering.hideField((ViewMember) values[i]);
			}
			if (selected.length > 0) {
				// Only the first old index is kept, so the member that slides into that slot gets
				// selected; past the end it is clamped below.
				selected = new int[]{selected[0]}; // next element will be selected
			}
		} else if (cmd == CMD.MEMBER_SHOW) {
			int i = values.length;
			while (i-- > 0) {
				selectedFieldOrdering.showField((ViewMember) values[i]);
			}
			if (selected.length > 0) {
				selected = new int[]{selected[0]}; // next element will be selected
			}
		}

		if (selectedFieldOrdering != null) {
			// Both lists are refreshed from the ordering's new arrays, and the combo is updated,
			// since up and down switch the order to user-defined.
			loadMembers();
		}
		
		// Size after the reload; hiding the only shown member leaves zero.
		int size = focusedList.getModel().getSize();
		if (size > 0) { // may be empty if only one element hidden or shown...
			Rectangle bounds = null;
			
			// Each index is clamped to [0, size-1], e.g. hiding index 4 of 5 leaves size 4, so 4
			// becomes 3; the cell rectangles are joined so all selected rows can be scrolled into
			// view.
			int i = selected.length;
			while (i-- > 0) {
				int n = selected[i];
				if (n >= size) {
					n = size - 1;
				} else if (n < 0) {
					n = 0;
				}
				Rectangle r = focusedList.getCellBounds(n, n);
				if (bounds == null) {
					bounds = r;
				}
				if (r != null) {
					bounds = bounds.union(r);
				}
				selected[i] = n;
			}
			
			focusedList.requestFocus();
			focusedList.setSelectedIndices(selected);
			focusedList.repaint();
			if (bounds != null) {
				focusedList.scrollRectToVisible(bounds);
			}
		} else if (classList != null){ 
			classList.requestFocus();
		}
		
		// Every command that runs refreshes the Explorer, so open views show the new layout.
		Explorer.instance.refresh();
		
		return true;
	}
	
	/**
	 * The list is chosen by command, not by focus; with nothing selected in it, every command is
	 * disabled.
	 */
	public boolean canExecute(CMD cmd) {
		JList focusedList = cmd == CMD.MEMBER_SHOW ? hiddenList : shownList;
		int[] selected = focusedList.getSelectedIndices();
		if (selected.length == 0) {
			return false;
		}

		switch (cmd) {
			case MEMBER_SHOW:
			case MEMBER_HIDE:
				return true; // at least one item is selected
			case MEMBER_UP:
				// Selection is ascending, so a first index of 0 means the top member cannot move
				// and up is refused for the whole selection.
				return selected[0] != 0; // first selected is not already the first
			case MEMBER_DOWN:
				// Down is allowed only if the last selected row is above the list's final row.
				return selected[selected.length - 1] < focusedList.getModel().getSize() - 1; // last selected is not last
		}
		
		// Any other command is refused.
		return false;
	}	
	
	static class MemberCellRenderer extends DefaultListCellRenderer {
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			ViewMember member = (ViewMember) value;
			// Tooltip is the type name followed by the displayed name, e.g. "java.lang.String
			// title".
			String tooltip = member.getTypeName() + " " + member;
			((JComponent)comp).setToolTipText(tooltip);
			return comp;
		}
		
	}

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        selectorPanel = new javax.swing.JPanel();
        javax.swing.JLabel viewLabel = new javax.swing.JLabel();
        javax.swing.JScrollPane viewListScroll = new javax.swing.JScrollPane();
        viewList = new javax.swing.JList();
        javax.swing.JLabel classLabel = new javax.swing.JLabel();
        javax.swing.JScrollPane classListScroll = new javax.swing.JScrollPane();
        classList = new javax.swing.JList();
        javax.swing.JLabel orderCaption = new javax.swing.JLabel();
        orderCombo = new javax.swing.JComboBox();
        javax.swing.JPanel centralPanel = new javax.swing.JPanel();
        javax.swing.JPanel shownPanel = new javax.swing.JPanel();
        javax.swing.JPanel shownFieldsPanel = new javax.swing.JPanel();
        javax.swing.JLabel shownFieldsLabel = new javax.swing.JLabel();
        shownToolbar = new javax.swing.JPanel();
        javax.swing.JScrollPane shownListScroll = new javax.swing.JScrollPane();
        shownList = new javax.swing.JList();
        javax.swing.JPanel hiddenPanel = new javax.swing.JPanel();
        javax.swing.JPanel hiddenFieldsPanel = new javax.swing.JPanel();
        javax.swing.JLabel hiddenFieldsLabel = new javax.swing.JLabel();
        hiddenToolbar = new javax.swing.JPanel();
        javax.swing.JScrollPane hiddenListScroll = new javax.swing.JScrollPane();
        hiddenList = new javax.swing.JList();

        // One column, equal-height rows with an 8-pixel gap: selectors on top, member lists below.
        setLayout(new java.awt.GridLayout(0, 1, 0, 8));

        selectorPanel.setLayout(new java.awt.GridBagLayout());

        viewLabel.setText("View:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(8, 8, 2, 0);
        selectorPanel.add(viewLabel, gridBagConstraints);

        // A preferred height of 0 leaves the list's height to weighty in the grid.
        viewListScroll.setPreferredSize(new java.awt.Dimension(230, 0));

        viewList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        viewListScroll.setViewportView(viewList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
        selectorPanel.add(viewListScroll, gridBagConstraints);

        classLabel.setText("Class:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
        gridBagConstraints.insets = new java.awt.Insets(8, 12, 2, 0);
        selectorPanel.add(classLabel, gridBagConstraints);

        classList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        classListScroll.setViewportView(classList);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // The class list spans rows 1 to 3, next to the view list, the caption and the combo.
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 12, 0, 8);
        selectorPanel.add(classListScroll, gridBagConstraints);

        orderCaption.setText("Field Ordering");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(12, 8, 2, 0);
        selectorPanel.add(orderCaption, gridBagConstraints);

        // Entry order must match the FieldOrder declaration, because indices and ordinals are used
        // interchangeably.
        orderCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "None", "By Type", "By Name" }));
        orderCombo.setEnabled(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 8, 0, 0);
        selectorPanel.add(orderCombo, gridBagConstraints);

        // Kept in a field so selectView can remove the whole selector area.
        add(selectorPanel);

        // Two equal columns: shown fields on the left, hidden fields on the right.
        centralPanel.setLayout(new java.awt.GridLayout(1, 2, 12, 12));

        centralPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(8, 8, 8, 8)));
        shownPanel.setLayout(new java.awt.BorderLayout(0, 2));

        shownFieldsPanel.setLayout(new java.awt.GridBagLayout());

        shownFieldsLabel.setText("Shown Fields:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        shownFieldsPanel.add(shownFieldsLabel, gridBagConstraints);

        shownToolbar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        shownFieldsPanel.add(shownToolbar, gridBagConstraints);

        shownPanel.add(shownFieldsPanel, java.awt.BorderLayout.NORTH);

        shownListScroll.setViewportView(shownList);

        shownPanel.add(shownListScroll, java.awt.BorderLayout.CENTER);

        centralPanel.add(shownPanel);

        hiddenPanel.setLayout(new java.awt.BorderLayout(0, 2));

        hiddenFieldsPanel.setLayout(new java.awt.GridBagLayout());

        hiddenFieldsLabel.setText("Hidden Fields:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
        hiddenFieldsPanel.add(hiddenFieldsLabel, gridBagConstraints);

        hiddenToolbar.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 5, 0));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        hiddenFieldsPanel.add(hiddenToolbar, gridBagConstraints);

        hiddenPanel.add(hiddenFieldsPanel, java.awt.BorderLayout.NORTH);

        hiddenListScroll.setViewportView(hiddenList);

        hiddenPanel.add(hiddenListScroll, java.awt.BorderLayout.CENTER);

        centralPanel.add(hiddenPanel);

        add(centralPanel);
    }

    javax.swing.JList classList;
    javax.swing.JList hiddenList;
    javax.swing.JPanel hiddenToolbar;
    javax.swing.JComboBox orderCombo;
    javax.swing.JList shownList;
    javax.swing.JPanel shownToolbar;
    javax.swing.JPanel selectorPanel;
    javax.swing.JList viewList;
 
}
