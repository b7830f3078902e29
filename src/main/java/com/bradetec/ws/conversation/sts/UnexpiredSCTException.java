package com.bradetec.ws.conversation.sts;

/**
 * A security context token was to replace a cached one with the same id that has not expired.
 */
public class UnexpiredSCTException extends Exception
{
    public UnexpiredSCTException(String message)
    {
        super(message);
    }
}
