package com.bradetec.net.http;

/**
 * An HTTP-direct service cannot be given: the broker side of a request (reply-to user, client
 * context) failed.
 */
public class HttpServiceException extends Exception
{
    public HttpServiceException(String message)
    {
        super(message);
    }

    public HttpServiceException(Throwable cause)
    {
        // Takes the cause's message as its own; a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
