package com.galletro.blackbird.io;

/**
 * Should be thrown when an operation is issued on a connection that is
 * in the closed state.
 *
 */
public class EIOConnectionClosedException
extends EIOException
{
    /**
     * Constructed with a fixed message; it adds no state beyond the base exception.
     */
    public EIOConnectionClosedException()
    {
        super("Connection is closed");
    }
}
