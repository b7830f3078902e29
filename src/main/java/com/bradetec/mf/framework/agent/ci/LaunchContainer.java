package com.bradetec.mf.framework.agent.ci;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.ILogger;
import com.bradetec.mf.framework.agent.ContainerUtil;
import com.bradetec.mf.framework.agent.cache.ConfigCacheFactory;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.directory.LocalDirectoryServiceProxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Starts a container in the current directory, its working directory (as made by ContainerSetup).
 * <p>
 * It reads container.ini (encrypted when -Dbradetec.mf.password gives the encrypted password
 * that set_encryption_pwd writes), sets its SystemProperty.* entries as system properties, leaves
 * the cache password for the container in the cache directory, and creates the container
 * (ContainerImpl) in a class loader over the launcher's class path. The container runs on its own
 * threads and ends the process with its exit code; when it cannot be created the launcher exits
 * with the container's exit code, or 1.
 * <p>
 * Usage: LaunchContainer [cache directory] (default: "cache" in the working directory).
 */
public final class LaunchContainer
{
    public static final String CONTAINER_CLASS = "com.bradetec.mf.framework.agent.ContainerImpl";
    public static final String EXIT_CODE_CLASS = "com.bradetec.mf.framework.agent.ContainerExitCode";
    private static final String CLASS_LOADER_FACTORY_CLASS = "com.bradetec.mf.framework.agent.ClassLoaderFactory";
    public static final String INI_FILE = "container.ini";
    public static final String DS_BOOT_FILE = "ds.xml";
    private static final String DOMAIN_CONFIG_ID = "/domain/domain";
    private static final String SYSTEM_PROPERTY_PREFIX = "SystemProperty.";

    private LaunchContainer()
    {
    }

    public static void main(String[] args)
    {
        // Stays 1 unless launch returns, so any exception before that exits with 1.
        int exitCode = 1;
        try
        {
            File workingDir = new File(System.getProperty("user.dir"));
            // A relative argument resolves against the working directory.
            File cacheDir = new File(args.length > 0 ? args[0] : new File(workingDir, "cache").getPath());
            // A null property means container.ini is read as plain text.
            Properties ini = readINI(new File(workingDir, INI_FILE), System.getProperty("bradetec.mf.password"));
            exitCode = launch(ini, cacheDir, classPathURLs());
            if (exitCode == 0)
            {
                // The container runs on its own (daemon) threads and ends the process itself, with
                // its exit code, when it shuts down; this thread keeps the process up till then.
                Object forever = new Object();
                synchronized (forever)
                {
                    // The loop guards against spurious wakeups; nothing ever notifies this object.
                    while (true)
                        forever.wait();
                }
            }
        }
        catch (Throwable t)
        {
            System.err.println(ContainerUtil.createLogMessage(null, null, "Container launch failed: " + t, 1));
        }
        // Reached only when launch failed or returned a nonzero code.
        System.exit(exitCode);
    }

    /**
     * Reads container.ini; with an encrypted password (the value set_encryption_pwd gives
     * -Dbradetec.mf.password) the file is decrypted first.
     */
    public static Properties readINI(File iniFile, String encryptedPassword) throws Exception
    {
        if (!iniFile.exists())
            throw new IOException(iniFile.getAbsolutePath() + " does not exist; set the container up with ContainerSetup first");
        if (encryptedPassword == null)
            return ContainerUtil.readProperties(new FileInputStream(iniFile));
        // The whole file is decrypted in memory before it is parsed.
        byte[] clear = ContainerUtil.decryptBytes(Files.readAllBytes(iniFile.toPath()), encryptedPassword);
        return ContainerUtil.readProperties(new ByteArrayInputStream(clear));
    }

    /**
     * Creates the container from the ini settings.
     * @return 0 when the container was created (it then runs until it shuts down), else the
     *         container's exit code or 1
     */
    public static int launch(Properties ini, File cacheDir, URL[] classPath) throws Exception
    {
        String containerPath = ini.getProperty("CONTAINER_PATH");
        if (containerPath == null)
            throw new IOException("CONTAINER_PATH is missing from " + INI_FILE);
        // Keeps the last path segment, e.g. "/Containers/ctr1" gives "ctr1". A path without '/' is
        // taken whole, because lastIndexOf gives -1.
        String containerName = containerPath.substring(containerPath.lastIndexOf('/') + 1);

        for (Enumeration keys = ini.keys(); keys.hasMoreElements(); )
        {
            String key = (String)keys.nextElement();
            // The prefix match ignores case, so "systemproperty.foo" also sets "foo". The property
            // name keeps the case it has in the file.
            if (key.regionMatches(true, 0, SYSTEM_PROPERTY_PREFIX, 0, SYSTEM_PROPERTY_PREFIX.length()))
                System.setProperty(key.substring(SYSTEM_PROPERTY_PREFIX.length()), ini.getProperty(key));
        }

        // The containers of a launcher install are the directories beside this one.
        File workingDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        // An explicit -D value wins. A working directory at the file system root has no parent, so
        // nothing is set.
        if (System.getProperty("bradetec.mf.containers_directory") == null && workingDir.getParentFile() != null)
            System.setProperty("bradetec.mf.containers_directory", workingDir.getParent());

        // Made before the seed and cacheExists checks, which look inside this directory.
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            throw new IOException("Failed to create the cache directory " + cacheDir.getAbsolutePath());
        // Seeding from ds.xml is tried first. The boot element is written only when that did not
        // happen and no cache exists, so a restart skips both.
        if (!seedCacheFromDSBoot(new File(workingDir, DS_BOOT_FILE), cacheDir, containerPath, ini.getProperty("CACHE_PASSWORD"),
                                 System.getProperty("bradetec.mf.password")) && !ConfigCacheFactory.cacheExists(cacheDir.getAbsolutePath()))
        {
            // A new container of a running domain: the container fills its cache over the central
            // connection of its boot configuration, then exits 14 for launchcontainer.sh to start it
            // again from that cache.
            IDirElement boot = ElementFactory.createElement(containerPath, "MF_CONTAINER", "105");
            boot.getAttributes().setStringAttribute("DOMAIN_NAME", ini.getProperty("DOMAIN_NAME"));
            boot.getAttributes().setStringAttribute("CONTAINER_NAME", containerName);
            boot.getAttributes().setStringAttribute("ARCHIVE_SEARCH_PATH", "sonicfs:///Archives");
            boot.getAttributes().setStringAttribute("CLASSNAME", "com.bradetec.mf.framework.agent.Agent");
            boot.getAttributes().createAttributeSet("CACHE");
            IAttributeSet connection = boot.getAttributes().createAttributeSet("CENTRAL_CONNECTION");
            for (Enumeration keys = ini.keys(); keys.hasMoreElements(); )
            {
                String key = (String)keys.nextElement();
                // Both prefixes feed one attribute set, named by the text after the first dot.
                // "CentralConnection.url" and "connection.url" therefore collide, and the one
                // enumerated last wins; Properties gives no order.
                if (key.startsWith("CentralConnection.") || key.startsWith("connection."))
                    connection.setStringAttribute(key.substring(key.indexOf('.') + 1), ini.getProperty(key));
            }
            // Size 0 means no limit. The same CACHE_PASSWORD is stored for the container below, so
            // the container can open this cache.
            IConfigCache cache = ConfigCacheFactory.createCache(cacheDir.getAbsolutePath(), ini.getProperty("CACHE_PASSWORD"), 0);
            cache.setElement(boot);
            // Closed here so the container can open the directory itself.
            cache.close();
            System.setProperty("bradetec.mf.generateCacheFromConnection", "true");
        }
        // delete() is true only when the marker existed, so the marker is used up and the flag is
        // set once for it.
        if (new File(workingDir, "configure_from_cache").delete())
            System.setProperty("bradetec.mf.configureFromCache", "true");
        // Stored after seeding so it matches the password the cache was made with. It is removed
        // again if the start fails.
        ContainerUtil.storeCachePassword(cacheDir, ini.getProperty("CACHE_PASSWORD"));

        // The container requires a URLClassLoader as its default class loader; its classes and
        // the exit code holder come from that loader, hence the reflective construction.
        // Its parent, the parent of the component loaders too (a URLClassLoader, as the container
        // and the directory service take it), adds no classes of its own.
        ClassLoader parent = new URLClassLoader(new URL[0], ClassLoader.getPlatformClassLoader());
        URLClassLoader loader = new URLClassLoader(classPath, parent);
        // Code that loads through the context class loader then finds the container's classes.
        Thread.currentThread().setContextClassLoader(loader);
        // The program is one class path here, the core's and the components' (the broker's)
        // alike: it is the global loader, which component loaders consult first.
        loader.loadClass(CLASS_LOADER_FACTORY_CLASS).getMethod("setGlobalLoader", new Class[] { URLClassLoader.class })
            .invoke(null, new Object[] { loader });
        // Created before the container so its exit code can still be read when the constructor
        // throws.
        Object exitCodeHolder = loader.loadClass(EXIT_CODE_CLASS).getConstructor().newInstance();
        Class containerClass;
        try
        {
            containerClass = loader.loadClass(CONTAINER_CLASS);
        }
        catch (ClassNotFoundException e)
        {
            // The message names the missing class.
            throw new ClassNotFoundException("The container classes are not on the class path: " + CONTAINER_CLASS);
        }
        Constructor constructor = containerClass.getConstructor(new Class[] { ClassLoader.class, String.class, String.class, String.class, Long.class, Object.class });
        try
        {
            // A normal return means the container started; from here it runs on its own threads.
            constructor.newInstance(new Object[] { loader, cacheDir.getAbsolutePath(), containerName, containerPath, new Long(0), exitCodeHolder });
            return 0;
        }
        catch (InvocationTargetException e)
        {
            System.err.println(ContainerUtil.createLogMessage(null, null, ContainerUtil.printStackTrace(e.getCause(), "The container failed to start:"), 1));
            ContainerUtil.retrieveCachePassword(cacheDir, true); // no password left behind
            Method getExitCode = exitCodeHolder.getClass().getMethod("getExitCode");
            int code = ((Integer)getExitCode.invoke(exitCodeHolder)).intValue();
            // 0 would mean success to main, so a failed start that left the code at 0 returns 1.
            return code == 0 ? 1 : code;
        }
    }

    /**
     * The first start of a container that hosts the directory service: when no cache was made
     * yet, the cache is filled with the container's configuration from the directory service
     * that the boot file (ds.xml, encrypted like container.ini when a password is given) names,
     * opened here and closed again before the container opens it.
     * @return true when the cache was filled
     */
    public static boolean seedCacheFromDSBoot(File dsBootFile, File cacheDir, String containerConfigID, String cachePassword,
                                              String encryptedPassword) throws Exception
    {
        // Runs only on a first start: without ds.xml, or with an existing cache, there is nothing
        // to seed.
        if (!dsBootFile.isFile() || ConfigCacheFactory.cacheExists(cacheDir.getAbsolutePath()))
            return false;
        byte[] bytes = Files.readAllBytes(dsBootFile.toPath());
        if (encryptedPassword != null)
            bytes = ContainerUtil.decryptBytes(bytes, encryptedPassword);
        // The bytes are decoded with the platform default charset.
        LocalDirectoryServiceProxy ds = new LocalDirectoryServiceProxy(new String(bytes));
        try
        {
            // No connector, snapshot name or connection is passed. The cache directory is split
            // into parent and name, and messages go to standard output.
            prepareCacheForActivatedContainer(null, ds, new ILogger()
            {
                public void logMessage(String message, int severityLevel)
                {
                    System.out.println(ContainerUtil.createLogMessage(null, null, message, severityLevel));
                }

                public void logMessage(String message, Throwable exception, int severityLevel)
                {
                    logMessage(ContainerUtil.appendThrowableToMessage(message, exception), severityLevel);
                }
            }, ds.getDomain(), cacheDir.getParent(), containerConfigID, cacheDir.getName(), null, cachePassword, null);
        }
        finally
        {
            // Closed even when seeding throws; the exception then propagates to launch and main.
            ds.close();
        }
        return true;
    }

    /**
     * Makes the config cache of a container that is activated on request: the cache directory
     * &lt;cachePath&gt;/&lt;cacheDirName&gt; is filled, from the directory service hosted here, with the
     * container's config element and the elements of its components, and its password is left
     * for the container as at launch.
     * @param connector the requesting container's management connector (the cache is made from
     *        the local directory service; the connector is not needed for that)
     * @param connection the activated container's connection settings (unused by the cache)
     * @return the config IDs stored in the cache, the container's first (with the domain's)
     */
    public static ArrayList prepareCacheForActivatedContainer(Object connector, IDirectoryAdminService localDS, ILogger logger, String domain,
        String cachePath, String cacheID, String cacheDirName, String snapshotName, String snapshotPwd, HashMap connection) throws Exception
    {
        // Elements are read from the local directory service only, so a container without one
        // cannot prepare a cache.
        if (localDS == null)
            throw new IllegalStateException("A container's cache is prepared by a container that hosts the directory service");
        IElement containerConfig = localDS.getElement(cacheID, false);
        if (containerConfig == null)
            throw new IOException("No container configuration " + cacheID + " in domain " + domain);
        File cacheDir = new File(cachePath, cacheDirName);
        if (!cacheDir.exists() && !cacheDir.mkdirs())
            throw new IOException("Failed to create the cache directory " + cacheDir.getAbsolutePath());
        ArrayList cached = new ArrayList();
        ArrayList elements = new ArrayList();
        elements.add(containerConfig);
        // cached parallels elements: the container's ID comes first, then the domain's when it
        // exists.
        cached.add(cacheID);
        IElement domainConfig = localDS.getElement(DOMAIN_CONFIG_ID, false);
        if (domainConfig != null)
        {
            elements.add(domainConfig);
            cached.add(DOMAIN_CONFIG_ID);
        }
        // Components are reached through their CONFIG_REF references; entries without one are
        // skipped.
        IAttributeSet components = (IAttributeSet)containerConfig.getAttributes().getAttribute("COMPONENTS");
        if (components != null)
        {
            for (Iterator it = components.getAttributes().values().iterator(); it.hasNext(); )
            {
                Object component = it.next();
                Object ref = component instanceof IAttributeSet ? ((IAttributeSet)component).getAttribute("CONFIG_REF") : null;
                if (!(ref instanceof Reference))
                    continue;
                IElement element = localDS.getElement(((Reference)ref).getElementName(), false);
                if (element != null)
                {
                    elements.add(element);
                    cached.add(element.getIdentity().getName());
                    // Elements the component references are added after the component itself.
                    addReferenced(localDS, element, elements, cached);
                }
            }
        }
        IConfigCache cache = ConfigCacheFactory.createCache(cacheDir.getAbsolutePath(), snapshotPwd, 0);
        try
        {
            // All elements go in one call, and the cache is closed even when that call throws.
            cache.setElements((IElement[])elements.toArray(new IElement[elements.size()]));
        }
        finally
        {
            cache.close();
        }
        // A password is stored only for an encrypted cache; a clear cache leaves none.
        if (snapshotPwd != null)
            ContainerUtil.storeCachePassword(cacheDir, snapshotPwd);
        logger.logMessage("Prepared the cache " + cacheDir.getAbsolutePath() + " of " + cacheID + " (" + cached.size() + " elements)", 3);
        return cached;
    }

    /**
     * Adds the elements that an element references (CONFIG_ELEMENT_REFERENCES), and theirs: a
     * directory service reads its replication connections, a backup its primary's, before any
     * directory service answers.
     */
    private static void addReferenced(IDirectoryAdminService localDS, IElement element, ArrayList elements, ArrayList cached) throws Exception
    {
        IAttributeSet refs = (IAttributeSet)element.getAttributes().getAttribute("CONFIG_ELEMENT_REFERENCES");
        // When there is no CONFIG_ELEMENT_REFERENCES set, the iterator is null and the loop does
        // not run.
        for (Iterator it = refs == null ? null : refs.getAttributes().values().iterator(); it != null && it.hasNext(); )
        {
            Object ref = it.next();
            IElement referenced = ref instanceof Reference ? localDS.getElement(((Reference)ref).getElementName(), false) : null;
            // Checking cached stops reference cycles: an element already listed is neither added
            // nor followed again.
            if (referenced != null && !cached.contains(referenced.getIdentity().getName()))
            {
                elements.add(referenced);
                cached.add(referenced.getIdentity().getName());
                addReferenced(localDS, referenced, elements, cached);
            }
        }
    }

    /** The launcher's own class path, as URLs. */
    static URL[] classPathURLs() throws IOException
    {
        ArrayList urls = new ArrayList();
        // Splits on the platform separator (':' or ';'). StringTokenizer skips empty entries.
        StringTokenizer tokens = new StringTokenizer(System.getProperty("java.class.path"), File.pathSeparator);
        while (tokens.hasMoreTokens())
            urls.add(new File(tokens.nextToken()).toURI().toURL());
        return (URL[])urls.toArray(new URL[urls.size()]);
    }
}
