/*
 * Tree node for one index definition, whose children are the index's field paths, each shown as a
 * path node that carries its position. Its label combines the index name (or its first path, plus
 * '...' when there are more), a unique marker and a status.
 */
package com.fenvedex.ui;

final class IndexNode extends SchemaItem
{
    private final IndexDef index2;

    IndexNode(IndexDef index2, SchemaItem parent)
    {
        super(parent);
        this.index2 = index2;
    }


    @Override
    public int getChildCount()
    {
        return index2.getPaths().length;
    }
    @Override
    public SchemaItem getChildAt(int index)
    {
        String path = index2.getPaths()[index];
        return new GroupNode(path, "path.gif", this, index);
    }

    @Override
    public String getIconName()
    {
        return "index.gif";
    }


    @Override
    public String toString()
    {
        StringBuilder name = new StringBuilder(128);

        if (index2.getName() != null) {
            name.append(index2.getName());
        }
        else {
            String[] paths = index2.getPaths();
            // An unnamed index needs at least one path here; for example, unnamed with paths
            // {"a","b"}, unique, enabled but inactive gives 'a... - unique (inactive)'.
            name.append(paths[0]);
            if (paths.length > 1) name.append("...");
        }

        if (index2.isUnique()) {
            name.append(" - unique");
        }

        // Disabled takes precedence, so an index that is both disabled and inactive shows only
        // '(disabled)'.
        if (!index2.isEnabled()) {
            name.append(" (disabled)");
        }
        else if (!index2.isActive()) {
            name.append(" (inactive)");
        }

        return name.toString();
    }
}
