package progress.message.jimpl.parser;

import javax.jms.JMSException;

import progress.message.jimpl.IMessageSelector;
import progress.message.jimpl.ISelectorFactory;

/**
 * The selector factory the subscribers load by name: parses a JMS 1.1 message selector into a
 * MessageSelector that is evaluated on the client.
 */
public class SelectorFactory implements ISelectorFactory
{
    /**
     * A public no-argument constructor is needed because subscribers load the class by name.
     */
    public SelectorFactory()
    {
    }

    public IMessageSelector createMessageSelector(String selector) throws JMSException
    {
        // Syntax errors surface from this call as InvalidSelectorException.
        return new MessageSelector(selector);
    }
}
