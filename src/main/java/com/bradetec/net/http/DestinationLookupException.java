package com.bradetec.net.http;

/**
 * The JMS destination of an inbound request cannot be found.
 */
public class DestinationLookupException extends HttpInException
{
    /**
     * Each constructor takes the request the destination was looked up for and passes it on to
     * HttpInException.
     */
    public DestinationLookupException(HttpInRequest request, String message)
    {
        super(request, message);
    }

    public DestinationLookupException(HttpInRequest request, Throwable cause)
    {
        super(request, cause);
    }

    public DestinationLookupException(HttpInRequest request, String message, Throwable cause)
    {
        super(request, message, cause);
    }
}
