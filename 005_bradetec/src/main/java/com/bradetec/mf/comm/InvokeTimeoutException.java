package com.bradetec.mf.comm;

/**
 * A management request got no reply in time.
 */
public class InvokeTimeoutException extends Exception
{
    private static final long serialVersionUID = -1850322394003655311L;

    public InvokeTimeoutException(String message)
    {
        super(message);
    }
}
