package com.bradetec.net.http;

/**
 * A property (an HTTP header or a configured setting) has a value that cannot be used.
 */
public class PropertyBadValueException extends Exception
{
    public PropertyBadValueException(String message)
    {
        super(message);
    }

    public PropertyBadValueException(String name, String value)
    {
        // The message holds name and value, e.g. "Bad value for property Timeout: abc".
        super("Bad value for property " + name + ": " + value);
    }
}
