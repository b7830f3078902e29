package com.bradetec.mf.common.runtime;

/**
 * A state change failed for good.
 */
public class NonRecoverableStateChangeException extends Exception
{
    /**
     * Fixed so that serialized instances stay readable when the class changes.
     */
    private static final long serialVersionUID = 1772826999L;

    public NonRecoverableStateChangeException()
    {
        super();
    }

    public NonRecoverableStateChangeException(String message)
    {
        super(message);
    }
}
