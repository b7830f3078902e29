package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import java.util.Properties;

/**
 * Runtime proxy for a container's Host Manager: files, commands and container setup on the container's host.
 */
public interface IHostManagerProxy
{
    public Properties getJVMProperties();

    /**
     * Both flags are passed through as given. The outcome is reported in the returned
     * IRemoteCallResult.
     */
    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, boolean rewriteIfExists, boolean expandZip);

    public IRemoteCallResult putFiles(String sourceFilePath, String destinationFilePath, boolean rewriteIfExists);

    public IFileDescriptor[] listDirectory(String directoryPath);

    /**
     * The three setupContainer overloads differ by arity. One takes properties only, one adds a
     * home directory and launcher version, and one adds a container path.
     */
    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword);

    public IRemoteCallResult setupContainer(String sonicHome, String launcherVersion, Properties properties, String INIEncryptionPassword);

    public IRemoteCallResult installLauncher(String targetSonicHome);

    public IRemoteCallResult setupContainer(String containerDSPath, Properties properties, String INIEncryptionPassword);

    /**
     * The two launchContainer overloads differ only by the leading sonicHome argument.
     */
    public IRemoteCallResult launchContainer(String containerName, boolean launchAsWindowsService);

    public IRemoteCallResult launchContainer(String sonicHome, String containerName, boolean launchAsWindowsService);

    public IRemoteCallResult removeContainer(String containerName);

    /**
     * The parameters take the shape of Runtime.exec's command array, environment and working
     * directory, with inputBytes added. The result is an IRemoteExecResult rather than an
     * IRemoteCallResult.
     */
    public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes);

    public IRemoteCallResult getFiles(String srcFilePath, String destinationFilePath, boolean rewriteIfExists);

    public String[] getAllHostnamesAndIPs(boolean _includeLoopback);

    public void reload();

    public void start();

    public void stop();

    /**
     * deleteContent is passed as given. The outcome comes back in IRemoteCallResult.
     */
    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, boolean deleteContent);
}
