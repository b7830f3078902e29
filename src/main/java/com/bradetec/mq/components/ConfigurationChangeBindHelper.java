package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.ft.ReplicationChannel;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.zclient.ProgressPasswordUser;

/**
 * Binds the broker's configuration change handlers to the attribute sets of its configuration, so
 * that a change made through the management framework reaches the running broker. Each bind method
 * builds its handler with the AttributeChangeHandlerFactory and registers it, under the broker's
 * component context, either on a whole attribute set (the handler then gets the set's delta) or on
 * one attribute of it (the handler gets the attribute's new value).
 */
public class ConfigurationChangeBindHelper
{
    private final IComponentContext m_context;
    private final AttributesHolder m_attributesHolder;
    private final AttributeChangeHandlerFactory m_factory;

    /** broker name -> [attribute set, delegator] of the bound broker acceptor delegators */
    private final Map m_acceptorDelegators = new HashMap();

    public ConfigurationChangeBindHelper(IComponentContext context, AttributesHolder attributesHolder)
    {
        m_context = context;
        m_attributesHolder = attributesHolder;
        AttributeChangeHandlerFactory factory = AttributeChangeHandlerFactory.getAttributeChangeHandlerFactory();
        // Uses the shared factory when one exists; otherwise this helper gets a new one of its
        // own.
        m_factory = factory != null ? factory : new AttributeChangeHandlerFactory("broker");
    }

    private void bind(IAttributeSet as, IAttributeChangeHandler handler)
    {
        // A missing attribute set is skipped without error, so callers need not test for optional
        // sets.
        if (as != null)
            as.registerAttributeChangeHandler(m_context, handler);
    }

    private void bind(IAttributeSet as, String attributeName, IAttributeChangeHandler handler)
    {
        if (as != null)
            as.registerAttributeChangeHandler(m_context, attributeName, handler);
    }

    // broker element and acceptors

    public synchronized void bindBrokerAcceptorChangeDelegator(String brokerName, IElement brokerElement)
    {
        // The old delegator is removed first, so rebinding a broker name never leaves two
        // delegators on its sets.
        unbindBrokerAcceptorChangeDelegator(brokerName);
        BrokerAcceptorChangeDelegator delegator =
            m_factory.createBrokerAcceptorChangeDelegator(m_context, brokerElement, brokerName);
        IAttributeSet as = brokerElement.getAttributes();
        bind(as, delegator);
        m_acceptorDelegators.put(brokerName, new Object[] { as, delegator });
    }

    public synchronized void unbindBrokerAcceptorChangeDelegator(String brokerName)
    {
        // Removed from the map first; an unknown name does nothing.
        Object[] bound = (Object[])m_acceptorDelegators.remove(brokerName);
        // The delegator is prepared before its handler is unregistered, under the same context it
        // was registered with.
        if (bound != null)
        {
            ((BrokerAcceptorChangeDelegator)bound[1]).prepareToUnbind();
            ((IAttributeSet)bound[0]).unregisterAttributeChangeHandler(m_context);
        }
    }

    /** Unbinds the delegators of every broker but this one (the cluster peers). */
    public synchronized void unbindNonLocalBrokerAcceptorChangeDelegators()
    {
        BrokerComponent component = BrokerComponent.getBrokerComponent();
        String local = component == null ? null : component.getBrokerName();
        // Iterates over a copy because unbinding removes entries from the map. The nested
        // synchronized call reuses the lock already held.
        Iterator it = new HashMap(m_acceptorDelegators).keySet().iterator();
        while (it.hasNext())
        {
            String name = (String)it.next();
            // With no component or no broker name, local is null and every delegator is unbound.
            if (!name.equals(local))
                unbindBrokerAcceptorChangeDelegator(name);
        }
    }

    public void bindProductInfoChangeHandler(IAttributeSet as, Properties props)
    {
        bind(as, new ProductInfoChangeHandler(props));
    }

    public void bindSecurityParametersChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createACLCheckAtRestoreChangeHandler());
    }

    public void bindLGConfigChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createLGConfigChangeHandler());
    }

    public void bindPubSubConfigChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createPubSubConfigChangeHandler());
    }

    public void bindConnectionTuningConfigChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createConnectionTuningConfigChangeHandler());
    }

    public void bindRoutingParametersChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createRoutingParametersChangeHandler());
    }

    // cluster and replication

    public void bindClusterChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createClusterChangeHandler());
    }

    public void bindClusterPeerUpdateChangeHandler(String clusterName, IAttributeSet peers, HashMap brokerNameMap)
    {
        bind(peers, m_factory.createClusterPeerUpdateChangeHandler(this, clusterName, brokerNameMap));
    }

    public void bindReplicationChannelChangeHandler(ReplicationChannel channel, IAttributeSet as)
    {
        bind(as, m_factory.createReplicationChannelChangeHandler(channel));
    }

    public void bindAddNewReplicationChannelChangeHandler(IAttributeSet connections)
    {
        bind(connections, m_factory.createAddNewReplicationChannelChangeHandler(this));
    }

    // queues

    public void bindAddNewQueueChangeHandler(IAttributeSet queues)
    {
        // The add-new handlers, and the cluster peer one, are given this helper. The other
        // handlers get only the objects they update.
        bind(queues, m_factory.createAddNewQueueChangeHandler(m_attributesHolder, this));
    }

    public void bindQueueConfigChangeHandler(String queueName, IAttributeSet as)
    {
        bind(as, m_factory.createQueueConfigChangeHandler(queueName, m_attributesHolder));
    }

    // users, groups, ACLs and QoP

    public void bindUserPasswordChangeHandler(ProgressPasswordUser user, IAttributeSet as)
    {
        // Listens to the PASSWORD attribute only, so the handler gets the new value rather than
        // the set's delta.
        bind(as, "PASSWORD", m_factory.createUserPasswordChangeHandler(user, m_attributesHolder));
    }

    public void bindRemoveUserChangeHandler(String userName, IAttributeSet as)
    {
        bind(as, m_factory.createRemoveUserChangeHandler(userName));
    }

    public void bindRemoveGroupChangeHandler(String groupName, IAttributeSet as)
    {
        bind(as, m_factory.createRemoveGroupChangeHandler(groupName));
    }

    public void bindACLPermissionChangeHandler(String principalName, String principalType,
                                               String resourceName, String aclType, IAttributeSet as)
    {
        bind(as, "PERMISSION",
             m_factory.createACLPermissionChangeHandler(principalName, principalType, resourceName, aclType));
    }

    public void bindRemoveACLChangeHandler(String principalName, String principalType,
                                           String resourceName, String aclType, IAttributeSet as)
    {
        bind(as, m_factory.createRemoveACLChangeHandler(principalName, principalType, resourceName, aclType));
    }

    /** Both handlers of one ACL: its permission and its removal. */
    public void bindACLChangeHandlers(String principalName, String principalType,
                                      String resourceName, String aclType, IAttributeSet as)
    {
        // Two handlers on one set: the permission handler sees the PERMISSION value, and the
        // removal handler sees the set's delta.
        bindACLPermissionChangeHandler(principalName, principalType, resourceName, aclType, as);
        bindRemoveACLChangeHandler(principalName, principalType, resourceName, aclType, as);
    }

    public void bindQoPTypeChangeHandler(String subjectName, IAttributeSet as)
    {
        // Only the QOP attribute is watched.
        bind(as, "QOP", m_factory.createQoPTypeChangeHandler(subjectName));
    }

    public void bindRemoveQoPChangeHandler(String subjectName, IAttributeSet as)
    {
        bind(as, m_factory.createRemoveQoPChangeHandler(subjectName));
    }

    public void bindExternalDomainGroupMapChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createExternalDomainGroupMapChangeHandler(as));
    }

    public void bindExternalDomainAuthSPINameChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createExternalDomainAuthSPINameChangeHandler(as));
    }

    public void bindAuthSPIDefinationChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createAuthSPIDefinationChangeHandler(as));
    }

    public void bindAuthSPIAttributeSettingsChangeHandler(IAttributeSet as)
    {
        bind(as, m_factory.createAuthSPIAttributeSettingsChangeHandler(as));
    }

    // global subscription rules

    public void bindAddNewGSRuleChangeHandler(IAttributeSet rules)
    {
        bind(rules, m_factory.createAddNewGSRuleChangeHandler(this));
    }

    public void bindRemoveGSRuleChangeHandler(String topicName, IAttributeSet as)
    {
        bind(as, m_factory.createRemoveGSRuleChangeHandler(topicName));
    }

    public void bindUpdateGSRuleChangeHandler(String topicName, IAttributeSet as)
    {
        bind(as, m_factory.createUpdateGSRuleChangeHandler(topicName));
    }

    // routes and HTTP direct

    public void bindAddNewRouteChangeHandler(IAttributeSet routes, boolean securityEnabled)
    {
        bind(routes, m_factory.createAddNewRouteChangeHandler(this, securityEnabled));
    }

    public void bindRouteConfigChangeHandler(RoutingConnectionInfo route, IAttributeSet as)
    {
        bind(as, m_factory.createRouteConfigChangeHandler(route, m_attributesHolder));
    }

    /**
     * The handler keeps a table from protocol attribute name to inbound protocol entry name; it
     * starts empty and records the protocols added while the broker runs.
     */
    public void bindAddNewAcceptorDirectProtocolHandler(IAttributeSet protocols, HTTPAcceptor acceptor)
    {
        bind(protocols, m_factory.createAddNewAcceptorDirectProtocolHandler(this, acceptor, new Hashtable()));
    }

    public void bindDirectProtocolConfigChangeHandler(IAttributeSet as, String name, HTTPAcceptor acceptor)
    {
        bind(as, m_factory.createDirectProtocolConfigChangeHandler(name, acceptor));
    }

    public void bindAddNewAcceptorDirectURLHandler(IAttributeSet urls, String name, String type, HTTPAcceptor acceptor)
    {
        bind(urls, m_factory.createAddNewAcceptorDirectURLHandler(this, name, type, acceptor));
    }

    public void bindDirectURLConfigChangeHandler(IAttributeSet as, HTTPDirectInboundEntry entry, String name,
                                                 HTTPAcceptor acceptor)
    {
        bind(as, m_factory.createDirectURLConfigChangeHandler(entry, name, acceptor));
    }

    public void bindDirectURLWSConfigChangeHandler(IAttributeSet as, HTTPDirectInboundEntry entry, String name,
                                                   HTTPAcceptor acceptor)
    {
        bind(as, m_factory.createDirectURLWSConfigChangeHandler(entry, name, acceptor));
    }

    // certificates and key stores

    public void bindAddNewCRLCachePolicyChangeHandler(IAttributeSet policies)
    {
        bind(policies, m_factory.createAddNewCRLCachePolicyChangeHandler(this));
    }

    public void bindCRLCachePolicyChangeHandler(CRLCachePolicy policy, IAttributeSet as)
    {
        bind(as, m_factory.createCRLCachePolicyChangeHandler(policy));
    }

    public void bindCertStoreChangeHandler(IAttributeSet certificates, BrokerCertificateStore store)
    {
        bind(certificates, m_factory.createCertificateStoreChangeHandler(m_context, store));
    }

    public void bindBrokerKeyStoreChangeHandler(IAttributeSet as, BrokerKeyStore store)
    {
        bind(as, m_factory.createBrokerKeyStoreChangeHandler(m_context, store));
    }

    public void bindBrokerTrustStoreChangeHandler(IAttributeSet as, BrokerTrustStore store)
    {
        bind(as, m_factory.createBrokerTrustStoreChangeHandler(m_context, store));
    }

    public void bindBrokerCredentialsChangeHandler(IAttributeSet as, BrokerKeyStore store)
    {
        bind(as, m_factory.createBrokerCredentialsChangeHandler(store));
    }
}
