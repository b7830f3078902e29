/*
 * Converts a directory's stored configuration to a newer layout and stamps release versions,
 * either across the whole directory through convert or for one authentication domain,
 * authorization policy domain or SPI through doUpgrade5to6. A full conversion first rewrites the
 * link and attribute-list sets inside the view element and stores it. It then walks the stored
 * link targets through a LogicalNameSpace, turning brokers and clusters into folders of _Default
 * entries and rebuilding component and container collections. Next it marks template and instance
 * entries, walks every directory to set release versions while collecting SPIs, files those SPIs
 * into new folders, deletes the /mx directory and imports the seed files. The instance methods
 * share only the directory service held in m_ds; the static helpers build the semicolon-joined
 * TOOL_ATTRIBUTES strings that every step stores.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.impl.CanonicalName;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class converts a 5.0 configuration in the directory to 6.0 format
 *
 */
public final class Convert5to6 
{
    // in directory
    private static final String     VIEW_ELEMENT_NAME = "/_MFSchema/view";
    /**
     * Meta-attribute key holding a semicolon-joined string such as
     * "TYPE=MQ_QUEUES;CONFIG_VERSION=99;PRODUCT_VERSION=5.0"; folders, entries and complex links
     * all carry it.
     */
    private static final String		TOOL_ATTRIBUTES = "TOOL_ATTRIBUTES";
    /**
     * Name of the attribute list in the view element that fixAttributeValues collapses to a single
     * TOOL_ATTRIBUTES item.
     */
    private static final String		_MFAttributesValues = "_MFAttributesValues";
    /**
     * A set holding this key is treated as a link, and the key's string value is the storage name
     * the link points to.
     */
    private static final String		_MFLinkObject = "_MFLinkObject";

    /**
     * Type marking authorization policy domains; their links become complex links and their
     * descriptors are renamed.
     */
    private static final String		MQ_AUTHORIZATION_POLICY  = "MQ_AUTHORIZATION_POLICY";
    /**
     * Boolean flag that fixAllComplexLinks sets to TRUE on domain links, next to a
     * _MFComplexAttributes set carrying their tool attributes.
     */
    private static final String		_MFComplexLink        = "_MFComplexLink";
    private static final String		_MFComplexAttributes  = "_MFComplexAttributes";

    /**
     * Prefix of the first field of every generated tool-attribute string.
     */
    private static final String		TYPE_ATT    =  "TYPE=";
    /**
     * Prefix written for a pure folder whose single view value is non-empty.
     */
    private static final String		SYSTEM_ATT  =  "SYSTEM=";
    /**
     * Logical name of the entry that holds a configuration element inside the folder built for it.
     */
    private static final String		_Default  =  "_Default";
    /**
     * Logical name given to a renamed policy descriptor, beside the policy's other entries.
     */
    private static final String     _MQPolicyDescriptor  =  "_MQPolicyDescriptor";
    
//  directories
    private static final String		MX_DIR        =  "/mx";
    
    /**
     * Type name placed in MF_TYPES_ALWAYS_UPGRADED together with the MF service types.
     */
    private static final String     _MFview         = "_MFview";

    // seed files
    private static final String[]   SEED_FILES = {  "hints.seed",
                                                    "matypes21.seed",
                                                    "mftypes20.seed",
                                                    "mftypes21.seed",
                                                    "mqtypes50.seed",
                                                    "mqtypes60.seed",
                                                    "smctypes.seed",
                                                 };
	   
    // versions seen in data
    private static final String		VERSION_99 = "99";
    /**
     * Release version given to elements of MF_TYPES_ALWAYS_UPGRADED and to everything the
     * single-config upgrades touch; every other element gets VERSION_99.
     */
    private static final String		VERSION_100 = "100";
    
    // values used in data
    private static final String     VERSION_5    = "5.0";
    private static final String     VERSION_6    = "6.0";
     
    private static final String     RELEASE_VERSION_5    = "5.0";
    private static final String     RELEASE_VERSION_6    = "6.0";
	/**
	 * Product version written into generateUpgradedMFAttributes strings.
	 */
	private static final String		RELEASE_VERSION_21 = "2.1";
	   
    // stored in attributes
    private static final String		CONFIG_VERSION_ATTRIBUTE_5             =  "CONFIG_VERSION=5.0";
    /**
     * Config version for types outside MF_TYPES_ALWAYS_UPGRADED in generateNewAttributes.
     */
    private static final String		CONFIG_VERSION_ATTRIBUTE_99            =  "CONFIG_VERSION=99";
	/**
	 * Config version shared by both upgraded attribute strings.
	 */
	private static final String		CONFIG_VERSION_ATTRIBUTE_100           =  "CONFIG_VERSION=100";
	private static final String		PRODUCT_VERSION                        =  "PRODUCT_VERSION=";
    private static final String     PRODUCT_VERSION_ATTRIBUTE_5          =  "PRODUCT_VERSION=5.0";
    private static final String     PRODUCT_VERSION_ATTRIBUTE_6          =  "PRODUCT_VERSION=6.0";
    /**
     * Product version used only for XQ_CONTAINER tool attributes.
     */
    private static final String     PRODUCT_VERSION_ESB_CONTAINER          =  "PRODUCT_VERSION=5.5";

    private static final String		MF_AUTHENTICATION_DOMAIN                  =  "MF_AUTHENTICATION_DOMAIN";
    private static final String		MF_DIRECTORY_SERVICE                  =  "MF_DIRECTORY_SERVICE";
    private static final String		MF_AGENT_MANAGER                  =  "MF_AGENT_MANAGER";
    private static final String		MF_ACTIVATION_DAEMON                  =  "MF_ACTIVATION_DAEMON";
    private static final String		MF_COMPONENT_COLLECTION                  =  "MF_COMPONENT_COLLECTION";
    private static final String		MF_CONTAINER_COLLECTION                  =  "MF_CONTAINER_COLLECTION";
    private static final String		MF_COLLECTION_MONITOR                  =  "MF_COLLECTION_MONITOR";

	/**
	 * Types that get release version 100 and upgraded tool attributes whatever version the data
	 * shows; MF_AUTHENTICATION_DOMAIN and MF_ACTIVATION_DAEMON are not members, so they take the
	 * 99 path.
	 */
	private static final HashSet MF_TYPES_ALWAYS_UPGRADED = new HashSet();

    /**
     * Filled once at class load, before any static method can read the set.
     */
    static
    {
	    MF_TYPES_ALWAYS_UPGRADED.add(MF_DIRECTORY_SERVICE);
	    MF_TYPES_ALWAYS_UPGRADED.add(MF_AGENT_MANAGER);
	    MF_TYPES_ALWAYS_UPGRADED.add(MF_COMPONENT_COLLECTION);
	    MF_TYPES_ALWAYS_UPGRADED.add(MF_CONTAINER_COLLECTION);
	    MF_TYPES_ALWAYS_UPGRADED.add(MF_COLLECTION_MONITOR);
	    MF_TYPES_ALWAYS_UPGRADED.add(_MFview);
    }
    
    //Message Q broker
    private static final String		MQ_BROKER                  =  "MQ_BROKER";
    private static final String		MQ_CLUSTER                  =  "MQ_CLUSTER";
    /**
     * Attribute set in a broker or cluster element holding the references to its acceptor,
     * routing, queue and global-subscription elements; convertBrokerOrCluster reads it without a
     * null check.
     */
    private static final String CONFIG_ELEMENT_REFERENCES = "CONFIG_ELEMENT_REFERENCES";
    private static final String ACCEPTOR_CONFIG_ELEMENT_REF = "ACCEPTOR_CONFIG_ELEMENT_REF";
    private static final String ACCEPTORS                 = "Acceptors";
    private static final String ACCEPTOR_LIST             = "ACCEPTOR_LIST";
    private static final String ACCEPTOR_NAME             = "ACCEPTOR_NAME";
    private static final String MQ_ACCEPTORS             = "MQ_ACCEPTORS";
    private static final String PROTOCOLS               = "PROTOCOLS";
    private static final String DIRECT_URL_MAP          = "DIRECT_URL_MAP";
    private static final String PROTOCOL                = "PROTOCOL";
    private static final String URL                     = "URL";
    private static final String ROUTING_CONFIG_ELEMENT_REF = "ROUTING_CONFIG_ELEMENT_REF";
    private static final String ROUTING             = "Routing";
    private static final String ROUTE_LIST             = "ROUTE_LIST";
    private static final String QUEUE_CONFIG_ELEMENT_REF = "QUEUE_CONFIG_ELEMENT_REF";
    private static final String QUEUES             = "Queues";
    private static final String MQ_QUEUES             = "MQ_QUEUES";
    private static final String GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF = "GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF";
    private static final String GLOBAL_SUBSCRIPTIONS             = "Global Subscriptions";
    private static final String MQ_GLOBAL_SUBSCRIPTIONS             = "MQ_GLOBAL_SUBSCRIPTIONS";
	private static final String		FORWARD_NOTIFICATIONS    = "FORWARD_NOTIFICATIONS";
    private static final String COMPONENTS = "COMPONENTS";
    private static final String COMPONENT_RUNTIME_ID = "COMPONENT_RUNTIME_ID";
    private static final String CONFIG_REF = "CONFIG_REF";
    private static final String MONITOR_METRICS = "MONITOR_METRICS";
    private static final String CONTAINERS = "CONTAINERS";
    private static final String CONTAINER_RUNTIME_ID = "CONTAINER_RUNTIME_ID";
	/**
	 * Directory whose elements mapLogicalContainerNames reads to resolve container names to
	 * storage names.
	 */
	private static final String CONTAINERS_DIR = "/containers";
    private static final String CONTAINER_NAME = "CONTAINER_NAME";
	/**
	 * Appended by appendTemplateAttribute for template elements; INSTANCE_TYPE below is for
	 * elements with a super element.
	 */
	private static final String PROTOTYPE_TYPE = "TEMPLATE_TYPE=prototype";
	private static final String INSTANCE_TYPE = "TEMPLATE_TYPE=instance";

    // service attributes
    private static final String     _MFDomainDescriptor = "_MFDomainDescriptor";
    /**
     * Set copied into both of the names below and then deleted when an authentication domain is
     * upgraded.
     */
    private static final String     CONNECTION_PARAMETERS_5 = "CONNECTION_PARAMETERS";
    private static final String     AUTH_SPI_CONNECTION_PARAMETERS_6 = "AUTH_SPI_CONNECTION_PARAMETERS";
    private static final String     MGMT_SPI_CONNECTION_PARAMETERS_6 = "MGMT_SPI_CONNECTION_PARAMETERS";
    
	private static final String XQ_CONTAINER         =  "XQ_CONTAINER";

	// Management SPI
    private static final String     MF_MANAGEMENT_SPI = "MF_MANAGEMENT_SPI";
    private static final String     LOAD_AT_STARTUP   = "LOAD_AT_STARTUP";
    /**
     * Logical folder created for Management SPIs only when at least one exists; entries inside it
     * are named SPI0, SPI1 and so on.
     */
    private static final String     MGMT_SPI_FOLDER   = "/Management SPIs";

	// Authentication SPI
	private static final String     MF_AUTHENTICATION_SPI = "MF_AUTHENTICATION_SPI";
    /**
     * Authentication SPI counterpart of MGMT_SPI_FOLDER, named the same way.
     */
    private static final String     AUTH_SPI_FOLDER   = "/Authentication SPIs";
    

    /*
     * converts the whole directory
     */
    public static void convert(IDirectoryAdminService ds) throws Exception
    {
        // All conversion state lives in the instance through m_ds, so each call works on a fresh
        // object.
        new Convert5to6(ds).doConvert();        
    }
	
	/**
	 * Dispatches on the exact type string; configType must be non-null because equals is called on
	 * it, and any type other than the four handled raises DirectoryServiceException.
	 */
	public static void doUpgrade5to6(IDirectoryAdminService ds, String configType, String configLogicalPath) throws Exception
	{
		if (configType.equals(MF_AUTHENTICATION_DOMAIN))
		{
			upgradeAuthDomain(ds, configLogicalPath);
		} 
		else if (configType.equals(MQ_AUTHORIZATION_POLICY))
		{
			upgradePoliciesDomain(ds, configLogicalPath);
		} else if (configType.equals(MF_MANAGEMENT_SPI)) {
			upgradeManagementSPI(ds, configLogicalPath);
		} else if (configType.equals(MF_AUTHENTICATION_SPI)) {
				upgradeAuthSPI(ds, configLogicalPath);
		} else {
			throw new DirectoryServiceException("Cannot upgrade config type " + configType);
		}
	}
	
	/**
	** this will upgrade just a single authentication domain
	*/
	private static void upgradeAuthDomain(IDirectoryAdminService ds, String logicalPath) throws Exception
	{
		// fix _MFDomainDescriptor
		String checkLogicalPath = logicalPath;
		// A path given without the descriptor gets it appended, e.g. "/Domains/D1" becomes
		// "/Domains/D1/_MFDomainDescriptor"; the meta-attribute call below cuts it off again to
		// reach the domain folder.
		if (checkLogicalPath.indexOf(_MFDomainDescriptor) == -1)
		{
			checkLogicalPath = checkLogicalPath + "/" + _MFDomainDescriptor;
		}
		LogicalNameSpace logical = new LogicalNameSpace();
		// The name space is built from the directory's current state only to translate the logical
		// path into a storage name.
		logical.init(ds, null, null);

		String descriptorName = logical.storageFromLogical(checkLogicalPath);
		IDirElement descriptor = ds.getElement(descriptorName, true);
		IAttributeSet descriptorSet = descriptor.getAttributes();

		// Parameters inherited from a template are left alone; only locally stored ones are split
		// into the two new sets.
		IAttributeSet connectionParameters5 = (IAttributeSet) descriptorSet.getAttribute(CONNECTION_PARAMETERS_5);
		if (connectionParameters5 != null && !descriptorSet.getAttributeMetaData(CONNECTION_PARAMETERS_5).isFromTemplate()) 
		{
			// The same keys and values go into both the authentication and management parameter
			// sets, so each starts as a full copy of the old entries.
			IAttributeSet authSPIParam6 = descriptorSet.createAttributeSet(AUTH_SPI_CONNECTION_PARAMETERS_6);
			HashMap paramTable = connectionParameters5.getAttributes();
			Iterator iter = paramTable.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Object value = paramTable.get(key);
				authSPIParam6.setObjectAttribute(key, value);
			}

			IAttributeSet mgmtSPIParam6 = descriptorSet.createAttributeSet(MGMT_SPI_CONNECTION_PARAMETERS_6);
			iter = paramTable.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Object value = paramTable.get(key);
				mgmtSPIParam6.setObjectAttribute(key, value);
			}

			// The old set is deleted only after both copies are filled, since paramTable is read
			// from it.
			descriptorSet.deleteAttribute(CONNECTION_PARAMETERS_5);
		}

		// The edited descriptor is written back before its release version is changed.
		ds.setElement(descriptor.doneUpdate(), null);
		ds.setElementReleaseVersion(descriptorName, VERSION_100);

		HashMap map = new HashMap();
		// Yields "TYPE=MF_AUTHENTICATION_DOMAIN;CONFIG_VERSION=100;PRODUCT_VERSION=2.1" for the
		// domain folder.
		map.put(TOOL_ATTRIBUTES, generateUpgradedMFAttributes(MF_AUTHENTICATION_DOMAIN));
		
		((IDirectoryFileSystemService) ds).setMetaAttributes(checkLogicalPath.substring(0, checkLogicalPath.indexOf("/"+_MFDomainDescriptor)), map);

		// fix all groups
		String groupsDirectory = descriptorName.substring(0, descriptorName.lastIndexOf("/")) + "/_MFGroups";
		// Groups sit beside the descriptor: a descriptor stored at "/d/x/desc" gives the directory
		// "/d/x/_MFGroups".
		Query findGroups = new Query();
		From fromDirectory =  new FromDirectory(groupsDirectory);
		findGroups.setFrom(fromDirectory);
		IDirElement[] groups = ds.getElements(findGroups, false);
		for (int i = 0; i < groups.length; i++)
		{
			String storageId = groups[i].getIdentity().getName();
			// Keeps the trailing slash, so "/d/x/_MFGroups/g7" gives "/d/x/_MFGroups/" and the new
			// name is that plus GROUP_NAME.
			String directoryName = storageId.substring(0, storageId.lastIndexOf("/")+1);
			String groupName = (String) groups[i].getAttributes().getAttribute("GROUP_NAME");
			// Each group is re-stored under its GROUP_NAME in the same directory, and the old one
			// is deleted; if the name already matches, the group is left where it is.
			if (!storageId.equals(directoryName+groupName))
			{
				// The clone is stored before the old element is deleted, so the group exists under
				// its new name before the old one is removed.
				IDirElement newGroup = ds.cloneElement(storageId, directoryName+groupName, null);
				ds.setElement(newGroup.doneUpdate(), null);
				ds.deleteElement(storageId, null);
			}
			// Runs for moved and unmoved groups alike, always on the GROUP_NAME-based storage
			// name.
			ds.setElementReleaseVersion(directoryName+groupName, VERSION_100);
		}
		
		// fix all users
		String usersDirectory = descriptorName.substring(0, descriptorName.lastIndexOf("/")) + "/_MFUsers";
		// Users follow the group pattern, keyed by USER_NAME in the sibling _MFUsers directory.
		Query findUsers = new Query();
		fromDirectory =  new FromDirectory(usersDirectory);
		findUsers.setFrom(fromDirectory);
		IDirElement[] users = ds.getElements(findUsers, false);
		for (int i = 0; i < users.length; i++)
		{
			String storageId = users[i].getIdentity().getName();
			String directoryName = storageId.substring(0, storageId.lastIndexOf("/")+1);
			String userName = (String) users[i].getAttributes().getAttribute("USER_NAME");
			if (!storageId.equals(directoryName+userName))
			{
				IDirElement newUser = ds.cloneElement(storageId, directoryName+userName, null);
				ds.setElement(newUser.doneUpdate(), null);
				// Deletes by the element's original storage name, the same value as storageId.
				ds.deleteElement(users[i].getIdentity().getName(), null);
			}
			ds.setElementReleaseVersion(directoryName+userName, VERSION_100);			
		}
	}
	
	/**
	** this will upgrade just a single authorization policy domain
	*/
	private static void upgradePoliciesDomain(IDirectoryAdminService ds, String logicalPath) throws Exception
	{
		// Same descriptor-appending rule as upgradeAuthDomain, with _MQPolicyDescriptor as the
		// suffix.
		String checkLogicalPath = logicalPath;
		if (checkLogicalPath.indexOf(_MQPolicyDescriptor) == -1)
		{
			checkLogicalPath = checkLogicalPath + "/" + _MQPolicyDescriptor;
		}
		LogicalNameSpace logical = new LogicalNameSpace();
		logical.init(ds, null, null);
		String descriptorName = logical.storageFromLogical(checkLogicalPath);
		// The policy descriptor keeps its content; only its release version changes.
		ds.setElementReleaseVersion(descriptorName, VERSION_100);
		
		HashMap map = new HashMap();
		// Yields "TYPE=MQ_AUTHORIZATION_POLICY;CONFIG_VERSION=100;PRODUCT_VERSION=6.0", the MQ
		// variant with product version 6.0.
		map.put(TOOL_ATTRIBUTES, generateUpgradedMQAttributes(MQ_AUTHORIZATION_POLICY));
		((IDirectoryFileSystemService) ds).setMetaAttributes(checkLogicalPath.substring(0, checkLogicalPath.indexOf("/"+_MQPolicyDescriptor)), map);
		
		// fix all acls
		String aclsDirectory = descriptorName.substring(0, descriptorName.lastIndexOf("/")) + "/_MQACLs";
		// ACLs live in the descriptor's sibling _MQACLs directory and receive only the new release
		// version, with no content or name change.
		Query findAcls = new Query();
		From fromDirectory =  new FromDirectory(aclsDirectory);
		findAcls.setFrom(fromDirectory);
		IDirElement[] acls = ds.getElements(findAcls, false);
		for (int i = 0; i < acls.length; i++)
		{
			ds.setElementReleaseVersion(acls[i].getIdentity().getName(), VERSION_100);
		}

		// fix all qops
		String qopsDirectory = descriptorName.substring(0, descriptorName.lastIndexOf("/")) + "/_MQQoPs";
		// QoPs in the sibling _MQQoPs directory are handled exactly like ACLs.
		Query findQops = new Query();
		fromDirectory =  new FromDirectory(qopsDirectory);
		findQops.setFrom(fromDirectory);
		IDirElement[] qops = ds.getElements(findQops, false);
		for (int i = 0; i < qops.length; i++)
		{
			ds.setElementReleaseVersion(qops[i].getIdentity().getName(), VERSION_100);
		}
	}
	
	/*
	** This will upgrade an individual Management SPI which has been added to the directory
	*/
	private static void upgradeManagementSPI(IDirectoryAdminService ds, String logicalPath) throws Exception
	{
		LogicalNameSpace logical = new LogicalNameSpace();
		logical.init(ds, null, null);
		String spiName = logical.storageFromLogical(logicalPath);
		IDirElement spiElement = ds.getElement(spiName, true);
		IAttributeSet spiSet = spiElement.getAttributes();
		
		// A locally stored LOAD_AT_STARTUP keeps its value, and a null one becomes TRUE; a
		// template-supplied value is not touched.
		if (!spiSet.getAttributeMetaData(LOAD_AT_STARTUP).isFromTemplate()) {
			Boolean loadAtStartup = (Boolean)spiSet.getAttribute(LOAD_AT_STARTUP);
			Boolean newValue = loadAtStartup != null ? loadAtStartup : Boolean.TRUE;
			spiSet.setBooleanAttribute(LOAD_AT_STARTUP, newValue);
		}

		ds.setElement(spiElement.doneUpdate(), null);
		// Written back first, then stamped with release version 100.
		ds.setElementReleaseVersion(spiName, VERSION_100);

		HashMap map = new HashMap();
		// Unlike the domain upgrades, logicalPath is used as given, since the SPI entry itself
		// carries the tool attributes.
		map.put(TOOL_ATTRIBUTES, generateUpgradedMFAttributes(MF_MANAGEMENT_SPI));
		((IDirectoryFileSystemService) ds).setMetaAttributes(logicalPath, map);
	}
	
	/*
	** This will upgrade an individual Authentication SPI which has been added to the directory
	*/
	private static void upgradeAuthSPI(IDirectoryAdminService ds, String logicalPath) throws Exception
	{
		// Authentication SPIs need no content change: only release version and tool attributes are
		// set.
		LogicalNameSpace logical = new LogicalNameSpace();
		logical.init(ds, null, null);
		String spiName = logical.storageFromLogical(logicalPath);
		ds.setElementReleaseVersion(spiName, VERSION_100);
		
		HashMap map = new HashMap();
		map.put(TOOL_ATTRIBUTES, generateUpgradedMFAttributes(MF_AUTHENTICATION_SPI));
		((IDirectoryFileSystemService) ds).setMetaAttributes(logicalPath, map);
	}
	

   /**
    * Directory service shared by every instance method; set once by the constructor.
    */
   IDirectoryAdminService m_ds;

   Convert5to6(IDirectoryAdminService ds)
   {
       m_ds = ds;
   }

   private void doConvert() throws Exception
   {        
	   // First pass over the view: gather every set that holds a link object, capturing the link
	   // targets before fixAllComplexLinks renames policy descriptors and rewrites their link
	   // values.
	   IDirElement viewElement = m_ds.getElement(VIEW_ELEMENT_NAME, true);
	   ArrayList links = new ArrayList();
	   findAttributeSetsByNameContained(viewElement, _MFLinkObject, links);
	   ArrayList linkValues = getAllLinkValues(links);
	   fixAllComplexLinks(links);
	   m_ds.setElement(viewElement.doneUpdate(), null);
	   
	   // fix view attributes
	   viewElement = m_ds.getElement(VIEW_ELEMENT_NAME, true);
	   System.out.println(viewElement);
	   // The list rewrite must come after fixAllComplexLinks, which still reads the type and
	   // version items that fixAttributeValues replaces.
	   fixAttributeDefinitions(viewElement);
	   ArrayList lists = new ArrayList();
	   findAttributeSetsByName(viewElement, _MFAttributesValues, lists);
	   fixAllAttributeLists(lists);
	   m_ds.setElement(viewElement.doneUpdate(), null);
	   
	   // A new name space is initialised only after both view writes, so it reads the rewritten
	   // view.
	   LogicalNameSpace logical = new LogicalNameSpace();
	   logical.init(m_ds, null, null);
	   // add elements in view to logical
	   addToLogicalNameSpaceAndUpgradeIfNeeded(linkValues, logical);
  	   addTemplateAttributes(logical);
	   // Broker restructuring and template markers are persisted together in one store.
	   logical.storeUpdates();
	   
	   // create SPIs folders and add Management and Authentication SPIs to view
	   ArrayList mgmtSPIs = new ArrayList();
	   ArrayList authSPIs = new ArrayList();
	   // Passing "99" and "100" means always-upgraded types get 100 and all others 99; the two
	   // lists come back filled with SPI storage names.
	   modifyReleaseVersion(VERSION_99, VERSION_100, mgmtSPIs, authSPIs);
	   
	   // Re-initialised so the SPI folders are added on top of the updates stored above.
	   logical = new LogicalNameSpace();
	   logical.init(m_ds, null, null);
	   // storeUpdates runs only when addSPIsToView reports it added something.
	   if(addSPIsToView(logical, mgmtSPIs, authSPIs))
	   {
		logical.storeUpdates();
	   }
	   
	   
	   // remove the /mx directory
	   m_ds.deleteDirectory(MX_DIR, null);
	   
	   // add seed files
	   loadSeedFiles(m_ds);
   }

	/**
	 * Returns false without touching the name space when neither list has entries. Tool attributes
	 * come from generateNewAttributes with "99", which for these types not in
	 * MF_TYPES_ALWAYS_UPGRADED gives e.g.
	 * "TYPE=MF_MANAGEMENT_SPI;CONFIG_VERSION=99;PRODUCT_VERSION=99".
	 */
	private boolean addSPIsToView(LogicalNameSpace logical, ArrayList mgmtSPIs, ArrayList authSPIs) throws Exception
	{
		// create SPIs folders
		if(mgmtSPIs.size() == 0 && authSPIs.size() == 0)
		{
			return false;
		}
		
		// only create the folder if there are SPIs to add to it
		if (mgmtSPIs.size() > 0) {
			logical.createFolder(MGMT_SPI_FOLDER);
		}
		if (authSPIs.size() > 0) {
			logical.createFolder(AUTH_SPI_FOLDER);
		}

		// add Management SPIs
		for (int i = 0; i < mgmtSPIs.size(); i++)
		{
			// Names follow list position, so two Management SPIs become "/Management SPIs/SPI0"
			// and "/Management SPIs/SPI1", in the order modifyReleaseVersion found them.
			String logicalName = MGMT_SPI_FOLDER+"/SPI"+ i;

			HashMap map = new HashMap();
			String configAttributes = generateNewAttributes(MF_MANAGEMENT_SPI, VERSION_99);
			
			map.put(TOOL_ATTRIBUTES, configAttributes);

			// The entry is added before its meta attributes are set on the same logical name.
			logical.addSimpleEntry(logicalName, (String)mgmtSPIs.get(i));
			logical.setMetaAttributes(logicalName, map);
		}
		
		// add Authentication SPIs
		for (int i = 0; i < authSPIs.size(); i++)
		{
			String logicalName = AUTH_SPI_FOLDER+"/SPI"+ i;

			HashMap map = new HashMap();
			String configAttributes = generateNewAttributes(MF_AUTHENTICATION_SPI, VERSION_99);
			
			map.put(TOOL_ATTRIBUTES, configAttributes);

			logical.addSimpleEntry(logicalName, (String)authSPIs.get(i));
			logical.setMetaAttributes(logicalName, map);
		}
		return true;
	}

	/*
	** this converts brokers and clusters in the view and upgrades the MF elements found
	*/
	private void addToLogicalNameSpaceAndUpgradeIfNeeded(ArrayList linkValues, LogicalNameSpace logical)
		throws Exception
	{
		// Links whose target element no longer exists are skipped, as are targets of any type that
		// is neither broker, cluster nor in MF_TYPES_ALWAYS_UPGRADED.
		for (int i = 0; i < linkValues.size(); i++)
		{
			String storageName = (String) linkValues.get(i);
			IDirElement element = m_ds.getElement(storageName, false);
			if (element != null)
			{
				String elementType = element.getIdentity().getType();
				if (elementType.equals(MQ_BROKER) || elementType.equals(MQ_CLUSTER))
				{
					// Convert broker/cluster to new structure
					convertBrokerOrCluster(storageName, logical);
				}
				else if (MF_TYPES_ALWAYS_UPGRADED.contains(elementType))
				{
					// MF types that are always upgraded
					upgradeMFComponents(elementType, storageName);
				}
			}
		}
	}

	/**
	 * Only component and container collections change here; the other always-upgraded types are
	 * handled through their release version in modifyReleaseVersion. The container name map is
	 * rebuilt by listing /containers on every call.
	 */
	private void upgradeMFComponents(String elementType, String storageName) throws Exception
	{
		HashMap containerNameMap = mapLogicalContainerNames();
		if (elementType.equals(MF_COMPONENT_COLLECTION))
		{
			convertComponentCollection(storageName, containerNameMap);
		}
		else if (elementType.equals(MF_CONTAINER_COLLECTION))
		{
			convertContainerCollection(storageName, containerNameMap);
		}
	}

	/**
	 * Turns the COMPONENTS list of full canonical names into a set of the same name keyed by those
	 * names, each entry holding the component's CONFIG_REF and a COMPONENT_RUNTIME_ID equal to the
	 * full name.
	 */
	private void convertComponentCollection(String storageName, HashMap containerNameMap) throws Exception
	{
		IDirElement element = m_ds.getElement(storageName, true, true);
		IAttributeSet elementSet = element.getAttributes();
		
		// leave the collection alone if its components come from a template
		if (elementSet.getAttributeMetaData(COMPONENTS).isFromTemplate()) {
			return;
		}
		
		// The old list is read first, since the new set is created under the same COMPONENTS name
		// on the next line.
		IAttributeList componentList = (IAttributeList) elementSet.getAttribute(COMPONENTS);
		IAttributeSet newComponentMap = elementSet.createAttributeSet(COMPONENTS);
		
		// Empty MONITOR_METRICS and FORWARD_NOTIFICATIONS lists are added to every converted
		// component collection.
		elementSet.createAttributeList(MONITOR_METRICS);
		elementSet.createAttributeList(FORWARD_NOTIFICATIONS);
		
		for (int i = 0; i < componentList.getCount(); i++)
		{
			String fullName = (String) componentList.getItem(i);
			CanonicalName canonicalName = new CanonicalName(fullName);
			
			// find the config element reference in the corresponding container
			String containerStorageName = (String) containerNameMap.get(canonicalName.getContainerName());
			// The container named in the canonical name is looked up through the map; its
			// COMPONENTS set, keyed by component name, supplies the config reference copied below.
			IDirElement containerElement = m_ds.getElement(containerStorageName, false);
			IAttributeSet containerSet = containerElement.getAttributes();
			
			IAttributeSet componentsSet = (IAttributeSet) containerSet.getAttribute(COMPONENTS);
			IAttributeSet component = (IAttributeSet) componentsSet.getAttribute(canonicalName.getComponentName());
	
			Reference configRef = (Reference) component.getAttribute(CONFIG_REF);
			
			IAttributeSet newComponent = newComponentMap.createAttributeSet(fullName);
			newComponent.setReferenceAttribute(CONFIG_REF, configRef);
			newComponent.setStringAttribute(COMPONENT_RUNTIME_ID, fullName);
		}
		m_ds.setElement(element.doneUpdate(), null);
	}

	/**
	 * Same list-to-set rewrite as convertComponentCollection, but each entry's CONFIG_REF points
	 * straight at the container's own storage element instead of being copied from another
	 * element.
	 */
	private void convertContainerCollection(String storageName, HashMap containerNameMap) throws Exception
	{
		IDirElement element = m_ds.getElement(storageName, true, true);
		IAttributeSet elementSet = element.getAttributes();
		
		// leave the collection alone if its containers come from a template
		if (elementSet.getAttributeMetaData(CONTAINERS).isFromTemplate()) {
			return;
		}
		
		IAttributeList componentList = (IAttributeList) elementSet.getAttribute(CONTAINERS);
		IAttributeSet newComponentMap = elementSet.createAttributeSet(CONTAINERS);
		
		for (int i = 0; i < componentList.getCount(); i++)
		{
			String fullName = (String) componentList.getItem(i);
			CanonicalName canonicalName = new CanonicalName(fullName);
			
			// reference the container's own config element
			String containerStorageName = (String) containerNameMap.get(canonicalName.getContainerName());
			IAttributeSet newComponent = newComponentMap.createAttributeSet(fullName);
			newComponent.setReferenceAttribute(CONFIG_REF, new Reference(containerStorageName));
			newComponent.setStringAttribute(CONTAINER_RUNTIME_ID, fullName);
		}
		m_ds.setElement(element.doneUpdate(), null);
	}

	/*
	** this builds a mapping of the logical container names to their storage names
	*/
	private HashMap mapLogicalContainerNames() throws Exception
	{
		// Maps each container's CONTAINER_NAME to its storage name; if two containers share a
		// name, the one listed later replaces the earlier.
		HashMap map = new HashMap();
		IElementIdentity[] ids = m_ds.listElements(CONTAINERS_DIR);
		for (int i = 0; i < ids.length; i++)
		{
			IDirElement element = m_ds.getElement(ids[i].getName(), false);
			IAttributeSet elementSet = element.getAttributes();
			String containerName = (String) elementSet.getAttribute(CONTAINER_NAME);
			map.put(containerName, ids[i].getName());
		}
		return map;
	}

	/**
	 * Turns the broker or cluster entry into a folder with _Default pointing at the element, e.g.
	 * "/Brokers/B1" gains "/Brokers/B1/_Default", plus Acceptors and Routing sub-folders and a
	 * Queues entry for whichever references are present.
	 */
	private void convertBrokerOrCluster(String storageName, LogicalNameSpace logical) throws Exception
	{
		IDirElement element = m_ds.getElement(storageName, false);
		IAttributeSet elementSet = element.getAttributes();
		IAttributeSet references = (IAttributeSet) elementSet.getAttribute(CONFIG_ELEMENT_REFERENCES);
		// insert _Default element for broker/cluster element
		String logicalPath = moveConfigTo_Default(storageName, logical, element.isTemplate(), element.getSuperElementName() != null);

		// Each acceptor contributes its protocol, URL and map-item entries and then its own entry,
		// named by ACCEPTOR_NAME, all flat inside the Acceptors folder.
		Reference acceptorConfigRef = (Reference) references.getAttribute(ACCEPTOR_CONFIG_ELEMENT_REF);
		if (acceptorConfigRef != null)
		{
			String acceptorElementName = acceptorConfigRef.getElementName();
			
			// insert Acceptors collection for broker/cluster
			String acceptorsPath = createConfig_Default_Structure(logical, logicalPath, ACCEPTORS, acceptorElementName, MQ_ACCEPTORS, "5.0");
			// insert Protocol collection for each accceptor
			IDirElement acceptorElement = m_ds.getElement(acceptorElementName, false);
			IAttributeSet acceptorsSet = acceptorElement.getAttributes();
			IAttributeList acceptors = (IAttributeList) acceptorsSet.getAttribute(ACCEPTOR_LIST);
			for (int i = 0; i < acceptors.getCount(); i++)
			{
				Reference acceptorRef = (Reference) acceptors.getItem(i);
				String accStorageName = acceptorRef.getElementName();
				
				// insert Acceptor block element and its _Default element
				IDirElement accElement = m_ds.getElement(accStorageName, false);
				addAcceptorProtocols(accElement, acceptorsPath, logical);
				IAttributeSet accSet = accElement.getAttributes();
				String accName = (String) accSet.getAttribute(ACCEPTOR_NAME);
				createConfigElement(logical, acceptorsPath, accName, accStorageName, accElement.getIdentity().getType(), "5.0");
			}
		}
		
		// The routing folder takes its type from the routing element's identity, not from a
		// constant.
		Reference routingConfigRef = (Reference) references.getAttribute(ROUTING_CONFIG_ELEMENT_REF);
		if (routingConfigRef != null)
		{
			String routingElementName = routingConfigRef.getElementName();
			IDirElement routingElement = m_ds.getElement(routingElementName, false);
			String routingsPath = createConfig_Default_Structure(logical, logicalPath, ROUTING, routingElementName, routingElement.getIdentity().getType(), "5.0");
			// insert the individual routes
			IAttributeSet routeAtts = routingElement.getAttributes();
			IAttributeList routes = (IAttributeList) routeAtts.getAttribute(ROUTE_LIST);
			for (int i = 0; i < routes.getCount(); i++)
			{
				Reference routeRef = (Reference) routes.getItem(i);
				String routeStorageName = routeRef.getElementName();
				IElementIdentity routeID = (IElementIdentity) m_ds.getIdentity(routeStorageName);
				// Route entries are named by position in ROUTE_LIST: ROUTE0, ROUTE1 and so on.
				createConfigElement(logical, routingsPath, "ROUTE" + i, routeStorageName, routeID.getType(), "5.0");
			}
			
			// Global subscriptions are looked at only when a routing reference exists, and they go
			// into the Routing folder.
			Reference globalsConfigRef = (Reference) references.getAttribute(GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF);
			if (globalsConfigRef != null)
			{
				String globalsElementName = globalsConfigRef.getElementName();
				createConfigElement(logical, routingsPath, GLOBAL_SUBSCRIPTIONS, globalsElementName, MQ_GLOBAL_SUBSCRIPTIONS, "5.0");
			}
		}
	
		Reference queuesgConfigRef = (Reference) references.getAttribute(QUEUE_CONFIG_ELEMENT_REF);
		if (queuesgConfigRef != null)
		{
			String queuesElementName = queuesgConfigRef.getElementName();
			// Queues get a single entry under the broker folder rather than their own folder with
			// a _Default.
			createConfigElement(logical, logicalPath, QUEUES, queuesElementName, MQ_QUEUES, "5.0");
		}
	}

	/**
	** protocols need to be placed under the acceptors configuration in the broker or cluster element path.
	*/
	private void addAcceptorProtocols(IDirElement acceptorElement, String acceptorsPath, LogicalNameSpace logical) throws Exception
	{
		IAttributeSet acceptorSet = acceptorElement.getAttributes();
		// Protocols come from the acceptor's DIRECT_LIST references; an acceptor without that list
		// adds no protocol entries.
		IAttributeList protocolsList = (IAttributeList) acceptorSet.getAttribute("DIRECT_LIST");
		
		// if there are no protocols, then nothing needed here
		if (protocolsList == null)
		{
			return;
		}

		for (int i = 0; i < protocolsList.getCount(); i++) {
			String protocolStorage = ((Reference) protocolsList.getItem(i))
					.getElementName();

			// put the protocol block in with the "_Default" block
			IDirElement protocolElement = m_ds.getElement(protocolStorage,
					false);
			IElementIdentity protocolElementID = protocolElement.getIdentity();
			// The entry name is "PROTOCOL" followed by the base name that EntityName derives from
			// the protocol's storage name, placed in the Acceptors folder.
			createConfigElement(logical, acceptorsPath, "PROTOCOL"
					+ getEntityName(protocolStorage).getBaseName(),
					protocolStorage, protocolElementID.getType(), "5.0");

			// add the protocol sets and items
			addAcceptorUrlsAndMapItems(protocolElement, acceptorsPath, logical);
		}
	}
		
	private void addAcceptorUrlsAndMapItems(IDirElement protocolElement, String acceptorsPath, LogicalNameSpace logical) throws Exception
	{
		IAttributeSet protocolSet = protocolElement.getAttributes();
		// URLS is optional; when absent, map items are still processed below.
		IAttributeList urlsList = (IAttributeList) protocolSet.getAttribute("URLS");
		
		if (urlsList != null)
		{
			for (int i = 0; i < urlsList.getCount(); i++)
			{
				String urlsStorage = ((Reference)urlsList.getItem(i)).getElementName();
				IElementIdentity urlElementID = (IElementIdentity) m_ds.getIdentity(urlsStorage);
				// URL entries and DIRECT_CONTENT_MAP items both take the "URL" prefix plus the
				// base name of their storage name.
				createConfigElement(logical, acceptorsPath, URL + getEntityName(urlsStorage).getBaseName(), urlsStorage, urlElementID.getType(), "5.0");
			}
		}
		
		IAttributeList mapItemList = (IAttributeList) protocolSet.getAttribute("DIRECT_CONTENT_MAP");
		
		// if there are no map items, then nothing needed here
		if (mapItemList == null)
		{
			return;
		}
		
		for (int i = 0; i < mapItemList.getCount(); i++) {
			String mapItemName = ((Reference) mapItemList.getItem(i))
					.getElementName();

			IElementIdentity mapItemID = (IElementIdentity) m_ds
					.getIdentity(mapItemName);
			createConfigElement(logical, acceptorsPath, URL
					+ getEntityName(mapItemName).getBaseName(), mapItemName,
					mapItemID.getType(), "5.0");
		}
	}

	/**
	 * The entry is renamed to a temporary parent/_Default so its old logical name is free for the
	 * new folder. The folder receives the entry's former meta attributes plus any template marker,
	 * and _Default is then moved inside it. Returns the old name, now a folder.
	 */
	private static String moveConfigTo_Default(String storageName, LogicalNameSpace logical, boolean isTemplate, boolean isInstance) throws Exception
	{
		String logicalName = logical.logicalFromStorage(storageName);
		HashMap map = logical.getMetaAttributes(logicalName);
		EntityName logicalNameE = getEntityName(logicalName);
		logicalNameE.getBaseName();
		// Parent folder of the entry, which briefly holds the _Default name between the two
		// renames.
		String parentFolder = logicalNameE.getParent();
		logical.rename(logicalName, parentFolder + "/" + _Default);
		// create a folder which now has the old element name
		logical.createFolder(logicalName);
		String toolsAttributes = (String) map.get(TOOL_ATTRIBUTES);
		toolsAttributes = appendTemplateAttribute(toolsAttributes, isTemplate, isInstance);
		map.put(TOOL_ATTRIBUTES, toolsAttributes);
		logical.setMetaAttributes(logicalName, map);
		// now move _Default element from parent into new folder made above
		logical.rename(parentFolder + "/" + _Default, logicalName + "/" + _Default);
		return logicalName;
	}
	
	// creates a folder hostFolder/configName holding a _Default entry that points to configStorageName
	private String createConfig_Default_Structure(LogicalNameSpace logical, String hostFolder, String configName, 
			String configStorageName, String elementType, String releaseVersion) throws Exception
	{
		// The folder's tool attributes carry the template marker of the referenced element, while
		// the _Default entry created inside it gets plain attributes from createConfigElement.
		String configPath = hostFolder + "/" + configName;
		logical.createFolder(configPath);
		HashMap map = new HashMap();
		String configAttributes = generateNewAttributes(elementType, releaseVersion);
		IDirElement element = m_ds.getElement(configStorageName, false);
		configAttributes = appendTemplateAttribute(configAttributes, element.isTemplate(), element.getSuperElementName() != null);
		
		map.put(TOOL_ATTRIBUTES, configAttributes);
		logical.setMetaAttributes(configPath, map);
		createConfigElement(logical, configPath, _Default, configStorageName, elementType, releaseVersion);
		return configPath;
	}
	
	/**
	 * Adds an entry pointing at the storage name, e.g. MQ_QUEUES with "5.0" gets
	 * "TYPE=MQ_QUEUES;CONFIG_VERSION=99;PRODUCT_VERSION=5.0".
	 */
	private void createConfigElement(LogicalNameSpace logical, String hostFolder, String configName, 
			String configStorageName, String elementType, String releaseVersion) throws Exception
	{
		String configPath = hostFolder + "/" + configName;
		HashMap map = new HashMap();
		String configAttributes = generateNewAttributes(elementType, releaseVersion);
		map.put(TOOL_ATTRIBUTES, configAttributes);
		logical.addSimpleEntry(configPath, configStorageName);
		logical.setMetaAttributes(configPath, map);
	}
	
	/**
	 * Wraps any constructor exception in an Error after printing its stack trace, so a bad name
	 * stops the conversion without a checked exception.
	 */
	private static EntityName getEntityName(String name)
	{
		try
		{
			return new EntityName(name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}

	/**
	 * Items 0 and 1 of each link's _MFAttributesValues list are read as element type and version.
	 * Both domain types become complex links, and policy links also have their descriptor moved to
	 * the sibling name _MQPolicyDescriptor.
	 */
	private void fixAllComplexLinks(ArrayList links) throws Exception
	{
		ArrayList linkValues = new ArrayList();
		for(int i=0; i<links.size(); i++)
		{
			IAttributeSet link = (IAttributeSet) links.get(i);
			IAttributeList attValues = (IAttributeList) link.getAttribute(_MFAttributesValues);
			String elementType = (String) attValues.getItem(0);
			String elementVersion = (String) attValues.getItem(1);
			
			// domains become complex links
			if (elementType.equals(MQ_AUTHORIZATION_POLICY) || elementType.equals(MF_AUTHENTICATION_DOMAIN)) 
			{
				link.setBooleanAttribute(_MFComplexLink, Boolean.TRUE);
				IAttributeSet complexAttributes = link.createAttributeSet(_MFComplexAttributes);
				// MF_AUTHENTICATION_DOMAIN is outside MF_TYPES_ALWAYS_UPGRADED, so this yields
				// e.g. "TYPE=MF_AUTHENTICATION_DOMAIN;CONFIG_VERSION=99;PRODUCT_VERSION=5.0" for a
				// link whose version item is "5.0".
				String toolAttributesValue = generateNewAttributes(elementType, elementVersion);
				complexAttributes.setStringAttribute(TOOL_ATTRIBUTES, toolAttributesValue);
			}
			if (elementType.equals(MQ_AUTHORIZATION_POLICY))
			{
				String descriptorName = (String) link.getAttribute(_MFLinkObject);
				IDirElement descriptor = m_ds.getElement(descriptorName, false);
				EntityName descriptorNameE = getEntityName(descriptorName);
				// A descriptor at "/p/pol/desc" moves to its parent plus the fixed name,
				// "/p/pol/_MQPolicyDescriptor", and the link is repointed there.
				String newName = descriptorNameE.getParent() + "/" + _MQPolicyDescriptor;
				link.setStringAttribute(_MFLinkObject, newName);
				
				// now modify existing descriptor to have new name
				IElementIdentity descID = descriptor.getIdentity();
				// The rename is done by creating a new element with the old type and release
				// version, merging the old content into it, deleting the old one and storing the
				// new.
				IDirElement renamedElement = ElementFactory.createElement(newName, descID.getType(), descID.getReleaseVersion());
				MergeUtil.mergeModifications(renamedElement, descriptor);
				m_ds.deleteElement(descID.getName(), null);
				m_ds.setElement(renamedElement.doneUpdate(), null);

			}
		}
	}

	/**
	 * Template wins over instance; with neither flag the input is returned unchanged, null
	 * included. A null input adds no leading separator: (null, true, false) gives
	 * "TEMPLATE_TYPE=prototype", while ("TYPE=X", false, true) gives
	 * "TYPE=X;TEMPLATE_TYPE=instance".
	 */
	private static String appendTemplateAttribute(String existingAttributes0, boolean isTemplate,
			boolean isInstance) {
		String existingAttributes = existingAttributes0 == null ? "" : existingAttributes0+";";
		if(isTemplate)
		{
			return existingAttributes + PROTOTYPE_TYPE;
		}
		if(isInstance)
		{
			return existingAttributes + INSTANCE_TYPE;
		}
		return existingAttributes0;
	}

	/**
	 * Three cases. XQ_CONTAINER always gets
	 * "TYPE=XQ_CONTAINER;CONFIG_VERSION=5.0;PRODUCT_VERSION=5.5", and always-upgraded types get
	 * the upgraded MF string; both ignore releaseVersion. Every other type uses CONFIG_VERSION=99
	 * and releaseVersion as product version.
	 */
	private static String generateNewAttributes(String elementType, String releaseVersion)
	{
		if(elementType.equals(XQ_CONTAINER))
		{
			return TYPE_ATT + elementType + ";" + CONFIG_VERSION_ATTRIBUTE_5 + ";" + PRODUCT_VERSION_ESB_CONTAINER;
		}
		
		// MF config elements always get the upgraded attributes
		if (MF_TYPES_ALWAYS_UPGRADED.contains(elementType))
		{
			return generateUpgradedMFAttributes(elementType);
		}
		
		return TYPE_ATT + elementType + ";" + CONFIG_VERSION_ATTRIBUTE_99 + ";" + PRODUCT_VERSION + releaseVersion;
	}

	private static String generateUpgradedMFAttributes(String elementType)
	{
		// e.g. "TYPE=MF_AGENT_MANAGER;CONFIG_VERSION=100;PRODUCT_VERSION=2.1".
		return TYPE_ATT + elementType + ";" + CONFIG_VERSION_ATTRIBUTE_100 + ";" + PRODUCT_VERSION + RELEASE_VERSION_21;
	}
	
	private static String generateUpgradedMQAttributes(String elementType)
	{
		return TYPE_ATT + elementType + ";" + CONFIG_VERSION_ATTRIBUTE_100 + ";" + PRODUCT_VERSION + RELEASE_VERSION_6;
	}
	
	/**
	 * Returns the link targets in the same order as links, so index i refers to the same link in
	 * both lists.
	 */
	private ArrayList getAllLinkValues(ArrayList links) throws Exception
	{
		ArrayList linkValues = new ArrayList();
		
		for(int i=0; i<links.size(); i++)
		{
			IAttributeSet link = (IAttributeSet) links.get(i);
			String linkValue = (String) link.getAttribute(_MFLinkObject);
			linkValues.add(linkValue);
		}
		
		return linkValues;
	}
	
	private void fixAttributeDefinitions(IDirElement view) throws Exception
	{
		IAttributeSet viewAtts = view.getAttributes();
		// Declares a set type for folders and one for links, each listing TOOL_ATTRIBUTES as its
		// single member, to match the one-item value lists written by fixAttributeValues.
		IAttributeList mFFolderAttributesSetType = viewAtts.createAttributeList("_MFFolderAttributesSetType");
		mFFolderAttributesSetType.addStringItem(TOOL_ATTRIBUTES);
		
		IAttributeList mFLinkAttributesSetType = viewAtts.createAttributeList("_MFLinkAttributesSetType");
		mFLinkAttributesSetType.addStringItem(TOOL_ATTRIBUTES);
	}
	
	private void fixAllAttributeLists(ArrayList lists) throws Exception
	{
		for(int i=0; i<lists.size(); i++)
		{
			fixAttributeValues((IAttributeList) lists.get(i));
		}
	}
	
	
	/**
	 * Collapses a view value list to one TOOL_ATTRIBUTES string: five items mean a link, one item
	 * a folder, and any other count throws an Error that aborts the conversion. For example
	 * ["MQ_QUEUES","5.0",a,b,c] becomes ["TYPE=MQ_QUEUES;CONFIG_VERSION=99;PRODUCT_VERSION=5.0"].
	 * Items are deleted from the last index down so the remaining indices stay valid.
	 */
	private void fixAttributeValues(IAttributeList list) throws Exception
	{
		String toolAttributesValue ="";
		
		// if we have 5 attributes, this is a link whose first two items are type and version
		if (list.getCount() == 5)
		{
			String elementType = (String) list.getItem(0);
			String elementversion = (String) list.getItem(1);
			
			// domains keep their tool attributes on the complex link instead
			if (elementType.equals(MQ_AUTHORIZATION_POLICY) || elementType.equals(MF_AUTHENTICATION_DOMAIN)) 
			{
				// Domain links get an empty value here, because fixAllComplexLinks already stored
				// their tool attributes in the complex attributes.
				toolAttributesValue ="";
			} else {
				toolAttributesValue = generateNewAttributes(elementType, elementversion);
			}
		}
		
		// if we have 1 attribute, it is a pure folder - just an optional system folder value
		else if (list.getCount() == 1)
		{
			String systemFolderValue = (String) list.getItem(0);
			// An empty system value leaves the result as the empty string, so a plain folder ends
			// with a single "" item.
			if (systemFolderValue.length() > 0)
			{
				toolAttributesValue = SYSTEM_ATT + systemFolderValue;
			}
		}
		
		// otherwise - bombs away
		else
		{
			throw new Error("Bad view attributes list.");
		}
		
		// remove attribute values
		for (int i = list.getCount()-1; i >= 0; i--)
			list.deleteAttributeItem(i);
		
		// write the new toolAttributesValue
		list.addStringItem(toolAttributesValue);
	}
	
	/*
	 * find sets matching with this name in this element
	 */
	private static void findAttributeSetsByName(IElement element, String name, ArrayList lists)
	{
		findAttributeSetsByName(element.getAttributes(), name, lists);
	}
	
	/*
	 * find sets matching with this name
	 */
	private static void findAttributeSetsByName(IAttributeSet attSet, String name, ArrayList lists)
	{
		// Depth-first search that collects the value under every key equal to name; a matching
		// value is not searched further, and order follows the maps' key iteration.
		HashMap map = attSet.getAttributes();
		Set keys = map.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			Object value = map.get(key);
			if (key.equals(name))
			{
				lists.add(value);
			}
			else if (value instanceof IAttributeSet)
			{
				findAttributeSetsByName((IAttributeSet)value, name, lists);
			}
		}			
	}
	
	/*
	 * find sets containing a value of this name in this element
	 */
	private static void findAttributeSetsByNameContained(IElement element, String name, ArrayList lists)
	{
		findAttributeSetsByNameContained(element.getAttributes(), name, lists);
	}
	
	/*
	 * find sets containing a value of this name
	 */
	private static void findAttributeSetsByNameContained(IAttributeSet attSet, String name, ArrayList lists)
	{
		// Adds the set that directly holds name and returns at once, so that set's other nested
		// sets are not searched; each set is added at most once.
		HashMap map = attSet.getAttributes();
		Set keys = map.keySet();
		for (Iterator iter = keys.iterator(); iter.hasNext();)
		{
			String key = (String)iter.next();
			Object value = map.get(key);
			if (key.equals(name))
			{
				lists.add(attSet);
				return;
			}
			else if (value instanceof IAttributeSet)
			{
				findAttributeSetsByNameContained((IAttributeSet)value, name, lists);
			}
		}			
	}
	
	/**
	** this adds TEMPLATE_TYPE=prototype or TEMPLATE_TYPE=instance to the tool attributes of template elements and of elements whose super element is set
	*/
	private void addTemplateAttributes(LogicalNameSpace logical) throws Exception
	{
		// Walks the whole directory from the root, skipping the /_MFSystem subtree.
		addTemplateAttributes("/", logical);
	}

	private void addTemplateAttributes(String dirName, LogicalNameSpace logical) throws Exception
	{
		// don't convert MF system elements
		if (dirName.equals("/_MFSystem"))
		{
			return;
		}
		// modify appropriate elements in this dir
		IElementIdentity[] elements = m_ds.listElements(dirName);
		for (int i = 0; i < elements.length; i++)
		{
			String storageName = elements[i].getName();
			IDirElement element = m_ds.getElement(storageName, false);
			boolean isT = element.isTemplate();
			boolean isI = element.getSuperElementName() != null;
			if (isT || isI)
			{
				// Only template or instance elements are touched, and their existing
				// TOOL_ATTRIBUTES get the marker appended.
				String logicalName = logical.logicalFromStorage(storageName);
				HashMap map = logical.getMetaAttributes(logicalName);
				String toolsAttributes = (String) map.get(TOOL_ATTRIBUTES);
				toolsAttributes = appendTemplateAttribute(toolsAttributes, isT, isI);
				map.put(TOOL_ATTRIBUTES, toolsAttributes);
				logical.setMetaAttributes(logicalName, map);
			}
		}
		// recurse
		IDirIdentity[] directories = m_ds.listDirectories(dirName);
		for (int i = 0; i < directories.length; i++)
		{
			addTemplateAttributes(directories[i].getName(), logical);
		}
	}
	
	/**
	** enumerate through the entire directory outside /_MFSystem, setting the release version of each element
	** (except XQ containers) and collecting the Management and Authentication SPIs
	*/
	private void modifyReleaseVersion(String oldVersion, String newVersion, ArrayList mgmtSPIs, ArrayList authSPIs) throws Exception
	{
		// Each element outside /_MFSystem gets newVersion if its type is in
		// MF_TYPES_ALWAYS_UPGRADED, otherwise oldVersion; XQ_CONTAINER elements keep their
		// version. SPIs are collected in traversal order.
		modifyReleaseVersion("/", oldVersion, newVersion, mgmtSPIs, authSPIs);
	}
	
	private void modifyReleaseVersion(String dirName, String oldVersion, String newVersion, ArrayList mgmtSPIs, ArrayList authSPIs) throws Exception
	{
		// don't convert MF system elements
		if (dirName.equals("/_MFSystem"))
		{
			return;
		}
		// modify appropriate elements in this dir
		IElementIdentity[] elements = m_ds.listElements(dirName);
		for (int i = 0; i < elements.length; i++)
		{
			String type = elements[i].getType();
			// A null type skips the SPI and container checks and, since contains(null) is false,
			// gets oldVersion.
			if (type != null)
			{
				if (type.equals(MF_MANAGEMENT_SPI))
				{
					// SPIs are recorded here and still get oldVersion below, as their types are
					// not always upgraded.
					mgmtSPIs.add(elements[i].getName());
				}
				if (type.equals(MF_AUTHENTICATION_SPI))
				{
					authSPIs.add(elements[i].getName());
				}
				if (type.equals("XQ_CONTAINER"))
				{
					continue;
				}
			}
			
			String version = MF_TYPES_ALWAYS_UPGRADED.contains(elements[i].getType()) ? newVersion : oldVersion;
			m_ds.setElementReleaseVersion(elements[i].getName(), version);
		}
		// recurse
		IDirIdentity[] directories = m_ds.listDirectories(dirName);
		for (int i = 0; i < directories.length; i++)
		{
			modifyReleaseVersion(directories[i].getName(), oldVersion, newVersion, mgmtSPIs, authSPIs);
		}
	}
	
	/** this will load all of the seed files for MF and all MQ versions 
	** it assumes they all exist in the working directory
	*/
	private static void loadSeedFiles(IDirectoryAdminService ds) throws Exception
	{
		// Files are imported in array order; if one is missing, the ones before it stay imported
		// and the FileNotFoundException is rethrown as a plain Exception naming the requirement.
		try
		{
			for (int i = 0; i < SEED_FILES.length; i++)
			{
				doImport(ds, SEED_FILES[i]);
			}
		}
		catch (FileNotFoundException e)
		{
			throw new Exception("Version 6.0 seed files must be present in the working directory: " + e.getMessage());
		}
	}

    /**
     * The file name is resolved against the working directory. Each byte becomes one char, so
     * multi-byte characters are not decoded before the XML string is passed to importFromXML.
     */
    static void doImport(IDirectoryAdminService ds, String filename) throws Exception
    {
        FileInputStream in = new FileInputStream(filename);
        StringBuffer buf = new StringBuffer();
        int c;
        while ((c = in.read()) != -1)
        {
            buf.append((char)c);
        }
        in.close();
        String XMLData = buf.toString();
        ds.importFromXML(XMLData);
    }

}
