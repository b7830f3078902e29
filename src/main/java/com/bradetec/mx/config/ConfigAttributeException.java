package com.bradetec.mx.config;

/**
 * A config service failure about one attribute, named by its path in the bean (null when the
 * attribute is not known where the failure is found). The message starts with the path.
 */
public class ConfigAttributeException extends ConfigServiceException
{
    private final IConfigPath m_attributeName;

    public ConfigAttributeException(IConfigPath attributeName, String key)
    {
        this(attributeName, key, null, null);
    }

    public ConfigAttributeException(IConfigPath attributeName, String key, Throwable linkedException)
    {
        this(attributeName, key, null, linkedException);
    }

    public ConfigAttributeException(IConfigPath attributeName, String key, Object[] args)
    {
        this(attributeName, key, args, null);
    }

    public ConfigAttributeException(IConfigPath attributeName, String key, Object[] args, Throwable linkedException)
    {
        // Null args and null linkedException are passed on as they are.
        super(key, args, linkedException);
        m_attributeName = attributeName;
    }

    public IConfigPath getAttributeName()
    {
        return m_attributeName;
    }

    public String getMessage()
    {
        // a failed type check keeps the schema validator's own message
        String msg = (getLinkedException() instanceof ConfigTypeException) ? getLinkedException().getMessage() : super.getMessage();
        // Gives for example "COMPONENTS.entry0: msg". Without a path the message is left as it is.
        return m_attributeName == null ? msg : m_attributeName + ": " + msg;
    }
}
