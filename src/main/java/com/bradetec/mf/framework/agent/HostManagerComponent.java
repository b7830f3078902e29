package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IHostManager;
import com.bradetec.mx.util.IEmptyArray;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Properties;

import javax.management.MBeanOperationInfo;

/**
 * The host manager component (element type MF_HOST_MANAGER): offers the container's host manager
 * over management, as HostManagerProxy calls it; each operation is handed on to it.
 */
public final class HostManagerComponent extends AbstractFrameworkComponent implements IHostManager
{
    /**
     * Built once when the class loads and shared by every instance, because the operation set
     * depends only on the IHostManager interface.
     */
    private static final ArrayList OPERATION_INFOS = new ArrayList();

    static
    {
        // getMethods also returns methods inherited from superinterfaces. Each overload, such as
        // the three setupContainer forms, gets its own entry with the same description prefix.
        Method[] methods = IHostManager.class.getMethods();
        for (int i = 0; i < methods.length; i++)
            OPERATION_INFOS.add(new MBeanOperationInfo("Host manager operation " + methods[i].getName(), methods[i]));
    }

    /**
     * Every operation below dereferences this field, so a call made before setHostManager throws
     * NullPointerException.
     */
    private IHostManager m_hostManager;

    /**
     * Supplies the host manager that all operations are forwarded to.
     */
    void setHostManager(IHostManager hostManager)
    {
        m_hostManager = hostManager;
    }

    public MBeanOperationInfo[] getOperationInfos()
    {
        // The typed empty array makes toArray return an MBeanOperationInfo[], so the cast
        // succeeds.
        return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
    }

    public IRemoteCallResult installLauncher(String targetSonicHome)
    {
        return m_hostManager.installLauncher(targetSonicHome);
    }

    public IRemoteCallResult setupContainer(String containerDSPath, Properties unconfiguredProps, String INIEncryptionPassword)
    {
        return m_hostManager.setupContainer(containerDSPath, unconfiguredProps, INIEncryptionPassword);
    }

    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword)
    {
        return m_hostManager.setupContainer(properties, INIEncryptionPassword);
    }

    public IRemoteCallResult setupContainer(String sonicHome, String launcherVesrion, Properties properties, String INIEncryptionPassword)
    {
        return m_hostManager.setupContainer(sonicHome, launcherVesrion, properties, INIEncryptionPassword);
    }

    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, Boolean deleteContentValue)
    {
        return m_hostManager.deleteFiles(pathOfdirectoryOrFile, deleteContentValue);
    }

    public IRemoteCallResult launchContainer(String containerName, Boolean launchAsWindowsService)
    {
        return m_hostManager.launchContainer(containerName, launchAsWindowsService);
    }

    public IRemoteCallResult launchContainer(String sonicHome, String containerName, Boolean launchAsWindowsService)
    {
        return m_hostManager.launchContainer(sonicHome, containerName, launchAsWindowsService);
    }

    public IRemoteCallResult removeContainer(String containerName)
    {
        return m_hostManager.removeContainer(containerName);
    }

    public Properties getJVMProperties()
    {
        return m_hostManager.getJVMProperties();
    }

    public IRemoteCallResult bytesToFile(byte[] src, String destinationFilePath, Boolean rewriteIfExistsValue)
    {
        return m_hostManager.bytesToFile(src, destinationFilePath, rewriteIfExistsValue);
    }

    public RemoteCallResultWithData fileToBytes(String srcFilePath)
    {
        return m_hostManager.fileToBytes(srcFilePath);
    }

    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, Boolean rewriteIfExistsValue, Boolean expandZipValue)
    {
        return m_hostManager.downloadFileFromDS(dsFilePath, destinationFilePath, rewriteIfExistsValue, expandZipValue);
    }

    public IFileDescriptor[] listDirectory(String dirPath)
    {
        return m_hostManager.listDirectory(dirPath);
    }

    public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes)
    {
        return m_hostManager.remoteExec(cmdarray, envp, workDirPath, inputBytes);
    }

    public String[] getAllHostnamesAndIPs(Boolean includeLoopback)
    {
        return m_hostManager.getAllHostnamesAndIPs(includeLoopback);
    }
}
