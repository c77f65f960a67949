/*
 * Holds a name and count, set together and printed as one string.
 */
package enhtest;

/** Persistent (named in package.jdo). */
public class Item
{
    String name;
    int count;

    public void set(String name, int count)
    {
        this.name = name;
        this.count = count;
    }

    public String toString()
    {
        // For example, name a and count 3 print as a:3.
        return name + ":" + count;
    }
}
