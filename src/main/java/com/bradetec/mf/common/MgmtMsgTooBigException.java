package com.bradetec.mf.common;

/**
 * A management message is larger than the management broker accepts.
 */
public class MgmtMsgTooBigException extends MFException
{
    /**
     * Checked, since it extends MFException, so callers must catch or declare it.
     */
    private static final long serialVersionUID = 7740113640977395161L;

    public MgmtMsgTooBigException()
    {
        super();
    }

    public MgmtMsgTooBigException(String message)
    {
        super(message);
    }
}
