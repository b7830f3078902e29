package progress.message.broker.parser;

import javax.jms.JMSException;

import progress.message.jimpl.Message;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;

/**
 * A compiled message selector, evaluated by the broker on the messages it holds: the message's
 * JMS header fields and properties are read from the message as the client library reads them.
 */
public class MessageSelector
{
    private final String m_text;
    private final progress.message.jimpl.parser.MessageSelector m_selector;

    MessageSelector(String text) throws JMSException
    {
        m_text = text;
        // Compiled here, so an invalid text fails at construction, not at match.
        m_selector = new progress.message.jimpl.parser.MessageSelector(text);
    }

    /** For selectors that match by their own rule (MessageGroupSelector); they override match. */
    protected MessageSelector()
    {
        // Both fields stay null; match and dump here use them, so a subclass must override what it
        // calls.
        m_text = null;
        m_selector = null;
    }

    /**
     * True when the message is selected; an unknown (NULL) result is no match.
     *
     * @throws EvalException the message could not be read
     */
    public boolean match(IMgram m) throws EvalException
    {
        try
        {
            // Each call wraps the mgram in a new Envelope and client Message; nothing is kept
            // between calls.
            return m_selector.match(Message.createMessage(new Envelope(m)));
        }
        catch (JMSException e)
        {
            // Only the message text is kept; the JMSException is not attached as cause.
            throw new EvalException(e.getMessage());
        }
    }

    /** Prints the selector, after the given prefix (a diagnostic). */
    public void dump(String prefix)
    {
        System.out.println(prefix + m_text);
    }
}
