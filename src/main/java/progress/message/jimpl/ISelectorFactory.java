package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Builds the client-side message selector of a subscriber. The implementation is loaded by name
 * (progress.message.jimpl.parser.SelectorFactory) by the subscribers that filter locally.
 */
public interface ISelectorFactory
{
    /**
     * Parses a JMS message selector.
     * @throws javax.jms.InvalidSelectorException when the selector's syntax is wrong
     */
    public IMessageSelector createMessageSelector(String selector) throws JMSException;
}
