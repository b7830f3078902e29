package com.zenvenix;

/**
 * <p> This is a common parent class of other Segment exceptions.</p>
 *
 */
public class SegmentException extends ObjectStoreException
{
    public SegmentException(String msg)
    {
        // The message is passed on unchanged.
        super(msg);
    }
}
