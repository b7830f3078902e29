package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.util.LockFile;

import java.io.File;
import java.io.IOException;

/**
 * Acts on a container of this host through its working directory. A container holds the lock
 * file container_running.lock of its working directory while it runs.
 */
public final class LauncherContainerDriver
{
    public static final String RUNNING_LOCK_FILE = "container_running.lock";

    private LauncherContainerDriver()
    {
    }

    /** True when a container runs in the working directory (it holds its running lock). */
    public static boolean isContainerRunning(File workingDir)
    {
        LockFile lock = new LockFile(new File(workingDir, RUNNING_LOCK_FILE).getAbsolutePath());
        if (!lock.lock())
            return true;
        lock.unlock();
        return false;
    }

    /**
     * Makes sure no container runs in the working directory before it is changed or removed.
     * A running container is stopped through its management connection (its agent's shutdown),
     * which this host-side driver has not got; so a running one is refused.
     * @param wait wait up to a minute for a container that is stopping
     * @param refuseRunning throw when the container still runs
     */
    public static void shutdownLocalContainer(File workingDir, boolean wait, boolean refuseRunning) throws IOException, InterruptedException
    {
        long end = System.currentTimeMillis() + (wait ? 60000L : 0L);
        while (isContainerRunning(workingDir))
        {
            if (System.currentTimeMillis() >= end)
            {
                if (refuseRunning)
                    throw new IOException("The container in " + workingDir.getAbsolutePath() + " is running; shut it down through its agent first");
                return;
            }
            Thread.sleep(1000L);
        }
    }
}
