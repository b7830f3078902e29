package com.bradetec.mx.config;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.DirectoryServiceFactory;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mx.config.impl.AttributeMapImpl;
import com.bradetec.mx.config.impl.ConfigBeanDocument;
import com.bradetec.mx.config.impl.ConfigReference;
import com.bradetec.mx.config.impl.ConfigServer;
import com.bradetec.mx.config.impl.ConfigTypeDocument;
import com.bradetec.mx.config.impl.ConfigTypeImpl;
import com.bradetec.mx.config.impl.InitialValuesImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Connects a config server to a domain's directory service and offers the operations of the
 * config tools on it: importing and exporting beans and types, deleting them, listing, seeding
 * and dumping the directory, and handling files kept in it.
 * <p>
 * connect() reaches the directory service of a running domain through its management broker,
 * or, given the path of a directory service's ds.xml, opens that directory service in this
 * process through DirectoryServiceFactory. The management connector (another part of the
 * program) is looked up by class name, as is the file-system view of the directory.
 */
public class ConfigServerUtility
{
    /**
     * Class names loaded at runtime by Class.forName, so this class compiles without the
     * management client.
     */
    private static final String CONNECTOR_ADDRESS = "com.bradetec.mf.jmx.client.JMSConnectorAddress";
    private static final String CONNECTOR_CLIENT = "com.bradetec.mf.jmx.client.JMSConnectorClient";
    private static final String DS_PROXY = "com.bradetec.mf.jmx.client.DirectoryServiceProxy";
    private static final String FILE_SYSTEM = "com.bradetec.mx.config.util.SonicFSFileSystem";

    protected IDirectoryFileSystemService m_ds;
    protected IConfigServer m_configServer;
    protected String m_domain;
    protected String m_user;
    private Object m_connector;
    private IDirectoryService m_offlineDS;
    /**
     * Milliseconds. The default is 30 seconds.
     */
    private long m_requestTimeout = 30000;
    private final List m_importedBeans = new ArrayList();

    public ConfigServerUtility()
    {
    }

    /** Timeout of requests to the domain, in seconds. */
    public void setRequestTimeout(int seconds)
    {
        // The multiplication is in long, so large second counts do not overflow. For example, 30
        // gives 30000.
        m_requestTimeout = seconds * 1000L;
    }

    /**
     * Connects to a domain.
     * @param url the management broker's URL(s), or the path of a directory service's ds.xml
     */
    public void connect(String domain, String url, String user, String password, boolean writeable)
        throws ConfigServiceException
    {
        // One connection per instance; call disconnect() before connecting again.
        if (m_configServer != null)
            throw new ConfigServiceException("csu-already-connected", new Object[] { m_domain });
        m_domain = (domain == null) ? "Domain1" : domain;
        m_user = user;
        IDirectoryFileSystemService ds;
        try
        {
            // Any URL ending in ".xml", in any case, selects the in-process directory service, and
            // that file must exist.
            if (url != null && url.toLowerCase().endsWith(".xml"))
            {
                if (!new File(url).isFile())
                    throw new ConfigServiceException("csu-ds-xml-not-found", new Object[] { url });
                m_offlineDS = openOffline(url);
                ds = m_offlineDS;
            }
            else
            {
                Hashtable env = new Hashtable();
                // Hashtable rejects null values, so a null url fails here and is reported as
                // cs-connect-failed.
                env.put("ConnectionURLs", url);
                // A null user or password is left out, for the same reason.
                if (user != null)
                    env.put("DefaultUser", user);
                if (password != null)
                    env.put("DefaultPassword", password);
                Class addressClass = Class.forName(CONNECTOR_ADDRESS);
                Object address = addressClass.getConstructor(new Class[] { Hashtable.class }).newInstance(new Object[] { env });
                m_connector = Class.forName(CONNECTOR_CLIENT).getConstructor(new Class[0]).newInstance(new Object[0]);
                // The request timeout is passed in milliseconds.
                call(m_connector, "connect", new Class[] { addressClass, long.class }, new Object[] { address, Long.valueOf(m_requestTimeout) });
                Object name = new javax.management.ObjectName(m_domain + ".DIRECTORY SERVICE:ID=DIRECTORY SERVICE");
                Class proxyClass = Class.forName(DS_PROXY);
                // Matched by the arguments' runtime types, since the proxy's constructor signature
                // is not known at compile time.
                ds = (IDirectoryFileSystemService) newInstance(proxyClass, new Object[] { m_connector, name });
            }
        }
        catch (ConfigServiceException e)
        {
            // Releases whatever was opened before the failure.
            closeConnections();
            throw e;
        }
        catch (Exception e)
        {
            closeConnections();
            // Reports the exception thrown inside the reflective call rather than its wrapper.
            throw new ConfigServiceException("cs-connect-failed", new Object[] { url }, unwrap(e));
        }
        // Outside the try, because the two-argument connect releases the connections itself on
        // failure.
        connect(ds, writeable);
        // For a directory service opened from ds.xml, the domain becomes the one that service
        // reports.
        if (ds instanceof IDirectoryAdminService && m_offlineDS != null)
            m_domain = ((IDirectoryAdminService) ds).getDomain();
    }

    /** Connects to a directory service this process already holds. */
    public void connect(IDirectoryFileSystemService ds, boolean writeable) throws ConfigServiceException
    {
        m_ds = ds;
        try
        {
            m_configServer = createConfigServer(ds, writeable);
        }
        catch (ConfigServiceException e)
        {
            // Cleared so that fs() and admin() report "not connected" afterwards.
            m_ds = null;
            closeConnections();
            throw e;
        }
        // Only reached with a null domain when this overload is called directly.
        if (m_domain == null && ds instanceof IDirectoryAdminService)
            m_domain = ((IDirectoryAdminService) ds).getDomain();
    }

    protected IConfigServer createConfigServer(IDirectoryFileSystemService ds, boolean writeable)
        throws ConfigServiceException
    {
        return ConfigServerFactory.connectConfigServer(ds, writeable, true);
    }

    /**
     * Opens, in this process, the directory service whose boot configuration (its
     * MF_DIRECTORY_SERVICE element, as exportDSBootFileString writes it) is in dsXml: the storage
     * of DOMAIN_NAME (default Domain1) under HOST_DIRECTORY (default the working directory),
     * FS_STORAGE for a release 101 configuration, PSE_STORAGE otherwise, with the PASSWORD of
     * FILE_SYSTEM_STORAGE if one is set. TOOL_ATTRIBUTES is defined as a folder and element meta
     * attribute if it is not yet.
     */
    private static IDirectoryService openOffline(String dsXml) throws Exception
    {
        // Read in the platform's default charset.
        String xml = new String(Files.readAllBytes(new File(dsXml).toPath()));
        IDirElement dsElement = ElementFactory.importElementFromXML(xml, null, "MF_DIRECTORY_SERVICE");
        // A file without that element is reported like a missing file.
        if (dsElement == null)
            throw new ConfigServiceException("csu-ds-xml-not-found", new Object[] { dsXml });
        IAttributeSet attrs = dsElement.getAttributes();
        String domain = (String) attrs.getAttribute("DOMAIN_NAME");
        String dir = (String) attrs.getAttribute("HOST_DIRECTORY");
        Hashtable env = new Hashtable();
        // The boot element's release version decides the storage kind: only "101" selects
        // FS_STORAGE.
        env.put("STORAGE_TYPE_ATTRIBUTE", "101".equals(dsElement.getIdentity().getReleaseVersion()) ? "FS_STORAGE" : "PSE_STORAGE");
        // A missing or empty HOST_DIRECTORY means the working directory.
        env.put("HOST_DIRECTORY_ATTRIBUTE", (dir == null || dir.length() == 0) ? "." : dir);
        Object storage = attrs.getAttribute("FILE_SYSTEM_STORAGE");
        // The password is read only when FILE_SYSTEM_STORAGE is a nested attribute set and the
        // password is non-empty.
        if (storage instanceof IAttributeSet)
        {
            String password = (String) ((IAttributeSet) storage).getAttribute("PASSWORD");
            if (password != null && password.length() != 0)
                env.put("PASSWORD", password);
        }
        IDirectoryService ds = new DirectoryServiceFactory(env).createDirectoryService((domain == null || domain.length() == 0) ? "Domain1" : domain);
        try
        {
            // the config server keeps the tools' meta attributes of folders and beans in TOOL_ATTRIBUTES
            ds.defineFolderMetaAttributes(new String[] { "TOOL_ATTRIBUTES" });
            ds.defineElementMetaAttributes(new String[] { "TOOL_ATTRIBUTES" });
        }
        catch (Exception e)
        {
            // Closed before rethrowing, so a failed open leaves no directory service open.
            ds.close();
            throw e;
        }
        return ds;
    }

    public void disconnect() throws ConfigServiceException
    {
        try
        {
            if (m_configServer != null)
                m_configServer.close();
        }
        finally
        {
            // Cleared even when close() throws, so a later connect() is accepted.
            m_configServer = null;
            m_ds = null;
            closeConnections();
        }
    }

    private void closeConnections()
    {
        try
        {
            if (m_connector != null)
                call(m_connector, "disconnect", new Class[0], new Object[0]);
            if (m_offlineDS != null)
                m_offlineDS.close();
        }
        catch (Exception e)
        {
            // closing is best effort
        }
        // Cleared even when closing failed.
        m_connector = null;
        m_offlineDS = null;
    }

    public String getDomain()
    {
        return m_domain;
    }

    public IConfigServer getConfigServer()
    {
        return m_configServer;
    }

    protected IConfigServer cs() throws ConfigServiceException
    {
        // Every operation on beans, types and folders fails this way before connect() or after
        // disconnect().
        if (m_configServer == null)
            throw new ConfigServiceException("csu-not-connected");
        return m_configServer;
    }

    /*-------------------------- beans ---------------------------*/

    /**
     * Imports the bean document in filename. A bean of that name must not exist unless
     * overwrite is set, in which case its contents are replaced.
     */
    public IConfigBean importBean(String filename, boolean overwrite) throws ConfigServiceException
    {
        IConfigServer cs = cs();
        ConfigBeanDocument.ConfigBeanIdentity id = ConfigBeanDocument.parseIdentity(filename);
        // Checked before any folder is created, so a refused import changes nothing.
        boolean exists = cs.pathExists(id.m_name);
        if (exists && !overwrite)
            throw new ConfigServiceException("csu-import-bean-exists", new Object[] { id.m_name });
        // For "/Beans/b" the folder is "/Beans". For "/b" it is empty and no folder is created.
        String folder = id.m_name.substring(0, id.m_name.lastIndexOf('/'));
        if (folder.length() > 0)
            cs.createPath(folder, true);
        IConfigBean bean = ConfigBeanDocument.parse(filename, cs, exists);
        HashMap meta = bean.getMetaAttributes();
        // Set after parsing, so the type and versions from the document's identity always win.
        meta.put("TYPE", id.m_typeName);
        meta.put("CONFIG_VERSION", id.m_version);
        if (id.m_productVersion != null)
            meta.put("PRODUCT_VERSION", id.m_productVersion);
        bean.setMetaAttributes(meta);
        cs.storeConfigElement(bean);
        // Recorded for repairDanglingBeanReferences. Only importBeanPath clears the list.
        m_importedBeans.add(bean.getName());
        return bean;
    }

    /** Imports every bean document (*.xml) under the directory fileRoot. */
    public void importBeanPath(String fileRoot, boolean overwrite) throws ConfigServiceException
    {
        File root = new File(fileRoot);
        if (!root.isDirectory())
            throw new ConfigServiceException("csu-import-beans-not-a-directory", new Object[] { fileRoot });
        // The repair then covers only the beans of this import.
        m_importedBeans.clear();
        List files = new ArrayList();
        collectFiles(root, files);
        for (Iterator i = files.iterator(); i.hasNext(); )
            importBean(((File) i.next()).getPath(), overwrite);
    }

    private static void collectFiles(File dir, List files)
    {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read; that directory is skipped.
        if (children == null)
            return;
        // Sorted so files are imported in the same order on every run.
        java.util.Arrays.sort(children);
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].isDirectory())
                collectFiles(children[i], files);
            else if (children[i].getName().toLowerCase().endsWith(".xml"))
                files.add(children[i]);
        }
    }

    /**
     * Removes, from the beans imported last, the references to beans that do not exist.
     * @return the number of references removed
     */
    public int repairDanglingBeanReferences() throws ConfigServiceException
    {
        IConfigServer cs = cs();
        int repaired = 0;
        for (Iterator i = m_importedBeans.iterator(); i.hasNext(); )
        {
            IConfigElement bean = cs.loadConfigElement((String) i.next());
            if (bean == null)
                continue;
            int n = repair(cs, bean, bean);
            if (n > 0)
            {
                cs.storeConfigElement(bean);
                repaired += n;
            }
        }
        return repaired;
    }

    private int repair(IConfigServer cs, IConfigElement bean, Object container) throws ConfigServiceException
    {
        int repaired = 0;
        if (container instanceof IAttributeMap)
        {
            IAttributeMap map = (IAttributeMap) container;
            // Iterates over a copy of the names, because attributes are removed while looping.
            for (Iterator i = new ArrayList(map.getAttributeNames()).iterator(); i.hasNext(); )
            {
                String key = (String) i.next();
                Object value = map.getAttribute(key);
                // In a map, only a null that was a reference is removed. In a list, every null
                // entry is removed.
                if (value == null && isReference(map, key))
                {
                    map.removeAttribute(key);
                    repaired++;
                }
                else if (value instanceof IAttributeMap && !(value instanceof IConfigElement) || value instanceof IAttributeList)
                    repaired += repair(cs, bean, value);
            }
        }
        else if (container instanceof IAttributeList)
        {
            IAttributeList list = (IAttributeList) container;
            // Goes backwards so that removing an entry does not shift the indices still to be
            // visited.
            for (int i = list.size() - 1; i >= 0; i--)
            {
                Object value = list.getAttribute(i);
                if (value == null)
                {
                    list.removeAttribute(i);
                    repaired++;
                }
                else if (value instanceof IAttributeMap && !(value instanceof IConfigElement) || value instanceof IAttributeList)
                    repaired += repair(cs, bean, value);
            }
        }
        return repaired;
    }

    /** True when the map holds a reference under key (which reads as null if its target is gone). */
    private static boolean isReference(IAttributeMap map, String key)
    {
        // _get returns the stored value, so a reference whose target is gone is still seen as a
        // ConfigReference.
        return map instanceof AttributeMapImpl && ((AttributeMapImpl) map)._get(key) instanceof ConfigReference;
    }

    /** Writes the bean document of the named bean to filename. */
    public void exportBean(String beanName, String filename) throws ConfigServiceException
    {
        String xml = cs().exportConfigBean(beanName);
        writeFile(new File(filename), xml);
    }

    /** Writes a bean document for each bean under beanPath into fileRoot, by the beans' names. */
    public void exportBeanPath(String beanPath, String fileRoot) throws ConfigServiceException
    {
        IConfigServer cs = cs();
        for (Iterator i = listBeansBelow(cs, beanPath).iterator(); i.hasNext(); )
        {
            String name = (String) i.next();
            IConfigElement element = cs.loadConfigElement(name);
            // Skips elements that are not beans, and file beans.
            if (!(element instanceof IConfigBean) || element instanceof IConfigBeanFile)
                continue;
            // The leading "/" is dropped: bean "/a/b" is written to fileRoot/a/b.xml.
            writeFile(new File(fileRoot, name.substring(1) + ".xml"), cs.exportConfigBean((IConfigBean) element));
        }
    }

    private static Set listBeansBelow(IConfigServer cs, String path) throws ConfigServiceException
    {
        // Sorted, and duplicates from the recursion are merged.
        TreeSet names = new TreeSet(cs.listConfigElements(path));
        for (Iterator i = cs.listFolders(path).iterator(); i.hasNext(); )
            names.addAll(listBeansBelow(cs, (String) i.next()));
        return names;
    }

    private static void writeFile(File file, String content) throws ConfigServiceException
    {
        try
        {
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            // Written as UTF-8, which is what seedDirectoryService reads.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try
            {
                writer.write(content);
            }
            finally
            {
                writer.close();
            }
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-write-file-failed", new Object[] { file.getPath() }, e);
        }
    }

    public void deleteBean(String beanName) throws ConfigServiceException
    {
        IConfigServer cs = cs();
        if (!cs.pathExists(beanName))
            throw new ConfigServiceException("csu-delete-bean-not-found", new Object[] { beanName });
        cs.removeConfigElement(beanName);
    }

    /**
     * Deletes every bean under path and, when changes apply at once, the folders too (a
     * transacted server keeps the emptied folders).
     */
    public void deleteBeanPath(String path) throws ConfigServiceException
    {
        IConfigServer cs = cs();
        Set names = listBeansBelow(cs, path);
        // An empty path makes no remove call.
        if (!names.isEmpty())
            cs.removeConfigElements((String[]) names.toArray(new String[names.size()]));
        // Folders are deleted after their beans; a transacted server keeps them, as the method
        // comment says.
        if (!cs.isTransacted())
            deleteFolders(cs, path);
    }

    private static void deleteFolders(IConfigServer cs, String path) throws ConfigServiceException
    {
        // Depth first: subfolders are deleted before their parent. The root "/" itself is never
        // deleted.
        for (Iterator i = cs.listFolders(path).iterator(); i.hasNext(); )
            deleteFolders(cs, (String) i.next());
        if (!path.equals("/"))
            cs.deleteFolder(path);
    }

    /** The folders (with a trailing "/") and elements directly in path. */
    public String[] listConfigElements(String path) throws ConfigServiceException
    {
        IConfigServer cs = cs();
        TreeSet folders = new TreeSet();
        for (Iterator i = cs.listFolders(path).iterator(); i.hasNext(); )
            folders.add(i.next() + "/");
        // Folders come first, then elements, each group sorted.
        List result = new ArrayList(folders);
        result.addAll(new TreeSet(cs.listConfigElements(path)));
        return (String[]) result.toArray(new String[result.size()]);
    }

    /*-------------------------- types ---------------------------*/

    /** Imports the config types a schema document defines in the given namespace. */
    public IConfigType[] importType(String documentURL, String namespaceURI, boolean overwrite)
        throws ConfigServiceException
    {
        IConfigServer cs = cs();
        Collection types = cs.parseConfigTypes(namespaceURI, documentURL);
        IConfigType[] result = (IConfigType[]) types.toArray(new IConfigType[types.size()]);
        checkTypes(result, overwrite);
        cs.storeConfigTypes(result, null);
        return result;
    }

    private void checkTypes(IConfigType[] types, boolean overwrite) throws ConfigServiceException
    {
        // Without overwrite, a type is refused only when the admin service finds it. Without that
        // service nothing is checked.
        if (overwrite || !(m_ds instanceof IDirectoryAdminService))
            return;
        for (int i = 0; i < types.length; i++)
        {
            String dsName = ((ConfigTypeImpl) types[i]).getDSName();
            try
            {
                if (((IDirectoryAdminService) m_ds).getElement(dsName, false) != null)
                    throw new ConfigServiceException("csu-import-type-exists", new Object[] { types[i].getName(), types[i].getVersion() });
            }
            catch (ConfigServiceException e)
            {
                // The type exists; the exception passes the catch below unchanged.
                throw e;
            }
            catch (Exception e)
            {
                // not found
            }
        }
    }

    /** Imports the types of a schema document, reading their property settings from path. */
    public IConfigType[] importTypeProperties(String documentURL, String namespaceURI, String path)
        throws ConfigServiceException
    {
        // Needs the connected server to be a ConfigServer.
        Collection types = ConfigTypeDocument.parse(namespaceURI, documentURL, (ConfigServer) cs(), path);
        IConfigType[] result = (IConfigType[]) types.toArray(new IConfigType[types.size()]);
        cs().storeConfigTypes(result, null);
        return result;
    }

    /** Attaches an initial-values document to the type it names. */
    public IConfigType importInitialValues(String documentURL) throws ConfigServiceException
    {
        try
        {
            IConfigType type = InitialValuesImpl.attach(cs(), documentURL);
            cs().storeConfigType(type);
            return type;
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-import-ivalues-failed", new Object[] { documentURL }, e);
        }
    }

    public void deleteType(String name, String version) throws ConfigServiceException
    {
        cs().removeConfigType(name, version);
    }

    /*-------------------------- directory ---------------------------*/

    /** Writes the XML dump of the directory below path to the file output. */
    public void dumpDirectoryService(String path, String output) throws ConfigServiceException
    {
        try
        {
            String storage = null;
            try
            {
                storage = cs().logicalToStorage(path);
            }
            catch (ConfigServiceException e)
            {
                // a folder, or a storage directory name: dumped under the name as given
                cs();
            }
            writeFile(new File(output), admin().exportDirectoryToXML(storage == null ? path : storage));
        }
        catch (ConfigServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-dump-ds-failed", new Object[] { path }, e);
        }
    }

    /** Loads the elements of an XML dump of a directory (as dump-ds writes it). */
    public void seedDirectoryService(String file) throws ConfigServiceException
    {
        if (!new File(file).isFile())
            throw new ConfigServiceException("csu-seed-file-not-found", new Object[] { file });
        try
        {
            admin().importFromXML(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
        }
        catch (Exception e)
        {
            throw new ConfigServiceException("csu-seed-ds-failed", new Object[] { file }, e);
        }
    }

    private IDirectoryAdminService admin() throws ConfigServiceException
    {
        // A directory service without the admin interface is reported as not connected.
        if (!(m_ds instanceof IDirectoryAdminService))
            throw new ConfigServiceException("csu-not-connected");
        return (IDirectoryAdminService) m_ds;
    }

    public void setDSHandlerWorkspace(String path) throws ConfigServiceException
    {
        throw new ConfigServiceException("csu-operation-not-supported", new Object[] { "set-workspace" });
    }

    public void deletePlugin(String name) throws ConfigServiceException
    {
        throw new ConfigServiceException("csu-operation-not-supported", new Object[] { "delete-plugin" });
    }

    public void copyDSFilesToContainerCaches(String dsPath, boolean allContainers, boolean exclude, String listFile)
        throws ConfigServiceException
    {
        throw new ConfigServiceException("csu-operation-not-supported", new Object[] { "copy-ds-files-to-container-caches" });
    }

    public void modifyArchivesSearchPath(String searchPath, boolean allContainers, boolean exclude, String listFile)
        throws ConfigServiceException
    {
        throw new ConfigServiceException("csu-operation-not-supported", new Object[] { "modify-archive-search-path" });
    }

    public String exportContainerBootConfiguration(IConfigElement container, String domainName)
        throws ConfigServiceException
    {
        return cs().exportContainerBootConfiguration(container, domainName);
    }

    public String exportDSBootConfiguration(IConfigElement container) throws ConfigServiceException
    {
        return cs().exportDSBootConfiguration(container);
    }

    /*-------------------------- files ---------------------------*/

    /** Stores the local file filename as the directory file path. */
    public void importFile(String path, String filename, boolean create) throws ConfigServiceException
    {
        fs("updateFile", new Class[] { String.class, File.class, boolean.class }, new Object[] { path, new File(filename), Boolean.valueOf(create) });
    }

    /** Copies a local directory tree into the directory below dsPath. */
    public void importFiles(String fsPath, String dsPath) throws ConfigServiceException
    {
        fs("importFiles", new Class[] { String.class, String.class }, new Object[] { fsPath, dsPath });
    }

    public void createFolder(String path) throws ConfigServiceException
    {
        cs().createPath(path, true);
    }

    public void renameFolder(String oldPath, String newPath) throws ConfigServiceException
    {
        cs().rename(oldPath, newPath);
    }

    public void renameFile(String oldPath, String newPath) throws ConfigServiceException
    {
        fs("rename", new Class[] { String.class, String.class }, new Object[] { oldPath, newPath });
    }

    public void deleteFiles(String path) throws ConfigServiceException
    {
        fs("deleteFiles", new Class[] { String.class }, new Object[] { path });
    }

    /** Copies the file fromPath, or every file below the folder fromPath, to toPath. */
    public void copyFiles(String fromPath, String toPath) throws ConfigServiceException
    {
        // A single file is copied to toPath exactly. A folder's files keep their relative paths
        // under toPath.
        Boolean isFile = (Boolean) fs("isFile", new Class[] { String.class }, new Object[] { fromPath });
        if (isFile.booleanValue())
        {
            copyFile(fromPath, toPath);
            return;
        }
        String[] files = (String[]) fs("list", new Class[] { String.class, boolean.class, boolean.class, String.class },
                                       new Object[] { fromPath, Boolean.TRUE, Boolean.FALSE, null });
        // Both ends get a trailing "/", so that cutting the prefix leaves a relative path.
        String from = fromPath.endsWith("/") ? fromPath : fromPath + "/";
        String to = toPath.endsWith("/") ? toPath : toPath + "/";
        for (int i = 0; i < files.length; i++)
        {
            // Listed names may be absolute or relative. For example, from "/a/" the file "/a/x/f"
            // goes to toPath + "x/f".
            String source = files[i].startsWith("/") ? files[i] : from + files[i];
            copyFile(source, to + source.substring(from.length()));
        }
    }

    private void copyFile(String from, String to) throws ConfigServiceException
    {
        byte[] content = (byte[]) fs("getContentBytes", new Class[] { String.class }, new Object[] { from });
        int slash = to.lastIndexOf('/');
        // A target at the root ("/f") or without a '/' needs no folder.
        if (slash > 0)
            fs("createDirectoryPath", new Class[] { String.class }, new Object[] { to.substring(0, slash) });
        // Created if missing and overwritten if present.
        fs("updateFile", new Class[] { String.class, byte[].class, boolean.class }, new Object[] { to, content, Boolean.TRUE });
    }

    private Object fs(String method, Class[] types, Object[] args) throws ConfigServiceException
    {
        if (m_ds == null)
            throw new ConfigServiceException("csu-not-connected");
        try
        {
            // A new file-system view for each operation, acting for the connected user.
            Object fileSystem = Class.forName(FILE_SYSTEM).getConstructor(new Class[] { IDirectoryFileSystemService.class, String.class })
                .newInstance(new Object[] { m_ds, m_user });
            return call(fileSystem, method, types, args);
        }
        catch (Exception e)
        {
            Throwable cause = unwrap(e);
            throw new ConfigServiceException("csu-file-operation-failed", new Object[] { method, cause.getMessage() }, cause);
        }
    }

    /*-------------------------- reflection ---------------------------*/

    private static Object call(Object target, String method, Class[] types, Object[] args) throws Exception
    {
        // Only public methods with exactly these parameter types are found.
        Method m = target.getClass().getMethod(method, types);
        try
        {
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getTargetException();
            // The real Exception is rethrown to the caller, while an Error stays wrapped.
            if (t instanceof Exception)
                throw (Exception) t;
            throw e;
        }
    }

    /** A new instance by the first public constructor that takes the arguments. */
    private static Object newInstance(Class cls, Object[] args) throws Exception
    {
        java.lang.reflect.Constructor[] ctors = cls.getConstructors();
        for (int i = 0; i < ctors.length; i++)
        {
            Class[] types = ctors[i].getParameterTypes();
            if (types.length != args.length)
                continue;
            boolean match = true;
            for (int j = 0; j < types.length && match; j++)
                match = types[j].isInstance(args[j]);
            if (match)
                return ctors[i].newInstance(args);
        }
        throw new NoSuchMethodException(cls.getName() + " has no constructor for the arguments");
    }

    private static Throwable unwrap(Throwable e)
    {
        // Strips nested InvocationTargetExceptions until the innermost cause is reached.
        while (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() != null)
            e = ((InvocationTargetException) e).getTargetException();
        return e;
    }
}
