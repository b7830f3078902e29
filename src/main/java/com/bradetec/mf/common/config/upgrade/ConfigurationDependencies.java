/*
 * Walks the directory service configuration graph from one named configuration, or from every
 * container in the domain, and builds a map from each element identity selected for upgrade to the
 * list of components and marker strings recorded for it. The public entry points call
 * findConfigDependenciesInternal, which dispatches on the element type to a per-type finder; each
 * finder recurses back into it, working on a private copy of the known-identities list so that
 * visited elements are skipped and cycles end. addDependency decides which identities enter the
 * result by release version, while findContainerDependencies and addSpecialMarker fill
 * m_containerComponents, which addContainerComponents reads last to build the returned map. The
 * static flags DEBUG and iwUpgrade are shared by all instances; findAllContainers sets iwUpgrade
 * before its walk, which changes what findDSDependencies and checkOSrvrXSrvr do.
 */
package com.bradetec.mf.common.config.upgrade;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.jmx.client.JMSConnectorClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ConfigurationDependencies implements IMigrationProcess 
{
	static Vector allDependencies = new Vector();

	/**
	 * Directory view that every lookup and query in this class goes through; every constructor
	 * sets it, either directly or through initFromConnection.
	 */
	IDirectoryFileSystemService dsFileSystem;

    /**
     * Used only by isESBContainerUpgraded to read a container's product version, so it must be
     * built before any XQ_CONTAINER identity reaches addDependency.
     */
    Utils m_utils = null;


    static JMSConnectorClient connector = null;

    static boolean wholeCluster = true;

    // true when upgrading all containers of the domain
    static boolean iwUpgrade = false; 

    /**
     * true for debugging
     */
    static boolean DEBUG = System.getProperty("DebugAll.debug", "false").equals("true");

    /**
     * HashMap, key = container ID, value = Vector of objects that the container contains or depends on.
     * The Vector may also hold the marker strings "LOCAL", "TEMPLATE" and "NOTROOT"; "NOTROOT" means
     * the container is started by an activation daemon
     */
    HashMap m_containerComponents = new HashMap();

    /**
     * Set only by the two URL-based constructors, so closeDS can be used only on instances built
     * that way.
     */
    DirectoryService m_dsService = null;

    /**
     * Turned on by findConfigDependencies when the starting configuration has release version
     * "105"; addDependency then also accepts release "105" elements that are walked as on this
     * host. Nothing in this class sets it back to false.
     */
    private boolean m_allowUpgraded = false;

    /**
     * Returns the error text when the name does not resolve to an element or resolves to one whose
     * type is not MF_CONTAINER, and returns null when the name is a container; callers treat a
     * null result as valid.
     */
    private String checkContainerName(String configName) throws DirectoryServiceException
    {
        String errorMessage = "ERRORWARNING: The configuration name you entered is not a container name" +
            " in this domain. Please re-enter the container to be upgraded or correct the connection arguments";
        IDirElement el = dsFileSystem.getFSElement(configName,false);
        // A missing element and an element of the wrong type both produce the same message.
        if (el == null)
            return errorMessage;
        String type = el.getIdentity().getType();
        if (!type.equals("MF_CONTAINER"))
            return errorMessage;
        
        return null;
    }

    /**
     * Delegates to m_dsService, which the UpgradeEnv and file-system constructors leave null.
     */
    public void closeDS() throws Exception
    { 
        m_dsService.closeDS();
    }

    /**
     * For the URL constructors this is the file system service obtained from m_dsService during
     * construction.
     */
    public com.bradetec.mf.common.IDirectoryFileSystemService getDS()
    {
        return dsFileSystem;
    }

    /**
     * Picks a file-backed DirectoryService when the URL ends in ".xml", using a case-sensitive
     * suffix test, and otherwise opens one with the credentials, management node and rt; either
     * way the resulting file system service is wired up by initFromConnection.
     */
    public ConfigurationDependencies(String url, 
                                     String domainName, 
                                     String username,
                                     String password, 
                                     String mgmtNode,
                                     int rt
                                
                                    ) 
        throws Exception    
    {       
        // check to see if its an xml DS
        if (url.endsWith(".xml"))
        {
            m_dsService = new DirectoryService(url, true);
        }
        else
        {
            m_dsService = new DirectoryService(url, username, password, domainName, mgmtNode,rt);
        }
       
        // Must run after m_dsService is created, because the file system service and the Utils
        // helper are both taken from it.
        initFromConnection(m_dsService.getFileSystemService());

    }

    public ConfigurationDependencies(String url, 
                                 String domainName, 
                                 String username,
                                 String password, 
                                 String mgmtNode
                                                               

                                   )
        throws Exception
    {
        // Same as the six-argument constructor, passing 60 as the final argument.
        this(url,domainName,username,password, mgmtNode,60); 
    }

    /**
     * Takes the directory view and debug flag straight from env; because DEBUG is static, this
     * changes logging for every instance. m_dsService stays null here.
     */
    public ConfigurationDependencies(UpgradeEnv env)
    {      
        dsFileSystem = env.dsFileSystem;
        DEBUG = env.isDEBUG();  
        m_utils = new Utils(env);
    }  

   
    /**
     * Wraps an already open file system service; no DirectoryService is created, so closeDS has
     * nothing to close.
     */
    public ConfigurationDependencies(IDirectoryFileSystemService file) throws  Exception
    {
       initFromConnection(file);
    }
   
    public void setDebug(boolean debug)
    {
       // DEBUG is static, so this switches logging on or off for all instances at once.
       DEBUG = debug;
    } 
    
    private void initFromConnection(IDirectoryFileSystemService ds) throws Exception
    {
        // Stored before Utils is built so that both use the same service.
        dsFileSystem = ds;
        
        // A fresh environment, created with a null argument, carries only the file system service
        // that Utils needs for its lookups.
        UpgradeEnv env = new UpgradeEnv(null);
        env.setDsFileSystem(ds);
        m_utils = new Utils(env);
    }


    /**
     * Resolves the name to an identity, walks everything it depends on and returns a map from each
     * selected identity to its m_containerComponents entry, or to null when there is none. The
     * name is tried as given and then with "/_Default" appended; for example, "Cont1" that does
     * not resolve is retried as "Cont1/_Default". When neither resolves, a MigrationException is
     * thrown.
     */
    public HashMap findConfigDependencies(String configName) throws Exception 
    {
        if (DEBUG)
            System.out.println("ConfigurationDependencies.findConfigDependencies starting with configid " +
                                configName);

        IElementIdentity configID = null;
        // A failed lookup is swallowed here so that the "_Default" fallback below still gets a
        // chance.
        try
        {
            configID = dsFileSystem.getFSIdentity(configName);
        }
        catch (DirectoryServiceException dirE)
        {
            //do nothing
        }

        if (configID == null)
        {
            try 
            {
                configID = dsFileSystem.getFSIdentity(configName + "/" + "_Default");
            }
            catch (DirectoryServiceException e)
            {
                // do nothing
            }
        }

        if (configID == null)
        {
            throw new MigrationException(configName + " was not found in the Directory Service!");
        }


        String releaseVersion = configID.getReleaseVersion();

        // Only the starting element's version decides this, and the flag stays set for any later
        // walks made by this instance.
        if (releaseVersion.equals("105"))
        {
            m_allowUpgraded = true;
        }

        configID.getType();

        if (DEBUG)
            System.out.println("ConfigurationDependencies.findConfigDependenices calling findConfigDependenciesInternal");
        // The walk starts with an empty known list and all set to false, so clusters reached from
        // brokers are not expanded into their members; onThisHost is true, so the starting element
        // may get the LOCAL marker.
        Vector configIDs = findConfigDependenciesInternal(configID.getName(), new Vector(), false,true);        
        

        HashMap idsMap = new HashMap();

        if (DEBUG)
            System.out.println("ConfigurationDependencies.findConfigDependencies calling addContainerComponents");

        // Identities that appear more than once in configIDs collapse into a single map key.
        addContainerComponents(idsMap,configIDs);

        if (DEBUG)
            System.out.println("ConfigurationDependencies.findConfigDependencies returning a map of " +
                                idsMap.size() + " elements");

        return idsMap;
    }

    /**
     * Used for a whole-domain upgrade. The version check runs first and throws if any
     * configuration is too old, and iwUpgrade is then set to true; the flag is static and stays
     * true for every later call in the same JVM.
     */
    public HashMap findAllContainers(String DMName) throws Exception
    {  

        checkAllConfigVersions();
        
        HashMap ids = new HashMap();
        Vector dependencies = new Vector();

        
        // Must be set before the walk: findDSDependencies then pulls in all containers, and
        // checkOSrvrXSrvr stops excluding containers.
        iwUpgrade = true;        
        
        addAllContainersToDependencies(new Vector(),dependencies);
        // Marked after the walk, so the LOCAL marker is appended to whatever entry the walk
        // already created for this identity.
        addSpecialMarker(dsFileSystem.getFSIdentity(DMName),"LOCAL");  
                    
        // Only identities in dependencies become keys, so a marker stored for an identity that
        // addDependency rejected does not show up in the result.
        addContainerComponents(ids,dependencies);
        return ids;
    }

    /**
     * Copies each identity's m_containerComponents entry into the given map; the lookup uses
     * HashMap semantics, so it depends on IElementIdentity's equals and hashCode matching the
     * instances stored during the walk.
     */
    private void addContainerComponents(HashMap dependenciesMap, Vector configIDs)
    {
        if (DEBUG)
            System.out.println("ConfigurationDependencies.addContainerComponents starting");

        Iterator idsIterator = configIDs.iterator();

        while (idsIterator.hasNext())
        {  
   
        IElementIdentity id = (IElementIdentity) idsIterator.next();

        if (DEBUG)
            System.out.println("ConfigurationDependencies.addContainerComponents finding components for " + id.getName());

        Vector components = (Vector) m_containerComponents.get(id);

        if (DEBUG && components != null)
            System.out.println("ConfigurationDependencies.addContainerComponents found " +
                                components.size() + " components for " + id.getName());

        // Elements that never got components or markers are still stored, with a null value.
        dependenciesMap.put(id, components);   
       
        }   

        if (DEBUG)
            System.out.println("ConfigurationDependencies.addContainerComponents exiting");   

    }

    /**
     * Walks a configuration as a notification target, with all set to true and onThisHost set to
     * false. The name is removed from the caller's knownAlready first so that the walk is not
     * skipped, and it is added back afterwards, so knownAlready always contains the name on return
     * even if it was absent before.
     */
    Vector findNotificationDependencies(String configName, final Vector knownAlready) throws Exception
    {
        if (DEBUG)
            System.out.println("ConfigurationDependencies.findNotificationDependencies " + configName);
        knownAlready.remove(configName);

        Vector deps =  findConfigDependenciesInternal(configName, knownAlready, true,false);

        knownAlready.add(configName);
        return deps;
    }

    void setWholeClusterUpgrade(boolean wholeClusterUpgrade)
    {
        wholeCluster = wholeClusterUpgrade;
    }

    /**
     * Core of the walk. It works on a copy of knownAlready, so the caller's list is unchanged, and
     * it returns the accepted identities in this order: the element itself (clusters excepted),
     * its type-specific dependencies, the cluster itself, the subclasses of a template, and
     * finally the template the element derives from. all is handed to the cluster finder to
     * control member expansion; onThisHost goes to addDependency and controls the LOCAL marker.
     */
    Vector findConfigDependenciesInternal(String configName, final Vector knownAlready, boolean all, boolean onThisHost) throws Exception 
    {        
        if (DEBUG)
            System.out.println("ConfigurationDependencies.findConfigDependenciesInternal starting for configName " +
                                configName);

        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();

        if (!copyKnown.contains(configName))
        {
            if (DEBUG)
                System.out.println("ConfigurationDependencies.findConfigDependenciesInternal processing logical name " +
                                   configName);
            
            IDirElement el= dsFileSystem.getFSElement(configName,false);
                

            String elType = null;
            Vector subDependencies = new Vector();

            // Recorded before any recursion, so nested calls that reach this element again stop
            // instead of looping.
            copyKnown.add(el.getIdentity());

            //check for upgradability here
            if (!el.getIdentity().getType().equals("MQ_CLUSTER"))
            {
                // Clusters are held back and added after their members further down, which puts
                // brokers ahead of their cluster in the result.
                addDependency(dependencies,el.getIdentity(),onThisHost);
            }
            elType = el.getIdentity().getType();
            
            // Primary and backup brokers share one finder, which follows the peer reference in
            // both directions.
            if (elType.equals("MQ_BROKER") || elType.equals("MQ_BACKUPBROKER"))
            {
                subDependencies = findBrokerDependencies(el, copyKnown, all,onThisHost);
            }
            else
                if (elType.equals("MF_CONTAINER"))
                {
                    try
                    {
                        // Only the LOCAL marker depends on onThisHost here; the container's
                        // components are walked with the same flag.
                        subDependencies = findContainerDependencies(el, copyKnown, all,onThisHost);
                        if (onThisHost)
                            addSpecialMarker(el.getIdentity(),"LOCAL");
                    }
                    catch (OSrvrXSrvrException oldStuff)
                    {  
                        // An OSrvrXSrvrException raised anywhere beneath this container drops the
                        // whole result, including the container's own identity added above.
                        return new Vector();
                    }
                    }
                else
                    if (elType.equals("MQ_CLUSTER"))
                    {
                    subDependencies = findClusterDependencies(el, copyKnown, all);             
                    }
                else
                    if (elType.equals("MF_DIRECTORY_SERVICE"))
                    subDependencies = findDSDependencies(el, copyKnown, all, onThisHost);
                else
                    if (elType.equals("MF_ACTIVATION_DAEMON"))
                    subDependencies = findDaemonDependencies(el, copyKnown, all, onThisHost);
                else
                    if (elType.equals("MF_AGENT_MANAGER"))
                    subDependencies = findAgentManagerDependencies(el, copyKnown, all, onThisHost);
                else
                    if (elType.equals("XQ_CONTAINER"))
                    subDependencies = findXQContainerDependencies(el,copyKnown, all, onThisHost);
                else
                    if (elType.equals("MF_COLLECTION_MONITOR") || 
                        elType.equals("MF_LOGGER") || 
                        elType.equals("MF_BACKUP_DIRECTORY_SERVICE") ||
                        elType.equals("MF_BACKUP_AGENT_MANAGER") || 
                        elType.equals("MF_HOST_MANAGER"))
                    subDependencies = findComponentDependencies(el, copyKnown, all);

            // Types not matched above leave subDependencies empty. Results go both into the
            // returned list and into the local known list, so the template steps below skip them.
            dependencies.addAll(subDependencies);
            copyKnown.addAll(subDependencies); 

            if (el.getIdentity().getType().equals("MQ_CLUSTER"))
            {
                if (DEBUG)
                    System.out.println("ConfigurationDependencies.findConfigDependenciesInternal adding cluster");

                addDependency(dependencies,el.getIdentity(),onThisHost);
            }
            

            // A template pulls in every element subclassed from it; these are walked with
            // onThisHost false, so none of them is marked LOCAL through this path.
            if (el.isTemplate())
            {
                String[] subclasses = el.getSubclassedList();
                for (int i=0; i < subclasses.length;i++)
                {
                    String sub = subclasses[i];               
                        if (!copyKnown.contains(dsFileSystem.getFSIdentity(sub)))
                        {
                            subDependencies = findConfigDependenciesInternal(sub,copyKnown,all,false); 
                            dependencies.addAll(subDependencies); 
                            copyKnown.addAll(subDependencies); 
                            
                        }  
                 
                }

                
                // The marker is added even when the template itself was rejected by addDependency,
                // so it appears in the result map only if the template's identity was accepted.
                addSpecialMarker(el.getIdentity(),"TEMPLATE");
            }

            // follow the template this element is derived from
            if (el.getSuperElementName() != null)
            {
                // Follows the element's super element upward; combined with the template branch
                // above, the known list keeps the walk from bouncing between a template and its
                // subclasses.
                String templateName = el.getSuperElementName();
                if (!copyKnown.contains(dsFileSystem.getFSIdentity(templateName)))
                {
                    subDependencies = findConfigDependenciesInternal(templateName,copyKnown,all,false); 
                    dependencies.addAll(subDependencies); 
                    copyKnown.addAll(subDependencies); 
                }
            }
                
        }


        if (DEBUG)
            System.out.println("ConfigurationDependencies.findConfigDependenciesInternal exiting");

        return dependencies;
    }


    /**
     * Reads the COMPONENTS attribute set, where each entry holds a CONFIG_REF reference, and walks
     * every component that is not yet known with the same all and onThisHost. All component
     * identities, known or not, are recorded for the container in m_containerComponents. It then
     * queries every activation daemon and walks each one whose CONTAINERS set names this
     * container.
     */
    private Vector findContainerDependencies(IDirElement container, final Vector knownAlready, boolean all, boolean onThisHost) throws Exception
    {
        if (DEBUG)
            System.out.println("ConfigurationDependencies.findContainerDependencies container " +
                                container.getIdentity().getName() + " onThisHost == " + onThisHost);

        

        Vector dependencies = new Vector();

        // representation of component IDs that will be put into container component map
        Vector componentIDs = new Vector();
        // copy of the already known, so additions stay local to this call
        Vector copyKnown = new Vector(knownAlready);

        // Each value in this set is itself an attribute set, unlike CLUSTER_MEMBERS, whose values
        // are bare references.
        IAttributeSet components = (IAttributeSet) container.getAttributes().
                                    getAttribute("COMPONENTS");
        Iterator keyIterator = components.getAttributes().keySet().iterator();
        while (keyIterator.hasNext())
        {
            String key = (String) keyIterator.next();
            IAttributeSet componentAttrs = (IAttributeSet) components.getAttribute(key);
           Reference compRef = (Reference) componentAttrs.getAttribute("CONFIG_REF");
            
            String compName = compRef.getElementName();
            IDirElement component = dsFileSystem.getFSElement(compName,false);
            IElementIdentity id = component.getIdentity();
            // record the component ID for the container component map
            componentIDs.add(id);
            // if component hasn't been added into dependencies already:
            if (!copyKnown.contains(id))
            {
                Vector componentDependencies = findConfigDependenciesInternal(compName,copyKnown,all,onThisHost);
                dependencies.addAll(componentDependencies);
                copyKnown.addAll(componentDependencies);
            }
        } 
            
        //add the component IDs into the m_containerComponents map
        
        Vector alreadySetVector =  (Vector) m_containerComponents.get(container.getIdentity());
        // The entry may already exist, for example holding markers from addSpecialMarker, so the
        // component identities are appended to it instead of replacing it.
        if (alreadySetVector == null)
            m_containerComponents.put(container.getIdentity(),componentIDs);
        else
            alreadySetVector.addAll(componentIDs);

        // find the activation daemons that start this container
        IDirElement[] daemons;
        try
        {
            Query allDaemonsQuery = new Query();
            allDaemonsQuery.setFrom(new FromElementType("MF_ACTIVATION_DAEMON"));
            daemons = dsFileSystem.getFSElements(allDaemonsQuery,false);
        }
        catch (Exception e)
        {
            // A failed daemon query is treated as having no daemons, so the container's components
            // are still returned.
            daemons = new IDirElement[0];
        }

        for (int i=0; i < daemons.length; i++)
        {
            IDirElement daemon = daemons[i];
            IAttributeSet containers = (IAttributeSet)daemon.getAttributes().getAttribute("CONTAINERS");
            HashMap containersMap =  containers.getAttributes();
            Collection containersCollection = containersMap.values();
            Iterator containersIterator = containersCollection.iterator();
            
            while (containersIterator.hasNext())
            {
                IAttributeSet containerSet = (IAttributeSet) containersIterator.next();
                Reference containerRef = (Reference) containerSet.getAttribute("CONTAINER_REF");
                String containerName = containerRef.getElementName();
                // Daemons are matched to this container by comparing element names as strings.
                if (containerName.equals(container.getIdentity().getName()))
                {
                    if (!copyKnown.contains(daemon.getIdentity())) 
                    {
                        Vector daemonDependencies = findConfigDependenciesInternal(daemon.getIdentity().getName(), knownAlready,all,onThisHost);
                        dependencies.addAll(daemonDependencies);
                        copyKnown.addAll(daemonDependencies);
                    }
                }

            }
        
        
        }

        return dependencies;
        
    }


/**
 * Collects the containers that host this element, matched by element name, together with what
 * those containers depend on; the lists are filled by findContainerForComponent.
 */
private Vector findComponentDependencies(IDirElement monitor, Vector knownAlready, boolean all) throws Exception
{
       

        Vector dependencies = new Vector();
        Vector copyKnown = new Vector(knownAlready);
        findContainerForComponent(monitor.getIdentity().getName(), copyKnown,dependencies, all);
        
        return dependencies;
}


/**
 * Reads the stored form of the XQ container through the admin interface, which requires
 * dsFileSystem to also implement IDirectoryAdminService or the cast fails. If it has a "services"
 * set, checkOSrvrXSrvr may throw OSrvrXSrvrException; that exception passes up through the
 * enclosing walk until a container branch or addAllContainersToDependencies catches it.
 */
private Vector findXQContainerDependencies(IDirElement esbContainer, final Vector knownAlready, boolean all, boolean onThisHost) throws Exception
{

    String xqContainerName = esbContainer.getIdentity().getName();
    IDirectoryAdminService dsAdmin = (IDirectoryAdminService)dsFileSystem;
    // getElement expects a storage path, so the logical name is translated before the fetch.
    String storageXQName = dsFileSystem.logicalToStorage(xqContainerName);
    IDirElement xqContainer = dsAdmin.getElement(storageXQName,false);
    
    IAttributeSet servicesSet = (IAttributeSet)xqContainer.getAttributes().getAttribute("services");
    if (servicesSet != null)
        checkOSrvrXSrvr(servicesSet, dsAdmin);
    


    // After the service check passes, the XQ container is handled like any hosted component.
    return findComponentDependencies(esbContainer, knownAlready,all);
}


/**
 * Follows the broker's CONFIG_ELEMENT_REFERENCES: first the cluster, then the backup peer and the
 * primary peer, and last the containers that host the broker. Any of the three references may be
 * absent and is then skipped.
 */
private Vector findBrokerDependencies(IDirElement broker, final Vector knownAlready, boolean all, boolean onThisHost) throws Exception
{

        if (DEBUG)
            System.out.println("ConfigurationDependencies.findBrokerDependencies " + broker.getIdentity().getName());
        
        Vector dependencies = new Vector();
        Vector copyKnown = new Vector(knownAlready);

        IAttributeSet brokerReferences = (IAttributeSet)broker.getAttributes().
                                        getAttribute("CONFIG_ELEMENT_REFERENCES");


        Reference clusterReference = (Reference) 
                    brokerReferences.getAttribute("CLUSTER_CONFIG_ELEMENT_REF");
        if (clusterReference != null)
        {
            if (DEBUG)
                System.out.println("ConfigurationDependencies.findBrokerDependencies " + 
                               broker.getIdentity().getName() + " found cluster reference ");
            String clusterName = clusterReference.getElementName();
            if (!copyKnown.contains(clusterReference))
            {
                // Clusters are walked with onThisHost false, so a cluster never gets the LOCAL
                // marker through a broker.
                Vector clusterDependencies = findConfigDependenciesInternal(clusterName, copyKnown, all, false);
                dependencies.addAll(clusterDependencies);
                copyKnown.addAll(clusterDependencies);
            }
        }

        Reference backupBrokerRef = (Reference) 
                    brokerReferences.getAttribute("BACKUP_CONFIG_ELEMENT_REF");

        if (backupBrokerRef != null)
        {
             if  (DEBUG)
                 System.out.println("ConfigurationDependencies.findBrokerDependencies " +
                                broker.getIdentity().getName() + " found backup broker reference ");
            
            String backupName = backupBrokerRef.getElementName();

            if (!copyKnown.contains(dsFileSystem.getFSIdentity(backupName)))
            {
                // onThisHost is inverted for the peer: when a broker is walked on this host, its
                // backup is walked as not on this host, and the reverse holds when the walk
                // started at the backup.
                Vector backupDependencies = findConfigDependenciesInternal(backupName, copyKnown, all,!onThisHost);
                dependencies.addAll(backupDependencies);                  
                copyKnown.addAll(backupDependencies);
            }
        }
        else
            if (DEBUG)
                System.out.println("ConfigurationDependencies.findBrokerDependencies " +
                                   broker.getIdentity().getName() + " did not find backup broker reference ");

        Reference primaryBrokerRef = (Reference) 
                    brokerReferences.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");

        if (primaryBrokerRef != null)
        {
            if  (DEBUG)
                 System.out.println("ConfigurationDependencies.findBrokerDependencies " +
                                broker.getIdentity().getName() + " found primary broker reference ");

            String primaryName = primaryBrokerRef.getElementName();

            if (!copyKnown.contains(dsFileSystem.getFSIdentity(primaryName)))
            {
                Vector primaryDependencies = findConfigDependenciesInternal(primaryName, copyKnown, all,!onThisHost);
                dependencies.addAll(primaryDependencies);
                copyKnown.addAll(primaryDependencies);
            }
        }
        else
            if (DEBUG)
                System.out.println("ConfigurationDependencies.findBrokerDependencies " +
                                   broker.getIdentity().getName() + " did not find primary broker reference ");


        // Hosting containers are walked last, with onThisHost false, through the shared copyKnown
        // list.
        findContainerForComponent(broker.getIdentity().getName(),copyKnown,dependencies, all);

        return dependencies; 


}



//gets all the containers for this domain and adds them to dependencies
private void addAllContainersToDependencies(Vector knownAlready, Vector dependencies) throws Exception
{
    // knownAlready is updated in place rather than copied, so the caller sees every container and
    // component added here. Every container is walked with all and onThisHost both true.
    IDirElement[] fsContainers = null;


         Query containerTypeQuery = new Query();            
         containerTypeQuery.setFrom(new FromElementType("MF_CONTAINER"));       
         fsContainers = dsFileSystem.getFSElements(containerTypeQuery,false);
                

    // Only a null result throws; an empty array simply adds nothing.
    if (fsContainers == null)
         throw new Exception("Could not find any containers in the DS!");

    int containerCount = fsContainers.length;

    for (int i=0; i < containerCount; i++)
    {

        IDirElement container = null;
        IElementIdentity containerID = null;


             container = fsContainers[i];
             containerID = container.getIdentity();
         

             // A container already known, such as one reached from an earlier container, is not
             // added a second time.
             if (!knownAlready.contains(containerID))
             {
                 knownAlready.add(containerID);
                 addDependency(dependencies,containerID,true);
             }

             Vector subDependencies = null;

             try 
             {
                 subDependencies = findContainerDependencies(container, knownAlready, true,true);
                 knownAlready.addAll(subDependencies);
                 dependencies.addAll(subDependencies);
             }
             catch (OSrvrXSrvrException oldStuff)
             {                 
                 // Vector.remove drops the first matching entry, so a container whose XQ services
                 // fail the check leaves the list, and nothing gathered beneath it is kept because
                 // the exception stops before the addAll calls.
                 dependencies.remove(containerID);
             }
    }
}



/**
 * Queries every MF_CONTAINER and returns the identities of those whose COMPONENTS refer to
 * componentName, including containers that are already known. Hosting containers that are not yet
 * known are walked with onThisHost false, and the results are appended to the caller's
 * dependencies and copyKnown lists, which are changed in place. The method throws when the
 * container query returns null.
 */
private ArrayList findContainerForComponent(String componentName, Vector copyKnown, Vector dependencies, boolean all) throws Exception
{
    new Query();
    ArrayList inContainers = new ArrayList();
    IElementIdentity[] allContainers = null;
    IDirElement[] fsContainers = null;
   
       
                Query containerTypeQuery = new Query();            
                containerTypeQuery.setFrom(new FromElementType("MF_CONTAINER"));       
                fsContainers = dsFileSystem.getFSElements(containerTypeQuery,false);
                
    if (allContainers == null && fsContainers == null) 
    {
        throw new Exception("Could not find any containers in the DS!");
    }

    
    int containerCount = allContainers != null ? allContainers.length : fsContainers.length;
    
    for (int i=0; i < containerCount; i++)
    {
        IDirElement container = null;
        String containerName = null;
        
        
            container = fsContainers[i];
            containerName = container.getIdentity().getName();
      
	
            IAttributeSet components = (IAttributeSet) container.getAttributes().
            getAttribute("COMPONENTS");
		
            // Matching is by exact element name, so a component that is referenced under another
            // name is not found.
            IAttributeSet componentSet = findComponent(components,componentName);
            if (DEBUG && componentSet != null && copyKnown.contains(container.getIdentity()))
		System.out.println("ConfigurationDependencies.findContainerForComponent " + componentName + " not adding " + containerName + " because it is in copyKnown already");
            if (componentSet != null)
            {
            // Collected before the known check, so findDaemonDependencies can tell which hosting
            // containers were already known.
            inContainers.add(container.getIdentity());
            if (!copyKnown.contains(container.getIdentity()))
            {
            // Containers reached through one of their components are never marked LOCAL by this
            // path.
            Vector containerDependencies = findConfigDependenciesInternal(containerName,copyKnown,all,false);
            dependencies.addAll(containerDependencies);
            copyKnown.addAll(containerDependencies);
            }
    }       
    }         
    
   return inContainers;           
}



/**
 * Linear scan over the component entries that returns the first whose CONFIG_REF names idToFind
 * exactly, with compareTo equal to 0 meaning equal strings, or null when none matches.
 */
private IAttributeSet findComponent(IAttributeSet componentsSet, String idToFind)
{
	HashMap setMap = componentsSet.getAttributes();
	Collection mapValues = setMap.values();
	Iterator valuesIT = mapValues.iterator();

	while (valuesIT.hasNext())
	{
		IAttributeSet componentSet = (IAttributeSet) valuesIT.next();
		Reference compReference = (Reference) componentSet.getAttribute("CONFIG_REF");
		if (compReference.getElementName().compareTo(idToFind) == 0)
			return componentSet;
	}
	return null;
}

/**
 * Expands a cluster into its CLUSTER_MEMBERS brokers only when all is true. A cluster reached from
 * findConfigDependencies, where all is false, therefore contributes only itself, while a
 * notification walk pulls in every member broker. Members are walked with all true and onThisHost
 * false.
 */
private Vector findClusterDependencies(IDirElement cluster, Vector knownAlready, boolean all) throws Exception
{
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();

        if (DEBUG)
            System.out.println("Entering ConfigurationDependencies.findClusterDependencies");
        if (all)
        {
        Object brokers = cluster.getAttributes().getAttribute("CLUSTER_MEMBERS");

        IAttributeSet brokersSet = (IAttributeSet) brokers;
        HashMap attributes = brokersSet.getAttributes();

        Collection brokerRefs = attributes.values();
        Iterator brokerIt = brokerRefs.iterator();
        
        while (brokerIt.hasNext())
        {
            // Here the set's values are references themselves, not nested attribute sets.
            Reference broker = (Reference) brokerIt.next();
            String brokerName = broker.getElementName();

            if (!copyKnown.contains(dsFileSystem.getFSIdentity(brokerName)))
            {
                Vector brokerDependencies = findConfigDependenciesInternal(brokerName,copyKnown,true,false);
                dependencies.addAll(brokerDependencies);
                copyKnown.addAll(brokerDependencies);
            }
        }
        }
        if (DEBUG)
            System.out.println("ConfigurationDependencies.findClusterDependencies returning vector of size " +
                               dependencies.size());
        return dependencies;
    }

    /**
     * Contributes only the containers that host the given element, found by name, and whatever
     * they depend on.
     */
    private Vector findAgentManagerDependencies(IDirElement AM, Vector knownAlready, boolean all, boolean onThisHost) throws Exception
    {
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();

        findContainerForComponent(AM.getIdentity().getName(), copyKnown,dependencies,all);
        
        return dependencies;
    }

    /**
     * Adds the containers that host the given element. When FAULT_TOLERANCE_ROLE is absent or
     * "PRIMARY", it also checks versions and then adds every authentication domain, authorization
     * policy, certificate store, WS protocol, component collection and container collection, each
     * through the addDependency filter with onThisHost false. It then walks all agent managers and
     * directory services, the backup types as well when the release version is at least 102, and
     * every container when iwUpgrade is set. Any other role skips all of this.
     */
    private Vector findDSDependencies(IDirElement DS, Vector knownAlready, boolean all, boolean onThisHost) throws Exception
    {
        Vector copyKnown = new Vector(knownAlready);
        Vector dependencies = new Vector();

        findContainerForComponent(DS.getIdentity().getName(), copyKnown,dependencies,all);

        IAttributeSet topSet = DS.getAttributes();
        String ftRole = (String) topSet.getAttribute("FAULT_TOLERANCE_ROLE");
        if (ftRole == null || ftRole.equals("PRIMARY"))
        {
        
        // Throws before anything domain-wide is added if any configuration is older than the
        // minimum version.
        checkAllConfigVersions();      

        Query domainsQuery = new Query();
        domainsQuery.setFrom(new FromElementType("MF_AUTHENTICATION_DOMAIN"));
            IDirElement[] domains = dsFileSystem.getFSElements(domainsQuery, false);
        for (int i=0; i < domains.length; i++)
        {
            if (!copyKnown.contains(domains[i].getIdentity()))
            {
                // The identity goes into copyKnown even if addDependency rejected it, so a
                // rejected element is not reconsidered later in this walk.
                addDependency(dependencies,domains[i].getIdentity(),false);
                copyKnown.add(domains[i].getIdentity());
            }
        }

        
            Query policiesQuery = new Query();
            policiesQuery.setFrom(new FromElementType("MQ_AUTHORIZATION_POLICY"));
        IDirElement[] policies = dsFileSystem.getFSElements(policiesQuery, false);
        for (int i=0; i < policies.length; i++)
        {
            if (!copyKnown.contains(policies[i].getIdentity()))
                {
                addDependency(dependencies,policies[i].getIdentity(),false); 
                copyKnown.add(policies[i].getIdentity());
                }
        }

        
        Query cStoresQuery = new Query();
        cStoresQuery.setFrom(new FromElementType("MQ_CERTIFICATES_STORE"));
        IDirElement[] stores = null;
        try 
            {
             // A failed query is treated as finding no certificate stores.
             stores = dsFileSystem.getFSElements(cStoresQuery, false);
            } 
        catch (Exception doesntExist)
            {
               
            }

        if (stores !=    null)
        {
        for (int i=0; i < stores.length; i++)
        {
            if (!copyKnown.contains(stores[i].getIdentity()))
                {
                addDependency(dependencies,stores[i].getIdentity(),false);
                copyKnown.add(stores[i].getIdentity());
                }
        }
        }

        Query protocolsQuery = new Query();
        protocolsQuery.setFrom(new FromElementType("MQ_WS_PROTOCOL"));
        IDirElement[] protocols = null;
        try 
            {
             // A failed query is treated as finding no protocols, the same way as for certificate
             // stores.
             protocols = dsFileSystem.getFSElements(protocolsQuery, false);
            } 
        catch (Exception doesntExist)
            {
            
            }
        if (protocols != null)
        {
            for (int i = 0; i < protocols.length; i++)
            {
            if (!copyKnown.contains(protocols[i].getIdentity()))
            {
                addDependency(dependencies,protocols[i].getIdentity(),false);
                copyKnown.add(protocols[i].getIdentity());
            }

            }
        }
        

        
        Query compColQuery = new Query();
        compColQuery.setFrom(new FromElementType("MF_COMPONENT_COLLECTION"));
            IDirElement[] compCols = dsFileSystem.getFSElements(compColQuery, false);
        for (int i=0; i < compCols.length; i++)
        {
            if (!copyKnown.contains(compCols[i].getIdentity()))
                {
                addDependency(dependencies,compCols[i].getIdentity(),false);
                copyKnown.add(compCols[i].getIdentity());
                }
        }

        Query containerColQuery = new Query();
        containerColQuery.setFrom(new FromElementType("MF_CONTAINER_COLLECTION"));
            IDirElement[] containerCols = dsFileSystem.getFSElements(containerColQuery, false);
        for (int i=0; i < containerCols.length; i++)
        {
            if (!copyKnown.contains(containerCols[i].getIdentity()))
                {
                addDependency(dependencies,containerCols[i].getIdentity(),false);
                copyKnown.add(containerCols[i].getIdentity());
                }
        }

        // onThisHost is inverted here: if this element was walked on this host, the other agent
        // managers and directory services are walked as not local. The element itself is already
        // known, so it is not revisited.
        findTypeAndDependencies("MF_AGENT_MANAGER",dependencies,copyKnown,all,!onThisHost);
        findTypeAndDependencies("MF_DIRECTORY_SERVICE",dependencies,copyKnown,all,!onThisHost);

        // The release version is parsed as an integer here, so a non-numeric value throws
        // NumberFormatException out of the walk instead of being ignored as it is in
        // addDependency.
        if (new Integer(DS.getIdentity().getReleaseVersion()).intValue() >= 102)
        {
            findTypeAndDependencies("MF_BACKUP_DIRECTORY_SERVICE",dependencies,copyKnown,all,!onThisHost);
            findTypeAndDependencies("MF_BACKUP_AGENT_MANAGER",dependencies,copyKnown,all,!onThisHost);  
        }
            
        if (iwUpgrade)      
        {
            // Runs only during a whole-domain upgrade, and adds to copyKnown directly.
            addAllContainersToDependencies(copyKnown, dependencies);
        }
        }

        return dependencies; 
    }



    /**
     * Queries every element of the given type and walks each one not yet known, appending the
     * results to the caller's dependencies and copyKnown lists.
     */
    private void findTypeAndDependencies(String type, Vector dependencies, Vector copyKnown, boolean all, boolean onThisHost) throws Exception
    {
       Query query = new Query();
       query.setFrom(new FromElementType(type));
       IDirElement[] ams = dsFileSystem.getFSElements(query,false);
       for (int i = 0; i < ams.length; i++)       
       {
           String name = ams[i].getIdentity().getName();
           if (!copyKnown.contains(ams[i].getIdentity())) 
           {
               Vector elDependencies = findConfigDependenciesInternal(name,copyKnown,all,onThisHost);
               dependencies.addAll(elDependencies);
               copyKnown.addAll(elDependencies);
           }
       }
            
    }


    /**
     * First finds the containers that host the daemon. If that produced no new dependencies and
     * none of the hosting containers was already known, it returns the empty result without
     * following the daemon's CONTAINERS; for example, a daemon hosted by container C1 whose walk
     * yielded nothing and which was not known stops here. Otherwise every container the daemon
     * starts is walked and marked NOTROOT, and also LOCAL when onThisHost is true.
     */
    Vector findDaemonDependencies(IDirElement daemon, Vector knownAlready, boolean all, boolean onThisHost) throws Exception
    {
        if (DEBUG)
            System.out.println("ConfigurationDependencies.findDaemonDependencies starting " + daemon.getIdentity().getName());

        ArrayList startsContainers = new ArrayList();
        Vector dependencies = new Vector();
        Vector copyKnown = new Vector(knownAlready);

        ArrayList<IElementIdentity> inContainers = findContainerForComponent(daemon.getIdentity().getName(), copyKnown,dependencies, all);

        if (dependencies.size() == 0)
        {   
            if (DEBUG)
            {
                System.out.println("ConfigurationDependencies.findDaemonDependencies found no dependencies for " + daemon.getIdentity().getName());
                System.out.println("ConfigurationDependencies.findDaemonDependencies printing inContainers");
                for (int i=0; i < inContainers.size(); i++)
                    System.out.print(" " + inContainers.get(i).getName());
                System.out.println();
                System.out.println("ConfigurationDependencies.findDaemonDependencies printing copyKnown");
                for (int i=0; i < copyKnown.size(); i++)
                    System.out.print(" " + ((IElementIdentity)copyKnown.get(i)).getName());
                System.out.println();
            }
   
            // A daemon that no container hosts skips this early return and still follows its
            // started containers.
            if (inContainers.size() > 0)
            {
                boolean known = false;
                for (IElementIdentity id: inContainers)
                {
                    if (copyKnown.contains(id))
                        known = true;
                }
   
                if (!known)
                    return dependencies;
            }
        }

        // Each entry of CONTAINERS is an attribute set holding a CONTAINER_REF reference to a
        // started container.
        IAttributeSet containers = (IAttributeSet)daemon.getAttributes().getAttribute("CONTAINERS");
        HashMap containersMap =  containers.getAttributes();
        Collection containersCollection = containersMap.values();
        Iterator containersIterator = containersCollection.iterator();
            
        while (containersIterator.hasNext())
        {
            IAttributeSet containerSet = (IAttributeSet) containersIterator.next();
            Reference containerRef = (Reference) containerSet.getAttribute("CONTAINER_REF");
            String containerName = containerRef.getElementName();
            IElementIdentity childID = dsFileSystem.getFSIdentity(containerName);
            if (DEBUG)
                System.out.println("ConfigurationDependencies.findDaemonDependencies adding " + childID + " to startsContainers list");
            // Recorded whether or not the container is known, so the markers below reach every
            // started container.
            startsContainers.add(childID);
            if (!copyKnown.contains(childID)) 
            {
                Vector containerDependencies = findConfigDependenciesInternal(containerName, copyKnown,all,onThisHost);
                copyKnown.addAll(containerDependencies);
                dependencies.addAll(containerDependencies);
            }
        }
                
        Iterator markContainers = startsContainers.iterator();
        while (markContainers.hasNext())  
        {
            IElementIdentity childContainer = (IElementIdentity) markContainers.next();
            if (DEBUG)
                System.out.println("ConfigurationDependencies.findDaemonDependencies setting " + childContainer.getName() + " to NOTROOT");
            // NOTROOT is applied even to containers walked earlier, which keeps the marker
            // independent of the order of the walk.
            addSpecialMarker(childContainer,"NOTROOT");
            if (onThisHost)
            {
                addSpecialMarker(childContainer,"LOCAL");
            }
        }
                     
        return dependencies;
            
            
    }

    /**
     * Adds a marker string to the container's entry, creating the entry if it is missing; the same
     * marker is never added twice. These entries also hold component identities, so code that
     * reads them must handle both strings and identities.
     */
    private void addSpecialMarker(IElementIdentity container, String specialChildName)
    {

        if (DEBUG)
            System.out.println("ConfigurationDependencies adding " + specialChildName + " to " + container.getName());


        Vector alreadySet = (Vector) m_containerComponents.get(container);


        if (alreadySet != null)
        {   
            if (!alreadySet.contains(specialChildName))
                alreadySet.add(specialChildName);
        }              
        else
        {
            alreadySet = new Vector();
            alreadySet.add(specialChildName);
            m_containerComponents.put(container,alreadySet);
        }
    }


    /**
     * Appends the identity only when one of three cases holds: release "105" with m_allowUpgraded
     * and onThisHost both true; a numeric release from 102 to 104 inclusive; or an XQ_CONTAINER
     * whose product version is not "8.5". For example, "103" is accepted, while "105" walked as
     * not on this host is rejected unless it is an XQ container. The method does not check for
     * duplicates; callers rely on their known lists for that.
     */
    private void addDependency(Vector dependencies, IElementIdentity id, boolean onThisHost) throws Exception
    {
        String releaseVersion = id.getReleaseVersion();
        int versionInt = 0;
        try
        {
            // A non-numeric release leaves versionInt at 0, so only the "105" case and the XQ case
            // can still admit the identity.
            versionInt = new Integer(releaseVersion).intValue();
        }
        catch (NumberFormatException e)
        {
            //do nothing
        }
        
        boolean allowIt = (releaseVersion.equals("105") && m_allowUpgraded && onThisHost);

        // The product version lookup runs only for XQ_CONTAINER identities, because && stops early
        // for other types.
        boolean okToAddESBContainer = ((id.getType().equals("XQ_CONTAINER")) && !(isESBContainerUpgraded(id)));

        // && binds tighter than ||, so the middle test is a single range check.
        if (allowIt ||
            102 <= versionInt && versionInt <= 104 ||
            okToAddESBContainer)
        
        {   
            if (DEBUG)
                System.out.println("ConfigurationDependencies.addDependency adding " + id.getName());
            dependencies.add(id);
        }
        
    }

    private boolean isESBContainerUpgraded(IElementIdentity id) throws Exception
    {
        // Depends on m_utils having been set by the constructor; it returns true only for the
        // exact product version string "8.5".
        return m_utils.getProductVersion(id.getName()).equals("8.5");
    }

    /**
     * Throws MigrationException for the first container, and then the first element of the MF and
     * MQ types, whose release version sorts below "102". The comparison is between strings,
     * character by character: for example, "101" fails and "104" passes.
     */
    private void checkAllConfigVersions() throws Exception
    {
        Query query = new Query();
        query.setFrom(new FromElementType("MF_CONTAINER"));
        IDirElement[] fsContainers = dsFileSystem.getFSElements(query, false);

        for (IDirElement container : fsContainers)
        { 
            IElementIdentity id;
            // Containers are checked in their own pass first, so a too-old container is reported
            // before any other type.
            if ( (id = container.getIdentity()).getReleaseVersion().compareTo("102") < 0)           
                throw new MigrationException("Cannot perform upgrade - found configurations of unsupported versions: "
                                             + id.getName() + " of version " + id.getReleaseVersion());
                                             
        }
        
            ArrayList allTypes = new ArrayList();
            allTypes.addAll(ConfigUpgrade.MF_TYPES);
            // MF_HOST_MANAGER elements are left out of the version check; remove takes out only
            // the first occurrence of that type.
            allTypes.remove("MF_HOST_MANAGER");
            allTypes.addAll(ConfigUpgrade.MQ_TYPES);
            Iterator types = allTypes.iterator();
            
            while (types.hasNext())
	    {  
		
                String type = (String) types.next();

                // Skipped because containers were already checked above.
                if (!type.equals("MF_CONTAINER"))  
                {
                    query = new Query();
                    query.setFrom(new FromElementType(type));
                    
                    IDirElement[] els = dsFileSystem.getFSElements(query, false);
                    
                    for (IDirElement el : els)
                    {  
			IElementIdentity id;
			
			if ( (id = el.getIdentity()).getReleaseVersion().compareTo("102") < 0)
			    throw new MigrationException("Cannot perform upgrade - found configurations of unsupported versions: "
							 + id.getName() + " of version " + id.getReleaseVersion());
                    }    
                }
            }
    }

    /**
     * Throws OSrvrXSrvrException if any service listed in the XQ container's services set exists
     * under "/xqServices/" with type_ref XMLServiceType or OrchestrationServiceType. Services with
     * no element are ignored. During a whole-domain upgrade (iwUpgrade true) no check is made, so
     * such containers stay in the result.
     */
    private void checkOSrvrXSrvr(IAttributeSet services, IDirectoryAdminService dsAdmin) throws DirectoryServiceException, OSrvrXSrvrException
    {  
        
        

        if (!iwUpgrade)
        {        
        HashMap servicesMap = services.getAttributes();
        Collection servicesMaps = servicesMap.values();
        Iterator servicesMapsIt = servicesMaps.iterator();
        
        while (servicesMapsIt.hasNext())
        {  
            IAttributeSet serviceSet = (IAttributeSet) servicesMapsIt.next();
            String serviceName = (String) serviceSet.getAttribute("service_ref");
    

            // service_ref is a bare service name, so the storage path is built by prefixing the
            // services folder.
            IDirElement serviceEl = dsAdmin.getElement("/" + "xqServices" + "/" + serviceName,false);
        
            if (serviceEl != null)
            {
                String serviceType = (String) serviceEl.getAttributes().getAttribute("type_ref");
                if (serviceType.equals("XMLServiceType") || serviceType.equals("OrchestrationServiceType"))
                    throw new OSrvrXSrvrException(); 

            }         
        }
        
        }       

        
        
    }


    

}
