package com.bradetec.stream;

import java.io.IOException;

/**
 * A failure of a large-message stream; its error code indexes
 * SonicStreamConstants.STREAM_ERRORS.
 */
public class SonicStreamException extends IOException
{
    /**
     * One of the SonicStreamConstants ERROR_ codes, fixed at construction; extending IOException
     * lets stream I/O methods throw it.
     */
    private final int m_errorCode;

    public SonicStreamException(String message, int errorCode)
    {
        super(message);
        m_errorCode = errorCode;
    }

    public SonicStreamException(String message, int errorCode, Throwable cause)
    {
        super(message, cause);
        m_errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
