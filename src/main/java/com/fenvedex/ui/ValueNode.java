/*
 * Leaf tree node holding one plain value: it has no children, opens an editor chosen by element
 * class, and converts between stored values and the text shown for editing. getOriginalValue
 * passes strings and characters through the settings' encode methods, and convertValue passes
 * edited strings and characters through the matching decode methods.
 */
package com.fenvedex.ui;

import java.util.Date;

class ValueNode extends DataTreeNode {

    ValueNode(final Object value, final DataTreeNode parent, final int id) {
        super(value, parent, id);
    }

    @Override
    public boolean hasObject(final boolean resolve) {
        // An object is reported only when resolving is requested, the value is non-null and its
        // class is not primitive.
        return resolve &&
            value != null &&
            !getObjectClass().isPrimitive();
    }

    @Override
    public ItemKind getKind() {
        return ItemKind.VALUE;
    }

    @Override
    String getClassName() {
        final Class vt = getElementClass();
        // Display name of primitive types
        if (vt != null && vt.isPrimitive()) {
            return vt.getName();
        } else {
            return super.getClassName();
        }
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public DataTreeNode getChildAt(int id) {
        // Any index throws, since getChildCount is always 0.
        throw new InternalException();
    }

    @Override
    public ValueCellEditor getEditor() {
        final Object value = getObject();
        // A string containing a newline, such as "a\nb", gets a multiline editor.
        final boolean multiline = value instanceof String && ((String) value).indexOf('\n') >= 0;
        return EditorFactory.createEditor(getElementClass(), multiline);
    }

    @Override
    public Object getOriginalValue() {
        final Object value = getObject();
        if (value == null) {
            // Default value for a null value
            final Class valueType = getElementClass();
            if (valueType == String.class) {
                return "";
            } else if (Date.class.isAssignableFrom(valueType)) {
                return new Date();
            } else if (valueType == Boolean.class || valueType == boolean.class) {
                return "false";
            } else {
                return "0";
            }
        } else {
            final SET settings = ExplorerConfig.getSettings();
            Object o = value;
            if (o instanceof String) o = settings.encodeString((String) o);
            if (o instanceof Character) o = settings.encodeCharacter((Character) o);
            // Dates are returned as is
            return o instanceof Date ? o : o.toString();
        }
    }

    @Override
    protected Object convertValue(final Object input) {
        final SET settings = ExplorerConfig.getSettings();
        Object value = input;
        if (value instanceof String) {
            value = settings.decodeString((String) value);
        } else if (value instanceof Character) {
            value = settings.decodeCharacter((Character) value);
        }
        return value;
    }
}
