/*
 * Gives migration code access to a directory service in one of two modes. Local mode opens the
 * on-disk storage through DirectoryServiceFactory, using a DS configuration element, and can first
 * copy that storage to a temporary folder. Remote mode connects to a running domain over a JMS
 * connector and talks to it through a proxy. Both modes set m_dsFileSystem and m_dsAdmin, which
 * callers read through getters, and closeDS uses m_connector to tell the modes apart. The
 * container shutdown, restart and startup-subscription methods call operations through
 * m_connector, and static helpers read a DS XML file into a string and import it as an element.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IContainerlessDS;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.jmx.client.DirectoryServiceProxy;
import com.bradetec.mf.jmx.client.JMSConnectorAddress;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class DirectoryService implements IMigrationProcess
{
    /**
     * In both modes this field and m_dsFileSystem are set to the same object: the local service or
     * the remote proxy.
     */
    IDirectoryAdminService m_dsAdmin = null;
    IDirectoryFileSystemService m_dsFileSystem = null;
    /**
     * Set only by openStorage, so it stays null in remote mode.
     */
    IDirectoryService m_ds = null;
    /**
     * Non-null only in remote mode; closeDS and pingContainer test it for null to choose their
     * path.
     */
    JMSConnectorClient m_connector = null;

    /**
     * Read once when the class loads; only the exact value "true" turns on the debug output.
     */
    static boolean DEBUG = System.getProperty("DebugAll.debug", "false").equals("true");

    /** Opens the storage described by the given DS element */
    public DirectoryService(IDirElement dsElement, String absParent, String absHostDir, boolean newPSE) throws Exception
    {
        openStorage(dsElement, absParent, absHostDir, newPSE);
    }

    /** Opens the storage described by the given ds xml file */
    public DirectoryService(String dsXmlFile) throws Exception
    {
        this(dsXmlFile, null, null, false);
    }

    /** Opens the storage described by the given ds xml file, with the option of copying the storage first */
    public DirectoryService(String dsXmlFile, boolean copyStorage) throws Exception
    {
        // Copies the domain folder into sonic.home/MigrationTemp/<domain> and opens that copy, so
        // the storage the XML points to is only read, never opened.
        if(copyStorage)
        {
            IDirElement dsElement = getDSElement(dsXmlFile);
            IAttributeSet dsAttributes = dsElement.getAttributes();
            String domainName  = (String) dsAttributes.getAttribute("DOMAIN_NAME");
            if (domainName == null || domainName.length() == 0) domainName = "Domain1";
            String directory = null;;
            String dirFromDsXml = (String) dsAttributes.getAttribute("HOST_DIRECTORY");
            // absParent and absHostDir are null here, so directory is HOST_DIRECTORY unchanged, or
            // "." when that attribute is empty.
            directory = getDomainDirectory(dirFromDsXml, null, null);


            // now copy everything under the Domain1 directory to under sonic.home/MigrationTemp
            // but first make sure the original exists
            File copyFolderFrom = new File(directory, domainName);
            // Only a relative path that does not exist is retried against the XML file's folder.
            // For example, HOST_DIRECTORY "data", domain "Domain1" and an XML file in /cfg give
            // /cfg/data/Domain1. A missing absolute path is not retried here.
            if(!copyFolderFrom.exists() && !copyFolderFrom.isAbsolute())
            {
                // try getting the directory from the ds xml file (in case it was specified as a relative path)
                File dsXmlParentDir = new File(dsXmlFile).getParentFile();
                copyFolderFrom = new File(dsXmlParentDir, copyFolderFrom.getPath());
                if(!copyFolderFrom.exists())
                {
                    throw new Exception("Unable to find " + copyFolderFrom.getCanonicalPath() + " to copy it before opening it. Make sure the HOST_DIRECTORY attribute is set to an absolute file path on this host.");
                }
            }
            // When sonic.home is unset, sonicHome is null and File(null, "MigrationTemp") resolves
            // against the working directory.
            String sonicHome = System.getProperty("sonic.home");
            File copyTo = new File(sonicHome, "MigrationTemp");
            File copyFolderTo = new File(copyTo, domainName);
            // An earlier copy is removed first so files from a previous run do not mix with the
            // new copy.
            if(copyFolderTo.exists())
            {
                Utils.recursiveDeleteDirectory(copyFolderTo);
            }
            copyFolderTo.mkdirs();
            if(!copyFolderTo.exists())
            {
                throw new Exception("Unable to make directory " + copyFolderTo + " to copy the DS storage");
            }
            Utils.copyAll(copyFolderFrom, copyFolderTo);

            // MigrationTemp is passed as absHostDir, so getDomainDirectory returns it as is and
            // the factory opens the copied domain folder. newPSE is false, so a release "101"
            // element still selects FS_STORAGE.
            openStorage(dsElement, null, copyTo.getCanonicalPath(), false);
        }
        else
        {
            openStorage(getDSElement(dsXmlFile), null, null, false);
        }
    }

    /** Opens the storage described by the given ds xml file */
    public DirectoryService(String dsXmlFile, String absParent, String absHostDir, boolean newPSE) throws Exception
    {
        openStorage(getDSElement(dsXmlFile), absParent, absHostDir, newPSE);
    }

    /** Connects remotely to a running Directory Service. */
    public DirectoryService(String url, String username, String password, String domain, String mnode, int rt) throws Exception
    {
        // rt is in seconds and is multiplied by 1000 for the request timeout, so 60 gives 60000
        // ms. The connect call itself waits up to 40000 ms, and the password goes into the
        // environment only when it is non-null.
        if(DEBUG) System.out.println("DirectoryService constructor for remote connection to URLs " + url);

        m_connector = new JMSConnectorClient();
        Hashtable env = new Hashtable();
        env.put("ConnectionURLs", url);
        env.put("DefaultUser", username);
        if(password != null)
        {
            env.put("DefaultPassword", password);
        }
        m_connector.setRequestTimeout(rt * 1000);
        JMSConnectorAddress address = new JMSConnectorAddress(env);

        if(DEBUG) System.out.println("DirectoryService constructor, mnode == " + mnode);

        if(mnode != null)
        {
            address.setManagementNode(mnode);
        }

        String connectString = m_connector.connect(address, 40000L);

        if(DEBUG) System.out.println("DirectoryService constructor, connect result == " + connectString);

        // The target MBean name is built from the domain, e.g. "Domain1" gives "Domain1.DIRECTORY
        // SERVICE:ID=DIRECTORY SERVICE".
        String dsName = domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE";
        DirectoryServiceProxy proxy = new DirectoryServiceProxy(m_connector, new ObjectName(dsName) );
        m_dsFileSystem = proxy;

        if(DEBUG) System.out.println("DirectoryService constructor, testing domain name with m_dsFileSystem.getDirectoryServiceVersion");

        // The version call is a probe: a wrong domain name points at an object nobody answers for,
        // which shows up as a ProxyRuntimeException whose cause is InvokeTimeoutException. The
        // connector is disconnected before either exception is thrown, and m_dsAdmin is set only
        // after the probe succeeds.
        try
        {
            m_dsFileSystem.getDirectoryServiceVersion();
        }
        catch(ProxyRuntimeException proxyE)
        {
            m_connector.disconnect();
            Throwable cause = proxyE.getCause();
            if(cause instanceof InvokeTimeoutException)
            {
                MigrationException migrationE = new MigrationException("The Directory Service could not be reached. Check that you have used the correct domain name.");
                migrationE.initCause(proxyE);
                throw migrationE;
            }
            else
            {
                throw proxyE;
            }
        }


        m_dsAdmin = proxy;
        if(DEBUG) System.out.println("Finished with remote connection");

    }

    /** Connects remotely to a running Directory Service, with a 60 second request timeout. */
    public DirectoryService(String url, String username, String password, String domain, String mnode) throws Exception
    {
        this(url, username, password, domain, mnode, 60);
    }

    /** Connects remotely to a running Directory Service, with no management node. */
    public DirectoryService(String url, String username, String password, String domain) throws Exception
    {
        this(url, username, password, domain, null);
    }

    /**
     * Builds the factory environment from the element: storage type, host directory, and the
     * FILE_SYSTEM_STORAGE password when it is non-empty. The service is then created for
     * DOMAIN_NAME, or "Domain1" when that is empty.
     */
    private void openStorage(IDirElement dsElement, String absParent, String absHostDir, boolean newPSE) throws Exception
    {

        String storageType = "PSE_STORAGE";
        IAttributeSet dsAttributes = dsElement.getAttributes();
        if(DEBUG) System.out.println("upgrade.DirectoryService constructor for DS Element " + dsElement.getIdentity().getName() + " absParent = " + absParent + ", absHostDir = " + absHostDir + ", working directory == " + new File(".").getCanonicalPath());
        String domainName  = (String) dsAttributes.getAttribute("DOMAIN_NAME");
        if (domainName == null || domainName.length() == 0) domainName = "Domain1";

        String directory = null;;
        String dirFromDsXml = (String) dsAttributes.getAttribute("HOST_DIRECTORY");
        directory = getDomainDirectory(dirFromDsXml, absParent, absHostDir);

        // The type switches only for release "101" with newPSE false. For example, ("101", false)
        // gives FS_STORAGE, while ("101", true) and any other release keep PSE_STORAGE.
        if(newPSE == false && dsElement.getIdentity().getReleaseVersion().equals("101"))
        {
            storageType = "FS_STORAGE";
        }

        // FILE_SYSTEM_STORAGE is required and must be a nested attribute set; otherwise an
        // MFRuntimeException stops the open before the factory is built.
        Object tmp = dsAttributes.getAttribute("FILE_SYSTEM_STORAGE");
        if (tmp == null)
                throw new MFRuntimeException("Bad Directory Service Configuration - must contain FILE_SYSTEM_STORAGE.");
        if (!(tmp instanceof IAttributeSet))
                throw new MFRuntimeException("Bad Directory Service Configuration - FILE_SYSTEM_STORAGE must be an attribute set.");
        String password  = (String) ((IAttributeSet)tmp).getAttribute("PASSWORD");

        Hashtable directoryEnv = new Hashtable();
        directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", storageType);

        if(DEBUG) System.out.println("DirectoryService constructor connecting to storage in " + directory);

        directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", directory);
        if (password != null && password.length() != 0) directoryEnv.put("PASSWORD", password);

        DirectoryServiceFactory factory = new DirectoryServiceFactory(directoryEnv);
        m_ds = factory.createDirectoryService(domainName);

        // The one local service serves both as the file-system and the admin interface.
        m_dsFileSystem = m_ds;
        m_dsAdmin = m_ds;

        if(DEBUG) System.out.println("upgrade.DirectoryService constructor end");
    }

    public IDirectoryFileSystemService getFileSystemService()
    {
        return m_dsFileSystem;
    }

    public IDirectoryAdminService getAdminService()
    {
        return m_dsAdmin;
    }

    public IDirectoryService getDirectoryService()
    {
        return m_ds;
    }

    /**
     * In remote mode it disconnects and nulls m_connector, so later pingContainer calls return
     * false at once. In local mode it casts the admin service to IContainerlessDS and closes the
     * storage.
     */
    public void closeDS() throws Exception
    {
        // TODO should only do this if open
        if(m_connector != null)
        {
            System.out.println("DirectoryService closing the connector");
            m_connector.disconnect();
            m_connector = null;
        }
        else ((IContainerlessDS)m_dsAdmin).close();
    }

    /**
     * absHostDir, when given, wins outright. Otherwise an empty or null host_directory becomes
     * ".". A relative path with absParent keeps only its last name: "a/b" under "/x" gives the
     * canonical "/x/b". An absolute path, or any path without absParent, is returned unchanged.
     */
    public static String getDomainDirectory(String host_directory, String absParent, String absHostDir) throws Exception
    {
        if(absHostDir!= null) return absHostDir;
        if(host_directory == null || host_directory.length() == 0)  host_directory = ".";
        File hostDirFile = new File(host_directory);
        if(hostDirFile.isAbsolute() == false && absParent != null)
        {
            return new File(absParent, hostDirFile.getName()).getCanonicalPath();
        }
        return host_directory;
    }

    /**
     * Imports only the MF_DIRECTORY_SERVICE type, unlike the helpers below, which also try
     * MF_BACKUP_DIRECTORY_SERVICE.
     */
    static IDirElement getDSElement(String dsXml) throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXml);
        return ElementFactory.importElementFromXML(xmlString, null, "MF_DIRECTORY_SERVICE");
    }

    /**
     * Returns the release version of the primary or backup DS element in the file.
     */
    static String getDSVersion(String dsXml) throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXml);
        IDirElement dsConfig = ElementFactory.importElementFromXML(xmlString, null, "MF_DIRECTORY_SERVICE");

        // might be a backup directory service
        if (dsConfig == null)
            dsConfig = ElementFactory.importElementFromXML(xmlString, null, "MF_BACKUP_DIRECTORY_SERVICE");

        return dsConfig.getIdentity().getReleaseVersion();
    }

    /**
     * Returns the raw HOST_DIRECTORY attribute, not resolved through getDomainDirectory.
     */
    static String getHostDirectory(String dsXml) throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXml);
        IDirElement dsConfig = ElementFactory.importElementFromXML(xmlString, null, "MF_DIRECTORY_SERVICE");

        // might be a backup directory service
        if (dsConfig == null)
            dsConfig = ElementFactory.importElementFromXML(xmlString, null, "MF_BACKUP_DIRECTORY_SERVICE");


        IAttributeSet topSet = dsConfig.getAttributes();
        return (String) topSet.getAttribute("HOST_DIRECTORY");

    }

    /** Shuts down the container specified by containerObjectName and pings it, for up to three minutes,
     * to ensure that the container has fully shut down. Returns whether the container has shut down.
     */
    public boolean shutdownContainer(String containerObjectName, long howLong) throws Exception
    {
        if(DEBUG) System.out.println("DirectoryService.shutdownContainer Invoking shutdown for " + containerObjectName);

        // The shutdown operation is invoked, then the container is pinged every 5 s until it stops
        // answering. The loop bound 60 * 3000 is 180000 ms, which is three minutes.
        ObjectName containerObject = new ObjectName(containerObjectName);
        m_connector.invoke(containerObject, "shutdown", new Object[] {}, new String[] {});
        long originalTime = System.currentTimeMillis();
        boolean shutdown = !pingContainer(containerObjectName);
        long counter = System.currentTimeMillis() - originalTime;

        while(shutdown == false && counter < (60 * 3000))
        {
            if(DEBUG) System.out.println("DirectoryService.shutdownContainer Waiting for the container to completely shutdown");

            Thread.sleep(5000);
            shutdown = !pingContainer(containerObjectName);
            counter = System.currentTimeMillis() - originalTime;
        }
        // When the shut-down object is the directory service itself, closeDS also drops this
        // object's connector.
        if(shutdown)
        {
            if(containerObjectName.indexOf("DIRECTORY SERVICE") > -1) closeDS();
            return true;
        }
        return false;
    }

    public void restartContainer(String containerObjectName, String AMObjectName) throws Exception
    {
        if(DEBUG) System.out.println("Invoking restart for " + containerObjectName);

        ObjectName containerObject = new ObjectName(containerObjectName);

        // The listener is registered before restart is invoked, so a startup notification that
        // arrives quickly is still seen.
        StartupListener listener = subscribeToStartup(containerObjectName, AMObjectName);

        m_connector.invoke(containerObject, "restart", new Object[] {}, new String[] {});

        // Polls every 3 s with no time limit; it returns only after the listener has matched a
        // startup notification.
        while(listener.isStarted() == false)
        {
            if(DEBUG) System.out.println("restartContainer waiting for notification .....");
            Thread.sleep(3000);
        }

    }

    /**
     * Returns true only when the ping operation echoes back the exact string sent. A different
     * reply, any exception, or a missing connector all give false.
     */
    public boolean pingContainer(String containerObjectName) throws Exception
    {
        System.out.println("Pinging container " +containerObjectName + "...");

        if(m_connector == null)
        {
            System.out.println("Pinging container " +containerObjectName + "...done, because the DM is not running");
            return false;
        }

        String pingString = "Are you there";
        ObjectName containerObject = new ObjectName(containerObjectName);
        try
        {
            String result = (String) m_connector.invoke(containerObject, "ping", new Object[] {pingString}, new String[] {String.class.getCanonicalName()});

            if(result.equals(pingString))
            {
                System.out.println("Pinging container " +containerObjectName + "...done; container is running");
                return true;
            }
        }
        catch(Exception e)
        {
            // assume exception means not running
            System.out.println("Pinging container " +containerObjectName + "...done; container is not running");
            return false;
        }

        System.out.println("Pinging container " +containerObjectName + "...done; container is not running");
        return false;
    }


    public static IAttributeSet getDSAttributes(String dsXmlFileName) throws Exception
    {
        String xmlString = getXMLStringFromFile(dsXmlFileName);
        IDirElement dsConfig = ElementFactory.importElementFromXML(xmlString, null, "MF_DIRECTORY_SERVICE");

        // might be a backup directory service
        if (dsConfig == null)
            dsConfig = ElementFactory.importElementFromXML(xmlString, null, "MF_BACKUP_DIRECTORY_SERVICE");

        return dsConfig.getAttributes();
    }

    /**
     * The buffer is sized from available() and filled by a single read, then decoded with the
     * platform default charset.
     */
    public static String getXMLStringFromFile(String xmlFile) throws Exception
    {
        FileInputStream fis = new FileInputStream(xmlFile);
        byte[] bytes = new byte[fis.available()];
        fis.read(bytes);

        fis.close();

        return new String(bytes);
    }

    /** Adds a notification listener, for notifications of system.state.Startup, for when the Container specified by containerOName
     * has started up. Returns the StartupListener created.
     */
    public StartupListener subscribeToStartup(String containerOName, String AMObjectName) throws Exception
    {
        // The filter passes only system.state.Startup, and the listener is registered on the
        // AMObjectName object, not on the container.
        NotificationFilterSupport filter = new NotificationFilterSupport();
        filter.enableType("system.state.Startup");
        ObjectName name = new ObjectName(AMObjectName);
        StartupListener listener = new StartupListener(containerOName);
        m_connector.addNotificationListener(name, listener, filter, "");
        if(DEBUG) System.out.println("subscribeToSTartup added notification listener on object " + name.getCanonicalName());
        return listener;
    }

   /**
    * Records whether a startup notification has named the watched container; m_started is set once
    * and never reset.
    */
   private static final class StartupListener implements NotificationListener
   {
        private String m_containerName;
        private boolean m_started = false;

        public StartupListener(String containerOName)
        {
            if(DEBUG) System.out.println("StartupListener will be looking for container " + containerOName+ " in the notification");
            m_containerName = containerOName;
        }

        public void handleNotification (Notification notification, Object handback)
        {
            if(DEBUG) System.out.println("StartupListener.handleNotification called");

            if (notification.getType().equals ("system.state.Startup"))
            {
                if(DEBUG) System.out.println("StartupListener.handleNotification got system.state.Startup");

                // The cast assumes startup notifications from this connector implement
                // INotification, which carries the "Container" attribute.
                INotification inotification = (INotification)notification;

                String containerName = (String)inotification.getAttributes().get("Container");
                if(DEBUG) System.out.println("StartupListener.handleNotification containerName == " + containerName + " will compare to " + m_containerName);
                // The match is a prefix test: the watched name must start with the notification's
                // Container value, so "D.c" matches a watched name "D.c:ID=x".
                if(m_containerName.startsWith(containerName))
                {
                    m_started = true;
                }
            }
        }

        public boolean isStarted()
        {
            return m_started;
        }
    }
}
