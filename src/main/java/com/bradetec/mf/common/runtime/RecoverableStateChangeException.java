package com.bradetec.mf.common.runtime;

/**
 * A state change failed, and can be tried again.
 */
public class RecoverableStateChangeException extends Exception
{
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1954124143L;

    public RecoverableStateChangeException()
    {
        super();
    }

    public RecoverableStateChangeException(String message)
    {
        super(message);
    }
}
