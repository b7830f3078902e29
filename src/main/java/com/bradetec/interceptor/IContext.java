package com.bradetec.interceptor;

import java.util.HashMap;

/**
 * What an interceptor is given with an event: named properties.
 */
public interface IContext
{
    public Object getProperty(String name);

    public void setProperty(String name, Object value);

    /**
     * Tells an unset name apart from one set to null, which getProperty alone may not do.
     */
    public boolean containsProperty(String name);

    /**
     * The properties set on this context.
     */
    public HashMap getProperties();
}
