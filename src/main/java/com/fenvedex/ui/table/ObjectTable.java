package com.fenvedex.ui.table;

import com.fenvedex.cache2.Delegate;
import com.fenvedex.cache2.DelegateFactory;
import com.fenvedex.cache2.FieldIndexer;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.editor.TextAreaCellEditor;
import com.fenvedex.client.settings.views.ClassView;
import com.fenvedex.client.settings.views.ViewSet;
import com.fenvedex.meta.HandleRegistry;
import com.fenvedex.meta.UserClassMeta;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.settings.ViewStyle;
import com.fenvedex.ui.action.ActionSource;
import com.fenvedex.ui.action.ObjectAction;
import com.fenvedex.ui.desktop.FrameContent;
import com.fenvedex.ui.desktop.QueryFrame;
import com.fenvedex.ui.SwingUtil;
import com.fenvedex.jdo.ErrorMgr;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A JTable with an underlying TableModel which displays the contents of a JDO
 * value. The setObject method replaces the object displayed by this table.
 * 
 * Actions on the displayed values (such as Copy, Delete, etc.) are managed by the
 * ViewActions class. Values displayed in the Table are Delegate instances. Table cells
 * can be edited using cell editors.
 * 
 * Visually, the table applies the configured view styles (fonts, colors and borders)
 * to its headers and cells.
 * 
 * @see AbstractTableModel
 * @see JTable
 */
public final class ObjectTable extends JTable implements FrameContent, ActionSource {

  /**
   * The displayed object.
   */
  private Object object;

  /**
   * An ObjectID of the displayed object, or null if the displayed object is not
   * persistent.
   */
  private Object objectId;

  /**
   * The title or descriptive name of this table.
   */
  private String caption;

  /**
   * Manages actions on the objects shown by this table.
   */
  private ObjectAction actions = new ViewActions();

  /**
   * Set to request a text area editor for the next edited cell.
   */
  private boolean useNewEditor;

  private boolean updating;

  /**
   * The TableModel of this table.
   */
  ObjectTableModel model;

  private DefaultTableCellRenderer renderer;

  /**
   * Cached selected values, or null if they have to be recomputed.
   */
  Delegate[] selection;

  /**
   * Creates a table for the root object with the given id.
   */
  public ObjectTable(String objectId) {
    // Constructor chaining must run first, and the two-argument constructor leaves objectId null,
    // so the id is set afterwards. An id "a" gives the caption "[a]".
    this(ExplorerWindow.instance.getRootObject(objectId), "[" + objectId + "]");
    this.objectId = objectId;
  }

  public ObjectTable(Object object, String caption) {
    this.caption = caption;
    this.object = object;
    addFocusListener(ExplorerWindow.instance);
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent event) {
        if (event.getClickCount() >= 2) {
          Point point = event.getPoint();
          int viewRow = rowAtPoint(point), viewCol = columnAtPoint(point);
          if ((viewRow < 0) || (viewCol < 0)) {
            return;
          }
          Object value = getValueAt(viewRow, viewCol);
          if (!(value instanceof Delegate)) {
            return;
          }
          Delegate target = (Delegate) value;
          // A double-click opens a new view only for Delegate cells that hold a value. Row number
          // cells are Strings and are ignored.
          if (target.hasValue(false)) {
            ExplorerWindow.instance.showObjects(new Delegate[] { target }, 1);
          }
        }
      }
    });
    final ListSelectionModel csm = getColumnModel().getSelectionModel();
    csm.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent event) {
        // Selecting the row number column, wherever it was moved, extends the column selection to
        // every column, so a click on a row number selects the whole row. The cached selection is
        // dropped whenever columns change.
        if (csm.isSelectedIndex(convertColumnIndexToView(0))) {
          csm.setSelectionInterval(0, getColumnCount() - 1);
        }
        selection = null;
      }
    });
    getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent event) {
        int col = getColumnModel().getColumnIndexAtX(event.getX());
        int modelCol = convertColumnIndexToModel(col);
        if ((event.getClickCount() == 1) && (modelCol == 0)) {
          getSelectionModel().setSelectionInterval(0, getRowCount() - 1);
          csm.setSelectionInterval(0, getColumnCount() - 1);
          // The header click selects everything, and the cache is set to the root delegate alone
          // so actions apply to the displayed object as a whole.
          selection = new Delegate[] { model.values };
        }
        if (event.isPopupTrigger() || event.isMetaDown()) {
          requestFocus();
          Point p = event.getPoint();
          SwingUtilities.convertPointToScreen(p, (Component) event.getSource());
          ExplorerWindow.instance.showPopup(ExplorerWindow.instance.getViewerMenu(), p);
        }
      }
    });
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent event) {
        if (event.isPopupTrigger() || event.isMetaDown()) {
          selectCellAt(event.getPoint());
        }
      }
    });
  }

  /**
   * Invoked from AWT Thread for each event. Calls super.processEvent and reports
   * data store errors and unexpected exceptions.
   */
  public void processEvent(AWTEvent event) {
    try {
      // JDO data store errors are shown to the user. NullPointerException and
      // IllegalComponentStateException are swallowed, and anything else is reported as unexpected.
      super.processEvent(event);
    } catch (JDODataStoreException x) {
      ExplorerWindow.instance.showError("Data Store Error", x);
    } catch (NullPointerException x) {
      // Ignored.
    } catch (java.awt.IllegalComponentStateException x) {
      // Ignored.
    } catch (Throwable x) {
      ExplorerWindow.instance.showError("Unexpected Exception", x);
    }
  }

  public Dimension getPreferredSize() {
    try {
      return super.getPreferredSize();
    } catch (JDODataStoreException x) {
      // A data store failure during layout yields an empty size instead of aborting the layout of
      // the enclosing frame.
      return new Dimension(0, 0);
    }
  }

  /**
   * Reports data store errors which occur while painting, later on the AWT thread.
   */
  public void paint(Graphics g) {
    try {
      super.paint(g);
    } catch (final JDODataStoreException x) {
      // The error dialog is deferred so that it is not opened in the middle of a paint pass.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          ExplorerWindow.instance.showError("Data Store Error", x);
        }
      });
    }
  }

  /**
   * Replaces the object displayed by this table.
   */
  public void setObject(Object object) {
    ObjectTableModel oldModel = model;
    model = new ObjectTableModel(this, object);
    if ((oldModel != null) && (oldModel.getRoot() != null)) {
      oldModel.getRoot().release();
    }
    this.object = object;
    objectId = JDOHelper.getObjectId(object);
    setModel(model);
    // A null event makes JTable treat the whole structure as changed. It clears the selection and,
    // with auto-created columns, rebuilds the columns from the new model.
    tableChanged(null);
    // Column 0 must exist before it can be narrowed and given its own renderer, so empty data
    // stops here.
    if ((getRowCount() == 0) || (getColumnCount() == 0)) {
      return;
    }
    setRowSelectionAllowed(true);
    setColumnSelectionAllowed(true);
    setCellSelectionEnabled(true);
    TableColumnModel cm = columnModel;
    TableColumn c0 = cm.getColumn(0); // Narrow first column.
    c0.setPreferredWidth(50);
    c0.setMaxWidth(50);
    sizeColumnsToFit(-1);
    renderer = new DefaultTableCellRenderer();
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    renderer.setBorder(BorderFactory.createLoweredBevelBorder());
    c0.setCellRenderer(renderer);
  }

  /**
   * @see FrameContent#getIconName
   */
  public String getIconName(boolean isSelected) {
    return "table_f.gif";
  }

  /**
   * @see FrameContent#getTitle
   */
  public String getTitle() {
    return "Object Table - " + caption;
  }

  /**
   * @see FrameContent#getStatusText
   */
  public String getStatusText() {
    return "Table - " + caption;
  }

  /**
   * @see FrameContent#onOpened
   */
  public void onOpened() {
    try {
      // Skips reloading while setValueAt is refreshing the view.
      if (updating) {
        return;
      }
      // Reload the object by its id.
      if (objectId != null) {
        try {
          object = ExplorerWindow.instance.getDatabaseSession().getObjectManager()
              .getObjectById(objectId, true);
        } catch (Throwable x) {
          QueryFrame.closeFrame(this);
          return;
        }
      }

      if (object instanceof UserClassMeta) {
        UserClassMeta cls = (UserClassMeta) object;
        String className = "Extent of " + cls.getClassName2();
        // A class meta is shown as its extent. The caption and frame title are updated only when
        // they actually change.
        if (!className.equals(caption)) { // Switch to extent mode.
          caption = className;
          QueryFrame.updateTitle(this);
        }
      }
      setObject(object); // Actually setup the object.
    } catch (Throwable x) {
      // Any failure while setting up the view closes the frame.
      QueryFrame.closeFrame(this);
    }
  }

  /**
   * @see FrameContent#onAttached
   */
  public void onAttached() {
    DisplaySettings format = DisplaySettings.getInstance();
    format.getGeneralStyle().applyTo(this);
    ViewStyle headers = format.getTableHeaderStyle();
    headers.applyTo(getTableHeader());
    headers.applyTo(renderer);
    super.setRowHeight(DisplaySettings.getInstance().getRowHeight(true));
    // Styles are applied before the object is loaded, so the first paint already uses them.
    onOpened(); // Show the object.
  }

  /**
   * @see FrameContent#onClosed
   */
  public synchronized void onClosed() {
    // Releases the root delegate and drops the model. A second call finds model null and does
    // nothing.
    if (model != null) {
      Delegate field = model.getRoot();
      if (field != null) {
        field.release();
      }
      model = null;
    }
  }

  /**
   * Selects the cell under the given point, unless it is already selected, and shows
   * the popup menu there.
   */
  final void selectCellAt(Point p) {
    int row = rowAtPoint(p), col = columnAtPoint(p);
    // Clicking inside an existing selection keeps it, so the popup acts on the whole multi-cell
    // selection.
    if (!isRowSelected(row) || !isColumnSelected(col)) {
      getSelectionModel().clearSelection();
      setRowSelectionInterval(row, row);
      setColumnSelectionInterval(col, col);
    }
    requestFocus();
    selection = null;
    // The point is converted in place, so the caller's Point is changed to screen coordinates.
    SwingUtilities.convertPointToScreen(p, this);
    ExplorerWindow.instance.showPopup(ExplorerWindow.instance.getViewerMenu(), p);
  }

  /**
   * Prepares the renderer of a cell, applying the configured view styles.
   */
  public Component prepareRenderer(TableCellRenderer aRenderer, int viewRow,
      int viewCol) {
    int modelCol = convertColumnIndexToModel(viewCol);
    // Model column 0 is the generated row number column. Every other column holds Delegate cells.
    if (modelCol > 0) {
      boolean selected = isCellSelected(viewRow, viewCol);
      Delegate field = (Delegate) getValueAt(viewRow, viewCol);
      ViewStyle format = field.getSpec();
      format.applyTo((DefaultTableCellRenderer) aRenderer);
      String valueString;
      if (field != null) {
        valueString = field.toString();
        // Empty text or "{}" gives no useful content, so the field's name is shown instead.
        if ((valueString == null) || (valueString.length() == 0)
            || "{}".equals(valueString)) {
          valueString = field.getName3();
        }
      } else {
        valueString = "null";
      }
      Component component = aRenderer.getTableCellRendererComponent(this, valueString,
          selected, false, viewRow, viewCol);
      component.setFont(format.getFont());
      if (component instanceof JComponent) {
        // About 3 pixel space between value and border.
        ((JComponent) component).setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
      }
      return component;
    } else {
      // Row number column.
      JComponent component = (JComponent) aRenderer.getTableCellRendererComponent(this,
          getValueAt(viewRow, viewCol), false, false, viewRow, viewCol);
      DisplaySettings.getInstance().getTableHeaderStyle().applyTo(component);
      // The row number is wrapped in a panel so it gets the header look and a cell border, like a
      // row header.
      JPanel boxer = new JPanel();
      boxer.setLayout(new BorderLayout());
      component.setBorder(SwingUtil.getRaisedBorder());
      boxer.add(component, BorderLayout.CENTER);
      return boxer;
    }
  }

  /**
   * Returns the cell editor component for editing the cell under the given coordinate.
   * A text area editor is used when requested, otherwise the editor of the field. Also
   * sets the font as defined by the view.
   */
  public TableCellEditor getCellEditor(int rowIndex, int columnIndex) {
    Delegate value = (Delegate) getValueAt(rowIndex, columnIndex);
    ObjectCellEditor editor;
    if (useNewEditor) {
      // The text area request is one-shot. It is cleared here so that only the next edit uses it.
      useNewEditor = false;
      editor = new TextAreaCellEditor();
    } else {
      editor = value.getRenderer();
    }
    editor.setTarget(this);
    editor.setField(value);
    editor.getComponent().setFont(
        DisplaySettings.getInstance().getSimpleFieldsStyle(true).getFont());
    editor.requestEditorFocus();
    return editor;
  }

  /**
   * @see ActionSource#getAction
   */
  public ObjectAction getAction() {
    return actions;
  }

  public void refreshState() {
    getSelectionModel().clearSelection();
  }

  /**
   * Drops the cached selection whenever the row selection changes.
   */
  public void valueChanged(ListSelectionEvent event) {
    selection = null;
    super.valueChanged(event);
  }

  /**
   * @see ActionSource#disposeAction
   */
  public void disposeAction() {
  }

  /**
   * Fetches the selected Values for this table: whole rows when all columns are
   * selected, otherwise the selected cells.
   */
  private Delegate[] getSelectedValues() {
    if (selection != null) {
      return selection;
    }
    ListSelectionModel csm = getColumnModel().getSelectionModel();
    if ((csm.getMinSelectionIndex() <= 1)
        && csm.getMaxSelectionIndex() == getColumnCount() - 1) {
      int[] rows = getSelectedRows();
      selection = new Delegate[rows.length];
      // Whole-row mode: the column selection runs from index 0 or 1 up to the last column, so
      // every data column is covered and the row number column is optional. It yields one Delegate
      // per selected row rather than one per cell.
      for (int row = rows.length; row-- > 0;) {
        Object obj = model.getObjectAt(rows[row]);
        selection[row] = (obj instanceof Delegate) ? (Delegate) obj : null;
      }
      return selection;
    }
    int[] rows = getSelectedRows();
    int[] cols = getSelectedColumns();
    selection = new Delegate[rows.length * cols.length];
    for (int row = rows.length; row-- > 0;) {
      for (int col = cols.length; col-- > 0;) {
        Object obj = getValueAt(rows[row], cols[col]);
        // Cells are stored row-major. With 2 rows and 3 columns selected, the cell at row 1,
        // column 2 lands at 1 * 3 + 2 = 5. Row number cells are Strings and become null entries.
        selection[row * cols.length + col] = (obj instanceof Delegate) ? (Delegate) obj : null;
      }
    }
    return selection;
  }

  /**
   * Manages user actions for the table's data. Specifically, actions defined by this
   * class are performed on the data as presented by the table, not necessary on the
   * underlying data object.
   */
  private final class ViewActions extends ObjectAction {

    /**
     * @see ObjectAction#getFocusComponent
     */
    public JComponent getFocusComponent() {
      return ObjectTable.this;
    }

    /**
     * @see ObjectAction#getDetailsFields
     */
    public String[] getDetailsFields() {
      String fields = DisplaySettings.getInstance().getTableViewName();
      return new String[] { fields };
    }

    /**
     * @see ObjectAction#getSelectedItems
     */
    public Delegate[] getSelectedItems() {
      return getSelectedValues();
    }

    /**
     * @see ObjectAction#onMoved
     */
    public void onMoved(Delegate field, int positionInParent) {
      if (field.getValue() == object) {
        setRowSelectionInterval(positionInParent, positionInParent);
        // Reselects the moved row across columns 0 and 1.
        getColumnModel().getSelectionModel().setSelectionInterval(0, 1);
      }
    }

    /**
     * @see ObjectAction#onClose
     */
    public void onClose() {
      int selectedRow = getSelectedRow(), selectedCol = getSelectedColumn();
      if ((selectedRow < 0) || (selectedCol < 0)) {
        return;
      }
      // Asks getCellEditor to use a text area editor for this edit.
      useNewEditor = true;
      editCellAt(selectedRow, selectedCol);
    }

    /**
     * @see ObjectAction#isMultiSelectable
     */
    public boolean isMultiSelectable() {
      return true;
    }

    /**
     * @see ObjectAction#canPaste
     */
    public boolean canPaste() {
      return true;
    }

    /**
     * @see ObjectAction#onActivated
     */
    public void onActivated() {
    }

    /**
     * @see ObjectAction#onDispose
     */
    public void onDispose() {
      // This navigates into a single selected cell that holds a value: the table shows that value,
      // and the caption grows by the value's path.
      Delegate[] selection = getSelectedItems();
      if ((selection.length == 1) && (selection[0] != null)
          && selection[0].hasValue(false)) {
        setObject(selection[0].getValue());
        caption = selection[0].path(caption);
        QueryFrame.updateTitle(ObjectTable.this);
      }
    }

    public String getHelpText() {
      return caption;
    }

    /**
     * @see ObjectAction#findParentOfType
     */
    protected Delegate findParentOfType() {
      int row = getSelectedRow();
      // With nothing selected, the first row is used when there is one.
      if ((row < 0) && (getRowCount() > 0)) {
        row = 0;
      }
      if (row >= 0) {
        return model.getRoot().getChild(row);
      }
      return super.findParentOfType();
    }
  }

  /**
   * A TableModel implementation for a Collection, Map, extent or Array. Builds Delegate
   * matrix of the data. Columns are determined according to the actual classes of the
   * data.
   * 
   * @see ObjectTable
   */
  final static class ObjectTableModel extends AbstractTableModel {

    /**
     * The root delegate of the data of this model.
     */
    Delegate values;

    /**
     * The columns presented by this Table.
     */
    private ColumnNames columns;

    /**
     * The table that this Model manages.
     */
    private final ObjectTable table;

    /**
     * Creates a TableModel for a specified object, which may be any array or an instance
     * of Collection or Map, or an extent. Any other type of object is wrapped within an
     * Array (of 1 object).
     */
    public ObjectTableModel(ObjectTable table, Object ref) {
      this.table = table;
      if (ref == null) {
        // A null object is rejected here, before any delegate is built.
        throw new NullPointerException();
      }
      if (!(ref instanceof Collection) && !(ref instanceof Map)
          && !(ref instanceof UserClassMeta)) {
        try {
          // Array.getLength throws IllegalArgumentException for any non-array, which marks a plain
          // user object. That object is wrapped so it shows as a single row.
          Array.getLength(ref);
        } catch (IllegalArgumentException x) {
          ref = new Object[] { ref }; // Its a user object, not an array.
        }
      }
      values = DelegateFactory.create(ref, "");
      // The column names are computed from the unwrapped or wrapped ref, so a wrapped user object
      // is indexed like a one-element array.
      columns = table.new ColumnNames(ref);
      values.setIndexer(columns, true);
    }

    /**
     * Returns the root handle for this model.
     */
    Delegate getRoot() {
      return values;
    }

    /**
     * Returns the row count for this model.
     * 
     * @see javax.swing.table.TableModel#getRowCount
     */
    public int getRowCount() {
      return (values == null) ? 0 : values.size();
    }

    /**
     * Returns the column count for this model.
     * 
     * @see javax.swing.table.TableModel#getColumnCount
     */
    public int getColumnCount() {
      // A table with no rows also has no columns, and setObject then skips the column setup.
      if (getRowCount() == 0) {
        return 0;
      }
      if (columns == null) { // Keys and Values columns (Vector or Array).
        if (values instanceof Map) {
          return 3;
        }
        return 2;
      }
      // The generated row number column adds one. Four names give five columns, and null names
      // give two: row number and "Object".
      return columns.getColumnCount2() + 1; // First column is generated.
    }

    /**
     * Returns the name of the column at the specified index.
     * 
     * @see javax.swing.table.TableModel#getColumnName
     */
    public String getColumnName(int column) {
      if (column == 0) {
        return " ";
      } else if (columns != null) {
        if (columns.getNames() != null) {
          // Names are shifted by one because column 0 is the row number column.
          return columns.getNames()[column - 1];
        } else {
          return "Object";
        }
      }
      return (column == 1) ? "Key" : "Value";
    }

    /**
     * Returns the Object at the specified row.
     */
    public Object getObjectAt(int row) {
      return values.getChild(row);
    }

    /**
     * Returns the value at the specified location within this table.
     * 
     * @see javax.swing.table.TableModel#getValueAt
     */
    public Object getValueAt(int row, int col) {
      if (col == 0) {
        // Column 0 shows the zero-based row index.
        return String.valueOf(row);
      }
      col--; // first column is the row identifier
      Delegate parent = values.getChild(row);
      // A row without children, or a table in single "Object" mode, shows the row's delegate
      // itself in every data column.
      if ((parent.size() == 0) || ((columns != null) && (columns.getNames() == null))) {
        return parent; // Normal object (also if it's a 0 size Map or Collection)
      }
      return parent.getChild(col); // a field or another Map / Collection
    }

    /**
     * Returns true if the cell at the specified location is editable.
     * 
     * @param rI theRow index
     * @param cI The column index.
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int).
     */
    public boolean isCellEditable(int rI, int cI) {
      // Nothing is editable in a new database, and the row number column is never editable.
      if (ExplorerWindow.instance.isNewDatabase() || (cI == 0)) {
        return false;
      }
      Delegate edited;
      edited = (Delegate) getValueAt(rI, cI);
      return (edited.canEdit() && (edited.getRenderer() != null));
    }

    /**
     * Sets the value at the specified position in this table, if it differs from the
     * current value, and refreshes the view when the value was changed.
     * 
     * @see javax.swing.table.TableModel#setValueAt
     */
    public void setValueAt(Object value, int rowAt, int colAt) {
      try {
        Delegate edited = (Delegate) getValueAt(rowAt, colAt);
        // Only a value that differs from the current raw value is written. The view is refreshed
        // only when setValue returns a non-null result.
        if (!value.equals(edited.getRaw()) && edited.setValue(value) != null) {
          table.updating = true;
          // The updating flag is held only around this call, so any onOpened reached from
          // switchView returns early and does not reload the object or rebuild the model while
          // this edit is still being applied.
          try {
            ExplorerWindow.instance.switchView(16);
          } finally {
            table.updating = false;
          }
        }
        table.requestFocus();
      } catch (Exception x) {
        // Any failure while editing is reported rather than thrown out of the table.
        ExplorerWindow.instance.showError("Edit Error", x);
      }
    }
  }

  /**
   * Indexer is used with Delegate values to return a given Delegate row's children.
   * This Indexer is general to all Delegate Rows.
   */
  private final class ColumnNames extends FieldIndexer {

    /**
     * A cache of the actual screen names for each index.
     */
    private String[] names;

    /**
     * Constructs the column names for a given array, collection or extent.
     */
    ColumnNames(Object obj) {
      ViewSet tab = DisplaySettings.getInstance().getTableViewTab();
      Object[] collArr;
      // Multi-dimensional object arrays also take this branch, because an Object[][] is itself an
      // Object[].
      if (obj instanceof Object[]) { // also multi dim
        collArr = (Object[]) obj;
      } else if (obj instanceof Collection) {
        collArr = ((Collection) obj).toArray();
      } else if (obj instanceof UserClassMeta) {
        names = tab.getView((UserClassMeta) obj).getShownNames();
        return;
      } else if ((obj instanceof Map) || obj.getClass().isArray()) {
        return; // Maps and primitive arrays are shown in one "Object" column.
      } else {
        // Any other type gets no column names, and an internal exception is thrown.
        throw ErrorMgr.newInternalException();
      }
      ArrayList handles = new ArrayList(8);
      HandleRegistry fwd = ExplorerWindow.instance.getDatabaseSession().getStore();
      for (int i = 0; i < collArr.length; i++) {
        Object obj2 = collArr[i];
        if (!(obj2 instanceof PersistenceCapable)) {
          // A single element that is not PersistenceCapable leaves names null, so the table falls
          // back to one "Object" column showing each element whole.
          return; // Not an array of persistent objects.
        }
        Object hnd = fwd.getHandleForValue(obj2);
        if (!handles.contains(hnd)) {
          handles.add(hnd);
        }
      }
      ArrayList columns = new ArrayList(16);
      // Handles are visited from last to first, and each name is kept only at its first
      // occurrence. With handles [A(x, y), B(y, z)], B is visited first, giving the columns [y, z,
      // x].
      for (int j = handles.size(); j-- > 0;) {
        Object obj2 = handles.get(j);
        String[] names2;
        if (obj2 instanceof UserClassMeta) {
          names2 = tab.getView((UserClassMeta) obj2).getShownNames();
        } else {
          names2 = (String[]) obj2;
        }
        for (int i = 0; i < names2.length; i++) {
          if (!columns.contains(names2[i])) {
            columns.add(names2[i]);
          }
        }
      }
      names = (String[]) columns.toArray(new String[columns.size()]); // May be 0 size.
    }

    /**
     * Returns the table view of the given class.
     */
    ClassView resolveDefault(UserClassMeta cls) {
      return DisplaySettings.getInstance().getTableViewTab().getView(cls);
    }

    int getColumnCount2() {
      // Null names mean one "Object" column. An empty collection gives zero names.
      return (names == null) ? 1 : names.length;
    }

    /**
     * Returns this indexed names.
     * 
     * @return The names managed by this class.
     */
    String[] getNames() {
      return names;
    }

    /**
     * @see FieldIndexer#columnNames
     */
    protected String[] columnNames(ClassView view, boolean baseDefault) {
      if (baseDefault) {
        // Only the base default request is handed to FieldIndexer. Otherwise all rows share these
        // names, so their children line up with the same columns.
        return super.columnNames(view, baseDefault);
      }
      return names;
    }
  }
}
