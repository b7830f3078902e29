package com.bradetec.mf.framework.agent.cache;

/**
 * The configuration cache is closed (the container is shutting down).
 */
public class CacheClosedException extends CacheException
{
    private static final long serialVersionUID = 1L;

    /**
     * Thrown by cache operations called after close.
     */
    public CacheClosedException(String message)
    {
        super(message);
    }
}
