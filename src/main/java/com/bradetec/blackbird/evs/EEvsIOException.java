package com.bradetec.blackbird.evs;

import java.io.IOException;

/**
 * A network link operation failed; the cause, when given, is kept.
 */
public class EEvsIOException extends IOException
{
    public EEvsIOException()
    {
        super();
    }

    public EEvsIOException(String message)
    {
        super(message);
    }

    public EEvsIOException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /** The exception that caused this one, when it is an Exception. */
    public Exception getExtendedException()
    {
        // Null when there is no cause, or when the cause is an Error or another Throwable that is
        // not an Exception.
        return getCause() instanceof Exception ? (Exception) getCause() : null;
    }
}
