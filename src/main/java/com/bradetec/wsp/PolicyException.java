package com.bradetec.wsp;

/**
 * A WS-Policy document or assertion that cannot be read or applied.
 */
public class PolicyException extends Exception
{
    public PolicyException()
    {
        super();
    }

    public PolicyException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is reported with this one.
     */
    public PolicyException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public PolicyException(Throwable cause)
    {
        super(cause);
    }
}
