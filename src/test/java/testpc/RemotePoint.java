/*
 * Pairs a name with an int value, set only by the constructor; the empty constructor leaves them
 * null and 0.
 */
package testpc;

/** Persistent class of the server tests. */
public class RemotePoint {
    private String name;
    private int value;

    public RemotePoint() {
    }

    public RemotePoint(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public int getValue() { return value; }
}
