package com.bradetec.net.http;

/**
 * The JMS message type cannot be carried over HTTP.
 */
public class UnsupportedJMSMessageTypeException extends MessageHandlingException
{
    /**
     * Carries only a text; no cause exception is kept.
     */
    public UnsupportedJMSMessageTypeException(String message)
    {
        super(message);
    }
}
