package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * What an upgrade works with: the upgrade properties, the per-container properties the
 * migration collected, the directory service being upgraded and the helpers over it.
 */
public class UpgradeEnv implements IMigrationProcess
{
    public IDirectoryFileSystemService dsFileSystem = null;
    public IDirectoryAdminService dsAdmin = null;
    /** The directory service opened by connectToNewPSEDirectoryService, else null. */
    public DirectoryService dsService = null;
    public Utils m_utils = null;
    /** When set, meta attribute changes go into this transaction rather than straight to the DS. */
    public IDSTransaction m_curTransaction = null;

    private final Properties m_props;
    private final HashMap m_containerProps;

    public UpgradeEnv(Properties props)
    {
        this(props, null);
    }

    public UpgradeEnv(Properties props, HashMap containerProps)
    {
        // Missing maps become empty ones, so lookups return null instead of failing.
        m_props = (props == null) ? new Properties() : props;
        m_containerProps = (containerProps == null) ? new HashMap() : containerProps;
        // Created last, after the properties are set, because it is handed this environment.
        m_utils = new Utils(this);
    }

    public void setDsAdmin(IDirectoryAdminService admin)
    {
        dsAdmin = admin;
    }

    public void setDsFileSystem(IDirectoryFileSystemService fileSystem)
    {
        dsFileSystem = fileSystem;
    }

    public boolean isDEBUG()
    {
        // Only "true", in any letter case, turns debugging on; a missing property means off.
        return "true".equalsIgnoreCase(m_props.getProperty(DEBUGPROP));
    }

    public Object getProp(String name)
    {
        return m_props.get(name);
    }

    public void putProp(String name, Object value)
    {
        // Properties, being a Hashtable, rejects null values, so null removes the property
        // instead.
        if (value == null)
            m_props.remove(name);
        else
            m_props.put(name, value);
    }

    /** A property the migration recorded for the named container, or null. */
    public Object getContainerProp(String containerName, String name)
    {
        // A null container name or an unknown container gives null.
        Map props = (containerName == null) ? null : (Map) m_containerProps.get(containerName);
        return (props == null) ? null : props.get(name);
    }

    /**
     * Opens, in this process, the upgraded directory service: the one whose ds.xml the ds.url
     * property names, with its storage in the working directory (ds.working.dir) when that is
     * set, as a new PSE store.
     */
    public void connectToNewPSEDirectoryService() throws Exception
    {
        String dsXml = (String) getProp(URLPROP);
        // The suffix test ignores case, so DS.XML is accepted too.
        if (dsXml == null || !dsXml.toLowerCase().endsWith(".xml"))
            throw new MigrationException("The " + URLPROP + " property must name the ds.xml of the upgraded directory service");
        dsService = new DirectoryService(dsXml, null, (String) getProp(DSHOSTPROP), true);
        // Both services come from the directory service just opened and replace any set before.
        dsFileSystem = dsService.getFileSystemService();
        dsAdmin = dsService.getAdminService();
    }
}
