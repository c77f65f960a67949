/*
 * Shows the store's class handles as a sorted, single-selection list in the top half of a vertical
 * split. Below it, for the selected class and each class up its superclass chain, it shows a
 * header label and a table of that class's local fields. A change of selection rebuilds the field
 * area, and double-click or Enter opens the class's extent through ClassActions. The popup
 * listeners first select what lies under the mouse, then show a class or field menu, each built
 * once on first use. fieldRows holds the field tables followed by one trailing filler panel, and
 * applyTheme and PanelPopupListener both depend on that order.
 */
package com.fenvedex.queryform.assist;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.Session;
import com.fenvedex.ui.table.EditDialog;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.ui.mainwindow.AppMenu;
import com.fenvedex.meta.FieldMeta;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.ui.VerticalLayout;
import com.fenvedex.jdo.ErrorMgr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Panel listing the persistent classes and the fields of the selected class.
 */
public class ClassBrowserPanel extends JPanel implements ActionSource {

    /**
     * Supplies the database session, the active view, popups and view switching; it is
     * package-visible so the static nested listeners can reach it.
     */
    ExplorerWindow owner;
    /**
     * Set for the length of rebuildFieldPanels, so any call made while a rebuild is running
     * returns at once.
     */
    private boolean rebuilding;
    private JSplitPane splitPane;
    private JList classList;
    private JPanel classListPanel; // the parent of classList
    private JPanel fieldsPanel;
    /**
     * Holds one table per class, from the selected class up to its root superclass, then the
     * filler panel last; PanelPopupListener casts every entry but the last to JTable.
     */
    private ArrayList fieldRows = new ArrayList(4); // first rows are tables and last is a dummy panel
    private JScrollPane fieldsScroll;
    /**
     * The ClassActions instance that getAction returns; list double-click and Enter also call it.
     */
    ObjectAction actions;
    /**
     * One shared listener, attached to the background areas and to every class header label.
     */
    private PanelPopupListener mouseHandler;
    /**
     * Built on the first call to getClassPopupMenu and reused after that.
     */
    private AppMenu classPopupMenu;
    private AppMenu fieldPopupMenu;

    /**
     * Builds the labelled class list on top and a vertically scrolling fields panel below; the
     * list stays empty until refresh loads it.
     */
    public ClassBrowserPanel(final ExplorerWindow owner) {
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        actions = new ClassActions();
        mouseHandler = new PanelPopupListener(this);
        this.setLayout(new BorderLayout());
        splitPane.setRequestFocusEnabled(false);
        add(splitPane, BorderLayout.CENTER);
        this.owner = owner;

        // Must run before the next line, which wraps classList in its scroll pane.
        createClassList();
        JScrollPane classScroll = new JScrollPane(classList);
        classScroll.setViewportBorder(null);
        classListPanel = new JPanel();
        classListPanel.setLayout(new BorderLayout());
        JLabel label = new JLabel("Persistence Capable Classes");
        label.setBorder(SwingUtil.getInsetBorder());
        classListPanel.add(label, BorderLayout.NORTH);
        classListPanel.add(classScroll, BorderLayout.CENTER);
        splitPane.setTopComponent(classListPanel);
        SwingUtil.relayoutOnResize(classList, classListPanel);

        fieldsPanel = new JPanel();
        fieldsPanel.setLayout(new VerticalLayout(true));
        fieldsScroll = new JScrollPane(fieldsPanel);
        fieldsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        splitPane.setBottomComponent(fieldsScroll);
        SwingUtil.relayoutOnResize(fieldsPanel, fieldsScroll);

        // register listeners
        classList.addMouseListener(new ClassListPopupListener(this));
        // A right-click on empty background clears any field selection and shows the class menu.
        fieldsPanel.addMouseListener(mouseHandler);
        classListPanel.addMouseListener(mouseHandler);
        fieldsScroll.addMouseListener(mouseHandler);
        owner.addFocusListeners(this, true);
    }

    /**
     * Creates the list with single selection, a renderer, and listeners that rebuild the field
     * area or open the extent.
     */
    private void createClassList() {
        classList = new JList(new Object[0]);
        classList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        classList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list,
                                                          Object value,
                                                          int index,
                                                          boolean isSelected,
                                                          boolean cellHasFocus) {
                // The selection is drawn only while this panel is the owner's active view, and the
                // same flag is passed as cellHasFocus, so an inactive panel shows neither
                // highlight nor focus border; a null value is drawn as an empty string.
                isSelected = isSelected & (owner.getActiveView() == ClassBrowserPanel.this);
                return super.getListCellRendererComponent(list, value == null? "": value.toString(), index, isSelected, isSelected);
            }
        });
        classList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                rebuildFieldPanels();
            }
        });
        classList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Fires for any click count of two or more, and order 0 is passed to changeOrder.
                if (e.getClickCount() >= 2) actions.changeOrder(0);
            }
        });
        classList.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER)
                    actions.changeOrder(0);
            }
        });
    }

    /**
     * The list is reloaded and its cell height updated before the divider is placed, so the
     * preferred height reflects the new rows.
     */
    public void refresh() {
        loadClasses();
        updateCellHeight();
        // The divider sits at the list's preferred height plus 32, clamped to 240..400; 10 rows of
        // 18 give 212, which becomes 240, and 30 rows give 572, which becomes 400.
        splitPane.setDividerLocation(Math.min(400, Math.max(classList.getPreferredSize().height + 32, 240)));
        doLayout();
    }

    /**
     * Fetches all handles with the flag false and sorts them by their natural ordering, so
     * ObjectType must be Comparable or Arrays.sort throws ClassCastException.
     */
    private void loadClasses() {
        Session ses = owner.getDatabaseSession();
        final ObjectType[] types = ses.getStore().getAllHandles(false);
        Arrays.sort(types);
        // The anonymous model wraps the final sorted array, so the list does not change until the
        // next loadClasses.
        classList.setModel(new AbstractListModel() {
            public int getSize() {
                return types.length;
            }

            public Object getElementAt(int index) {
                return types[index];
            }
        });
        // JList.setModel clears the selection, and this explicit call covers the case where no
        // selection event fires because nothing was selected.
        rebuildFieldPanels();
    }

    /**
     * Applies the left tabbed window style to the list, its renderer and every field row, filler
     * included, then pushes the style's font to every child component.
     */
    public void applyTheme() {
        updateCellHeight();
        ViewStyle style = DisplaySettings.getInstance().getLeftTabbedWindowsStyle();
        style.applyTo(classList);
        style.applyTo((DefaultListCellRenderer)classList.getCellRenderer());
        for (int i = fieldRows.size(); i-- > 0;)
            style.applyTo((Component) fieldRows.get(i));
        SwingUtil.setFontRecursive(this, DisplaySettings.getInstance().getLeftTabbedWindowsStyle().getFont());
    }

    /**
     * Measures the style's font with the main frame's Graphics and fixes the cell height at the
     * font height plus 2, so a 16-pixel font gives 18-pixel rows. Nothing changes when owner is
     * null or the frame gives no Graphics.
     */
    private void updateCellHeight() {
        if (owner != null) {
            Graphics g = ExplorerWindow.getFrame().getGraphics();
            if (g != null) {
                ViewStyle style = DisplaySettings.getInstance().getLeftTabbedWindowsStyle();
                classList.setFixedCellHeight(g.getFontMetrics(style.getFont()).getHeight() + 2);
                g.dispose();
            }
        }
    }

    /**
     * Handles popup clicks on the background and on class header labels: it moves focus to the
     * class list, clears every field table's selection, then shows the class menu at the mouse.
     */
    static class PanelPopupListener extends MouseAdapter {

        private final ClassBrowserPanel panel;

        PanelPopupListener(final ClassBrowserPanel panel) {
            this.panel = panel;
        }

        public void mousePressed(MouseEvent e) {
            // isMetaDown is true for the right mouse button, so a right press opens the menu even
            // where isPopupTrigger is only true on release.
            if (e.isPopupTrigger() || e.isMetaDown()) {
                panel.classList.requestFocus();
                // i starts at size-1 and is decremented before use, so rows size-2 down to 0 are
                // cleared; with only the filler present, nothing is cast.
                int i = panel.fieldRows.size()-1; // skip dummy component in last row
                while (i-- > 0) ((JTable)panel.fieldRows.get(i)).clearSelection();
                Point popupLocation = e.getPoint();
                SwingUtilities.convertPointToScreen(popupLocation, (Component)e.getSource());
                panel.owner.showPopup(panel.getClassPopupMenu(), popupLocation);
            }
        }
    }

    /**
     * Most entries are shared actions of ExplorerWindow.instance, and several get local labels.
     */
    public AppMenu getClassPopupMenu() {
        if (classPopupMenu == null) {
            classPopupMenu = new AppMenu("Class", 0, null);
            classPopupMenu.addAction(ExplorerWindow.instance.openBrowserWindowAction);
            classPopupMenu.addAction(ExplorerWindow.instance.openTableWindowAction);
            classPopupMenu.addSeparator();
            classPopupMenu.addActionWithText(ExplorerWindow.instance.addToAction, "Construct Objects...");
            classPopupMenu.addSeparator();
            classPopupMenu.addAction(ExplorerWindow.instance.loadClassesAction);
            classPopupMenu.addAction(ExplorerWindow.instance.rebuildClassExtentAction);
            classPopupMenu.addAction(ExplorerWindow.instance.rebuildClassIndexesAction);
            classPopupMenu.addSeparator();
            classPopupMenu.addActionWithText(ExplorerWindow.instance.renameAction, "Rename Class...");
            classPopupMenu.addActionWithText(ExplorerWindow.instance.deleteAction, "Delete Class");
        }
        return classPopupMenu;
    }

    /**
     * Selects the row under the mouse before showing the class menu, and that selection change
     * rebuilds the field tables.
     */
    static class ClassListPopupListener extends MouseAdapter {

        private final ClassBrowserPanel panel;

        ClassListPopupListener(final ClassBrowserPanel panel) {
            this.panel = panel;
        }

        public void mousePressed(final MouseEvent e) {
            if (e.isPopupTrigger() || e.isMetaDown()) {
                Point location = e.getPoint();
                int index = panel.classList.locationToIndex(location);
                if (index >= 0 && !panel.classList.isSelectedIndex(index))
                    panel.classList.setSelectedIndex(index);
                // locationToIndex returns the nearest row, so index is negative only when the list
                // is empty.
                if (index < 0) panel.classList.getSelectionModel().clearSelection();
                SwingUtilities.convertPointToScreen(location, (Component)e.getSource());
                panel.owner.showPopup(panel.getClassPopupMenu(), location);
            }
        }
    }

    /**
     * Selects the table row under the mouse, unless it is already selected, and opens the field
     * menu just under that row.
     */
    static class FieldTablePopupListener extends MouseAdapter {

        private final ClassBrowserPanel panel;

        FieldTablePopupListener(final ClassBrowserPanel panel) {
            this.panel = panel;
        }

        public void mousePressed(final MouseEvent e) {
            if (e.isPopupTrigger() || e.isMetaDown()) {
                Point location = e.getPoint();
                JTable source = (JTable)e.getSource();
                int row = source.rowAtPoint(location);
                if (!source.isRowSelected(row))
                    source.getSelectionModel().setSelectionInterval(row, row);
                // place popup below row, not on mouse
                Rectangle rect = source.getCellRect(row, 0, false);
                // Uses table coordinates before conversion; for row 2 at y 32 with height 16, the
                // menu's top is placed at y 48.
                if (rect != null) location.y = rect.y + rect.height;
                source.requestFocus();
                SwingUtilities.convertPointToScreen(location, (Component)e.getSource());
                panel.owner.showPopup(panel.getFieldPopupMenu(), location);
            }
        }
    }

    /**
     * Built once, like the class menu, and it shares renameAction with it under a different label.
     */
    public AppMenu getFieldPopupMenu() {
        if (fieldPopupMenu == null) {
            fieldPopupMenu = new AppMenu("Field", 0, null);
            fieldPopupMenu.addActionWithText(ExplorerWindow.instance.renameAction, "Rename Field...");
            fieldPopupMenu.addAction(ExplorerWindow.instance.rebuildFieldIndexAction);
        }
        return fieldPopupMenu;
    }


    /**
     * Empties the field area, then walks from the selected class through getSuperMeta until null,
     * adding a header label and a FieldTable for each class, so the selected class comes first.
     * With no selection, only the filler is added.
     */
    private void rebuildFieldPanels() {
        if (rebuilding) return;
        rebuilding = true;
        UserClassMeta currentClass = getSelectedClass();
        ViewStyle viewStyle = DisplaySettings.getInstance().getLeftTabbedWindowsStyle();
        fieldsPanel.removeAll();
        fieldRows.clear();
        while (currentClass != null) {
            JLabel label = new JLabel(" " + currentClass.getClassName2());
            // Fixes the header at 18 pixels high and asks for no width of its own.
            label.setPreferredSize(new Dimension(0, 18));
            label.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 2, 0, 1, Color.gray),
                    BorderFactory.createEmptyBorder(3,0,3,0)));
            fieldsPanel.add(label);
            // The shared handler lets a right-click on a header open the class menu.
            label.addMouseListener(mouseHandler);
            FieldTable table = new FieldTable(this, currentClass);

            table.setBorder(BorderFactory.createMatteBorder(1, 2, 1, 0, Color.gray));
            fieldsPanel.add(table);
            fieldRows.add(table);

            // apply theme
            viewStyle.applyTo(table);
            table.addMouseListener(new FieldTablePopupListener(this));
            currentClass = currentClass.getSuperMeta();
        }
        // Reports a zero preferred size, so it takes no room in the layout yet still holds the
        // style background.
        JPanel dummyComponent = new JPanel() {
            public Dimension getPreferredSize() {
                return new Dimension(0, 0);
            }
        };
        dummyComponent.setBackground(viewStyle.resolveBackground()); // for applyTheme.
        fieldsPanel.add(dummyComponent);
        fieldRows.add(dummyComponent);
        fieldsScroll.validate();
        fieldsPanel.validate();
        rebuilding = false;
    }

    /**
     * Returns null when nothing is selected, and requires every list element to be a
     * UserClassMeta.
     */
    private UserClassMeta getSelectedClass() {
        return (UserClassMeta) classList.getSelectedValue();
    }

    public ObjectAction getAction() {
        return actions;
    }

    /**
     * Repainting re-runs the renderer, which updates the active-view highlight.
     */
    public void refreshState() {
        repaint();
    }

    public void disposeAction() {
    }

    /**
     * Each override acts on the class selected in the list at the moment it is called.
     */
    private class ClassActions extends ObjectAction {

        ClassActions() {
        }

        /**
         * False for a new database or when no class is selected; canRefresh uses the same test.
         */
        public boolean canDelete() {
            if (owner.isNewDatabase()) return false;
            return getSelectedClass() != null;
        }

        /**
         * After a yes answer, the class goes to the store's addPinnedEntries as a one-element
         * array, and the owner switches to view 6.
         */
        public void delete() {
            UserClassMeta persistentClass = getSelectedClass();
            if (persistentClass == null) return;
            String className = persistentClass.getClassName2();
            String message = "Delete class '" + className + "'  from the database ?";
            message = message + "\n\nThis operation does not delete objects from the database.\nObjects that their class is deleted continue to be valid.";
            int o = SwingUtil.showOptionDialog(ExplorerWindow.getFrame(), message, "Class Deletion",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (o != JOptionPane.YES_OPTION) return;
            owner.getDatabaseSession().getStore().addPinnedEntries(new UserClassMeta[]{persistentClass});
            owner.switchView(6);
        }

        public boolean canRefresh() {
            if (owner.isNewDatabase()) return false;
            return getSelectedClass() != null;
        }

        /**
         * Renames the selected class: a cancelled dialog (null) or an unchanged name returns at
         * once, and a name that getHandleForName finds is rejected with a message.
         */
        public void onDeselected() {
            UserClassMeta persistentClass = getSelectedClass();
            if (persistentClass == null) return;
            String className = persistentClass.getClassName2();
            String newName = JOptionPane.showInputDialog(ExplorerWindow.getFrame(),
                    "Rename class '" + className + "'  to:", "Class Renaming", JOptionPane.QUESTION_MESSAGE);
            if (newName == null || className.equals(newName)) return;
            Session session = owner.getDatabaseSession();
            if (session.getStore().getHandleForName(newName, true) != null) {
                JOptionPane.showMessageDialog(ExplorerWindow.getFrame(),
                        "Error renaming class '" + className + "' to '" + newName + "':\n'" +
                                newName + "' is a name of an existing class.",
                        "Class Renaming Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                persistentClass.renameClass(newName);
            } catch (Throwable e) {
                ExplorerWindow.showError("Class Renaming Error", e);
            }
            session.getObjectManager().clearAllStates();
            owner.switchView(31);
        }

        /**
         * Requires a selected class that is persistable and not abstract.
         */
        public boolean canExpand() {
            UserClassMeta ptype = getSelectedClass();
            return ptype != null && !ptype.isAbstract() && ptype.isPersistable();
        }

        /**
         * Opens the edit dialog, with 1 and no object, only when canExpand holds.
         */
        public void refresh() {
            if (canExpand()) {
                new EditDialog(ExplorerWindow.getFrame(), 1, null, getSelectedClass()).show();
            }
        }

        /**
         * Unlike canExpand, this allows abstract classes, provided they are persistable.
         */
        public boolean canRemoveAll() {
            UserClassMeta ptype = getSelectedClass();
            return ptype != null && ptype.isPersistable();
        }

        /**
         * Opens the extent view in the given order for a persistable selected class, with the call
         * bracketed by setFocusOwner and restoreFocus on the owner.
         */
        public void changeOrder(int order) {
            UserClassMeta ptype = getSelectedClass();
            if (ptype != null && ptype.isPersistable()) {
                owner.setFocusOwner(ClassBrowserPanel.this);
                owner.openExtentView(ptype, order);
                owner.restoreFocus();
            }
        }

        /**
         * Dereferences the selection directly, so a class must be selected.
         */
        public void onUpdate() {
          getApp().rebuildExtent(getSelectedClass().getClassName2());
        }

        public void onFocus() {
            // Passes null as the field name to cover the whole class, whereas
            // FieldActions.onRelease passes one field's name.
            getApp().rebuildIndexes(getSelectedClass().getClassName2(), null);
        }
    }

    /**
     * Shows one class's local fields, one row each, read-only, with single row selection and its
     * own FieldActions.
     */
    static class FieldTable extends JTable implements ActionSource {

        private UserClassMeta persistentClass;
        private ObjectAction actions;
        private JLabel placeholderLabel;
        private final ClassBrowserPanel panel;

        FieldTable(final ClassBrowserPanel classBrowserPanel, final UserClassMeta persistentClass) {
            super(new FieldTableModel(persistentClass));
            this.panel = classBrowserPanel;
            actions = new FieldActions();
            placeholderLabel = new JLabel("Xy"); // a dummy text
            this.persistentClass = persistentClass;
            setRowSelectionAllowed(true);
            setColumnSelectionAllowed(false);
            this.sizeColumnsToFit(4);
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            addFocusListener(classBrowserPanel.owner);
        }

        // adds a tooltip with the field's type and name
        public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
            // Calls the renderer directly with hasFocus false, so no cell draws a focus border. A
            // tooltip is added only for real field rows, because the lone row of a class without
            // fields is the placeholder; unlike column 0, the tooltip keeps the full type name.
            JComponent c = (JComponent)renderer.getTableCellRendererComponent(this, getValueAt(row, col), isCellSelected(row, col), false, row, col);
            if (row < persistentClass.localFieldCount()) {
                FieldMeta field = persistentClass.getLocalField(row);
                c.setToolTipText(getFieldTypeName(field) + " " + field.getName2());
            }
            return c;
        }

        /**
         * Makes the row height equal to the current font's height, with no padding, and falls back
         * to the stored height while the table has no Graphics.
         */
        public int getRowHeight() {
            Graphics g = getGraphics();
            if (g != null) {
                int height = g.getFontMetrics().getHeight();
                g.dispose();
                return height;
            }
            return super.getRowHeight();
        }

        public ObjectAction getAction() {
            return actions;
        }

        /**
         * Clears this table's selection when the state is refreshed.
         */
        public void refreshState() {
            clearSelection();
        }

        public void disposeAction() {
        }

        private class FieldActions extends ObjectAction {

            FieldActions() {
            }

            /**
             * Needs a selected row and at least one local field, so the " No Fields" placeholder
             * row cannot be acted on.
             */
            public boolean canRefresh() {
                if (panel.owner.isNewDatabase()) return false;
                return getSelectedRow() >= 0 && persistentClass.localFieldCount() > 0;
            }

            public void onDeselected() {
                int row = getSelectedRow();
                if (row < 0) return;
                // Column 1 exists only when the class has fields, which canRefresh requires.
                String oldName = (String)getValueAt(row, 1);
                String newName = JOptionPane.showInputDialog(ExplorerWindow.getFrame(),
                        "Rename field '" + oldName + "' to:", "Field Renaming", JOptionPane.QUESTION_MESSAGE);
                if (newName == null || oldName.equals(newName))
                    return;
                // Checks for a clash only against this class's own local fields, not against
                // superclass fields.
                for (int i = persistentClass.localFieldCount(); i-- > 0;) {
                    if (persistentClass.getLocalField(i).getName2().equals(newName)) {
                        JOptionPane.showMessageDialog(ExplorerWindow.getFrame(),
                                "Error renaming field '" + oldName + "' to '" + newName +
                                        "'\n'" + newName + "' is a name of an existing field.",
                                "Field Renaming Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                try {
                    persistentClass.renameField(oldName, newName);
                } catch (Throwable e) {
                    ExplorerWindow.showError("Field Renaming Error", e);
                }
                // Like a class rename, this switches views even when renameField threw.
                panel.owner.switchView(22);
            }

            /**
             * Rebuilds the index of the selected field only, taking its name from column 1.
             */
            public void onRelease() {
                int row = getSelectedRow();
                if (row < 0) return;
                String className = persistentClass.getClassName2();
                String fieldName = (String)getValueAt(row, 1);
                getApp().rebuildIndexes(className, fieldName);
            }
        }
    }

    /**
     * Gives two columns, short type and name, for each local field; a class with none gets one row
     * and one column holding " No Fields".
     */
    private static class FieldTableModel extends AbstractTableModel {

        UserClassMeta persistentClass;

        FieldTableModel(final UserClassMeta persistentClass) {
            this.persistentClass = persistentClass;
        }

        /**
         * Never reports zero rows, so the placeholder row always shows.
         */
        public int getRowCount() {
            int rowCount = persistentClass.localFieldCount();
            return rowCount > 0? rowCount: 1;
        }

        public int getColumnCount() {
            return persistentClass.localFieldCount() > 0? 2: 1;
        }

        public String getColumnName(final int columnIndex) {
            // Returns no header text for any column.
            return null;
        }

        public Object getValueAt(final int rowIndex, final int columnIndex) {
            if (persistentClass.localFieldCount() > 0) {
                FieldMeta field = persistentClass.getLocalField(rowIndex);
                switch (columnIndex) {
                case 0:
                    String type = getFieldTypeName(field);
                    // Cuts off the package part: "java.lang.String" has its last dot at 9, giving
                    // " String"; with no dot, i is -1 and the whole name is kept. The leading
                    // space pads the cell.
                    int i = type.lastIndexOf('.');
                    return " " + type.substring(i+1);
                case 1:
                    return field.getName2();
                default:
                    // Only columns 0 and 1 exist, so any other index is reported as an internal
                    // error.
                    throw ErrorMgr.newInternalException();
                }
            } else {
                return " No Fields";
            }
        }

        public boolean isCellEditable(final int row, final int column) {
            return false;
        }

        /**
         * Ignored, since isCellEditable is always false.
         */
        public void setValueAt(Object value, final int row, final int column) {
        }
    }

    /**
     * Shared by the tooltip and column 0 of the model, so both start from the same converted type
     * name.
     */
    private static String getFieldTypeName(FieldMeta field) {
        return FieldMeta.toClassName(field.getTypeName());
    }
}
