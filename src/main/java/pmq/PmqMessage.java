package pmq;

/**
 * A message as a PMQ receives it.
 */
public class PmqMessage extends Message
{
}
