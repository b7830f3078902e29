package com.bradetec.mf.common.config;

/**
 * Thrown when a value or an attribute name does not fit the type of an attribute set.
 */
public class AttributeSetTypeException extends ConfigException
{
    /**
     * Extends ConfigException, so handlers of ConfigException catch it as well.
     */
    private static final long serialVersionUID = 1L;

    public AttributeSetTypeException(String message)
    {
        super(message);
    }
}
