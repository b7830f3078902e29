package com.bradetec.mf.common;

/**
 * The Directory Service is not started yet.
 */
public class DSNotStartedException extends MFRuntimeException
{
    /**
     * A fixed serial version keeps serialized forms compatible across builds.
     */
    private static final long serialVersionUID = 2688885546L;

    public DSNotStartedException()
    {
        super();
    }

    public DSNotStartedException(String message)
    {
        super(message);
    }
}
