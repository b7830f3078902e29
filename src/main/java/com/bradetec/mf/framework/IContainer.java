package com.bradetec.mf.framework;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.common.runtime.IContainerState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The running container as its framework components, the class loaders and the encryption
 * helpers see it.
 */
public interface IContainer
{
    /**
     * This and the constants below are read from system properties once, when the interface is
     * initialized; setting a property later changes nothing.
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    /** Version of the launcher the container was started from, or null when started otherwise. */
    public static final String CURRENT_LAUNCHER_VERSION = System.getProperty("bradetec.mf.launcher.version");

    /** The launcher's directory under the install directory. */
    public static final String LAUNCHER_DIR = "Launcher/" + CURRENT_LAUNCHER_VERSION;

    /** The password that encrypts the container's boot files (container.ini, ds.xml). */
    public static final String PASSWORD = System.getProperty("bradetec.mf.password");

    /** Tests run the container in QA mode. */
    public static final boolean QA_MODE = Boolean.getBoolean("bradetec.mf.QA_MODE");

    /** Management requests are checked as before fine-grained permissions: no impersonation check. */
    public static final boolean PRE75_SECURITY = Boolean.getBoolean("bradetec.mf.PRE75_SECURITY");

    /** When set, the exit code is written to stdout between two BEL characters for the launcher. */
    public static final boolean SIGNAL_MODE = Boolean.getBoolean("bradetec.mf.signalMode");

    /** Where native libraries of components are copied to. */
    public static final File LIBX_DIR = new File(System.getProperty("bradetec.mf.libxDir", "libx"));

    public boolean isBooted();

    public boolean isClosing();

    public boolean isHostingComponent(String id);

    public IContainerState getContainerState();

    public IContainerIdentity getContainerIdentity();

    public ITaskScheduler getTaskScheduler();

    public INotificationPublisher getNotificationPublisher();

    public void addGlobalComponentSupport(String globalID, String instanceID, IGlobalComponentListener globalComponentListener) throws Exception;

    public void removeGlobalComponentSupport(String globalID, String instanceID);

    public void setLocalDS(IFrameworkComponent ds);

    public void shutdown(int exitCode);

    public void shutdown(int exitCode, boolean cleanRestart);

    /**
     * Severity levels are those of ILogger: 1 error, 2 warning, 3 information, 7 trace.
     */
    public void logMessage(String id, String message, int severityLevel);

    public void logMessage(String id, Throwable exception, int severityLevel);

    public void logMessage(String id, String message, Throwable exception, int severityLevel);

    public IConnectorServer getConnectorServer();

    public IElement getConfigurationFromDS(String configID);

    public ArrayList prepareCacheForActivatedContainer(String adName, String containerName, String containerID, String containerWorkDirDirectoryName,
                                                       String cacheHostDirectoryName, String cachePassword, HashMap activationProps) throws Exception;

    public File getCacheDirectory();
}
