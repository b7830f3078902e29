package com.bradetec.net.http;

/**
 * The content of a message to send as SOAP is not a valid SOAP envelope.
 */
public class InvalidSoapContentException extends MessageHandlingException
{
    /**
     * A MessageHandlingException, so handlers catching that also catch this.
     */
    public InvalidSoapContentException(String message)
    {
        super(message);
    }

    public InvalidSoapContentException(Throwable cause)
    {
        super(cause);
    }
}
