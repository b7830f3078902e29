package com.bradetec.mf.framework;

/**
 * Sends the container's notifications in order on a thread of its own.
 */
public interface INotificationPublisher
{
    /** Queues the task; it is dropped when it is still queued at the expiration time (0: never). */
    public void enqueueNotificationTask(Runnable notificationTask, long expirationTime);
}
