package com.bradetec.mf.comm;

import com.bradetec.mf.common.MFRuntimeException;

/**
 * A management request got no reply in time.
 */
public class InvokeTimeoutException extends MFRuntimeException
{
    private static final long serialVersionUID = -1850322394003655311L;

    /**
     * Thrown when no reply arrives in time and no retry follows.
     */
    public InvokeTimeoutException(String message)
    {
        super(message);
    }
}
