package com.bradetec.net.http;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The settings of one HTTP-direct entry: an inbound URL or an outbound routing node. Its name is
 * the URL path (inbound) or the node name (outbound); the settings are string properties read
 * through typed getters with defaults. It also keeps the factory that matched it and the handler
 * created for it.
 */
public class HttpConfigInfo implements Cloneable
{
    private String m_name;
    private String[] m_urlTokens;
    private final Properties m_props;
    private Hashtable m_contentMappings;
    private Object m_factoryInstance;
    private Object m_instance;

    public HttpConfigInfo(String name, Properties props)
    {
        // The given Properties is kept without copying, so the caller's later changes show
        // through.
        m_props = (props == null) ? new Properties() : props;
        resetUrl(name);
    }

    public String getName()
    {
        return m_name;
    }

    /** Gives the entry a new URL (name); the handler made for the old one is kept. */
    public void resetUrl(String name)
    {
        m_name = name;
        m_urlTokens = tokenize(name);
    }

    private static String[] tokenize(String path)
    {
        if (path == null)
            return new String[0];
        // Both slash kinds separate segments, and empty segments vanish: "/a//b\c/" gives [a, b,
        // c].
        StringTokenizer st = new StringTokenizer(path, "/\\");
        String[] tokens = new String[st.countTokens()];
        for (int i = 0; i < tokens.length; i++)
            tokens[i] = st.nextToken();
        return tokens;
    }

    /** The number of path segments of the URL. */
    public int getUrlLength()
    {
        return m_urlTokens.length;
    }

    /**
     * How well a request path, split into segments, matches this URL: the number of segments of
     * the URL when they all lead the request path, otherwise 0.
     */
    public int checkBestMatch(String[] requestTokens)
    {
        // An empty URL (root or null) scores 0, so it never matches a request.
        if (m_urlTokens.length == 0 || requestTokens == null || requestTokens.length < m_urlTokens.length)
            return 0;
        for (int i = 0; i < m_urlTokens.length; i++)
            if (!m_urlTokens[i].equals(requestTokens[i]))
                return 0;
        // The score is the URL's own length: "/a/b" against "/a/b/c" gives 2, so the longest
        // matching URL can win.
        return m_urlTokens.length;
    }

    /** True when the request path is exactly this URL. */
    public boolean isBestMatch(String path)
    {
        String[] tokens = tokenize(path);
        // The length test makes this exact: "/a" is not a best match for "/a/b".
        return tokens.length == m_urlTokens.length && checkBestMatch(tokens) == m_urlTokens.length;
    }

    public Properties getProperties()
    {
        return m_props;
    }

    public String getProperty(String key)
    {
        return m_props.getProperty(key);
    }

    public String getStringElement(String key)
    {
        return getStringElement(key, null);
    }

    public String getStringElement(String key, String defaultValue)
    {
        Object o = m_props.get(key);
        // get rather than getProperty, so non-string values work through toString. Properties
        // defaults are not consulted.
        return (o == null) ? defaultValue : o.toString();
    }

    /** The int setting, or 0 when it is missing or not a number. */
    public int getIntElement(String key)
    {
        return getIntElement(key, 0);
    }

    public int getIntElement(String key, int defaultValue)
    {
        String s = getStringElement(key);
        if (s == null)
            return defaultValue;
        try
        {
            // Surrounding spaces are allowed: " 12 " gives 12, while "12x" gives the default.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public long getLongElement(String key, long defaultValue)
    {
        String s = getStringElement(key);
        if (s == null)
            return defaultValue;
        try
        {
            return Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /** The boolean setting, or null when it is missing. */
    public Boolean getBooleanElement(String key)
    {
        String s = getStringElement(key);
        // Anything but "true", in any case, gives FALSE rather than null: "yes" gives false.
        return (s == null) ? null : Boolean.valueOf(s.trim());
    }

    public boolean getBooleanElement(String key, boolean defaultValue)
    {
        Boolean b = getBooleanElement(key);
        return (b == null) ? defaultValue : b.booleanValue();
    }

    public Hashtable getContentMappings()
    {
        return m_contentMappings;
    }

    public void setContentMappings(Hashtable contentMappings)
    {
        // Kept without copying; null is allowed, and contentTypeToMessageType then falls back to
        // its built-in types.
        m_contentMappings = contentMappings;
    }

    /** The protocol handler factory that matched this entry first. */
    public Object getFactoryInstance()
    {
        return m_factoryInstance;
    }

    public void setFactoryInstance(Object factory)
    {
        m_factoryInstance = factory;
    }

    /** The protocol handler created for this entry. */
    public Object getInstance()
    {
        return m_instance;
    }

    public void setInstance(Object instance)
    {
        m_instance = instance;
    }

    public String toString()
    {
        return "HttpConfigInfo[" + m_name + ", " + m_props + "]";
    }
}
