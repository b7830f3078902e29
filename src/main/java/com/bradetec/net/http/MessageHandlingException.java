package com.bradetec.net.http;

/**
 * A message cannot be turned from HTTP into JMS or back.
 */
public class MessageHandlingException extends Exception
{
    public MessageHandlingException(String message)
    {
        super(message);
    }

    public MessageHandlingException(Throwable cause)
    {
        // Takes the cause's message as its own; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
