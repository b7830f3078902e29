package com.bradetec.net.http;

/**
 * The WSDL of a web-service request cannot be found.
 */
public class WSDLLookupException extends HttpInException
{
    public WSDLLookupException(HttpInRequest request, String message)
    {
        super(request, message);
    }

    /**
     * Use this form to keep the underlying lookup failure as the cause.
     */
    public WSDLLookupException(HttpInRequest request, String message, Throwable cause)
    {
        super(request, message, cause);
    }
}
