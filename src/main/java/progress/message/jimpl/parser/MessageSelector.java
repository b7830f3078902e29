package progress.message.jimpl.parser;

import javax.jms.JMSException;

import progress.message.jimpl.IMessageSelector;

/**
 * A parsed JMS message selector. A message matches when the selector evaluates to TRUE; FALSE and
 * unknown (NULL) both reject it.
 */
public class MessageSelector implements IMessageSelector
{
    private final String m_selector;
    private final Expr m_root;

    /**
     * @throws javax.jms.InvalidSelectorException when the selector's syntax is wrong
     */
    public MessageSelector(String selector) throws JMSException
    {
        m_selector = selector;
        // A bad selector fails here, at construction. A null or empty selector leaves m_root null.
        m_root = new Parser(selector).parseSelector();
    }

    public boolean match(javax.jms.Message msg) throws JMSException
    {
        // A selector with no root matches every message. Otherwise only TRUE matches; FALSE and
        // null both reject.
        return m_root == null || m_root.eval(msg) == Boolean.TRUE;
    }

    public String toString()
    {
        return m_selector;
    }
}
