package com.bradetec.mx.config.util;

/**
 * A failure of an operation on the file-system view of the directory service.
 */
public class SonicFSException extends Exception
{
    public SonicFSException(String message)
    {
        super(message);
    }

    /**
     * The underlying failure is kept as the cause.
     */
    public SonicFSException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
