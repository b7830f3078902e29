/*
 * Upgrades stored configuration elements in a directory service, either one at a time or as the
 * whole component set of a container or domain manager. upgradeDM and upgradeContainer gather
 * configuration IDs, upgradeConfigs orders them and suspends change notifications on the affected
 * containers, and upgradeConfig looks up each element and dispatches it by type to a
 * TypedConfigUpgrade. All state flows through the static UpgradeEnv, so each constructor replaces
 * the environment seen by every instance and by the static isUpgradeSupported. A
 * TypedConfigUpgrade must exist before upgradeConfig runs.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.util.Container;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class ConfigUpgrade implements IMigrationProcess
{        
    /**
     * Type names that isUpgradeSupported accepts and that upgradeConfig sends to
     * basicConfigUpgrade when no dedicated upgrade branch matches them.
     */
    static ArrayList MQ_TYPES = new ArrayList(4);
    static ArrayList MF_TYPES = new ArrayList(8);
    
    /**
     * Static, so it is shared by every instance and by isUpgradeSupported; each constructor
     * overwrites it, and the most recently constructed environment wins.
     */
    static UpgradeEnv m_upgradeEnv;
    static DomainManager m_DMUpgrade = null;
    
    /**
     * Only the first constructor, upgradeDM and upgradeContainer build this; the other
     * constructors leave it null, and upgradeConfig calls into it.
     */
    TypedConfigUpgrade m_configUpgrade = null;
    static ConfigUpgrade m_upgrade = null;    
    
    static{
        MQ_TYPES.add("MQ_BROKER");
        MQ_TYPES.add("MQ_BACKUPBROKER");
        MQ_TYPES.add("MQ_CLUSTER");
        MQ_TYPES.add("MQ_AUTHORIZATION_POLICY");
        MQ_TYPES.add("MQ_CERTIFICATES_STORE");
        MQ_TYPES.add("MQ_WS_PROTOCOL");        
        
        MF_TYPES.add("MF_CONTAINER");
        MF_TYPES.add("MF_ACTIVATION_DAEMON");
        MF_TYPES.add("MF_AUTHENTICATION_DOMAIN");
        MF_TYPES.add("MF_CONTAINER_COLLECTION");
        MF_TYPES.add("MF_COMPONENT_COLLECTION");
        MF_TYPES.add("MF_COLLECTION_MONITOR");
        MF_TYPES.add("MF_AGENT_MANAGER");
        MF_TYPES.add("MF_BACKUP_AGENT_MANAGER");
        MF_TYPES.add("MF_DIRECTORY_SERVICE");
        MF_TYPES.add("MF_BACKUP_DIRECTORY_SERVICE");
        MF_TYPES.add("MF_LOGGER");
        MF_TYPES.add("MF_HOST_MANAGER");
    }
        
    /**
     * dsFile is cast to IDirectoryAdminService, so it must implement both interfaces or a
     * ClassCastException is thrown; the same object serves as both the admin service and the
     * file-system service.
     */
    public ConfigUpgrade(IDirectoryFileSystemService dsFile, Properties env)
    {
        m_upgradeEnv = new UpgradeEnv(env);
        m_upgradeEnv.setDsAdmin((IDirectoryAdminService) dsFile);
        m_upgradeEnv.setDsFileSystem(dsFile);
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
    }        
    
    /**
     * These constructors only set the environment and build no TypedConfigUpgrade, so upgradeDM or
     * upgradeContainer must run before upgradeConfig or upgradeConfigs.
     */
    public ConfigUpgrade(Properties env)
    {
        m_upgradeEnv = new UpgradeEnv(env);
    }
    
    public ConfigUpgrade(Properties upgradeProps, HashMap containerProps)
    {
        m_upgradeEnv = new UpgradeEnv(upgradeProps,
                containerProps);
    }
    
    public ConfigUpgrade(UpgradeEnv env)
    {
        m_upgradeEnv = env;   
    }
        
    /**
     * Sets the directory service connection used by the upgrade.
     * @param dsFile
     */
    public void setConnection(IDirectoryFileSystemService dsFile)
    {
        // Same cast as the first constructor: dsFile must also implement IDirectoryAdminService.
        m_upgradeEnv.setDsAdmin((IDirectoryAdminService) dsFile);
        m_upgradeEnv.setDsFileSystem(dsFile);
    }

    public String upgradeDM(IDirElement DMElement) throws Exception
    {
        m_DMUpgrade = new DomainManager();
        // The domain manager gets its pre-connect step before any connection is opened, then its
        // main upgrade on a freshly opened connection.
        m_DMUpgrade.preConnectUpgrade(m_upgradeEnv);
        m_upgradeEnv.connectToNewPSEDirectoryService();
        m_DMUpgrade.upgrade(m_upgradeEnv);        
        // The connection is closed and reopened so the component upgrades below run on a
        // connection opened after the domain manager upgrade.
        m_upgradeEnv.dsService.closeDS();
        m_upgradeEnv.connectToNewPSEDirectoryService();
        // The domain manager element's own name is appended after its container's components so
        // that it is upgraded too; the actual ordering is decided in upgradeConfigs.
        Vector components = m_upgradeEnv.m_utils.getContainerComponents(DMElement);
        components.add(DMElement.getIdentity().getName());
        String containerName = (String) DMElement.getAttributes().getAttribute("CONTAINER_NAME");
        m_upgradeEnv.putProp("container.name",containerName);
        
        // Built only after container.name has been stored in the environment.
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
        String message = upgradeConfigs(components);
        // upgradeConfigs opens and closes its own connection only when dsFileSystem is null, so
        // the connection opened above is closed here.
        m_upgradeEnv.dsService.closeDS();
        return message;
    }
    
    public String upgradeContainer(String containerID) throws Exception
    {        
        // Relies on a connection already set in the environment; unlike upgradeDM, this method
        // neither opens nor closes one.
        IDirElement container = m_upgradeEnv.dsFileSystem.getFSElement(containerID, false);
        String containerName = (String) container.getAttributes().getAttribute("CONTAINER_NAME");
        m_upgradeEnv.putProp("container.name",containerName);
        m_configUpgrade = new TypedConfigUpgrade(m_upgradeEnv);
        Vector components = m_upgradeEnv.m_utils.getContainerComponents(container);
        components.add(containerID);
        return upgradeConfigs(components);
    }
    
    /**
     * @param configType
     * @param version
     * @return true if we can upgrade this type. Note that you can't tell whether the
     * config has already been upgraded with this function
     */
    public static boolean isUpgradeSupported(String configType, String version)
    {
        if(m_upgradeEnv != null && m_upgradeEnv.isDEBUG())
        {
            System.err.println("ConfigUpgrade.isUpgradeSupported configType == " + configType + " version == " + version);            
        }
        if(configType == null) return false;
        if(version == null) return false;
        // XQ_CONTAINER is accepted even though it is in neither list.
        if(MQ_TYPES.contains(configType) || MF_TYPES.contains(configType) || 
           configType.equals("XQ_CONTAINER") ||
           (configType.equals("MF_LOGGER")))
        {
            // && binds tighter than ||, so this reads as (starts with 7 but not 7.0) or starts
            // with 8.0: "7.5" and "8.0.2" pass, while "7.0.1" and "8.1" fail.
            if(version.startsWith("7") && !version.startsWith("7.0") ||
               version.startsWith("8.0"))
            {
                return true;
            }
        }
        return false;        
    }
    
    // Upgrades a single configuration; returns the upgrade message of a container, if any
    public String upgradeConfig(String configID) throws Exception
    {
        String message = null;
        
        IDirElement upgradeEl = null;
        if(m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeConfig, config == " + configID);
        try
        {
            // A DirectoryServiceException is swallowed so that the _Default lookup below can still
            // be tried.
            upgradeEl = m_upgradeEnv.dsFileSystem.getFSElement(configID, true, true);            
        }
        catch(DirectoryServiceException e)
        {
        }    
        if(upgradeEl == null)
        {
            try
            {
                // Falls back to the _Default element under configID; if this lookup also fails,
                // nothing is upgraded and null is returned.
                upgradeEl = m_upgradeEnv.dsFileSystem.getFSElement(configID + "/_Default", true, true);
            }
            catch(DirectoryServiceException ex)
            {
            }
        }
        if(upgradeEl != null)
        {
            boolean upgradeCurrent = false;
            String elType = upgradeEl.getIdentity().getType();
            // Elements at release version "105" are skipped unless they are brokers, backup
            // brokers, containers or backup directory services, which are sent on whatever their
            // version.
            if(!upgradeEl.getIdentity().getReleaseVersion().equals("105") ||
               elType.equals("MQ_BROKER") || 
               elType.equals("MQ_BACKUPBROKER") ||
               elType.equals("MF_CONTAINER") ||
               elType.equals("MF_BACKUP_DIRECTORY_SERVICE"))
            {
                // Dedicated upgrades are checked first; only the MF_CONTAINER branch produces a
                // message, and every other branch leaves message null.
                if(elType.equals("MQ_BROKER") || 
                   elType.equals("MQ_BACKUPBROKER"))        
                {
                    m_configUpgrade.upgradeMQ_BROKER(upgradeEl);
                }
                else if(elType.equals("MF_CONTAINER"))
                {
                    message = m_configUpgrade.upgradeMF_CONTAINER(upgradeEl);
                }
                else if(elType.equals("MF_ACTIVATION_DAEMON"))
                {
                    m_configUpgrade.upgradeMF_ACTIVATION_DAEMON(upgradeEl);
                }
                else if(elType.equals("MF_DIRECTORY_SERVICE"))
                {
                    m_configUpgrade.upgradeMF_DIRECTORY_SERVICE(upgradeEl);
                }
                else if(elType.equals("MF_BACKUP_DIRECTORY_SERVICE"))
                {
                    m_configUpgrade.upgradeMF_BACKUP_DIRECTORY_SERVICE(upgradeEl);
                }
                else if(elType.equals("MF_AGENT_MANAGER") || 
                        elType.equals("MF_BACKUP_AGENT_MANAGER"))
                {
                    m_configUpgrade.upgradeMF_AGENT_MANAGER(upgradeEl);
                }
                else if(elType.equals("MF_COLLECTION_MONITOR"))
                {
                    m_configUpgrade.upgradeMF_COLLECTION_MONITOR(upgradeEl);
                }
                else if(elType.equals("MQ_CLUSTER"))
                {
                    m_configUpgrade.upgradeMQ_CLUSTER(upgradeEl);
                }
                else if(elType.equals("XQ_CONTAINER"))
                {
                    m_configUpgrade.upgradeXQ_CONTAINER(upgradeEl);
                }
                else if(elType.equals("MF_LOGGER"))
                {
                    m_configUpgrade.upgradeMF_LOGGER(upgradeEl);
                }
                else if(MF_TYPES.contains(elType) || MQ_TYPES.contains(elType))
                {
                    m_configUpgrade.basicConfigUpgrade(upgradeEl);
                }
                // else: not ugraded by this code
            }                            
        }
        return message;
    }
    
    // These need to be weeded for contained components/containers
    public String upgradeConfigs(Vector configIDs) throws Exception
    {
        Vector weededConfigList = new Vector();
        Vector clustersList = new Vector();
        Vector containerList = new Vector();
        boolean createdDS = false;        
        // A connection is opened here only when none exists, and createdDS records this so that
        // the finally block closes only a connection this call opened.
        if(m_upgradeEnv.dsFileSystem == null)
        {
            m_upgradeEnv.connectToNewPSEDirectoryService();
            createdDS = true;
        }
        
            // order the configurations for upgrade and collect the containers
            Iterator configsIt = configIDs.iterator();
            // dsIndex marks the end of the front block. Directory services advance it, while
            // containers are inserted at it without advancing it, so containers land after the
            // directory services in reverse input order. Example: [A, C1, DS1, C2], with A plain,
            // C1 and C2 containers and DS1 primary, becomes [DS1, C2, C1, A].
            int dsIndex = 0;            
            while(configsIt.hasNext())
            {
                IDirElement el = null;
                String upgradeConfigName = (String) configsIt.next();
                String foundConfigName = upgradeConfigName;
                if(m_upgradeEnv.isDEBUG())
                {
                    System.out.println("Looking for element named " + upgradeConfigName);
                }
                try
                {
                    // Lookup failures of any kind are swallowed so that the _Default fallback can
                    // run.
                    el = m_upgradeEnv.dsFileSystem.getFSElement(upgradeConfigName, false);
                }
                catch(Exception e)
                {
                }
                if(el == null)
                {
                    try
                    {
                        foundConfigName = upgradeConfigName + "/_Default";
                        if(m_upgradeEnv.isDEBUG())
                        {
                            System.out.println("Looking for element names " + upgradeConfigName + "/Default");
                        }
                        el = m_upgradeEnv.dsFileSystem.getFSElement(upgradeConfigName + "/_Default", false);
                    }
                    catch(Exception e)
                    {
                    }
                }
                if(el != null)
                {
                    if(el.getIdentity().getType().equals("MF_DIRECTORY_SERVICE"))
                    {
                        String FTrole = (String) el.getAttributes().getAttribute("FAULT_TOLERANT_ROLE");
                        // A missing role counts as primary. Primaries are inserted at dsIndex and
                        // other directory services are appended, but dsIndex advances in both
                        // cases.
                        if(FTrole == null || FTrole.equals("PRIMARY"))
                        {
                            weededConfigList.add(dsIndex, foundConfigName);
                        }
                        else
                        {
                            // add at end                
                            weededConfigList.add(foundConfigName);
                        }
                        dsIndex++;
                    }
                    else if(el.getSuperElementName() == null)
                    {
                        if(el.getIdentity().getType().equals("MF_CONTAINER"))
                        {
                            // list for upgrade and list of containers
                            weededConfigList.add(dsIndex, foundConfigName);
                            containerList.add(foundConfigName);
                        }
                        else if(el.getIdentity().getType().equals("MQ_CLUSTER"))
                        {
                            // clusters canbe weaved in afterwards
                            clustersList.add(foundConfigName);
                        }
                        else
                        {
                            weededConfigList.add(foundConfigName);
                        }
                    }
                    else if(m_upgradeEnv.isDEBUG())
                    {
                        System.out.println("**********Did not add " + upgradeConfigName + " to weededList");
                    }
                }
                else
                {
                    if(m_upgradeEnv.isDEBUG()) System.out.println("***********Couldn't find element " + upgradeConfigName);                    
                    // An ID for which neither the element nor its _Default exists is fatal, and
                    // this is thrown before any notification is suspended or any config is
                    // upgraded.
                    throw new Exception("ConfigUpgrade could not find configuration " + upgradeConfigName);
                }
            }        
        
        // Clusters go last, after every container and every other configuration.
        weededConfigList.addAll(clustersList);

        // Containers named in the clusters' notification dependencies are added so that their
        // notifications are suspended too; this list is not de-duplicated here.
        containerList.addAll(findClusterContainers(clustersList, weededConfigList));
        String upgradeMessage = null;        
        // suspend change notifications on the affected containers before upgrading
        Iterator containersIT = containerList.iterator();      
        // Every suspension happens before the first upgrade in the loop below.
        while(containersIT.hasNext())
        {
            String ID = (String) containersIT.next();   
            if(m_upgradeEnv.isDEBUG()) System.out.println("ConfigUpgrade.upgradeConfigs stopping notifications for " + ID);
            m_upgradeEnv.dsFileSystem.suspendChangeNotifications(ID, null);
        }
        Iterator configsIT = weededConfigList.iterator();
        try
        {
        while(configsIT.hasNext())
        {
            String ID = (String) configsIT.next();
            try
            {
                // Messages from each upgradeConfig are merged by Utils.addToUpgradeMessage,
                // starting from null.
                upgradeMessage = Utils.addToUpgradeMessage(upgradeMessage, upgradeConfig(ID));
            }
            catch(Exception e)
            {
                // The first failing ID stops the loop, and configs after it are not attempted; the
                // original exception is kept as the cause.
                DirectoryServiceException dirE = new DirectoryServiceException("Unable to upgrade " + ID);                
                dirE.initCause(e);
                throw dirE;
            }
        }
        }
        finally
        {
            // Runs whether the loop finishes or throws.
            if (createdDS) m_upgradeEnv.dsService.closeDS();                
        }
        return upgradeMessage;
    }

    /**
     * Exports the container element's boot configuration for the admin service's domain and writes
     * it to xmlFileLocation, replacing any existing file; getBytes uses the platform default
     * charset.
     */
    private static void generateContainerXml(String configID, String xmlFileLocation, IDirectoryAdminService dsAdmin) throws Exception
    {
        IDirElement containerEl = dsAdmin.getElement(configID, false);
        String xmlString = Container.exportContainerBootConfiguration(containerEl, dsAdmin.getDomain());        
        FileOutputStream xmlFileStream = new FileOutputStream(xmlFileLocation);
        xmlFileStream.write(xmlString.getBytes());
        xmlFileStream.close();
    }
    
    /**
     * For each cluster ID, asks ConfigurationDependencies for its notification dependencies,
     * passing knownAlready through, and keeps the names of MF_CONTAINER identities only; other
     * dependency types are ignored.
     */
    private Vector findClusterContainers(Vector clustersList, Vector knownAlready) throws Exception
    {
        Vector depContainers = new Vector();
        ConfigurationDependencies dep = new ConfigurationDependencies(m_upgradeEnv);
        Iterator clustersIT = clustersList.iterator();
        while(clustersIT.hasNext())
        {
            String clusterID = (String) clustersIT.next();
            
            if(m_upgradeEnv.isDEBUG())System.out.println("** ConfigUpgrade.findClusterContainers called for " + clusterID);
            Vector clusterDep = dep.findNotificationDependencies(clusterID, knownAlready);
            Iterator clusterDepIT = clusterDep.iterator();
            if(m_upgradeEnv.isDEBUG())System.out.println("** ConfigUpgrade.findClusterContainers done for " + clusterID);
            while(clusterDepIT.hasNext())
            {
                IElementIdentity depID = (IElementIdentity) clusterDepIT.next();
                String depType = depID.getType();
                if(depType.equals("MF_CONTAINER"))
                {
                    if(m_upgradeEnv.isDEBUG())System.out.println("** " + depID.getName());
                    depContainers.add(depID.getName());
                }
            }            
        }
        return depContainers; 
    }    
}
