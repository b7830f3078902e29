package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * A parsed message selector, evaluated on the client against each received message.
 */
public interface IMessageSelector
{
    /** True when the selector evaluates to true for the message; false when false or unknown. */
    public boolean match(javax.jms.Message msg) throws JMSException;
}
