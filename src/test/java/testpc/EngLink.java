package testpc;

/** Persistent class of the garbage collector test: no extent, so only references keep it. */
public class EngLink {
    private String label;
    private EngLink next;

    public EngLink() {
    }

    public EngLink(String label, EngLink next) {
        this.label = label;
        this.next = next;
    }

    public String getLabel() { return label; }
    public EngLink getNext() { return next; }
}
