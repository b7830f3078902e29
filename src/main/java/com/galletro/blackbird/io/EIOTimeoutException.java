/*
 * Timeout exception whose message is supplied entirely by the caller.
 */
package com.galletro.blackbird.io;

public class EIOTimeoutException
extends EIOException
{
    public EIOTimeoutException(String msg)
    {
        super(msg);
    }
}
