package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigServiceException;

import java.util.HashSet;
import java.util.Set;

/**
 * The properties of an attribute description (facets, defaults, schema names, ...), kept as an
 * untyped attribute map so that they are stored with the config type.
 */
public class PropertyMapImpl extends AttributeMapImpl
{
    protected PropertyMapImpl(ConfigServer configServer)
    {
        super(configServer);
    }

    protected PropertyMapImpl(IAttributeSet properties, ConfigServer configServer)
    {
        // No description, and false means defaults are not filtered out of the properties.
        super(properties, null, configServer, false);
    }

    public Object getProperty(String name)
    {
        return _get(name);
    }

    public void setProperty(String name, Object value) throws ConfigServiceException
    {
        // A null value removes the property, so null is never kept as a value.
        if (value == null)
            removeProperty(name);
        else
            setAttribute(name, value);
    }

    public Object removeProperty(String name) throws ConfigServiceException
    {
        return removeAttribute(name);
    }

    public Set getPropertyNames()
    {
        // A copy, so callers may change it or keep iterating while properties change.
        return new HashSet(_keySet());
    }

    public String toString(int indent)
    {
        return toString(indent, false);
    }
}
