package com.bradetec.mf.common.config;

/**
 * Thrown when the new value of an attribute is asked of a delta that does not change it.
 */
public class NotModifiedAttException extends ConfigException
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by IDeltaAttributeSet.getNewValue for a name the delta leaves unchanged.
     */
    public NotModifiedAttException()
    {
        super("The attribute is not modified.");
    }
}
