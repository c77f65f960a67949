/*
 * Holds a name, a count, an optional reference to another item and a list; only the count has a
 * setter.
 */
package testpc;

import java.util.ArrayList;
import java.util.List;

/** Persistent class of the Explorer window tests. */
public class GuiItem {
    private String name;
    private int count;
    private GuiItem ref;
    /**
     * Starts as an empty list, not null, and getItems returns this same list.
     */
    private List items = new ArrayList();

    public GuiItem() {
    }

    public GuiItem(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() { return name; }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    public GuiItem getRef() { return ref; }
    public List getItems() { return items; }
}
