package com.bradetec.blackbird.evs;

/**
 * The peer closed the link.
 */
public class EEvsEOFException extends EEvsIOException
{
    /**
     * The cause may be null, as when the SSL link sees the peer close during the handshake.
     */
    public EEvsEOFException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
