/*
 * Turns a broker's stored configuration elements into one Properties map of settings and holder
 * objects (acceptors, queues, routes, peers, replication links, security cache, stores) and
 * registers change handlers through the bind helper so later edits reach those objects.
 * loadPrimary and loadBackup are the entry points. Each saves props and the bind helper in static
 * fields, then follows references from the broker element to its acceptor, queue, routing,
 * cluster, replication and security elements in a fixed order, because later steps read keys that
 * earlier steps put. A backup takes its acceptors from its own element and the rest from its
 * primary.
 */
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
import com.bradetec.mq.mgmtapi.config.constants.IBrokerConstants;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.ProvisionMonitor;
import progress.message.zclient.SessionConfig;
import com.bradetec.mf.common.config.IAttributeList;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import progress.message.broker.Acceptor;
import progress.message.broker.FTPairPeerInfoHolder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Set;
import progress.message.broker.QueueHolder;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;
import progress.message.broker.AcceptorHolder;
import progress.message.broker.RemoteSubscriptionHolder;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPSAcceptor;
import progress.message.broker.SSLAcceptor;
import progress.message.broker.TCPIPAcceptor;
import com.bradetec.mf.common.config.IElementIdentity;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.net.ssl.CRLStore;
import progress.message.net.ssl.LDAPCRLStore;
import progress.message.net.ssl.LDAPCRLStoreParameters;
import java.security.KeyStoreException;
import progress.message.broker.HTTPDirectOutboundEntry;
import progress.message.broker.HTTPDirectOutboundHolder;
import progress.message.broker.HTTPDirectOutboundProtocolHolder;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.net.http.client.tunnel.IHttpProxyConfig;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import progress.message.broker.PeerInfoHolder;

/**
 * Has only static members, so all load state lives in the static fields below and is shared by
 * every load in the same class loader; the class is abstract and is never instantiated here.
 */
public abstract class ConfigPropertiesPopulator {

    static final boolean  DEBUG_PRINCIPAL = false;
    static final boolean  DEBUG_ACL       = false;
    static final boolean  DEBUG_URL       = false;
    private static final boolean DEBUG_ACCEPTOR = false;

    /**
     * Maps a group name to an ArrayList of placeholder users that getPrincipals created for group
     * members not defined as users. addExternalUsersToInternalGroups later adds them to the cached
     * groups. Being static, it keeps its entries between loads.
     */
    private static HashMap m_externalUsersToInternalGroup = new HashMap();
    /**
     * Maps a group name to a placeholder group that getACLs created because an ACL named a group
     * absent from the principal table; addExternalGroup registers each one with the SecurityCache.
     */
    private static HashMap m_externalGroupsToAdd = new HashMap();
    
    /**
     * Properties of the latest load. newAcceptor reads it after startup, so acceptors created on a
     * configuration change see the same broker-wide buffer, TCP and SSL values.
     */
    private static Properties m_props;
    /**
     * Bind helper of the latest load, used by the helpers that take no bindHelper argument:
     * queues, the interceptor section, SSL and CRL settings, acceptors, HTTP direct entries and
     * the certificate, key and trust stores.
     */
    private static ConfigurationChangeBindHelper s_bindHelper = null;
    /**
     * True during loadPrimary. The HTTP direct builders log a creation message only when it is
     * false, so entries built later by change handlers are reported and the startup ones are not.
     * Only loadPrimary sets it to false.
     */
    private static boolean m_isLoadingFromDS = true;
    /**
     * Set to true by loadBackup. newAcceptor passes it as the fault-tolerant-peer flag to
     * processAcceptor, so acceptors created later on a backup are marked as peer acceptors.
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
        // Both statics must be assigned before any helper runs. Several helpers call s_bindHelper
        // instead of the bindHelper argument, and newAcceptor later relies on m_props.
        m_props = props;
        s_bindHelper = bindHelper;
        
        // Stays null when the primary has no backup; it is tested below to decide whether to read
        // the backup's store paths and acceptors.
        IAttributeSet bkdas = null;
        AttributeName an;

        IAttributeSet das = configuration.getAttributes();
        
        // CONFIG_ELEMENT_REFERENCES holds Reference values naming the broker's other elements. The
        // acceptor, queue, routing and global subscription references are required, since
        // getElementName is called on each without a null check.
        IAttributeSet cers = (IAttributeSet) das
                .getAttribute("CONFIG_ELEMENT_REFERENCES");

        Reference aref = (Reference) cers
                .getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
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
        configIDs[0] = aCID;
        configIDs[1] = qCID;
        configIDs[2] = rCID;
        configIDs[3] = gsCID;

        boolean[] changeFlags = new boolean[4];
        changeFlags[0] = true;
        changeFlags[1] = true;
        changeFlags[2] = true;
        changeFlags[3] = true;

        // Fetches the four elements in one call. The result is read by position, so configIDs and
        // the array indices below must stay in the same order. A true flag requests change updates
        // for that element.
        IElement[] configElems = context.getConfigurations(configIDs,
                changeFlags);

        IElement ace = configElems[0];
        IElement qce = configElems[1];
        IElement rce = configElems[2];
        // When the broker is clustered, rce and gsce are replaced further down by the cluster's
        // routing and global subscription elements; only the acceptor and queue elements fetched
        // here are always used.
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
        // Before this point getBrokerUniqueConfig filled props with the broker-wide settings that
        // later steps read (security flags, license manager, buffer sizes, routing node name), and
        // the primary's debug settings were applied through Config.loadDebugParameters. The backup
        // Reference object itself is put into props, and the backup's store connection and
        // recovery log path go under the FTPEER_ keys.
        if (bkref != null) {
	        props.put("BACKUP_CONFIG_ELEMENT_REF", bkref);
	        String bkCID = bkref.getElementName();
	        IElement bkce = context.getConfiguration(bkCID, true);
	        bkdas = bkce.getAttributes();
	        getBackupPeerStorageSyncConfig(bkdas, props);
        }

        // Security enabled
        boolean isSecurityEnabled = false;
        // getBrokerUniqueConfig stored ENABLE_SECURITY as a String via Boolean.toString, so the
        // case-insensitive compare with "true" is the test; a missing key leaves security off.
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

        // A cluster exists only when the reference is present and resolves to an element.
        // ENABLE_INTERBROKER is always put, as the String "true" or "false".
        if (cce != null) {
            isClustered = true;
            props.put("ENABLE_INTERBROKER", "true");
        } else {
            props.put("ENABLE_INTERBROKER", "false");
        }

        // Read acceptors used by the broker.
        getAcceptorConfig(context, ace, props, isClustered);
        // ACCEPTOR_HOLDER was just built from this broker's acceptors. With a backup, that
        // broker's acceptors are also read into FTPEER_ACCEPTOR_HOLDER, so each side of a pair
        // knows its peer's endpoints.
        if (bkdas != null) {
        	getBackupPeerAcceptorConfig(context, bkdas, props, isClustered);
        }

        // Bound after the acceptor holders exist, under the broker name that getBrokerUniqueConfig
        // put into props.
        bindHelper.bindBrokerAcceptorChangeDelegator((String)props.get("BROKER_NAME"), configuration);

        // Read peer connection definitions used for fault-tolerance
        Reference rcref = (Reference) cers
                .getAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        // REPLCONNS_TABLE is put only when the broker references a replication connections
        // element.
        if (rcref != null) {
            String rcCID = rcref.getElementName();
            IElement rcce = context.getConfiguration(rcCID, true);
            getReplicationConnectionConfig(context, rcce, props, bindHelper);
        }

        if (isClustered) {
            // Must run after getBrokerUniqueConfig. It overwrites the broker-level
            // ROUTING_NODE_NAME (when the cluster sets one), FC_MONITOR_INTERVAL and FLOW_TO_DISK
            // with the cluster's values, so a clustered broker uses the cluster settings.
            readClusterAttributes(cce, props, bindHelper);
        }

        if (isClustered) {
            // Runs after readClusterAttributes, so it compares member routing node names with the
            // value that step may have replaced. It puts CLUSTER_NAME, which the getQueueConfig
            // call just below uses in its name-conflict message, so the two calls must keep this
            // order.
            getClusterPeerInfo(context, cce, props, attributesHolder, bindHelper);
        }

        // Read queue definitions used by the broker.
        getQueueConfig(context, qce, props, isClustered, cce, attributesHolder);

        // A clustered broker takes its routes from the cluster's routing element instead of its
        // own rce. Both branches end in getRoutingConfig; only the element differs. Routing reads
        // LICENSE_MANAGER from props.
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

        // Global subscriptions follow the same rule: the cluster's element replaces gsce when
        // clustered.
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
            // The certificate loading just above runs whether or not security is on, and it uses
            // this broker's own references, never the cluster's. This block runs only with
            // ENABLE_SECURITY true.
            String qopSecEnabled;
            IElement userConfigElements[] = null, groupConfigElements[] = null;
            IElement aclConfigElements[] = null, qopConfigElements[] = null;
            String usersDir = null, groupsDir = null, aclsDir = null, qopsDir = null;
            IAttributeSet ceRefAS = null;
            // Clustered brokers take the authentication domain and authorization policy from the
            // cluster's references, so every member reads the same users, groups, ACLs and QoPs.
            if (isClustered) {
                // take the element references from the cluster
                IAttributeSet cdas = cce.getAttributes();
                an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
                ceRefAS = (IAttributeSet) cdas.getAttribute(an);
            } else {
                ceRefAS = cers;
            }

            // The four folders are named from the descriptor paths. For example, a domain
            // descriptor named /sec/_MFDomainDescriptor gives /sec/, hence /sec/_MFUsers and
            // /sec/_MFGroups, and a policy descriptor /pol/_MQPolicyDescriptor gives /pol/_MQQoPs
            // and /pol/_MQACLs.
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
            // Users are loaded before groups inside getPrincipals. Group members that are not
            // configured users become placeholders recorded in m_externalUsersToInternalGroup
            // rather than entries in this table.
            getPrincipals(context, userConfigElements, groupConfigElements, principals, props, attributesHolder, bindHelper);

            // Puts ExternalDomainAuthSpiConfig when the domain descriptor marks the domain
            // external or leaves the flag unset; a failed descriptor lookup leaves props
            // unchanged.
            getExternalSecurityDomainInfo(usersDir,context,props,bindHelper);

            // Read the ACL database.
            
            int size = 2 * principals.size();
            // The subject ACL table's capacity is twice the principal count, e.g. 40 principals
            // give 80; with no principals the no-argument constructor is used instead.
            Hashtable subjectACLs = null;
            if (size > 0) {
                subjectACLs = new Hashtable(size);
            } else {
                subjectACLs = new Hashtable();
            }
            Hashtable routingACLs = new Hashtable();
 
        	// Must follow getPrincipals. ACLs look principals up by name and add placeholder users
        	// and groups for names that no user or group defines. They also read LICENSE_MANAGER
        	// to drop routing ACLs when routing is not licensed.
        	getACLs(context, aclConfigElements, props, principals, subjectACLs, routingACLs, attributesHolder, bindHelper);
           
            
            qopSecEnabled = (String) props.get("ENABLE_QOP_SECURITY");
            
            Hashtable qops = null;

            // ENABLE_QOP_SECURITY is always put by getBrokerUniqueConfig, defaulting to "true", so
            // it is never null here. Any other value leaves qops null, and the cache gets no QoP
            // table.
            if (qopSecEnabled.equalsIgnoreCase("true")) {
                qops = new Hashtable();
                getQoPs(context, qopConfigElements, qops, attributesHolder, bindHelper);
            }
            
            // The cache is built first because both merges below look up or add groups through it;
            // they read the static placeholder maps filled by getPrincipals and getACLs.
            SecurityCache cache = new SecurityCache(principals, subjectACLs, routingACLs, qops);
            
            addExternalUsersToInternalGroups(cache);
            addExternalGroup(cache);
            props.put("SECURITY_CACHE", cache);
            
        }
        
        // From here on, HTTP direct entries created by change handlers log a creation message.
        m_isLoadingFromDS = false;

    }
    /**
     * Returns the part of the domain descriptor's element name before _MFDomainDescriptor, e.g.
     * /sec/_MFDomainDescriptor gives /sec/. The descriptor is fetched without change updates. A
     * name lacking the suffix makes indexOf return -1, and substring then throws
     * StringIndexOutOfBoundsException.
     */
    private static String getAuthenticationDomainDir(IAttributeSet as, IComponentContext context) {
        String authDir = null;
        Reference ddRef = (Reference) as
                .getAttribute("AUTHENTICATION_DOMAIN_CONFIG_ELEMENT_REF");
        String ddCID = ddRef.getElementName();
        IElement ddCE = context.getConfiguration(ddCID, false);
        String ddPath = ddCE.getIdentity().getName();
        authDir = ddPath.substring(0, ddPath.indexOf("_MFDomainDescriptor"));
        return authDir;
    }

    /**
     * Same derivation for the authorization policy: the part of the element name before
     * _MQPolicyDescriptor, e.g. /pol/_MQPolicyDescriptor gives /pol/. The same exception is thrown
     * when the suffix is absent.
     */
    private static String getAuthorizationPolicyDir(IAttributeSet as, IComponentContext context) {
        String authPolicyDir = null;
        Reference apdRef = (Reference) as
                .getAttribute("AUTHORIZATION_POLICY_CONFIG_ELEMENT_REF");
        String apdCID = apdRef.getElementName();
        IElement apdCE = context.getConfiguration(apdCID, false);
        String apdPath = apdCE.getIdentity().getName();
        authPolicyDir = apdPath.substring(0, apdPath.indexOf("_MQPolicyDescriptor"));
        return authPolicyDir;
    }

    /**
     * Load the backup broker configuration.
     */
    public static void loadBackup (IComponentContext context, IElement configuration, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) throws Exception {
        // Set before anything else, so acceptors built later by newAcceptor on this broker are
        // flagged as fault-tolerant-peer acceptors.
        s_isBackup = true;
        m_props = props;
        s_bindHelper = bindHelper;

        AttributeName an;
      
        IAttributeSet bdas = configuration.getAttributes();
        IAttributeSet bcers = (IAttributeSet) bdas.getAttribute("CONFIG_ELEMENT_REFERENCES");
        // The backup's own element supplies only its acceptors and the per-broker overrides.
        // Queues, routes, global subscriptions, cluster, replication connections, security domains
        // and certificates all come from the primary element fetched here, which is also put into
        // props as a Reference.
        Reference pref = (Reference) bcers.getAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        String pCID = pref.getElementName();
        props.put("PRIMARY_CONFIG_ELEMENT_REF", pref);
        IElement pce = context.getConfiguration(pCID, true);
        IAttributeSet pdas = pce.getAttributes();
        // Records the primary's store connection and recovery log path under the FTPEER_ keys, the
        // mirror of what loadPrimary records for its backup.
        getPrimaryPeerStorageSyncConfig(pdas, props);
        
        IAttributeSet pcers = (IAttributeSet) pdas.getAttribute("CONFIG_ELEMENT_REFERENCES");

        // The acceptor reference is read from the backup's references (bcers); the queue, routing
        // and global subscription references below are read from the primary's (pcers).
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

        // Same positional contract as in loadPrimary: the array order must match configIDs.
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
        // getBrokerUniqueConfig, called above with the primary's attributes first and the backup's
        // second, took the backup's store connection, recovery log path, load-balancing weight,
        // START_ACTIVE and SSL settings, and everything else from the primary, so this flag is the
        // primary's. The debug settings applied above came from the backup's
        // BROKER_DEBUG_PARAMETERS.
        String secEnabled = (String) props.get("ENABLE_SECURITY");
        if (secEnabled != null) {
            if (secEnabled.equalsIgnoreCase("true")) {
                isSecurityEnabled = true;
            }
        }

        // get clustering information
        an = new AttributeName("CLUSTER_CONFIG_ELEMENT_REF");
        // Cluster membership is read from the primary's references, so a backup joins the same
        // cluster as its primary.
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
        
        // ACCEPTOR_HOLDER was just built from the backup's own acceptors; the primary's go into
        // FTPEER_ACCEPTOR_HOLDER so the backup knows its peer's endpoints.
        getPrimaryPeerAcceptorConfig(context, pdas, props, isClustered);

        // The acceptor delegator is bound against the primary element pce, not the backup's
        // configuration, under the broker name taken from the primary.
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

        // As in loadPrimary, cluster peers are read before the queues so that CLUSTER_NAME is in
        // props for the queue conflict message.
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
            // Certificates were just loaded from the primary's references; this block runs only
            // with security enabled.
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
                // An unclustered backup reads the security domains through the primary's
                // references.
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
            
            // Built the same way as for a primary; the static placeholder maps are shared with any
            // earlier load in this class loader.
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
        // Both parameter sets are read without null checks. The defaults used when the values are
        // missing match the local defaults that getBrokerUniqueConfig applies.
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
        // Mirror of getBackupPeerStorageSyncConfig. loadBackup uses it to record the primary's
        // paths under the same FTPEER_ keys.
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
        IElement ace = null; 
        IAttributeSet cers = (IAttributeSet) primary.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");

        // The peer's acceptor element is fetched with change updates, and the resulting holder
        // lands under FTPEER_ACCEPTOR_HOLDER.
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

        // Mirror of getPrimaryPeerAcceptorConfig for the backup side; loadPrimary calls it only
        // when a backup exists.
        if (aref != null) {
            String cCID = aref.getElementName();
            ace = context.getConfiguration(cCID, true);
        }
        getFTPeerAcceptorConfig(context, ace, props, isClustered);
    }
    
    /**
     * Copies cluster-wide values over the broker-level ones in props and binds a change handler on
     * the cluster set. A blank routing node name or a negative timeout or interval leaves the
     * broker value in place. FC_MONITOR_INTERVAL defaults to 15 and FLOW_TO_DISK to false, so
     * those two are always replaced for a clustered broker.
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
        if (fcMonitorInterval == null) {
            fcMonitorInterval = new Integer(15);
        }

        if (fcMonitorInterval != null && fcMonitorInterval.intValue() >= 0) {
            props.put("FC_MONITOR_INTERVAL", fcMonitorInterval);
        }

        // get the CLUSTER_FLOW_TO_DISK
        Boolean flowToDisk = (Boolean) clusterSet.getAttribute("CLUSTER_FLOW_TO_DISK");
        if (flowToDisk == null) {
            flowToDisk = new Boolean(false);
        }
        props.put("FLOW_TO_DISK", flowToDisk);
        
        bindHelper.bindClusterChangeHandler(clusterSet);
    }

    /**
     * Returns the backup's MQSTORE_DB_CONNECT whenever a backup set is given, even when that value
     * is null; the caller then uses the built-in default path, not the primary's value.
     */
    private static String getMQStoreConnectAttr(IAttributeSet primary, IAttributeSet backup) {
        if (backup != null) {
            return (String) backup.getAttribute("MQSTORE_DB_CONNECT");
        } else {
            return (String) primary.getAttribute("MQSTORE_DB_CONNECT");
        }
    }

	/**
	 * Same rule for RECOVERY_LOG_PATH: a given backup set wins even if its value is missing, and
	 * the caller then falls back to ./log.
	 */
	private static String getRecoveryLogPathAttr(IAttributeSet primary, IAttributeSet backup)
	{
        if (backup != null)
            return (String)backup.getAttribute("RECOVERY_LOG_PATH");
        return (String)primary.getAttribute("RECOVERY_LOG_PATH");
	}
	
	/**
	 * Same rule for LOAD_BALANCING_WEIGHT; a null result becomes 1 in the caller.
	 */
	private static Integer getLoadBalancingWeightAttr(IAttributeSet primary, IAttributeSet backup)
	{
        if (backup != null)
            return (Integer)backup.getAttribute("LOAD_BALANCING_WEIGHT");
        return (Integer)primary.getAttribute("LOAD_BALANCING_WEIGHT");
	}    

	/**
	 * Returns false when the backup's replication set is absent. A present set without
	 * START_ACTIVE returns null, which the caller also turns into false.
	 */
	private static Boolean getBackupStartActiveAttr(IAttributeSet backup)
	{
		if (backup != null)
			return (Boolean)backup.getAttribute("START_ACTIVE");
		return new Boolean(false);
	}

	/**
	 * Primary counterpart with the same null handling; used only when no backup set is given.
	 */
	private static Boolean getPrimaryStartActiveAttr(IAttributeSet primary)
	{
        if (primary != null)
            return (Boolean)primary.getAttribute("START_ACTIVE");
        return new Boolean(false);
	}

	/**
	 * Copies per-broker settings from das into props. Where the code names a default it adds it;
	 * otherwise it leaves the key out, so readers must handle both. With bdas non-null, das is the
	 * primary and bdas the backup, and only the store connection, recovery log path,
	 * load-balancing weight, START_ACTIVE and SSL come from bdas. Value types differ by key: the
	 * security flags are Strings, most others keep the attribute's boxed type. It also creates the
	 * provision monitor and license manager and binds a change handler per section.
	 */
	private static void getBrokerUniqueConfig(IAttributeSet das,
														    		IAttributeSet bdas,
														    		Properties props,
														    		ConfigurationChangeBindHelper bindHelper) throws Exception
	{
		//_______ broker unique values
		Object paramVal = null;
		// Properties rejects null values, so BROKER_NAME must be configured; a missing name throws
		// NullPointerException.
		props.put("BROKER_NAME",das.getAttribute("BROKER_NAME"));
		
		//Optional Attribute
		paramVal = das.getAttribute("BROKER_PASSWORD");
		if(paramVal != null)
			props.put("BROKER_PASSWORD",paramVal);
		
		// PRODUCT_INFO
		IAttributeSet pias = (IAttributeSet)das.getAttribute("PRODUCT_INFORMATION");
		String controlNumber = (String)pias.getAttribute("CONTROL_NUMBER");
		// CONTROL_NUMBER is put the same way, so it too must be present; it is also passed to
		// createLicenseMgr below.
		props.put("CONTROL_NUMBER",controlNumber);
		
		Boolean eval = (Boolean)pias.getAttribute( "EVALUATION_MODE");
		// Evaluation mode defaults to false.
		if(eval == null)
			eval = new Boolean("false");
		
		props.put ("EVALUATION_MODE", eval);
		
		String provisionClassName = (String)pias.getAttribute( "PROVISION_SPI_CLASSNAME");
		if(provisionClassName != null)
		{
			props.put ("PROVISION_SPI_CLASSNAME", provisionClassName);
		}
				
		// The provision interval falls back to Config's default when absent; the provision class
		// name is put only when configured.
		Integer provisionInterval = (Integer)pias.getAttribute( "PROVISION_SPI_INTERVAL");
		if(provisionInterval == null)
			provisionInterval = new Integer(Config.PROVISION_SPI_INTERVAL_DEFAULT);
		
		props.put ("PROVISION_SPI_INTERVAL", provisionInterval);
		
		ProvisionMonitor provisionMonitor = new ProvisionMonitor();
		
		// A new ProvisionMonitor is created on every load and stored in props.
		props.put("PROVISION_MONITOR", provisionMonitor);
		
		// Bound after the provision keys are in props, and given props itself.
		bindHelper.bindProductInfoChangeHandler(pias, props);
		
		BrokerLicenseMgr lm = (BrokerLicenseMgr)BrokerLicenseMgr.createLicenseMgr(controlNumber);
		
		// LICENSE_MANAGER is read back by getACLs and getRoutingConfig, which skip routing ACLs
		// and routes when routing is not allowed.
		props.put("LICENSE_MANAGER", lm);
		
		// SECURITY_PARAMS
		IAttributeSet sas = (IAttributeSet)das.getAttribute("BROKER_SECURITY_PARAMETERS");
    	// ENABLE_SECURITY, ENABLE_QOP_SECURITY and ENABLE_ACCESS_MEDIATION are stored as Strings
    	// that the load methods compare with equalsIgnoreCase. Security defaults to "false", the
    	// other two to "true".
    	Boolean flag = (Boolean)sas.getAttribute( "ENABLE_SECURITY");
		if(flag == null)
			flag = new Boolean(false);
		props.put ("ENABLE_SECURITY", flag.toString());
		
    	flag = (Boolean)sas.getAttribute( "ENABLE_QOP_SECURITY");
		if(flag != null)
			props.put ("ENABLE_QOP_SECURITY", flag.toString());
    	else
			props.put ("ENABLE_QOP_SECURITY", "true");
		
    	flag = (Boolean)sas.getAttribute( "ENABLE_ACCESS_MEDIATION");
		if(flag != null)
			props.put ("ENABLE_ACCESS_MEDIATION", flag.toString());
    	else
			props.put ("ENABLE_ACCESS_MEDIATION", "true");
    	
    	// These two are stored as Boolean objects defaulting to Boolean.FALSE, unlike the String
    	// flags above.
    	flag = (Boolean)sas.getAttribute( "ENABLE_ACL_CHECK_AT_RESTORE");
		if(flag != null)
			props.put ("ENABLE_ACL_CHECK_AT_RESTORE", flag);
    	else
			props.put ("ENABLE_ACL_CHECK_AT_RESTORE", Boolean.FALSE);
		
		flag = (Boolean)sas.getAttribute( "SET_JMSXUSERID");
		if(flag != null)
			props.put ("SET_JMSXUSERID", flag);
		else
			props.put ("SET_JMSXUSERID", Boolean.FALSE);
		
		// Bound after all the security keys are in props.
		bindHelper.bindSecurityParametersChangeHandler(sas);
		
		// LEG_EVENT_PARAMS
		IAttributeSet lgas = (IAttributeSet)das.getAttribute("ACTIONAL_PARAMETERS");

		// Interceptor keys are put only when this optional set exists. The interceptor flag
		// defaults to Config.LG_ENABLE and its debug flag to false. The change handler after this
		// block is bound through s_bindHelper even when the set is null.
		if(lgas != null)
		{	
			flag = (Boolean)lgas.getAttribute("ACTIONAL_INTERCEPTOR");
			
			if(flag != null)
			{
				props.put("ACTIONAL_INTERCEPTOR", flag);
			}			
			else
			{
				props.put("ACTIONAL_INTERCEPTOR", new Boolean(Config.LG_ENABLE));
			}
			
			
			flag = (Boolean)lgas.getAttribute("INTERCEPTOR_DEBUG");		
			
			if(flag != null)
				props.put("INTERCEPTOR_DEBUG", flag);
			else
				props.put("INTERCEPTOR_DEBUG", Boolean.FALSE);
			
			paramVal = lgas.getAttribute("INTERCEPTOR_FILTERS");
			if(paramVal != null)
				props.put("INTERCEPTOR_FILTERS", paramVal);		
			
			paramVal = lgas.getAttribute("MESSAGE_FIELDS");
			if(paramVal != null)
				props.put("MESSAGE_FIELDS", paramVal);
			
			paramVal = lgas.getAttribute("PAYLOAD_CAPTURE");
			if(paramVal != null)
				props.put("PAYLOAD_CAPTURE", paramVal);		
			
			paramVal = lgas.getAttribute("EVENTS_LOG_FILE");
			if(paramVal != null)
				props.put("EVENTS_LOG_FILE", paramVal);			
			
		}
		
		//TODO: Do we catch the changing of attributes when the agent has already been started?
		s_bindHelper.bindLGConfigChangeHandler( lgas );
		
      // BROKER_DATABASE_PARAMS
      IAttributeSet dbas = (IAttributeSet)das.getAttribute("BROKER_DATABASE_PARAMETERS");
      // bdbas is the backup's database set and is used only for the store connection; every other
      // database key comes from the primary's dbas.
      IAttributeSet bdbas	= null;
		if (bdas != null)
			bdbas = (IAttributeSet)bdas.getAttribute("BROKER_DATABASE_PARAMETERS");
		
		// The store type defaults to "Embedded".
		paramVal = dbas.getAttribute("DATABASE_STORE_TYPE");
		if (paramVal == null)
			paramVal = "Embedded";
		props.put("DATABASE_STORE_TYPE", paramVal);
		
		// master  database connect attribute
		paramVal = getMQStoreConnectAttr(dbas, bdbas);
		// getMQStoreConnectAttr already preferred the backup; the built-in relative path is used
		// only when the chosen set has no value.
		if(paramVal == null)
			paramVal = "./SonicMQStore";	// TODO This needs to be created in env not working dir
		props.put("MQSTORE_DB_CONNECT", paramVal);
		
		// The remaining database tuning keys are put only when configured.
		paramVal = dbas.getAttribute("DB_MSG_CLEAN_THRESHOLD");
		if(paramVal != null)
			props.put("DB_MSG_CLEAN_THRESHOLD", paramVal);
		
		paramVal = dbas.getAttribute("EXP_MSG_CLEAN_THRESHOLD");
		if(paramVal != null)
			props.put("EXP_MSG_CLEAN_THRESHOLD", paramVal);

		paramVal = dbas.getAttribute("DB_COMMIT_BATCH_SIZE");
		if(paramVal != null)
			props.put("DB_COMMIT_BATCH_SIZE", paramVal);
		
		paramVal = dbas.getAttribute("DB_CLEANUP_BATCH_SIZE");
		if(paramVal != null)
			props.put("DB_CLEANUP_BATCH_SIZE", paramVal);

		paramVal = dbas.getAttribute("DB_FORCE_SYNC");
		if(paramVal != null)
			props.put("DB_FORCE_SYNC", paramVal);
		
		//_______ recovery log
		IAttributeSet rlas = (IAttributeSet)das.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
		IAttributeSet brlas	= null;
		// As with the database, only the recovery log path is backup-aware; the size, block and
		// queue settings come from the primary's set.
		if (bdas != null)
			brlas = (IAttributeSet)bdas.getAttribute("BROKER_RECOVERY_LOG_PARAMETERS");
		paramVal = getRecoveryLogPathAttr(rlas, brlas);
		if(paramVal == null)
			paramVal = "./log";
		props.put("RECOVERY_LOG_PATH", paramVal);
		
		// The max file size defaults to 200 * 1024 * 1024 = 209715200 as a Long. Below, the block
		// size defaults to 8 * 1024 = 8192 and the queue size to 5000000, both as Integer.
		paramVal = rlas.getAttribute("RECOVERY_LOG_MAX_FILE_SIZE");
		if(paramVal == null)
			paramVal = new Long(200 * 1024 * 1024);
		props.put("RECOVERY_LOG_MAX_FILE_SIZE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_BLOCK_SIZE");
		if(paramVal == null)
			paramVal = new Integer(8 * 1024);
		props.put("RECOVERY_LOG_BLOCK_SIZE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_QUEUE_SIZE");
		if(paramVal == null)
			paramVal = new Integer(5000000);
		props.put("RECOVERY_LOG_QUEUE_SIZE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_NOTIFY_FACTOR");
		// Default taken from the constants interface and boxed as a Float.
		if(paramVal == null)
			paramVal = new Float(IBrokerConstants.RECOVERY_LOG_NOTIFY_FACTOR_DEFAULT.floatValue());
		props.put("RECOVERY_LOG_NOTIFY_FACTOR", paramVal);
		
		// The flush, open mode, buffering, sync and recovery keys are put only when configured.
		paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_DELAY");
		if(paramVal != null)
			props.put("RECOVERY_LOG_FLUSH_DELAY", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_FLUSH_PRIORITY_BOOST");
		if(paramVal != null)
			props.put("RECOVERY_LOG_FLUSH_PRIORITY_BOOST", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_OPEN_MODE");
		if(paramVal != null)
			props.put("RECOVERY_LOG_OPEN_MODE", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_BUFFERED_BLOCKS");
		if(paramVal != null)
			props.put("RECOVERY_LOG_BUFFERED_BLOCKS", paramVal);
		
		paramVal = rlas.getAttribute("RECOVERY_LOG_FORCE_SYNC");
		if(paramVal != null)
			props.put("RECOVERY_LOG_FORCE_SYNC", paramVal);  
		
		paramVal = rlas.getAttribute("XONCE_RECOVERY");
		if(paramVal != null)
			props.put("XONCE_RECOVERY", paramVal);		
		// client buffer attributes
		IAttributeSet cbas = (IAttributeSet)das.getAttribute("BROKER_CONNECTION_BUFFERS");
		
		// The four main buffer sizes always get a value: 75000 for waiting messages and 150000 for
		// the other three. All later buffer, agent and flow control keys are put only when
		// configured.
		paramVal = cbas.getAttribute("WAIT_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(75000);
		props.put("WAIT_MSG_BUFFER_SIZE", paramVal); 
		
		paramVal = cbas.getAttribute("PS_GUAR_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(150000);
		props.put("PS_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("OUTGOING_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(150000);
		props.put("OUTGOING_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(150000);
		props.put("PTP_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("SOCKET_QUEUE_LENGTH");
		if(paramVal != null)
			props.put("SOCKET_QUEUE_LENGTH", paramVal);

		// The AGENT_* sizes feed processAcceptor. The MIN and INITIAL ones bound every acceptor's
		// stream buffers, the plain sizes set DIRECT acceptors' maxima, and the HTTP variants
		// replace them for plain HTTP tunneling acceptors. A missing key reaches processAcceptor
		// as null.
		paramVal = cbas.getAttribute("AGENT_LISTENER_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_INPUT_BUFFER_SIZE", paramVal);

		paramVal = cbas.getAttribute("AGENT_SENDER_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_OUTPUT_BUFFER_SIZE", paramVal); 		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE", paramVal);

		paramVal = cbas.getAttribute("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE", paramVal); 		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE", paramVal);
		
		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE", paramVal);

		paramVal = cbas.getAttribute("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE", paramVal);
		
		
		paramVal = cbas.getAttribute("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE");
		if(paramVal != null)
			props.put("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE", paramVal);
		
		// flow control values
		paramVal = cbas.getAttribute("OUTGOING_MSG_BUFFER_MIN_SIZE");
		// The flow-control minimums and priority buffer sizes are put only when configured.
		if(paramVal != null)
			props.put("OUTGOING_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PS_GUAR_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("PS_GUAR_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("WAIT_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("WAIT_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_MIN_SIZE");
		if(paramVal != null)
			props.put("PTP_GUAR_MSG_BUFFER_MIN_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_OUTGOING_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_OUTGOING_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_PS_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_WAIT_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_WAIT_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE");
		if(paramVal != null)
			props.put("PRIORITY_PTP_GUAR_MSG_BUFFER_SIZE", paramVal);
		
		paramVal = cbas.getAttribute("PS_FLOW_CONTROL_RESTART_THRESHOLD");
		if(paramVal != null)
			props.put("PS_FLOW_CONTROL_RESTART_THRESHOLD", paramVal);
			
		paramVal = cbas.getAttribute("ACKNOWLEDGE_MONITOR_INTERVAL");
		if(paramVal != null)
			props.put("ACKNOWLEDGE_MONITOR_INTERVAL", paramVal);
			
		paramVal = cbas.getAttribute("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK");
		if(paramVal != null)
			props.put("PTP_GUAR_MSG_BUFFER_LIMIT_CHECK", paramVal);
		
		// pub-sub attributes
		IAttributeSet psas = (IAttributeSet)das.getAttribute("BROKER_PUBSUB_PARAMETERS");
		
		paramVal = psas.getAttribute("PS_DB_QUEUE_SIZE");
		if(paramVal == null)
			paramVal = new Integer(2*1024*1024);
		// PS_DB_QUEUE_SIZE defaults to 2 * 1024 * 1024 = 2097152, the same number
		// PTP_DB_QUEUE_SIZE defaults to below.
		props.put("PS_DB_QUEUE_SIZE", paramVal);
		
		paramVal = psas.getAttribute("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL");
		if(paramVal != null)
			props.put("DURABLE_SUBSCRIBER_EXPIRATION_POLL_INTERVAL", paramVal);
      
		paramVal = psas.getAttribute("PRESERVE_NON_DURABLE_WHEN_STOPPED");
		if(paramVal != null)
			props.put("PRESERVE_NON_DURABLE_WHEN_STOPPED", paramVal);
		
		paramVal = psas.getAttribute("REDELIVERY_BATCH_SIZE");
		if(paramVal != null)
			props.put("REDELIVERY_BATCH_SIZE", paramVal);      
		
		paramVal = psas.getAttribute("THROTTLE_PUBS_DURING_RESTORE");
		if (paramVal != null)
		   props.put("THROTTLE_PUBS_DURING_RESTORE", paramVal);
			
		paramVal = psas.getAttribute("RESTORE_MSGS_COUNT");
		if(paramVal != null)
		   props.put("RESTORE_MSGS_COUNT", paramVal);
		
		paramVal = psas.getAttribute("RESTORE_MSGS_FC_COUNT");
		if(paramVal != null)
		   props.put("RESTORE_MSGS_FC_COUNT", paramVal);
		
		paramVal = psas.getAttribute("FLOW_TO_DISK");
		if(paramVal == null)
			paramVal = new Boolean(false);
		// FLOW_TO_DISK comes from the pub-sub set here; for a clustered broker,
		// readClusterAttributes later overwrites it with the cluster's value.
		props.put("FLOW_TO_DISK", paramVal);
		
		paramVal = psas.getAttribute("FLOW_TO_DISK_NOTIFY");
		if(paramVal == null)
			paramVal = new Boolean(Config.FLOW_TO_DISK_NOTIFY_DEFAULT);
		// The notify flag and the shared subscription recovery timeout fall back to Config's
		// defaults; MAX_TOPIC_DB_SIZE below defaults to 0.
		props.put("FLOW_TO_DISK_NOTIFY", paramVal);    
		
		paramVal = psas.getAttribute("SHARED_SUBS_RECOVERY_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(Config.SHARED_SUBS_RECOVERY_TIMEOUT_DEFAULT);
		props.put("SHARED_SUBS_RECOVERY_TIMEOUT", paramVal);
		
		paramVal = psas.getAttribute("MAX_TOPIC_DB_SIZE");
		if(paramVal == null)
			paramVal = new Integer(0);
		props.put("MAX_TOPIC_DB_SIZE", paramVal);
		     
		paramVal = psas.getAttribute("TOPIC_DB_SIZE_RESTART_THRESHOLD");
		if(paramVal != null)
			props.put("TOPIC_DB_SIZE_RESTART_THRESHOLD", paramVal);      
		
		paramVal = psas.getAttribute("MAX_FTD_MEMORY_SIZE");
		if(paramVal != null)
			props.put("MAX_FTD_MEMORY_SIZE", paramVal);    
		
		paramVal = psas.getAttribute("FTD_RESTORE_THREAD_CAP");
		if(paramVal != null)
			props.put("FTD_RESTORE_THREAD_CAP", paramVal);  

		paramVal = psas.getAttribute("CHECK_DB_SIZE_ON_PUBLISH");
		if(paramVal != null)
			props.put("CHECK_DB_SIZE_ON_PUBLISH", paramVal);  

		// Bound after the pub-sub keys are in props.
		bindHelper.bindPubSubConfigChangeHandler( psas );
		
		// point-to-point attributes
		IAttributeSet qas = (IAttributeSet)das.getAttribute("BROKER_QUEUE_PARAMETERS");
		
		paramVal = qas.getAttribute("PTP_DB_QUEUE_SIZE");
		if(paramVal == null)
			paramVal = new Integer(2097152);
		props.put("PTP_DB_QUEUE_SIZE", paramVal);
		
		// Queue cleanup is on by default, every 10 * 60 = 600 as a Long, with 10 delivery threads
		// and a temporary queue size of 1000.
		paramVal = qas.getAttribute("ENABLE_QUEUE_CLEANUP");
		if(paramVal == null)
			paramVal = new Boolean(true);
		props.put("ENABLE_QUEUE_CLEANUP", paramVal);
		
		paramVal = qas.getAttribute("QUEUE_CLEANUP_INTERVAL");
		if(paramVal == null)
			paramVal = new Long(10 * 60L);
		props.put("QUEUE_CLEANUP_INTERVAL", paramVal);
		
		paramVal = qas.getAttribute("QUEUE_DELIVERY_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("QUEUE_DELIVERY_THREADS", paramVal);
		
		paramVal = qas.getAttribute("MAX_TEMPORARY_QUEUE_SIZE");
		if(paramVal == null)
			paramVal = new Integer(1000);
		props.put("MAX_TEMPORARY_QUEUE_SIZE", paramVal);
		
		paramVal = qas.getAttribute("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE");
		if(paramVal != null)
			props.put("MAX_QMSG_SAVER_ASYNC_CACHE_SIZE", paramVal);
 		
		paramVal = qas.getAttribute("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE");
		if(paramVal != null)
			props.put("MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE", paramVal);
		
		paramVal = qas.getAttribute("PTP_DB_DELETEOP_SIZE");
		if(paramVal != null)
			props.put("PTP_DB_DELETEOP_SIZE", paramVal);
		
		paramVal = qas.getAttribute("PTP_DB_ASYNC_RETRIEVEOP_SIZE");
		if(paramVal != null)
			props.put("PTP_DB_ASYNC_RETRIEVEOP_SIZE", paramVal);
		
		paramVal = qas.getAttribute("PTP_DB_ENABLE_SYNCSIZE_MONITOR");
		if(paramVal != null)
			props.put("PTP_DB_ENABLE_SYNCSIZE_MONITOR", paramVal);
		
		paramVal = qas.getAttribute("PTP_REDELIVERED_ON_BROKER_RESTART");
		if(paramVal != null)
			props.put("PTP_REDELIVERED_ON_BROKER_RESTART", paramVal);
		
		paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_COUNT");
		if(paramVal != null)
			props.put("CLUSTERED_Q_PREFETCH_COUNT", paramVal);
		
		paramVal = qas.getAttribute("CLUSTERED_Q_PREFETCH_THRESHOLD");
		if(paramVal != null)
			props.put("CLUSTERED_Q_PREFETCH_THRESHOLD", paramVal);
		
		paramVal = qas.getAttribute("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD");
		if ( paramVal != null )
		   props.put("CLUSTERED_Q_AGGRESSIVE_PREFETCH_THRESHOLD",paramVal);
		
		//_______ notification
		IAttributeSet nas = (IAttributeSet)das.getAttribute("BROKER_NOTIFICATION_PARAMETERS");
		paramVal = nas.getAttribute("DMQ_NOTIFY_FACTOR");
		if(paramVal == null)
			paramVal = new Float(IBrokerConstants.DMQ_NOTIFY_FACTOR_DEFAULT.floatValue());
		// The DMQ notify factor defaults from the constants interface as a Float; the flow control
		// notification keys are optional.
		props.put("DMQ_NOTIFY_FACTOR", paramVal);
		paramVal = nas.getAttribute("FLOW_CONTROL_NOTIFY_SIZE");
		if(paramVal != null)
			props.put("FLOW_CONTROL_NOTIFY_SIZE", paramVal);
        paramVal = nas.getAttribute("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS");
        if(paramVal != null)
            props.put("ENABLE_WSRM_FLOW_CONTROL_NOTIFICATIONS", paramVal);
		
		// transactions
		IAttributeSet tas = (IAttributeSet)das.getAttribute("BROKER_TXN_PARAMETERS");
		// Transaction defaults: idle timeout 0, 10 primary threads, 1 secondary thread and a
		// buffer of 32 * 1024 = 32768.
		paramVal = tas.getAttribute("TXN_IDLE_TIMEOUT");
		if(paramVal == null)
			paramVal = new Integer(0);
		props.put("TXN_IDLE_TIMEOUT", paramVal);
		paramVal = tas.getAttribute("TXN_PRIMARY_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("TXN_PRIMARY_THREADS", paramVal);
		paramVal = tas.getAttribute("TXN_SECONDARY_THREADS");
		if(paramVal == null)
			paramVal = new Integer(1);
		props.put("TXN_SECONDARY_THREADS", paramVal);
		paramVal = tas.getAttribute("TXN_BUFFER_SIZE");
		if(paramVal == null)
			paramVal = new Integer(32 * 1024);
		props.put("TXN_BUFFER_SIZE", paramVal);
		
		paramVal = tas.getAttribute("TXN_FLUSH_THREADS");
		if(paramVal != null)
			props.put("TXN_FLUSH_THREADS", paramVal);
		
		paramVal = tas.getAttribute("TXN_PARALLEL_PUBLISH");
		if(paramVal != null)
			props.put("TXN_PARALLEL_PUBLISH", paramVal);
		
		// tuneling attributes 
		IAttributeSet tuas = (IAttributeSet)das.getAttribute("BROKER_TUNNELING_PARAMETERS");
		
		// The tunneling proxy keys, including the proxy password, are put only when configured.
		paramVal = tuas.getAttribute("TUNNELING_PROXY_URL");
		if(paramVal != null)
			props.put("TUNNELING_PROXY_URL", paramVal);
		
		paramVal = tuas.getAttribute("PROXY_USER_NAME");
		if(paramVal != null)
			props.put("PROXY_USER_NAME", paramVal);
		
		paramVal = tuas.getAttribute("PROXY_PASSWORD");
		if(paramVal != null)
			props.put("PROXY_PASSWORD", paramVal);
		
		
		
		// client message stream tuning 
		IAttributeSet ctas = (IAttributeSet)das.getAttribute("CONNECTION_TUNING_PARAMETERS");
		
		paramVal = ctas.getAttribute("TCP_NODELAY");
		if(paramVal == null)
			paramVal = new Boolean(true);
		// TCP_NODELAY defaults to true; processAcceptor copies it into every acceptor's
		// properties.
		props.put("TCP_NODELAY", paramVal);
		
		// Init this here based on configuration attribute.
		if (!SessionConfig.DISABLE_NIO)
			props.put("DISABLE_NIO", new Boolean(false));			
		else
		{
			// Reached only while the static SessionConfig.DISABLE_NIO is true. The attribute,
			// default true, goes to props, and a configured false clears the static flag for every
			// later user of SessionConfig. After that, later loads take the first branch and put
			// false without reading the attribute.
			paramVal = ctas.getAttribute("DISABLE_NIO");
			if(paramVal == null)
				paramVal = new Boolean(true);
			props.put("DISABLE_NIO", paramVal);
			
			// set up static value
			if (((Boolean)paramVal).booleanValue() == false) 
			{
				SessionConfig.DISABLE_NIO = false;
			}
		}
		
		// The checksum and TCP socket buffer keys are optional; processAcceptor substitutes
		// Config's socket maxima for missing send and receive sizes.
		paramVal = ctas.getAttribute("ENABLE_CHECKSUM");
		if(paramVal != null)
			props.put("ENABLE_CHECKSUM", paramVal);      
		paramVal = ctas.getAttribute("TCP_RECEIVE_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_RECEIVE_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_SEND_BUFFER_SIZE", paramVal);
		
		
		paramVal = ctas.getAttribute("TCP_INITIAL_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_INITIAL_RCV_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_INITIAL_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_INITIAL_SEND_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_MIN_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_MIN_RCV_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("TCP_MIN_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("TCP_MIN_SEND_BUFFER_SIZE", paramVal);
		
		
		// processAcceptor uses the HTTP socket buffer keys only for plain HTTP tunneling
		// acceptors.
		paramVal = ctas.getAttribute("HTTP_SOCKET_RECEIVE_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_RECEIVE_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_SEND_BUFFER_SIZE", paramVal);   
		
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE", paramVal);      
		
		paramVal = ctas.getAttribute("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE");
		if(paramVal != null)
			props.put("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE", paramVal);   
		
		
		paramVal = ctas.getAttribute("BROKER_SEND_DELAY");
		if(paramVal != null)
			props.put("BROKER_SEND_DELAY", paramVal);
		
		paramVal = ctas.getAttribute("DOMAIN_SUFFIX_SEARCH_ORDER");
		if(paramVal != null)
			props.put("DOMAIN_SUFFIX_SEARCH_ORDER", paramVal);
		
		paramVal = ctas.getAttribute("MAX_CONNECTIONS");
		if(paramVal != null)
			props.put("MAX_CONNECTIONS", paramVal);
		
		paramVal = ctas.getAttribute("MAX_SESSIONS_PER_CONNECTION");
		if(paramVal != null)
			props.put("MAX_SESSIONS_PER_CONNECTION", paramVal);
		
		paramVal = ctas.getAttribute("MAX_TEMPORARY_QUEUES_PER_SESSION");
		if(paramVal != null)
			props.put("MAX_TEMPORARY_QUEUES_PER_SESSION", paramVal);
		
		bindHelper.bindConnectionTuningConfigChangeHandler( ctas );
		
		paramVal = ctas.getAttribute("CONNECTION_ID_BLOCK_SIZE");
		if(paramVal != null)
			props.put("CONNECTION_ID_BLOCK_SIZE", paramVal);
		
		paramVal = ctas.getAttribute("BROKER_CONNECT_TIMEOUT");
		if(paramVal != null)
			props.put("BROKER_CONNECT_TIMEOUT", paramVal);
		
		paramVal = ctas.getAttribute("BROKER_PING_INTERVAL");
		if(paramVal != null)
			props.put("BROKER_PING_INTERVAL", paramVal);
		
		paramVal = ctas.getAttribute("BROKER_PING_TIMEOUT");
		if(paramVal != null)
			props.put("BROKER_PING_TIMEOUT", paramVal);
		
		paramVal = ctas.getAttribute("CONNECT_PING_TIMEOUT");
		if(paramVal != null)
			props.put("CONNECT_PING_TIMEOUT", paramVal);    
		
		paramVal = ctas.getAttribute("MAX_MSG_SIZE");
		if(paramVal != null)
			props.put("MAX_MSG_SIZE", paramVal);   
		
		paramVal = ctas.getAttribute("CLIENT_RECONNECT_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(600L);
		// The client reconnect timeout defaults to 600 as a Long.
		props.put("CLIENT_RECONNECT_TIMEOUT", paramVal); 
		
		// routing tuning
		IAttributeSet ras = (IAttributeSet)das.getAttribute("BROKER_ROUTING_PARAMETERS");
		
		// Put without a null check, so the routing node name must be configured;
		// readClusterAttributes may later replace it with the cluster's name.
		props.put("ROUTING_NODE_NAME", ras.getAttribute("ROUTING_NODE_NAME"));
		
		// Routing defaults: 10 routing threads, 10 HTTP direct outbound dispatch threads, 0
		// reserved for grouped requests, retry count 1, retry and attempt intervals 30, idle
		// timeout 300, in-doubt timeout 36000, in-doubt reconnect interval 300 and routing timeout
		// 7200.
		paramVal = ras.getAttribute("ROUTING_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("ROUTING_THREADS", paramVal);      
		
		paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("HTTP_DIRECT_OUTBOUND_DISPATCH_THREADS", paramVal);
		
		paramVal = ras.getAttribute("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS");
		if(paramVal == null)
			paramVal = new Integer(0);
		props.put("HTTP_DIRECT_OUTBOUND_RESERVED_FOR_GROUPED_REQUESTS_THREADS", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_RETRY_COUNT");
		if(paramVal == null)
			paramVal = new Integer(1);
		props.put("CONNECT_RETRY_COUNT", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_RETRY_INTERVAL");
		if(paramVal == null)
			paramVal = new Long(30);
		props.put("CONNECT_RETRY_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_ATTEMPT_INTERVAL");
		if(paramVal == null)
			paramVal = new Long(30);
		props.put("CONNECT_ATTEMPT_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("CONNECT_IDLE_TIMEOUT");
		if(paramVal == null)
			paramVal = new Integer(300);
		props.put("CONNECT_IDLE_TIMEOUT", paramVal);
		
		paramVal = ras.getAttribute("INDOUBT_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(36000);
		props.put("INDOUBT_TIMEOUT", paramVal);

		paramVal = ras.getAttribute("INDOUBT_RECONNECT_INTERVAL");
		if(paramVal == null)
			paramVal = new Long ( 300 );
		props.put("INDOUBT_RECONNECT_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("ROUTING_TIMEOUT");
		if(paramVal == null)
			paramVal = new Long(7200);
		
		props.put("ROUTING_TIMEOUT", paramVal);
		paramVal = ras.getAttribute("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING");
		if(paramVal == null)
			paramVal = (new Boolean(false)).toString();
		// A missing value is stored as the String "false", while a configured value keeps the
		// attribute's own type, so readers must accept both.
		props.put("ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING", paramVal);
		
		paramVal = ras.getAttribute("RECOVERY_RECONNECT_TIMEOUT");
		if(paramVal != null)
			props.put("RECOVERY_RECONNECT_TIMEOUT", paramVal);
		
		paramVal = ras.getAttribute("ACKEXCHANGE_TIMEOUT");
		if(paramVal != null)
			props.put("ACKEXCHANGE_TIMEOUT", paramVal);
				
		paramVal = ras.getAttribute("DISABLE_ACKEXCHANGE");
		if ( paramVal != null )
			props.put("DISABLE_ACKEXCHANGE",paramVal);
		
		paramVal = ras.getAttribute("DISABLE_QR_RECOVERY");
		if ( paramVal != null )
			props.put("DISABLE_QR_RECOVERY",paramVal);	
		
		paramVal = ras.getAttribute("DISABLE_INDOUBT_RECONNECT");
		if ( paramVal != null )
			props.put("DISABLE_INDOUBT_RECONNECT",paramVal);			
		
		paramVal = ras.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
		if ( paramVal != null )
			props.put("GLOBAL_SUBSCRIPTION_EXPIRATION",paramVal);			   		
		
		paramVal = ras.getAttribute("DISCONNECTED_PENDING_MAX_QUEUE_SIZE");
		if(paramVal != null)
			props.put("DISCONNECTED_PENDING_MAX_QUEUE_SIZE", paramVal);
		
		paramVal = ras.getAttribute("DISCONNECTED_PENDING_SAVE_THRESHOLD");
		if(paramVal != null)
			props.put("DISCONNECTED_PENDING_SAVE_THRESHOLD", paramVal);
		
		paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE");
		if(paramVal != null)
			props.put("FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE", paramVal);
		
		paramVal = ras.getAttribute("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD");
		if(paramVal != null)
			props.put("FLOW_CONTROLLED_PENDING_SAVE_THRESHOLD", paramVal);  
		
		paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_INTERVAL");
		if(paramVal != null)
			props.put("REMOTE_BROKER_MONITOR_INTERVAL", paramVal);
		
		paramVal = ras.getAttribute("REMOTE_BROKER_CONNECT_TIMEOUT");
		if(paramVal != null)
			props.put("REMOTE_BROKER_CONNECT_TIMEOUT", paramVal);
		paramVal = ras.getAttribute("REMOTE_BROKER_MONITOR_TIMEOUT");
		if(paramVal != null)
			props.put("REMOTE_BROKER_MONITOR_TIMEOUT", paramVal);
		
		paramVal = ras.getAttribute("FC_MONITOR_INTERVAL");
		if(paramVal == null)
			paramVal = new Integer(15);
		// FC_MONITOR_INTERVAL defaults to 15; for a clustered broker, readClusterAttributes later
		// puts the cluster's value, also 15 by default.
		props.put("FC_MONITOR_INTERVAL", paramVal);
		bindHelper.bindRoutingParametersChangeHandler( ras );
				
		// cluster attributes
		IAttributeSet lbas = (IAttributeSet)das.getAttribute("BROKER_CLUSTER_PARAMETERS");
		IAttributeSet blbas = null;
		
		// Only the load-balancing weight reads the backup's cluster set; the reconnect interval
		// (default 10) and the enable flag (default true) come from das.
		if(bdas != null)
			blbas	= (IAttributeSet)bdas.getAttribute("BROKER_CLUSTER_PARAMETERS");
		
		paramVal = lbas.getAttribute("CLUSTER_RECONNECT_INTERVAL");
		if(paramVal == null)
			paramVal = new Integer(10);
		props.put("CLUSTER_RECONNECT_INTERVAL", paramVal);
		
		paramVal = lbas.getAttribute("ENABLE_LOAD_BALANCING");
		if(paramVal == null)
			paramVal = new Boolean(true);
		props.put("ENABLE_LOAD_BALANCING", paramVal);
		
		paramVal = getLoadBalancingWeightAttr(lbas, blbas);
		if(paramVal == null)
			paramVal = new Integer(1);
		// The weight defaults to 1 when the chosen set supplies none.
		props.put("LOAD_BALANCING_WEIGHT", paramVal);
		
		paramVal = lbas.getAttribute("LOAD_BALANCER");
		if(paramVal != null)
			props.put("LOAD_BALANCER", paramVal);
		
		// indexed txn
		IAttributeSet ddas = (IAttributeSet)das.getAttribute("DUPLICATE_DETECTION_PARAMETERS");
		
		paramVal = ddas.getAttribute("INDEXED_TXN");
		if(paramVal == null)
			paramVal = new Boolean(false);
		
		// With INDEXED_TXN false, the default, none of the INDEXED_TXN keys are put, so their
		// absence means the feature is off. When it is on, only INDEXED_TXN_DB_SHARED gets a
		// default (false).
		if(((Boolean)paramVal).booleanValue())
		{
			props.put("INDEXED_TXN", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_TABLE_NAME");
			if(paramVal != null)
				props.put("INDEXED_TXN_TABLE_NAME", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_USER");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_USER", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_PASSWORD");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_PASSWORD", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_JDBC_DRIVER");
			if(paramVal != null)
				props.put("INDEXED_TXN_JDBC_DRIVER", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_CONNECT");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_CONNECT", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_PROPERTIES");
			if(paramVal != null)
				props.put("INDEXED_TXN_DB_PROPERTIES", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DEFAULT_LIFESPAN");
			if(paramVal != null)
				props.put("INDEXED_TXN_DEFAULT_LIFESPAN", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_CLEANUP_INTERVAL");
			if(paramVal != null)
				props.put("INDEXED_TXN_CLEANUP_INTERVAL", paramVal);
			
			paramVal = ddas.getAttribute("INDEXED_TXN_DB_SHARED");
			if(paramVal == null)
				paramVal = new Boolean(false);
			props.put("INDEXED_TXN_DB_SHARED", paramVal);
		}
		
		// fault tolerant attributes
		IAttributeSet ftpas = (IAttributeSet)das.getAttribute("BROKER_FAULT_TOLERANT_PARAMETERS");
		
		if(ftpas != null)
		{
			// Optional set; only the non-persistent replication flag is read from it.
			paramVal = ftpas.getAttribute("FT_REPLICATE_NON_PERSISTENT");
			if(paramVal != null)
				props.put("FT_REPLICATE_NON_PERSISTENT", paramVal);
		}
		
		
		// replication attributes
		IAttributeSet ftas = (IAttributeSet)das.getAttribute("BROKER_REPLICATION_PARAMETERS");
		
		IAttributeSet bftas = null;
		if(bdas != null)
			bftas	= (IAttributeSet)bdas.getAttribute("BROKER_REPLICATION_PARAMETERS");
		
		// For a backup, START_ACTIVE comes only from the backup's replication set, never the
		// primary's; for a primary, from its own set. An absent value means false either way.
		paramVal = (bdas != null) ? getBackupStartActiveAttr( bftas ) : getPrimaryStartActiveAttr(ftas);
		if(paramVal == null)
			paramVal = new Boolean(false);
		props.put("START_ACTIVE", paramVal);
		
		
		// Replication keys exist only when the set does. Inside it, REPLICATE_PERSISTENT defaults
		// to false, FAILURE_DETECT_TIMEOUT to 0, REPLICATION_CHUNK_SIZE to 100 * 1024 = 102400 and
		// PREFERRED_ACTIVE to "Primary"; the rest stay optional.
		if(ftas != null)
		{
			paramVal = ftas.getAttribute("FAILURE_DETECT_CALLBACK");
			if(paramVal != null)
				props.put("FAILURE_DETECT_CALLBACK", paramVal);
			
			paramVal = ftas.getAttribute("REPLICATE_PERSISTENT");
			if(paramVal == null)
				paramVal = new Boolean(false);
			props.put("REPLICATE_PERSISTENT", paramVal);

			paramVal = ftas.getAttribute("FAILURE_DETECT_TIMEOUT");
			if(paramVal == null)
				paramVal = new Long(0);
			props.put("FAILURE_DETECT_TIMEOUT", paramVal);
			
			paramVal = ftas.getAttribute("RETRY_INTERVAL");
			if(paramVal != null)
				props.put("RETRY_INTERVAL", paramVal);
			
			paramVal = ftas.getAttribute("CONNECT_TIMEOUT");
			if(paramVal != null)
				props.put("CONNECT_TIMEOUT", paramVal);
			
			paramVal = ftas.getAttribute("PING_INTERVAL");
			if(paramVal != null)
				props.put("PING_INTERVAL", paramVal);
			
			paramVal = ftas.getAttribute("PING_TIMEOUT");
			if(paramVal != null)
				props.put("PING_TIMEOUT", paramVal);
			
			paramVal = ftas.getAttribute("REPLICATION_CHUNK_SIZE");
			if(paramVal == null)
				paramVal = new Integer(100*1024);
			props.put("REPLICATION_CHUNK_SIZE", paramVal);

			paramVal = ftas.getAttribute("PREFERRED_ACTIVE");
			if(paramVal == null)
				paramVal = "Primary";
			props.put("PREFERRED_ACTIVE", paramVal);
		}

		IAttributeSet spas = (IAttributeSet)das.getAttribute("BROKER_SSL_PARAMETERS");
		
		
		// The primary's SSL set is applied first and a backup's second. Every key the backup sets
		// replaces the primary's, keys it omits keep the primary values, and SSL_DEBUG and
		// DO_CRL_CHECKING are always rewritten by the second call.
		if ( spas != null )
		{
            getBrokerSSLAttributes( spas, props );			
		}
		
		if ( bdas != null )
		{
		    spas = (IAttributeSet)bdas.getAttribute("BROKER_SSL_PARAMETERS");
    		if ( spas != null )
    		{
    			getBrokerSSLAttributes( spas, props );    			
    		}		    
		}		
				
		
		// The WS-Security and WS-RM sets are optional; without them no store, credential or
		// sequence thread keys are put.
		IAttributeSet wsas = (IAttributeSet)das.getAttribute("WS_SECURITY_PARAMETERS");
		if ( wsas != null )
		{
			getWSSecurityAttributes( wsas, props );			
		}
		
		IAttributeSet wras = (IAttributeSet)das.getAttribute("WS_RM_PARAMETERS");
		if ( wras != null )
		{
			getWSRMAttributes( wras, props );			
		}		
	}

    /**
     * Copies each debug attribute present in the backup's BROKER_DEBUG_PARAMETERS under the same
     * key. A missing set or attribute puts nothing, leaving any earlier value in props.
     */
    private static void getBackupDebugConfig(IAttributeSet bdas, Properties props) throws Exception
    {
        Object paramVal = null;

        IAttributeSet bdbgas = (IAttributeSet) bdas.getAttribute("BROKER_DEBUG_PARAMETERS");
        if (bdbgas != null)
        {
            paramVal = bdbgas.getAttribute("DS_CONFIGURED");
            if (paramVal != null)
                props.put("DS_CONFIGURED", paramVal);

            paramVal = bdbgas.getAttribute("DS_DEBUG");
            if (paramVal != null)
                props.put("DS_DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("BROKER_DEBUG");
            if (paramVal != null)
                props.put("BROKER_DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG");
            if (paramVal != null)
                props.put("DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_CALLBACK");
            if (paramVal != null)
                props.put("DEBUG_CALLBACK", paramVal);

            paramVal = bdbgas.getAttribute("FLOW_DEBUG");
            if (paramVal != null)
                props.put("FLOW_DEBUG", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_NAME");
            if (paramVal != null)
                props.put("DEBUG_NAME", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_DIAGNOSTICS");
            if (paramVal != null)
                props.put("DEBUG_DIAGNOSTICS", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_THREAD_NAME");
            if (paramVal != null)
                props.put("DEBUG_THREAD_NAME", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            if (paramVal != null)
                props.put("DEBUG_FT_CONNECTIONS", paramVal);

            paramVal = bdbgas.getAttribute("DEBUG_FILTERS");
            if (paramVal != null)
                props.put("DEBUG_FILTERS", paramVal);
        }
    }

    /**
     * Same copy from the primary's DEBUG_PARAMETERS set; loadPrimary applies the result through
     * Config.loadDebugParameters right after.
     */
    private static void getPrimaryDebugConfig(IAttributeSet das, Properties props) throws Exception
    {
        Object paramVal = null;

        IAttributeSet dbgas = (IAttributeSet) das.getAttribute("DEBUG_PARAMETERS");
        if (dbgas != null)
        {
            paramVal = dbgas.getAttribute("DS_CONFIGURED");
            if (paramVal != null)
                props.put("DS_CONFIGURED", paramVal);

            paramVal = dbgas.getAttribute("DS_DEBUG");
            if (paramVal != null)
                props.put("DS_DEBUG", paramVal);

            paramVal = dbgas.getAttribute("BROKER_DEBUG");
            if (paramVal != null)
                props.put("BROKER_DEBUG", paramVal);

            paramVal = dbgas.getAttribute("DEBUG");
            if (paramVal != null)
                props.put("DEBUG", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_CALLBACK");
            if (paramVal != null)
                props.put("DEBUG_CALLBACK", paramVal);

            paramVal = dbgas.getAttribute("FLOW_DEBUG");
            if (paramVal != null)
                props.put("FLOW_DEBUG", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_NAME");
            if (paramVal != null)
                props.put("DEBUG_NAME", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_DIAGNOSTICS");
            if (paramVal != null)
                props.put("DEBUG_DIAGNOSTICS", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_THREAD_NAME");
            if (paramVal != null)
                props.put("DEBUG_THREAD_NAME", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_FT_CONNECTIONS");
            if (paramVal != null)
                props.put("DEBUG_FT_CONNECTIONS", paramVal);

            paramVal = dbgas.getAttribute("DEBUG_FILTERS");
            if (paramVal != null)
                props.put("DEBUG_FILTERS", paramVal);
        }
    }

    /**
     * Reads the domain descriptor beside the users folder and, unless it is marked not external,
     * stores an ExternalDomainAuthSPIConfig under ExternalDomainAuthSpiConfig with the domain
     * name, group map, authentication SPI definition and connection settings, binding a change
     * handler for each part. For usersDir /sec/_MFUsers the descriptor is
     * /sec/_MFDomainDescriptor.
     */
    private static void getExternalSecurityDomainInfo( String usersDir, IComponentContext context, Properties props, ConfigurationChangeBindHelper bindHelper)
    {
        // With no slash in usersDir, lastIndexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int index = usersDir.lastIndexOf("/");
        String domainDir = usersDir.substring(0,index);
        if (domainDir == null)
            return;
        String descriptorName = domainDir + '/' + "_MFDomainDescriptor";
        IElement element = null;
        try
        {
            // Any exception from the lookup is swallowed. The method then returns as it does for a
            // missing descriptor, leaving props unchanged.
            element = context.getConfiguration(descriptorName, true);
        }
        catch(Exception e)
        { 
            
        }
        if (element == null)
            return;
        ExternalDomainAuthSPIConfig authenticationSPIFactory = new ExternalDomainAuthSPIConfig();
        IAttributeSet	authenticationDomainAttributeSet=element.getAttributes(); // security domain

		AttributeName attributeName = new AttributeName("EXTERNAL");
		Boolean isExternal = (Boolean) element.getAttribute(attributeName);
		// EXTERNAL false returns with nothing stored. A missing flag records false on the config,
		// but processing continues and the config is stored.
		if (isExternal != null) {

			authenticationSPIFactory.setExternalDomainFlag(isExternal);

			if (!isExternal.booleanValue()) {
				// not external. we are done
				return;
			}
		} else
			authenticationSPIFactory.setExternalDomainFlag(Boolean.FALSE);
		
		attributeName = new AttributeName("DOMAIN_NAME");
		String contentString = (String) element.getAttribute(attributeName);
		if (contentString != null)
			authenticationSPIFactory.setExternalDomainName(contentString);
			
		attributeName = new AttributeName("GROUP_MAP");
		IAttributeSet groupMapAttributes = (IAttributeSet) element
				.getAttribute(attributeName);
		// The group map's attribute map is passed to the config, and a handler is bound on the set
		// to track later edits to the map.
		if(groupMapAttributes != null){
			HashMap groupMapattributeList = groupMapAttributes.getAttributes();
			if (groupMapattributeList != null) {
				Iterator iter = groupMapattributeList.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (key != null) {
						contentString = (String) groupMapattributeList.get(key);
						groupMapattributeList.put(key, contentString);
					}
				}
			} 
			authenticationSPIFactory.setGroupMap(groupMapattributeList);
			bindHelper.bindExternalDomainGroupMapChangeHandler(groupMapAttributes);//pick up changes to map
		}
			// now authentication spi
		attributeName = new AttributeName("AUTH_SPI");
		Reference reference = (Reference) element
				.getAttribute(attributeName);
		// Without an AUTH_SPI reference, the SPI name, class and classpath stay unset. With one,
		// the referenced element is fetched with change updates and its definition handler is
		// bound.
		contentString = reference==null ? null : reference.getElementName();
		if (contentString != null) {
			authenticationSPIFactory.setReferenceName(contentString);
			IElement iee = context.getConfiguration(contentString, true);
			if (iee != null) {
				groupMapAttributes = iee.getAttributes();
				if (groupMapAttributes != null) {
					attributeName = new AttributeName("AUTH_SPI_NAME");
					contentString = (String) groupMapAttributes.getAttribute(attributeName);
					if (contentString != null) 
						authenticationSPIFactory.setAuthSPIName(contentString);

					attributeName = new AttributeName("CLASS_NAME");
					contentString = (String) groupMapAttributes.getAttribute(attributeName);
					if (contentString != null)
						authenticationSPIFactory.setClassName(contentString);
						
					attributeName = new AttributeName("CLASSPATH");
					// CLASSPATH is a list attribute; its items are passed as they are.
					IAttributeList alist = (IAttributeList)groupMapAttributes.getAttribute(attributeName);
					if(alist != null)
						authenticationSPIFactory.setClasspath(alist.getItems());
					bindHelper.bindAuthSPIDefinationChangeHandler(groupMapAttributes);//pick up changes to spi definition
				}
			}
		} 
			// now connect attributes
		attributeName = new AttributeName("AUTH_SPI_CONNECTION_PARAMETERS");

		groupMapAttributes = (IAttributeSet) element
				.getAttribute(attributeName);
		
		// The connection settings are the raw attribute map of AUTH_SPI_CONNECTION_PARAMETERS.
		if(groupMapAttributes != null){
			authenticationSPIFactory.setAttributeSettings(groupMapAttributes.getAttributes());
			bindHelper.bindAuthSPIAttributeSettingsChangeHandler(groupMapAttributes);//pick up changes to attrib setting
		}
		// Bound on the descriptor's whole attribute set rather than on one nested part.
		bindHelper.bindExternalDomainAuthSPINameChangeHandler(authenticationDomainAttributeSet);
		props.put("ExternalDomainAuthSpiConfig", 
					authenticationSPIFactory);
        
    }    

    /**
     * For each CLUSTER_MEMBERS reference: loads the member broker with change updates, warns on a
     * routing node name mismatch, records the member attribute name against its broker name,
     * builds an FTPairPeerInfoHolder of its and its backup's acceptor endpoints, and binds its
     * acceptor delegator. The holders go into PEER_INFO_HASHTABLE keyed by broker name; with no
     * member set, no table is put. The cluster set itself is recorded in the attributes holder.
     */
    private static void getClusterPeerInfo(IComponentContext context, IElement cce, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
    {
        IAttributeSet das = cce.getAttributes();
        attributesHolder.setTopLevelClusterPeerAttributeSet(das);
        String clusterName = (String) das.getAttribute("CLUSTER_NAME");
        if (clusterName != null)
            props.put("CLUSTER_NAME", clusterName);
        
        String clusterRoutingNodeName = (String) das.getAttribute("ROUTING_NODE_NAME");  
        String brokerName = (String) props.get("BROKER_NAME");
        String routingNodeName = (String) props.get("ROUTING_NODE_NAME");
        
        AttributeName an = new AttributeName("CLUSTER_MEMBERS");
        IAttributeSet peersAS = (IAttributeSet) das.getAttribute(an);
        Hashtable peerInfoTable = new Hashtable();
        if (peersAS != null) {
            Hashtable h = new Hashtable();
            Iterator it = peersAS.getAttributes().entrySet().iterator();
            HashMap brokerNameMap = new HashMap();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String attributeName = (String)entry.getKey();
                Reference peerBrokerRef = (Reference)entry.getValue();
                String buceStr = peerBrokerRef.getElementName();
                boolean needUpdates = true;
                IElement buce = context.getConfiguration(buceStr, needUpdates);
                IAttributeSet buas = buce.getAttributes();
                String peerBrokerName = (String) buas.getAttribute("BROKER_NAME");
                IAttributeSet peerRAS = (IAttributeSet) buas.getAttribute("BROKER_ROUTING_PARAMETERS");
                String peerRoutingNodeName = (String) peerRAS.getAttribute("ROUTING_NODE_NAME");
                
                // Only a warning, and checked only when the cluster has no routing node name of
                // its own; when it has one, readClusterAttributes already made it this broker's
                // name. The member's name is read without a null check, so each member must define
                // ROUTING_NODE_NAME.
                if (
                        (
                                clusterRoutingNodeName == null || 
                                clusterRoutingNodeName.length() == 0
                        )
                                && !peerRoutingNodeName.equals(routingNodeName)
                ) {
                    String conflict = MessageFormat.format(prAccessor.getString("CLUSTERED_ROUTING_NODE_NAME_MISMATCH"), 
                                                              peerBrokerName, peerRoutingNodeName, brokerName, routingNodeName, clusterName);
                    context.logMessage(conflict, 2);
                }                
                brokerNameMap.put(attributeName, peerBrokerName);
                // Builds the member's pair holder from the member element, which also pulls in the
                // endpoints of that member's backup.
                FTPairPeerInfoHolder holder = getFTPairPeerInfoHolder(context, peerBrokerName, buce);
                h.put(peerBrokerName, holder);
                if (holder != null )
                    peerInfoTable.put(peerBrokerName, holder);
                bindHelper.bindBrokerAcceptorChangeDelegator(peerBrokerName, buce);
            }
            // Bound once after the loop, with the map from member attribute name to broker name
            // built above.
            bindHelper.bindClusterPeerUpdateChangeHandler(clusterName, peersAS, brokerNameMap);
            props.put("PEER_INFO_HASHTABLE", peerInfoTable);
        }
    }

    /**
     * Fills peerAcceptorTable with acceptor name to a Vector of URLs that peers can use, and
     * peerProtocolsTable with DIRECT acceptor name to its protocol handlers. An acceptor's
     * external URL is used when set. Otherwise, with a default routing URL, only acceptors of the
     * same protocol map to that URL; without one, the acceptor's own URL is used. Both tables are
     * passed in and filled in place.
     */
    private static void getPeerAcceptorInfo(IComponentContext context, IElement ace, String peerDefaultRoutingURL, Hashtable peerAcceptorTable, String peerName, boolean isPeerPrimary, Hashtable peerProtocolsTable)
    { 
	    boolean hasPeerDefaultRoutingURL = false;
	    String pdruProtocolType = null;
	    
	    if (peerDefaultRoutingURL != null && !peerDefaultRoutingURL.equals(""))
	    {
		    hasPeerDefaultRoutingURL = true;
	        if (peerDefaultRoutingURL.startsWith("ssl://") || peerDefaultRoutingURL.startsWith("SSL://"))
	        {
	    	    pdruProtocolType = "SSL";
	        }
	        else if (peerDefaultRoutingURL.startsWith("http://") || peerDefaultRoutingURL.startsWith("HTTP://"))
	        {
	    	    pdruProtocolType = "HTTP";
	        }
	        else if (peerDefaultRoutingURL.startsWith("https://") || peerDefaultRoutingURL.startsWith("HTTPS://"))
	        {
	    	    pdruProtocolType = "HTTPS";
	        }
	        else
	        {
	    	    pdruProtocolType = "TCP";
	        }
	    }
	    
        Vector peerURLList = null;

        AttributeName an = new AttributeName("ACCEPTORS");
        IAttributeSet alas = (IAttributeSet) ace.getAttribute(an);
        
        // Each ACCEPTORS value is a Reference to one acceptor element, fetched with change
        // updates.
        for (Iterator iterator = alas.getAttributes().values().iterator(); iterator.hasNext();)
        {
            Reference ref = (Reference)iterator.next();
            String pbaCID = ref.getElementName();
            IElement pbaCE = context.getConfiguration(pbaCID, true);

            IAttributeSet pbadas = pbaCE.getAttributes();
            String acceptorName = (String) pbadas.getAttribute("ACCEPTOR_NAME");
			
	    	String externalURL = (String) pbadas.getAttribute("ACCEPTOR_EXTERNAL_URL");
	    	// An external URL is always appended, even to a list that already has entries, and
	    	// needs no protocol match.
	    	if (externalURL != null && externalURL.trim().length() != 0)
	    	{
	    		peerURLList = (Vector) peerAcceptorTable.get(acceptorName);
	    		if (peerURLList == null)
	    		{
	        		peerURLList = new Vector();
	        		peerAcceptorTable.put(acceptorName, peerURLList);
	        	}
		
	        	peerURLList.addElement(externalURL);
	    	}
	    	else
	    	{
		        if (hasPeerDefaultRoutingURL)
		        {
			        peerURLList = (Vector) peerAcceptorTable.get(acceptorName);
			        // An acceptor name that already has a list keeps it; only a matching acceptor
			        // without one gets the default routing URL.
			        if (peerURLList != null)
			        	continue;
			        
					String acceptorType = (String) pbadas.getAttribute("ACCEPTOR_TYPE");
				    if (acceptorType.equals("TCPS"))
				    {
				        String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
				        
				        if (acceptorURL.startsWith("ssl://") || acceptorURL.startsWith("SSL://"))
				        {
				        	acceptorType = "SSL";
				        }
				        else
				        {
				        	acceptorType = "TCP";
				        }
				    }
				    else if (acceptorType.equals("TUNNELING"))
				    {
				        String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
				        
				        if (acceptorURL.startsWith("https://") || acceptorURL.startsWith("HTTPS://"))
				        {
				        	acceptorType = "HTTPS";
				        }
				        else
				        {
				        	acceptorType = "HTTP";
				        }
				    }
				    
				    if (acceptorType.equalsIgnoreCase(pdruProtocolType))
				    {
				        peerURLList = new Vector();
						peerURLList.addElement(peerDefaultRoutingURL);
						peerAcceptorTable.put(acceptorName, peerURLList);
				    }
				}
		        else
		        {
			        String acceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
			        
			        // The bind-to-specified-host suffix is stripped so that the stored URL is the
			        // address alone.
			        if (acceptorURL.endsWith(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
			        {
			            acceptorURL = acceptorURL.substring(0, acceptorURL.lastIndexOf(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));
			        }
			        
		            peerURLList = (Vector) peerAcceptorTable.get(acceptorName);
		            if (peerURLList == null)
		            {
		        		peerURLList = new Vector();
		        		peerAcceptorTable.put(acceptorName, peerURLList);
		        	}
		
					peerURLList.addElement(acceptorURL);
				}
	    	}
        
		    Hashtable peerProtocols = null;
	        String type  = (String) pbadas.getAttribute("ACCEPTOR_TYPE");
	        // Every acceptor, whichever URL branch it took, also reports its DIRECT protocol
	        // handlers as name to type; an empty or missing PROTOCOLS set records nothing for it.
	        if (type.equals("DIRECT"))
	        {
	        	AttributeName protocolsAttr = new AttributeName("PROTOCOLS");
	        	IAttributeSet protocolsAttrSet = (IAttributeSet) pbadas.getAttribute(protocolsAttr);
	        	if (protocolsAttrSet != null && 
	        		(protocolsAttrSet.getAttributes() != null && !protocolsAttrSet.getAttributes().isEmpty())) 
	        	{
		        	Iterator attribIter = protocolsAttrSet.getAttributes().values().iterator();
		        	while (attribIter.hasNext())
		        	{
			        	ref = (Reference)attribIter.next();
			
				        String hdceCID = ref.getElementName();
				        IElement hdce = context.getConfiguration(hdceCID, true);
				        IAttributeSet das = hdce.getAttributes();
				        String handlerName = (String) das.getAttribute("DIRECT_NAME");
				        String handlerType = (String) das.getAttribute("DIRECT_TYPE");
				        if (peerProtocols == null ) 
				        {
				            peerProtocols = new Hashtable();
				    	}
					   	peerProtocols.put(handlerName, handlerType);
		        	}
	
		        	if (!peerProtocols.isEmpty()) 
			    	{
			    		peerProtocolsTable.put(acceptorName, peerProtocols);
			    	}
	        	}
	        }
        }
    }
	
	/**
	 * Builds QUEUES_HASHTABLE of QueueHolder objects keyed by queue name, registering each queue's
	 * attribute set with the attributes holder and a change handler. Cluster queues load first,
	 * flagged with the last constructor argument true. Local queues follow with false, and a local
	 * queue whose name a cluster queue already uses is skipped with a logged conflict. Defaults:
	 * type AdministrativelyCreated, max size 1000, save threshold 1536, not global, not read
	 * exclusive.
	 */
	private static void getQueueConfig(IComponentContext context, IElement qce, Properties props,
		                                 boolean isClustered, IElement cce, AttributesHolder attributesHolder)
	{
		Hashtable queues = new Hashtable();
		QueueHolder qHolder = null;
	  	    
	   	// if part of a cluster get those queues
	    if (isClustered)
	    {
	    	IAttributeSet das = cce.getAttributes();

	    	AttributeName an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
	    	IAttributeSet ceas = (IAttributeSet) das.getAttribute(an);
	    	
	    	an = new AttributeName("QUEUE_CONFIG_ELEMENT_REF");
	    	Reference cqRef = (Reference) ceas.getAttribute(an);
      
        // A cluster with no queue element reference adds no queues. Otherwise the cluster's QUEUES
        // set is registered as the clustered top-level set.
        if (cqRef != null)
          {
          // get the cluster queue config element
          String cqCID = cqRef.getElementName();
          IElement cqce = context.getConfiguration(cqCID,true);
         
          // get the cluster queues
    	    IAttributeSet qdas = cqce.getAttributes();
    	    
    	    // get the queues
    	    an = new AttributeName("QUEUES");
  	    	// QUEUES of the cluster element; each map value is one queue's attribute set.
  	    	IAttributeSet qAttrs = (IAttributeSet) qdas.getAttribute(an);
  	    	
  	    	// add them to the holder at the top level
  	    	attributesHolder.addClusteredTopLevelQueueAttributeSet (qAttrs);
  	    	
  	    	
  	    	HashMap map = qAttrs.getAttributes();
  	    	Set set = map.entrySet ();
  	    	Iterator it = set.iterator();
  	    	Map.Entry me = null;
        
  	    	while (it.hasNext ())
  	    	{
  	    		me = (Map.Entry) it.next ();
  	    		
  	    		if (me != null)
    	    	{
  	    			IAttributeSet attrs = (IAttributeSet) me.getValue (); 			
  	    			   	    	
  	            // get the queue name
  	            String queueName = (String) attrs.getAttribute("QUEUE_NAME");
  	                     
  	            // get the queue type
  	            String queueType = "AdministrativelyCreated";
  	            Object paramVal = attrs.getAttribute("QUEUE_TYPE");
  	            if (paramVal != null)
  	              queueType = (String) paramVal;
  	              
  	            // get the max queue size
  	            int queueMaxSize = 1000;
  	            paramVal = attrs.getAttribute("QUEUE_MAX_SIZE");
  	            if (paramVal != null)
  	              queueMaxSize = ((Integer) paramVal).intValue();
  	    	              
  	            // get the queue persistent storage threshold
  	            int queueSaveThreshold = 1536;
  	            paramVal = attrs.getAttribute("QUEUE_SAVE_THRESHOLD");
  	            if (paramVal != null)
  	              queueSaveThreshold = ((Integer) paramVal).intValue();
  	    	      
  	            // get the global membership flag
  	            boolean global = false;
  	            paramVal = attrs.getAttribute("GLOBAL");
  	            if (paramVal != null)
  	              global = ((Boolean) paramVal).booleanValue();
  	    	              
  	            boolean readX = false;
  	            paramVal = attrs.getAttribute("READ_EXCLUSIVE");
  	            if (paramVal != null)
  	              readX = ((Boolean) paramVal).booleanValue();
  	
  	            // create the queue entry & add to the queue map
  	            qHolder = new QueueHolder(queueName, queueType, queueMaxSize, queueSaveThreshold, global, readX, true);
  	            queues.put(queueName,qHolder);
  	
  	            // get the ref to the queue's attribute set and save as part of the attribute holder
  	            attributesHolder.addQueueAttributeSet (queueName ,attrs);
  	            // Cluster queues get a per-queue change handler but, unlike local ones, no message
  	            // grouping or system-queue handling.
  	            s_bindHelper.bindQueueConfigChangeHandler(queueName, attrs);
    	    	}
  	    	}
          }
	    }

      // get the queues
	    IAttributeSet qdas = qce.getAttributes();
	    AttributeName an = new AttributeName("QUEUES");
	    IAttributeSet qAttrs = (IAttributeSet) qdas.getAttribute(an);
	    
	    // add them to the holder at the top level
	    attributesHolder.addUnclusteredTopLevelQueueAttributeSet (qAttrs);
	    // The add-queue handler is bound on the local QUEUES set only.
	    s_bindHelper.bindAddNewQueueChangeHandler(qAttrs);
	    
	    HashMap map = qAttrs.getAttributes();
	    Set set = map.entrySet ();
	    Iterator it = set.iterator();
	    Map.Entry me = null;
	    
	    while (it.hasNext())
	    {
	    	me = (Map.Entry) it.next ();
	    	if (me != null)
	    	{
	      	// Each map value is one queue's attribute set. QUEUE_NAME must be present, since the
	      	// system-queue checks below call equals on it.
	      	IAttributeSet attrs = (IAttributeSet) me.getValue (); 

	        // get the queue name
	        String queueName = (String) attrs.getAttribute("QUEUE_NAME");

	        // check for name conflicts with cluster queues and skip if so
	        if ((isClustered) && (queues.containsKey (queueName)))
	        {
          	// The cluster definition wins: the local one is neither stored, registered nor bound,
          	// and the log shows an empty cluster name when CLUSTER_NAME is unset.
          	String clusterName = (String) props.get("CLUSTER_NAME");
          	if (clusterName == null) clusterName = "";
            String conflict = MessageFormat.format(prAccessor.getString("CLUSTERED_QUEUE_NAME_CONFLICT"), queueName, clusterName);
          	context.logMessage(conflict, 3);	    	        
          	continue;
	        }
	        
	        // get the queue type
	        String queueType = "AdministrativelyCreated";
	        Object paramVal = attrs.getAttribute("QUEUE_TYPE");
	        if (paramVal != null)
	          queueType = (String) paramVal;

	        // get the max queue size
	        int queueMaxSize = 1000;
	        paramVal = attrs.getAttribute("QUEUE_MAX_SIZE");
	        if (paramVal != null)
	          queueMaxSize = ((Integer) paramVal).intValue();

	        // get the queue persistent storage threshold
	        int queueSaveThreshold = 1536;
	        paramVal = attrs.getAttribute("QUEUE_SAVE_THRESHOLD");
	        if (paramVal != null)
	          queueSaveThreshold = ((Integer) paramVal).intValue();

	        // get the global membership flag
	        boolean global = false;
	        paramVal = attrs.getAttribute("GLOBAL");
	        if (paramVal != null)
	          global = ((Boolean) paramVal).booleanValue();

	        boolean readX = false;
	        paramVal = attrs.getAttribute("READ_EXCLUSIVE");
	        if (paramVal != null)
	          readX = ((Boolean) paramVal).booleanValue();
	
	        // special case the routing queue
	        if (queueName.equals("SonicMQ.routingQueue"))
          {
            // The routing and dead message queues are forced to type System whatever QUEUE_TYPE
            // says, and they skip message grouping.
            qHolder = new QueueHolder(
              queueName,
              "System",
              queueMaxSize,
              queueSaveThreshold,
              global,
              readX,
              false);

            // add the new queue to the list of managed queues
	        	queues.put(queueName,qHolder);
          }
          
	        // special case the dead message queue
	        else if (queueName.equals("SonicMQ.deadMessage"))
          {
            qHolder = new QueueHolder(queueName, "System", queueMaxSize, queueSaveThreshold, global, readX, false);
	
            // add the new queue to the list of managed queues
	        	queues.put(queueName,qHolder);
          }
          
	        // normal queues
	        else 
          {
            qHolder = new QueueHolder(
              queueName,
              queueType,
              queueMaxSize,
              queueSaveThreshold,
              global,
              readX,
              false);
              
			//
			// Look for message groups
			paramVal = attrs.getAttribute("ENABLE_MESSAGE_GROUPING");
			// Message grouping is read only for normal queues. GROUP_IDLE_TIMEOUT is multiplied by
			// 60 before the seconds setter, e.g. 5 becomes 300, while MAX_WAIT_TIME goes in
			// unchanged.
			if (paramVal != null && ((Boolean)paramVal).booleanValue() == true ) 
			{
				qHolder.setMessageGroupEnabled( true );
                
				paramVal = attrs.getAttribute("ALTERNATE_GROUP_NAME");
                if (paramVal != null ) 
				{
					qHolder.setMessageGroupIDPropertyName((String)paramVal);
                }
                    
                paramVal = attrs.getAttribute("GROUP_IDLE_TIMEOUT");
                if (paramVal != null ) 
				{
					qHolder.setMessageGroupIdleTimeoutInSeconds (((Integer)paramVal).intValue() * 60);
                }
                    
                paramVal = attrs.getAttribute("MAX_WAIT_TIME");
                if (paramVal != null ) 
				{
					qHolder.setMessageGroupMaxWaitTimeInSeconds (((Integer)paramVal).intValue());
				}
                    
				paramVal = attrs.getAttribute("MIN_CONSUMERS");
				if (paramVal != null ) 
				{
					qHolder.setMessageGroupMinReceivers (((Integer)paramVal).intValue());
				}
					
	        }
            
            // add the new queue to the list of managed queues
	        queues.put(queueName,qHolder);
          }
          
          // get the ref to the queue's attribute set and save as part of the attribute holder
          attributesHolder.addQueueAttributeSet (queueName ,attrs);
          // Every stored local queue, the system ones included, is registered and bound by name.
          s_bindHelper.bindQueueConfigChangeHandler(queueName, attrs);
        }
      }
	
	    // save the queues in the properties
	    props.put("QUEUES_HASHTABLE", queues);
	}


	// PRINCIPALS
	private static void getPrincipals(IComponentContext context,	IElement[] userConfigElems,	IElement[] groupConfigElems, Hashtable principals, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
	{
		// Users load first so that group member lookups can find them. Each user name has its dots
		// replaced by '$', e.g. a.b becomes a$b; group members and ACL principals get the same
		// rewrite, so the lookups match, and log messages turn '$' back into dots. A later element
		// with the same name replaces an earlier entry.
		ProgressPasswordUser user = null;
	    
		IElement userConfigElem = null;
	    IAttributeSet das = null;
		
		//Reading user config elements
	    String principalName = null;
	    byte[] pwd = null;
		for (int i = 0; i < userConfigElems.length; i++)
		{
		    userConfigElem = userConfigElems[i];
		    das = userConfigElem.getAttributes();
		    
		    // user name
		    principalName = (String) das.getAttribute("USER_NAME");
			if (principalName != null && principalName.indexOf(".") != -1)
				principalName = principalName.replace('.', '$');
			  
	    	// password
	    	pwd = (byte[]) das.getAttribute("PASSWORD");

	    	user = new ProgressPasswordUser(principalName, pwd);
		    principals.put(principalName, user);
 
            // One handler watches removal by the rewritten name; the other is given the user
            // object itself.
            bindHelper.bindRemoveUserChangeHandler(principalName,das);
            bindHelper.bindUserPasswordChangeHandler(user, das);
	    }

		ProgressGroup group = null;
		IElement groupConfigElem = null;
		
		// Reading group config elements
		String groupName = null;

		AttributeName an = new AttributeName("GROUP_MEMBERS");
		IAttributeSet gmas = null;
		for (int i = 0; i < groupConfigElems.length; i++)
		{
			groupConfigElem = groupConfigElems[i];
			das = groupConfigElem.getAttributes();
		            
			// group name
			groupName = (String) das.getAttribute("GROUP_NAME");

		    // group members
		    Hashtable membersUsers = new Hashtable();
		    gmas = (IAttributeSet) das.getAttribute(an);
		    
    	    if (gmas != null)
    	    {	    	
		    	HashMap map = gmas.getAttributes();
		    	Set set = map.entrySet ();
		    	Iterator it = set.iterator();
		    	Map.Entry entry = null;
		    	
		    	while (it.hasNext())
		    	{
		    		entry = (Map.Entry) it.next ();

		    		if (entry != null)
		    		{
		    			IAttributeSet as = (IAttributeSet) entry.getValue (); 	    		

		    			String memberName = (String) as.getAttribute("MEMBER_NAME");
		    			String memberType = (String) as.getAttribute("MEMBER_TYPE");
			    				
		    			// Only USER members are resolved; other member types do not join the group
		    			// here. Member names are read without null checks.
		    			if (memberType.equalsIgnoreCase("USER"))
		    			{
		    				memberName = memberName.replace('.', '$');

		    				user = (ProgressPasswordUser)principals.get(memberName);
		    				// A member that is not a configured user is treated as external. A
		    				// non-internal placeholder with an empty password joins this group and
		    				// is also listed under the group name in
		    				// m_externalUsersToInternalGroup, but it is not added to principals.
		    				if (user == null)
		    				{
		    					Object o = m_externalUsersToInternalGroup.get(groupName);
		    					ArrayList users = null;

		    					if ( o == null)
		    					{
		    						users = new ArrayList();
		    					}
		    					else
		    						users = (ArrayList) o;

		    					// Traces only when bit 0x80 of the component trace mask is set,
		    					// showing the member name with '$' turned back into dots.
		    					if ((BrokerComponent.getBrokerComponent().getTraceMask().intValue() & 
		    					    0x80) > 0)
		    					{
		    						Object[] obj = { memberName.replace('$','.'),
		    								  		 groupName };
		    						String s = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR358"), obj);
		    						BrokerComponent.getComponentContext().logMessage(s, 7);
		    					}

		    					user = new ProgressPasswordUser(memberName, "");
		    					user.setInternalPrincipal (false);
		    					user.setExternalGroups (null);
		    					users.add(user);
		    					m_externalUsersToInternalGroup.put(groupName, users);						
		    				}

		    				membersUsers.put(user.getName(), user);
		    			} // if (memberType.equalsIgnoreCase("USER"))
		    		} // if (entry != null)
		    	} // while (it.hasNext())
    	    } // if (gmas != null)
		    
		    // Each member also gets a back link to the group.
		    group = new ProgressGroup(groupName, membersUsers);
		    // add the group to each member user
		    Enumeration enumeration = membersUsers.elements();
		    while (enumeration.hasMoreElements())
		    {
		    	user = (ProgressPasswordUser)enumeration.nextElement();
		    	if (user != null)
		    		user.addGroup(group);
		    }

		    // Groups share the principal table with users, so a group named like a user replaces
		    // that user's entry.
		    principals.put(groupName, group);
            bindHelper.bindRemoveGroupChangeHandler(groupName,das);
		}
	}


	/**
	 * Turns each ACL element into permission entries: subject ACLs go into subjectACLs and routing
	 * ACLs into routingACLs, both keyed by the internal resource name with a Vector of entries per
	 * resource. Principals are found by name in principals, and missing ones are created as
	 * placeholders. Handlers for permission edits and removal are bound for each ACL that gets
	 * processed.
	 */
	private static void getACLs(IComponentContext context,	IElement[] aclConfigElems, Properties props, Hashtable principals, Hashtable subjectACLs, Hashtable routingACLs, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) 
	{
		String aclType = null;
        String principalName = null;
        String principalType = null;
        String resourceType = null;
        String resourceName = null;
        String permission = null;

        

		IElement aclConfigElem = null;
		IAttributeSet das = null;

		Vector aclEntries = null;
		RoutingUserAclEntry ruae = null;
        // Limits the routing-license warning to one per call.
        boolean printed_dra_warning = false;

		for (int i = 0; i < aclConfigElems.length; i++)
		{
			aclConfigElem = aclConfigElems[i];
			das  = aclConfigElem.getAttributes();
			
			
	        // ACL Type
	        aclType = (String) das.getAttribute("ACL_TYPE");
	        
	        // Principal name
	        principalName = (String) das.getAttribute("PRINCIPAL_NAME");

	        // Principal type
	        principalType = (String) das.getAttribute("PRINCIPAL_TYPE");

	        // Resource type
	        resourceType = (String) das.getAttribute("RESOURCE_TYPE");
	        
	        // Resource name
	        resourceName = (String) das.getAttribute("RESOURCE_NAME");
	        
	        // permission
	        permission = (String) das.getAttribute("PERMISSION");

	        if (principalType.equalsIgnoreCase("USER"))
	        {
	        	// User principal names get the same dot-to-'$' rewrite that getPrincipals applies,
	        	// so the lookup below finds them.
	        	if (principalName.indexOf(".") != -1)
	        		principalName = principalName.replace ('.', '$');
	        }
	        
	        if (resourceType.equalsIgnoreCase("queue"))
	        {	        		        	
	        	// Queue names must be configured without the $Q. prefix; one that has it throws
	        	// EAssertFailure and ends the load.
	        	if (resourceName.startsWith ("$Q."))
	        		throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
	        }
	       		
        	// Maps the configured resource to its internal subject name. A null result logs an
        	// error and skips the ACL, including its handlers.
        	String internalName = DraDestUtil.resourceToSecSubject (resourceType, resourceName);
        	if (internalName != null)
        	{
        		resourceName = internalName;
        	
	        if (aclType.equals("ROUTING_USER_ACL"))	        	
	        	aclEntries = (Vector) routingACLs.get(resourceName);
	        else
	        	aclEntries = (Vector) subjectACLs.get(resourceName);
	        
	        if (aclEntries == null)
	        	aclEntries = new Vector ();
	        
	        // A principal named only in ACLs becomes a non-internal placeholder marked as created
	        // by an ACL entry and is added to principals, so later ACLs for it reuse it; groups
	        // are also queued in m_externalGroupsToAdd. Any other principal type leaves p null.
	        Principal p = (Principal) principals.get(principalName);
	        if (p == null)
	        {
	        	Object[] obj = { principalName.replace('$','.') };
	        	String s = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR359"), obj);
	        	BrokerComponent.getComponentContext().logMessage(s, 3);

				if (principalType.equalsIgnoreCase("USER"))
	        	{
					p = new ProgressPasswordUser(principalName, "");
					((ProgressPasswordUser)p).setInternalPrincipal (false);
					((ProgressPasswordUser)p).setExternalGroups (null);
					((ProgressPrincipal)p).setCreatedDueToACLEntry(true);					
					principals.put(principalName, p);
	        	}
					else
						if (principalType.equalsIgnoreCase("GROUP"))
						{
						  p = new ProgressGroup(principalName);
						  ((ProgressGroup)p).setInternalPrincipal (false);
						  ((ProgressPrincipal)p).setCreatedDueToACLEntry(true);					  
							principals.put(principalName, p);
							m_externalGroupsToAdd.put(p.getName(), p);
						}
	        }

	        if (aclType.equals("ROUTING_USER_ACL"))
	        {	        		        	
        		boolean er = true;
	            // A license manager that forbids routing drops every routing ACL, handlers
	            // included, and the warning is logged once per call; with no license manager,
	            // routing ACLs are allowed.
	            BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
	            if ( lm != null && !lm.isRoutingAllowed() )
	            	er = false;

	            if (!er)
	            {
	            	if (printed_dra_warning) continue;
	            	String warning = MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED3"),
	                					  					  lm.getProductName());
	            	context.logMessage(warning, 2);
	            	printed_dra_warning = true;
	            	continue;
	            }
	            
                // Reuses this principal's existing entry for the resource if there is one, so a
                // GRANT and a DENY for the same pair act on one entry object.
                Enumeration enumeration = aclEntries.elements();
                ruae = null;
                while (enumeration.hasMoreElements())
                {
                	ruae = (RoutingUserAclEntry) enumeration.nextElement();
                	if (ruae.getPrincipal().getName().equals(principalName))
                		break;                	
                	ruae = null;
                }
                
                // create a new acl entry if none were found
                if (ruae == null)
                {
                    ruae = new RoutingUserAclEntry(p, resourceName);		        	
                }
                
                // The entry is appended to the Vector, and the Vector is stored under the resource
                // name, which creates the mapping on first use.
                setRoutingUserACL(ruae, permission);
                aclEntries.addElement(ruae);
                routingACLs.put(resourceName, aclEntries);
                
	        	}
	        else
	            {
	        	// The all-URLs subject expands into its HTTP and HTTPS variants; passing null
	        	// entries makes processAclEntryForResource look up each variant's own Vector.
	        	if (resourceName.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL))
                {
	        		// add both the http & https variants
	        		processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, principalName, p, aclType, permission);
	        		processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, principalName, p, aclType, permission);	        		
                }
	        	else
                {
                	// process the original resource entry
                	processAclEntryForResource(subjectACLs, aclEntries, resourceName, principalName, p, aclType, permission);
                }
			  }
            // Handlers are keyed by principal, principal type, internal resource name and ACL
            // type.
            bindHelper.bindACLPermissionChangeHandler(principalName,principalType,resourceName,aclType,das);
            bindHelper.bindRemoveACLChangeHandler(principalName,principalType,resourceName,aclType,das);
        	}
        	else
        		BrokerComponent.getComponentContext().logMessage("RESOURCE_NAME " + resourceName + " with RESOURCE_TYPE " +  resourceType + " contains error ", 2);
	    }
	}


	/**
	 * Finds or creates the principal's subject entry in the resource's Vector, applies the
	 * permission, records the resource on the principal and stores the Vector back. An ACL on # is
	 * also stored under the root-subject key, so both keys then hold the same Vector object.
	 */
	private static void processAclEntryForResource(Hashtable subjectACLs, Vector aclEntries, String resourceName, String principalName, Principal p, String aclType, String permission)
	{
        if (aclEntries == null)
        {
          // Looks up the resource's own Vector when the caller passed none, creating an empty one
          // on first use.
          aclEntries = (Vector) subjectACLs.get(resourceName);
          if (aclEntries == null)
          	aclEntries = new Vector ();
        }

        Enumeration enumeration = aclEntries.elements();
        SubjectAclEntry sae = null;
        while (enumeration.hasMoreElements())
        {
        	sae = (SubjectAclEntry) enumeration.nextElement();
        	
        	if (sae.getPrincipal().getName().equals(principalName))
        		break;
        		
        	sae = null;
        }

        // create a new acl entry if none were found
        if (sae == null)
        {
          sae = new SubjectAclEntry(p);
        }

        setSubjectACL(sae, aclType, permission);
        ((ProgressPrincipal)p).addAclSubject(resourceName);
    		aclEntries.addElement(sae);
    		subjectACLs.put(resourceName, aclEntries);
    		
    		// special case for $SonicMQ-Root-Subject when this is # permission
    		if (resourceName.equals("#"))
    			subjectACLs.put("$SonicMQ-Root-Subject", aclEntries);
	}

	
	/**
	 * GRANT adds a positive code and DENY a negative one per ACL type; publish and send share
	 * codes, as do subscribe and receive. Each DENY code is the bitwise complement of its GRANT
	 * code, e.g. ~1 is -2 and ~8 is -9. Conflict and unknown-permission exceptions are swallowed,
	 * so such an ACL has no effect. An unknown type is logged, and a permission other than GRANT
	 * or DENY adds nothing.
	 */
	private static void setSubjectACL(SubjectAclEntry sae, String aclType, String permission) 
	{
		try 
		{
            if (permission.equalsIgnoreCase("GRANT"))
            {
                if (aclType.equalsIgnoreCase("PUBLISH_ACL")) sae.addPermission((byte) 1);
                else if (aclType.equalsIgnoreCase("SUBSCRIBE_ACL")) sae.addPermission((byte) 2);
                else if (aclType.equalsIgnoreCase("GUARANTEED_ACL")) sae.addPermission((byte) 4);
                else if (aclType.equalsIgnoreCase("SEND_ACL")) sae.addPermission((byte) 1);
                else if (aclType.equalsIgnoreCase("RECEIVE_ACL")) sae.addPermission((byte) 2);
                else if (aclType.equalsIgnoreCase("BROWSE_ACL")) sae.addPermission((byte) 8);
		        else
                    BrokerComponent.getComponentContext().logMessage("Unknown ACL type: " + aclType, 2);
            }
            else if (permission.equalsIgnoreCase("DENY"))
            {
                if (aclType.equalsIgnoreCase("PUBLISH_ACL")) sae.addPermission((byte) -2);
                else if (aclType.equalsIgnoreCase("SUBSCRIBE_ACL")) sae.addPermission((byte) -3);
                else if (aclType.equalsIgnoreCase("GUARANTEED_ACL")) sae.addPermission((byte) -5);
                else if (aclType.equalsIgnoreCase("SEND_ACL")) sae.addPermission((byte) -2);
                else if (aclType.equalsIgnoreCase("RECEIVE_ACL")) sae.addPermission((byte) -3);
                else if (aclType.equalsIgnoreCase("BROWSE_ACL")) sae.addPermission((byte) -9);
		        else
                    BrokerComponent.getComponentContext().logMessage("Unknown ACL type: " + aclType, 2);
	        }
		} 
		catch (EPermissionConflict pc) { }
		catch (EUnknownPermission up) { }
	}
	
	
	/**
	 * GRANT sets the positive permission and DENY the negative one; any other value leaves the
	 * entry untouched.
	 */
	private static void setRoutingUserACL(RoutingUserAclEntry ruae, String permission)
	{
		if (permission.equalsIgnoreCase("GRANT"))
			ruae.setPosPermission();
      else if (permission.equalsIgnoreCase("DENY"))
      	ruae.setNegPermission();
	}
	
	
	/**
	 * Builds the QoP table from resource name to QOP, rewriting queue names into their security
	 * subject form and rejecting the $Q. prefix as getACLs does. NONE maps to 0, INTEGRITY to 1
	 * and PRIVACY to 2, compared without case, and a later element for the same resource replaces
	 * the earlier one. After the loop, a # entry is also stored under the root-subject key.
	 */
	private static void getQoPs(IComponentContext context,	IElement[] qopConfigElems, Hashtable qops, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
	{
	    String qopName = null;
	    String resourceType = null;
	    String resourceName = null;
	    
	    IElement qopConfigElem = null;
	    IAttributeSet das = null;

		QOP qop = null;
        int qopType = 0;
		for (int i = 0; i < qopConfigElems.length; i++)
		{
		    qopConfigElem = qopConfigElems[i];
		    das  = qopConfigElem.getAttributes();
			
			// QOP type
		    qopName = (String) das.getAttribute("QOP");

	        // Resource type
	        resourceType = (String) das.getAttribute("RESOURCE_TYPE");
	        
	        // Resource name
	        resourceName = (String) das.getAttribute("RESOURCE_NAME");
	        
	        if (resourceType.equalsIgnoreCase("queue"))
	        {
	        	if (resourceName.startsWith ("$Q."))
	        		throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
	        	
	        	resourceName = QueueUtil.queueNameToSecSubject(resourceName);
	        }
	        
            if (qopName.equalsIgnoreCase("NONE"))
					qopType = 0;
            else if (qopName.equalsIgnoreCase("INTEGRITY"))
					qopType = 1;
            else if (qopName.equalsIgnoreCase("PRIVACY"))
            		qopType = 2;
	        
            qop = new QOP(qopType);
            qops.put(resourceName, qop);

            // Handlers are keyed by the rewritten resource name.
            bindHelper.bindRemoveQoPChangeHandler(resourceName,das);
            bindHelper.bindQoPTypeChangeHandler(resourceName,das);
	
	    }
		
		// special case for $SonicMQ-Root-Subject when this is # permission
		if ( qops.get("#") != null )
			qops.put("$SonicMQ-Root-Subject", qops.get("#") );
	}

	///////////////////////////////////////
	//  Global Subscriptions
	///////////////////////////////////////
	private static void getGlobalSubscriptionConfig(IComponentContext context,IElement remoteSubConfigElem, Properties props, ConfigurationChangeBindHelper bindHelper)
	{
		// Always puts GLOBAL_SUBSCRIPTIONS_VECTOR, empty when the element has no SUBSCRIPTIONS.
		// Each rule becomes a RemoteSubscriptionHolder of its topic and node names. A rule without
		// NODES gets a removal handler but is neither added to the Vector nor given an update
		// handler.
		Vector remoteSubs = new Vector();

		IAttributeSet das = remoteSubConfigElem.getAttributes();

		if(das != null)
		{
			IAttributeSet gsas = (IAttributeSet) das.getAttribute("SUBSCRIPTIONS");

			if(gsas != null)
			{
				bindHelper.bindAddNewGSRuleChangeHandler(gsas);

				HashMap map = gsas.getAttributes();

				Set set = map.entrySet();

				Iterator it = set.iterator();

				Map.Entry me = null;

				while(it.hasNext())
				{
					me = (Map.Entry)it.next();

					if(me != null)
					{
						IAttributeSet attrs = (IAttributeSet) me.getValue();

						if(attrs != null)
						{
							String topicName = (String) attrs.getAttribute("TOPIC");

							bindHelper.bindRemoveGSRuleChangeHandler(topicName, attrs);

							RemoteSubscriptionHolder remoteSubHolder = new RemoteSubscriptionHolder(topicName);

							IAttributeSet as = (IAttributeSet) attrs.getAttribute("NODES");

							if(as != null)
							{
								Iterator iterator = as.getAttributes().values().iterator();

								while(iterator.hasNext())
									remoteSubHolder.addNode((String)iterator.next());

								remoteSubs.addElement(remoteSubHolder);

								bindHelper.bindUpdateGSRuleChangeHandler(topicName, attrs);
							}
						}
					}
				}
			}
		}

		props.put("GLOBAL_SUBSCRIPTIONS_VECTOR", remoteSubs);
	}
	
	///////////////////////////////////////
	//  Replication Connections
	///////////////////////////////////////
	public static ReplicationConnDef getReplicationConnDef(String name, IAttributeSet rcas)
	{
		// Defaults: protocol TCP, both ports 22506 and weight 1; the addresses may stay null. The
		// attribute set itself is handed to the definition.
		String protocol = (String) rcas.getAttribute("PROTOCOL");
		
		if (protocol == null)
		{
			protocol = "TCP";
		}
		
		String primaryAddr = (String) rcas.getAttribute("PRIMARY_ADDR");
		
		Integer boxedPrimaryPort = (Integer)rcas.getAttribute("PRIMARY_PORT");
		
		int primaryPort = (boxedPrimaryPort != null) ? boxedPrimaryPort.intValue() : 22506;

		String backupAddr = (String) rcas.getAttribute("BACKUP_ADDR");

		Integer boxedBackupPort = (Integer)rcas.getAttribute("BACKUP_PORT");
		
		int backupPort = (boxedBackupPort != null) ? boxedBackupPort.intValue() : 22506;
		
		Integer boxedWeight = (Integer)rcas.getAttribute("WEIGHT");

		int weight = (boxedWeight != null) ? boxedWeight.intValue() : 1;

		ReplicationConnDef conndef = new ReplicationConnDef(name, protocol, primaryAddr, primaryPort, backupAddr, backupPort, weight, null, rcas);
		
		return conndef;
	}

	/**
	 * Each configured connection becomes a ReplicationConnDef keyed by its NAME, so of two with
	 * the same name the last one iterated is kept. The add handler is bound on the list before it
	 * is read.
	 */
	private static void getReplicationConnectionConfig(IComponentContext context, IElement rcce, Properties props, ConfigurationChangeBindHelper bindHelper) throws ESocketConfigException
	{
		IAttributeSet clas = rcce.getAttributes();
		IAttributeSet clist = (IAttributeSet) clas.getAttribute("REPLICATION_CONNECTIONS");

		bindHelper.bindAddNewReplicationChannelChangeHandler(clist);

		Hashtable replicationConns = new Hashtable();

		Iterator keys = clist.getAttributes().keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			IAttributeSet conn = (IAttributeSet) clist.getAttribute(key);
			String name = (String) conn.getAttribute("NAME");

			ReplicationConnDef conndef = getReplicationConnDef(name, conn);
			replicationConns.put(name, conndef);

		}
		props.put("REPLCONNS_TABLE", replicationConns);
	}

    // adds external users to the embedded user-->group mapping
    private final static void addExternalUsersToInternalGroups(SecurityCache cache)
    {
        // For each group name with placeholder users, looks the group up in the cache and adds
        // every placeholder as a member. A name that is missing from the cache or is not a group
        // is skipped. Any exception logs one message and stops the remaining groups.
        if(m_externalUsersToInternalGroup.isEmpty())
            return;
    	
    	try
    	{
	        Iterator iter = m_externalUsersToInternalGroup.keySet().iterator();
	        
	        while(iter.hasNext())
	        {
	            String internalGroupName = (String)iter.next();
	            
	            ArrayList externalUsers = (ArrayList)m_externalUsersToInternalGroup.get(internalGroupName);
	            
	            ProgressPrincipal p = cache.getPrincipal(internalGroupName);
	            
	            if(externalUsers == null || externalUsers.isEmpty() || !(p instanceof ProgressGroup))
	                continue;
	            
	            // its a group
	            ProgressGroup g = (ProgressGroup)p;
	            
	            // add the external users to the group
	            Iterator iterator = externalUsers.iterator();
	            while(iterator.hasNext())
	                g.addMember((Principal)iterator.next());
	                
	                    
	        }
    	}	
    	catch (Exception e)
    	{
    		String s = progress.message.broker.prAccessor.getString("STR360");
    		BrokerComponent.getComponentContext().logMessage(s, 2);
    	}
        
    }
    
    private final static void addExternalGroup(SecurityCache cache)
    {
    	try
	    	{
	        // Registers every placeholder group created by getACLs with the cache; an exception
	        // logs one message and stops the rest.
	        if ( (m_externalGroupsToAdd != null) && (m_externalGroupsToAdd.isEmpty() == false) )
	        {
	            Iterator iter = m_externalGroupsToAdd.keySet().iterator();
		        while(iter.hasNext())
		        {
		            Object key = iter.next();
		            Object value = m_externalGroupsToAdd.get(key);
		            cache.addGroup((ProgressGroup)value);
		         }
	        }
	}
	catch (Exception e)
	{
		String s = progress.message.broker.prAccessor.getString("STR361");
		BrokerComponent.getComponentContext().logMessage(s, 2);
		
	}
    }

    /////////////////////////////////
	//  Acceptors
	//////////////////////////////////
	private static void getFTPeerAcceptorConfig(IComponentContext context, IElement ace,
							Properties props, boolean isClustered) throws ESocketConfigException 
	{
		// Same build as the broker's own acceptors, but stored under FTPEER_ACCEPTOR_HOLDER, with
		// the default HTTP settings left alone and DIRECT acceptors flagged as peer acceptors.
		getAcceptorConfig(context, ace, props, isClustered, "FTPEER_ACCEPTOR_HOLDER", true);
	}
	
	private static void getAcceptorConfig(IComponentContext context, IElement ace,
								Properties props, boolean isClustered) throws ESocketConfigException 
	{
		getAcceptorConfig(context, ace, props, isClustered, "ACCEPTOR_HOLDER", false);
	}
	
	/**
	 * Builds an AcceptorHolder from every acceptor in ACCEPTORS, marking the primary and
	 * interbroker ones by configuration ID, records a non-empty default routing URL and stores the
	 * holder under holderKey. DEFAULT_ACCEPTORS and its primary acceptor reference must exist.
	 */
	private static void getAcceptorConfig(IComponentContext context, IElement ace,
								Properties props, boolean isClustered,
								String holderKey, boolean isFTPeer) throws ESocketConfigException
	{
		AcceptorHolder holder = new AcceptorHolder();

		IAttributeSet das = ace.getAttributes();

		IAttributeSet hpas = (IAttributeSet)das.getAttribute("HTTP_PARAMETERS");

		IAttributeSet daas = (IAttributeSet)das.getAttribute("DEFAULT_ACCEPTORS");

		IAttributeSet alas = (IAttributeSet)das.getAttribute("ACCEPTORS");

		// Only the broker's own load rewrites the HTTP_* keys in props, so a peer's HTTP
		// parameters never replace them.
		if(hpas != null && !isFTPeer)
			getDefaultHTTPAttributes(hpas, props);

		// The primary acceptor's element name is the configuration ID that processAcceptor
		// compares against each acceptor's identity.
		Reference primaryAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
		String paCID = primaryAcceptorRef.getElementName();

		String iaCID = null;
		Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
		if (interbrokerAcceptorRef != null)
		{
			iaCID = interbrokerAcceptorRef.getElementName();
		}
		else
		{
			// With no explicit interbroker acceptor, the primary serves both roles.
			iaCID = paCID;
		}

		String defaultRoutingURL = (String) daas.getAttribute("DEFAULT_ROUTING_URL");
		// Failures of single acceptors are logged inside processAcceptorsSet rather than thrown.
		processAcceptorsSet(context, holder, alas, props, paCID, iaCID, isFTPeer);
		// When clustered and no interbroker acceptor was registered, for instance because its
		// build failed and was logged, the primary acceptor takes its place.
		if (isClustered)
		{
		    Acceptor ia = holder.getInterbrokerAcceptor();
		    if (ia == null)
		    {
		    	Acceptor pa = holder.getPrimaryAcceptor();
		    	holder.setInterbrokerAcceptor(pa);
		    }
		}
		// An empty default routing URL counts as none.
		if (defaultRoutingURL != null && "".equals(defaultRoutingURL) == false)
		{
			holder.setDefaultRoutingURL(defaultRoutingURL);
		}

		// Replaces any holder stored under the same key by an earlier load.
		props.put(holderKey, holder);
	}

	/**
	 * Loads every referenced acceptor. One that throws ESocketConfigException is logged and
	 * skipped so the rest still load; other exceptions propagate.
	 */
	private static void processAcceptorsSet(IComponentContext context, AcceptorHolder holder, IAttributeSet alas,
											Properties mainProps, String paCID, String iaCID, boolean isFTPeer)
										throws ESocketConfigException
	{
		Iterator iterator = alas.getAttributes().values().iterator();

		while (iterator.hasNext())
		{
			Reference ref = (Reference) iterator.next();

			String adceCID = ref.getElementName();

			IElement adce = context.getConfiguration(adceCID, true);
			try
				{
					processAcceptor(context, holder, adce, mainProps, paCID, iaCID, isFTPeer);
				}
			catch (ESocketConfigException e)
				{
					// if there was a problem with this one item, log it and carry on
					context.logMessage("Acceptor configuration failure, trace follows...", e, 2);
				}
		}
	}

	// Loads a single acceptor from its configuration; HTTP tunneling acceptors
	// are not configured dynamically and yield null.
	static Acceptor newAcceptor(IComponentContext context, AcceptorHolder holder, String configID,
            IElement primayBrokerConfig) throws ESocketConfigException	
	{
		// Relies on m_props and s_isBackup from the last load, so it is usable only after
		// loadPrimary or loadBackup. Also returns null when the element is missing. The primary
		// and interbroker IDs are re-read from the running broker's acceptor element, so a
		// matching acceptor gets that role in the holder.
		IElement acceptorConfig = context.getConfiguration(configID, true);

		if (acceptorConfig == null)
		{
			return null;
		}
        
		if(acceptorConfig.getIdentity().getType().equals("MQ_ACCEPTOR_TUNNELING"))
		{
			IAttributeSet das = acceptorConfig.getAttributes();
			String acceptorName = 	(String) das.getAttribute("ACCEPTOR_NAME");
			String acceptorURL = (String) das.getAttribute("ACCEPTOR_URL");
			context.logMessage(acceptorName + ": dynamic configuration of HTTP acceptor on " + acceptorURL + " not supported, reload required", 2);
			return null;
		}
		
		if(acceptorConfig.getIdentity().getType().startsWith("MQ_ACCEPTOR_DIRECT"))
		{
		}

 		IAttributeSet das = BrokerComponent.getComponentContext().getConfiguration(true).getAttributes();
		IAttributeSet cers = (IAttributeSet)das.getAttribute("CONFIG_ELEMENT_REFERENCES");
		
		Reference aref = (Reference)cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
		
		das = context.getConfiguration(aref.getElementName(), true).getAttributes();
		
	    IAttributeSet daas = (IAttributeSet)das.getAttribute("DEFAULT_ACCEPTORS");
		Reference primaryAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
		String paCID = primaryAcceptorRef.getElementName();

		String iaCID = null;
		Reference interbrokerAcceptorRef = (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
		if (interbrokerAcceptorRef != null)
		{
			iaCID = interbrokerAcceptorRef.getElementName();
		}
		else
		{
			iaCID = paCID;
		}

		return processAcceptor(context, holder, acceptorConfig, m_props, paCID, iaCID, s_isBackup);
	}
    
	/**
	 * Builds one acceptor from its element, adds it to the holder with its primary and interbroker
	 * flags, and fills its Properties with TCP, SSL, HTTP and clamped buffer settings drawn from
	 * the element and from the main props. TCPS gives an SSL or TCP/IP acceptor by scheme,
	 * TUNNELING an HTTPS or HTTP acceptor, and DIRECT an HTTPS or HTTP acceptor with HTTP direct
	 * protocols attached.
	 */
	private static Acceptor processAcceptor(IComponentContext context, AcceptorHolder holder, IElement acceptorConfig, Properties mainProps, String primaryAcceptorConfigID, String interbrokerAcceptorConfigID, boolean isFTPeer) throws ESocketConfigException {
		
		IAttributeSet das = acceptorConfig.getAttributes();

		// common parameters
		String acceptorName          = (String) das.getAttribute("ACCEPTOR_NAME");
		String acceptorType          = (String) das.getAttribute("ACCEPTOR_TYPE");
		String acceptorURL           = (String) das.getAttribute("ACCEPTOR_URL");
		String acceptorExternalURL   = (String) das.getAttribute("ACCEPTOR_EXTERNAL_URL");
        String acceptorConfigID      = acceptorConfig.getIdentity().getName();
		boolean isPrimaryAcceptor    = false;
		boolean isInterbrokerAcceptor= false;
		// The role flags compare this element's identity name with the IDs from DEFAULT_ACCEPTORS;
		// one acceptor can hold both roles, as when no interbroker acceptor is named.
		if(acceptorConfigID.equals(primaryAcceptorConfigID)) {
			isPrimaryAcceptor = true;
		}
        if(acceptorConfigID.equals(interbrokerAcceptorConfigID)) {
            isInterbrokerAcceptor = true;
        }
		
		Acceptor acceptor = null;
		AttributeName an = null;
		Properties acceptorProps = new Properties();
		
		Object paramVal = null;
		
		Integer streamSendMax = null;	// max stream send buffer size
		// The stream min and initial sizes come from the agent keys for every type, while the max
		// sizes are set per type below. Socket maxima fall back to Config's values, and socket min
		// and initial stay null when unset.
		Integer streamSendMin  = (Integer) mainProps.get("AGENT_SENDER_MIN_OUTPUT_BUFFER_SIZE");  
		Integer streamSendInit = (Integer) mainProps.get("AGENT_SENDER_INITIAL_OUTPUT_BUFFER_SIZE");
		Integer streamRcvMax = null;	// max stream recv buffer size
		Integer streamRcvMin = (Integer) mainProps.get("AGENT_LISTENER_MIN_INPUT_BUFFER_SIZE");
		Integer streamRcvInit= (Integer) mainProps.get("AGENT_LISTENER_INITIAL_INPUT_BUFFER_SIZE");

		acceptorProps.put("TCP_NODELAY",mainProps.get("TCP_NODELAY"));		
		Integer socketSendMax = (Integer) mainProps.get("TCP_SEND_BUFFER_SIZE"); // max socket send buffer size
		if(socketSendMax == null) {
			socketSendMax = new Integer(Config.SOCKET_MAX_SEND_BUFFER_SIZE);
		}
		Integer socketSendMin  = (Integer) mainProps.get("TCP_MIN_SEND_BUFFER_SIZE");  
		Integer socketSendInit = (Integer) mainProps.get("TCP_INITIAL_SEND_BUFFER_SIZE");
		Integer socketRcvMax = (Integer) mainProps.get("TCP_RECEIVE_BUFFER_SIZE"); // max socket recv buffer size
		if(socketRcvMax == null) {
			socketRcvMax = new Integer(Config.SOCKET_MAX_RCV_BUFFER_SIZE);
		}
		Integer socketRcvMin = (Integer) mainProps.get("TCP_MIN_RCV_BUFFER_SIZE");
		Integer socketRcvInit= (Integer) mainProps.get("TCP_INITIAL_RCV_BUFFER_SIZE");
		// The TLS-only and SSLv3-only flags reach props as Strings from getBrokerSSLAttributes and
		// are copied for every acceptor type.
		String value = (String) mainProps.get("ENABLE_TLSV1_ONLY");
		if(value != null)
		    acceptorProps.put("ENABLE_TLSV1_ONLY",value);

        value = (String) mainProps.get("ENABLE_SSLV3_ONLY");
		if(value!=null)
		    acceptorProps.put("ENABLE_SSLV3_ONLY",value);
		
		String protocol = "tcp";
		int index = acceptorURL.indexOf("://");
		if(index > -1) {
			protocol = acceptorURL.substring(0, index);
		}
		// create acceptor
		if (acceptorType.equals("TCPS")) {
			// TCPS stream buffers default to 8192 each, and an ssl scheme selects the SSL
			// acceptor, with the per-acceptor SSL settings merged over the broker's.
			streamSendMax = (Integer) das.getAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE");
			if(streamSendMax == null) {
				streamSendMax = new Integer(8192);
			}
			streamRcvMax = (Integer) das.getAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE");
			if(streamRcvMax == null) {
				streamRcvMax = new Integer(8192);
			}
			if(protocol.equalsIgnoreCase("ssl")) {
				an = new AttributeName("SSL_PARAMETERS");
				IAttributeSet spas = (IAttributeSet) das.getAttribute(an);
				getSSLAttributes(spas, acceptorProps, mainProps);
			    acceptor = new SSLAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
			else {
			    acceptor = new TCPIPAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
		}
		else if (acceptorType.equals("TUNNELING")) {
			// Tunneling stream buffers default to 128 * 1024 = 131072 for http and 8192 otherwise.
			// The legacy server flag defaults to false and pipelining to true.
			streamSendMax = (Integer) das.getAttribute("MAX_CONNECTION_SEND_BUFFER_SIZE");
			if(streamSendMax == null) {
				if(protocol.equalsIgnoreCase("http")) {
					streamSendMax = new Integer(128*1024);
				}
				else
					streamSendMax = new Integer(8192);
			}
			streamRcvMax = (Integer) das.getAttribute("MAX_CONNECTION_RCV_BUFFER_SIZE");
			if (streamRcvMax == null) {
                if (protocol.equalsIgnoreCase("http")) 
					streamRcvMax = new Integer(128 * 1024);
                else
                    streamRcvMax = new Integer(8192);
            }
            
            paramVal = das.getAttribute("USE_LEGACY_HTTP_SERVER");
            if (paramVal == null) 
                paramVal = new Boolean(false);
            acceptorProps.put("USE_LEGACY_HTTP_SERVER", paramVal);
            
            paramVal = das.getAttribute("ENABLE_HTTP_PIPELINING");
            if (paramVal == null) 
                paramVal = new Boolean(true);
            acceptorProps.put("ENABLE_HTTP_PIPELINING", paramVal);
				
			// HTTPS tunneling keeps the TCP socket and agent sizes read above; plain HTTP replaces
			// every socket and agent size with the HTTP_SOCKET_* and *_HTTP_* keys.
			if(protocol.equalsIgnoreCase("https")) {
				an = new AttributeName("SSL_PARAMETERS");
				IAttributeSet spas = (IAttributeSet) das.getAttribute(an);
				getSSLAttributes(spas, acceptorProps, mainProps);
			    getHTTPAttributes(null, acceptorProps, mainProps);
                
			    acceptor = new HTTPSAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
			else
			{
				socketSendMax = (Integer) mainProps.get("HTTP_SOCKET_SEND_BUFFER_SIZE");
				if(socketSendMax == null) {
					socketSendMax = new Integer(SessionConfig.HTTP_SOCKET_MAX_SEND_BUFFER_SIZE);
				}
				
				socketSendMin  = (Integer) mainProps.get("HTTP_SOCKET_MIN_SEND_BUFFER_SIZE");  
				socketSendInit = (Integer) mainProps.get("HTTP_SOCKET_INITIAL_SEND_BUFFER_SIZE");
				
				socketRcvMax = (Integer) mainProps.get("HTTP_SOCKET_RECEIVE_BUFFER_SIZE"); 
				if (socketRcvMax == null) {
                    socketRcvMax = new Integer(SessionConfig.HTTP_SOCKET_MAX_RCV_BUFFER_SIZE);
                }

                socketRcvMin = (Integer) mainProps.get("HTTP_SOCKET_MIN_RCV_BUFFER_SIZE");
                socketRcvInit = (Integer) mainProps.get("HTTP_SOCKET_INITIAL_RCV_BUFFER_SIZE");
                
                streamSendMin  = (Integer) mainProps.get("AGENT_SENDER_MIN_HTTP_OUTPUT_BUFFER_SIZE");  
                streamSendInit = (Integer) mainProps.get("AGENT_SENDER_INITIAL_HTTP_OUTPUT_BUFFER_SIZE");
                streamRcvMin = (Integer) mainProps.get("AGENT_LISTENER_MIN_HTTP_INPUT_BUFFER_SIZE");
                streamRcvInit= (Integer) mainProps.get("AGENT_LISTENER_INITIAL_HTTP_INPUT_BUFFER_SIZE");
				
                getHTTPAttributes(null, acceptorProps, mainProps);
                
			    acceptor = new HTTPAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
			    holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
			}
		}
		else if (acceptorType.equals("DIRECT")) {
			// DIRECT stream maxima come from the broker-wide agent sizes, falling back to Config's
			// IO buffer maxima.
			streamSendMax = (Integer) mainProps.get("AGENT_SENDER_OUTPUT_BUFFER_SIZE");
			if(streamSendMax == null) {
				streamSendMax = new Integer(Config.MAX_SEND_IO_BUFFER_SIZE);
			}
			streamRcvMax = (Integer) mainProps.get("AGENT_LISTENER_INPUT_BUFFER_SIZE");
			if(streamRcvMax == null) {
				streamRcvMax = new Integer(Config.MAX_RCV_IO_BUFFER_SIZE);
			}
			if(protocol.equalsIgnoreCase("https")) {
			    getHTTPAttributes(null, acceptorProps, mainProps);
				an = new AttributeName("SSL_PARAMETERS");
				IAttributeSet spas = (IAttributeSet) das.getAttribute(an);
				getSSLAttributes(spas, acceptorProps, mainProps);
				acceptor = new HTTPSAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
                // The peer flag is set before protocols are read because processHTTPDirectProtocol
                // skips change-handler binding for peer acceptors.
                acceptor.setFTPeerAcceptor(isFTPeer);
            } else {
                // Non-SSL DIRECT acceptors always use the legacy HTTP server.
                acceptorProps.put("USE_LEGACY_HTTP_SERVER", new Boolean(true));
                getHTTPAttributes(null, acceptorProps, mainProps);
                acceptor = new HTTPAcceptor(acceptorName, acceptorURL, acceptorExternalURL, acceptorProps);
                acceptor.setFTPeerAcceptor(isFTPeer);
            }
			an = new AttributeName("PROTOCOLS");
			IAttributeSet hdas = (IAttributeSet) das.getAttribute(an);
			// The configuration ID set here is the one that the inbound holders built below
			// record.
			HTTPAcceptor httpAcceptor = (HTTPAcceptor) acceptor;
			httpAcceptor.setAcceptorConfigID(acceptorConfigID);
			s_bindHelper.bindAddNewAcceptorDirectProtocolHandler(hdas, httpAcceptor);
			// Added to the holder before its HTTP direct protocols are read.
			holder.addAcceptor(acceptorName, acceptorConfigID, acceptor, isPrimaryAcceptor, isInterbrokerAcceptor);
            getHTTPDirectParams(context, hdas, httpAcceptor);
		}
    
		// stream buffers setup
		acceptorProps.put("MAX_SEND_IO_BUFFER_SIZE", streamSendMax);
		// Each buffer trio is clamped. A missing or larger min becomes the max, then a missing or
		// smaller initial becomes the min; e.g. max 8192, min 16384 and initial 4096 give min 8192
		// and initial 8192. An initial above the max is kept. These keys are added to
		// acceptorProps after the acceptor was constructed with it.
		if(streamSendMin == null || streamSendMin.intValue() > streamSendMax.intValue()) {
			streamSendMin = streamSendMax;
		}
		acceptorProps.put("MIN_SEND_IO_BUFFER_SIZE", streamSendMin);
		
		if(streamSendInit == null || streamSendInit.intValue() < streamSendMin.intValue()) {
			streamSendInit = streamSendMin;
		}
		acceptorProps.put("INITIAL_SEND_IO_BUFFER_SIZE", streamSendInit);

		acceptorProps.put("MAX_RCV_IO_BUFFER_SIZE", streamRcvMax);
		if(streamRcvMin == null || streamRcvMin.intValue() > streamRcvMax.intValue()) {
			streamRcvMin = streamRcvMax;
		}
		acceptorProps.put("MIN_RCV_IO_BUFFER_SIZE", streamRcvMin);
		
		if(streamRcvInit == null || streamRcvInit.intValue() < streamRcvMin.intValue()) {
			streamRcvInit = streamRcvMin;
		}
		acceptorProps.put("INITIAL_RCV_IO_BUFFER_SIZE", streamRcvInit);
						
		// socket buffers setup
		acceptorProps.put("SOCKET_MAX_SEND_BUFFER_SIZE", socketSendMax);
		// Socket buffers follow the same clamping rule.
		if(socketSendMin == null || socketSendMin.intValue() > socketSendMax.intValue()) {
			socketSendMin = socketSendMax;
		}
		acceptorProps.put("SOCKET_MIN_SEND_BUFFER_SIZE", socketSendMin);
		
		if(socketSendInit == null || socketSendInit.intValue() < socketSendMin.intValue()) {
			socketSendInit = socketSendMin;
		}
		acceptorProps.put("SOCKET_INITIAL_SEND_BUFFER_SIZE", socketSendInit);

		acceptorProps.put("SOCKET_MAX_RCV_BUFFER_SIZE", socketRcvMax);
		if(socketRcvMin == null || socketRcvMin.intValue() > socketRcvMax.intValue()) {
			socketRcvMin = socketRcvMax;
		}
		acceptorProps.put("SOCKET_MIN_RCV_BUFFER_SIZE", socketRcvMin);
		
		if(socketRcvInit == null || socketRcvInit.intValue() < socketRcvMin.intValue()) {
			socketRcvInit = socketRcvMin;
		}
		acceptorProps.put("SOCKET_INITIAL_RCV_BUFFER_SIZE", socketRcvInit);
						
		return acceptor;
	}
	
	/**
	 * Each key is removed before the optional put, so an attribute dropped from configuration does
	 * not leave the value of an earlier load. HTTP_DEBUG is always set, as a String.
	 */
	private static void getDefaultHTTPAttributes(IAttributeSet hpas, Properties mainProps) {

            mainProps.remove("HTTP_MIN_THREADS");
            Integer httpMinThreads = (Integer) hpas.getAttribute("HTTP_MIN_THREADS");
            if(httpMinThreads != null)
                mainProps.put("HTTP_MIN_THREADS", httpMinThreads);

            mainProps.remove("HTTP_MAX_THREADS");
            Integer httpMaxThreads = (Integer) hpas.getAttribute("HTTP_MAX_THREADS");
            if(httpMaxThreads != null)
                mainProps.put("HTTP_MAX_THREADS", httpMaxThreads);

            mainProps.remove("HTTP_THREAD_IDLE_TIMEOUT");
            Long httpThreadIdleTimeout = (Long) hpas.getAttribute("HTTP_THREAD_IDLE_TIMEOUT");
            if(httpThreadIdleTimeout != null)
                mainProps.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);

            mainProps.remove("HTTP_CONNECTION_CLEANUP_INTERVAL");
            Long httpConnectionCleanupInterval = 
                (Long) hpas.getAttribute("HTTP_CONNECTION_CLEANUP_INTERVAL");
            if(httpConnectionCleanupInterval != null)
                mainProps.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);

            mainProps.remove("HTTP_CLIENT_IDLE_TIMEOUT");
            Long httpClientIdleTimeout = 
                (Long) hpas.getAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
            if(httpClientIdleTimeout != null)
                mainProps.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);

            mainProps.remove("HTTP_CLIENT_READ_TIMEOUT");
            Long httpClientReadTimeout = (Long) hpas.getAttribute("HTTP_CLIENT_READ_TIMEOUT");
            if(httpClientReadTimeout != null)
                mainProps.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);

            mainProps.remove("HTTP_BROKER_READ_TIMEOUT");
            Long httpBrokerReadTimeout = (Long) hpas.getAttribute("HTTP_BROKER_READ_TIMEOUT");
            if(httpBrokerReadTimeout != null)
                mainProps.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);

            mainProps.remove("HTTP_DEBUG");
            Boolean httpDebug = (Boolean) hpas.getAttribute("HTTP_DEBUG");
            if(httpDebug != null)
                mainProps.put("HTTP_DEBUG", httpDebug.toString());
            else
                mainProps.put("HTTP_DEBUG", "false");
        }
	
	
	/**
	 * Copies the broker's SSL set into the main props and, when CRL checking is on, sets up CRL
	 * cache policies and the LDAP servers of the CRL store. It is called for the primary's set and
	 * again for a backup's, so the second call's values replace the first where present.
	 */
	private static void getBrokerSSLAttributes( IAttributeSet spas, Properties mainProps)
	{
		// The provider class comes from this set, then from a value already in props (the
		// primary's when a backup set is applied), then from the built-in provider class name.
		String providerClass = (String) spas.getAttribute("SSL_PROVIDER_CLASS");
		if (providerClass == null) {
			providerClass = (String)mainProps.get("SSL_PROVIDER_CLASS");
			if (providerClass == null) {
				providerClass = "progress.message.net.ssl.jsse.jsseSSLImpl";
			}
		}
		mainProps.put("SSL_PROVIDER_CLASS", providerClass);
		
		String certChain = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN");
		// Blank certificate chain, form, key, key password and CA directory values are skipped,
		// but cipher suites are stored even when blank.
		if (certChain != null && certChain.trim().length() > 0)
			mainProps.put("SSL_CERTIFICATE_CHAIN", certChain);
		
		String certChainForm = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
		if (certChainForm != null && certChainForm.trim().length() > 0)
			mainProps.put("SSL_CERTIFICATE_CHAIN_FORM", certChainForm);
		
		String privateKey = (String) spas.getAttribute("SSL_PRIVATE_KEY");
		if (privateKey != null && privateKey.trim().length() > 0)
			mainProps.put("SSL_PRIVATE_KEY", privateKey);
		
		String privateKeyPassword = (String) spas.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
		if (privateKeyPassword != null && privateKeyPassword.trim().length() > 0)
			mainProps.put("SSL_PRIVATE_KEY_PASSWORD", privateKeyPassword);
		
		String cipherSuites = (String) spas.getAttribute("SSL_CIPHER_SUITES");
		if (cipherSuites != null)
			mainProps.put("SSL_CIPHER_SUITES", cipherSuites);
		
		String caCertsDir = (String) spas.getAttribute("SSL_CA_CERTIFICATES_DIR");
		if (caCertsDir != null && caCertsDir.trim().length() > 0)
			mainProps.put("SSL_CA_CERTIFICATES_DIR", caCertsDir);
		
		// Boolean flags are stored as Strings; processAcceptor and getSSLAttributes read them back
		// as Strings.
		Boolean sslTLSV1Only = (Boolean) spas.getAttribute("ENABLE_TLSV1_ONLY");
		if (sslTLSV1Only != null)
			mainProps.put("ENABLE_TLSV1_ONLY", sslTLSV1Only.toString());
		
		Boolean sslSSLV3Only = (Boolean) spas.getAttribute("ENABLE_SSLV3_ONLY");
		if (sslSSLV3Only != null)
			mainProps.put("ENABLE_SSLV3_ONLY", sslSSLV3Only.toString());
		
		Boolean bClientAuth = (Boolean) spas.getAttribute("SSL_CLIENT_AUTHENTICATION");
		if (bClientAuth != null)
			mainProps.put("SSL_CLIENT_AUTHENTICATION", bClientAuth.toString());
		
		Boolean bSslDebug = (Boolean) spas.getAttribute("SSL_DEBUG");
		if(bSslDebug != null) {
			// SSL_DEBUG and DO_CRL_CHECKING are always put, defaulting to "false".
			mainProps.setProperty("SSL_DEBUG", bSslDebug.toString());
		}
		else {
			mainProps.put("SSL_DEBUG", "false");
		}
		
		Boolean bCRLChecking = (Boolean)spas.getAttribute("DO_CRL_CHECKING");
		if(bCRLChecking != null) {
			mainProps.setProperty("DO_CRL_CHECKING", bCRLChecking.toString());
		}
		else {
			mainProps.put("DO_CRL_CHECKING", "false");
		}

		if(bSslDebug != null && bSslDebug.booleanValue()) {
			// SSL debug also turns on debugging in the CRL classes through their static setters.
			CRLStore.setDebug(true);
			CRLCachePolicy.setDebug(true);
			LDAPCRLStoreParameters.setDebug(true);
		}
		if(bCRLChecking != null && bCRLChecking.booleanValue()) {
			IAttributeSet as = null;
			as = (IAttributeSet)spas.getAttribute("CA_LIST");
			// Each CA entry registers a cache policy, with the refresh interval defaulting to 60 *
			// 60 * 24 = 86400 and the lifetime to -1. An add handler on the CA list and a change
			// handler per policy are bound.
			if(as != null) {
				// prepare a changeHandler to deal with caList changes
				s_bindHelper.bindAddNewCRLCachePolicyChangeHandler(as);
				// get the attributes
				HashMap caList = as.getAttributes();
				Iterator iter = caList.values().iterator();
				while(iter.hasNext()) {
					as = (IAttributeSet) iter.next();
					String dn = (String) as.getAttribute("LDAP_DN");
					Long interval = (Long)as.getAttribute("PERIODIC_CACHE_REFRESH_TIME");
					long refreshInterval = 60*60*24; // use 24 hours if not specified
					if(interval != null) {
						refreshInterval = interval.longValue();
					}
					
					Long lifetime = (Long)as.getAttribute("MAX_CACHE_LIFETIME");
					long cacheLifeTime = -1;
					if(lifetime != null) {
						cacheLifeTime = lifetime.longValue();
					}
					
					CRLCachePolicy policy = CRLCachePolicy.addPolicy(null,
																	dn,
																	refreshInterval,
																	cacheLifeTime);
					s_bindHelper.bindCRLCachePolicyChangeHandler(policy, as);
				}
			}
	
			// The store from CRLStore.getStore is cast to LDAPCRLStore; the primary and backup
			// LDAP connections are each optional.
			LDAPCRLStore crlStore = (LDAPCRLStore)CRLStore.getStore();
			
			as = (IAttributeSet)spas.getAttribute("PRIMARY_LDAP_SERVER_CONNECTION_PROPERTIES");
			if(as != null) {
				String url = (String)as.getAttribute("LDAP_SERVER_URL");
				LDAPCRLStoreParameters primary = new LDAPCRLStoreParameters(url);
				
				// look for SSL parameters
				if(url.toLowerCase().startsWith("ldaps")) {
					// LDAP SSL parameters are read only for an ldaps URL, in any case. Auth
					// mechanism SIMPLE sets user and password, EXTERNAL sets external auth, and
					// any other value sets neither.
					IAttributeSet sslParams = (IAttributeSet)as.getAttribute("LDAP_SSL_PARAMETERS");
					if(sslParams != null) {
						primary.setTrustStore((String)sslParams.getAttribute("JSSE_TRUSTSTORE_LOCATION"));
						primary.setTrustStorePassword((String)sslParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD"));
						primary.setKeyStoreType((String)sslParams.getAttribute("JSSE_KEYSTORE_TYPE"));
						primary.setKeyStore((String)sslParams.getAttribute("JSSE_KEYSTORE_LOCATION"));
						primary.setKeyStorePassword((String)sslParams.getAttribute("JSSE_KEYSTORE_PASSWORD"));
					}
				}
				
				String authType = (String)as.getAttribute("LDAP_AUTH_MECHANISM");
				if(authType != null) {
					if(authType.equalsIgnoreCase("SIMPLE")) {
						String user = (String)as.getAttribute("LDAP_SERVER_USER");
						String pwd = (String)as.getAttribute("LDAP_SERVER_PASSWORD");
						primary.setSimpleAuth();
						primary.setPrincipal(user);
						primary.setCredentials(pwd);
					}
					else if(authType.equalsIgnoreCase("EXTERNAL")) {
						primary.setExternalAuth();
					}
				}
				
				crlStore.setPrimaryCRLStoreParameters(primary);
			}
			
			as = (IAttributeSet)spas.getAttribute("BACKUP_LDAP_SERVER_CONNECTION_PROPERTIES");
			if(as != null) {
				String url = (String)as.getAttribute("LDAP_SERVER_URL");
				// The backup LDAP server is configured exactly like the primary one.
				LDAPCRLStoreParameters backup = new LDAPCRLStoreParameters(url);

				// look for SSL parameters
				if(url.toLowerCase().startsWith("ldaps")) {
					IAttributeSet sslParams = (IAttributeSet)as.getAttribute("LDAP_SSL_PARAMETERS");
					if(sslParams != null) {
						backup.setTrustStore((String)sslParams.getAttribute("JSSE_TRUSTSTORE_LOCATION"));
						backup.setTrustStorePassword((String)sslParams.getAttribute("JSSE_TRUSTSTORE_PASSWORD"));
						backup.setKeyStoreType((String)sslParams.getAttribute("JSSE_KEYSTORE_TYPE"));
						backup.setKeyStore((String)sslParams.getAttribute("JSSE_KEYSTORE_LOCATION"));
						backup.setKeyStorePassword((String)sslParams.getAttribute("JSSE_KEYSTORE_PASSWORD"));
					}
				}

				String authType = (String)as.getAttribute("LDAP_AUTH_MECHANISM");
				if(authType != null) {
					if(authType.equalsIgnoreCase("SIMPLE")) {
						String user = (String)as.getAttribute("LDAP_SERVER_USER");
						String pwd = (String)as.getAttribute("LDAP_SERVER_PASSWORD");
						backup.setSimpleAuth();
						backup.setPrincipal(user);
						backup.setCredentials(pwd);
					}
					else if(authType.equalsIgnoreCase("EXTERNAL")) {
						backup.setExternalAuth();
					}
				}
				
				crlStore.setBackupCRLStoreParameters(backup);
			}	
		}

		// JSSE keys are copied only when present, so values from an earlier call stay when this
		// set omits them.
		IAttributeSet attrSet = (IAttributeSet)spas.getAttribute("JSSE_PARAMETERS");
		if(attrSet != null) {
			String keyStoreAlias = (String)attrSet.getAttribute("JSSE_KEYSTORE_ALIAS");
			if(keyStoreAlias != null ) {
				mainProps.put("JSSE_KEYSTORE_ALIAS", 
					keyStoreAlias);
			}
			
			// Key Password 
			String keyStoreKeyPassword = (String)attrSet.getAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
			if(keyStoreKeyPassword != null ) {
				mainProps.put("JSSE_KEYSTORE_KEY_PASSWORD", 
					keyStoreKeyPassword);
			}
			
			String keyStore = (String)attrSet.getAttribute("JSSE_KEYSTORE_LOCATION");
			if(keyStore != null) {
				mainProps.put("JSSE_KEYSTORE_LOCATION", keyStore);
			}
			
			String keyStorePassword = (String)attrSet.getAttribute("JSSE_KEYSTORE_PASSWORD");
			if(keyStorePassword != null) {
				mainProps.put("JSSE_KEYSTORE_PASSWORD", 
					keyStorePassword);
			}
			
			String keyStoreType = (String)attrSet.getAttribute("JSSE_KEYSTORE_TYPE");
			if(keyStoreType != null) {
				mainProps.put("JSSE_KEYSTORE_TYPE", keyStoreType);
			}
			
			String trustStore = (String)attrSet.getAttribute("JSSE_TRUSTSTORE_LOCATION");
			if(trustStore != null) {
				mainProps.put("JSSE_TRUSTSTORE_LOCATION", 
					trustStore);
			}
			
			String trustStorePassword = (String)attrSet.getAttribute("JSSE_TRUSTSTORE_PASSWORD");
			if(trustStorePassword != null) {
				mainProps.put("JSSE_TRUSTSTORE_PASSWORD", 
					trustStorePassword);
			}
			
			String trustStoreType = (String)attrSet.getAttribute("JSSE_TRUSTSTORE_TYPE");
			if(trustStoreType != null) {
				mainProps.put("JSSE_TRUSTSTORE_TYPE", 
					trustStoreType);
			}
			
			String trustManager = (String)attrSet.getAttribute("JSSE_TRUSTMANAGER");
			if(trustManager != null) {
				mainProps.put("JSSE_TRUSTMANAGER", trustManager);
			}
			
			String keyManager = (String)attrSet.getAttribute("JSSE_KEYMANAGER");
			if(keyManager != null) {
				mainProps.put("JSSE_KEYMANAGER", keyManager);
			}
		}
	}
	
	
	/**
	 * Builds one inbound protocol holder per referenced protocol element and attaches the set to
	 * the acceptor; a null PROTOCOLS set leaves the acceptor without an inbound holder.
	 */
	private static void getHTTPDirectParams(IComponentContext context, IAttributeSet hdas, 
			HTTPAcceptor httpAcceptor)
	{
		if (hdas == null) {
			return;
		}
		
		// The inbound holder is keyed by the acceptor's configuration ID, which processAcceptor
		// set before this call.
		HTTPDirectInboundHolder inboundHolder = new HTTPDirectInboundHolder(httpAcceptor.getAcceptorConfigID());
		Reference ref = null;
		
		String hdceCID = null;
		IElement hdce = null;
		HTTPDirectInboundProtocolHolder idph = null;
		Iterator iterator = hdas.getAttributes().values().iterator();
		while(iterator.hasNext()) {
			ref = (Reference) iterator.next();
			hdceCID = ref.getElementName();
			hdce = context.getConfiguration(hdceCID, true);
			idph = processHTTPDirectProtocol(context, hdce, httpAcceptor);
			inboundHolder.addHTTPDirectInboundProtocolHolder(idph);
		}
		httpAcceptor.setHTTPDirectInboundHolder(inboundHolder);
	}

	
	/**
	 * Builds the inbound holder for one protocol handler: reads its URL map with the reader for
	 * its type, attaches content mappings, and sets its protocol name and factory class. Change
	 * handlers are bound only for acceptors that are not fault-tolerant peers, and the protocol is
	 * logged as created once startup loading is over.
	 */
	static HTTPDirectInboundProtocolHolder processHTTPDirectProtocol(IComponentContext context, 
			IElement element, HTTPAcceptor httpAcceptor)
	{
		Hashtable contentMaps = null;
		HTTPDirectInboundProtocolHolder idph = null;
		
		IAttributeSet das = element.getAttributes();
		String handlerName = (String) das.getAttribute("DIRECT_NAME");
		String handlerType = (String) das.getAttribute("DIRECT_TYPE");
		String handlerFactory = (String)das.getAttribute("DIRECT_FACTORY");
		
		IAttributeSet contentSet = (IAttributeSet)das.getAttribute("DIRECT_CONTENT_MAP");
		if(contentSet != null) {
			contentMaps = getDirectContentMapInfo(contentSet);
		}
		
		// change handlers are not bound for the fault-tolerant peer acceptor
		if(!httpAcceptor.isFTPeerAcceptor()){
			s_bindHelper.bindDirectProtocolConfigChangeHandler(das, handlerName, httpAcceptor);
		} 
		if(!m_isLoadingFromDS) {
			context.logMessage("HttpDirect protocol entry \""+handlerName+"\" is created ", 3);
		}
		IAttributeSet urlSet = (IAttributeSet) das.getAttribute("DIRECT_URL_MAP");
		
		if(!httpAcceptor.isFTPeerAcceptor()) {
			s_bindHelper.bindAddNewAcceptorDirectURLHandler(urlSet, handlerName, handlerType, httpAcceptor);
		}
		
		// A protocol with no URL map yields an empty holder; types other than DIRECT, SOAP, JMS
		// and WS leave idph null. WS reuses the SOAP URL reader.
		if (urlSet == null) {
			idph = new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
		} else if (handlerType.equals("DIRECT")) {
			idph = getDirectURLEntries(context, handlerName, urlSet, httpAcceptor);
		} else if (handlerType.equals("SOAP")) {
			idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);
		} else if (handlerType.equals("JMS")) {
			idph = getJMSURLEntries(context, handlerName, urlSet, httpAcceptor);
		}else if (handlerType.equals("WS")) {
			idph = getSOAPURLEntries(context, handlerName, urlSet, httpAcceptor);
		}

		if(contentMaps != null) {
			idph.setContentMappings(contentMaps);
		}
		
		String protocol = null;
		// Protocol name and default factory per type: DIRECT reports HTTPS on an HTTPSAcceptor and
		// HTTP otherwise, while SOAP, JMS and WS report their own names. A configured
		// DIRECT_FACTORY overrides the default.
		if (handlerType.equals("DIRECT")) {
			if(httpAcceptor instanceof HTTPSAcceptor) {
				protocol = "HTTPS";
			} else {
				protocol = "HTTP";
			}
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.direct.DirectHttpProtocolHandlerFactory";
			}
		} else if (handlerType.equals("SOAP")) {
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.soap.SoapHttpProtocolHandlerFactory";
			}
			protocol = "SOAP";
		} else if (handlerType.equals("JMS")) {
			protocol = "JMS";
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.jms.JmsHttpProtocolHandlerFactory";
			}
		} else if (handlerType.equals("WS")) {
			protocol = "WS";
			if(handlerFactory == null) {
				handlerFactory = "com.bradetec.net.http.ws.WSHttpProtocolHandlerFactory";
			}
		}
		idph.setInboundProps(handlerName, protocol, handlerFactory);
		
		return idph;
	}
	
	
	/**
	 * Returns null for an empty map. Otherwise it maps HTTP type to JMS type, skipping entries
	 * missing either, and a repeated HTTP type keeps the last one iterated.
	 */
	private static Hashtable getDirectContentMapInfo(IAttributeSet contentSet)
	{
		HashMap map = contentSet.getAttributes();
		int count = map.size();
		if(count == 0) {
			return null;
		}
		
		Hashtable mappings = new Hashtable(count);
		IAttributeSet cmas = null;
		String httpType = null;
		String jmsType = null;
		Iterator iterator = map.values().iterator();
		while(iterator.hasNext()) {
			cmas = (IAttributeSet) iterator.next();
			httpType = (String) cmas.getAttribute("HTTP_TYPE");
			jmsType = (String) cmas.getAttribute("JMS_TYPE");
			if (httpType != null && jmsType != null) {
				mappings.put(httpType, jmsType);
			}
		}
		return mappings;
	}


	/**
	 * Builds a DIRECT entry for each URL element referenced by the map.
	 */
	private static HTTPDirectInboundProtocolHolder getDirectURLEntries(IComponentContext context,
			String handlerName, IAttributeSet urlSet, HTTPAcceptor httpAcceptor)
	{
		Reference urlRef = null;
		String urlceCID = null;
		IElement urlCE = null;
		
		HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder = new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
		HashMap map = urlSet.getAttributes();
		Iterator iterator = map.values().iterator();
		while(iterator.hasNext()) {
			urlRef = (Reference) iterator.next();
			urlceCID = urlRef.getElementName();
			urlCE = context.getConfiguration(urlceCID, true);
			HTTPDirectInboundEntry entry = processDirectURLEntry(context, urlCE, handlerName, httpAcceptor);
			inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);
		}
		return inboundDirectProtocolHolder;
	}
	
	
	/**
	 * Builds one DIRECT inbound URL entry, with the element's type picking the request mode.
	 * One-way and reply entries default TIME_TO_LIVE to 1000 * 60 = 60000 and PRIORITY to 4; reply
	 * entries default TIMEOUT to 60 and receive entries to 3. An unrecognised type leaves the
	 * mode, TTL, priority and timeout null.
	 */
	static HTTPDirectInboundEntry processDirectURLEntry(IComponentContext context, IElement element,
			String handlerName, HTTPAcceptor httpAcceptor)
	{
		IAttributeSet das=null;
		String elementType=null;
		String requestMode = null;
		Long timeout = null;
		String user = null;
		String pwd = null;
		String deliveryMode = null;
		String destinationType = null;
		String destinationName = null;
		Integer priority = null;
		Long ttl = null;
		Boolean notifyUndelivered = null;
		Boolean preserveUndelivered = null;
		String url = null;
		Boolean httpBasic = null;
		Boolean configUser = null;
		Boolean sslCertificate = null;
		
		das = element.getAttributes();
		IElementIdentity id = element.getIdentity();
		
		elementType = id.getType();
		requestMode = null;
		if(elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY")) {
			requestMode = "Oneway";
			ttl = (Long)das.getAttribute("TIME_TO_LIVE");
			if(ttl == null) {
				ttl = new Long(1000*60);
			}
			priority = (Integer)das.getAttribute("PRIORITY");
			if(priority == null) {
				priority = new Integer(4);
			}
			notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");
			preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");
		}
		else if(elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY")) {
			requestMode = "ContentReply";
			ttl = (Long)das.getAttribute("TIME_TO_LIVE");
			if(ttl == null) {
				ttl = new Long(1000*60);
			}
			priority = (Integer)das.getAttribute("PRIORITY");
			if(priority == null) {
				priority = new Integer(4);
			}
			timeout = (Long)das.getAttribute("TIMEOUT");
			if(timeout == null) {
				timeout = new Long(60);
			}
			notifyUndelivered = (Boolean)das.getAttribute("NOTIFY_UNDELIVERED");
			preserveUndelivered = (Boolean)das.getAttribute("PRESERVE_UNDELIVERED");
		}
		else if(elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE")) {
			requestMode = "Receive";
			timeout = (Long)das.getAttribute("TIMEOUT");
			if(timeout == null) {
				timeout = new Long(3);
			}
		}

		url = (String)das.getAttribute("URL");
		user = (String)das.getAttribute("USER");
		pwd = (String)das.getAttribute("PASSWORD");
			
		deliveryMode = (String)das.getAttribute("DELIVERY_MODE");
		destinationType = (String)das.getAttribute("DESTINATION_TYPE");
		destinationName = (String)das.getAttribute("DESTINATION_NAME");
		// AUTHENTICATION must exist for DIRECT URLs, unlike SOAP entries, which default it;
		// CONFIG_USER defaults to true.
		IAttributeSet as = (IAttributeSet)das.getAttribute("AUTHENTICATION");
		httpBasic = (Boolean)as.getAttribute("HTTP_BASIC");
		sslCertificate = (Boolean)as.getAttribute("SSL_CERTIFICATE");
		configUser = (Boolean)as.getAttribute("CONFIG_USER");
		if(configUser == null) {
			configUser = new Boolean(true);
		}
		HTTPDirectInboundEntry entry = new HTTPDirectInboundEntry(url, deliveryMode, 
				destinationType, destinationName, priority, ttl, user, pwd, requestMode, timeout, preserveUndelivered, 
				notifyUndelivered, null, null, httpBasic, sslCertificate, configUser);
		// Dead-letter settings go on after construction because they depend on the entry's
		// preserve flag.
		configureHTTPDirectUndelivered(entry, das);
		
		// Bound even for fault-tolerant peer acceptors.
		s_bindHelper.bindDirectURLConfigChangeHandler(das, entry, handlerName, httpAcceptor);
		if(!m_isLoadingFromDS) {
			context.logMessage("HttpDirect url entry \""+url+"\" is created ", 3);
		}
		return entry;
	}


	/**
	 * Applies only when the entry preserves undelivered messages. The destination type defaults to
	 * QUEUE and the name to the dead message queue.
	 */
	private static void configureHTTPDirectUndelivered(HTTPDirectInboundEntry entry, IAttributeSet das)
	{
		if(entry.getPreserveUndelivered()) {
			String uDestinationType = (String)das.getAttribute("UNDELIVERED_DESTINATION_TYPE");
			if (uDestinationType == null) {
				uDestinationType = "QUEUE";
			}
			String uDestinationName = (String)das.getAttribute("UNDELIVERED_DESTINATION_NAME");
			if (uDestinationName == null) {
				uDestinationName = "SonicMQ.deadMessage";
			}
			entry.configureUndelivered(uDestinationType, uDestinationName);
		}
	}
	
        
	/*
	 * Create the URL Entries for SOAP inbound
	 */
	private static HTTPDirectInboundProtocolHolder getSOAPURLEntries(IComponentContext context,
		String handlerName, IAttributeSet urlSet, HTTPAcceptor httpAcceptor) {
		// Same walk as getDirectURLEntries, building entries with processSOAPURLEntry.
		Reference urlRef = null;
		String urlceCID = null;
		IElement urlCE = null;
		HTTPDirectInboundEntry entry = null;
		
		HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder =
			new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
    	HashMap map = urlSet.getAttributes();
    	for (Iterator iter = map.values().iterator(); iter.hasNext();) {
			urlRef = (Reference) iter.next();
			urlceCID = urlRef.getElementName();
			
			//get the config element
			urlCE = context.getConfiguration( urlceCID, true);
			
			// process the element
			entry = processSOAPURLEntry(context, urlCE, handlerName, httpAcceptor);    	
    		
        	inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);
    	}
    	
    	return inboundDirectProtocolHolder;    	
	} // getSOAPURLEntries()

	
	/*
	 * Process SOAP URL entry
	 */
	static HTTPDirectInboundEntry processSOAPURLEntry(IComponentContext context, IElement element,
													  String handlerName, HTTPAcceptor httpAcceptor)
	{	
		// Builds one SOAP or WS inbound URL entry, with the element type setting the mode. One-way
		// and reply default TTL to 60000 and priority to 4, and reply also TIMEOUT to 60. Receive
		// defaults TIMEOUT to 3, and WS uses TIMEOUT 60, priority 4 and TTL 0; Send gets no
		// defaults. WS entries also get SOAP roles, WSDL location and, when credentials allow,
		// WS-Security.
		IAttributeSet das = null;
		String elementType = null;
		String requestMode = null;
		// request mode specific
		Long timeout = null;
		String user = null;
		String pwd = null;
		String deliveryMode = null;
		// sending message to destination
		String destinationType = null;
		String destinationName = null;
		Integer priority = null;
		Long ttl = null;
		Boolean notifyUndelivered = null;
		Boolean preserveUndelivered = null;
		
		// URL specific
		String url = null;		
		// http authentication
		Boolean httpBasic = null;
		Boolean sslCertificate = null;
		Boolean configUser = null;
		
		HTTPDirectInboundEntry entry = null;
		
		das = element.getAttributes();
		
		IElementIdentity id = element.getIdentity();
		//get the type
		elementType = id.getType();

		//get the request mode for this URL element
		requestMode = null;
		if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY"))
			requestMode = "Oneway";	
		else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY"))
			requestMode = "ContentReply";
		else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE"))
			requestMode = "Receive";
		else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND"))
			requestMode = "Send";
		else if (elementType.equals("MQ_WS_PROTOCOL_URL_ENDPOINT"))
			requestMode = "WS";								
		
		//get URL
	    url = (String) das.getAttribute("URL");

	    // get connection authentication
		user = (String) das.getAttribute("USER");
		pwd = (String) das.getAttribute("PASSWORD");	    	    
		
	    // get destination properties
		deliveryMode = (String) das.getAttribute("DELIVERY_MODE");
		destinationType = (String) das.getAttribute("DESTINATION_TYPE");
		destinationName = (String) das.getAttribute("DESTINATION_NAME");
		
		// get notify undelivered option
		notifyUndelivered = (Boolean) das.getAttribute( "NOTIFY_UNDELIVERED" );
		// The undelivered flags are read for every mode here, unlike the DIRECT reader.
		preserveUndelivered = (Boolean) das.getAttribute( "PRESERVE_UNDELIVERED" );
	    
	    // get specific request modes properties
	    if (requestMode.equals("Oneway"))
	    {
	    	// get TTL
	    	ttl = (Long) das.getAttribute("TIME_TO_LIVE");
	    	if (ttl == null)
	    		ttl = new Long (60000);	    		    	
	    	
			// get priority
			priority = (Integer) das.getAttribute("PRIORITY");
			if (priority == null)
				priority = new Integer (4);
	    }
	    else if (requestMode.equals("ContentReply"))
	    {
			// get timeout
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	if (timeout == null)
	    		timeout = new Long (60);

			// get priority
			priority = (Integer) das.getAttribute("PRIORITY");
			if (priority == null)
				priority = new Integer (4);
			
	    	// get TTL
	    	ttl = (Long) das.getAttribute("TIME_TO_LIVE");
	    	if (ttl == null)
	    		ttl = new Long (60000);	   	    	
	    }
	    else if (requestMode.equals("Receive"))
	    {
			// get timeout
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	if (timeout == null)
	    		timeout = new Long (3);
	    }
	    else if (requestMode.equals("WS"))
	    {
			// get timeout
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	if (timeout == null)
	    		timeout = new Long (60);

			// get priority
			priority = (Integer) das.getAttribute("PRIORITY");
			if (priority == null)
				priority = new Integer (4);
			
	    	// get TTL
	    	ttl = (Long) das.getAttribute("TIME_TO_LIVE");
	    	if (ttl == null)
	    		ttl = new Long (0);
	    }
	    	
		// get HTTP authentication parameters
	    IAttributeSet as = (IAttributeSet) das.getAttribute("AUTHENTICATION");
	    // A missing AUTHENTICATION set means no basic auth, no SSL certificate and config user on.
	    if( as != null )
	    {
	    	// get authentication parameters
	    	httpBasic = (Boolean) as.getAttribute("HTTP_BASIC");
	    	sslCertificate = (Boolean) as.getAttribute("SSL_CERTIFICATE");
	    	configUser = (Boolean) as.getAttribute("CONFIG_USER");
	    	if( configUser == null )
	    	{
	    		configUser = new Boolean(true);
	    	}
	    }
	    else
	    {
	    	// use default values
	    	httpBasic = Boolean.FALSE;
	    	sslCertificate = Boolean.FALSE;
	    	configUser = new Boolean( true );
	    }
	    
	    
	    entry = new HTTPDirectInboundEntry ( url, deliveryMode,
				destinationType, destinationName, priority, ttl,
				user, pwd, requestMode, timeout, preserveUndelivered,
				notifyUndelivered, null, null, httpBasic, sslCertificate, configUser );	
	    
	    //configure for dead letter if needed
	    configureHTTPDirectUndelivered( entry, das );	    

	    // configure WS security
	    if( requestMode.equals( "WS" ) ) {
	    	String soapRoles = (String) das.getAttribute( "SOAP_ROLES" );
	    	String wsdlLocation = (String) das.getAttribute( "WSDL_LOCATION" );
	    	entry.configureWS( soapRoles, wsdlLocation );
	    	
            // Certificate-to-user-name mapping defaults to true.
            Boolean mapCertificateToUserName = (Boolean) das.getAttribute( "MAP_CERTIFICATE_TO_USERNAME" );
            if( mapCertificateToUserName == null )
            {
            	mapCertificateToUserName = new Boolean( true );
            }

            // WS-Security is configured when a service trust store is given, or when an X.509
            // alias comes with a non-empty password; an alias with no password is logged and does
            // not count. A KeyStoreException is logged and the entry is kept.
            boolean configureWSS = false;  // indicates whether WS Security should be configured for this entry
            String keyStoreFormat = null;
            String keyStoreLocation = null;
            String keyStorePassword = null;		            
    		IAttributeSet serviceTrustStore = (IAttributeSet) das.getAttribute( "SERVICE_TRUST_STORE" );
    		if( serviceTrustStore != null ) {
    			configureWSS = true;
            	keyStoreFormat = (String) serviceTrustStore.getAttribute( "KEYSTORE_FORMAT" );
            	keyStoreLocation = (String) serviceTrustStore.getAttribute( "KEYSTORE_LOCATION" );
            	keyStorePassword = (String) serviceTrustStore.getAttribute( "KEYSTORE_PASSWORD" );
    		}

    		String x509Alias = null;
    		String x509Pwd = null;
            IAttributeSet credentials = (IAttributeSet) das.getAttribute( "CREDENTIALS" );
            if( credentials != null ) {
            	x509Alias = (String)credentials.getAttribute( "X509TOKEN_ALIAS" );
            	if( x509Alias != null && x509Alias.length() > 0)
            	{
            		x509Pwd = (String)credentials.getAttribute( "X509TOKEN_PASSWORD" );
            		// empty X509TOKEN PASSWORD is not allowed
            		if(x509Pwd == null || x509Pwd.length() == 0)
            		{
            	        BrokerComponent.getComponentContext().logMessage(
                                "Private key password for the X.509 token cannot be null or empty string.",
                                2);
            		} else 
            		{
            			// WS Security should be configured if at least one form of credentials is specified
            			configureWSS = true;
            		}
            		
            	}
            	
            }
            
            if( configureWSS )
            {
                try {
                	entry.configureWSSecurity( keyStoreFormat, keyStoreLocation, keyStorePassword, mapCertificateToUserName, x509Alias, x509Pwd );
                } catch (KeyStoreException ex) {
                    BrokerComponent.getComponentContext().logMessage(ex.getMessage(), 3);
                }
            }
	    }
	    
	    
	    // bind to change handler for config change
	    if( requestMode.equals( "WS" ) ) {
	    	// WS entries of a peer acceptor are not bound; other modes are bound whatever the peer
	    	// flag.
	    	if (!httpAcceptor.isFTPeerAcceptor())
	    		s_bindHelper.bindDirectURLWSConfigChangeHandler( das, entry, handlerName, httpAcceptor );
	    } else {
	    	s_bindHelper.bindDirectURLConfigChangeHandler( das, entry, handlerName, httpAcceptor );
	    }
	    if( m_isLoadingFromDS == false )
	    {
	    	context.logMessage("HttpDirect SOAP url entry \"" + url +  "\" is created ", 3);
	    }

	    return entry;
	}// processSOAPURLEntry()
	
	
	/**
	 * Create the URL Entries for JMS inbound
	 */
	private static HTTPDirectInboundProtocolHolder getJMSURLEntries(IComponentContext context,
		String handlerName, IAttributeSet urlSet, HTTPAcceptor httpAcceptor) {
		// Same walk as the other URL readers, building entries with processJMSURLEntry.
		Reference urlRef = null;
		String urlceCID = null;
		IElement urlCE = null;
		HTTPDirectInboundEntry entry = null;
		
		HTTPDirectInboundProtocolHolder inboundDirectProtocolHolder =
			new HTTPDirectInboundProtocolHolder(httpAcceptor.getAcceptorConfigID());
    	HashMap map = urlSet.getAttributes();
    	for (Iterator iter = map.values().iterator(); iter.hasNext();) {
			urlRef = (Reference) iter.next();
			urlceCID = urlRef.getElementName();
			
			//get the config element
			urlCE = context.getConfiguration( urlceCID, true);
			
			// get the entry
			entry = processJMSURLEntry(context, urlCE, handlerName, httpAcceptor);    	
    		
			// add to the inbound protocols holder, the holder can be empty, means no inbound
	    	inboundDirectProtocolHolder.addHTTPDirectInboundEntry(entry);

    	}
    	
    	return inboundDirectProtocolHolder;
    	
	} // getJMSURLEntries()


	/*
	 * Process JMS URL entry
	 */
	static HTTPDirectInboundEntry processJMSURLEntry(IComponentContext context, IElement element,
													 String handlerName, HTTPAcceptor httpAcceptor)
	{	
		// Builds one JMS inbound URL entry carrying URL, user, authentication flags, request mode,
		// timeout and duplicate detection; the delivery mode, destination, priority, TTL, password
		// and undelivered arguments are null. AUTHENTICATION must exist, and CONFIG_USER defaults
		// to true.
		IAttributeSet das = null;
		String elementType = null;
		String requestMode = null;
		// request mode specific
		Long timeout = null;
		String url = null;
		String user = null;
		Boolean duplicateDetection = null;
		Boolean httpHeader = null;
		Boolean httpBasic = null;
		Boolean sslCertificate = null;
		Boolean configUser = null;

		HTTPDirectInboundEntry entry = null;
		
		das = element.getAttributes();
		
		IElementIdentity id = element.getIdentity();
		//get the type
		elementType = id.getType();

		//get URL
	    url = (String) das.getAttribute("URL");
		user = (String) das.getAttribute("USER");
		
    	// get authentication parameters
	    IAttributeSet as = (IAttributeSet) das.getAttribute("AUTHENTICATION");
		httpHeader = (Boolean) as.getAttribute("HTTP_HEADER");
    	httpBasic = (Boolean) as.getAttribute("HTTP_BASIC");
    	sslCertificate = (Boolean) as.getAttribute("SSL_CERTIFICATE");
    	configUser = (Boolean) as.getAttribute("CONFIG_USER");
    	if (configUser == null) {
    		configUser = new Boolean(true);
    	}

		//get the request mode for this URL element
		requestMode = null;
		// JMS element types differ from the DIRECT ones. Duplicate detection is read for one-way
		// and reply only, reply mode defaults TIMEOUT to 1, and receive gets no timeout.
		if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY")) {
			requestMode = "Oneway";
			duplicateDetection = (Boolean) das.getAttribute( "DUPLICATE_DETECT" );
		} else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY")) {
			requestMode = "ContentReply";
			duplicateDetection = (Boolean) das.getAttribute( "DUPLICATE_DETECT" );
	    	timeout = (Long) das.getAttribute("TIMEOUT");
	    	if (timeout == null) {
	    		timeout = new Long (1);
	    	}
		} else if (elementType.equals("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE")) {
			requestMode = "Receive";
		}
		
		entry = new HTTPDirectInboundEntry ( url, null, null,
				null, null, null, user, null,
				requestMode, timeout, null, null, duplicateDetection,
				httpHeader, httpBasic, sslCertificate, configUser );
	    
	    //configure for dead letter if needed
	    configureHTTPDirectUndelivered( entry, das );	    

	    // bind to change handler for config change
        s_bindHelper.bindDirectURLConfigChangeHandler( das, entry, handlerName, httpAcceptor );
	    
	    if( m_isLoadingFromDS == false )
	    {
	    	context.logMessage("HttpDirect JMS url entry \"" + url +  "\" is created ", 3);
	    }

	    return entry;
	}// processJMSURLEntry()
	
	
	/**
	 * Get SSL attributes. The attributes in spas have the priority, if they are not in spas gets them from main
	 * if main does not have them - use default values.
	 */
	private static void getSSLAttributes(IAttributeSet spas, Properties sslProps, Properties mainProps)
	{
		String attrVal;
		Boolean bcAuth;
		// Without a per-acceptor set, only broker values are copied. Client authentication and
		// debug always get a String, "false" by default, and no JSSE values are copied in this
		// branch.
		if (spas == null) {
			// no service parameters - get from main props or take default values
			attrVal = (String) mainProps.get("SSL_PROVIDER_CLASS");
			if (attrVal != null) {
				sslProps.put( "SSL_PROVIDER_CLASS", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN");
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN_FORM");
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN_FORM", attrVal );
			}

			attrVal = (String) mainProps.get("SSL_PRIVATE_KEY");
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY", attrVal );
			}

			attrVal = (String) mainProps.get("SSL_PRIVATE_KEY_PASSWORD");
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY_PASSWORD", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CIPHER_SUITES");
			if (attrVal != null) {
				sslProps.put( "SSL_CIPHER_SUITES", attrVal );
			}
			
			attrVal = (String) mainProps.get("SSL_CA_CERTIFICATES_DIR");
			if (attrVal != null) {
				sslProps.put( "SSL_CA_CERTIFICATES_DIR", attrVal );
			}
			
			// get client authentication flag
			attrVal = (String) mainProps.get("SSL_CLIENT_AUTHENTICATION");
			if (attrVal == null)
			{			
				attrVal = "false";
			}
			sslProps.put( "SSL_CLIENT_AUTHENTICATION", attrVal );

			// get ssl debug flag.
			attrVal = (String) mainProps.get("SSL_DEBUG");
			if (attrVal == null)
			{
				attrVal = "false";
			}
			sslProps.setProperty("SSL_DEBUG", attrVal ); 
		}
		else {
			// get SSL attributes

			// get SSL Provider class, take from this service cfg has a priority otherwise from main
			attrVal = (String) spas.getAttribute("SSL_PROVIDER_CLASS");
			// Each value prefers the acceptor's set, then the broker value in the main props, and
			// is skipped if both lack it.
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_PROVIDER_CLASS");
			}
			if (attrVal != null)
			{
				sslProps.put( "SSL_PROVIDER_CLASS", attrVal );
			}

			// get SSL Certificate Chain
			attrVal = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN", attrVal );
			}

			// get SSL Certificate Chain format
			attrVal = (String) spas.getAttribute("SSL_CERTIFICATE_CHAIN_FORM");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_CERTIFICATE_CHAIN_FORM");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_CERTIFICATE_CHAIN_FORM", attrVal );
			}

			// get SSL Private Key
			attrVal = (String) spas.getAttribute("SSL_PRIVATE_KEY");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_PRIVATE_KEY");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY", attrVal );
			}

			// get SSL Private Key password			
			attrVal = (String) spas.getAttribute("SSL_PRIVATE_KEY_PASSWORD");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_PRIVATE_KEY_PASSWORD");
			}
			if (attrVal != null) {
				sslProps.put( "SSL_PRIVATE_KEY_PASSWORD", attrVal );
			}

			// get SSL cipher suites
			attrVal = (String) spas.getAttribute("SSL_CIPHER_SUITES");
			if (attrVal == null) {
				// not in service cfg, then take from measge service cfg
				attrVal = (String) mainProps.get("SSL_CIPHER_SUITES");
			}
            if( attrVal != null)
            {
                sslProps.put( "SSL_CIPHER_SUITES", attrVal );
            }
            
            // get SSL CA certificates dir
            attrVal = (String) spas.getAttribute("SSL_CA_CERTIFICATES_DIR");
            if (attrVal == null) {
                // not in service cfg, then take from measge service cfg
                attrVal = (String) mainProps.get("SSL_CA_CERTIFICATES_DIR");
            }
            
            if (attrVal != null)
            {
                sslProps.put( "SSL_CA_CERTIFICATES_DIR", attrVal );
            }

			// get client authentication flag
			// Note: this property is configured as a String for message service and as Boolean for service ports
			attrVal = null;
			// Client authentication and debug are Booleans in the acceptor set but Strings in the
			// main props, so both are stored as Strings.
			bcAuth = (Boolean) spas.getAttribute("SSL_CLIENT_AUTHENTICATION");
			if (bcAuth != null) {
				// service port has this attribute set, pick up from service port
				attrVal = bcAuth.toString();
			}
			else {
				// not in service port, take from main
				attrVal = (String) mainProps.get("SSL_CLIENT_AUTHENTICATION");
				if (attrVal == null)
				{			
					attrVal = "false";
				}
			}
			sslProps.put( "SSL_CLIENT_AUTHENTICATION", attrVal );
			
			// get ssl debug flag.
			// Note: this property is configured as a String for message service and as Boolean for service ports
			attrVal = null;
			bcAuth = (Boolean) spas.getAttribute("SSL_DEBUG");
			if (bcAuth != null) {
				// service port has this attribute set, pick up from service port
				attrVal = bcAuth.toString();
			}
			else {
				// not in service port, take from main
				attrVal = (String) mainProps.get("SSL_DEBUG");
				if (attrVal == null)
				{			
					attrVal = "false";
				}
			}
			sslProps.setProperty("SSL_DEBUG", attrVal );
			

			// JSSE values come only from the acceptor's own set, with no fallback to the broker's
			// JSSE keys in the main props.
			IAttributeSet attrSet = (IAttributeSet) spas.getAttribute("JSSE_PARAMETERS");
			if( attrSet != null )
			{
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_ALIAS");
				if (attrVal != null)
				{
					sslProps.put("JSSE_KEYSTORE_ALIAS", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_KEY_PASSWORD");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_KEY_PASSWORD", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_LOCATION");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_LOCATION", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_PASSWORD");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_PASSWORD", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYSTORE_TYPE");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYSTORE_TYPE", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTSTORE_LOCATION");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTSTORE_LOCATION", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTSTORE_PASSWORD");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTSTORE_PASSWORD", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTSTORE_TYPE");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTSTORE_TYPE", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_TRUSTMANAGER");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_TRUSTMANAGER", attrVal );
				}
				
				attrVal = (String) attrSet.getAttribute("JSSE_KEYMANAGER");
				if (attrVal != null)
				{			
					sslProps.put("JSSE_KEYMANAGER", attrVal );
				}
			}
			
		}// end else
    }
    /**
     * Static utility method that reads HTTP attributes from a configuration
     * and places the values into a Properties object
     *
     * @param hpas IAttrbuteSet that represents HTTP attributes
     * @param props Properties object that will be populated
     * @param defProps Default property settings
     */
    private static void getHTTPAttributes(IAttributeSet hpas, Properties props, Properties defProps) {

        // Without an attribute set, every HTTP_* value present in defProps is copied, and
        // HTTP_DEBUG always ends up a String, "false" by default.
        if (hpas == null) {
            Integer httpMinThreads = (Integer)defProps.get("HTTP_MIN_THREADS");
            if (httpMinThreads != null)
                props.put("HTTP_MIN_THREADS", httpMinThreads);

            Integer httpMaxThreads = (Integer)defProps.get("HTTP_MAX_THREADS");
            if (httpMaxThreads != null)
                props.put("HTTP_MAX_THREADS", httpMaxThreads);

            Long httpThreadIdleTimeout = (Long)defProps.get("HTTP_THREAD_IDLE_TIMEOUT");
            if (httpThreadIdleTimeout != null)
                props.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);

            Long httpConnectionCleanupInterval = (Long)defProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL");
            if (httpConnectionCleanupInterval != null)
                props.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);

            Long httpClientIdleTimeout = (Long)defProps.get("HTTP_CLIENT_IDLE_TIMEOUT");
            if (httpClientIdleTimeout != null)
                props.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);

            Long httpClientReadTimeout = (Long)defProps.get("HTTP_CLIENT_READ_TIMEOUT");
            if (httpClientReadTimeout != null)
                props.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);

            Long httpBrokerReadTimeout = (Long)defProps.get("HTTP_BROKER_READ_TIMEOUT");
            if (httpBrokerReadTimeout != null)
                props.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);
            
            String httpDebug = (String)defProps.get("HTTP_DEBUG");
            if (httpDebug == null)
                httpDebug = "false";
            props.setProperty("HTTP_DEBUG", httpDebug);

            return;
        }

        // With a set, each value comes from hpas, then from defProps, and is skipped if both lack
        // it. HTTP_DEBUG is a Boolean in hpas but is stored as a String.
        Integer httpMinThreads = (Integer)hpas.getAttribute("HTTP_MIN_THREADS");
        if (httpMinThreads == null) {
            httpMinThreads = (Integer)defProps.get("HTTP_MIN_THREADS");
        }
        if (httpMinThreads != null) {
            props.put("HTTP_MIN_THREADS", httpMinThreads);
        }
        Integer httpMaxThreads = (Integer)hpas.getAttribute("HTTP_MAX_THREADS");
        if (httpMaxThreads == null) {
            httpMaxThreads = (Integer)defProps.get("HTTP_MAX_THREADS");
        }
        if (httpMaxThreads != null) {
            props.put("HTTP_MAX_THREADS", httpMaxThreads);
        }
        Long httpThreadIdleTimeout = (Long)hpas.getAttribute("HTTP_THREAD_IDLE_TIMEOUT");
        if (httpThreadIdleTimeout == null) {
            httpThreadIdleTimeout = (Long)defProps.get("HTTP_THREAD_IDLE_TIMEOUT");
        }
        if (httpThreadIdleTimeout != null) {
            props.put("HTTP_THREAD_IDLE_TIMEOUT", httpThreadIdleTimeout);
        }
        Long httpConnectionCleanupInterval = (Long)hpas.getAttribute("HTTP_CONNECTION_CLEANUP_INTERVAL");
        if (httpConnectionCleanupInterval == null) {
            httpConnectionCleanupInterval = (Long)defProps.get("HTTP_CONNECTION_CLEANUP_INTERVAL");
        }
        if (httpConnectionCleanupInterval != null) {
            props.put("HTTP_CONNECTION_CLEANUP_INTERVAL", httpConnectionCleanupInterval);
        }
        Long httpClientIdleTimeout = (Long)hpas.getAttribute("HTTP_CLIENT_IDLE_TIMEOUT");
        if (httpClientIdleTimeout == null) {
            httpClientIdleTimeout = (Long)defProps.get("HTTP_CLIENT_IDLE_TIMEOUT");
        }
        if (httpClientIdleTimeout != null) {
            props.put("HTTP_CLIENT_IDLE_TIMEOUT", httpClientIdleTimeout);
        }
        Long httpClientReadTimeout = (Long)hpas.getAttribute("HTTP_CLIENT_READ_TIMEOUT");
        if (httpClientReadTimeout == null) {
            httpClientReadTimeout = (Long)defProps.get("HTTP_CLIENT_READ_TIMEOUT");
        }
        if (httpClientReadTimeout != null) {
            props.put("HTTP_CLIENT_READ_TIMEOUT", httpClientReadTimeout);
        }
        Long httpBrokerReadTimeout = (Long)hpas.getAttribute("HTTP_BROKER_READ_TIMEOUT");
        if (httpBrokerReadTimeout == null) {
            httpBrokerReadTimeout = (Long)defProps.get("HTTP_BROKER_READ_TIMEOUT");
        }
        if (httpBrokerReadTimeout != null) {
            props.put("HTTP_BROKER_READ_TIMEOUT", httpBrokerReadTimeout);
        }
        String httpDebug = null;
        Boolean bHttpDebug = (Boolean)hpas.getAttribute("HTTP_DEBUG");
        if (bHttpDebug != null)
            httpDebug = bHttpDebug.toString();
        else {
            httpDebug = (String)defProps.get("HTTP_DEBUG");
            if (httpDebug == null)
                httpDebug = "false";
        }
        props.setProperty("HTTP_DEBUG", httpDebug);

    }

    /**
     * Static method that builds the route list and the HTTP outbound holder
     * from the routing configuration and places them into a properties object
     *
     * @param context IComponentContext for the Broker
     * @param rce IElement that represents the routing configuration
     * @param props Properties object that will be populated
     * @param securityEnabled boolean true if security is enabled for the broker
     */
    private static void getRoutingConfig(IComponentContext context, IElement rce, Properties props, boolean securityEnabled, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) {
        // Nothing is put when the element has no attributes or no ROUTES; ROUTES_VECTOR then stays
        // absent.
        final Vector routes = new Vector();

        final IAttributeSet das = rce.getAttributes();
        if (das == null)
            return;

        final IAttributeSet routesAS = (IAttributeSet)das.getAttribute("ROUTES");
        if (routesAS == null) {
            return;
        }
        attributesHolder.setTopLevelRouteAttributeSet(routesAS);

        //Bind to the configuration service the AddNewRoute handler 
        bindHelper.bindAddNewRouteChangeHandler(routesAS, securityEnabled);
        
        // Under a license that forbids routing, routes are dropped with a warning and no
        // ROUTES_VECTOR, although the add-route handler is already bound. With no routes, the
        // check is skipped.
        BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
    	boolean routesDefined = !routesAS.getAttributes().isEmpty();    	
        if (routesDefined && lm != null && !lm.isRoutingAllowed()) {
            String warning = MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED1"), (Object[])new String[] { lm.getProductName() });
            context.logMessage(warning, 2);
            return;
        }
        
        HTTPDirectOutboundHolder oh = null;
        HTTPDirectOutboundProtocolHolder odph = null;
        HTTPDirectOutboundProtocolHolder osph = null;
        HTTPDirectOutboundProtocolHolder ojph = null;
        HTTPDirectOutboundProtocolHolder owph = null;
        Iterator it = routesAS.getAttributes().values().iterator();
        while (it.hasNext()) {
            Reference ref = (Reference)it.next();
            String routeCID = ref.getElementName();

            IElement routeCE = context.getConfiguration(routeCID, true);
            IAttributeSet rdas = routeCE.getAttributes();
            String elementType = routeCE.getIdentity().getType();
            // Broker-to-broker routes read credentials only with security on, and user names get
            // dots turned into '$' like principal names. Load balancing, sequential access,
            // advertising and static routing default to false; JMSX user ID propagation defaults
            // to true.
            if (elementType.equals("MQ_ROUTE_SONIC")) {
                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = "";
                String userPwd = "";
                if (securityEnabled) {
                    userName = (String)rdas.getAttribute("USER_NAME");
                    if (userName == null)
                        userName = "";
                    if (userName.indexOf(".") != -1) {
                        userName = userName.replace('.', '$');
                    }

                    userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                    if (userPwd == null)
                        userPwd = "";
                }

                String urls = (String)rdas.getAttribute("URLS");
                Integer timeout = (Integer)rdas.getAttribute("IDLE_TIMEOUT");
                Long subExpiration = (Long) rdas.getAttribute("GLOBAL_SUBSCRIPTION_EXPIRATION");
                String routingAcceptor = (String) rdas.getAttribute("ROUTING_ACCEPTOR");
                Boolean loadBalancing = (Boolean) rdas.getAttribute("LOAD_BALANCING");
                if (loadBalancing == null) 
                    loadBalancing = new Boolean(false);
                Boolean sequentialAccess = (Boolean) rdas.getAttribute("SEQUENTIAL");
                if (sequentialAccess == null) 
                    sequentialAccess = new Boolean(false);
                Boolean advertiseRoutes = (Boolean) rdas.getAttribute("ADVERTISE");
                if (advertiseRoutes == null) 
                    advertiseRoutes = new Boolean(false);
                Boolean staticRouting = (Boolean) rdas.getAttribute("STATIC_ROUTING");
                if (staticRouting == null) 
                    staticRouting = new Boolean(false);

                Boolean propagateJMSXUserID = (Boolean)rdas.getAttribute("PROPAGATE_JMSXUSERID");
                if(propagateJMSXUserID == null)
                {
                    propagateJMSXUserID = Boolean.TRUE;	//always propagate JMSXUserID to remote broker by default
                }
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(urls);
                r.setUserName(userName);
                r.setPassword(userPwd);

                if (subExpiration != null)
                    r.setGlobalSubscriptionExpiration(subExpiration.longValue());
                if (timeout != null)
                    r.setTimeout(timeout.intValue());
                if (loadBalancing != null)
                    r.setLoadBalance(loadBalancing.booleanValue());
                if (sequentialAccess != null)
                    r.setSequentialLoadBalancing(sequentialAccess.booleanValue());
                if (advertiseRoutes != null)
                    r.setForwardRoutings(advertiseRoutes.booleanValue());
                if (staticRouting != null) {
                    r.setStaticRouting(staticRouting.booleanValue());
                }
                if (routingAcceptor != null)
                    r.setRoutingAcceptor(routingAcceptor);
                
                r.setPropagateJMSXUserID(propagateJMSXUserID.booleanValue());
                
                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                // A proxy is attached only when the proxy config built from the route has a
                // non-blank host.
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                routes.addElement(r);

                //Bind this route to the configuration service as a change handler
                
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT")) {
                //outbound DRA direct connections
                if (oh == null)
                    oh = new HTTPDirectOutboundHolder();
                
                //get the direct socket factory and connection handler classes for DIRECT
                if (odph == null) {
                    // One protocol holder exists per route type. It is created from the first
                    // route of that type, whose DIRECT_TYPE and DIRECT_FACTORY then apply to every
                    // later route of the type.
                    odph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String directFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    odph.setOutboundProps(directType, directFactory);
                }
                
                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = (String)rdas.getAttribute("USER_NAME");
                if (userName == null) userName = "";
                String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null) userPwd = "";
                String url = (String)rdas.getAttribute("URL");
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
                
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_DIRECT);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(url);
                r.setUserName(userName);
                r.setPassword(userPwd);
                // GROUP_BY_URL defaults to true for every HTTP direct route type, and credentials
                // are read whether or not security is on.
                if (groupByUrl != null)
                    r.setGroupByUrl(groupByUrl.booleanValue());
                else
                    r.setGroupByUrl(true);

                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                routes.addElement(r);

                //create the HTTP outbound entry
                
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "DIRECT");
                // Each route also gets an outbound entry in its type's holder, built by
                // createHttpDirectOutbouondEntry from the node name and protocol.
                odph.addHTTPDirectOutboundEntry(entry);
                
                //Bind this route to the configuration service as a ChangeHandler 
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT_SOAP")) {
                //outbound DRA SOAP connections       	
                if (oh == null)
                    oh = new HTTPDirectOutboundHolder();
                
                //get the soap socket factory and connection handler classes for SOAP
                if (osph == null) {
                    osph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String soapFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    osph.setOutboundProps(directType, soapFactory);
                }
                
                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String userName = (String)rdas.getAttribute("USER_NAME");
                if (userName == null) userName = "";
                String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null) userPwd = "";
                String url = (String)rdas.getAttribute("URL");
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
                
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_SOAP);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(url);
                r.setUserName(userName);
                r.setPassword(userPwd);
                if (groupByUrl != null)
                    r.setGroupByUrl(groupByUrl.booleanValue());
                else
                    r.setGroupByUrl(true);

                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                routes.addElement(r);

                //create the HTTP outbound entry
                
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "SOAP");
                osph.addHTTPDirectOutboundEntry(entry);
                
                //Bind the changeable attributes to the configuration service as routes/outbounds change handler
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT_WS")) {
                //outbound WS-DRA connections
                if (oh == null)
                    oh = new HTTPDirectOutboundHolder();
                
                //get the WS socket factory and connection handler classes for WS
                if (owph == null) {
                    owph = new HTTPDirectOutboundProtocolHolder();
                    String directType = (String)rdas.getAttribute("DIRECT_TYPE");
                    String wsFactory = (String)rdas.getAttribute("DIRECT_FACTORY");
                    owph.setOutboundProps(directType, wsFactory);
                }

                String nodeName = (String)rdas.getAttribute("NODE_NAME");
                String brokerName = (String)rdas.getAttribute("BROKER");
                String routingAcceptor = (String)rdas.getAttribute("ROUTING_ACCEPTOR");
                String userName = (String)rdas.getAttribute("USER_NAME");
                if (userName == null) userName = "";
                String userPwd = (String)rdas.getAttribute("USER_PASSWORD");
                if (userPwd == null) userPwd = "";
                String url = (String)rdas.getAttribute("URL");
                Boolean groupByUrl = (Boolean)rdas.getAttribute("GROUP_BY_URL");
                
                RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName, RoutingConnectionInfo.ROUTE_TYPE_WS);
                r.setOutboundBrokerName(brokerName);
                r.setConnectionURLs(url);
                r.setUserName(userName);
                r.setPassword(userPwd);
                if (routingAcceptor != null)
                	r.setRoutingAcceptor(routingAcceptor);
                if (groupByUrl != null)
                    r.setGroupByUrl(groupByUrl.booleanValue());
                else
                    r.setGroupByUrl(true);

                IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
                if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
                    r.setProxyConfig(pConfig);

                // WS routes may name the destination certificate's expected issuer and serial, a
                // username token and an X.509 token; a token name without a non-empty password is
                // logged and left unset.
                IAttributeSet wss = (IAttributeSet)rdas.getAttribute("WSS_PARAMETERS");
                IAttributeSet credentials = null;
                if(wss != null){
                	credentials = (IAttributeSet)wss.getAttribute("CREDENTIALS");                
                	
                	// expected issuer name and serial number of the destination certificate
                	String issuerName = (String) wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NAME");
                	if(issuerName != null) {
                		r.setDestinationX509IssuerName(issuerName);
                	}
                	
                	String serialNumber = (String) wss.getAttribute("DESTINATION_CERTIFICATE_ISSUER_NUMBER");
                	if(serialNumber != null) {
                		r.setDestinationX509SerialNumber(serialNumber);
                	}                		
                }

                if(credentials != null){
	                String utName = (String)credentials.getAttribute("USERNAMETOKEN_USERNAME");
	                if(utName != null && utName.length() > 0){
	                	String utPwd = (String)credentials.getAttribute("USERNAMETOKEN_PASSWORD");
	                	if(utPwd != null && utPwd.length() != 0){
		                	r.setUsernameTokenName(utName);
		                	r.setUsernameTokenPassword(utPwd.toCharArray());
	                	}else{
				    		BrokerComponent.getComponentContext().
			                logMessage("Password of Username token for the routing node " + r.getRoutingNodeName()+ " cannot be null or empty string.",2);
	                	}
	                }
	                
	                //X.509 token 
	                
	                String x509Alias = (String)credentials.getAttribute("X509TOKEN_ALIAS");
	                if(x509Alias != null && x509Alias.length() > 0){
	                	String x509Pwd = (String)credentials.getAttribute("X509TOKEN_PASSWORD");
	                	if(x509Pwd != null && x509Pwd.length() != 0){
	                		r.setX509Alias(x509Alias);
	                		r.setX509Password(x509Pwd.toCharArray());
	                	}else{
				    		BrokerComponent.getComponentContext().
			                logMessage("Private key password of X.509 token for the routing node " + r.getRoutingNodeName()+ " cannot be null or empty string.",2);
	                	}
	                }
                }
                
                IAttributeSet rmas = (IAttributeSet)rdas.getAttribute("WSRM_PARAMETERS");
                // The WS-RM idle timeout and sequence expiration are optional.
                if (rmas != null) {
                	Integer idleTimeout = (Integer)rmas.getAttribute("IDLE_TIMEOUT");
                	Integer sequenceExpiration = (Integer)rmas.getAttribute("SEQUENCE_EXPIRATION");
                	if (idleTimeout != null)
                    	r.setRmIdleTimeout(idleTimeout.intValue());
                	if (sequenceExpiration != null)
                    	r.setRmSequenceExpiration(sequenceExpiration.intValue());
                }
                
                routes.addElement(r);

                //create the HTTP outbound entry
                
                HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "WS");
                owph.addHTTPDirectOutboundEntry(entry);
                
                //Bind to the configuration service as a config change handler
                bindHelper.bindRouteConfigChangeHandler(r, rdas);
             }
             else if (elementType.equals("MQ_ROUTE_DIRECT_JMS")) {
            	// outbound DRA JMS connections
            	if (oh == null)
            		oh = new HTTPDirectOutboundHolder();

            	// get the jms socket factory and connection handler classes
            	// for JMS
            	if (ojph == null) {
            		ojph = new HTTPDirectOutboundProtocolHolder();
            		String directType = (String) rdas.getAttribute("DIRECT_TYPE");
            		String jmsFactory = (String) rdas.getAttribute("DIRECT_FACTORY");
            		ojph.setOutboundProps(directType, jmsFactory);
            	}

            	String nodeName = (String) rdas.getAttribute("NODE_NAME");
            	String brokerName = (String) rdas.getAttribute("BROKER");
            	String userName = (String) rdas.getAttribute("USER_NAME");
            	if (userName == null)
            		userName = "";
            	String userPwd = (String) rdas.getAttribute("USER_PASSWORD");
            	if (userPwd == null)
            		userPwd = "";
            	String url = (String) rdas.getAttribute("URL");
            	Boolean groupByUrl = (Boolean) rdas.getAttribute("GROUP_BY_URL");

            	RoutingConnectionInfo r = new RoutingConnectionInfo(nodeName,
            			RoutingConnectionInfo.ROUTE_TYPE_JMS);
            	r.setOutboundBrokerName(brokerName);
            	r.setConnectionURLs(url);
            	r.setUserName(userName);
            	r.setPassword(userPwd);
            	if (groupByUrl != null)
            		r.setGroupByUrl(groupByUrl.booleanValue());
            	else
            		r.setGroupByUrl(true);

            	IHttpProxyConfig pConfig = new HttpProxyConfig(rdas);
            	if (pConfig != null && pConfig.getHost() != null && pConfig.getHost().trim().length() > 0)
            		r.setProxyConfig(pConfig);

            	routes.addElement(r);

            	// create the HTTP outbound entry

            	HTTPDirectOutboundEntry entry = createHttpDirectOutbouondEntry(rdas, nodeName, "JMS");
            	ojph.addHTTPDirectOutboundEntry(entry);
            	// Bind to the configuration service as a config change handler
            	bindHelper.bindRouteConfigChangeHandler(r, rdas);
            }
        }
                                
        // ROUTES_VECTOR holds routes of every type in iteration order. HTTP_OUTBOUND_HOLDER is put
        // only when at least one HTTP direct route exists, with one protocol holder per type
        // present.
        props.put("ROUTES_VECTOR", routes);
                
        if (oh != null) {
        	if (odph != null)
        		oh.addHTTPDirectOutboundProtocolHolder(odph);
            if (osph != null)
                oh.addHTTPDirectOutboundProtocolHolder(osph);
            if (owph != null)
            	oh.addHTTPDirectOutboundProtocolHolder(owph);
            if (ojph != null)
            	oh.addHTTPDirectOutboundProtocolHolder(ojph);
            props.put("HTTP_OUTBOUND_HOLDER", oh);
        }
    }

    /**
     * Used for getting the direct outbound entry for a given protocol
     */
    static HTTPDirectOutboundEntry createHttpDirectOutbouondEntry(IAttributeSet rdas, String nodeName, String protocol)
    {
        // JMS routes never use content reply. Reply mode reads the reply user, rewriting dots to
        // '$', and defaults the timeout to 60 and retries to 0. Every mode defaults the one-way
        // timeout to 30, retries to 0 and the retry interval to 3. Content mappings come from
        // getDirectContentMapInfo and may be null.
        Boolean contentReply = (Boolean)rdas.getAttribute("CONTENT_REPLY");
        //JMS destination does not support content reply
        
        if(protocol.equals("JMS"))
        {
            contentReply = new Boolean(false);
        }
        
        if (contentReply == null)
            contentReply = new Boolean(false);
            
        String contentreplyUserName = null;
        Integer contentreplyTimeout = null;
        Integer contentreplyRetryCount = null;
        String requestMode = null;
        
        if(contentReply)
        {
            requestMode = "ContentReply";
            contentreplyUserName = (String)rdas.getAttribute("CONTENT_REPLY_USER_NAME");
            
            if(contentreplyUserName != null && contentreplyUserName.indexOf(".") != -1)
            	contentreplyUserName = contentreplyUserName.replace('.','$');
            	
            contentreplyTimeout = (Integer)rdas.getAttribute("CONTENT_REPLY_TIMEOUT");
            if(contentreplyTimeout == null)
            	contentreplyTimeout = new Integer(60);
            contentreplyRetryCount = (Integer)rdas.getAttribute("CONTENT_REPLY_RETRY_COUNT");
            if(contentreplyRetryCount == null)
            	contentreplyRetryCount = new Integer(0);
        }
        else
        {
            requestMode = "Oneway";
        }
        
        Integer onewayTimeout = (Integer)rdas.getAttribute("ONEWAY_TIMEOUT");
        if(onewayTimeout == null)
        	onewayTimeout = new Integer(30);
        Integer onewayRetryCount = (Integer)rdas.getAttribute("ONEWAY_RETRY_COUNT");
        if(onewayRetryCount == null)
        	onewayRetryCount = new Integer(0);
        Integer retryInterval = (Integer)rdas.getAttribute("RETRY_INTERVAL");
        if(retryInterval == null)
        	retryInterval = new Integer(3);

        // also get the Map
        IAttributeSet rdcas = (IAttributeSet)rdas.getAttribute("DIRECT_CONTENT_MAP");
        Hashtable contentMaps = null;
        if(rdcas != null)
            contentMaps = getDirectContentMapInfo(rdcas);

        return new HTTPDirectOutboundEntry(nodeName, protocol, requestMode, onewayTimeout, onewayRetryCount, retryInterval,
				contentreplyUserName, contentreplyTimeout, contentreplyRetryCount, contentMaps);
    }

    /**
     * Describes a broker and its backup, if any, for cluster peers: each side's PeerInfoHolder
     * plus its interbroker URL list. The backup element is fetched without change updates.
     * getPeerInfoHolder returns a holder or throws, so the result is non-null whenever no
     * exception occurs.
     */
    public static FTPairPeerInfoHolder getFTPairPeerInfoHolder(IComponentContext context, String bname, IElement primarybce)
    {
        FTPairPeerInfoHolder result = null;
        PeerInfoHolder primaryPeerInfo = null;
        PeerInfoHolder backupPeerInfo = null;

        primaryPeerInfo = getPeerInfoHolder(context, primarybce, bname, true);
        IAttributeSet primarybuas = primarybce.getAttributes();
        IAttributeSet primarycers = (IAttributeSet) primarybuas.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference backupref = (Reference) primarycers.getAttribute("BACKUP_CONFIG_ELEMENT_REF");
        if(backupref != null)
        {
            String backupCID = backupref.getElementName();
            boolean needsUpdates = false;
            IElement backupbce = context.getConfiguration(backupCID, needsUpdates);
            backupPeerInfo = getPeerInfoHolder(context, backupbce, bname, false);
        }
        if (primaryPeerInfo != null || backupPeerInfo != null)
            result =
                new FTPairPeerInfoHolder(
                    primaryPeerInfo,
                    backupPeerInfo,
                    (primaryPeerInfo != null ? primaryPeerInfo.getIBAcceptorUrls() : null),
                    (backupPeerInfo != null ? backupPeerInfo.getIBAcceptorUrls() : null));
        return result;
    }

    /**
     * Summarises one broker's endpoints: primary acceptor URL, load-balancing flag and weight,
     * interbroker URLs, and the acceptor URL and protocol tables from getPeerAcceptorInfo. The
     * interbroker acceptor falls back to the primary, and both URLs lose the bind-to-host suffix.
     * Load balancing defaults on; a missing weight is 1 with load balancing on and 0 with it off.
     */
    private static PeerInfoHolder getPeerInfoHolder(
        IComponentContext context,
        IElement bce,
        String bname,
        boolean isPrimary)
    {
        IAttributeSet buas = bce.getAttributes();
        IAttributeSet cers = (IAttributeSet) buas.getAttribute("CONFIG_ELEMENT_REFERENCES");
        Reference aref = (Reference) cers.getAttribute("ACCEPTOR_CONFIG_ELEMENT_REF");
        String aCID = aref.getElementName();
        boolean needsUpdate = true;
        IElement ace = context.getConfiguration(aCID, needsUpdate);
        IAttributeSet adas = ace.getAttributes();
        IAttributeSet daas = (IAttributeSet) adas.getAttribute("DEFAULT_ACCEPTORS");
        Reference interbrokerAcceptorRef =
            (Reference) daas.getAttribute("INTERBROKER_ACCEPTOR_REF");
        if (interbrokerAcceptorRef == null)
        {
            interbrokerAcceptorRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        }
        String iaCID = interbrokerAcceptorRef.getElementName();
        IElement iaCE = context.getConfiguration(iaCID, true);
        IAttributeSet iadas = iaCE.getAttributes();
        String iaURL = (String) iadas.getAttribute("ACCEPTOR_URL");
        String iaName = (String) iadas.getAttribute("ACCEPTOR_NAME");
        // Strip away the bind-to-specified-host suffix (if present) of the acceptor URL
		if (iaURL.endsWith(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
			iaURL = iaURL.substring(0, iaURL.lastIndexOf(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));
        IAttributeSet bcas = (IAttributeSet) buas.getAttribute("BROKER_CLUSTER_PARAMETERS");
        Boolean pLB = (Boolean) bcas.getAttribute("ENABLE_LOAD_BALANCING");
        if(pLB == null)
        	pLB = new Boolean(true);
        Integer pWeight = (Integer) bcas.getAttribute("LOAD_BALANCING_WEIGHT");
        if(pWeight == null)
        {
        	if(pLB.booleanValue())
        		pWeight = new Integer(1);
        	else
        		pWeight = new Integer(0);
        }

        // The primary acceptor URL is read separately, even when the same acceptor is also the
        // interbroker one.
        Reference pbaRef = (Reference) daas.getAttribute("PRIMARY_ACCEPTOR_REF");
        String pbaCID = pbaRef.getElementName();
        IElement pbaCE = context.getConfiguration(pbaCID, true);
        IAttributeSet pbadas = pbaCE.getAttributes();
        String primaryAcceptorURL = (String) pbadas.getAttribute("ACCEPTOR_URL");
        
        // Strip away the bind-to-specified-host suffix (if present) of the acceptor URL
        if (primaryAcceptorURL.endsWith(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY))
            primaryAcceptorURL = primaryAcceptorURL.substring(0, primaryAcceptorURL.lastIndexOf(Acceptor.BIND_TO_SPECIFIED_IP_OR_HOST_ONLY));

        String peerDefaultRoutingURL = (String) daas.getAttribute("DEFAULT_ROUTING_URL");
        Hashtable peerURLTable = new Hashtable();
        Hashtable peerProtocolsTable = new Hashtable();
        getPeerAcceptorInfo(context, ace, peerDefaultRoutingURL, peerURLTable, bname, isPrimary, peerProtocolsTable);
        ArrayList ibAcceptorUrls = new ArrayList();
        ibAcceptorUrls.add(iaURL);
        Vector v = (Vector) peerURLTable.get(iaName);
        if (v != null)
        {
            for (int i = 0; i < v.size(); i++)
            {
                String url = (String) v.elementAt(i);
                if (!url.equals(iaURL))
                    ibAcceptorUrls.add(url);
            }
        }
        return new PeerInfoHolder(bname, primaryAcceptorURL, pLB, pWeight, ibAcceptorUrls, peerURLTable, peerProtocolsTable );
    }
    
    /** Utility method to populate the BrokerCertificateStore with certificates. Looks up the certificate store element reference in the given attributes.
     * 
     * @param configElementRefs A list of attributes to search for the certificate store element reference. If the reference is not found, nothing is loaded.
     * @param mainProps Destination Properties class to which the certificate store is added. 
     * @throws CertificateException
     * @throws KeyStoreException
     */
    private static void loadCertificateStore(IAttributeSet configElementRefs, Properties mainProps) throws CertificateException, KeyStoreException
    {
    	// Does nothing without a certificate store reference, and only logs when the element or
    	// its CERTIFICATES set cannot be read. Otherwise the singleton store goes into props, and
    	// its change handler is bound before any certificate is read.
    	AttributeName name = new AttributeName("CERTIFICATE_STORE_ELEMENT_REF");
    	Reference ref = (Reference)configElementRefs.getAttribute(name);
    	if(ref == null)
    		return;
    	
		String cCID = ref.getElementName();
		IElement certStore = BrokerComponent.getComponentContext().getConfiguration(cCID, true);
		if(certStore == null)
		{
			BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store element from DS.", 2);
		}
		else
		{
			name = new AttributeName("CERTIFICATES");
			IAttributeSet certificates = (IAttributeSet)certStore.getAttribute(name);
			if(certificates == null)
			{
				BrokerComponent.getComponentContext().logMessage("Unable to retrieve the certificate store attributes from DS.", 2);
			}
			else
			{
        		// get an instance of the certificate store, put into main properties for the broker
        		BrokerCertificateStore store = BrokerCertificateStore.getInstance();
        		mainProps.put("CERTIFICATE_STORE_ELEMENT_REF", store);        		
   				BrokerComponent.getComponentContext().logMessage("Loading broker certificate store", 3);
   				
   				// setup dynamic updates for this store
   				s_bindHelper.bindCertStoreChangeHandler(certificates, store);
            	
            	// create a new certificate, add to store
            	int size = certificates.getAttributes().size();
            	HashMap x509certs=null;
            	// Each value is a certificate URL. Blank ones are skipped, a load failure is
            	// logged and skipped, non-X.509 results are dropped, and kept certificates are
            	// keyed by URL. With no certificates, x509certs stays null and is passed to init;
            	// a missing X.509 factory returns before init.
            	if(size > 0)
            	{
            		x509certs = new HashMap(size);            	
                	Iterator iter = certificates.getAttributes().values().iterator();
                	CertificateFactory certFactory = null;
                	try
                	{
                		certFactory = CertificateFactory.getInstance("X.509");
                	}
                	catch(CertificateException ex)
                	{
               			BrokerComponent.getComponentContext().logMessage("Unable to populate broker certificate store : " + ex.getMessage(), 2);
                		return;
                	}
                	while(iter.hasNext())
                	{
                		String certURL = (String)iter.next();
                		try
                		{
                			if(certURL == null || certURL.trim().length() == 0)
                				continue;
                			URL url = new URL(certURL);
                			URLConnection connection = url.openConnection();                			
                			InputStream is = connection.getInputStream();
                			Object o1 = certFactory.generateCertificate(is);
                			if(o1 instanceof X509Certificate)
                			{
                				X509Certificate cert = (X509Certificate)o1;
                				x509certs.put(certURL, cert);
                			}
                		}
                		catch(Exception ex)
                		{
               				BrokerComponent.getComponentContext().logMessage("Unable to load certificate from " + certURL + " : " + ex.getMessage(), 2);                			
                		}
                	}
            	}
        		store.init(x509certs);
			}
		}
    }

    
	/**
	 * Utility method to populate the BrokerTrustStore, BrokerKeyStore, and BrokerCredentials
	 * with the information from the WS-Security configuration attributes.
	 * @param wsas the WS Security Attribute Set to process, containing the WSSecurity element configuration.
	 * @param mainProps destination Properties to which the key stores and credentials are added.
	 * @throws CertificateException
	 */
	private static void getWSSecurityAttributes(
		IAttributeSet wsas,
		Properties mainProps)
		throws CertificateException
	{
			// public key store
			BrokerKeyStore keyStore = null;
			
			// Key and trust stores are JKS instances bound for changes whether or not they load.
			// Each goes into props only after a successful load from its location; load failures
			// are logged, and a store with no location is bound but not loaded.
			IAttributeSet ksas =
				(IAttributeSet) wsas.getAttribute("BROKER_KEYSTORE");
                        if(ksas != null)
			{
			    keyStore = BrokerKeyStore.getInstance("JKS");
			    s_bindHelper.bindBrokerKeyStoreChangeHandler(ksas, keyStore);
				String keyStoreFormat =
					(String) ksas.getAttribute("KEYSTORE_FORMAT");
				String keyStoreURL =
					(String) ksas.getAttribute("KEYSTORE_LOCATION");
				String keyStorePassword =
					(String) ksas.getAttribute("KEYSTORE_PASSWORD");
				
				// if there's a URL specified, initialize the key store now.
				if(keyStoreURL != null)
				{
                    BrokerComponent.getComponentContext().logMessage("Loading broker key store", 3);
					try
					{
						// A null password is passed as null, not as an empty array.
						keyStore.load(keyStoreURL, (keyStorePassword==null?null:keyStorePassword.toCharArray()));
						mainProps.put("BROKER_KEYSTORE", keyStore);
					}
					catch(Exception ex)
					{
						BrokerComponent.getComponentContext().logMessage("Unable to load broker key store \"" + keyStoreURL + "\"; reason: " + ex.getMessage(), 2);
					}
				}
			}
						
			// trust store
			BrokerTrustStore trustStore = null;
			IAttributeSet tsas =
				(IAttributeSet) wsas.getAttribute("BROKER_TRUSTSTORE");
                        if(tsas != null)
			{
			    trustStore = BrokerTrustStore.getInstance("JKS");
			    s_bindHelper.bindBrokerTrustStoreChangeHandler(tsas, trustStore);
				String trustStoreFormat =
					(String) tsas.getAttribute("KEYSTORE_FORMAT");
				String trustStoreURL =
					(String) tsas.getAttribute("KEYSTORE_LOCATION");
				String trustStorePassword =
                    (String) tsas.getAttribute("KEYSTORE_PASSWORD");
					
				if(trustStoreURL != null)
				{
                    BrokerComponent.getComponentContext().logMessage("Loading broker trust store", 3);
					try
					{
						trustStore.load(trustStoreURL, (trustStorePassword==null?null:trustStorePassword.toCharArray()));
						
                        mainProps.put("BROKER_TRUSTSTORE", trustStore);
                        
					}
					catch(Exception ex)
					{						
                        BrokerComponent.getComponentContext().logMessage("Unable to load broker trust store \"" + trustStoreURL + "\"; reason: " + ex.getMessage(), 2);
					}
				}
			}
            
			// broker credentials element
			IAttributeSet bcas = (IAttributeSet)wsas.getAttribute("BROKER_CREDENTIALS");            	
            // Credentials are bound with keyStore, which is null when there is no key store set. A
            // username token needs a non-empty password. An X.509 token needs a non-blank password
            // and a loaded BROKER_KEYSTORE, and its keys are put only after setDefaultCertificate
            // succeeds.
            if(bcas != null)
			{
			    s_bindHelper.bindBrokerCredentialsChangeHandler(bcas, keyStore);
				String utName = (String)bcas.getAttribute("USERNAMETOKEN_USERNAME");            	
				if(utName != null && utName.length() > 0)
				{                          
					// check that the password contains a valid string
					String utPwd  = (String)bcas.getAttribute("USERNAMETOKEN_PASSWORD");            	
					if(utPwd == null || utPwd.length()==0)
					{
                        BrokerComponent.getComponentContext().logMessage("Password for the broker Username token cannot be null or empty string.", 2);
					}
					else
					{
						mainProps.put("USERNAMETOKEN_USERNAME", utName);
						mainProps.put("USERNAMETOKEN_PASSWORD", utPwd);
					}
				}
				
				String x509Alias = (String) bcas.getAttribute("X509TOKEN_ALIAS");
			    if (x509Alias != null &&  x509Alias.trim().length() > 0)
			    {
			        // check to see that the X509Token password is valid string
			        String x509Pwd = (String)bcas.getAttribute("X509TOKEN_PASSWORD");
			        if (x509Pwd == null || x509Pwd.trim().length() == 0)
			        {
                        BrokerComponent.getComponentContext().logMessage("Private key password for the broker X.509 token cannot be null or empty string.", 2);
			        }
			        else
			        {
                        // Get the broker key store and set the alias and password within the store
                        BrokerKeyStore ks = (BrokerKeyStore)mainProps.get("BROKER_KEYSTORE");
			            // Depends on the key store section above having put BROKER_KEYSTORE;
			            // without it, the X.509 token is not set and nothing is logged.
			            if(ks != null)
			            {
				            try
			                {
	                            ks.setDefaultCertificate(x509Alias, x509Pwd);
	                            
			                    mainProps.put("X509TOKEN_ALIAS", x509Alias);
			                    mainProps.put("X509TOKEN_PASSWORD", x509Pwd);
			                }
				            catch(KeyStoreException ex)
				            {
	                            BrokerComponent.getComponentContext().logMessage(ex.getMessage(), 2); 
			                }
			            }
			        }
			    }
			}                        
            
			// Optional flag, put only when configured.
			Boolean dsigPrefixList = (Boolean)wsas.getAttribute("WS_SIGNATURE_PREFIXLIST_REQUIRED");
			if(dsigPrefixList != null)
				mainProps.put("WS_SIGNATURE_PREFIXLIST_REQUIRED", dsigPrefixList);
		}
              
	/**
	 * Utility method to populate the broker props with the information from the
	 * WS Reliable Messaging configuration attributes.
	 * @param wras the WS Reliable Messaging Attribute Set to process, containing the WS-RM element configuration.
	 * @param mainProps destination Properties to which the WSRM properties are added.
	 */
    private static void getWSRMAttributes(IAttributeSet wras, Properties mainProps)
	{
		// get the number of initial sequencecontrol receiver threads
		Integer sequenceControlThreads = (Integer)wras.getAttribute("SEQUENCE_CONTROL_THREADS");
		// Put only when configured; no default is applied.
		if(sequenceControlThreads != null)
			mainProps.put("SEQUENCE_CONTROL_THREADS", sequenceControlThreads);
	}

} //-- class ConfigPropertiesPopulator
