package com.bradetec.mx.config;

/**
 * A config element whose attributes are typed by a config type.
 */
public interface IConfigBean extends IConfigElement
{
    /**
     * The type against which this bean's attributes are described and checked.
     */
    public IConfigType getConfigType();
}
