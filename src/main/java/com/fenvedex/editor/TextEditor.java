package com.fenvedex.editor;

import javax.swing.JTextField;

// A one-line string editor.
public final class TextEditor extends ObjectCellEditor
{
    // Constructor.
    public TextEditor()
    {
        // Single-line field; strings with a newline get TextAreaCellEditor instead.
        super(new JTextField());
    }
}
