package com.galletro.blackbird.sys;

/**
 * Base of the package exceptions (evs, io, nwlink, sys); it wraps either a cause or a message.
 */
public class ESysException
extends Exception
{
    public ESysException()
    {
        super();
    }

    public ESysException(String msg)
    {
        super(msg);
    }

    public ESysException(Throwable nested)
    {
        // The message becomes nested.toString(), or null when nested is null.
        super(nested);
    }
}
