package com.bradetec.blackbird.http.impl.client;

import com.bradetec.blackbird.evs.EEvsIOException;

/**
 * The HTTP client was closed.
 */
public class HTTPClientClosedException extends EEvsIOException
{
    /**
     * As an EEvsIOException, it reaches any handler of that type.
     */
    public HTTPClientClosedException(String message)
    {
        super(message);
    }
}
