package com.bradetec.mf.mgmtapi.runtime;

/**
 * Unchecked failure of a call through a management proxy; the exception the remote call raised
 * is kept as its target exception.
 */
public class ProxyRuntimeException extends RuntimeException
{
    private final Throwable m_targetException;

    public ProxyRuntimeException(Throwable targetException)
    {
        // With a null target, the message is null too, rather than the text "null".
        this(targetException, targetException == null ? null : targetException.toString());
    }

    public ProxyRuntimeException(Throwable targetException, String message)
    {
        super(message, targetException);
        m_targetException = targetException;
    }

    public Throwable getTargetException()
    {
        return m_targetException;
    }
}
