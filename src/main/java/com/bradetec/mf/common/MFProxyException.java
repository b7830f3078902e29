package com.bradetec.mf.common;

/**
 * Checked exception of a management proxy; it carries the exception the remote call actually
 * raised.
 */
public class MFProxyException extends MFException
{
    private static final long serialVersionUID = -5931380311563466723L;

    /**
     * Kept apart from the linked exception, so getCause stays null unless setLinkedException is
     * also called.
     */
    private Exception m_actualException;

    public MFProxyException(String message, Exception actualException)
    {
        super(message);
        m_actualException = actualException;
    }

    public Exception getActualException()
    {
        return m_actualException;
    }
}
