package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import progress.message.broker.Config;
import progress.message.net.ESocketConfigException;
import progress.message.security.SecurityCache;

/**
 * Turns the directory-service configuration of a primary or backup broker into broker Properties.
 * State is held in static fields, so each load call replaces the props and bind helper kept by the
 * previous one.
 */
public abstract class ConfigPropertiesPopulator {

    static final boolean  DEBUG_PRINCIPAL = false;
    static final boolean  DEBUG_ACL       = false;
    static final boolean  DEBUG_URL       = false;
    private static final boolean DEBUG_ACCEPTOR = false;

    /**
     * Static, so shared by every primary and backup load in the same JVM.
     */
    private static HashMap m_externalUsersToInternalGroup = new HashMap();
    private static HashMap m_externalGroupsToAdd = new HashMap();
    
    private static Properties m_props;
    private static ConfigurationChangeBindHelper s_bindHelper = null;
    /**
     * Set to false at the end of loadPrimary; loadBackup leaves it unchanged.
     */
    private static boolean m_isLoadingFromDS = true;
    /**
     * Set by loadBackup and never reset by loadPrimary.
     */
    private static boolean s_isBackup = false;

    /**
     * This is the entry function when a primary is loaded.
     * 
     * NOTE: The same code is used for loading the backup broker configuration,
     * so if making changes here, be sure to check the code for the backup and
     * make any necessary changes there.
     * 
     * @param context
     * @param configuration
     * @param props
     * @param attributesHolder
     * @param bindHelper
     * @throws Exception
     */
    public static void loadPrimary(IComponentContext context, IElement configuration, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper ) throws Exception
    {
        m_props = props;
        s_bindHelper = bindHelper;
        
        IAttributeSet bkdas = null;
        AttributeName an;

        IAttributeSet das = configuration.getAttributes();
        
        IAttributeSet cers = (IAttributeSet) das
                .getAttribute("CONFIG_ELEMENT_REFERENCES");

        Reference aref = (Reference) cers
                .getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        // The four references read here have no null check, so a broker configuration without any
        // of them fails with NullPointerException.
        String aCID = aref.getElementName();

        Reference qref = (Reference) cers
                .getAttribute("QUEUE_CONFIG_ELEMENT_REF");
        String qCID = qref.getElementName();

        Reference rref = (Reference) cers
                .getAttribute("ROUTING_CONFIG_ELEMENT_REF");
        String rCID = rref.getElementName();

        Reference gsref = (Reference) cers
                .getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
        String gsCID = gsref.getElementName();

        // Load a group of elements.
        String[] configIDs = new String[4];
        // The positions of these IDs must match the indexes read back from configElems below.
        configIDs[0] = aCID;
        configIDs[1] = qCID;
        configIDs[2] = rCID;
        configIDs[3] = gsCID;

        boolean[] changeFlags = new boolean[4];
        changeFlags[0] = true;
        changeFlags[1] = true;
        changeFlags[2] = true;
        changeFlags[3] = true;

        IElement[] configElems = context.getConfigurations(configIDs,
                changeFlags);

        IElement ace = configElems[0];
        IElement qce = configElems[1];
        IElement rce = configElems[2];
        IElement gsce = configElems[3];

        // Set broker unique attributes
        getBrokerUniqueConfig(configuration.getAttributes(), null, props, bindHelper);

        // gather the debug information for the primary
        getPrimaryDebugConfig(configuration.getAttributes(), props);

        // now load the debug parameters only
        Config.loadDebugParameters(props);

        // get backup reference
        Reference bkref = (Reference) cers
                .getAttribute("BACKUP_CONFIG_ELEMENT_REF");
        // The backup is optional. When present, its store and acceptor settings are recorded as
        // the fault-tolerant peer's.
        if (bkref != null) {
	        props.put("BACKUP_CONFIG_ELEMENT_REF", bkref);
	        String bkCID = bkref.getElementName();
	        IElement bkce = context.getConfiguration(bkCID, true);
	        bkdas = bkce.getAttributes();
	        getBackupPeerStorageSyncConfig(bkdas, props);
        }

        // Security enabled
        boolean isSecurityEnabled = false;
        // Read after getBrokerUniqueConfig has filled props. A missing value, or anything other
        // than "true" in any case, leaves security off.
        String secEnabled = (String) props.get("ENABLE_SECURITY");
        if (secEnabled != null) {
            if (secEnabled.equalsIgnoreCase("true")) {
                isSecurityEnabled = true;
            }
        }

        // get clustering information
        an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
        Reference cr = (Reference) cers.getAttribute(an);
        IElement cce = null;
        if (cr != null) {
            String cCID = cr.getElementName();
            cce = context.getConfiguration(cCID, true);
        }
        boolean isClustered = false;

        // The presence of a cluster element alone decides clustering. ENABLE_INTERBROKER is always
        // set, as the string "true" or "false".
        if (cce != null) {
            isClustered = true;
            props.put("ENABLE_INTERBROKER", "true");
        } else {
            props.put("ENABLE_INTERBROKER", "false");
        }

        // Read acceptors used by the broker.
        getAcceptorConfig(context, ace, props, isClustered);
        // Peer acceptors are read only when a backup exists, and only after this broker's own
        // acceptors.
        if (bkdas != null) {
        	getBackupPeerAcceptorConfig(context, bkdas, props, isClustered);
        }

        // Relies on BROKER_NAME having been put into props by the earlier steps.
        bindHelper.bindBrokerAcceptorChangeDelegator((String)props.get("BROKER_NAME"), configuration);

        // Read peer connection definitions used for fault-tolerance
        Reference rcref = (Reference) cers
                .getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        if (rcref != null) {
            String rcCID = rcref.getElementName();
            IElement rcce = context.getConfiguration(rcCID, true);
            getReplicationConnectionConfig(context, rcce, props, bindHelper);
        }

        // cce is non-null whenever isClustered is true, so the cluster calls below need no null
        // check.
        if (isClustered) {
            readClusterAttributes(cce, props, bindHelper);
        }

        if (isClustered) {
            getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
        }

        // Read queue definitions used by the broker.
        getQueueConfig(context, qce, props, isClustered, cce, attributesHolder);

        // When clustered, the routing element named by the cluster's references replaces the
        // broker's own one loaded in the group above. The group-loaded rce is then not used for
        // routing.
        if (isClustered) {
            IAttributeSet cdas = cce.getAttributes();
            an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
            IAttributeSet ceas = (IAttributeSet) cdas.getAttribute(an);

            an = new AttributeName("ROUTING_CONFIG_ELEMENT_REF");
            Reference rRef = (Reference) ceas.getAttribute(an);
            rCID = rRef.getElementName();

            rce = context.getConfiguration(rCID, true);

            getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
        } else {
            getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
        }

        // As with routing, a clustered broker takes its global subscriptions from the cluster's
        // element, not from gsce loaded in the group.
        if (isClustered) {
            IAttributeSet cdas = cce.getAttributes();
            IAttributeSet ceas = (IAttributeSet) cdas
                    .getAttribute("CONFIG_ELEMENT_REFERENCES");

            Reference gsRef = (Reference) ceas
                    .getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
            gsCID = gsRef.getElementName();

            gsce = context.getConfiguration(gsCID, true);

            getGlobalSubscriptionConfig(context, gsce, props, bindHelper);
        } else {
            getGlobalSubscriptionConfig(context, gsce, props, bindHelper);
        }

        // Fetch the certificate details
        loadCertificateStore(cers, props);

        // Read the principal database.
        if (isSecurityEnabled) {
            String qopSecEnabled;
            IElement userConfigElements[] = null, groupConfigElements[] = null;
            IElement aclConfigElements[] = null, qopConfigElements[] = null;
            String usersDir = null, groupsDir = null, aclsDir = null, qopsDir = null;
            IAttributeSet ceRefAS = null;
            // A clustered broker reads its authentication domain and authorization policy from the
            // cluster's references, so all members share one principal and ACL set.
            if (isClustered) {
                // take the element references from the cluster
                IAttributeSet cdas = cce.getAttributes();
                an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
                ceRefAS = (IAttributeSet) cdas.getAttribute(an);
            } else {
                ceRefAS = cers;
            }

            // The same rules apply in loadBackup: the directories come from the cluster when
            // clustered, otherwise from the broker's references.
            String authenticationDomainDir = getAuthenticationDomainDir(ceRefAS, context);
            usersDir = authenticationDomainDir + "_MFUsers";
            userConfigElements = context.getConfigurations(usersDir, true);

            groupsDir = authenticationDomainDir + "_MFGroups";
            groupConfigElements = context.getConfigurations(groupsDir, true);

            String authorizationPolicyDir = getAuthorizationPolicyDir(ceRefAS, context);
            qopsDir = authorizationPolicyDir + "_MQQoPs";
            qopConfigElements = context.getConfigurations(qopsDir, true);
            aclsDir = authorizationPolicyDir + "_MQACLs";
            aclConfigElements = context.getConfigurations(aclsDir, true);
            
            //attributesHolder
            attributesHolder.setUserDomainName(usersDir);
            attributesHolder.setGroupDomainName(groupsDir);
            attributesHolder.setACLDomainName(aclsDir);
            attributesHolder.setQoPDomainName(qopsDir);

            Hashtable principals = new Hashtable();
            getPrincipals(context, userConfigElements, groupConfigElements, principals, props, attributesHolder, bindHelper);

            getExternalSecurityDomainInfo(usersDir,context,props,bindHelper);

            // Read the ACL database.
            
            int size = 2 * principals.size();
            Hashtable subjectACLs = null;
            if (size > 0) {
                subjectACLs = new Hashtable(size);
            } else {
                subjectACLs = new Hashtable();
            }
            Hashtable routingACLs = new Hashtable();
 
        	getACLs(context, aclConfigElements, props, principals, subjectACLs, routingACLs, attributesHolder, bindHelper);
           
            
            qopSecEnabled = (String) props.get("ENABLE_QOP_SECURITY");
            
            Hashtable qops = null;

            // ENABLE_QOP_SECURITY must be in props once security is on; a null value here throws
            // NullPointerException. When it is not "true", qops stays null and SecurityCache is
            // built with null QoPs.
            if (qopSecEnabled.equalsIgnoreCase("true")) {
                qops = new Hashtable();
                getQoPs(context, qopConfigElements, qops, attributesHolder, bindHelper);
            }
            
            SecurityCache cache = new SecurityCache(principals, subjectACLs, routingACLs, qops);
            
            // External users and groups can only be merged once the cache exists, so these calls
            // must follow its construction.
            addExternalUsersToInternalGroups(cache);
            addExternalGroup(cache);
            props.put("SECURITY_CACHE", cache);
            
        }
        
        // Cleared only after a full primary load. An exception earlier leaves it true, and
        // loadBackup never changes it.
        m_isLoadingFromDS = false;

    }
    private static String getAuthenticationDomainDir(IAttributeSet as, IComponentContext context) {
        String authDir = null;
        Reference ddRef = (Reference) as
                .getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
        String ddCID = ddRef.getElementName();
        IElement ddCE = context.getConfiguration(ddCID, false);
        String ddPath = ddCE.getIdentity().getName();
        // The domain directory is the descriptor path cut just before "_MFDomainDescriptor". For
        // example, "/Security/Default/_MFDomainDescriptor" gives "/Security/Default/", and the
        // caller appends "_MFUsers" or "_MFGroups". If the suffix is absent, indexOf returns -1
        // and substring throws StringIndexOutOfBoundsException.
        authDir = ddPath.substring(0, ddPath.indexOf("_MFDomainDescriptor"));
        return authDir;
    }

    private static String getAuthorizationPolicyDir(IAttributeSet as, IComponentContext context) {
        String authPolicyDir = null;
        Reference apdRef = (Reference) as
                .getAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
        String apdCID = apdRef.getElementName();
        IElement apdCE = context.getConfiguration(apdCID, false);
        String apdPath = apdCE.getIdentity().getName();
        // Same rule as the domain directory, cut before "_MQPolicyDescriptor". For example,
        // "/Policies/P1/_MQPolicyDescriptor" gives "/Policies/P1/", which becomes
        // "/Policies/P1/_MQACLs" and "/Policies/P1/_MQQoPs".
        authPolicyDir = apdPath.substring(0, apdPath.indexOf("_MQPolicyDescriptor"));
        return authPolicyDir;
    }

    /**
     * Load the backup broker configuration.
     */
    public static void loadBackup (IComponentContext context, IElement configuration, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) throws Exception {
        // Set first so everything called afterwards sees this load as a backup.
        s_isBackup = true;
        m_props = props;
        s_bindHelper = bindHelper;

        AttributeName an;
      
        IAttributeSet bdas = configuration.getAttributes();
        IAttributeSet bcers = (IAttributeSet) bdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
        // A backup takes its queue, routing, global subscription, cluster, replication and
        // certificate references from the primary's configuration. Only the acceptors come from
        // its own references.
        Reference pref = (Reference) bcers.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        String pCID = pref.getElementName();
        props.put("PRIMARY_CONFIG_ELEMENT_REF", pref);
        IElement pce = context.getConfiguration(pCID, true);
        IAttributeSet pdas = pce.getAttributes();
        getPrimaryPeerStorageSyncConfig(pdas, props);
        
        IAttributeSet pcers = (IAttributeSet) pdas.getAttribute("CONFIG_ELEMENT_REFERENCES");

        Reference aref = (Reference) bcers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        String aCID = aref.getElementName();
        Reference qref = (Reference) pcers.getAttribute("QUEUE_CONFIG_ELEMENT_REF");
        String qCID = qref.getElementName();
        Reference rref = (Reference) pcers.getAttribute("ROUTING_CONFIG_ELEMENT_REF");
        String rCID = rref.getElementName();
        Reference gsref = (Reference) pcers.getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
        String gsCID = gsref.getElementName();

        // Load a group of elements.
        String[] configIDs = new String[4];
        configIDs[0] = aCID;
        configIDs[1] = qCID;
        configIDs[2] = rCID;
        configIDs[3] = gsCID;

        boolean[] changeFlags = new boolean[4];
        changeFlags[0] = true;
        changeFlags[1] = true;
        changeFlags[2] = true;
        changeFlags[3] = true;

        IElement[] configElems = context.getConfigurations(configIDs,changeFlags);

        IElement ace = configElems[0];
        IElement qce = configElems[1];
        IElement rce = configElems[2];
        IElement gsce = configElems[3];

        // Set broker unique attributes
        getBrokerUniqueConfig(pce.getAttributes(), configuration.getAttributes(), props, bindHelper);
        
        // gather the debug information
        getBackupDebugConfig(configuration.getAttributes(), props);

        // now load the debug parameters only
        Config.loadDebugParameters(props);

        // Security enabled
        boolean isSecurityEnabled = false;
        String secEnabled = (String) props.get("ENABLE_SECURITY");
        if (secEnabled != null) {
            if (secEnabled.equalsIgnoreCase("true")) {
                isSecurityEnabled = true;
            }
        }

        // get clustering information
        an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
        Reference cr = (Reference) pcers.getAttribute(an);
        IElement cce = null;

        if (cr != null) {
            String cCID = cr.getElementName();
            cce = context.getConfiguration(cCID, true);
        }
        boolean isClustered = false;

        if (cce != null) {
            isClustered = true;
            props.put("ENABLE_INTERBROKER", "true");
        } else {
            props.put("ENABLE_INTERBROKER", "false");
        }

        // Read acceptors used by the broker.
        getAcceptorConfig(context, ace, props, isClustered);
        
        // Unlike the primary side, a backup always has a peer, so the primary's acceptors are
        // always read.
        getPrimaryPeerAcceptorConfig(context, pdas, props, isClustered);

        // The change delegator is bound to the primary's element, not to the backup's own
        // configuration.
        bindHelper.bindBrokerAcceptorChangeDelegator((String)props.get("BROKER_NAME"), pce);

        // Read peer connection definitions used for fault-tolerance
        Reference rcref = (Reference) pcers.getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        if (rcref != null) {
            String rcCID = rcref.getElementName();
            IElement rcce = context.getConfiguration(rcCID, true);
            getReplicationConnectionConfig(context, rcce, props, bindHelper);
        }

        if (isClustered) {
            readClusterAttributes(cce, props, bindHelper);
        }

        if (isClustered) {
            getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
        }

        // Read queue definitions used by the broker.
        getQueueConfig(context, qce, props, isClustered, cce, attributesHolder);

        if (isClustered) {
            IAttributeSet cdas = cce.getAttributes();
            an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
            IAttributeSet ceas = (IAttributeSet) cdas.getAttribute(an);
            an = new AttributeName("ROUTING_CONFIG_ELEMENT_REF");
            Reference rRef = (Reference) ceas.getAttribute(an);
            rCID = rRef.getElementName();

            rce = context.getConfiguration(rCID, true);

            getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
        } else {
            getRoutingConfig(context, rce, props, isSecurityEnabled, attributesHolder, bindHelper);
        }

        if (isClustered) {
            IAttributeSet cdas = cce.getAttributes();
            IAttributeSet ceas = (IAttributeSet) cdas.getAttribute("CONFIG_ELEMENT_REFERENCES");

            Reference gsRef = (Reference) ceas.getAttribute("GLOBAL_SUBSCRIPTIONS_CONFIG_ELEMENT_REF");
            gsCID = gsRef.getElementName();

            gsce = context.getConfiguration(gsCID, true);

            getGlobalSubscriptionConfig(context, gsce, props, bindHelper);
        } else {
            getGlobalSubscriptionConfig(context, gsce, props, bindHelper);
        }

        // Fetch the certificate details
        loadCertificateStore(pcers, props);

        // Read the principal database.
        if (isSecurityEnabled) {
            String qopSecEnabled;

            IElement userConfigElements[] = null, groupConfigElements[] = null;
            IElement aclConfigElements[] = null, qopConfigElements[] = null;

            String usersDir = null, groupsDir = null, aclsDir = null, qopsDir = null;
            IAttributeSet ceRefAS = null;
           
            if (isClustered) {
                // take the element references from the cluster
                IAttributeSet cdas = cce.getAttributes();
                an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
                ceRefAS = (IAttributeSet) cdas.getAttribute(an);
            } else {
                ceRefAS = pcers;
            }

            String authenticationDomainDir = getAuthenticationDomainDir(ceRefAS, context);
            usersDir = authenticationDomainDir + "_MFUsers";
            userConfigElements = context.getConfigurations(usersDir, true);

            groupsDir = authenticationDomainDir + "_MFGroups";
            groupConfigElements = context.getConfigurations(groupsDir, true);

            String authorizationPolicyDir = getAuthorizationPolicyDir(ceRefAS, context);
            qopsDir = authorizationPolicyDir + "_MQQoPs";
            qopConfigElements = context.getConfigurations(qopsDir, true);
            aclsDir = authorizationPolicyDir + "_MQACLs";
            aclConfigElements = context.getConfigurations(aclsDir, true);
            
            //attributesHolder
            attributesHolder.setUserDomainName(usersDir);
            attributesHolder.setGroupDomainName(groupsDir);
            attributesHolder.setACLDomainName(aclsDir);
            attributesHolder.setQoPDomainName(qopsDir);

            Hashtable principals = new Hashtable();
            getPrincipals(context, userConfigElements, groupConfigElements, principals, props, attributesHolder, bindHelper);

            getExternalSecurityDomainInfo(usersDir,context,props,bindHelper);
            
            // Read the ACL database.
            
            int size = 2 * principals.size();
            Hashtable subjectACLs = null;
            if (size > 0) {
                subjectACLs = new Hashtable(size);
            } else {
                subjectACLs = new Hashtable();
            }
            Hashtable routingACLs = new Hashtable();
 
        	getACLs(context, aclConfigElements, props, principals, subjectACLs, routingACLs, attributesHolder, bindHelper);

            
            Hashtable qops = null;

            qopSecEnabled = (String) props.get("ENABLE_QOP_SECURITY");

            if (qopSecEnabled.equalsIgnoreCase("true")) {
                qops = new Hashtable();
                getQoPs(context, qopConfigElements, qops, attributesHolder, bindHelper);
            }
            
            SecurityCache cache = new SecurityCache(principals, subjectACLs, routingACLs, qops);
            addExternalUsersToInternalGroups(cache);
            addExternalGroup(cache);
            props.put("SECURITY_CACHE", cache);
        }

    }

    /**
     * Copies the backup's store connection and recovery log path into the
     * fault-tolerant peer settings.
     */
    private static void getBackupPeerStorageSyncConfig(IAttributeSet backup, Properties props) {
        // Both parameter sets must exist. Missing values fall back to "./SonicMQStore" and
        // "./log".
        IAttributeSet bdbas = (IAttributeSet) backup.getAttribute("BROKER_DATABASE_PARAMETERS");
        Object val = null;
        val = bdbas.getAttribute("MQSTORE_DB_CONNECT");
        props.put("FTPEER_MQSTORE_DB_CONNECT", val == null ? "./SonicMQStore" : val);

        IAttributeSet brlas = (IAttributeSet) backup.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
        val = brlas.getAttribute("RECOVERY_LOG_PATH");
        props.put("FTPEER_RECOVERY_LOG_PATH", val == null ? "./log" : val);
    }
    
    /**
     * Copies the primary's store connection and recovery log path into the
     * fault-tolerant peer settings.
     */
    private static void getPrimaryPeerStorageSyncConfig(IAttributeSet primary, Properties props) {
        // Same defaults as the backup variant, taken from the primary's parameter sets.
        IAttributeSet pdbas = (IAttributeSet) primary.getAttribute("BROKER_DATABASE_PARAMETERS");
        Object val = null;
        val = pdbas.getAttribute("MQSTORE_DB_CONNECT");
        props.put("FTPEER_MQSTORE_DB_CONNECT", val == null ? "./SonicMQStore" : val);

        IAttributeSet prlas = (IAttributeSet) primary.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
        val = prlas.getAttribute("RECOVERY_LOG_PATH");
        props.put("FTPEER_RECOVERY_LOG_PATH", val == null ? "./log" : val);
    }
    
    /**
     * Reads the acceptors of the primary peer into the fault-tolerant peer settings.
     */
    public static void getPrimaryPeerAcceptorConfig(IComponentContext context, IAttributeSet primary, Properties props, boolean isClustered) throws ESocketConfigException {
        // With no acceptor reference, ace stays null and null is passed on.
        IElement ace = null; 
        IAttributeSet cers = (IAttributeSet) primary.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");

        if (aref != null) {
            String cCID = aref.getElementName();
            ace = context.getConfiguration(cCID, true);
        }
        getFTPeerAcceptorConfig(context, ace, props, isClustered);
    }
    
    /**
     * Reads the acceptors of the backup peer into the fault-tolerant peer settings.
     */
    public static void getBackupPeerAcceptorConfig(IComponentContext context, IAttributeSet backup, Properties props, boolean isClustered) throws ESocketConfigException {
        IElement ace = null; 
        IAttributeSet cers = (IAttributeSet) backup.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");

        if (aref != null) {
            String cCID = aref.getElementName();
            ace = context.getConfiguration(cCID, true);
        }
        getFTPeerAcceptorConfig(context, ace, props, isClustered);
    }
    
    /**
     * Copies cluster tuning values into props under the same or renamed keys. An empty routing
     * node name, or a negative timeout or interval, is skipped, leaving any earlier value in
     * place.
     */
    private static void readClusterAttributes(IElement clusterEl, Properties props, ConfigurationChangeBindHelper bindHelper) {
        IAttributeSet clusterSet = clusterEl.getAttributes();

        String routingNodeName = (String) clusterSet.getAttribute("ROUTING_NODE_NAME");
        if (routingNodeName != null && routingNodeName.length() > 0) {
            props.setProperty("ROUTING_NODE_NAME", routingNodeName);
        }

        // Get the CLUSTER_BROKER_CONNECT_TIMEOUT
        Integer connectTimeout = (Integer) clusterSet.getAttribute("CLUSTER_BROKER_CONNECT_TIMEOUT");
        if (connectTimeout != null && connectTimeout.intValue() >= 0) {
            props.put("CLUSTER_BROKER_CONNECT_TIMEOUT", connectTimeout);
        }

        // Get the CLUSTER_BROKER_PING_INTERVAL
        Integer pingInterval = (Integer) clusterSet.getAttribute("CLUSTER_BROKER_PING_INTERVAL");
        if (pingInterval != null && pingInterval.intValue() >= 0) {
            props.put("CLUSTER_BROKER_PING_INTERVAL", pingInterval);
        }

        // Get the CLUSTER_BROKER_PING_TIMEOUT
        Integer pingTimeout = (Integer) clusterSet.getAttribute("CLUSTER_BROKER_PING_TIMEOUT");
        if (pingTimeout != null && pingTimeout.intValue() >= 0) {
            props.put("CLUSTER_BROKER_PING_TIMEOUT", pingTimeout);
        }

        // Get the CLUSTER_FC_MONITOR_INTERVAL
        Integer fcMonitorInterval = (Integer) clusterSet.getAttribute("CLUSTER_FC_MONITOR_INTERVAL");
        // Unset defaults to 15; the value is stored under FC_MONITOR_INTERVAL without the CLUSTER_
        // prefix.
        if (fcMonitorInterval == null) {
            fcMonitorInterval = new Integer(15);
        }

        if (fcMonitorInterval != null && fcMonitorInterval.intValue() >= 0) {
            props.put("FC_MONITOR_INTERVAL", fcMonitorInterval);
        }

        // get the CLUSTER_FLOW_TO_DISK
        Boolean flowToDisk = (Boolean) clusterSet.getAttribute("CLUSTER_FLOW_TO_DISK");
        // Unset means false, so FLOW_TO_DISK is always present after a clustered load.
        if (flowToDisk == null) {
            flowToDisk = new Boolean(false);
        }
        props.put("FLOW_TO_DISK", flowToDisk);
        
        // Bound after the values are read, so the handler is attached to the same attribute set
        // they came from.
        bindHelper.bindClusterChangeHandler(clusterSet);
    }

    /**
     * Returns the backup's store connection when a backup set is given, otherwise the primary's.
     * Either may be null if the attribute is absent.
     */
    private static String getMQStoreConnectAttr(IAttributeSet primary, IAttributeSet backup) {
        if (backup != null) {
            return (String) backup.getAttribute("MQSTORE_DB_CONNECT");
        } else {
            return (String) primary.getAttribute("MQSTORE_DB_CONNECT");
        }
    }

} //-- class ConfigPropertiesPopulator
