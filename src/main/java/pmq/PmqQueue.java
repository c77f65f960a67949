package pmq;

import java.util.Collection;
import java.util.Iterator;

import javax.jdo.JDOHelper;

/**
 * A PMQ that sends, receives and acknowledges messages.
 */
public class PmqQueue extends PMQ
{
    PmqQueue()
    {
    }

    public PmqQueue(String qname)
    {
        this.qname = qname;
    }

    /**
     * The datastore id of the queue (its object id as a number).
     */
    public long getId()
    {
        return Long.parseLong(JDOHelper.getObjectId(this).toString());
    }

    public String getName()
    {
        return qname;
    }

    public void send(SimpleMessage m)
    {
        m.pmq = this;
        messages.add(m);
        JDOHelper.makeDirty(this, "messages");
    }

    /**
     * Returns the oldest message of the highest priority (null when empty); it stays in the queue
     * until acknowledged.
     */
    public PmqMessage receive()
    {
        PmqMessage next = null;
        for (Iterator i = messages.iterator(); i.hasNext(); )
        {
            PmqMessage m = (PmqMessage)i.next();
            if (next == null || m.priority > next.priority)
            {
                next = m;
            }
        }
        return next;
    }

    public void acknowledge(PmqMessage m)
    {
        messages.remove(m);
        JDOHelper.makeDirty(this, "messages");
    }

    public boolean isEmpty()
    {
        return messages.isEmpty();
    }

    public int size()
    {
        return messages.size();
    }

    public Collection getCandidates()
    {
        return messages;
    }
}
