/*
 * Builds a text message with every field set at once; the no-argument constructor leaves them at
 * their defaults.
 */
package pmq;

/**
 * A text message.
 */
public class SimpleMessage extends PmqMessage
{
    SimpleMessage()
    {
    }

    public SimpleMessage(long qid, String sender, String receiver, int priority, String text)
    {
        this.qid = qid;
        this.sender = sender;
        this.receiver = receiver;
        this.priority = priority;
        this.text = text;
    }
}
