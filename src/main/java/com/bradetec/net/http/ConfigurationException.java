package com.bradetec.net.http;

/**
 * A setting of an HTTP-direct entry that cannot be used. The config key, when given, names the
 * setting at fault (for example "ContentReplyUser").
 */
public class ConfigurationException extends Exception
{
    private final String m_configKey;

    public ConfigurationException(String message)
    {
        this(message, null, null);
    }

    /**
     * The config key and the cause may each be null; getConfigKey then returns null.
     */
    public ConfigurationException(String message, String configKey, Throwable cause)
    {
        super(message, cause);
        m_configKey = configKey;
    }

    /** The key of the setting at fault, or null. */
    public String getConfigKey()
    {
        return m_configKey;
    }
}
