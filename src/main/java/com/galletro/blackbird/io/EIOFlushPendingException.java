/*
 * Exception with a fixed message reporting that a connection flush is still pending.
 */
package com.galletro.blackbird.io;

public class EIOFlushPendingException
extends EIOException
{
    public EIOFlushPendingException()
    {
        super("flush on connection is still pending completion");
    }
}
