package com.bradetec.mq.mgmtapi.config;

import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorJmsUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolJmsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorProtocolSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorTcpsBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorTunnelingBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlReceiveBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlSendOnewayBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorUrlSendReplyBean;
import com.bradetec.mq.mgmtapi.config.impl.AcceptorsBean;
import com.bradetec.mq.mgmtapi.config.impl.AuthorizationAclBean;
import com.bradetec.mq.mgmtapi.config.impl.AuthorizationPolicyBean;
import com.bradetec.mq.mgmtapi.config.impl.AuthorizationQopBean;
import com.bradetec.mq.mgmtapi.config.impl.BackupBrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.BrokerBean;
import com.bradetec.mq.mgmtapi.config.impl.CertificatesStoreBean;
import com.bradetec.mq.mgmtapi.config.impl.ClusterBean;
import com.bradetec.mq.mgmtapi.config.impl.GlobalSubscriptionsBean;
import com.bradetec.mq.mgmtapi.config.impl.QueuesBean;
import com.bradetec.mq.mgmtapi.config.impl.ReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.impl.RouteSonicBean;
import com.bradetec.mq.mgmtapi.config.impl.RoutesBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolUrlEndpointBean;

import java.util.HashMap;
import java.util.List;

/**
 * The factory of the message broker's configuration beans (brokers, backup brokers, clusters,
 * queues, acceptors, routes, authorization policies, ...), on top of the management framework's
 * beans. Brokers, backup brokers, clusters and web-service protocols live in a folder of their own
 * (the bean is "_Default" in it), and deleting one of them deletes that folder.
 */
public class MQMgmtBeanFactory extends MFMgmtBeanFactory
{
    public MQMgmtBeanFactory()
    {
        // The framework's own bean types are registered by the superclass before the message
        // broker types below are added.
        super();
        // The keys registered here are the ones the methods below hand to listConfigElements,
        // loadBean and createBean. Several keys share a leading part, for example
        // MQ_ACCEPTOR_DIRECT, MQ_ACCEPTOR_DIRECT_PROTOCOL and MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS. A
        // copied string with one segment too many or too few therefore names a neighbouring type
        // without any error at compile time.
        register("MQ_ACCEPTOR_DIRECT", AcceptorDirectBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE", AcceptorJmsUrlReceiveBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY", AcceptorJmsUrlSendOnewayBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY", AcceptorJmsUrlSendReplyBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL", AcceptorProtocolBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS", AcceptorProtocolJmsBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP", AcceptorProtocolSoapBean.class);
        register("MQ_ACCEPTOR_TCPS", AcceptorTcpsBean.class);
        register("MQ_ACCEPTOR_TUNNELING", AcceptorTunnelingBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE", AcceptorUrlReceiveBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", AcceptorUrlSendOnewayBean.class);
        register("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY", AcceptorUrlSendReplyBean.class);
        register("MQ_ACCEPTORS", AcceptorsBean.class);
        register("MQ_AUTHORIZATION_ACL", AuthorizationAclBean.class);
        register("MQ_AUTHORIZATION_POLICY", AuthorizationPolicyBean.class);
        register("MQ_AUTHORIZATION_QOP", AuthorizationQopBean.class);
        register("MQ_BACKUPBROKER", BackupBrokerBean.class);
        register("MQ_BROKER", BrokerBean.class);
        register("MQ_CERTIFICATES_STORE", CertificatesStoreBean.class);
        register("MQ_CLUSTER", ClusterBean.class);
        register("MQ_GLOBAL_SUBSCRIPTIONS", GlobalSubscriptionsBean.class);
        register("MQ_QUEUES", QueuesBean.class);
        register("MQ_REPLICATION_CONNECTIONS", ReplicationConnectionsBean.class);
        register("MQ_ROUTE_DIRECT", RouteDirectBean.class);
        register("MQ_ROUTE_DIRECT_JMS", RouteDirectJmsBean.class);
        register("MQ_ROUTE_DIRECT_SOAP", RouteDirectSoapBean.class);
        register("MQ_ROUTE_DIRECT_WS", RouteDirectWSBean.class);
        register("MQ_ROUTE_SONIC", RouteSonicBean.class);
        register("MQ_ROUTES", RoutesBean.class);
        register("MQ_WS_PROTOCOL", WSProtocolBean.class);
        register("MQ_WS_PROTOCOL_URL_ENDPOINT", WSProtocolUrlEndpointBean.class);
    }

    /**
     * Records one bean type: its type key, the two version values, the class that implements it
     * and the template flag. A new map is built for every call, so no two registrations share a
     * map. The key given here must be the exact string that type's list, get and create methods
     * pass on.
     */
    private void register(String type, Class cls)
    {
        HashMap properties = new HashMap();
        properties.put("_TYPE", type);
        // These two version values are the same for every registered type and are written again as
        // literals in each create method's createBean call. Keep both places in step.
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", cls);
        // None of the types this factory registers can be used as a template.
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    /**
     * Direct acceptors use the key MQ_ACCEPTOR_DIRECT. That key is also the leading part of every
     * protocol and URL acceptor key below, so those types are listed by their own methods, not
     * this one.
     */
    public List getAcceptorDirectBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT");
    }

    /**
     * Builds a new bean object on every call and fills it from the stored element of that name. No
     * instance is kept in the factory, so two calls return two separate objects. A failure in
     * loadBean reaches the caller as MgmtException.
     */
    public IAcceptorDirectBean getAcceptorDirectBean(String name) throws MgmtException
    {
        AcceptorDirectBean acceptorDirectBean = new AcceptorDirectBean(this);
        acceptorDirectBean.loadBean(name, "MQ_ACCEPTOR_DIRECT");
        return acceptorDirectBean;
    }

    /**
     * Unlike the get method, this passes the two version values, so the new element carries the
     * versions registered for the type.
     */
    public IAcceptorDirectBean createAcceptorDirectBean(String name) throws MgmtException
    {
        AcceptorDirectBean acceptorDirectBean = new AcceptorDirectBean(this);
        // The "105" and "8.5" passed here must equal the _C_VERSION and _P_VERSION that register()
        // records for every type. Each create method repeats the same two literals, so changing
        // them means changing all thirty create methods and register() together.
        acceptorDirectBean.createBean(name, "MQ_ACCEPTOR_DIRECT", "105", "8.5");
        return acceptorDirectBean;
    }

    /**
     * The argument is typed by the interface, so the call accepts any implementation and passes it
     * to saveBean unchanged.
     */
    public void saveAcceptorDirectBean(IAcceptorDirectBean acceptorDirectBean) throws MgmtException
    {
        saveBean(acceptorDirectBean);
    }

    public void deleteAcceptorDirectBean(IAcceptorDirectBean acceptorDirectBean) throws MgmtException
    {
        deleteBean(acceptorDirectBean);
    }

    /**
     * The key MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE differs from the plain URL receive key
     * only by the JMS segment. The class name leaves out the DIRECT_PROTOCOL part of the key.
     */
    public List getAcceptorJmsUrlReceiveBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE");
    }

    public IAcceptorJmsUrlReceiveBean getAcceptorJmsUrlReceiveBean(String name) throws MgmtException
    {
        AcceptorJmsUrlReceiveBean acceptorJmsUrlReceiveBean = new AcceptorJmsUrlReceiveBean(this);
        acceptorJmsUrlReceiveBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE");
        return acceptorJmsUrlReceiveBean;
    }

    public IAcceptorJmsUrlReceiveBean createAcceptorJmsUrlReceiveBean(String name) throws MgmtException
    {
        AcceptorJmsUrlReceiveBean acceptorJmsUrlReceiveBean = new AcceptorJmsUrlReceiveBean(this);
        acceptorJmsUrlReceiveBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_RECEIVE", "105", "8.5");
        return acceptorJmsUrlReceiveBean;
    }

    public void saveAcceptorJmsUrlReceiveBean(IAcceptorJmsUrlReceiveBean acceptorJmsUrlReceiveBean) throws MgmtException
    {
        saveBean(acceptorJmsUrlReceiveBean);
    }

    public void deleteAcceptorJmsUrlReceiveBean(IAcceptorJmsUrlReceiveBean acceptorJmsUrlReceiveBean) throws MgmtException
    {
        deleteBean(acceptorJmsUrlReceiveBean);
    }

    /**
     * The JMS one-way send acceptor. Its key differs from
     * MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY only by the JMS segment.
     */
    public List getAcceptorJmsUrlSendOnewayBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY");
    }

    public IAcceptorJmsUrlSendOnewayBean getAcceptorJmsUrlSendOnewayBean(String name) throws MgmtException
    {
        AcceptorJmsUrlSendOnewayBean acceptorJmsUrlSendOnewayBean = new AcceptorJmsUrlSendOnewayBean(this);
        acceptorJmsUrlSendOnewayBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY");
        return acceptorJmsUrlSendOnewayBean;
    }

    public IAcceptorJmsUrlSendOnewayBean createAcceptorJmsUrlSendOnewayBean(String name) throws MgmtException
    {
        AcceptorJmsUrlSendOnewayBean acceptorJmsUrlSendOnewayBean = new AcceptorJmsUrlSendOnewayBean(this);
        acceptorJmsUrlSendOnewayBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_ONEWAY", "105", "8.5");
        return acceptorJmsUrlSendOnewayBean;
    }

    public void saveAcceptorJmsUrlSendOnewayBean(IAcceptorJmsUrlSendOnewayBean acceptorJmsUrlSendOnewayBean) throws MgmtException
    {
        saveBean(acceptorJmsUrlSendOnewayBean);
    }

    public void deleteAcceptorJmsUrlSendOnewayBean(IAcceptorJmsUrlSendOnewayBean acceptorJmsUrlSendOnewayBean) throws MgmtException
    {
        deleteBean(acceptorJmsUrlSendOnewayBean);
    }

    /**
     * The JMS send-with-reply acceptor. Its key differs from
     * MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY only by the JMS segment.
     */
    public List getAcceptorJmsUrlSendReplyBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY");
    }

    public IAcceptorJmsUrlSendReplyBean getAcceptorJmsUrlSendReplyBean(String name) throws MgmtException
    {
        AcceptorJmsUrlSendReplyBean acceptorJmsUrlSendReplyBean = new AcceptorJmsUrlSendReplyBean(this);
        acceptorJmsUrlSendReplyBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY");
        return acceptorJmsUrlSendReplyBean;
    }

    public IAcceptorJmsUrlSendReplyBean createAcceptorJmsUrlSendReplyBean(String name) throws MgmtException
    {
        AcceptorJmsUrlSendReplyBean acceptorJmsUrlSendReplyBean = new AcceptorJmsUrlSendReplyBean(this);
        acceptorJmsUrlSendReplyBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS_URL_SEND_REPLY", "105", "8.5");
        return acceptorJmsUrlSendReplyBean;
    }

    public void saveAcceptorJmsUrlSendReplyBean(IAcceptorJmsUrlSendReplyBean acceptorJmsUrlSendReplyBean) throws MgmtException
    {
        saveBean(acceptorJmsUrlSendReplyBean);
    }

    public void deleteAcceptorJmsUrlSendReplyBean(IAcceptorJmsUrlSendReplyBean acceptorJmsUrlSendReplyBean) throws MgmtException
    {
        deleteBean(acceptorJmsUrlSendReplyBean);
    }

    /**
     * This group uses the bare key MQ_ACCEPTOR_DIRECT_PROTOCOL, which is also the start of the
     * JMS, SOAP and URL acceptor keys.
     */
    public List getAcceptorProtocolBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL");
    }

    public IAcceptorProtocolBean getAcceptorProtocolBean(String name) throws MgmtException
    {
        AcceptorProtocolBean acceptorProtocolBean = new AcceptorProtocolBean(this);
        acceptorProtocolBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL");
        return acceptorProtocolBean;
    }

    public IAcceptorProtocolBean createAcceptorProtocolBean(String name) throws MgmtException
    {
        AcceptorProtocolBean acceptorProtocolBean = new AcceptorProtocolBean(this);
        acceptorProtocolBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL", "105", "8.5");
        return acceptorProtocolBean;
    }

    public void saveAcceptorProtocolBean(IAcceptorProtocolBean acceptorProtocolBean) throws MgmtException
    {
        saveBean(acceptorProtocolBean);
    }

    public void deleteAcceptorProtocolBean(IAcceptorProtocolBean acceptorProtocolBean) throws MgmtException
    {
        deleteBean(acceptorProtocolBean);
    }

    /**
     * The JMS protocol acceptor, key MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS. That key is in turn the
     * start of the three JMS URL keys above.
     */
    public List getAcceptorProtocolJmsBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS");
    }

    public IAcceptorProtocolJmsBean getAcceptorProtocolJmsBean(String name) throws MgmtException
    {
        AcceptorProtocolJmsBean acceptorProtocolJmsBean = new AcceptorProtocolJmsBean(this);
        acceptorProtocolJmsBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS");
        return acceptorProtocolJmsBean;
    }

    public IAcceptorProtocolJmsBean createAcceptorProtocolJmsBean(String name) throws MgmtException
    {
        AcceptorProtocolJmsBean acceptorProtocolJmsBean = new AcceptorProtocolJmsBean(this);
        acceptorProtocolJmsBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_JMS", "105", "8.5");
        return acceptorProtocolJmsBean;
    }

    public void saveAcceptorProtocolJmsBean(IAcceptorProtocolJmsBean acceptorProtocolJmsBean) throws MgmtException
    {
        saveBean(acceptorProtocolJmsBean);
    }

    public void deleteAcceptorProtocolJmsBean(IAcceptorProtocolJmsBean acceptorProtocolJmsBean) throws MgmtException
    {
        deleteBean(acceptorProtocolJmsBean);
    }

    /**
     * The SOAP protocol acceptor, key MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP.
     */
    public List getAcceptorProtocolSoapBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP");
    }

    public IAcceptorProtocolSoapBean getAcceptorProtocolSoapBean(String name) throws MgmtException
    {
        AcceptorProtocolSoapBean acceptorProtocolSoapBean = new AcceptorProtocolSoapBean(this);
        acceptorProtocolSoapBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP");
        return acceptorProtocolSoapBean;
    }

    public IAcceptorProtocolSoapBean createAcceptorProtocolSoapBean(String name) throws MgmtException
    {
        AcceptorProtocolSoapBean acceptorProtocolSoapBean = new AcceptorProtocolSoapBean(this);
        acceptorProtocolSoapBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_SOAP", "105", "8.5");
        return acceptorProtocolSoapBean;
    }

    public void saveAcceptorProtocolSoapBean(IAcceptorProtocolSoapBean acceptorProtocolSoapBean) throws MgmtException
    {
        saveBean(acceptorProtocolSoapBean);
    }

    public void deleteAcceptorProtocolSoapBean(IAcceptorProtocolSoapBean acceptorProtocolSoapBean) throws MgmtException
    {
        deleteBean(acceptorProtocolSoapBean);
    }

    /**
     * Unlike the protocol acceptors, this key has no DIRECT segment: MQ_ACCEPTOR_TCPS.
     */
    public List getAcceptorTcpsBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_TCPS");
    }

    public IAcceptorTcpsBean getAcceptorTcpsBean(String name) throws MgmtException
    {
        AcceptorTcpsBean acceptorTcpsBean = new AcceptorTcpsBean(this);
        acceptorTcpsBean.loadBean(name, "MQ_ACCEPTOR_TCPS");
        return acceptorTcpsBean;
    }

    public IAcceptorTcpsBean createAcceptorTcpsBean(String name) throws MgmtException
    {
        AcceptorTcpsBean acceptorTcpsBean = new AcceptorTcpsBean(this);
        acceptorTcpsBean.createBean(name, "MQ_ACCEPTOR_TCPS", "105", "8.5");
        return acceptorTcpsBean;
    }

    public void saveAcceptorTcpsBean(IAcceptorTcpsBean acceptorTcpsBean) throws MgmtException
    {
        saveBean(acceptorTcpsBean);
    }

    public void deleteAcceptorTcpsBean(IAcceptorTcpsBean acceptorTcpsBean) throws MgmtException
    {
        deleteBean(acceptorTcpsBean);
    }

    /**
     * The tunneling acceptor, key MQ_ACCEPTOR_TUNNELING, which also has no DIRECT segment.
     */
    public List getAcceptorTunnelingBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_TUNNELING");
    }

    public IAcceptorTunnelingBean getAcceptorTunnelingBean(String name) throws MgmtException
    {
        AcceptorTunnelingBean acceptorTunnelingBean = new AcceptorTunnelingBean(this);
        acceptorTunnelingBean.loadBean(name, "MQ_ACCEPTOR_TUNNELING");
        return acceptorTunnelingBean;
    }

    public IAcceptorTunnelingBean createAcceptorTunnelingBean(String name) throws MgmtException
    {
        AcceptorTunnelingBean acceptorTunnelingBean = new AcceptorTunnelingBean(this);
        acceptorTunnelingBean.createBean(name, "MQ_ACCEPTOR_TUNNELING", "105", "8.5");
        return acceptorTunnelingBean;
    }

    public void saveAcceptorTunnelingBean(IAcceptorTunnelingBean acceptorTunnelingBean) throws MgmtException
    {
        saveBean(acceptorTunnelingBean);
    }

    public void deleteAcceptorTunnelingBean(IAcceptorTunnelingBean acceptorTunnelingBean) throws MgmtException
    {
        deleteBean(acceptorTunnelingBean);
    }

    /**
     * The URL receive acceptor. The class name drops the DIRECT_PROTOCOL part of its key.
     */
    public List getAcceptorUrlReceiveBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE");
    }

    public IAcceptorUrlReceiveBean getAcceptorUrlReceiveBean(String name) throws MgmtException
    {
        AcceptorUrlReceiveBean acceptorUrlReceiveBean = new AcceptorUrlReceiveBean(this);
        acceptorUrlReceiveBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE");
        return acceptorUrlReceiveBean;
    }

    public IAcceptorUrlReceiveBean createAcceptorUrlReceiveBean(String name) throws MgmtException
    {
        AcceptorUrlReceiveBean acceptorUrlReceiveBean = new AcceptorUrlReceiveBean(this);
        acceptorUrlReceiveBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_RECEIVE", "105", "8.5");
        return acceptorUrlReceiveBean;
    }

    public void saveAcceptorUrlReceiveBean(IAcceptorUrlReceiveBean acceptorUrlReceiveBean) throws MgmtException
    {
        saveBean(acceptorUrlReceiveBean);
    }

    public void deleteAcceptorUrlReceiveBean(IAcceptorUrlReceiveBean acceptorUrlReceiveBean) throws MgmtException
    {
        deleteBean(acceptorUrlReceiveBean);
    }

    /**
     * The URL one-way send acceptor, key MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY.
     */
    public List getAcceptorUrlSendOnewayBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY");
    }

    public IAcceptorUrlSendOnewayBean getAcceptorUrlSendOnewayBean(String name) throws MgmtException
    {
        AcceptorUrlSendOnewayBean acceptorUrlSendOnewayBean = new AcceptorUrlSendOnewayBean(this);
        acceptorUrlSendOnewayBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY");
        return acceptorUrlSendOnewayBean;
    }

    public IAcceptorUrlSendOnewayBean createAcceptorUrlSendOnewayBean(String name) throws MgmtException
    {
        AcceptorUrlSendOnewayBean acceptorUrlSendOnewayBean = new AcceptorUrlSendOnewayBean(this);
        acceptorUrlSendOnewayBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_ONEWAY", "105", "8.5");
        return acceptorUrlSendOnewayBean;
    }

    public void saveAcceptorUrlSendOnewayBean(IAcceptorUrlSendOnewayBean acceptorUrlSendOnewayBean) throws MgmtException
    {
        saveBean(acceptorUrlSendOnewayBean);
    }

    public void deleteAcceptorUrlSendOnewayBean(IAcceptorUrlSendOnewayBean acceptorUrlSendOnewayBean) throws MgmtException
    {
        deleteBean(acceptorUrlSendOnewayBean);
    }

    /**
     * The URL send-with-reply acceptor, key MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY.
     */
    public List getAcceptorUrlSendReplyBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY");
    }

    public IAcceptorUrlSendReplyBean getAcceptorUrlSendReplyBean(String name) throws MgmtException
    {
        AcceptorUrlSendReplyBean acceptorUrlSendReplyBean = new AcceptorUrlSendReplyBean(this);
        acceptorUrlSendReplyBean.loadBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY");
        return acceptorUrlSendReplyBean;
    }

    public IAcceptorUrlSendReplyBean createAcceptorUrlSendReplyBean(String name) throws MgmtException
    {
        AcceptorUrlSendReplyBean acceptorUrlSendReplyBean = new AcceptorUrlSendReplyBean(this);
        acceptorUrlSendReplyBean.createBean(name, "MQ_ACCEPTOR_DIRECT_PROTOCOL_URL_SEND_REPLY", "105", "8.5");
        return acceptorUrlSendReplyBean;
    }

    public void saveAcceptorUrlSendReplyBean(IAcceptorUrlSendReplyBean acceptorUrlSendReplyBean) throws MgmtException
    {
        saveBean(acceptorUrlSendReplyBean);
    }

    public void deleteAcceptorUrlSendReplyBean(IAcceptorUrlSendReplyBean acceptorUrlSendReplyBean) throws MgmtException
    {
        deleteBean(acceptorUrlSendReplyBean);
    }

    /**
     * The plural key MQ_ACCEPTORS is a type of its own and is unrelated to the MQ_ACCEPTOR_ prefix
     * used by the single acceptor types.
     */
    public List getAcceptorsBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ACCEPTORS");
    }

    public IAcceptorsBean getAcceptorsBean(String name) throws MgmtException
    {
        AcceptorsBean acceptorsBean = new AcceptorsBean(this);
        acceptorsBean.loadBean(name, "MQ_ACCEPTORS");
        return acceptorsBean;
    }

    public IAcceptorsBean createAcceptorsBean(String name) throws MgmtException
    {
        AcceptorsBean acceptorsBean = new AcceptorsBean(this);
        acceptorsBean.createBean(name, "MQ_ACCEPTORS", "105", "8.5");
        return acceptorsBean;
    }

    public void saveAcceptorsBean(IAcceptorsBean acceptorsBean) throws MgmtException
    {
        saveBean(acceptorsBean);
    }

    public void deleteAcceptorsBean(IAcceptorsBean acceptorsBean) throws MgmtException
    {
        deleteBean(acceptorsBean);
    }

    /**
     * The ACL type, key MQ_AUTHORIZATION_ACL. It and the policy and QOP keys share the
     * MQ_AUTHORIZATION_ prefix.
     */
    public List getAuthorizationAclBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_AUTHORIZATION_ACL");
    }

    public IAuthorizationAclBean getAuthorizationAclBean(String name) throws MgmtException
    {
        AuthorizationAclBean authorizationAclBean = new AuthorizationAclBean(this);
        authorizationAclBean.loadBean(name, "MQ_AUTHORIZATION_ACL");
        return authorizationAclBean;
    }

    public IAuthorizationAclBean createAuthorizationAclBean(String name) throws MgmtException
    {
        AuthorizationAclBean authorizationAclBean = new AuthorizationAclBean(this);
        authorizationAclBean.createBean(name, "MQ_AUTHORIZATION_ACL", "105", "8.5");
        return authorizationAclBean;
    }

    public void saveAuthorizationAclBean(IAuthorizationAclBean authorizationAclBean) throws MgmtException
    {
        saveBean(authorizationAclBean);
    }

    public void deleteAuthorizationAclBean(IAuthorizationAclBean authorizationAclBean) throws MgmtException
    {
        deleteBean(authorizationAclBean);
    }

    /**
     * The authorization policy type, key MQ_AUTHORIZATION_POLICY.
     */
    public List getAuthorizationPolicyBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_AUTHORIZATION_POLICY");
    }

    public IAuthorizationPolicyBean getAuthorizationPolicyBean(String name) throws MgmtException
    {
        AuthorizationPolicyBean authorizationPolicyBean = new AuthorizationPolicyBean(this);
        authorizationPolicyBean.loadBean(name, "MQ_AUTHORIZATION_POLICY");
        return authorizationPolicyBean;
    }

    public IAuthorizationPolicyBean createAuthorizationPolicyBean(String name) throws MgmtException
    {
        AuthorizationPolicyBean authorizationPolicyBean = new AuthorizationPolicyBean(this);
        authorizationPolicyBean.createBean(name, "MQ_AUTHORIZATION_POLICY", "105", "8.5");
        return authorizationPolicyBean;
    }

    public void saveAuthorizationPolicyBean(IAuthorizationPolicyBean authorizationPolicyBean) throws MgmtException
    {
        saveBean(authorizationPolicyBean);
    }

    public void deleteAuthorizationPolicyBean(IAuthorizationPolicyBean authorizationPolicyBean) throws MgmtException
    {
        deleteBean(authorizationPolicyBean);
    }

    /**
     * The QOP type, key MQ_AUTHORIZATION_QOP.
     */
    public List getAuthorizationQopBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_AUTHORIZATION_QOP");
    }

    public IAuthorizationQopBean getAuthorizationQopBean(String name) throws MgmtException
    {
        AuthorizationQopBean authorizationQopBean = new AuthorizationQopBean(this);
        authorizationQopBean.loadBean(name, "MQ_AUTHORIZATION_QOP");
        return authorizationQopBean;
    }

    public IAuthorizationQopBean createAuthorizationQopBean(String name) throws MgmtException
    {
        AuthorizationQopBean authorizationQopBean = new AuthorizationQopBean(this);
        authorizationQopBean.createBean(name, "MQ_AUTHORIZATION_QOP", "105", "8.5");
        return authorizationQopBean;
    }

    public void saveAuthorizationQopBean(IAuthorizationQopBean authorizationQopBean) throws MgmtException
    {
        saveBean(authorizationQopBean);
    }

    public void deleteAuthorizationQopBean(IAuthorizationQopBean authorizationQopBean) throws MgmtException
    {
        deleteBean(authorizationQopBean);
    }

    /**
     * The key is MQ_BACKUPBROKER, written with no underscore between BACKUP and BROKER. A copy
     * that adds one names an unregistered type.
     */
    public List getBackupBrokerBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_BACKUPBROKER");
    }

    public IBackupBrokerBean getBackupBrokerBean(String name) throws MgmtException
    {
        BackupBrokerBean backupBrokerBean = new BackupBrokerBean(this);
        backupBrokerBean.loadBean(name, "MQ_BACKUPBROKER");
        return backupBrokerBean;
    }

    public IBackupBrokerBean createBackupBrokerBean(String name) throws MgmtException
    {
        BackupBrokerBean backupBrokerBean = new BackupBrokerBean(this);
        backupBrokerBean.createBean(name, "MQ_BACKUPBROKER", "105", "8.5");
        return backupBrokerBean;
    }

    public void saveBackupBrokerBean(IBackupBrokerBean backupBrokerBean) throws MgmtException
    {
        saveBean(backupBrokerBean);
    }

    public void deleteBackupBrokerBean(IBackupBrokerBean backupBrokerBean) throws MgmtException
    {
        // Unlike most delete methods here, this does not call deleteBean. It removes the whole
        // folder path from the bean's getConfigBeanNamePrefix, so every element stored under that
        // prefix goes with the backup broker, not only the bean itself.
        deleteFolderPath(backupBrokerBean.getConfigBeanNamePrefix());
    }

    /**
     * The broker type, key MQ_BROKER. It is one of the four types whose delete removes a folder
     * instead of a single bean.
     */
    public List getBrokerBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_BROKER");
    }

    public IBrokerBean getBrokerBean(String name) throws MgmtException
    {
        BrokerBean brokerBean = new BrokerBean(this);
        brokerBean.loadBean(name, "MQ_BROKER");
        return brokerBean;
    }

    public IBrokerBean createBrokerBean(String name) throws MgmtException
    {
        BrokerBean brokerBean = new BrokerBean(this);
        brokerBean.createBean(name, "MQ_BROKER", "105", "8.5");
        return brokerBean;
    }

    public void saveBrokerBean(IBrokerBean brokerBean) throws MgmtException
    {
        saveBean(brokerBean);
    }

    public void deleteBrokerBean(IBrokerBean brokerBean) throws MgmtException
    {
        // Removes the whole folder path named by getConfigBeanNamePrefix rather than the single
        // bean, so anything else filed under the broker's prefix is removed as well. The get,
        // create and save methods for brokers act on the bean alone.
        deleteFolderPath(brokerBean.getConfigBeanNamePrefix());
    }

    /**
     * The certificates store type, key MQ_CERTIFICATES_STORE, deleted through deleteBean.
     */
    public List getCertificatesStoreBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_CERTIFICATES_STORE");
    }

    public ICertificatesStoreBean getCertificatesStoreBean(String name) throws MgmtException
    {
        CertificatesStoreBean certificatesStoreBean = new CertificatesStoreBean(this);
        certificatesStoreBean.loadBean(name, "MQ_CERTIFICATES_STORE");
        return certificatesStoreBean;
    }

    public ICertificatesStoreBean createCertificatesStoreBean(String name) throws MgmtException
    {
        CertificatesStoreBean certificatesStoreBean = new CertificatesStoreBean(this);
        certificatesStoreBean.createBean(name, "MQ_CERTIFICATES_STORE", "105", "8.5");
        return certificatesStoreBean;
    }

    public void saveCertificatesStoreBean(ICertificatesStoreBean certificatesStoreBean) throws MgmtException
    {
        saveBean(certificatesStoreBean);
    }

    public void deleteCertificatesStoreBean(ICertificatesStoreBean certificatesStoreBean) throws MgmtException
    {
        deleteBean(certificatesStoreBean);
    }

    /**
     * The cluster type, key MQ_CLUSTER. Its delete works on the folder.
     */
    public List getClusterBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_CLUSTER");
    }

    public IClusterBean getClusterBean(String name) throws MgmtException
    {
        ClusterBean clusterBean = new ClusterBean(this);
        clusterBean.loadBean(name, "MQ_CLUSTER");
        return clusterBean;
    }

    public IClusterBean createClusterBean(String name) throws MgmtException
    {
        ClusterBean clusterBean = new ClusterBean(this);
        clusterBean.createBean(name, "MQ_CLUSTER", "105", "8.5");
        return clusterBean;
    }

    public void saveClusterBean(IClusterBean clusterBean) throws MgmtException
    {
        saveBean(clusterBean);
    }

    public void deleteClusterBean(IClusterBean clusterBean) throws MgmtException
    {
        // As with brokers and backup brokers, deletion works on the folder given by
        // getConfigBeanNamePrefix, so every element under the cluster's prefix goes with it.
        deleteFolderPath(clusterBean.getConfigBeanNamePrefix());
    }

    /**
     * The global subscriptions type, key MQ_GLOBAL_SUBSCRIPTIONS.
     */
    public List getGlobalSubscriptionsBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_GLOBAL_SUBSCRIPTIONS");
    }

    public IGlobalSubscriptionsBean getGlobalSubscriptionsBean(String name) throws MgmtException
    {
        GlobalSubscriptionsBean globalSubscriptionsBean = new GlobalSubscriptionsBean(this);
        globalSubscriptionsBean.loadBean(name, "MQ_GLOBAL_SUBSCRIPTIONS");
        return globalSubscriptionsBean;
    }

    public IGlobalSubscriptionsBean createGlobalSubscriptionsBean(String name) throws MgmtException
    {
        GlobalSubscriptionsBean globalSubscriptionsBean = new GlobalSubscriptionsBean(this);
        globalSubscriptionsBean.createBean(name, "MQ_GLOBAL_SUBSCRIPTIONS", "105", "8.5");
        return globalSubscriptionsBean;
    }

    public void saveGlobalSubscriptionsBean(IGlobalSubscriptionsBean globalSubscriptionsBean) throws MgmtException
    {
        saveBean(globalSubscriptionsBean);
    }

    public void deleteGlobalSubscriptionsBean(IGlobalSubscriptionsBean globalSubscriptionsBean) throws MgmtException
    {
        deleteBean(globalSubscriptionsBean);
    }

    /**
     * The queues type, key MQ_QUEUES.
     */
    public List getQueuesBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_QUEUES");
    }

    public IQueuesBean getQueuesBean(String name) throws MgmtException
    {
        QueuesBean queuesBean = new QueuesBean(this);
        queuesBean.loadBean(name, "MQ_QUEUES");
        return queuesBean;
    }

    public IQueuesBean createQueuesBean(String name) throws MgmtException
    {
        QueuesBean queuesBean = new QueuesBean(this);
        queuesBean.createBean(name, "MQ_QUEUES", "105", "8.5");
        return queuesBean;
    }

    public void saveQueuesBean(IQueuesBean queuesBean) throws MgmtException
    {
        saveBean(queuesBean);
    }

    public void deleteQueuesBean(IQueuesBean queuesBean) throws MgmtException
    {
        deleteBean(queuesBean);
    }

    /**
     * The replication connections type, key MQ_REPLICATION_CONNECTIONS.
     */
    public List getReplicationConnectionsBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_REPLICATION_CONNECTIONS");
    }

    public IReplicationConnectionsBean getReplicationConnectionsBean(String name) throws MgmtException
    {
        ReplicationConnectionsBean replicationConnectionsBean = new ReplicationConnectionsBean(this);
        replicationConnectionsBean.loadBean(name, "MQ_REPLICATION_CONNECTIONS");
        return replicationConnectionsBean;
    }

    public IReplicationConnectionsBean createReplicationConnectionsBean(String name) throws MgmtException
    {
        ReplicationConnectionsBean replicationConnectionsBean = new ReplicationConnectionsBean(this);
        replicationConnectionsBean.createBean(name, "MQ_REPLICATION_CONNECTIONS", "105", "8.5");
        return replicationConnectionsBean;
    }

    public void saveReplicationConnectionsBean(IReplicationConnectionsBean replicationConnectionsBean) throws MgmtException
    {
        saveBean(replicationConnectionsBean);
    }

    public void deleteReplicationConnectionsBean(IReplicationConnectionsBean replicationConnectionsBean) throws MgmtException
    {
        deleteBean(replicationConnectionsBean);
    }

    /**
     * The key MQ_ROUTE_DIRECT is also the start of the JMS, SOAP and WS route keys, each of which
     * has its own methods.
     */
    public List getRouteDirectBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ROUTE_DIRECT");
    }

    public IRouteDirectBean getRouteDirectBean(String name) throws MgmtException
    {
        RouteDirectBean routeDirectBean = new RouteDirectBean(this);
        routeDirectBean.loadBean(name, "MQ_ROUTE_DIRECT");
        return routeDirectBean;
    }

    public IRouteDirectBean createRouteDirectBean(String name) throws MgmtException
    {
        RouteDirectBean routeDirectBean = new RouteDirectBean(this);
        routeDirectBean.createBean(name, "MQ_ROUTE_DIRECT", "105", "8.5");
        return routeDirectBean;
    }

    public void saveRouteDirectBean(IRouteDirectBean routeDirectBean) throws MgmtException
    {
        saveBean(routeDirectBean);
    }

    public void deleteRouteDirectBean(IRouteDirectBean routeDirectBean) throws MgmtException
    {
        deleteBean(routeDirectBean);
    }

    /**
     * The JMS direct route, key MQ_ROUTE_DIRECT_JMS.
     */
    public List getRouteDirectJmsBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ROUTE_DIRECT_JMS");
    }

    public IRouteDirectJmsBean getRouteDirectJmsBean(String name) throws MgmtException
    {
        RouteDirectJmsBean routeDirectJmsBean = new RouteDirectJmsBean(this);
        routeDirectJmsBean.loadBean(name, "MQ_ROUTE_DIRECT_JMS");
        return routeDirectJmsBean;
    }

    public IRouteDirectJmsBean createRouteDirectJmsBean(String name) throws MgmtException
    {
        RouteDirectJmsBean routeDirectJmsBean = new RouteDirectJmsBean(this);
        routeDirectJmsBean.createBean(name, "MQ_ROUTE_DIRECT_JMS", "105", "8.5");
        return routeDirectJmsBean;
    }

    public void saveRouteDirectJmsBean(IRouteDirectJmsBean routeDirectJmsBean) throws MgmtException
    {
        saveBean(routeDirectJmsBean);
    }

    public void deleteRouteDirectJmsBean(IRouteDirectJmsBean routeDirectJmsBean) throws MgmtException
    {
        deleteBean(routeDirectJmsBean);
    }

    /**
     * The SOAP direct route, key MQ_ROUTE_DIRECT_SOAP.
     */
    public List getRouteDirectSoapBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ROUTE_DIRECT_SOAP");
    }

    public IRouteDirectSoapBean getRouteDirectSoapBean(String name) throws MgmtException
    {
        RouteDirectSoapBean routeDirectSoapBean = new RouteDirectSoapBean(this);
        routeDirectSoapBean.loadBean(name, "MQ_ROUTE_DIRECT_SOAP");
        return routeDirectSoapBean;
    }

    public IRouteDirectSoapBean createRouteDirectSoapBean(String name) throws MgmtException
    {
        RouteDirectSoapBean routeDirectSoapBean = new RouteDirectSoapBean(this);
        routeDirectSoapBean.createBean(name, "MQ_ROUTE_DIRECT_SOAP", "105", "8.5");
        return routeDirectSoapBean;
    }

    public void saveRouteDirectSoapBean(IRouteDirectSoapBean routeDirectSoapBean) throws MgmtException
    {
        saveBean(routeDirectSoapBean);
    }

    public void deleteRouteDirectSoapBean(IRouteDirectSoapBean routeDirectSoapBean) throws MgmtException
    {
        deleteBean(routeDirectSoapBean);
    }

    /**
     * The WS direct route, key MQ_ROUTE_DIRECT_WS. The bean variable keeps the class name's
     * capital S after its lowercased first letter.
     */
    public List getRouteDirectWSBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ROUTE_DIRECT_WS");
    }

    public IRouteDirectWSBean getRouteDirectWSBean(String name) throws MgmtException
    {
        RouteDirectWSBean routeDirectWSBean = new RouteDirectWSBean(this);
        routeDirectWSBean.loadBean(name, "MQ_ROUTE_DIRECT_WS");
        return routeDirectWSBean;
    }

    public IRouteDirectWSBean createRouteDirectWSBean(String name) throws MgmtException
    {
        RouteDirectWSBean routeDirectWSBean = new RouteDirectWSBean(this);
        routeDirectWSBean.createBean(name, "MQ_ROUTE_DIRECT_WS", "105", "8.5");
        return routeDirectWSBean;
    }

    public void saveRouteDirectWSBean(IRouteDirectWSBean routeDirectWSBean) throws MgmtException
    {
        saveBean(routeDirectWSBean);
    }

    public void deleteRouteDirectWSBean(IRouteDirectWSBean routeDirectWSBean) throws MgmtException
    {
        deleteBean(routeDirectWSBean);
    }

    /**
     * The key MQ_ROUTE_SONIC has no DIRECT segment, unlike the other single route types.
     */
    public List getRouteSonicBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ROUTE_SONIC");
    }

    public IRouteSonicBean getRouteSonicBean(String name) throws MgmtException
    {
        RouteSonicBean routeSonicBean = new RouteSonicBean(this);
        routeSonicBean.loadBean(name, "MQ_ROUTE_SONIC");
        return routeSonicBean;
    }

    public IRouteSonicBean createRouteSonicBean(String name) throws MgmtException
    {
        RouteSonicBean routeSonicBean = new RouteSonicBean(this);
        routeSonicBean.createBean(name, "MQ_ROUTE_SONIC", "105", "8.5");
        return routeSonicBean;
    }

    public void saveRouteSonicBean(IRouteSonicBean routeSonicBean) throws MgmtException
    {
        saveBean(routeSonicBean);
    }

    public void deleteRouteSonicBean(IRouteSonicBean routeSonicBean) throws MgmtException
    {
        deleteBean(routeSonicBean);
    }

    /**
     * The plural key MQ_ROUTES is a type of its own, apart from the single route types.
     */
    public List getRoutesBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_ROUTES");
    }

    public IRoutesBean getRoutesBean(String name) throws MgmtException
    {
        RoutesBean routesBean = new RoutesBean(this);
        routesBean.loadBean(name, "MQ_ROUTES");
        return routesBean;
    }

    public IRoutesBean createRoutesBean(String name) throws MgmtException
    {
        RoutesBean routesBean = new RoutesBean(this);
        routesBean.createBean(name, "MQ_ROUTES", "105", "8.5");
        return routesBean;
    }

    public void saveRoutesBean(IRoutesBean routesBean) throws MgmtException
    {
        saveBean(routesBean);
    }

    public void deleteRoutesBean(IRoutesBean routesBean) throws MgmtException
    {
        deleteBean(routesBean);
    }

    /**
     * The WS protocol type, key MQ_WS_PROTOCOL. It is also the start of the URL endpoint key, and
     * its delete removes a folder.
     */
    public List getWSProtocolBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_WS_PROTOCOL");
    }

    public IWSProtocolBean getWSProtocolBean(String name) throws MgmtException
    {
        WSProtocolBean wSProtocolBean = new WSProtocolBean(this);
        wSProtocolBean.loadBean(name, "MQ_WS_PROTOCOL");
        return wSProtocolBean;
    }

    public IWSProtocolBean createWSProtocolBean(String name) throws MgmtException
    {
        WSProtocolBean wSProtocolBean = new WSProtocolBean(this);
        wSProtocolBean.createBean(name, "MQ_WS_PROTOCOL", "105", "8.5");
        return wSProtocolBean;
    }

    public void saveWSProtocolBean(IWSProtocolBean wSProtocolBean) throws MgmtException
    {
        saveBean(wSProtocolBean);
    }

    public void deleteWSProtocolBean(IWSProtocolBean wSProtocolBean) throws MgmtException
    {
        // Web-service protocols are deleted by folder path, like brokers and clusters, so
        // everything under the protocol's prefix is removed. The URL endpoint type below still
        // uses deleteBean.
        deleteFolderPath(wSProtocolBean.getConfigBeanNamePrefix());
    }

    /**
     * URL endpoints are deleted through deleteBean, even though the WS protocol type whose key
     * they extend is deleted by folder.
     */
    public List getWSProtocolUrlEndpointBeanNames() throws MgmtException
    {
        return listConfigElements("MQ_WS_PROTOCOL_URL_ENDPOINT");
    }

    public IWSProtocolUrlEndpointBean getWSProtocolUrlEndpointBean(String name) throws MgmtException
    {
        WSProtocolUrlEndpointBean wSProtocolUrlEndpointBean = new WSProtocolUrlEndpointBean(this);
        wSProtocolUrlEndpointBean.loadBean(name, "MQ_WS_PROTOCOL_URL_ENDPOINT");
        return wSProtocolUrlEndpointBean;
    }

    public IWSProtocolUrlEndpointBean createWSProtocolUrlEndpointBean(String name) throws MgmtException
    {
        WSProtocolUrlEndpointBean wSProtocolUrlEndpointBean = new WSProtocolUrlEndpointBean(this);
        wSProtocolUrlEndpointBean.createBean(name, "MQ_WS_PROTOCOL_URL_ENDPOINT", "105", "8.5");
        return wSProtocolUrlEndpointBean;
    }

    public void saveWSProtocolUrlEndpointBean(IWSProtocolUrlEndpointBean wSProtocolUrlEndpointBean) throws MgmtException
    {
        saveBean(wSProtocolUrlEndpointBean);
    }

    public void deleteWSProtocolUrlEndpointBean(IWSProtocolUrlEndpointBean wSProtocolUrlEndpointBean) throws MgmtException
    {
        deleteBean(wSProtocolUrlEndpointBean);
    }

}
