/*
 * Signals that a stream holds too little data to deserialize a whole packet, and can record how
 * much more data is required.
 */
package com.galletro.blackbird.io;

public class EIOInsufficientDataException
extends EIOException
{
    private int additionalRequiredLen = 0;

    public EIOInsufficientDataException()
    {
        // With no length given, -1 is stored, so callers of getAdditionalRequiredLen must treat -1
        // as an unknown amount.
        this(-1);
    }

    public EIOInsufficientDataException(int additionalRequiredLen)
    {
        super("insufficient data in stream to deserialize complete "+
                "packet");
        this.additionalRequiredLen = additionalRequiredLen;
    }

    public int getAdditionalRequiredLen()
    {
        return this.additionalRequiredLen;
    }

}
