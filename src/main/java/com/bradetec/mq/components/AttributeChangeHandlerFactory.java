/*
 * Builds the configuration-change handler objects the broker attaches to configuration elements,
 * with one creator method per kind of change, each constructing its handler from exactly the
 * arguments it is given. A shared instance is kept in a static field, set by whichever factory is
 * constructed first and returned by getAttributeChangeHandlerFactory. For BROKER references and
 * for acceptor elements the factory returns lists of delegates instead of a single handler. What
 * those lists hold depends on whether the element names the local broker and whether the local
 * broker runs as primary or backup, both read from the broker component at call time.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.ft.ReplicationChannel;
import progress.message.net.ssl.CRLCachePolicy;
import progress.message.zclient.ProgressPasswordUser;

public class AttributeChangeHandlerFactory implements IBrokerAcceptorChangeHandlerDelegateFactory
{

    /**
     * Name passed to the public constructor; it is assigned only after the private constructor has
     * run.
     */
    String m_factoryName = null;

    /**
     * Calls the private constructor first, so the shared-instance registration happens before the
     * name is stored.
     */
    public AttributeChangeHandlerFactory(String factoryName)
    {
        this();
        m_factoryName = factoryName;
    }

    /**
     * Only the first factory ever constructed becomes the shared instance; later ones never
     * replace it. Example: constructing factory "A" and then factory "B" leaves
     * getAttributeChangeHandlerFactory returning "A".
     */
    private AttributeChangeHandlerFactory()
    {
        if (s_handlerFactory == null)
            s_handlerFactory = this;
    }

    /**
     * Returns null until some factory has been constructed.
     */
    public static AttributeChangeHandlerFactory getAttributeChangeHandlerFactory()
    {
        return s_handlerFactory;
    }


    public AddNewQueueChangeHandler createAddNewQueueChangeHandler(AttributesHolder attributesHolder
        , ConfigurationChangeBindHelper bindHelper)
    {
        return new AddNewQueueChangeHandler(attributesHolder, bindHelper);
    }

    public QueueConfigChangeHandler createQueueConfigChangeHandler(String queueName,
        AttributesHolder attributesHolder)
    {
        return new QueueConfigChangeHandler(queueName, attributesHolder);
    }

    public RemoveUserChangeHandler createRemoveUserChangeHandler(String username)
    {
        return new RemoveUserChangeHandler(username);
    }

    public UserPasswordChangeHandler createUserPasswordChangeHandler(ProgressPasswordUser user,
                                                                     AttributesHolder attributesHolder)
    {
        return new UserPasswordChangeHandler(user, attributesHolder);
    }

    public RemoveGroupChangeHandler createRemoveGroupChangeHandler(String groupname)
    {
        return new RemoveGroupChangeHandler(groupname);
    }
    
    public RemoveACLChangeHandler createRemoveACLChangeHandler(String principalName, String principalType,
                                                               String resourceName, String aclType)
    {
        return new RemoveACLChangeHandler(principalName, principalType, resourceName, aclType);

    }

    public ACLPermissionChangeHandler createACLPermissionChangeHandler(String principalName, String principalType,
                                                                       String resourceName, String aclType)
    {
        return new ACLPermissionChangeHandler(principalName, principalType, resourceName, aclType);

    }

    public RemoveQoPChangeHandler createRemoveQoPChangeHandler(String subjectName)
    {
        return new RemoveQoPChangeHandler(subjectName);
    }

    public QoPTypeChangeHandler createQoPTypeChangeHandler(String subjectName)
    {
        return new QoPTypeChangeHandler(subjectName);
    }

    public AddNewRouteChangeHandler createAddNewRouteChangeHandler(ConfigurationChangeBindHelper bindHelper, boolean securityEnabled)
    {
        return new AddNewRouteChangeHandler(bindHelper, securityEnabled);
    }

    public AddNewAcceptorDirectURLHandler createAddNewAcceptorDirectURLHandler(ConfigurationChangeBindHelper bindHelper
            ,String name, String type, HTTPAcceptor httpAcceptor)
    {
        return new AddNewAcceptorDirectURLHandler (bindHelper, name, type, httpAcceptor);
    }

    public DirectURLConfigChangeHandler createDirectURLConfigChangeHandler(HTTPDirectInboundEntry entry,
            String name, HTTPAcceptor httpAcceptor)
    {
        return new DirectURLConfigChangeHandler (entry, name, httpAcceptor);
    }

    public DirectURLWSConfigChangeHandler createDirectURLWSConfigChangeHandler(HTTPDirectInboundEntry entry,
            String name, HTTPAcceptor httpAcceptor)
    {
        return new DirectURLWSConfigChangeHandler (entry, name, httpAcceptor);
    }

    public DirectProtocolConfigChangeHandler createDirectProtocolConfigChangeHandler(String name, HTTPAcceptor httpAcceptor)
    {
        return new DirectProtocolConfigChangeHandler(name, httpAcceptor);
    }

    public AddNewAcceptorDirectProtocolHandler createAddNewAcceptorDirectProtocolHandler(ConfigurationChangeBindHelper bindHelper, HTTPAcceptor httpAcceptor,
                    Hashtable names)
    {
        return new AddNewAcceptorDirectProtocolHandler(bindHelper, httpAcceptor, names);
    }

    public AddNewReplicationChannelChangeHandler createAddNewReplicationChannelChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        return new AddNewReplicationChannelChangeHandler(bindHelper);
    }

    public AddNewCRLCachePolicyChangeHandler createAddNewCRLCachePolicyChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        return new AddNewCRLCachePolicyChangeHandler(bindHelper);
    }

    public RouteConfigChangeHandler createRouteConfigChangeHandler(RoutingConnectionInfo rci,
                                                                   AttributesHolder attributesHolder)
    {
        return new RouteConfigChangeHandler(rci, attributesHolder);
    }

    public ReplicationChannelChangeHandler createReplicationChannelChangeHandler(ReplicationChannel rch)
    {
        return new ReplicationChannelChangeHandler(rch);
    }

    public CRLCachePolicyChangeHandler createCRLCachePolicyChangeHandler(CRLCachePolicy policy)
    {
        return new CRLCachePolicyChangeHandler(policy);
    }

    public CertificateStoreChangeHandler createCertificateStoreChangeHandler(
            IComponentContext context,
            BrokerCertificateStore store
        )
    {
        // The certificate-store handler receives both the context and the store.
        return new CertificateStoreChangeHandler(context, store);
    }

    public BrokerKeyStoreChangeHandler createBrokerKeyStoreChangeHandler(
            IComponentContext context,
            BrokerKeyStore store
        )
    {
        // Only the store is handed to this handler; the context argument does not reach it.
        return new BrokerKeyStoreChangeHandler(store);
    }

    public BrokerTrustStoreChangeHandler createBrokerTrustStoreChangeHandler(
            IComponentContext context,
            BrokerTrustStore store
        )
    {
        // As with the key store, only the store is passed on here.
        return new BrokerTrustStoreChangeHandler(store);
    }

    public BrokerCredentialsChangeHandler createBrokerCredentialsChangeHandler(
            BrokerKeyStore store
        )
    {
        return new BrokerCredentialsChangeHandler(store);
    }

    public ClusterPeerUpdateChangeHandler createClusterPeerUpdateChangeHandler(
            ConfigurationChangeBindHelper bindHelper,
            String clusterName,
            HashMap brokerNameMap
        )
    {
        return new ClusterPeerUpdateChangeHandler(bindHelper, clusterName, brokerNameMap);
    }

    public RemoveGSRuleChangeHandler createRemoveGSRuleChangeHandler(String topicName)
    {
        return new RemoveGSRuleChangeHandler(topicName);
    }

    public AddNewGSRuleChangeHandler createAddNewGSRuleChangeHandler(ConfigurationChangeBindHelper bindHelper)
    {
        return new AddNewGSRuleChangeHandler(bindHelper);
    }

    public UpdateGSRuleChangeHandler createUpdateGSRuleChangeHandler(String topicName)
    {
        return new UpdateGSRuleChangeHandler(topicName);
    }

    public BrokerAcceptorChangeDelegator createBrokerAcceptorChangeDelegator(IComponentContext context,
                                                                             IElement primarybce,
                                                                             String bName)
    {
        // Passes this factory itself to the delegator along with the element and broker name.
        return new BrokerAcceptorChangeDelegator(this, context, primarybce, bName);
    }

    public ConnectionTuningConfigChangeHandler createConnectionTuningConfigChangeHandler()
    {
        return new ConnectionTuningConfigChangeHandler();
    }

    public PubSubConfigChangeHandler createPubSubConfigChangeHandler()
    {
        return new PubSubConfigChangeHandler();
    }

    public ClusterChangeHandler createClusterChangeHandler()
    {
        return new ClusterChangeHandler();
    }

    final AuthSPIAttributeSettingsChangeHandler createAuthSPIAttributeSettingsChangeHandler(IAttributeSet attributeSet)
    {
        // The authentication-SPI and external-domain creators below are package-private, and each
        // wraps the attribute set it receives.
        return new AuthSPIAttributeSettingsChangeHandler(attributeSet);
    }

    final AuthSPIDefinationChangeHandler createAuthSPIDefinationChangeHandler(IAttributeSet attributeSet)
    {
        return new AuthSPIDefinationChangeHandler(attributeSet);
    }

    final ExternalDomainGroupMapChangeHandler createExternalDomainGroupMapChangeHandler(IAttributeSet attributeSet)
    {
        return new ExternalDomainGroupMapChangeHandler(attributeSet);
    }

    final ExternalDomainAuthSPINameChangeHandler createExternalDomainAuthSPINameChangeHandler(IAttributeSet attributeSet)
    {
        return new ExternalDomainAuthSPINameChangeHandler(attributeSet);
    }

    final SecurityParametersChangeHandler createACLCheckAtRestoreChangeHandler()
    {
        // Returns a SecurityParametersChangeHandler, which the code constructs with no arguments.
        return new SecurityParametersChangeHandler();
    }

    //
    // Return a list of delegates that implement the behaviors needed for the
    // corresponding BROKER object.


    public List createBrokerReferencesChangeHandlerDelegates(IComponentContext context,
                                                             IElement primarybce,
                                                             String bname)
    {
        // Order matters to callers that walk the list: the cluster-peer handler is always first,
        // whatever broker is named.
        ArrayList al = new ArrayList();
        al.add(new ClusterPeerBrokerReferencesChangeHandler(context, primarybce, bname));

        // if this is the local broker DOM object and this cfg proc runs in the
        // primary broker we need to add a backup change obj
        if (bname.equals(getBrokerName()) && localBrokerIsPrimary())
        {
            // Example: if the local broker is "B1" and its config element is not a backup broker,
            // a request for "B1" yields [cluster-peer, backup] and a request for "B2" yields
            // [cluster-peer]. On a backup process, every request yields only the cluster-peer
            // handler. A null bname throws NullPointerException at the equals call.
            al.add(new BackupBrokerChangeHandler(context, primarybce, bname));
        }
        return al;
    }

    public List createAcceptorsChangeHandlerDelegates(IComponentContext context,
                                                      IElement primarybce,
                                                      String bname,
                                                      boolean isPrimary,
                                                      String configElemName)
    {
        // Example with local broker "B1" running as primary: bname "B1" with isPrimary true gives
        // three entries (cluster-peer, broker, FT pair), bname "B1" with isPrimary false gives two
        // (cluster-peer, FT pair), and bname "B2" gives only the cluster-peer handler.
        ArrayList al = new ArrayList();

        al.add(new ClusterPeerAcceptorsChangeHandler(context, primarybce, bname, isPrimary, configElemName));
        if (bname.equals(getBrokerName()))
        {
            // The broker-level acceptors handler is added only when the role of the requested
            // element matches the role this process runs as; the FT pair handler is added for both
            // roles.
            if (localBrokerIsPrimary() == isPrimary)
            {
                al.add(new BrokerAcceptorsChangeHandler(context, primarybce, bname, isPrimary, configElemName));
            }
            al.add(new FTPairAcceptorsChangeHandler(context, primarybce, bname, isPrimary, configElemName));
        }
        return al;
    }


    public List createAcceptorChangeHandlerDelegates(IComponentContext context,
                                                      IElement primarybce,
                                                      String bname,
                                                      boolean isPrimary,
                                                      String configElemName)
    {
        // Follows the same selection rules as createAcceptorsChangeHandlerDelegates, but builds
        // the handlers for a single acceptor element.
        ArrayList al = new ArrayList();

        al.add(new ClusterPeerAcceptorChangeHandler(context, primarybce, bname, isPrimary, configElemName));
        if (bname.equals(getBrokerName()))
        {
            if (localBrokerIsPrimary() == isPrimary)
            {
                al.add(new BrokerAcceptorChangeHandler(context, primarybce, bname, isPrimary, configElemName));
            }
            al.add(new FTPairAcceptorChangeHandler(context, primarybce, bname, isPrimary, configElemName));
        }
        return al;
    }

    public LGConfigChangeHandler createLGConfigChangeHandler()
    {
        return new LGConfigChangeHandler();
    }

    public RoutingParametersChangeHandler createRoutingParametersChangeHandler()
    {
        return new RoutingParametersChangeHandler();
    }

    //
    // The local broker is primary unless its config element is a backup broker.
    //
    private boolean localBrokerIsPrimary()
    {
        // Reads the local configuration element from the broker component's context on every call,
        // so a role change in the configuration is seen immediately.
        IElement localElement = BrokerComponent.getComponentContext().getConfiguration(true);
        String type = localElement.getIdentity().getType();
        // The comparison is exact and case-sensitive, and any type other than "MQ_BACKUPBROKER"
        // counts as primary.
        return !type.equals("MQ_BACKUPBROKER");
    }

    //
    // get the broker name from the broker component.
    //
    private String getBrokerName()
    {
        // Not cached: each delegate-list call compares against the broker component's current
        // name.
        return BrokerComponent.getBrokerComponent().getBrokerName();
    }

    /**
     * Written only by the first constructor call and never cleared afterwards.
     */
    private static AttributeChangeHandlerFactory s_handlerFactory = null;

} // end of class AttributeChangeHandlerFactory.
