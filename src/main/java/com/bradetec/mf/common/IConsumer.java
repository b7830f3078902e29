package com.bradetec.mf.common;

/**
 * A subscription or request handler registered with the management connector; closing it ends
 * the delivery to it.
 */
public interface IConsumer
{
    /**
     * Ends the delivery to this consumer; call it once the subscription or request handler is no
     * longer needed.
     */
    public void close();
}
