/*
 * Root of this package's I/O exceptions, built from either a message or a nested cause through
 * ESysException.
 */
package com.galletro.blackbird.io;

import com.galletro.blackbird.sys.ESysException;

public class EIOException
extends ESysException
{
    public EIOException(Throwable nested)
    {
        super(nested);
    }

    public EIOException(String msg)
    {
        super(msg);
    }
}
