package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.common.util.LockFile;
import com.bradetec.mf.framework.agent.ContainerSetup;

import java.io.File;
import java.io.IOException;

/**
 * Acts on a container of this host through its working directory. A container holds the lock
 * file container_running.lock of its working directory while it runs. An instance starts the
 * container of one working directory by the scripts ContainerSetup wrote there, as the host
 * manager does.
 */
public final class LauncherContainerDriver implements ILauncherContainerDriver
{
    public static final String RUNNING_LOCK_FILE = "container_running.lock";

    private final File m_workingDir;

    LauncherContainerDriver(File workingDir)
    {
        // Made absolute so that the script paths handed to the command are absolute and do not
        // depend on the working directory of the started process.
        m_workingDir = workingDir.getAbsoluteFile();
    }

    public void launchContainerAsWindowsService() throws IOException
    {
        requireWindows();
        // Quoting keeps a script path with spaces as one argument to cmd.exe; "/start" is passed
        // on to winservice.bat.
        launch(new String[] { "cmd.exe", "/C", "\"" + script("winservice.bat") + "\"", "/start" });
    }

    public void launchContainerWithBAT() throws IOException
    {
        requireWindows();
        // The inner "start" opens a separate console for the batch file, so the outer cmd.exe
        // returns without waiting for the container.
        launch(new String[] { "cmd.exe", "/C", "start", "cmd.exe", "/C", "\"" + script("launchcontainer.bat") + "\"" });
    }

    public void launchContainerWithSH() throws IOException
    {
        // the container's output goes to <container name>.out in its working directory (the
        // directory is named <domain>.<container>)
        String dirName = m_workingDir.getName();
        // Drops everything up to and including the first '.': "dom.ct1" gives "ct1.out", "a.b.c"
        // gives "b.c.out". A name without '.' (indexOf is -1) is used whole.
        String output = new File(m_workingDir, dirName.substring(dirName.indexOf('.') + 1) + ".out").getPath();
        launch(new String[] { script("launchcontainer_batch.sh"), output });
    }

    private static void requireWindows() throws IOException
    {
        if (!ContainerSetup.ON_WINDOWS)
            throw new IOException("This start of a container is on Windows only");
    }

    private String script(String name) throws IOException
    {
        File script = new File(m_workingDir, name);
        if (!script.isFile())
            throw new IOException(script.getPath() + " does not exist");
        return script.getPath();
    }

    private void launch(String[] command) throws IOException
    {
        // Refuses a second start in the same working directory while the first container holds its
        // running lock.
        if (isContainerRunning(m_workingDir))
            throw new IOException("The container in " + m_workingDir + " is already running");
        IRemoteExecResult result = ExecUtility.exec(command, null, m_workingDir.getPath(), null);
        // Two separate failures are reported: the command not running successfully, then a nonzero
        // exit code from the script.
        if (!result.isSuccessful())
            throw new IOException("The container in " + m_workingDir + " failed to start: " + result.getOutput());
        if (result.getExitCode() != 0)
            throw new IOException("The container in " + m_workingDir + " failed to start: " + ExecUtility.execResultOutputToString(result));
    }

    /** True when a container runs in the working directory (it holds its running lock). */
    public static boolean isContainerRunning(File workingDir)
    {
        LockFile lock = new LockFile(new File(workingDir, RUNNING_LOCK_FILE).getAbsolutePath());
        // A lock that cannot be taken is held by another process, so it counts as running. A free
        // lock is released at once so the container can still take it.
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
        // Without wait, end is now, so the loop checks once and never sleeps. With wait, it polls
        // every second for up to 60000 ms.
        long end = System.currentTimeMillis() + (wait ? 60000L : 0L);
        while (isContainerRunning(workingDir))
        {
            if (System.currentTimeMillis() >= end)
            {
                if (refuseRunning)
                    throw new IOException("The container in " + workingDir.getAbsolutePath() + " is running; shut it down through its agent first");
                // Returns without an error even though the container still runs.
                return;
            }
            Thread.sleep(1000L);
        }
    }
}
