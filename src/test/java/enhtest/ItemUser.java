package enhtest;

/** Named in no metadata; reads and writes a persistent field of Item. */
public class ItemUser
{
    public static String rename(Item item, String name)
    {
        item.name = name;
        return item.name;
    }
}
