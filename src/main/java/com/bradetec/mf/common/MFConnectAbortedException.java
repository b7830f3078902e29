package com.bradetec.mf.common;

/**
 * A connect attempt was interrupted before it completed.
 */
public class MFConnectAbortedException extends MFRuntimeException
{
    /**
     * Unchecked, since it extends MFRuntimeException. Callers need not declare it.
     */
    private static final long serialVersionUID = 906446818L;

    public MFConnectAbortedException()
    {
        super();
    }

    public MFConnectAbortedException(String message)
    {
        super(message);
    }
}
