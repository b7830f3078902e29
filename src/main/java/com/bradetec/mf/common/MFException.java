package com.bradetec.mf.common;

/**
 * Checked exception of the management framework. It can link the exception that caused it.
 */
public class MFException extends Exception
{
    private static final long serialVersionUID = 4389452183925016329L;

    private Exception m_linkedException;

    public MFException()
    {
        super();
    }

    public MFException(String message)
    {
        super(message);
    }

    public Exception getLinkedException()
    {
        return m_linkedException;
    }

    public void setLinkedException(Exception e)
    {
        m_linkedException = e;
    }

    /**
     * Reports the linked exception as the cause, so stack traces show it. It is null until
     * setLinkedException is called.
     */
    public Throwable getCause()
    {
        return m_linkedException;
    }
}
