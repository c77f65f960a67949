package testpc;

/** Persistent class of the JDO API tests: rank is indexed, plainRank holds the same value without an index. */
public class JdoItem {
    private String name;
    private int rank;
    private int plainRank;

    public JdoItem() {
    }

    public JdoItem(String name, int rank) {
        this.name = name;
        this.rank = rank;
        this.plainRank = rank;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getRank() { return rank; }
}
