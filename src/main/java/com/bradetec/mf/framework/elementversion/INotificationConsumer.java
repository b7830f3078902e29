package com.bradetec.mf.framework.elementversion;

/**
 * A subscription to the changes of the directory service; close() ends it.
 */
public interface INotificationConsumer
{
    /**
     * Ends the subscription; batches arriving afterwards are not delivered.
     */
    public void close();
}
