package com.bradetec.mf.common;

/**
 * A management request or connection was refused for lack of authentication or permission.
 */
public class MFSecurityException extends MFRuntimeException
{
    /**
     * Unchecked, so a refusal can surface from calls that declare no exception.
     */
    private static final long serialVersionUID = 3149025742L;

    public MFSecurityException()
    {
        super();
    }

    public MFSecurityException(String message)
    {
        super(message);
    }
}
