package testpc;

/** Subclass of WideBase: g2 and g3 are fields 64 and 65; g3 is outside the default fetch group. */
public class WideSub extends WideBase {
    int g0, g1, g2, g3;

    public WideSub() {
    }

    public WideSub(int value) {
        g3 = value;
    }

    public int getG3() { return g3; }
}
