package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;

import java.io.Serializable;

/**
 * A path name in the directory: "/" is the root, and "/a/b/c" has the components a, b and c. A
 * trailing "/" is dropped, so "/a/b/" names the same entity as "/a/b".
 */
public final class EntityName implements Serializable
{
    private static final long serialVersionUID = 0L;

    private static final String[] NO_COMPONENTS = new String[0];

    private final String m_name;
    private final String[] m_components;

    /**
     * @exception ConfigException if the name does not start with "/" or has an empty component
     *            ("/a//b")
     */
    public EntityName(String name) throws ConfigException
    {
        if (name == null || name.length() == 0)
            throw new ConfigException("An entity name cannot be null or empty.");
        if (name.charAt(0) != '/')
            throw new ConfigException("Invalid entity name '" + name + "': it must start with '/'.");

        String path = name;
        // Stops at length 1 so "/" survives; "/a/b//" becomes "/a/b" and "///" becomes the root.
        while (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);

        if (path.equals("/"))
        {
            m_components = NO_COMPONENTS;
            m_name = "/";
            return;
        }

        // Example: "/a/b" gives {"a", "b"}; "/a//b" gives {"a", "", "b"} and is refused below.
        String[] components = path.substring(1).split("/", -1);
        for (int i = 0; i < components.length; i++)
        {
            if (components[i].length() == 0)
                throw new ConfigException("Invalid entity name '" + name + "': it has an empty component.");
        }
        m_components = components;
        m_name = path;
    }

    /**
     * The name made of the first length components; length 0 gives the root.
     */
    public EntityName(String[] components, int length)
    {
        // length 0 is allowed and yields the root name "/".
        if (length < 0 || length > components.length)
            throw new IllegalArgumentException("length " + length + " is out of range.");
        String[] copy = new String[length];
        System.arraycopy(components, 0, copy, 0, length);
        m_components = copy;
        m_name = join(copy, length);
    }

    private static String join(String[] components, int length)
    {
        if (length == 0)
            return "/";
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++)
            buffer.append('/').append(components[i]);
        return buffer.toString();
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isRoot()
    {
        return m_components.length == 0;
    }

    /**
     * The last component; "" for the root.
     */
    public String getBaseName()
    {
        return isRoot() ? "" : m_components[m_components.length - 1];
    }

    /**
     * The name of the parent folder ("/" for "/a"); null for the root.
     */
    public String getParent()
    {
        if (isRoot())
            return null;
        // Example: "/a" has one component, so joining zero of them gives "/"; "/a/b/c" gives
        // "/a/b".
        return join(m_components, m_components.length - 1);
    }

    /**
     * The parent folder's name; null for the root.
     */
    public EntityName getParentEntity()
    {
        if (isRoot())
            return null;
        return new EntityName(m_components, m_components.length - 1);
    }

    /**
     * A copy of the components.
     */
    public String[] getNameComponents()
    {
        // A copy, so callers cannot change this name's components.
        return m_components.clone();
    }

    /**
     * The components of the parent folder, e.g. {"a", "b"} for "/a/b/c".
     */
    public String[] getParentComponents()
    {
        if (isRoot())
            return NO_COMPONENTS;
        String[] parent = new String[m_components.length - 1];
        System.arraycopy(m_components, 0, parent, 0, parent.length);
        return parent;
    }

    /**
     * The name of the child baseName of this folder.
     */
    public EntityName createChild(String baseName)
    {
        // Example: "/a" with "b" gives "/a/b"; the root with "b" gives "/b".
        String[] child = new String[m_components.length + 1];
        System.arraycopy(m_components, 0, child, 0, m_components.length);
        child[m_components.length] = baseName;
        return new EntityName(child, child.length);
    }

    /**
     * True when this is the direct parent folder of name.
     */
    public boolean isParent(EntityName name)
    {
        // Example: the root is the parent of "/a" and "/a" of "/a/b", but "/a" is not the parent
        // of "/a/b/c".
        if (name.m_components.length != m_components.length + 1)
            return false;
        for (int i = 0; i < m_components.length; i++)
        {
            if (!m_components[i].equals(name.m_components[i]))
                return false;
        }
        return true;
    }

    /**
     * True when s holds any of the characters of chars; false for a null s.
     */
    public static boolean containsAnyChar(String s, String chars)
    {
        // A null chars also gives false rather than an exception.
        if (s == null || chars == null)
            return false;
        for (int i = 0; i < chars.length(); i++)
        {
            if (s.indexOf(chars.charAt(i)) >= 0)
                return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Names are compared after trailing "/" removal, so "/a/b/" equals "/a/b".
        return (obj instanceof EntityName) && ((EntityName) obj).m_name.equals(m_name);
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
