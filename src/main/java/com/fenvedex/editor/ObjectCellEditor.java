/*
 * Base of the table and tree cell editors, with factories that pick a concrete editor from a
 * sample value or a type name. The shared setup starts editing on a double click and commits on
 * Enter or when the component loses focus. In a tree, the up and down keys commit and then move
 * the selection one row. setTarget and setField attach the edited component and Delegate; once a
 * target is set, isCellEditable allows editing only for a ValueField that reports it can be
 * edited.
 */
package com.fenvedex.editor;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.cache2.Delegate;
import com.fenvedex.cache2.ValueField;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.ui.CommonUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

//
// Base class for cell editors.
//
public abstract class ObjectCellEditor extends DefaultCellEditor
{
    /**
     * The tree or table being edited; while it is null, isCellEditable skips the field check.
     */
    JComponent target;
    Delegate fieldRef;
    /**
     * Stops a second focus listener being added when the same component is returned for later
     * edits.
     */
    private boolean focusListenerAdded;

    // Creates an editor suited to a given value.
    public static ObjectCellEditor createEditor(Object valueObject, boolean stringMode)
    {
        // The editor is chosen by the value's runtime class; any Number type other than the eight
        // listed, and any unlisted type, gives null, so callers must handle a missing editor.
        if(valueObject instanceof Number)
        {
            if(valueObject instanceof Integer)
                return new ParsingCellEditor.IntegerCellEditor();
            else if(valueObject instanceof Byte)
                return new ParsingCellEditor.ByteCellEditor();
            else if(valueObject instanceof Short)
                return new ParsingCellEditor.ShortCellEditor();
            else if(valueObject instanceof Long)
                return new ParsingCellEditor.LongCellEditor();
            else if(valueObject instanceof Float)
                return new ParsingCellEditor.FloatCellEditor();
            else if(valueObject instanceof Double)
                return new ParsingCellEditor.DoubleCellEditor();
            else if(valueObject instanceof BigInteger)
                return new ParsingCellEditor.BigIntegerCellEditor();
            else if(valueObject instanceof BigDecimal)
                return new ParsingCellEditor.BigDecimalCellEditor();
            else
                return null;
        }
        else if(valueObject instanceof Boolean)
            return new BooleanCellEditor();
        else if(valueObject instanceof Character)
            return new ParsingCellEditor.CharacterCellEditor();
        else if(valueObject instanceof Date)
            return new DateEditor(valueObject.getClass());
        else if(valueObject instanceof Locale)
            return new ParsingCellEditor.LocaleCellEditor();
        else if(valueObject instanceof String) // NON-NLS
        {
            // stringMode, or any line break in the text, selects the multi-line editor.
            if(stringMode || ((String) valueObject).indexOf('\n') >= 0)
                return new TextAreaCellEditor();
            else
                return new TextEditor();
        }
        else
            return null;
    }

    // Creates an editor for a given type name.
    public static ObjectCellEditor createEditorForType(String type)
    {
        // A primitive type name is turned into a default value of that type, so the class dispatch
        // in createEditor applies to it.
        PrimitiveType ptype = PrimitiveType.forName(type, true);

        if(ptype != null)
            return createEditor(ptype.newDefaultValue(), false);
        if("String".equals(type) || "java.lang.String".equals(type)) // NON-NLS
            return createEditor("", false); // NON-NLS
        if("Date".equals(type) || "java.util.Date".equals(type)) // NON-NLS
            return createEditor(new Date(), false);
        // Any other type name falls back to an editor for positive long values.
        return new ParsingCellEditor.PositiveLongCellEditor();
    }
    
    public static void showReadOnlyError()
    {
        // The message box is queued on the event thread, so the caller returns without waiting for
        // it.
        SwingUtilities.invokeLater(new Runnable()
        	{
		        public void run()
		        {
		            JOptionPane.showMessageDialog(ExplorerWindow.getFrame(),
		                    "Field cannot be modified", "Edit Error",
		                    JOptionPane.ERROR_MESSAGE);
		        }
		    });
    }

    // Sets the tree or table using the cell editor (optional).
    public void setTarget(JComponent target)
    {
        this.target = target;
    }

    // Sets the field being edited (optional).
    public void setField(Delegate field)
    {
        fieldRef = field;
    }

    // Constructor.
    ObjectCellEditor(JTextField field)
    {
        super(field);
        configure();
    }

    // Constructor.
    ObjectCellEditor(JComboBox combo)
    {
        super(combo);
        configure();
    }
    
    // Configures the cell editor.
    private void configure()
    {
        // Two clicks are needed to start editing, which leaves a single click for selection.
        clickCountToStart = 2;
        editorComponent.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black),
                BorderFactory.createEmptyBorder(0, 1, 0, 0)));
        if(editorComponent instanceof JTextField)
        {
            JTextField field = (JTextField) editorComponent;
            // Pressing Enter in the text field commits the edit.
            field.addActionListener(new StopEditingListener());
            // Up and down are bound for the whole focused hierarchy, but the actions do anything
            // only when the target is a JTree.
            field.registerKeyboardAction(new UpKeyAction(), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            field.registerKeyboardAction(new DownKeyAction(), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }
    
    public Component getTableCellEditorComponent(JTable table, Object object, boolean selected, int rowIndex, int vColIndex)
    {
        // A Delegate row is unwrapped to its raw value, and booleans and dates are turned into
        // text because the inherited editor shows the value as text.
        if(object instanceof Delegate)
            object = ((Delegate) object).getRaw();

        if(object instanceof Boolean)
            object = object.toString();
        else if(object instanceof Date)
            object = CommonUtil.formatDateTime((Date) object);

        Component result =
                super.getTableCellEditorComponent(table, object, selected, rowIndex, vColIndex);
        
        // All the text is selected so that typing replaces the old value.
        if(result instanceof JTextField)
            ((JTextField) result).selectAll();
        // Editors other than dialog-based ones commit as soon as their component loses focus;
        // dialog editors are left without this listener.
        if(!(this instanceof DialogCellEditor) && !focusListenerAdded)
        {
            focusListenerAdded = true;
            result.addFocusListener(new FocusAdapter()
		        {
		            public void focusLost(FocusEvent e)
		            {
		                stopCellEditing();
		            }
		        });
        }
        return result;
    }

    public boolean isCellEditable(EventObject event)
    {
        if(super.isCellEditable(event))
        {
            if(target == null)
                return true;
            
            // With a target set, only a ValueField can be edited; a ValueField that refuses edits
            // shows an error, and any other field is refused without a message.
            if(fieldRef instanceof ValueField)
                if(fieldRef.canEdit())
                    return true;
                else
                	showReadOnlyError();
        }
        return false;
    }

    public void startEditingWithKey(final KeyEvent pendingkey, final Component component)
    {
        // Runs after the current event has been handled; the typed character replaces the current
        // text and focus moves to the field.
        SwingUtilities.invokeLater(new Runnable()
	        {
                public void run()
                {
                    JTextField field = null;

	                if(component instanceof JTextField)
	                    field = (JTextField) component;
	                else if(component instanceof JComboBox)
	                    field = (JTextField) ((JComboBox) component).getEditor().getEditorComponent();
	                if(field != null)
	                {
	                    field.setText(String.valueOf(pendingkey.getKeyChar()));
	                    field.requestFocus();
	                }
	            }
	        });
    }

    /**
     * This does nothing here; DateEditor overrides it to fill its panel.
     */
    public void setValue(Object value)
    {
        // Do nothing
    }

    public void requestEditorFocus()
    {
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    getComponent().requestFocus();
                }
            });
    }


    // An ActionListener object that stops editing.
    class StopEditingListener implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            stopCellEditing();
        }
    }

    // An Action object that stops editing and selects the upper node.
    class UpKeyAction extends StopEditingListener
    {
        public void actionPerformed(ActionEvent event)
        {
            if(target instanceof JTree)
            {
                super.actionPerformed(event);

                JTree tree = (JTree) target;
                int[] rows = tree.getSelectionRows();

                // The edit is committed first, and moving up stops at the first row.
                if(rows != null && rows.length > 0 && rows[0] > 0)
                    tree.setSelectionRow(rows[0]-1);
            }
        }
    }

    // An Action object that stops editing and selects the lower node.
    class DownKeyAction extends StopEditingListener
    {
        public void actionPerformed(ActionEvent event)
        {
            if(target instanceof JTree)
            {
                super.actionPerformed(event);

                JTree tree = (JTree) target;
                int[] rows = tree.getSelectionRows();

                // Moving down stops at the last row.
                if(rows != null && rows.length > 0 && rows[0] < tree.getRowCount()-1)
                    tree.setSelectionRow(rows[0]+1);
            }
        }
    }
}
