package com.bradetec.mf.framework.agent.cache;

/**
 * The configuration cache has reached its maximum size on disk.
 */
public class OutOfPersistentSpaceException extends PersistentCacheException
{
    private static final long serialVersionUID = 1L;

    /**
     * A PersistentCacheException, so a handler for that also catches a full cache.
     */
    public OutOfPersistentSpaceException(String message)
    {
        super(message);
    }
}
