package com.bradetec.mf.common;

/**
 * Unchecked exception of a management proxy; it carries the exception the remote call actually
 * raised.
 */
public class MFProxyRuntimeException extends MFRuntimeException
{
    private static final long serialVersionUID = 2270919045542137684L;

    /**
     * Kept apart from the linked exception, so getCause stays null unless setLinkedException is
     * also called.
     */
    private Exception m_actualException;

    public MFProxyRuntimeException(String message, Exception actualException)
    {
        super(message);
        m_actualException = actualException;
    }

    public Exception getActualException()
    {
        return m_actualException;
    }
}
