package com.bradetec.net.http;

/**
 * A failure while serving an inbound HTTP request; keeps the request it happened on.
 */
public class HttpInException extends Exception
{
    /**
     * Transient, so a serialized copy of the exception carries a null request.
     */
    private final transient HttpInRequest m_request;

    public HttpInException(HttpInRequest request, String message)
    {
        this(request, message, null);
    }

    public HttpInException(HttpInRequest request, Throwable cause)
    {
        // The message comes from the cause; a null cause gives a null message.
        this(request, cause == null ? null : cause.getMessage(), cause);
    }

    public HttpInException(HttpInRequest request, String message, Throwable cause)
    {
        super(message, cause);
        m_request = request;
    }

    /** The request this failure happened on. */
    public HttpInRequest getRequest()
    {
        return m_request;
    }
}
