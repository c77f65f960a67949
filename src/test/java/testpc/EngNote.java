package testpc;

/** Persistent class of the engine and tool tests: kept in a class extent, rank is indexed, mark is an XML special char. */
public class EngNote {
    private String name;
    private int rank;
    private char mark = '<';

    public EngNote() {
    }

    public EngNote(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    public String getName() { return name; }
}
