package testpc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Persistent class of the JDO API tests that holds a collection of items. */
public class JdoBox {
    private String label;
    private List items = new ArrayList();
    private Date packed;

    public JdoBox() {
    }

    public JdoBox(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }
    public List getItems() { return items; }
    public Date getPacked() { return packed; }
    public void setPacked(Date packed) { this.packed = packed; }
}
