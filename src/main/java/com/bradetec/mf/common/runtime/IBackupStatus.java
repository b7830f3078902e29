package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The state of the last (or the running) Directory Service backup. Times are in milliseconds,
 * 0 when not set.
 */
public interface IBackupStatus extends Serializable
{
    /**
     * While true, getCompletionTime is 0.
     */
    public boolean isInProgress();

    /**
     * Milliseconds; 0 when not set.
     */
    public long getStartTime();

    /** When the last backup completed, 0 when it failed or is running. */
    public long getCompletionTime();

    /** The directory the backup is written to. */
    public String getLocation();
}
