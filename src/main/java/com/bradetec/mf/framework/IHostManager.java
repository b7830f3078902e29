package com.bradetec.mf.framework;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;

import java.util.Properties;

/**
 * The agent's host manager: sets up, launches and removes containers on this host, moves files
 * and runs commands for remote management.
 */
public interface IHostManager
{
    public IRemoteCallResult installLauncher(String targetSonicHome);

    /**
     * Takes the container's path in the directory service with properties not yet configured, or
     * the properties alone, or an install directory and launcher version too; each takes the
     * password for the INI file.
     */
    public IRemoteCallResult setupContainer(String containerDSPath, Properties unconfiguredProps, String INIEncryptionPassword);

    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword);

    public IRemoteCallResult setupContainer(String sonicHome, String launcherVesrion, Properties properties, String INIEncryptionPassword);

    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, Boolean deleteContentValue);

    public IRemoteCallResult launchContainer(String containerName, Boolean launchAsWindowsService);

    public IRemoteCallResult launchContainer(String sonicHome, String containerName, Boolean launchAsWindowsService);

    public IRemoteCallResult removeContainer(String containerName);

    public Properties getJVMProperties();

    /**
     * rewriteIfExistsValue decides whether an existing destination file is replaced.
     */
    public IRemoteCallResult bytesToFile(byte[] src, String destinationFilePath, Boolean rewriteIfExistsValue);

    public RemoteCallResultWithData fileToBytes(String srcFilePath);

    /**
     * expandZipValue decides whether a zip is expanded at the destination.
     */
    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, Boolean rewriteIfExistsValue, Boolean expandZipValue);

    public IFileDescriptor[] listDirectory(String dirPath);

    public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes);

    public String[] getAllHostnamesAndIPs(Boolean includeLoopback);
}
