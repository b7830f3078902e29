package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.framework.agent.ContainerSetup;

import java.io.File;
import java.io.IOException;

/**
 * The launcher install of a host (its root directory, the one that holds the Launcher
 * directory), through which its containers are started.
 */
public class LauncherDriver
{
    private final File m_sonicHome;

    public LauncherDriver(String sonicHome) throws IOException
    {
        m_sonicHome = new File(sonicHome);
        // Fails at construction when the install root is missing, not later at a start.
        if (!m_sonicHome.isDirectory())
            throw new IOException("The install directory " + m_sonicHome.getAbsolutePath() + " does not exist");
    }

    /**
     * The driver of the container set up in the working directory (as made by ContainerSetup,
     * holding its container.ini).
     */
    public ILauncherContainerDriver getContainer(String workingDir) throws IOException
    {
        File dir = new File(workingDir);
        // Only a directory holding container.ini is accepted, so no driver is built on a directory
        // without a container set up.
        if (!new File(dir, ContainerSetup.CONTAINER_INI_FILE).isFile())
            throw new IOException("No container is set up in " + dir.getAbsolutePath() + " (no " + ContainerSetup.CONTAINER_INI_FILE + ")");
        return new LauncherContainerDriver(dir);
    }
}
