package com.bradetec.mf.framework.agent.ci;

import java.io.IOException;

/**
 * Starts one container of a launcher install, from its working directory, by the start scripts
 * that ContainerSetup wrote there. Each call returns once the container was started in the
 * background (it then runs on its own).
 */
public interface ILauncherContainerDriver
{
    /** Starts the container's Windows service (winservice.bat /start); Windows only. */
    public void launchContainerAsWindowsService() throws IOException;

    /** Starts the container with launchcontainer.bat in a console of its own; Windows only. */
    public void launchContainerWithBAT() throws IOException;

    /** Starts the container with launchcontainer.sh in the background (launchcontainer_batch.sh). */
    public void launchContainerWithSH() throws IOException;
}
