/*
 * Lets the user pick a type and an initial value, then creates a named root, persistent objects, a
 * reference, collection elements or a map entry from that choice. The constructor stores the mode
 * and delegate, fills `types` with the allowed types, and builds a category tree of package
 * patterns; picking a tree node fills the type list. Picking a list entry fills the type combo or
 * the type text field, and then the value editor. Document and action events re-run `isInputValid`
 * so the OK button is enabled only when `currentValue` can be built. `apply` turns the choices
 * into objects through the session or the delegate; map mode takes two rounds of OK, first for the
 * key and then for the value.
 */
package com.fenvedex.ui.table;

import com.fenvedex.cache2.Delegate;
import com.fenvedex.cache.ObjectSession;
import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.editor.ParsingCellEditor.NonNegativeIntegerCellEditor;
import com.fenvedex.editor.ParsingCellEditor.PositiveLongCellEditor;
import com.fenvedex.editor.ParsingCellEditor.SixDigitIntegerCellEditor;
import com.fenvedex.field.collection.AccessorValueType;
import com.fenvedex.field.collection.ArrayType;
import com.fenvedex.field.collection.BigNumberType;
import com.fenvedex.field.collection.LocaleType;
import com.fenvedex.field.collection.OtherType;
import com.fenvedex.field.collection.StringType;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.ui.AbstractDialog;
import com.fenvedex.jdo.ErrorMgr;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Document;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 *	Dialog for choosing a type and an initial value when creating roots, new persistent objects,
 *	references, collection elements and map entries.
 */
public class EditDialog extends AbstractDialog
							implements TreeSelectionListener, ListSelectionListener, DocumentListener
	{
	// Edit modes:
	public static final int MODE_NEW_ROOT 		= 0;
	/**
	 * Each mode value is also the index of its title in TITLES; the constructor's switch accepts
	 * every mode but MODE_MAP_VALUE, which is only reached from MODE_MAP_KEY inside apply.
	 */
	public static final int MODE_NEW_OBJECTS 	= 1;
	public static final int MODE_REFERENCE 		= 2;
	public static final int MODE_COLLECTION 	= 3;
	public static final int MODE_MAP_KEY 		= 4;
	public static final int MODE_MAP_VALUE 		= 5;

	// Dialog titles:
	private static final String[] TITLES =
					{
					"Create a New Root",
					"Construct New Persistent Objects",
					"Set Selected Reference",
					"Add Objects to a Collection",
					"Add an Entry to a Map"
					};

	// Edit properties:
	private int mode;
	/**
	 * Object being edited; it supplies the collection, map or reference target and the types of
	 * existing children used to preselect a type.
	 */
	private Delegate delegate;
	/**
	 * Base type that limits the offered types; null or java.lang.Object means no limit. loadTypes
	 * strips its array dimensions, so afterwards it holds the element type.
	 */
	private ObjectType type;
	/**
	 * Key built in the first map step, kept until the second OK puts the entry.
	 */
	private Object mapKey;
	/**
	 * Offered types, filled by loadTypes and sorted in the constructor after the tree is built, so
	 * the type list follows sorted order.
	 */
	private ObjectType[] types;
	/**
	 * Highest array depth offered in the combo; loadTypes sets 3 only for an unlimited base type,
	 * otherwise it stays 0 and the combo holds just the chosen type.
	 */
	private int maxDepth;
	
	/**
	 * Root name or object count field, created only by the modes that need one; isInputValid
	 * rejects it when empty.
	 */
	private JTextField inputField;
	/**
	 * Current value editor component, or null when the selected type takes no initial value.
	 */
	private JComponent valueEditor;
	/**
	 * Document of typeTextField, kept so changedUpdate can tell edits to the typed type name apart
	 * from other text edits.
	 */
	private Document inputDocument;

	// Data objects:
	private DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
	/**
	 * Holds one child per distinct package pattern; selecting this node itself shows no type list.
	 */
	private DefaultMutableTreeNode newObjectNode = new DefaultMutableTreeNode("New Object");
	/**
	 * Offers existing objects by id, the selected object or null instead of a new instance; it is
	 * not added in MODE_NEW_OBJECTS.
	 */
	private DefaultMutableTreeNode referenceNode = new DefaultMutableTreeNode("Reference");





	/**
	 * The components must exist before any listener or model is set on them, so initComponents
	 * runs first.
	 */
	public EditDialog(Frame parent, boolean modal) //{{{
		{
		super(parent, modal);
		initComponents();
		// valueChanged casts the list model to DefaultListModel, so it must be replaced here.
		typeList.setModel(new DefaultListModel());
		categoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	
		// Null icons leave only the package text on each tree row.
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) categoryTree.getCellRenderer();
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		renderer.setLeafIcon(null);
		
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		categoryTree.addTreeSelectionListener(this);
		typeList.addListSelectionListener(this);
		typeCombo.addActionListener(this);
		
		// Typing a type name goes through changedUpdate, which rebuilds the value editor for the
		// new type.
		inputDocument = typeTextField.getDocument();
		inputDocument.addDocumentListener(this);
		}
	//}}}





	public EditDialog(Frame parent, int mode, Delegate delegate, ObjectType baseType) //{{{
		{
		// The local `type` below is only the entry to preselect; `this.type` is the base that
		// limits which types loadTypes keeps.
		this(parent, true);
		this.mode = mode;
		this.delegate = delegate;
		ObjectType type = null;
		
		setTitle(TITLES[mode]);
	
		// Only MODE_NEW_OBJECTS and MODE_REFERENCE set a base type, so root, collection and
		// map-key modes offer all types.
		switch (mode)
			{
			case MODE_NEW_ROOT:
				inputField = new JTextField();
				headerPanel.add(new JLabel("Root Name:"), BorderLayout.NORTH);
				headerPanel.add(inputField, BorderLayout.CENTER);
				break;
			case MODE_NEW_OBJECTS:
				addNumberField();
				type = baseType;
				this.type = baseType;
				break;
			case MODE_REFERENCE:
				headerPanel.add(new JLabel("Select a reference:"), BorderLayout.CENTER);
				type = delegate.getType();
				this.type = this.delegate.getBaseType();
				break;
			case MODE_COLLECTION:
				addNumberField();
				// A new collection element defaults to the type of the last element, e.g. a list
				// whose last element is a String starts with String selected.
				int size = delegate.size();
				if (size > 0)
					type = delegate.getChild(size-1).getType();
				break;
			case MODE_MAP_KEY:
				JLabel label = new JLabel("Step 1 - Select a key:");
				label.setFont(label.getFont().deriveFont(Font.BOLD));
				headerPanel.add(label, BorderLayout.CENTER);
				// Each map entry child has the key at index 0, so the last entry's key type is
				// preselected.
				size = this.delegate.size();
				if (size > 0)
					type = delegate.getChild(size-1).getChild(0).getType();
				break;
			default:
				throw ErrorMgr.newInternalException();
			}
	
		// The listener makes OK react to edits of the name or count field; borrowing
		// typeTextField's border keeps both fields alike.
		if (inputField != null)
			{
			inputField.getDocument().addDocumentListener(this);
			Dimension d = new Dimension(0, 22);
			inputField.setPreferredSize(d);
			inputField.setBorder(typeTextField.getBorder());
			}
		
		// loadTypes must run before buildCategoryTree, which reads `types` to create the package
		// nodes.
		loadTypes();
		buildCategoryTree();
	
		Arrays.sort(types);
		// Rows are expanded one by one; the row count grows as nodes open, so the loop reaches
		// nested package rows.
		for (int i = 0; i < categoryTree.getRowCount(); i++)
			categoryTree.expandRow(i);
		// With the root hidden, row 0 is "New Object" and row 1 is its first package node, which
		// is the fallback selection.
		if (type != null)
			selectType(type);
		else
			categoryTree.setSelectionRow(1);
		}
	//}}}





	private void addNumberField() //{{{
		{
		// The count field starts at "1" so OK can be enabled without typing, since an empty field
		// is invalid.
		SixDigitIntegerCellEditor editor = new SixDigitIntegerCellEditor();
		inputField = (JTextField) editor.getComponent();
		inputField.setText("1");
		headerPanel.add(new JLabel("Number of objects:"), BorderLayout.NORTH);
		headerPanel.add(inputField, BorderLayout.CENTER);
		}
	//}}}





	private void loadTypes() //{{{
		{
		// Each branch below rewrites this local array and then stores it in the field.
		ObjectType[] types = ExplorerWindow.instance.getDatabaseSession().getStore().getAllHandles(true);
		int arrays = 0;
		
		// With no usable base type, all types are kept; a type that cannot be instantiated is
		// swapped for its array type, which can be.
		if ((type == null) || type.getClassName2().equals("java.lang.Object"))
			{
			// Types that cannot be instantiated directly are offered as arrays:
			for (int i = types.length; --i >= 0; )
				{
				if (isExcludedType(types[i]))
					{
					types[i] = types[i].getArrayType();
					}
				}
			maxDepth = 3;
			}
		else
			{
			// Strip the array dimensions, keep assignable concrete types, then restore the dimensions:
			while (type instanceof ArrayType)
				{
				type = ((ArrayType) type).getElementType();
				arrays++;
				}
	
			ArrayList<ObjectType> list = new ArrayList<ObjectType>(Arrays.asList(types));
			for (Iterator<ObjectType> iter = list.iterator(); iter.hasNext(); )
				{
				ObjectType candidate = iter.next();
				// Keep only concrete candidates that can be assigned to the element type.
				if (isExcludedType(candidate) || !type.isAssignableFrom2(candidate))
					iter.remove();
				}
	
			types = list.toArray(new ObjectType[list.size()]);
			// Rewrap each kept type with the stripped dimensions, so with arrays = 2 a kept String
			// becomes String[][].
			while (arrays-- > 0)
				{
				for (int i = types.length; --i >= 0; )
					types[i] = types[i].getArrayType();
				}
			}
	
		this.types = types;
		}
	//}}}





	private boolean isExcludedType(ObjectType type) //{{{
		{
		if (type instanceof OtherType)
			return true;
		else
			{
			Class<?> type2 = type.getJavaClass();
			return Modifier.isAbstract(type2.getModifiers());
			}
		}
	//}}}





	private void buildCategoryTree() //{{{
		{
		rootNode.add(newObjectNode);
	
		ArrayList<String> packages = new ArrayList<String>();
		for (int i = 0; i < types.length; i++)
			{
			// The loop body runs at most once, adding each distinct package pattern as one node in
			// the order first met in `types`.
			for (String p = types[i].getPackagePattern(); ! packages.contains(p); )
				{
				packages.add(p);
				newObjectNode.add(new DefaultMutableTreeNode(p));
				}
			}
			
		if (mode != MODE_NEW_OBJECTS)
			rootNode.add(referenceNode);
	
		categoryTree.setModel(new DefaultTreeModel(rootNode));
		}
	//}}}





	private void selectType(ObjectType type) //{{{
		{
		if (type == null)
			return;
		String name = type.getPackagePattern();
		DefaultMutableTreeNode node;
	
		for (int i = newObjectNode.getChildCount(); --i >= 0; )
			{
			if ((node = (DefaultMutableTreeNode) newObjectNode.getChildAt(i)).getUserObject().equals(name))
				{
				categoryTree.setSelectionPath(new TreePath(node.getPath()));
				typeList.setSelectedValue(type, true);
				return;
				}
			}
		}
	//}}}





	public void apply() //{{{
		{
		// Each case builds its objects through currentValue, so the type and value shown in the
		// dialog decide what is created.
		ObjectSession session = ExplorerWindow.instance
										.getDatabaseSession()
										.getObjectManager();
	
		int n;
		
		try
			{
			switch (mode)
				{
				case MODE_NEW_ROOT:
					// The typed root name is passed through DisplaySettings.encode before binding.
					String name = DisplaySettings.getInstance().encode(inputField.getText());
					session.bindName(currentValue(), name);
					break;
				case MODE_NEW_OBJECTS:
					// With a count of 3 the loop runs for n = 2, 1, 0, calling currentValue each
					// time, so each object is a separate instance.
					n = Integer.parseInt(inputField.getText());
					while (--n >= 0)
						session.makePersistent(currentValue());
					break;
				case MODE_REFERENCE:
					delegate.setValue(currentValue());
					break;
				case MODE_COLLECTION:
					// Elements are added straight into the live collection returned by the
					// delegate, one new value per pass.
					n = Integer.parseInt(inputField.getText());
					Collection c = (Collection) delegate.getValue();
					while (--n >= 0)
						c.add(currentValue());
					break;
				case MODE_MAP_KEY:
					// The key step keeps the dialog open: it stores the key, relabels the header,
					// resets the tree selection and preselects the value type of the last entry,
					// then returns before dispose.
					mode = MODE_MAP_VALUE;
					((JLabel) headerPanel.getComponent(0)).setText("Step 2 - Select a value:");
	
					mapKey = currentValue();
					categoryTree.setSelectionRow(1);
					n = delegate.size();
					if (n > 0)
						selectType(delegate.getChild(n - 1).getChild(1).getType());
					return;
				case MODE_MAP_VALUE:
					((Map) delegate.getValue()).put(mapKey, currentValue());
					break;
				default:
					throw ErrorMgr.newInternalException();
				}
	
			// Only reached after a finished edit; the map-key step returns above.
			ExplorerWindow.instance.switchView(31);
			dispose();
			}
		catch (Throwable e)
			{
			// Any failure leaves the dialog open, so the user can correct the input and press OK
			// again.
			ExplorerWindow.showError(getTitle() + " Error", e);
			}
		}
	//}}}





	public Object currentValue() //{{{
		{
		// Text from a text-field value editor; null when the editor is absent or of another kind.
		String value = null;
	
		if (valueEditor instanceof JTextField)
			value = ((JTextField) valueEditor).getText();
			
		ObjectType type = getSelectedType();
		// A selected type builds a new instance from the text, which is null when there is no text
		// editor.
		if (type != null)
			return type.newInstance2(value);
		else
			{
			// With no type, the entry comes from the Reference node's list, chosen by its label.
			String key = (String) typeList.getSelectedValue();
			if ("null".equals(key))
				return null;
			if (key.startsWith("Selected Object"))
				return delegate.getValue();
			if (value != null)
				{
				try
					{
					// An id such as 42 is looked up as "#42"; text that fails to parse or an
					// object that fails to load yields null, which isInputValid treats as invalid.
					long id = Long.parseLong(value);
	
					ObjectSession session = ExplorerWindow.instance
											.getDatabaseSession()
											.getObjectManager();
	
					return session.getObjectById("#" + id, true);
					}
				catch (Throwable e)
					{
					return null;
					}
				}
			else
				throw ErrorMgr.newInternalException();
			}
		}
	//}}}





	public ObjectType getSelectedType() //{{{
		{
		// The card layout shows only one of the combo and the text field; with neither visible
		// there is no type.
		if (typeCombo.isVisible())
			return (ObjectType) typeCombo.getSelectedItem();
		else if (typeTextField.isVisible())
			{
			String name;

			// Build a type signature from the entered name, one '[' per array dimension:
			for (name = "L" + typeTextField.getText(); name.endsWith("[]"); )
				name = "[" + name.substring(0, name.length() - 2);
			name = name + ";";
			ObjectType type = ExplorerWindow.instance.getDatabaseSession().getStore().getHandleForName(name, true);
			return type;
			}
		else
			return null;
		}
	//}}}





	public void valueChanged(TreeSelectionEvent e) //{{{
		{
		// Rebuilds the type list for the selected node; clearing it first means no earlier entry
		// stays selected.
		TreePath path = categoryTree.getSelectionPath();
		DefaultMutableTreeNode node = (path != null) ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
		DefaultListModel model = (DefaultListModel) typeList.getModel();
	
		model.clear();
		typeList.setSelectedIndex(-1);
	
		if ((path != null) && (node != newObjectNode))
			{
			if (node == referenceNode)
				{
				// Lookup by id is always the first entry, so it is the default selection.
				model.addElement("Existing Object By Id");
				
				if (mode == MODE_NEW_ROOT)
					{
					if (delegate != null)
						model.addElement("Selected Object [" + delegate.getName3() + "]");
					}
				if (mode == MODE_REFERENCE || mode == MODE_COLLECTION)
					model.addElement("null");
	
				typeList.setSelectedIndex(0);
				typeList.setVisible(true);
				}
			else if ("Other Types".equals(node.getUserObject()))
				{
				model.addElement("Any Other Array Type");
				typeList.setSelectedIndex(0);
				typeList.setVisible(true);
				}
			else
				{
				// Lists every offered type whose package pattern matches the selected node's
				// label.
				String packagePath = path.getLastPathComponent().toString();
				for (int i = 0, n = types.length; i < n; i++)
					{
					if (packagePath.equals(types[i].getPackagePattern()))
						model.addElement(types[i]);
					}
	
				if (model.size() > 0)
					typeList.setSelectedIndex(0);
				
				typeList.setVisible(true);
				}
			}
		else
			{
			// With no list shown, the list handler is called directly so the type panel and value
			// editor still reset.
			typeList.setVisible(false);
			valueChanged((ListSelectionEvent) null);
			}
		}
	//}}}
    




	public void valueChanged(ListSelectionEvent e) //{{{
		{
		Object value = typeList.getSelectedValue();
		CardLayout cl = (CardLayout) typePanel.getLayout();
		
		if (value instanceof ObjectType)
			{
			typeCombo.removeAllItems();
			ObjectType type = (ObjectType) value;
			// The combo offers the type and maxDepth array levels above it, e.g. maxDepth 3 gives
			// String, String[], String[][] and String[][][].
			for (int i = 0; i <= maxDepth; i++)
				{
				typeCombo.addItem(type);
				type = type.getArrayType();
				}
			cl.show(typePanel, "comboBox");
			typeCombo.setSelectedIndex(0);
			}
		else
			{
			// Entries that are not types show the text field, which is editable only for "Any
			// Other Array Type" and otherwise empty and disabled.
			cl.show(typePanel, "textField");
			if ("Any Other Array Type".equals(value))
				{
				typeTextField.setBackground(Color.white);
				typeTextField.setText("java.lang.Object[]");
				typeTextField.setEnabled(true);
				}
			else
				{
				typeTextField.setBackground(Color.lightGray);
				typeTextField.setText("");
				typeTextField.setEnabled(false);
				}
			}
	
		// The value editor depends on the type just shown, so it is rebuilt before OK is
		// revalidated.
		updateValueEditor();
		updateOkButton();
		}
	//}}}
    




	private void updateValueEditor() //{{{
		{
		ObjectCellEditor editor = null;
		String text = "Initial Value:";
		ObjectType type = getSelectedType();
		Object value = null;
	
		// Arrays take a length, a few value types take an editor built from a default instance,
		// and lookup by id takes a positive id; all else shows a disabled placeholder.
		if (type == null)
			{
			if ("Existing Object By Id".equals(typeList.getSelectedValue()))
				{
				text = "Object Id:";
				editor = new PositiveLongCellEditor();
				}
			}
		else if (type instanceof ArrayType)
			{
			text = "Array Length:";
			editor = new NonNegativeIntegerCellEditor();
			}
		else 
			{
			if ((type instanceof StringType)
				|| (type instanceof AccessorValueType)
				|| (type instanceof BigNumberType)
				|| (type instanceof LocaleType))
				{
				value = type.newInstance2(null);
				editor = ObjectCellEditor.createEditor(value, false);
				}
			}
		
		// The old editor is dropped and a fresh one added on each call, so each edit of the type
		// name builds a new component.
		valuePanel.removeAll();
		initialValueLabel.setText(text);
		
		if (editor != null)
			{
			valueEditor = (JComponent) editor.getComponent();
			valueEditor.setBorder(typeTextField.getBorder());
			valuePanel.add(valueEditor, BorderLayout.CENTER);
			// Listening to the new editor lets OK follow each keystroke in the value.
			if (valueEditor instanceof JTextField)
				((JTextField) valueEditor).getDocument().addDocumentListener(this);
			}
		else
			{
			valueEditor = null;
			JTextField tf = new JTextField();
			tf.setBackground(Color.lightGray);
			tf.setEnabled(false);
			valuePanel.add(tf, BorderLayout.CENTER);
			}
	
		valuePanel.doLayout();
		valuePanel.repaint();
		}
	//}}}
    




	public void actionPerformed(ActionEvent e) //{{{
		{
		if (e.getSource() == okButton)
			apply();
		else if (e.getSource() == typeCombo)
			{
			// A new combo choice may change the array depth or type, so the editor is rebuilt; a
			// null event then revalidates without another rebuild.
			updateValueEditor();
			changedUpdate(null);
			}
		else
			super.actionPerformed(e);
		}
	//}}}
    




	public void changedUpdate(DocumentEvent e) //{{{
		{
		// A null event or an edit of the typed type name rebuilds the editor; edits to the name,
		// count or value field only revalidate.
		if ((e == null) || (e.getDocument() == inputDocument))
			updateValueEditor();
		updateOkButton();
		}
	//}}}
    




	public void insertUpdate(DocumentEvent e) //{{{
		{
		// Inserts and removals get the same handling as attribute changes.
		changedUpdate(e);
		}
	//}}}
    




	public void removeUpdate(DocumentEvent e) //{{{
		{
		changedUpdate(e);
		}
	//}}}
    




	private void updateOkButton() //{{{
		{
		okButton.setEnabled(isInputValid());
		}
	//}}}
    




	private boolean isInputValid() //{{{
		{
		// Each rule below must hold for OK: a list entry, a non-empty name or count, a resolvable
		// typed type, a found object id, and a value unless the entry is java.lang.String.
		if (typeList.getSelectedIndex() < 0)
			return false;
		if (inputField != null)
			{
			if (inputField.getText().length() == 0)
				return false;
			}
		if (typeTextField != null)
			{
			if (typeTextField.isEnabled() && getSelectedType() == null)
				return false;
			}
		if ("Existing Object By Id".equals(typeList.getSelectedValue()))
			{
			// Running the id lookup here means OK stays disabled until the id names an object that
			// loads.
			if (currentValue() == null)
				return false;
			}
		if (valueEditor instanceof JTextField)
			{
			if (((JTextField) valueEditor).getText().length() == 0)
				{
				// Only a String may be created from empty text.
				if (!"java.lang.String".equals(typeList.getSelectedValue().toString()))
					return false;
				}
			}
	
		return true;
		}
	//}}}





	private void initComponents() //{{{
		{
		java.awt.GridBagConstraints gridBagConstraints;
	
		headerPanel = new javax.swing.JPanel();
		javax.swing.JLabel jLabel2 = new javax.swing.JLabel();
		javax.swing.JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
		categoryTree = new javax.swing.JTree();
		typeLabel = new javax.swing.JLabel();
		javax.swing.JScrollPane jScrollPane2 = new javax.swing.JScrollPane();
		typeList = new javax.swing.JList();
		fullTypeLabel = new javax.swing.JLabel();
		initialValueLabel = new javax.swing.JLabel();
		typePanel = new javax.swing.JPanel();
		typeTextField = new javax.swing.JTextField();
		typeCombo = new javax.swing.JComboBox();
		valuePanel = new javax.swing.JPanel();
		javax.swing.JTextField jTextField1 = new javax.swing.JTextField();
		javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();
		javax.swing.JPanel jPanel2 = new javax.swing.JPanel();
	
		// Builds the grid: header on top, category tree and type list in the middle, type and
		// value fields below, buttons in a right-hand column.
		getContentPane().setLayout(new java.awt.GridBagLayout());
	
		setBackground((java.awt.Color)javax.swing.UIManager.getDefaults().get("Panel.background"));
		headerPanel.setLayout(new java.awt.BorderLayout(0, 2));
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
		getContentPane().add(headerPanel, gridBagConstraints);
	
		jLabel2.setText("Category:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 12, 0, 0);
		getContentPane().add(jLabel2, gridBagConstraints);
	
		jScrollPane1.setMinimumSize(new java.awt.Dimension(160, 0));
		jScrollPane1.setPreferredSize(new java.awt.Dimension(160, 0));
		categoryTree.setBorder(new EmptyBorder(new Insets(2,2,2,2)));
		categoryTree.setRootVisible(false);
		categoryTree.setRowHeight(18);
		jScrollPane1.setViewportView(categoryTree);
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 12, 0, 0);
		getContentPane().add(jScrollPane1, gridBagConstraints);
    
		typeLabel.setText("Type:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(8, 12, 0, 0);
		getContentPane().add(typeLabel, gridBagConstraints);
	
		typeList.setBorder(new EmptyBorder(new Insets(0,1,0,0)));
		typeList.setFixedCellHeight(18);
		jScrollPane2.setViewportView(typeList);
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(2, 12, 0, 0);
		getContentPane().add(jScrollPane2, gridBagConstraints);
    
		fullTypeLabel.setText("Full Type:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
		getContentPane().add(fullTypeLabel, gridBagConstraints);
	
		initialValueLabel.setText("Initial Value:");
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(12, 12, 0, 0);
		getContentPane().add(initialValueLabel, gridBagConstraints);
	
		// The card names "textField" and "comboBox" are the ones shown by the list selection
		// handler.
		typePanel.setLayout(new CardLayout());
	
		typeTextField.setPreferredSize(new java.awt.Dimension(65, 22));
		typePanel.add(typeTextField, "textField");
	
		typeCombo.setPreferredSize(new java.awt.Dimension(31, 22));
		typePanel.add(typeCombo, "comboBox");
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(2, 12, 12, 0);
		getContentPane().add(typePanel, gridBagConstraints);
    
		valuePanel.setLayout(new java.awt.BorderLayout());
	
		valuePanel.setMinimumSize(new java.awt.Dimension(140, 22));
		valuePanel.setPreferredSize(new java.awt.Dimension(140, 22));
		jTextField1.setBackground(Color.lightGray);
		valuePanel.add(jTextField1, java.awt.BorderLayout.CENTER);
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.insets = new java.awt.Insets(2, 12, 12, 0);
		getContentPane().add(valuePanel, gridBagConstraints);
    
		jPanel1.setLayout(new java.awt.GridLayout(0, 1, 0, 8));
	
		okButton.setText("OK");
		okButton.setFocusPainted(false);
		jPanel1.add(okButton);
	
		cancelButton.setText("Cancel");
		cancelButton.setFocusPainted(false);
		jPanel1.add(cancelButton);
	
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		// A grid height of 0 is GridBagConstraints.REMAINDER, so the button column spans all
		// remaining rows.
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
		gridBagConstraints.insets = new java.awt.Insets(12, 16, 0, 12);
		getContentPane().add(jPanel1, gridBagConstraints);
    
		// Empty panel that takes the extra width through its weight.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		getContentPane().add(jPanel2, gridBagConstraints);
    
		java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
		// Places the 560 by 410 dialog in the middle of the screen.
		setBounds((screenSize.width-560)/2, (screenSize.height-410)/2, 560, 410);
		}
	//}}}
    
    
	JButton cancelButton;
	/**
	 * Created in initComponents, so they are null until that call in the first constructor.
	 */
	JButton okButton;
	JComboBox typeCombo;
	JLabel fullTypeLabel;
	JLabel initialValueLabel;
	JLabel typeLabel;
	JList typeList;
	JPanel valuePanel;
	JPanel headerPanel;
	JPanel typePanel;
	JTextField typeTextField;
	JTree categoryTree;
}
