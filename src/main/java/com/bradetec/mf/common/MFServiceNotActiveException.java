package com.bradetec.mf.common;

/**
 * The service addressed is not active (e.g. a standby of a fault tolerant pair).
 */
public class MFServiceNotActiveException extends MFRuntimeException
{
    /**
     * Unchecked, so it can surface from calls that declare no exception.
     */
    private static final long serialVersionUID = 744742343L;

    public MFServiceNotActiveException()
    {
        super();
    }

    public MFServiceNotActiveException(String message)
    {
        super(message);
    }
}
