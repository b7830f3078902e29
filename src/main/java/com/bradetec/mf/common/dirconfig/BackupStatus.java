package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.runtime.IBackupStatus;

/**
 * State of the directory service's online backup: running or not, where to, when started and
 * when completed. A failed backup has completion time 0.
 */
public class BackupStatus implements IBackupStatus
{
    private static final long serialVersionUID = 1L;

    /**
     * Every field is read and written only under this object's lock, so a reader never sees half
     * an update.
     */
    private boolean m_inProgress;
    private long m_startTime;
    private long m_completionTime;
    private String m_location;

    public synchronized boolean isInProgress()
    {
        return m_inProgress;
    }

    public synchronized long getStartTime()
    {
        return m_startTime;
    }

    public synchronized long getCompletionTime()
    {
        return m_completionTime;
    }

    public synchronized String getLocation()
    {
        return m_location;
    }

    public synchronized void startBackup(String location)
    {
        m_inProgress = true;
        m_location = location;
        m_startTime = System.currentTimeMillis();
        // Cleared so the previous backup's completion time never shows while this one runs.
        m_completionTime = 0;
    }

    public synchronized void finishBackup()
    {
        m_inProgress = false;
        m_completionTime = System.currentTimeMillis();
    }

    public synchronized void failBackup()
    {
        m_inProgress = false;
        // Completion time 0 is what marks the backup as failed; start time and location of the
        // attempt are kept.
        m_completionTime = 0;
    }

    /**
     * Restores stored values; null stands for 0.
     */
    public synchronized void setStartTime(Long startTime)
    {
        m_startTime = startTime == null ? 0 : startTime.longValue();
    }

    public synchronized void setCompletionTime(Long completionTime)
    {
        m_completionTime = completionTime == null ? 0 : completionTime.longValue();
    }

    public synchronized void setLocation(String location)
    {
        m_location = location;
    }
}
