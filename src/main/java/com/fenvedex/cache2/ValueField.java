package com.fenvedex.cache2;

import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.editor.ObjectCellEditor;
import com.fenvedex.jdo.ErrorMgr;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.field.collection.OtherType;
import com.fenvedex.field.collection.PrimitiveArrayType;

// A leaf node holding a single value.
public class ValueField extends Delegate
{
    // Constructor.
    ValueField(Object value, ObjectType type)
    {
        super(value, type);
    }

    public boolean hasValue(boolean deep)
    {
        // Reports a value only for a deep check; primitive arrays never count.
        return deep && value != null && !(type instanceof PrimitiveArrayType);
    }

    // Returns the node kind.
    public int getKind()
    {
        // Primitive arrays share kind 1 with plain values; only OtherType gets kind 2.
        if(baseType instanceof PrimitiveArrayType)
            return 1;
        if(baseType instanceof OtherType)
            return 2;
        return 1;
    }

    // Has no children.
    public int size()
    {
        return 0;
    }

    // Not supported; has no children.
    public Delegate getChild(int index)
    {
        // size() is always 0, so any child request is an internal error.
        throw ErrorMgr.newInternalException();
    }

    // This is a leaf node.
    public boolean isEmpty()
    {
        return true;
    }
    
    // Returns the cell editor to be used.
    public ObjectCellEditor getRenderer()
    {
        Object valueObject = getRaw();

        // The second argument selects the multi-line editor for strings.
        return ObjectCellEditor.createEditor(valueObject, DisplaySettings.getInstance().getConfirmDelete());
    }
    
    // Returns the object to be edited.
    public Object getRaw()
    {
        // Strings and characters are decoded through DisplaySettings for editing; transform
        // applies the matching encode, so edited text round-trips. A null value with a known type
        // is edited as a new instance of that type.
        if(value != null)
        {
            if(value instanceof String) // NON-NLS
                return DisplaySettings.getInstance().decode((String) value);
            else if(value instanceof Character)
                return DisplaySettings.getInstance().decodeChar((Character) value);
            else
                return super.getRaw();
        }
        else if(type != null)
            return type.newInstance2(null);
        else
            return null;
    }

    // Transforms an edited value.
    protected Object transform(Object value)
    {
        if(value instanceof String) // NON-NLS
            return DisplaySettings.getInstance().encode((String) value);
        else if(value instanceof Character)
            return DisplaySettings.getInstance().encodeChar((Character) value);
        else
            return super.transform(value);
    }
}
