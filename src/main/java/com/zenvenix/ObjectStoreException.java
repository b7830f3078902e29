package com.zenvenix;

/**
 * <p> Base class of ObjectStore runtime exceptions.</p>
 *
 */
public class ObjectStoreException extends java.lang.RuntimeException
{
    public
    ObjectStoreException(String msg)
    {
        // Unchecked, so callers are never forced to catch it.
        super(msg);
    }
}
