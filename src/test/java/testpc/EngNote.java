package testpc;

/** Persistent class of the engine and tool tests: kept in a class extent, rank is indexed. */
public class EngNote {
    private String name;
    private int rank;

    public EngNote() {
    }

    public EngNote(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    public String getName() { return name; }
}
