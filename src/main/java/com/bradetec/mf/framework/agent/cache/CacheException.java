package com.bradetec.mf.framework.agent.cache;

/**
 * A failure of the container's configuration cache.
 */
public class CacheException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Base of the cache's failures, including the closed-cache and persistent-storage ones.
     */
    public CacheException(String message)
    {
        super(message);
    }
}
