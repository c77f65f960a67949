/*
 * Shows every stored instance of a user class as children by iterating the session's extent for
 * that class, and maps insert, delete and paste onto persistence calls. rewind closes any open
 * iterator before it opens a new one and resets position to 0, so the constructor calls it before
 * any child is fetched.
 */
package com.fenvedex.cache2;

import com.fenvedex.client.ExplorerWindow;
import com.fenvedex.settings.DisplaySettings;
import com.fenvedex.ui.table.EditDialog;
import com.fenvedex.meta.ObjectType;
import com.fenvedex.meta.UserClassMeta;

public final class ExtentField extends IteratorDelegate
{
    ExtentField(UserClassMeta type)
    {
        super(type, type);
        init(null, null, "Extent", null, 0);
        rewind();
    }

    protected void rewind()
    {
        if(iterator != null)
            iterator.close();

        iterator = getSession().getObjectManager().getExtent(type.getClassName2(), DisplaySettings.getInstance().getAutoResize());
        position = 0;
    }

    public boolean isReadOnly()
    {
        return true;
    }

    @Override
    public void insertValue()
    {
        if(isReadOnly())
            new EditDialog(ExplorerWindow.getFrame(), 1, null, getType()).show();
    }

    @Override
    public void remove2(int index)
    {
        // The object at index is fetched through the iterator and then deleted from the store.
        Object value = fetch(index);
        getSession().getObjectManager().deletePersistent(value);
    }

    @Override
    public boolean canPaste(Delegate[] fields)
    {
        ObjectType type = getType();
        int i = fields.length;

        // Types are compared by identity, and an empty selection counts as pasteable.
        while(i-- > 0)
            if(fields[i].getType() != type)
                return false;
        
        return true;
    }

    @Override
    public void paste(Delegate[] fields)
    {
        UserClassMeta cls = (UserClassMeta) getType();
        int i = fields.length;

        while(i-- > 0)
        {
            Object source = fields[i].getValue();
            Object copy = cls.newInstance2(null);
            // Each new copy is made persistent before the source's field values are copied into
            // it, so the copy is done on a managed object.
            getHost().getDatabaseSession().getObjectManager().makePersistent(copy);
            cls.copyValue(copy, source);
        }

        getHost().switchView(16);
    }
}
