package com.bradetec.mf.comm;

/**
 * A management request got no reply in time because the management connection was down.
 */
public class InvokeTimeoutCommsException extends InvokeTimeoutException
{
    private static final long serialVersionUID = 5180394470124538773L;

    /**
     * Chosen when no reply came and the connector was not connected at that moment.
     */
    public InvokeTimeoutCommsException(String message)
    {
        super(message);
    }
}
