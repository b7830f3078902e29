package com.bradetec.mf.jmx.client;

import javax.management.JMRuntimeException;

/**
 * A remote MBean server call failed for a reason other than the ones the call declares (e.g. a
 * timeout or a lost connection); it carries that exception.
 */
public class CommunicationException extends JMRuntimeException
{
    private static final long serialVersionUID = 3528364157231587216L;

    private Exception m_linkedException;

    public CommunicationException(String message)
    {
        super(message);
    }

    public CommunicationException(Exception linkedException, String message)
    {
        super(message);
        m_linkedException = linkedException;
    }

    public Exception getLinkedException()
    {
        return m_linkedException;
    }

    /**
     * Returning the linked exception makes stack traces show it as the cause. It is null for the
     * message-only constructor.
     */
    public Throwable getCause()
    {
        return m_linkedException;
    }
}
