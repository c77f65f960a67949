package com.fenvedex.ui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A cell editor used for Boolean values.
 */
public final class BooleanCellEditor extends ValueCellEditor {

    /**
     * Creates a boolean value cell editor component.
     */
    public BooleanCellEditor() {
        // One column wide. The document is built before the field, so its editor reference is set
        // right after.
        super(new JTextField(new BooleanDocument(), "", 1));

        // Set the editor into the document
        JTextField editor = (JTextField) editorComponent;
        ((BooleanDocument) editor.getDocument()).editor = editor;
    }

    /**
     * Sets the editor initial value.
     */
    @Override
    public void setEditorValue(Object value) {
        ((JTextField) editorComponent).setText(value.toString().equals("true")? "t": "f");
    }

    /**
     * Gets the stored value.
     */
    @Override
    public Object getCellEditorValue() {
        // After any insert the text is exactly "true" or "false". Setting "t" in setEditorValue
        // goes through insertString and becomes "true". Empty text yields FALSE.
        return ((JTextField) editorComponent).getText().equals("true")? Boolean.TRUE: Boolean.FALSE;
    }

    /**
     * A document for boolean values that can hold only either "true" or "false".
     */
    final static class BooleanDocument extends PlainDocument {
        JTextField editor; // the text field that uses this document

        /**
         * Prevents text removal.
         */
        @Override
        public void remove(int offset, int length) {
        }

        /**
         * Replaces the text with "true" or "false" according to the
         * first character of the given string (ignoring offset).
         */
        @Override
        public void insertString(int offset, String s, AttributeSet attr) {
            // Empty or null input is ignored. A first character other than T, t, F or f also
            // leaves the text unchanged.
            if (s == null || s.length() < 1) {
                return;
            }

            char first = s.charAt(0);

            if (first == 'T' || first == 't') {
                replaceText("true");
            } else if (first == 'F' || first == 'f') {
                replaceText("false");
            }
        }

        /**
         * Replaces the entire text at the current document.
         */
        private void replaceText(String s) {
            try {
                // Calls the superclass remove, bypassing the no-op override that blocks removal.
                super.remove(0, getLength());
                super.insertString(0, s, null);
                if (editor != null) {
                    // Keeps the whole value selected after each change.
                    editor.selectAll();
                }
            } catch (final BadLocationException e) {
                // Should never happen
            }
        }
    }
}
