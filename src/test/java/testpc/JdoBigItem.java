package testpc;

/** Subclass of JdoItem for the extent tests. */
public class JdoBigItem extends JdoItem {
    public JdoBigItem() {
    }

    public JdoBigItem(String name, int rank) {
        super(name, rank);
    }
}
