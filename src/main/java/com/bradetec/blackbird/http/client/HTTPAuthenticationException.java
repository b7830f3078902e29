package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.EEvsIOException;

/**
 * Authentication with an HTTP server or proxy failed or cannot be done.
 */
public class HTTPAuthenticationException extends EEvsIOException
{
    /**
     * This takes a message only, with no cause attached.
     */
    public HTTPAuthenticationException(String message)
    {
        super(message);
    }
}
