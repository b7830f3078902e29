package com.bradetec.interceptor;

import java.util.HashMap;

/**
 * A context that holds its properties in a map.
 */
public class SimpleContext implements IContext
{
    private HashMap m_properties = new HashMap();

    public SimpleContext()
    {
    }

    public Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }

    public boolean containsProperty(String name)
    {
        // Also true for a name set to null, which getProperty cannot tell apart from an unset one.
        return m_properties.containsKey(name);
    }

    public HashMap getProperties()
    {
        // This is the live map, so changes made through it change this context.
        return m_properties;
    }
}
