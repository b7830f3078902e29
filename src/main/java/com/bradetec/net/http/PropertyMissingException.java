package com.bradetec.net.http;

/**
 * A required property (an HTTP header or a configured setting) is missing.
 */
public class PropertyMissingException extends Exception
{
    private final String m_name;

    public PropertyMissingException(String name)
    {
        super("Required property missing: " + name);
        // Kept apart so callers need not parse the name out of the message.
        m_name = name;
    }

    /** The name of the missing property. */
    public String getPropertyName()
    {
        return m_name;
    }
}
