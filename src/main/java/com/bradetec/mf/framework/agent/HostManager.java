/*
 * Implements the remote host-management operations of a container agent. It sets up containers
 * from launcher files, launches and removes them, moves files to and from the host as zip bytes or
 * directory-service blobs, lists directories, runs commands and reports host names. Results come
 * back as RemoteCallResult objects holding a success flag and a message, and several methods turn
 * any caught Throwable into a stack-trace message instead of throwing. Shared state is the
 * container's directory service, the domain name and the canonical container name, all fixed at
 * construction. Each container's working directory is named "<domain>.<container>" under a
 * containers directory, and launch and removal run external scripts through remoteExec.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.ExecUtility;
import com.bradetec.mf.common.runtime.impl.FileDescriptor;
import com.bradetec.mf.common.runtime.impl.RemoteCallResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;
import com.bradetec.mf.common.util.ZipSerializer;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IHostManager;
import com.bradetec.mf.framework.agent.ci.LauncherContainerDriver;
import com.bradetec.mf.framework.agent.ci.LauncherFilesInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import progress.message.net.ProgressInetAddress;

/**
 * Package-private IHostManager implementation; callers get an instance built for one domain and
 * one container, and every container path it computes is prefixed with that domain name.
 */
class HostManager implements IHostManager
{
    /**
     * When this system property is set, its comma-separated value replaces host-name discovery in
     * getAllHostnamesAndIPs.
     */
    private static final String BRADETEC_MF_HM_HOSTNAMES_PROPERTY = "bradetec.mf.hm.hostnames";

    /**
     * Read once when the class is initialized, so the containers-directory system property must be
     * set before then; new File(null) would throw NullPointerException and fail class
     * initialization.
     */
    private static final File SONIC_CONTAINERS_DIR = new File(System.getProperty("bradetec.mf.containers_directory"));
    private static final String LAUNCH_CONTAINER_SCRIPT = "launchcontainer";
    /**
     * Prefix for both launch failure messages, whether the exec itself failed or the script
     * returned a non-zero exit code.
     */
    private static final String CONTAINER_LAUNCH_FAILED_TEXT = "com.bradetec.mf.framework.agent.HostManager.launchContainer failed: ";
    private static final String LOG_EXIT_TEXT = "Exiting...";
    /**
     * Appended to "<domain>.<container>" to form the log file base name, e.g. domain "D1" and
     * container "c1" give "D1.c1.log".
     */
    private static final String FILELOG_SUFFIX = ".log";
    
    /**
     * Directory service taken from the owning container, used to look up container configuration
     * and to read file blobs chunk by chunk.
     */
    private final ContainerDS m_directory;
    private final String m_containerCanonicalName;
    private final String m_domainName;

    private final ContainerImpl m_containerImpl;

    /**
     * Captures the directory service from containerImpl, so containerImpl must be non-null and
     * already able to supply it.
     */
    HostManager(String domainName, String containerCanonicalName, ContainerImpl containerImpl)
    {
        m_containerImpl = containerImpl;
    	
    	m_directory = m_containerImpl.getDS();
    	m_domainName = domainName;
    	m_containerCanonicalName = containerCanonicalName;
    }

    /////////////////////////////
    //
    // Remote management methods implementation
    //
    /////////////////////////////

    public IRemoteCallResult installLauncher(String targetSonicHome)
    {
        // A null launcher version means this container was not started from a launcher install, so
        // there is no archive root to copy from.
        if (IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            // not started from a launcher install, so there are no launcher files to install
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.installLauncher failed: This container was not started from launcher install");
        }

        // Copies the launcher files from the archive root named by a system property into
        // targetSonicHome; any failure, including errors, becomes a failed result with the stack
        // trace.
        try
        {
            // the container started from installer
            new LauncherFilesInstaller().installLauncherFiles(new File(System.getProperty("bradetec.mf.container_archive_root")), new File(targetSonicHome));
            return new RemoteCallResult(true, null);
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.installLauncher failed:"));
        }
    }

    /**
     * Looks up this container's configuration element by its canonical name under containerDSPath,
     * builds the container from the agent's own launcher directory, and on success returns the
     * created directory's canonical path as the message.
     */
    public IRemoteCallResult setupContainer(String containerDSPath, Properties unconfiguredProps, String INIEncryptionPassword)
    {
        if (IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed: This container was not started from launcher install");
        }

        try
        {
            // the container started from installer, the launcher files are under BRADETEC_HOME + IContainer.LAUNCHER_DIR
            final File launcherFilesPath = new File( Agent.BRADETEC_HOME, IContainer.LAUNCHER_DIR );
        	// The logical name looked up is always this container's canonical name, so the new
        	// container's configuration is read from this container's entry under the given path.
        	IElement containerConfig = m_directory.getElementByLogicalName(m_containerCanonicalName, containerDSPath);
        	// The fifth argument is passed as null; the launcher path is made absolute so the
        	// result does not depend on the process working directory.
        	File destDir = ContainerSetup.setupContainer(containerDSPath, containerConfig, launcherFilesPath.getAbsolutePath(), unconfiguredProps, null, INIEncryptionPassword);
            return new RemoteCallResult(true, destDir.getCanonicalPath());
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed:"));
        }
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.IHostManager#setupContainer(java.util.Properties, java.lang.String)
     */
    public IRemoteCallResult setupContainer(
        Properties properties, 
        String INIEncryptionPassword)
    {
        // Uses the agent's home and the default launcher directory, so this overload builds from
        // the launcher this container is running from.
        return setupContainerInternal(
            Agent.BRADETEC_HOME, IContainer.LAUNCHER_DIR, properties, INIEncryptionPassword);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.IHostManager#setupContainer(java.lang.String, java.lang.String, java.util.Properties, java.lang.String)
     */
    public IRemoteCallResult setupContainer(
        String sonicHome, 
        String launcherVesrion, 
        Properties properties, 
        String INIEncryptionPassword)
    {
        // A given version selects "Launcher/<version>" under sonicHome, e.g. version "X" gives
        // "Launcher/X"; null falls back to the default launcher directory.
        String launcherDirectory = launcherVesrion != null
            ? ("Launcher/" + launcherVesrion)
            : IContainer.LAUNCHER_DIR;
        return setupContainerInternal(
            sonicHome, launcherDirectory, properties, INIEncryptionPassword);
    }
    
    /**
     * @param sonicHome
     * @param launcherDirectory
     * @param properties
     * @param INIEncryptionPassword
     * @return
     */
    private IRemoteCallResult setupContainerInternal(
        String sonicHome, 
        String launcherDirectory, 
        Properties properties, 
        String INIEncryptionPassword)
    {
        // Refused whenever the current container has no launcher version, even when sonicHome
        // points at a separate installation.
        if (IContainer.CURRENT_LAUNCHER_VERSION == null)
        {
            // containers not started from a launcher install cannot create new containers using the launcher
            return new RemoteCallResult(false, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed: This container was not started from launcher install");
        }

        try
        {
            // the container started from installer, the launcher files are under sonicHome + launcherDirectory
        	final File launcherFilesPath = new File( sonicHome, launcherDirectory );
        	
            // Unlike the DS-path overload, this form takes the configuration only from properties;
            // the created directory's canonical path is returned as the message.
            File destDir = ContainerSetup.setupContainer(launcherFilesPath.getAbsolutePath(), properties, INIEncryptionPassword);
            return new RemoteCallResult(true, destDir.getCanonicalPath());
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(false, ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.setupContainer failed:"));
        }
    }
        
    /**
     * A path that does not exist counts as success, and a null deleteContentValue is treated as
     * false; removal goes through the recursive deleteFile.
     */
    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, Boolean deleteContentValue)
    {
        File fileToDelete = new File(pathOfdirectoryOrFile);
        final boolean deleteContent = deleteContentValue != null && deleteContentValue.booleanValue();

        if (!fileToDelete.exists())
        {
            return new RemoteCallResult(true, null);
        }

        // Without deleteContent only files and empty directories are removed, e.g. an empty
        // directory is deleted while one holding a single file is refused.
        if (!deleteContent && fileToDelete.isDirectory() && fileToDelete.listFiles().length > 0)
        {
            return new RemoteCallResult(false, fileToDelete.getAbsolutePath() + " is not empty");
        }

        // deleteFile reports false if any single entry survives, so a partly deleted tree is
        // reported as a failure.
        if (deleteFile(fileToDelete))
        {
            return new RemoteCallResult(true, null);
        }
        else
        {
            return new RemoteCallResult(false, "Failed to delete " + fileToDelete.getAbsolutePath());
        }
    }

    /**
     * Resolves the container under the containers directory fixed at class initialization.
     */
    public IRemoteCallResult launchContainer(String containerName, Boolean launchAsWindowsService)
    {
        return launchContainerInternal( SONIC_CONTAINERS_DIR, containerName, launchAsWindowsService );
    }
    
    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.IHostManager#launchContainer(java.lang.String, java.lang.String, java.lang.Boolean)
     */
    public IRemoteCallResult launchContainer(
        String sonicHome, 
        String containerName, 
        Boolean launchAsWindowsService)
    {
        try
        {
            // Derives the containers directory from the given home through ContainerSetup; an
            // exception from that lookup is returned as a failed result rather than thrown.
            final File serverDir = new File( sonicHome );
            
            // get sonic containers directory
            final File containersDir = ContainerSetup.findSonicContainersDir( serverDir );
            
            return launchContainerInternal( containersDir, containerName, launchAsWindowsService );
        }
        catch ( Throwable t )
        {
            return new RemoteCallResult(
                false, 
                ContainerUtil.printStackTrace( 
                    t, 
                    "com.bradetec.mf.framework.agent.HostManager.launchContainer failed:" ));
        }
    }
    
    /**
     * Picks a launch script and command line from the platform and the service flag, runs it in
     * the container's working directory, and reports success only when the exec succeeded and the
     * script exited with 0.
     */
    private IRemoteCallResult launchContainerInternal(        
        File containersDir, 
        String containerName, 
        Boolean launchAsWindowsServiceValue)
    {
        // A null flag means a normal, non-service launch.
        final boolean launchAsWindowsService 
            = launchAsWindowsServiceValue == null // null == false
            ? false
            : launchAsWindowsServiceValue.booleanValue();
            
        // Working directory is "<domain>.<container>", e.g. domain "D1" and container "c1" give
        // "<containersDir>/D1.c1".
        File workingDir = new File(containersDir, m_domainName + "." + containerName);

        if (!workingDir.exists() || !workingDir.isDirectory())
        {
            return new RemoteCallResult(false, workingDir.getAbsolutePath() + " does not exist");
        }

        // store the logs of the called script into a file per each container
        // this file will be located in the container's directory
        String outputFileName = "/dev/null";

        if (!workingDir.isDirectory())
        {
            return new RemoteCallResult(false, workingDir.getAbsolutePath() + " is not a directory");
        }

        File launchScript = null;
        
        // outputFileName stays "/dev/null" except on the non-Windows batch path, where it may be
        // replaced by a per-container output file.
        if ( launchAsWindowsService )
        {
            // Service mode is rejected off Windows before any script lookup, so no script is
            // checked or run.
            if ( !ContainerSetup.ON_WINDOWS )
            {
                return new RemoteCallResult(false, "The container can be launched as a Windows Service on Windows only");
            }
            
            // The service launch uses the winservice.bat script in the container's working
            // directory.
            launchScript = new File( workingDir, "winservice.bat" );                    
        }
        else
        {
            if ( ContainerSetup.ON_WINDOWS )
            {
                launchScript = new File( workingDir, "launchcontainer.bat" );

            }
            else
            {
                // On non-Windows hosts the batch script is used, and its output goes to
                // "<workingDir>/<container>.out" unless the no-batch-output boolean system
                // property is true.
                launchScript = new File( workingDir, "launchcontainer_batch.sh" );
                
                // allows disabling the batch output logging
                if ( !Boolean.getBoolean( "sonic.mf.no_batch_output" ) )
                {
                    outputFileName = new File( workingDir, containerName + ".out" ).getAbsolutePath();
                }
            }
        }

        // All three branches fail early with the missing script's absolute path rather than
        // letting the exec report it.
        if (!launchScript.exists())
        {
            return new RemoteCallResult(false, launchScript.getAbsolutePath() + " does not exist");
        }
        
        ArrayList<String> exeCmd = new ArrayList<String>();

        // Service launch runs cmd.exe /C "<script>" /start; the path is quoted so spaces in
        // directory names stay one argument.
        if ( launchAsWindowsService )
        {
            exeCmd.add( "cmd.exe" );
            exeCmd.add( "/C" );
            exeCmd.add( "\"" + launchScript.getAbsolutePath() + "\"" );
            exeCmd.add( "/start" );            
        }
        else if ( ContainerSetup.ON_WINDOWS )
        {        
            // The nested "start cmd.exe /C" runs the script in a separate console, so the exec
            // returns once start has handed the script off rather than when the container exits.
            exeCmd.add( "cmd.exe" );
            exeCmd.add( "/C" );
            exeCmd.add( "start" );
            exeCmd.add( "cmd.exe" );
            exeCmd.add( "/C" );
            exeCmd.add( "\"" + launchScript.getAbsolutePath() + "\"" );            
        }
        else
        {
            // The shell script receives the output file path as its only argument, e.g.
            // "/dev/null" when batch output logging is disabled.
            exeCmd.add( launchScript.getAbsolutePath() );
            exeCmd.add( outputFileName );
        }

        // No environment override and no standard input are passed; the command runs in the
        // container's working directory.
        IRemoteExecResult result = remoteExec(exeCmd.toArray( new String[ exeCmd.size() ] ), null, workingDir.getAbsolutePath(), null);

        // isSuccessful false means the process could not be run at all; a non-zero exit code is
        // reported separately with the combined process output.
        if (!result.isSuccessful())
        {
            return new RemoteCallResult(false, CONTAINER_LAUNCH_FAILED_TEXT + result.getOutput());
        }

        if (result.getExitCode() != 0)
        {
            return new RemoteCallResult(false, CONTAINER_LAUNCH_FAILED_TEXT + ExecUtility.execResultOutputToString(result));
        }

        return new RemoteCallResult(true, null);
    }

    /**
     * Order matters: the log location is read before the working directory is deleted, the
     * container is shut down, and on Windows the service is awaited and removed before the
     * directory goes. The returned flag reflects only the directory deletion, while
     * service-removal output is carried in the message.
     */
    public IRemoteCallResult removeContainer(String containerName)
    {
        String fullContainerName = m_domainName + "." + containerName;
        File workingDir = new File(SONIC_CONTAINERS_DIR, fullContainerName);

        StringBuilder output = new StringBuilder();
        String logNameBasename = fullContainerName + FILELOG_SUFFIX;
        // The log directory must be resolved now, since the log_location file lives inside the
        // working directory that is deleted below.
        File logDir = getContainerLogDirectory(workingDir, logNameBasename);
        if (!logDir.isAbsolute())
        {
            // If the log location is a relative path, it is relative to the container's directory
            logDir = new File(workingDir, logDir.getPath());
        }

        File logFilePath = new File(logDir, logNameBasename);

        try
        {
            // A shutdown failure aborts removal before any service or file is touched, so the
            // directory stays in place.
            LauncherContainerDriver.shutdownLocalContainer(workingDir, true, true);
        }
        catch (Exception e)
        {
            return new RemoteCallResult(
                false, 
                "com.bradetec.mf.framework.agent.HostManager.removeContainer failed in shutdownLocalContainer: " + e.toString());
        }

        if (ContainerSetup.ON_WINDOWS)
        {
            final String winserviceScriptName = new File(workingDir, "winservice.bat").getAbsolutePath();
            
            // wait until the service status becomes 'SERVICE_STOPPED'
            String[] waitCmd =
            {
                winserviceScriptName,
                "/wait_for_stop"
            };
            // The wait's result is not checked; it only ensures the service has stopped before
            // /remove runs.
            remoteExec(waitCmd, null, workingDir.getAbsolutePath(), null);
            
            // remove the windows service
            final String[] removeCmd =
            {
                winserviceScriptName,
                "/remove"
            };
            final IRemoteExecResult removeResult = remoteExec(removeCmd, null, workingDir.getAbsolutePath(), null);
            // On success the script's standard output is kept in the message; on failure the exec
            // output is kept under a header line.
            if (removeResult.isSuccessful())
            {
                output.append(new String(removeResult.getProcessStdOutput()));
            }
            else
            {
                output.append("winserve /remove failed with:\n");
                output.append(removeResult.getOutput());
                output.append('\n');
            }
        }

        // Deletion continues past individual failures, so as much of the directory as possible is
        // removed even when ok ends up false.
        boolean ok = deleteFile(workingDir);
        if (!ok)
        {
            output.append("Failed to delete directory \"" + workingDir.getAbsolutePath() + "\"");
        }

        // A null message means there was neither service output nor a deletion failure to report.
        return new RemoteCallResult(ok, output.length() > 0 ? output.toString() : null);
    }

    /**
     * Reads the first line of "log_location" in the working directory, trimmed, as the log
     * directory. A missing file, an empty or blank first line, or an IOException all fall back to
     * new File(workingDir, logNameBasename).
     */
    private File getContainerLogDirectory(File workingDir, String logNameBasename)
    {
        File logDir = null;

        // Read the log directory path from the log_location file
        File logLocationFile = new File(workingDir, "log_location");
        if (logLocationFile.exists())
        {
            try
            {
                // Uses the platform default charset, so a non-ASCII path in log_location is
                // decoded with whatever charset the JVM defaults to.
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logLocationFile)));
                try
                {
                    String line = reader.readLine();
                    if (line != null)
                    {
                        line = line.trim();
                        if (line.length() > 0)
                        {
                            logDir = new File(line);
                        }
                    }
                }
                finally
                {
                    // Closing in finally releases the file even when readLine throws; that
                    // IOException is then swallowed by the outer catch.
                    reader.close();
                }
            }
            catch (IOException e)
            {
            }
        }

        if (logDir == null)
        {
            logDir = new File(workingDir, logNameBasename);
        }

        return logDir;
    }

    /**
     * Returns the system properties of the JVM running this agent.
     */
    public Properties getJVMProperties()
    {
        return System.getProperties();
    }

    /**
     * Creates file or directory on the managed host based on the contents of the
     * serialized object
     * @param destinationFilePath local path to the file/directory to be deserialized
     */
    public IRemoteCallResult bytesToFile(byte[] src, String destinationFilePath, Boolean rewriteIfExistsValue)
    {
        // A null rewrite flag means an existing destination is left alone and reported as a
        // failure.
        final boolean rewriteIfExists = rewriteIfExistsValue == null ? false: rewriteIfExistsValue.booleanValue();
        
        try
        {
            File destinationFile = new File(destinationFilePath);

            // Existing destinations are only replaced when rewriteIfExists is true.
            if (destinationFile.exists() && !rewriteIfExists)
            {
            	return new RemoteCallResult(
                    false, 
                    "com.bradetec.mf.framework.agent.HostManager.bytesToFile failed: " + destinationFilePath + " already exists");
            }

            if ( destinationFile.exists() )
            {
                // deleteObsolete ignores individual delete failures, so existence is checked again
                // and a surviving path stops the call before unzipping.
                deleteObsolete( destinationFile );
                
                if ( destinationFile.exists() )
                {
                    return new RemoteCallResult(
                        false, 
                        "com.bradetec.mf.framework.agent.HostManager.bytesToFile failed: Could not delete" + destinationFilePath);
                }
            }

            // Expands relative to the parent directory under the destination's name, so a file or
            // a whole tree can be recreated from the zip bytes.
            new ZipSerializer( destinationFile.getParentFile() ).expandZipFromBytes( src, destinationFile.getName() );

            return new RemoteCallResult( true, null );
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(
                false, 
                ContainerUtil.printStackTrace(
                    t, 
                    "com.bradetec.mf.framework.agent.HostManager.bytesToFile failed to unzip into \"" + destinationFilePath + "\":"));

        }
    }

    /**
     * Serializes an object representation of a file/directory and returns it back
     * @param srcFilePath local path to the file/directory to be serialized
     */
    public RemoteCallResultWithData fileToBytes (String srcFilePath)
    {
        try
        {
            File srcFile = new File(srcFilePath);
            if (!srcFile.exists())
            {
                return new RemoteCallResultWithData(
                    false, 
                    "com.bradetec.mf.framework.agent.HostManager.fileToBytes failed: " + srcFilePath + " does not exist",
                    null);
            }

            // Zipping from the parent directory makes entries start with the source's own name,
            // matching how bytesToFile expands them by name.
            byte[] zipBytes = new ZipSerializer( srcFile.getParentFile() ).zipFileOrDir( srcFile.getName() );
            return new RemoteCallResultWithData( true, null, zipBytes );
        }
        catch (Throwable t)
        {
            return new RemoteCallResultWithData(
                false, 
                ContainerUtil.printStackTrace(
                    t, 
                    "com.bradetec.mf.framework.agent.HostManager.fileToBytes failed to zip \"" + srcFilePath + "\":"),
                null);
        }
    }

    /**
     * Null flags are treated as false; expandZip chooses between unzipping the blob into place and
     * writing its raw bytes.
     */
    public IRemoteCallResult downloadFileFromDS(
        String dsFilePath, 
        String destinationFilePath, 
        Boolean rewriteIfExistsValue,
        Boolean expandZipValue)
    {
        final boolean expandZip = expandZipValue == null ? false : expandZipValue.booleanValue();
        final boolean rewriteIfExists = rewriteIfExistsValue == null ? false : rewriteIfExistsValue.booleanValue();

        if ( expandZip )
        {
            return downloadAndExpand(dsFilePath, destinationFilePath, rewriteIfExists);
        }
    	else
        {
            return downloadToFile(dsFilePath, destinationFilePath, rewriteIfExists);
        }
    }

    /**
     * Downloads into a "<name>.tmp" sibling, expands it into the destination, and deletes the
     * temporary file in finally whether or not expansion succeeded.
     */
    private IRemoteCallResult downloadAndExpand(String dsFilePath, String destinationPath, boolean rewriteIfExists)
    {
        File destinationFile = new File(destinationPath);
        if (destinationFile.exists())
        {
            if (!rewriteIfExists)
            {
            	return new RemoteCallResult(
                    false, 
                    "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: " + destinationPath + " already exists");
            }

            deleteObsolete( destinationFile );
            if (destinationFile.exists())
            {
            	return new RemoteCallResult(
                    false, 
                    "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: Could not delete" + destinationPath);
            }
        }

        // Making the path absolute gives a non-null parent even for a bare name such as "lib",
        // whose relative form has no parent.
        File absolutePathFile = new File( destinationFile.getAbsolutePath() );
        File hostDir = absolutePathFile.getParentFile();
        String fileName = absolutePathFile.getName();

        // For example "/opt/a/lib" downloads to "/opt/a/lib.tmp"; any leftover temporary from an
        // earlier attempt is deleted first because the download does not truncate an existing
        // file.
        File tmpDownloadFile = new File(hostDir, fileName+".tmp");
        // delete previously downloaded temporary file
        tmpDownloadFile.delete();

        IRemoteCallResult result = downloadFileFromDSInternal(dsFilePath, tmpDownloadFile);
    	// A failed download has already deleted its partial temporary file, so the result is
    	// returned unchanged.
    	if (!result.isSuccessful())
        {
    		return result;
        }

        try
        {
            new ZipSerializer( hostDir ).expandZip(tmpDownloadFile, destinationFile);
        }
        catch (Throwable t)
        {
            return new RemoteCallResult(
                false, 
                ContainerUtil.printStackTrace(
                    t, 
                    "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed to unzip into \"" + absolutePathFile.getPath() + "\": "));
        }
        finally
        {
        	tmpDownloadFile.delete();
        }

        return new RemoteCallResult(true, null);
    }

    /**
     * Checks in order: an existing destination without rewrite fails, a directory fails even with
     * rewrite, and an existing file must delete cleanly before the download starts.
     */
    private IRemoteCallResult downloadToFile(String dsFilePath, String destinationFilePath, boolean rewriteIfExists)
    {
        File destinationFile = new File(destinationFilePath);
        if (destinationFile.exists() && !rewriteIfExists)
        {
        	return new RemoteCallResult(
                false, 
                "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: " + destinationFilePath + " already exists");
        }
        if (destinationFile.exists() && destinationFile.isDirectory())
        {
        	return new RemoteCallResult(
                false, 
                "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: " + destinationFilePath + " is a directory");
        }
        if (destinationFile.exists() && !destinationFile.delete())
        {
        	return new RemoteCallResult(
                false, 
                "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed: Could not delete" + destinationFilePath);
        }

        return downloadFileFromDSInternal(dsFilePath, destinationFile);
    }

	/**
	 * Creates any missing parent directories; a parent that still cannot be made raises
	 * IOException, which the caller turns into a failed result.
	 */
	private void createParents(File filePath) throws IOException
	{
		File parentPath = filePath.getParentFile();
		if (!parentPath.exists() && !parentPath.mkdirs())
        {
			throw new IOException(" \"" + parentPath.getAbsolutePath() + "\" does not exist and cannot be created");
        }
	}

	/**
	 * Reads the blob in chunks, each request starting at the byte offset already written, and
	 * stops on a null or empty chunk. For example, chunks of 3 and 2 bytes mean requests at
	 * offsets 0, 3 and 5, ending when offset 5 returns nothing. Mode "rw" keeps an existing file's
	 * length, which is why the callers delete an existing file first.
	 */
	private IRemoteCallResult downloadFileFromDSInternal(String dsFilePath, File destinationFile)
	{
        RandomAccessFile dest = null;
        boolean success = false;

		try
		{
			createParents(destinationFile);
            dest = new RandomAccessFile( destinationFile, "rw" );
            IBlob blob;

            int offset = 0;
            while (true)
            {
                blob = m_directory.getFSBlob(dsFilePath, false, offset);
                byte[] bytes = blob.getBlobBytes();
                if (bytes == null || bytes.length == 0)
                {
                    break;
                }

                dest.write(bytes);
                // The offset is an int, so it advances by each chunk's length in bytes.
                offset += bytes.length;
            } 

            // Set only after the whole loop has run, so the finally block keeps the file only for
            // a complete download.
            success = true;
            return new RemoteCallResult(true, null);
		}
		catch (Throwable t)
		{
        	return new RemoteCallResult(
                false, 
                ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS failed:"));
		}
		finally
		{
            if (dest != null)
            {
                try
                {
                    dest.close();
                    // A partial file is deleted only after it has been closed.
                    if (!success)
                    {
                        destinationFile.delete();
                    }
                }
                catch (Throwable t)
                {
                	// A return here replaces whatever the try or catch block was returning with a
                	// close-failure result.
                	return new RemoteCallResult(
                        false, 
                        ContainerUtil.printStackTrace(t, "com.bradetec.mf.framework.agent.HostManager.downloadFileFromDS close failed:"));
                }
            }        
		}
	}

    /**
     * Recursive delete like deleteFile but with results ignored; callers check whether the path
     * still exists afterwards.
     */
    private void deleteObsolete (File fileToDelete)
    {
        if ( fileToDelete.isDirectory() )
        {
            String[] files = fileToDelete.list();
            for (int i = 0; i < files.length; i++)
            {
                deleteObsolete( new File( fileToDelete, files[i] ) );
            }

            // now all the files inside it were deleted so delete the directory itself
            fileToDelete.delete();
        }
        else
        {
            // it is a file so it can be just deleted
            fileToDelete.delete();
        }
    }

    /**
     * Returns null for a path that is missing or not a directory, otherwise one descriptor per
     * entry, built from its absolute path, in listFiles order.
     */
    public IFileDescriptor[] listDirectory (String dirPath)
    {
        File dir = new File(dirPath);

        if (dir.exists() && dir.isDirectory())
        {
            File[] files = dir.listFiles();
            IFileDescriptor[] resultList = new IFileDescriptor[files.length];

            for (int i = 0; i < files.length; i++)
            {
                resultList[i] = new FileDescriptor(new File(files[i].getAbsolutePath()));
            }

            return resultList;
        }
        else
        {
            return null;
        }
    }
    
    /**
	 * @param cmdarray - cmd in a form of string array started from 1st argument to the last one
	 * @param envp - environment variables in name=value form
	 * @param workDirPath - path to execute the command in
	 * @param inputBytes - bytes passed to the process input
	 * @return the result of the execution
	 */
	public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes)
	{
		// Delegates directly to ExecUtility.exec, which both launchContainerInternal and
		// removeContainer use to run their scripts.
		return ExecUtility.exec(cmdarray, envp, workDirPath, inputBytes);		
	}
    
    /////////////////////////////
    //
    // Utility methods
    //
    /////////////////////////////
    
    /**
     * Deletes a directory or a file.
     * 
     * @param fileToDelete
     * @return true if and only if the file or directory is successfully deleted; false otherwise
     */ 
    private boolean deleteFile (File fileToDelete)
    {
        // Keeps going after a failure so as much as possible is removed; ok turns false if any
        // entry or the directory itself survives.
        boolean ok = true;

        // Children are deleted before the directory, since File.delete cannot remove a directory
        // that still has entries.
        if ( fileToDelete.isDirectory() )
        {
            String[] files = fileToDelete.list();
            for (int i = 0; i < files.length; i++)
            {
                if ( !deleteFile( new File( fileToDelete, files[i] ) ) )
                {
                    ok = false;
                }
            }

            // now all the files inside it were deleted so delete the directory itself
            if ( !fileToDelete.delete() )
            {
                ok = false;
            }
        }
        else
        {
            // it is a file so it can be just deleted
            if (!fileToDelete.delete())
            {
                ok = false;
            }
        }

        return ok;
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.framework.IHostManager#getAllHostnamesAndIPs(java.lang.Boolean)
     */
    public String[] getAllHostnamesAndIPs(final Boolean includeLoopback)
    {
        // The property takes precedence over discovery, and the includeLoopback flag then has no
        // effect.
        final String hostnames = System.getProperty(BRADETEC_MF_HM_HOSTNAMES_PROPERTY);
        if (null != hostnames)
        {
            // Entries are not trimmed, so "a, b" yields "a" and " b".
            return hostnames.split(",");
        }
        else
        {
            // Without the property, names and addresses are discovered by the imported address
            // helper, which receives the includeLoopback flag.
            final Set<String> hostnamesAndIps = ProgressInetAddress.getAllHostnamesAndIps(includeLoopback);
            return hostnamesAndIps.toArray(new String[hostnamesAndIps.size()]);
        }
    }
}
