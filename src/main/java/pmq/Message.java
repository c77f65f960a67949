/*
 * Holds a queued message's fields and prints them on one line through toString.
 */
package pmq;

/**
 * A persistent message in a PMQ.
 */
public class Message
{
    protected int priority;
    protected PMQ pmq;
    protected String sender;
    protected String receiver;
    protected long qid;
    protected String text;

    public String toString()
    {
        // SamplesTest matches this exact format in the consumer's output.
        return "Message from " + sender + " to " + receiver + " (queue " + qid + ", priority " + priority + "): " + text;
    }
}
