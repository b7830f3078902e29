package com.bradetec.blackbird.http;

import com.bradetec.blackbird.evs.EEvsIOException;

/**
 * An HTTP message of a version other than 1.x.
 */
public class HTTPVersionUnsupportedException extends EEvsIOException
{
    /**
     * This takes a message only, with no cause attached.
     */
    public HTTPVersionUnsupportedException(String message)
    {
        super(message);
    }
}
