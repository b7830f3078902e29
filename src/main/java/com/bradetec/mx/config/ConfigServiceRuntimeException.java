package com.bradetec.mx.config;

/**
 * Unchecked config service failure, used where a java.util collection method cannot throw a
 * ConfigServiceException; the exception it wraps is kept as the linked exception.
 */
public class ConfigServiceRuntimeException extends RuntimeException
{
    private final String m_key;
    private final Object[] m_args;
    private Throwable m_linkedException;

    public ConfigServiceRuntimeException(String key)
    {
        this(key, null, null);
    }

    public ConfigServiceRuntimeException(Throwable linkedException)
    {
        // A null key makes getMessage() report the wrapped exception's own message.
        this(null, null, linkedException);
    }

    public ConfigServiceRuntimeException(String key, Throwable linkedException)
    {
        this(key, null, linkedException);
    }

    public ConfigServiceRuntimeException(String key, Object[] args, Throwable linkedException)
    {
        super(key, linkedException);
        m_key = key;
        m_args = args;
        m_linkedException = linkedException;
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
        // With no key, the message is the linked exception's message, or null when neither is set.
        if (m_key == null)
            return m_linkedException == null ? null : m_linkedException.getMessage();
        // Same bundle and fallback rules as ConfigServiceException, so a key can be used by both.
        return ConfigServiceException.format(m_key, m_args);
    }
}
