package pmq;

import java.util.ArrayList;
import java.util.List;

/**
 * A persistent message queue: its logical name and the messages it holds.
 */
public class PMQ
{
    protected String qname;
    protected List messages = new ArrayList();
}
