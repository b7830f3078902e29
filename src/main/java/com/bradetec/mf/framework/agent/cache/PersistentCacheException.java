package com.bradetec.mf.framework.agent.cache;

/**
 * The configuration cache cannot read or write its persistent store.
 */
public class PersistentCacheException extends CacheException
{
    private static final long serialVersionUID = 1L;

    /**
     * A CacheException, so a handler for CacheException also catches store failures.
     */
    public PersistentCacheException(String message)
    {
        super(message);
    }
}
