/*
 * Builds a side panel split vertically between a statistics view of the open database and a list
 * of its named roots. refresh() pulls counters from the frame's database session into DetailsPanel
 * and rebuilds the root list model, while applyLook() reapplies the left-tab display style and
 * font to both halves. RootList serves as an ActionSource: its RootActions object opens, renames
 * and deletes roots, triggered by double-click, Enter or the shared popup menu. Root names are
 * kept encoded in the session and shown decoded, so every call back into the session re-encodes
 * the displayed text.
 */
package com.fenvedex.queryform.assist;

import com.fenvedex.cache.ObjectSession;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.client.Session;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.ui.mainwindow.AppMenu;
import com.fenvedex.index.CounterState;
import com.fenvedex.ui.CommonUtil;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.ui.VerticalLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class QueryPanel extends JPanel {

    ExplorerWindow frame;
    private JLabel titleLabel;
    private JSplitPane splitPane;
    private DetailsPanel details;
    private RootList rootList;

    /**
     * Lays out the details panel on top and a titled, scrollable root list below, with the divider
     * 240 pixels from the top; the list stays empty until refresh() installs a model.
     */
    public QueryPanel(ExplorerWindow frame) {
        titleLabel = new JLabel("Query Form");
        splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        this.setLayout(new BorderLayout());
        splitPane.setRequestFocusEnabled(false);
        add(splitPane, BorderLayout.CENTER);

        this.frame = frame;
        details = new DetailsPanel(this);
        splitPane.setTopComponent(details);

        rootList = new RootList(this);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        JLabel title = new JLabel("Database Roots");
        title.setBorder(SwingUtil.getInsetBorder());
        panel.add(title, BorderLayout.NORTH);
        JScrollPane scroller = new JScrollPane(rootList);
        panel.add(scroller, BorderLayout.CENTER);
		SwingUtil.relayoutOnResize(this, scroller);
        splitPane.setBottomComponent(panel);
        splitPane.setDividerLocation(240);
        doLayout();
        frame.addFocusListeners(this, true);
    }

    /**
     * Statistics and root names are read from the current session on every call; neither half
     * keeps a live link, so changes to the database show only after another refresh.
     */
    public void refresh() {
        details.showStatistics(frame.getDatabaseSession());
        rootList.reloadRoots();
        updateCellHeight();
        this.doLayout();
    }

    /**
     * Style is applied to the details content and the list before the font is set recursively, so
     * the font from the left-tab style wins on every child component.
     */
    public void applyLook() {
        updateCellHeight();
        details.registerContent();
        rootList.attachToView();
        SwingUtil.setFontRecursive(this, DisplaySettings.getInstance().getLeftTabbedWindowsStyle().getFont());
    }

    /**
     * Fixes the list row height to the style font's line height plus two pixels, for example 15
     * becomes 17. It does nothing when there is no frame or the frame has no graphics context yet,
     * as before it is displayable, and the context is disposed in finally even if measuring
     * throws.
     */
    private void updateCellHeight() {
        if (frame != null) {
            Graphics g = frame.getFrame().getGraphics();
            if (g != null) {
                ViewStyle style = DisplaySettings.getInstance().getLeftTabbedWindowsStyle();
                try {
                    rootList.setFixedCellHeight(g.getFontMetrics(style.getFont()).getHeight() + 2);
                } finally {
                    g.dispose();
                }
            }
        }
    }

    /**
     * Shows counter values as label pairs grouped into bordered boxes on a white, vertically
     * stacked and scrollable background.
     */
    private static class DetailsPanel extends JPanel {

        private JPanel detailsContent;
        private InfoRow fileSizeRow;
        private InfoRow totalObjectsRow;
        private InfoRow nextIdRow;
        private InfoRow lastModifiedRow;
        private InfoRow lastGcRow;
        private InfoRow lastReorgRow;
        private Border rowBorder;

        private final QueryPanel queryPanel;

        DetailsPanel(QueryPanel queryPanel) {
            this.queryPanel = queryPanel;
            detailsContent = new JPanel();
            fileSizeRow = new InfoRow(this, "File Size");
            totalObjectsRow = new InfoRow(this, "Total Objects");
            nextIdRow = new InfoRow(this, "Next Object Id");
            lastModifiedRow =  new InfoRow(this, "Last Modified", true);
            lastGcRow = new InfoRow(this, "Last Garbage Collection", true);
            lastReorgRow = new InfoRow(this, "Last Reorganization", true);
            // Outer 12-pixel gap on the top, left and right, then a 2-pixel gray line, then 4
            // pixels of inner padding; it must exist before any GroupPanel is built, because each
            // one reads it in its constructor.
            rowBorder = BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(12, 12, 0, 12),
                            BorderFactory.createCompoundBorder(
                                BorderFactory.createLineBorder(Color.gray, 2),
                                BorderFactory.createEmptyBorder(4, 4, 4, 4)));

            setLayout(new BorderLayout());
            JLabel caption = new JLabel("Database Details");
            caption.setBorder(SwingUtil.getInsetBorder());
            add(caption, BorderLayout.NORTH);
            detailsContent.setLayout(new VerticalLayout(0));
            detailsContent.setBackground(Color.white);
            add(new JScrollPane(detailsContent), BorderLayout.CENTER);

            GroupPanel group1 = new GroupPanel(this);
            group1.add(fileSizeRow);
            group1.add(totalObjectsRow);
            group1.add(nextIdRow);
            detailsContent.add(group1);

            GroupPanel group2 = new GroupPanel(this);
            group2.add(lastModifiedRow);
            group2.add(lastGcRow);
            detailsContent.add(group2);
        }

        /**
         * Maps counter fields onto rows as coded: the "File Size" row shows rootId, "Total
         * Objects" shows nextId, and "Next Object Id" shows nextId + indexId + 1, so nextId 100
         * and indexId 5 display as 106. The three date rows take raw millisecond values, where
         * zero prints "Never".
         */
        public void showStatistics(Session session) {
            final CounterState st = session.getConfig().getStatistics();

            fileSizeRow.setNumericValue(st.rootId);
            long liveObjectCount = st.nextId;
            long totalObjectsCount = liveObjectCount + st.indexId + 1;
            totalObjectsRow.setNumericValue(liveObjectCount);
            nextIdRow.setNumericValue(totalObjectsCount);

            lastModifiedRow.setDateValue(st.internalId);
            lastGcRow.setDateValue(st.dataId);
            lastReorgRow.setDateValue(st.amount);
        }

        public void registerContent() {
            DisplaySettings.getInstance().getLeftTabbedWindowsStyle().applyRecursively(detailsContent);
        }

        /**
         * Stacks its rows with 6 pixels between them inside the shared row border.
         */
        static class GroupPanel extends JPanel {

            private final DetailsPanel detailsPanel;

            GroupPanel(DetailsPanel detailsPanel) {
                this.detailsPanel = detailsPanel;
                setLayout(new VerticalLayout(6));
                setBorder(detailsPanel.rowBorder);
            }
        }

        /**
         * A caption followed by ": " and a right-aligned value; the caption sits above the value
         * for dates and to its left otherwise.
         */
        static class InfoRow extends JPanel {

            private JLabel titleLabel;
            private JLabel valueLabel;

            private final DetailsPanel detailsPanel;

            InfoRow(DetailsPanel detailsPanel, String title) {
                this(detailsPanel, title, false);
            }

            InfoRow(DetailsPanel detailsPanel, String title, boolean titleOnTop) {
                this.detailsPanel = detailsPanel;
                titleLabel = new JLabel("", JLabel.LEFT);
                valueLabel = new JLabel("", JLabel.RIGHT);
                setBackground(Color.white);

                setLayout(new BorderLayout());
                add(titleLabel, titleOnTop ? BorderLayout.NORTH : BorderLayout.WEST);
                add(valueLabel, BorderLayout.CENTER);

                titleLabel.setText(title + ":");
            }

            void setValue(String newValue) {
                valueLabel.setText(newValue);
            }

            /**
             * Numbers are shown with thousands separators from the common formatter, for example
             * 1234567 as 1,234,567.
             */
            void setNumericValue(long value) {
                setValue(CommonUtil.formatWithCommas(value));
            }

            /**
             * The value is taken as milliseconds since the epoch; zero is treated as "never
             * happened" instead of being formatted as the epoch date.
             */
            void setDateValue(long value) {
                setValue(value == 0 ? "Never" : CommonUtil.formatDateTime(new Date(value)));
            }
        }
    }

    /* package */ static class RootList extends JList implements ActionSource {

        ObjectAction actions;

        final QueryPanel queryPanel;

        public RootList(QueryPanel queryPanel) {
            this.queryPanel = queryPanel;
            actions = new RootActions();
            popupListener = new RootPopupListener(this);
            // A prototype value lets the list size rows without measuring every entry until
            // updateCellHeight sets a fixed height.
            setPrototypeCellValue("dummy");

            setCellRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // Highlights selected rows only while this list is the frame's active view;
                    // the same flag is passed as both selected and focus state, so an inactive
                    // list draws no focus border either.
                    boolean selected = isSelected & (RootList.this.queryPanel.frame.getActiveView() == RootList.this);
					return super.getListCellRendererComponent(list, value, index, selected, selected);
                }
            });
            // Several roots can be selected at once; both opening and deleting act on the whole
            // selection.
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    // Double-click and Enter both open the selected roots with window kind 0.
                    if (event.getClickCount() >= 2)
                        actions.changeOrder(0);
                }
            });
            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.VK_ENTER)
                        actions.changeOrder(0);
                }
            });
            addMouseListener(popupListener);
        }

        static class RootPopupListener extends MouseAdapter {

            private final RootList rootList;

            RootPopupListener(RootList rootList) {
                this.rootList = rootList;
            }

            /**
             * Focus is requested on every press, not only popup triggers. A popup press on an
             * unselected row replaces the selection with that row, while a press on an already
             * selected row keeps a multi-row selection intact.
             */
            public void mousePressed(MouseEvent event) {
                rootList.requestFocus();
                if (event.isPopupTrigger() || event.isMetaDown()) {
                    Point point = event.getPoint();
                    int index = rootList.locationToIndex(point);
                    if (index >= 0 && !rootList.isSelectedIndex(index)) {
                        rootList.setSelectedIndex(index);
                    }
                    // locationToIndex returns the nearest row and gives -1 only when the list has
                    // no rows, so this clears any stale selection on an empty list.
                    if (index < 0) {
                        rootList.getSelectionModel().clearSelection();
                    }
                    // The point is converted in place from the source component's coordinates to
                    // screen coordinates before it reaches showPopup.
                    SwingUtilities.convertPointToScreen(point, (Component) event.getSource());
                    rootList.queryPanel.frame.showPopup(rootList.getRootMenu(), point);
                }
            }
        }

        private AppMenu popupMenu;
        private RootPopupListener popupListener;

        /**
         * Built lazily on first use and reused afterwards; entries are the window's shared
         * actions, with rename and delete relabelled for roots.
         */
        public AppMenu getRootMenu() {
            if (popupMenu == null) {
                popupMenu = new AppMenu("Roots", 0, null);
                popupMenu.addAction(ExplorerWindow.instance.openBrowserWindowAction);
                popupMenu.addAction(ExplorerWindow.instance.openTableWindowAction);
                popupMenu.addSeparator();
                popupMenu.addAction(ExplorerWindow.instance.createRootAction);
                popupMenu.addActionWithText(ExplorerWindow.instance.renameAction, "Rename Root...");
                popupMenu.addActionWithText(ExplorerWindow.instance.deleteAction, "Delete Root");
                popupMenu.addSeparator();
                popupMenu.addAction(ExplorerWindow.instance.cutAction);
                popupMenu.addAction(ExplorerWindow.instance.copyAction);
                popupMenu.addAction(ExplorerWindow.instance.pasteAction);
            }
            return popupMenu;
        }

        // ActionSource implementation:

        public ObjectAction getAction() {
            return actions;
        }

        /**
         * Clearing the selection also disables the delete and rename checks, which depend on a
         * selected value.
         */
        public void refreshState() {
            clearSelection();
        }

        public void disposeAction() {
        }

        /**
         * Takes a snapshot of the session's root names when constructed; it never fires change
         * events, so updates arrive only by replacing the model.
         */
        private static class RootListModel extends AbstractListModel {

            String[] rootNames;

            private final RootList rootList;

            private RootListModel(RootList rootList) {
                this.rootList = rootList;
                rootNames = rootList.queryPanel.frame.getDatabaseSession().getObjectManager().getNames();
            }

            public int getSize() {
                return rootNames.length;
            }

            public Object getElementAt(int index) {
                // Names are decoded for display, so the list values differ from the stored names,
                // and each later session call must encode them back.
                return DisplaySettings.getInstance().decode(rootNames[index]);
            }
        }

        public void reloadRoots() {
            setModel(new RootListModel(this));
        }

        public void attachToView() {
            DisplaySettings.getInstance().getLeftTabbedWindowsStyle().applyTo(this);
        }

        private class RootActions extends ObjectAction {

            public void onActivated() {
                // nothing to do...
            }

            public void copy() {
                // nothing to do..
            }

            /**
             * Deletion is refused for a new database and otherwise needs at least one selected
             * root.
             */
            public boolean canDelete() {
                if (queryPanel.frame.isNewDatabase())
                    return false;
                return getSelectedValue() != null;
            }

            public void delete() {
                // getSelectedValues returns an empty array when nothing is selected, which ends
                // the method before any dialog is shown.
                Object[] roots = getSelectedValues();
                if (roots.length == 0)
					return;

                String message;
				if (roots.length == 1) {
					message = "Delete selected root ('" + roots[0] + "') from the database ?";
				} else {
					message = "Delete selected roots from the database ?";
				}

				message += "\n\nThis operation is mainly for deleting references - not objects.\n" +
 						"Immediate physical deletion is done only when direct references\n" +
 						"from an Extent or from query results are deleted.\n" +
						"On other cases references are set to null, and objects are deleted\n" +
						"if they become unreachable - by next Garbage Collection run.";

                // Anything other than an explicit Yes, including closing the dialog, cancels the
                // deletion.
                if (SwingUtil.showOptionDialog(queryPanel.frame.getFrame(), message, "Root Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                    return;
                } else {
                    ObjectSession session = queryPanel.frame.getDatabaseSession().getObjectManager();
                  	try {
                  	    // Unbinds from the last selected root back to the first; the first failure
                  	    // jumps to the error dialog and leaves the remaining earlier roots bound.
                  	    for (int i = roots.length; i-- > 0;) {
                            session.unbindName(DisplaySettings.getInstance().encode((String) roots[i]));
                        }
              		} catch (Throwable ex) {
                  		queryPanel.frame.showError("Root Deletion Error", ex);
              		}
                    // Runs after both a full success and a reported error, so the view is switched
                    // even after a partial deletion.
                    queryPanel.frame.switchView(17);
				}
            }

            public boolean canRefresh() {
                // Rename requires a single selected root.
                return !queryPanel.frame.isNewDatabase() && getSelectedValues().length == 1;
            }

            /**
             * Renames the single selected root, asking for the new name through an input dialog.
             */
            public void onDeselected() {
                Object[] roots = getSelectedValues();
                if (roots.length != 1)
					return;

                String oldName = (String) roots[0];
                String oldLoadedName = DisplaySettings.getInstance().encode(oldName);
                String newName = JOptionPane.showInputDialog(queryPanel.frame.getFrame(), "Rename root from '" + oldName + "' to:", "Root Renaming", JOptionPane.QUESTION_MESSAGE);
				// A cancelled dialog gives null, and an unchanged name is skipped, so neither one
				// touches the session.
				if (newName != null && !oldName.equals(newName)) {
				    String newLoadedName = DisplaySettings.getInstance().encode(newName);
                    try {
                        // The object is fetched by its displayed name, bound under the new encoded
                        // name, and only then unbound from the old name; if binding fails, the old
                        // name is still in place.
                        final Object object = queryPanel.frame.getRootObject(oldName);
                        ObjectSession session = queryPanel.frame.getDatabaseSession().getObjectManager();
                        session.bindName(object, newLoadedName);
                        session.unbindName(oldLoadedName);
                    } catch (Throwable ex) {
                        queryPanel.frame.showError("Root Renaming Error", ex);
                    }
                    queryPanel.frame.switchView(17);
				}
            }

            /**
             * Needs only a selection, with no check for a new database, unlike the delete and
             * rename checks.
             */
            public boolean canRemoveAll() {
                return getSelectedValue() != null;
            }

            // open a view for the selected roots
            public void changeOrder(int windowKind) {
                queryPanel.frame.setFocusOwner(RootList.this);
                queryPanel.frame.openRootViews(getSelectedValues(), windowKind);
                queryPanel.frame.restoreFocus();
            }
        }
    }
}
