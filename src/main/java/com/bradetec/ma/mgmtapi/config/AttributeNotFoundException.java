package com.bradetec.ma.mgmtapi.config;

/**
 * An attribute asked for is not set in the configuration (or holds a value of another type).
 */
public class AttributeNotFoundException extends MgmtException
{
    /**
     * Raised both when the attribute is unset and when its value has another type.
     */
    public AttributeNotFoundException(String msg)
    {
        super(msg);
    }
}
