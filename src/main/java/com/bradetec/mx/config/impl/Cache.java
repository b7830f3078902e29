package com.bradetec.mx.config.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The objects a config server has loaded or created, by name and version ("" for elements).
 */
public class Cache
{
    private final HashMap m_objects = new HashMap();

    private static String key(String name, String version)
    {
        return name + '\u0000' + (version == null ? "" : version);
    }

    public synchronized void add(String name, String version, Object object)
    {
        m_objects.put(key(name, version), object);
    }

    public synchronized Object lookup(String name, String version)
    {
        return m_objects.get(key(name, version));
    }

    public synchronized Object remove(String name, String version)
    {
        return m_objects.remove(key(name, version));
    }

    /** A copy of the cached objects, safe to iterate while the cache changes. */
    public synchronized Collection getObjects()
    {
        return new ArrayList(m_objects.values());
    }
}
