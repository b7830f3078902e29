/*
 * Forwards host-management operations to a remote MBean through the inherited connector and object
 * name: JVM properties, file transfer, container setup, launch and removal, remote command
 * execution, deletion and lifecycle. Each remote call pairs an Object[] of arguments with a static
 * String[] signature of class names whose order and types must match the arguments exactly. Files
 * travel as zip bytes in both directions: putFiles zips locally with fileToBytes and sends the
 * bytes to the remote "bytesToFile", while getFiles fetches bytes from the remote "fileToBytes"
 * and expands them locally with bytesToFile. Any exception from the connector is rethrown as
 * ProxyRuntimeException, but failures in the local helpers come back as unsuccessful results
 * instead.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.runtime.IFileDescriptor;
import com.bradetec.mf.common.runtime.IRemoteCallResult;
import com.bradetec.mf.common.runtime.IRemoteExecResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResult;
import com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData;
import com.bradetec.mf.common.util.ZipSerializer;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.management.ObjectName;

/**
 * Manages the host.<br>
 * 
 */
public final class HostManagerProxy extends AbstractProxy implements IHostManagerProxy
{
    /**
     * Platform line separator; printStackTrace uses it to put the header message and the stack
     * trace on separate lines.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Constructor.
     */
    public HostManagerProxy(JMSConnectorClient connector, ObjectName jmxComponentName)
    {
        super(connector, jmxComponentName);
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#getJVMProperties()
     */
    public Properties getJVMProperties()
    {
        try
        {
            // A no-argument operation still needs empty parameter and signature arrays, so the
            // shared empty constants are passed rather than null.
            return (Properties)m_connector.invoke(m_objectName, "getJVMProperties", IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Primitive booleans are boxed before the call, so the signature names Boolean rather than
     * boolean; the four entries must stay in the same order as the argument array built in
     * downloadFileFromDS.
     */
    private static final String[] DOWNLOAD_FROM_DS_SIGNATURE =
        {
            String.class.getName(),
            String.class.getName(),
            Boolean.class.getName(),
            Boolean.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#downloadFileFromDS(java.lang.String, java.lang.String, boolean, boolean)
     */
    public IRemoteCallResult downloadFileFromDS(String dsFilePath, String destinationFilePath, boolean rewriteIfExists, boolean expandZip)
    {
        try
        {
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "downloadFileFromDS", new Object[]{dsFilePath, destinationFilePath, Boolean.valueOf(rewriteIfExists), Boolean.valueOf(expandZip)}, DOWNLOAD_FROM_DS_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * The byte[] type name is taken from an empty byte array's class, which yields the JVM array
     * name "[B" that a JMX signature expects, rather than the source-style "byte[]".
     */
    private static final String[] PUT_FILE_SIGNATURE =
        {
            IEmptyArray.EMPTY_BYTE_ARRAY.getClass().getName(),
            String.class.getName(),
            Boolean.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#putFiles(java.lang.String, java.lang.String, boolean)
     */
    public IRemoteCallResult putFiles(String sourceFilePath, String destinationFilePath, boolean rewriteIfExists)
    {
        try
        {
            // The source is zipped on the local side first; a missing source or a zip failure
            // returns that unsuccessful result without any remote call being made.
            RemoteCallResultWithData result = fileToBytes(sourceFilePath);

            if (!result.isSuccessful())
            {
                return result;
            }

            // On success fileToBytes stores the zip bytes as its data, so the cast to byte[]
            // holds; the remote "bytesToFile" operation writes them at destinationFilePath.
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "bytesToFile", new Object[]{(byte[])result.getData(), destinationFilePath, Boolean.valueOf(rewriteIfExists)}, PUT_FILE_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Signature for the single-path listDirectory operation.
     */
    private static final String[] LIST_DIRECTORY_SIGNATURE =
        {
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#listDirectory(java.lang.String)
     */
    public IFileDescriptor[] listDirectory(String directoryPath)
    {
        try
        {
            return (IFileDescriptor[])m_connector.invoke(m_objectName, "listDirectory", new Object[]{directoryPath}, LIST_DIRECTORY_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * The three setupContainer overloads share one remote operation name, so the signature array
     * is the only thing that tells the server which variant to run.
     */
    private static final String[] SETUP_CONTAINER_SIGNATURE =
        {
            Properties.class.getName(),
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#setupContainer(java.util.Properties, java.lang.String)
     */
    public IRemoteCallResult setupContainer(Properties properties, String INIEncryptionPassword)
    {
        try
        {
            // Variant taking only properties and the INI encryption password; the password is sent
            // inside the argument array.
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "setupContainer", new Object[]{properties, INIEncryptionPassword}, SETUP_CONTAINER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Four-argument setupContainer variant, distinguished from the others by its leading two
     * String entries.
     */
    private static final String[] HOME_SETUP_CONTAINER_SIGNATURE =
        {
            String.class.getName(),
            String.class.getName(),
            Properties.class.getName(),
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#setupContainer(java.lang.String, java.lang.String, java.util.Properties, java.lang.String)
     */
    public IRemoteCallResult setupContainer(String sonicHome, String launcherVersion, Properties properties, String INIEncryptionPassword)
    {
        try
        {
            // Sends the target home and launcher version along with the properties and password,
            // in the order declared by HOME_SETUP_CONTAINER_SIGNATURE.
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "setupContainer", new Object[]{sonicHome, launcherVersion, properties, INIEncryptionPassword}, HOME_SETUP_CONTAINER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Signature for installLauncher, which takes only the target home path.
     */
    private static final String[] INSTALL_LAUNCHER_SIGNATURE =
        {
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#installLauncher(java.lang.String)
     */
    public IRemoteCallResult installLauncher(String targetSonicHome)
    {
        try
        {
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "installLauncher", new Object[]{targetSonicHome}, INSTALL_LAUNCHER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }


    /**
     * Three-argument setupContainer variant whose first String is a container path rather than a
     * home directory.
     */
    private static final String[] SETUP_FROM_CONFIG_CONTAINER_SIGNATURE =
        {
            String.class.getName(),
            Properties.class.getName(),
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#setupContainer(java.lang.String, java.util.Properties, java.lang.String)
     */
    public IRemoteCallResult setupContainer(String containerDSPath, Properties properties, String INIEncryptionPassword)
    {
        try
        {
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "setupContainer", new Object[]{containerDSPath, properties, INIEncryptionPassword}, SETUP_FROM_CONFIG_CONTAINER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }
    
    /**
     * launchContainer also has two overloads under one remote name; this two-entry signature
     * selects the variant that takes no home directory.
     */
    private static final String[] LAUNCH_CONTAINER_SIGNATURE =
        {
            String.class.getName(),
            Boolean.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#launchContainer(java.lang.String, boolean)
     */
    public IRemoteCallResult launchContainer(String containerName, boolean launchAsWindowsService)
    {
        try
        {
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "launchContainer", new Object[]{containerName, Boolean.valueOf(launchAsWindowsService)}, LAUNCH_CONTAINER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Three-entry signature that selects the launchContainer variant taking an explicit home
     * directory before the container name.
     */
    private static final String[] LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE =
        {
            String.class.getName(),
            String.class.getName(),
            Boolean.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#launchContainer(java.lang.String, java.lang.String, boolean)
     */
    public IRemoteCallResult launchContainer(String sonicHome, String containerName, boolean launchAsWindowsService)
    {
        try
        {
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "launchContainer", new Object[]{sonicHome, containerName, Boolean.valueOf(launchAsWindowsService)}, LAUNCH_AT_OTHER_HOME_CONTAINER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Signature for removeContainer, which takes only the container name.
     */
    private static final String[] REMOVE_CONTAINER_SIGNATURE =
        {
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#removeContainer(java.lang.String)
     */
    public IRemoteCallResult removeContainer(String containerName)
    {
        try
        {
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "removeContainer", new Object[]{containerName}, REMOVE_CONTAINER_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Both String[] entries take their type name from an empty array's class, giving the JVM array
     * form; the order is command array, environment, working directory, then input bytes.
     */
    private static final String[] REMOTE_EXEC_SIGNATURE =
        {
            IEmptyArray.EMPTY_STRING_ARRAY.getClass().getName(),
            IEmptyArray.EMPTY_STRING_ARRAY.getClass().getName(),
            String.class.getName(),
            IEmptyArray.EMPTY_BYTE_ARRAY.getClass().getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#remoteExec(java.lang.String[], java.lang.String[], java.lang.String, byte[])
     */
    public IRemoteExecResult remoteExec(String[] cmdarray, String[] envp, String workDirPath, byte[] inputBytes)
    {
        try
        {
            // The command, environment, working directory and input bytes are all passed to the
            // remote side unchanged, and the result is cast to IRemoteExecResult.
            return (IRemoteExecResult)m_connector.invoke(m_objectName, "remoteExec", new Object[]{cmdarray, envp, workDirPath, inputBytes}, REMOTE_EXEC_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * Signature for the remote "fileToBytes" call that getFiles makes.
     */
    private static final String[] GET_FILE_SIGNATURE =
        {
            String.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#getFiles(java.lang.String, java.lang.String, boolean)
     */
    public IRemoteCallResult getFiles(String srcFilePath, String destinationFilePath, boolean rewriteIfExists)
    {
        try
        {
            // The remote side zips the source, and its answer is cast to RemoteCallResultWithData
            // so that the zip bytes can be read from getData.
            com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData result = (com.bradetec.mf.common.runtime.impl.RemoteCallResultWithData)m_connector.invoke(m_objectName, "fileToBytes", new Object[]{srcFilePath}, GET_FILE_SIGNATURE);

            // A failed remote zip is passed back as-is, and nothing is written locally.
            if (!result.isSuccessful())
            {
                return result;
            }

            // Local expansion; because bytesToFile catches Throwable, any write problem comes back
            // as an unsuccessful result rather than a ProxyRuntimeException.
            return bytesToFile((byte[])result.getData(), destinationFilePath, rewriteIfExists);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /**
     * One-entry signature whose Boolean carries the loopback flag.
     */
    private static final String[] GET_ALL_HOSTNAMES_AND_IPS_SIGNATURE = { Boolean.class.getName() };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#getAllHostnamesAndIPs(boolean)
     */
    public String[] getAllHostnamesAndIPs(boolean _includeLoopback)
    {
        try
        {
            // The flag is boxed to match the Boolean signature entry.
            return (String[])m_connector.invoke(m_objectName, "getAllHostnamesAndIPs", new Object[] { Boolean.valueOf(_includeLoopback) }, GET_ALL_HOSTNAMES_AND_IPS_SIGNATURE);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#reload()
     */
    public void reload()
    {
        try
        {
            // Empty arrays select the no-argument form of the remote operation.
            Object[] params = {};
            String[] signature = {};
            m_connector.invoke(m_objectName, "reload", params, signature);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#start()
     */
    public void start()
    {
        try
        {
            Object[] params = {};
            String[] signature = {};
            m_connector.invoke(m_objectName, "start", params, signature);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#stop()
     */
    public void stop()
    {
        try
        {
            Object[] params = {};
            String[] signature = {};
            m_connector.invoke(m_objectName, "stop", params, signature);
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }

    
    /**
     * Signature for deleteFiles: the path, then the boxed deleteContent flag.
     */
    private static final String[] DELETE_FILES_SIGNATURE = {
                    String.class.getName(),
                    Boolean.class.getName()
        };

    /* (non-Javadoc)
     * @see com.bradetec.mf.mgmtapi.runtime.IHostManagerProxy#deleteFiles(java.lang.String, boolean)
     */
    public IRemoteCallResult deleteFiles(String pathOfdirectoryOrFile, boolean deleteContent)
    {
        try
        {
            // Deletion happens entirely on the remote host, and its result object is returned
            // unchanged.
            return (IRemoteCallResult)m_connector.invoke(m_objectName, "deleteFiles", new Object[]{pathOfdirectoryOrFile, Boolean.valueOf(deleteContent)}, DELETE_FILES_SIGNATURE); 
        }
        catch (Exception ex)
        {
            throw new ProxyRuntimeException(ex);
        }
    }
    
    /**
     * Zips the given local file or directory into a byte array.
     *
     * @param srcFilePath the local file or directory to zip.
     * @return the result, carrying the zip bytes on success.
     */
    private RemoteCallResultWithData fileToBytes(String srcFilePath)
    {
        try
        {
            // The path is resolved against the local file system of the JVM running this proxy,
            // not the remote host.
            File srcFile = new File(srcFilePath);

            // A missing source gives an unsuccessful result carrying a message and null data, so
            // callers must check isSuccessful before reading the data.
            if (!srcFile.exists())
            {
                return new RemoteCallResultWithData(false, "com.bradetec.mf.jmx.client.fileToBytes failed: " + srcFilePath + " does not exist", null);
            }

            // The zipper is rooted at the parent directory and zips by name, so entries are
            // relative to that parent; for example "/tmp/conf/app" becomes a serializer rooted at
            // "/tmp/conf" zipping "app".
            byte[] zipBytes = new ZipSerializer(srcFile.getParentFile()).zipFileOrDir(srcFile.getName());

            return new RemoteCallResultWithData(true, null, zipBytes);
        }
        catch (Throwable t)
        {
            // Catching Throwable turns even Errors into an unsuccessful result, whose message is
            // the header followed by the full stack trace text.
            return new RemoteCallResultWithData(false, printStackTrace(t, "com.bradetec.mf.jmx.client.fileToBytes failed to zip \"" + srcFilePath + "\": "), null);
        }
    }

    /**
     * @param src the byte array containing the zip data.
     * @param destinationFilePath the destination directory for the extracted data.
     */
    private RemoteCallResult bytesToFile(byte[] src, String destinationFilePath, boolean rewriteIfExists)
    {
        try
        {
            File destinationFile = new File(destinationFilePath);

            // An existing destination with rewriteIfExists false is refused before anything on
            // disk is touched.
            if (destinationFile.exists() && !rewriteIfExists)
            {
                return new RemoteCallResult(false, "com.bradetec.mf.jmx.client.bytesToFile failed: " + destinationFilePath + " already exists");
            }

            if (destinationFile.exists())
            {
                // deleteObsolete ignores the return values of File.delete, so a partial delete is
                // only caught by the existence check that follows.
                deleteObsolete(destinationFile);

                // If anything survives the delete, the method stops here rather than expanding the
                // zip over stale content.
                if (destinationFile.exists())
                {
                    return new RemoteCallResult(false, "com.bradetec.mf.jmx.client.bytesToFile failed: Could not delete \"" + destinationFilePath + "\"");
                }
            }

            // The zip is expanded into the destination's parent directory under the destination's
            // name, which mirrors the way fileToBytes roots its archive at the source's parent.
            new ZipSerializer(destinationFile.getParentFile()).expandZipFromBytes(src, destinationFile.getName());

            return new RemoteCallResult(true, null);
        }
        catch (Throwable t)
        {
            // Any failure, including a malformed zip, becomes an unsuccessful result with the
            // stack trace appended to the message.
            return new RemoteCallResult(false, printStackTrace(t, "com.bradetec.mf.jmx.client.bytesToFile failed to unzip into \"" + destinationFilePath + "\": "));
        }
    }

    /**
     * recursively deletes old files.
     *
     * @param fileToDelete File
     */
    private void deleteObsolete(File fileToDelete)
    {
        // Children are deleted before their directory because File.delete fails on a non-empty
        // directory; recursion handles nested levels depth-first.
        if (fileToDelete.isDirectory())
        {
            String[] files = fileToDelete.list();
            for (int i = 0; i < files.length; i++)
            {
                deleteObsolete(new File(fileToDelete, files[i]));
            }

            // Attempted only after every child has been handled; if a child could not be removed,
            // this delete fails silently and bytesToFile reports it.
            fileToDelete.delete();
        }
        else
        {
            fileToDelete.delete();
        }
    }

    /**
     * Returns a string dump of a stack trace, using a preceding header message.
     *
     * @param exception Throwable
     * @param message String
     * @return String
     */
    private static String printStackTrace(Throwable exception, String message)
    {
        // The buffer starts with the caller's header so that the trace follows it directly.
        StringBuffer buffer = new StringBuffer(message);

        buffer.append(NEWLINE);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Autoflush makes the println calls inside printStackTrace push their text into the byte
        // stream before it is read.
        PrintWriter writer = new PrintWriter(out, true);

        exception.printStackTrace(writer);

        // The captured trace bytes are copied out before the stream is closed.
        byte[] data = out.toByteArray();

        try
        {
            // Closing a ByteArrayOutputStream has no effect on its data, so the exception handler
            // below only satisfies the declared IOException.
            out.close();
        }
        catch (IOException io)
        {
            // ignore
        }

        // The bytes are decoded with the platform default charset, the same one the PrintWriter
        // used when encoding them.
        buffer.append(new String(data));

        return buffer.toString();
    }

}
