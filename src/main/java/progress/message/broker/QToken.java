package progress.message.broker;

/**
 * A priority marker in a queue's doubly linked element list. A queue keeps one token per priority
 * boundary; the messages of one priority lie between two tokens, so a message is linked in or out
 * of its priority's segment without a search. A token carries no message.
 */
public class QToken extends QElement
{
    public QToken()
    {
        // Every token is built with the same fixed values, whatever boundary it marks.
        super(null, 0, -1, 0);
    }
}
