package com.bradetec.mx.config;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A failure of the config service. The message is given as a key into the bundle
 * com.bradetec.mx.config.ConfigServiceException (with MessageFormat arguments); a key that the
 * bundle does not hold is shown as it is, followed by its arguments.
 */
public class ConfigServiceException extends Exception
{
    /**
     * Formatting loads this bundle on every getMessage() call. If the bundle or the key is absent,
     * the raw key is shown instead.
     */
    private static final String BUNDLE = "com.bradetec.mx.config.ConfigServiceException";

    private final String m_key;
    private final Object[] m_args;
    private Throwable m_linkedException;

    public ConfigServiceException(String key)
    {
        this(key, null, null);
    }

    public ConfigServiceException(String key, Throwable linkedException)
    {
        this(key, null, linkedException);
    }

    public ConfigServiceException(String key, Object[] args)
    {
        this(key, args, null);
    }

    public ConfigServiceException(String key, Object[] args, Throwable linkedException)
    {
        // The key goes to Throwable as the raw message, and the linked exception becomes the
        // cause. setLinkedException later changes only the field, never getCause().
        super(key, linkedException);
        m_key = key;
        m_args = args;
        m_linkedException = linkedException;
    }

    public String getKey()
    {
        return m_key;
    }

    /** The same as getKey(). */
    public String getErrorKey()
    {
        return m_key;
    }

    public Object[] getArgs()
    {
        return m_args;
    }

    public Throwable getLinkedException()
    {
        return m_linkedException;
    }

    public void setLinkedException(Throwable linkedException)
    {
        m_linkedException = linkedException;
    }

    public String getMessage()
    {
        return format(m_key, m_args);
    }

    /**
     * Shared with ConfigServiceRuntimeException so that both use one bundle and one fallback. A
     * null key gives a null message.
     */
    static String format(String key, Object[] args)
    {
        if (key == null)
            return null;
        String text = null;
        try
        {
            text = ResourceBundle.getBundle(BUNDLE).getString(key);
        }
        catch (MissingResourceException e)
        {
        }
        // A missing bundle and a missing key both land here. Example: key "k" with args {"a", "b"}
        // gives "k: a, b".
        if (text == null)
        {
            if (args == null || args.length == 0)
                return key;
            StringBuffer sb = new StringBuffer(key);
            for (int i = 0; i < args.length; i++)
                sb.append(i == 0 ? ": " : ", ").append(args[i]);
            return sb.toString();
        }
        // Only null args skips MessageFormat. An empty array still goes through it, so quotes in
        // the bundle text are then consumed.
        return args == null ? text : MessageFormat.format(text, args);
    }
}
