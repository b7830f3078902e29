package com.bradetec.mf.common;

/**
 * Unchecked exception of the management framework. It can link the exception that caused it.
 */
public class MFRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -3620154887622049317L;

    private Exception m_linkedException;

    public MFRuntimeException()
    {
        super();
    }

    public MFRuntimeException(String message)
    {
        super(message);
    }

    public Exception getLinkedException()
    {
        return m_linkedException;
    }

    /**
     * The only way to give a cause, because the constructors take none.
     */
    public void setLinkedException(Exception e)
    {
        m_linkedException = e;
    }

    /**
     * Returns the linked exception as the cause, so stack traces show it. It is null until
     * setLinkedException.
     */
    public Throwable getCause()
    {
        return m_linkedException;
    }
}
