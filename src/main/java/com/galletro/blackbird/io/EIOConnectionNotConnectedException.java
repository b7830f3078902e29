package com.galletro.blackbird.io;

/**
 * Should be thrown whenever an operation is issued on an unconnected
 * connection and not otherwise specified.
 *
 */
public class EIOConnectionNotConnectedException
extends EIOException
{
    /**
     * Constructed with a fixed message; it covers unconnected cases that have no more specific
     * type.
     */
    public EIOConnectionNotConnectedException()
    {
        super("Connection is not connected");
    }
}
