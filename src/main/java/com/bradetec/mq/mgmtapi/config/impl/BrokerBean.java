package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorsBean;
import com.bradetec.mq.mgmtapi.config.IBrokerBean;
import com.bradetec.mq.mgmtapi.config.IClusterBean;
import com.bradetec.mq.mgmtapi.config.IQueuesBean;
import com.bradetec.mq.mgmtapi.config.MQMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractBrokerBean;

/**
 * A broker configuration. Like the backup broker and the cluster, it is stored as "_Default" in
 * its own folder, and creating it also creates the beans it refers to in that folder: its
 * acceptors, its queues, its routes and its global subscriptions.
 */
public class BrokerBean extends AbstractBrokerBean implements IBrokerBean
{
    public BrokerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public void createBean(String viewName, String mibName, String mibVersion, String productVersion)
        throws MgmtException
    {
        // The broker is stored as "_Default" inside the given view, so "Brokers/B1" becomes
        // "Brokers/B1/_Default". loadBean appends the same suffix, so a change here must be made
        // there too.
        super.createBean(viewName + "/" + "_Default", mibName, mibVersion, productVersion);

        // create any default folders
        createFolderElement();

        // Every child bean is created under this prefix. For example, the acceptors go to prefix +
        // "/Acceptors/_Default".
        String prefix = getConfigBeanNamePrefix();
        // Each child is recorded in this references element right after it is created, which is
        // how getAcceptorsBean and getQueuesBean find it again.
        IBrokerReferencesType referenceBean = getConfigElementReferences();

        AcceptorsBean acceptors = new AcceptorsBean(getMgmtBeanFactory());
        // The child beans get fixed MIB and product version strings, not the mibVersion and
        // productVersion passed in for the broker.
        acceptors.createBean(prefix + "/Acceptors/" + "_Default", "MQ_ACCEPTORS", "105", "8.5");
        referenceBean.setAcceptorConfigElementRef(acceptors);

        QueuesBean queues = new QueuesBean(getMgmtBeanFactory());
        // Queues are stored under the folder name itself, while acceptors and routes get a
        // "_Default" entry inside their folders.
        queues.createBean(prefix + "/Queues", "MQ_QUEUES", "105", "8.5");
        referenceBean.setQueueConfigElementRef(queues);

        RoutesBean routes = new RoutesBean(getMgmtBeanFactory());
        routes.createBean(prefix + "/Routing/" + "_Default", "MQ_ROUTES", "105", "8.5");
        referenceBean.setRoutingConfigElementRef(routes);

        GlobalSubscriptionsBean globalSubs = new GlobalSubscriptionsBean(getMgmtBeanFactory());
        // Global subscriptions sit in the routing folder, next to the "_Default" routes.
        globalSubs.createBean(prefix + "/Routing/Global Subscriptions", "MQ_GLOBAL_SUBSCRIPTIONS", "105", "8.5");
        referenceBean.setGlobalSubscriptionsConfigElementRef(globalSubs);
    }

    /**
     * Appends "/_Default" to match the name used by createBean.
     */
    public void loadBean(String viewName, String mibName) throws MgmtException
    {
        super.loadBean(viewName + "/" + "_Default", mibName);
    }

    /**
     * Deletion goes through the factory, which removes the broker's whole folder.
     */
    protected void deleteBean() throws Exception
    {
        ((MQMgmtBeanFactory) getMgmtBeanFactory()).deleteBrokerBean(this);
    }

    public IAcceptorsBean getAcceptorsBean() throws MgmtException
    {
        // The cast throws ClassCastException if the reference holds an object that is not an
        // IAcceptorsBean.
        return (IAcceptorsBean) getConfigElementReferences().getAcceptorConfigElementRef();
    }

    public IQueuesBean getQueuesBean() throws MgmtException
    {
        // The cast throws ClassCastException if the reference holds an object that is not an
        // IQueuesBean.
        return (IQueuesBean) getConfigElementReferences().getQueueConfigElementRef();
    }

    /** True when the broker refers to a cluster. */
    public boolean isClusterMember() throws MgmtException
    {
        // Membership is only the presence of the reference; no cluster bean is loaded or checked
        // here.
        return getConfigElementReferences().getClusterConfigElementRef(null) != null;
    }

    /** Points the broker at the cluster that took it in, and saves it. */
    void setClusterBeanRef(IClusterBean cluster) throws MgmtException
    {
        // This method is package-private, so only classes in this package can attach a broker to a
        // cluster.
        getConfigElementReferences().setClusterConfigElementRef(cluster);
        // The reference is saved straight away, so the cluster link persists without a separate
        // save by the caller.
        getMgmtBeanFactory().saveBean(this);
    }

    /**
     * Each nested type only passes parent, name and isNew up to its abstract base. The bases build
     * the broker's configuration elements as these concrete types, for example the
     * BrokerReferencesType returned through getConfigElementReferences.
     */
    public static class FTParametersType extends AbstractFTParametersType implements IFTParametersType
    {
        public FTParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class RecoveryLogType extends AbstractRecoveryLogType implements IRecoveryLogType
    {
        public RecoveryLogType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class DuplicateDetectionParametersType extends AbstractDuplicateDetectionParametersType implements IDuplicateDetectionParametersType
    {
        public DuplicateDetectionParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ConnectionBuffersType extends AbstractConnectionBuffersType implements IConnectionBuffersType
    {
        public ConnectionBuffersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class DatabaseParametersType extends AbstractDatabaseParametersType implements IDatabaseParametersType
    {
        public DatabaseParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class MetricsCollectionType extends AbstractMetricsCollectionType implements IMetricsCollectionType
    {
        public MetricsCollectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ClusteringType extends AbstractClusteringType implements IClusteringType
    {
        public ClusteringType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * This is the element that holds the acceptor, queue, routing, global subscription and cluster
     * references.
     */
    public static class BrokerReferencesType extends AbstractBrokerReferencesType implements IBrokerReferencesType
    {
        public BrokerReferencesType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class RoutingParametersType extends AbstractRoutingParametersType implements IRoutingParametersType
    {
        public RoutingParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class TunnelingParametersType extends AbstractTunnelingParametersType implements ITunnelingParametersType
    {
        public TunnelingParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CipherSuiteType extends AbstractCipherSuiteType implements ICipherSuiteType
    {
        public CipherSuiteType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class WsSecurityType extends AbstractWsSecurityType implements IWsSecurityType
    {
        public WsSecurityType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class WsRmType extends AbstractWsRmType implements IWsRmType
    {
        public WsRmType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ActionalParametersType extends AbstractActionalParametersType implements IActionalParametersType
    {
        public ActionalParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class SslParametersType extends AbstractSslParametersType implements ISslParametersType
    {
        public SslParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class PubSubParametersType extends AbstractPubSubParametersType implements IPubSubParametersType
    {
        public PubSubParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class TuningParametersType extends AbstractTuningParametersType implements ITuningParametersType
    {
        public TuningParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ProductInformationType extends AbstractProductInformationType implements IProductInformationType
    {
        public ProductInformationType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class TxnParametersType extends AbstractTxnParametersType implements ITxnParametersType
    {
        public TxnParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class SecurityParametersType extends AbstractSecurityParametersType implements ISecurityParametersType
    {
        public SecurityParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class QueueParametersType extends AbstractQueueParametersType implements IQueueParametersType
    {
        public QueueParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class DebugParametersType extends AbstractDebugParametersType implements IDebugParametersType
    {
        public DebugParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class NotificationParametersType extends AbstractNotificationParametersType implements INotificationParametersType
    {
        public NotificationParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ReplicationParametersType extends AbstractReplicationParametersType implements IReplicationParametersType
    {
        public ReplicationParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class WsKeystoreType extends AbstractWsKeystoreType implements IWsKeystoreType
    {
        public WsKeystoreType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CredentialsType extends AbstractCredentialsType implements ICredentialsType
    {
        public CredentialsType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class LdapConnectionType extends AbstractLdapConnectionType implements ILdapConnectionType
    {
        public LdapConnectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CaListType extends AbstractCaListType implements ICaListType
    {
        public CaListType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class JsseParametersType extends AbstractJsseParametersType implements IJsseParametersType
    {
        public JsseParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CaType extends AbstractCaType implements ICaType
    {
        public CaType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}
