package com.bradetec.mx.config;

/**
 * Where an attribute's value comes from: set in the bean itself, inherited from the bean's
 * prototype (template), or the default of its config type.
 */
public interface IAttributeMetaData
{
    /**
     * These three queries match the three value sources named in the type comment.
     */
    public boolean isFromConfigBean();

    public boolean isFromPrototype();

    public boolean isFromConfigType();
}
