package com.bradetec.mf.framework;

/**
 * Runs the container's tasks (management requests, reloads, notifications) on its pool of
 * threads.
 */
public interface ITaskScheduler
{
    /**
     * @param task the task
     * @param isRequest true for a request from outside the container
     */
    public void scheduleTask(Runnable task, boolean isRequest);

    /** As above; the task is dropped when it has not started by the expiration time (0: never). */
    public void scheduleTask(Runnable task, boolean isRequest, long expirationTime);
}
