package progress.message.broker.gs;

import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentRoutingQueue;
import progress.message.broker.Authorize;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.ConnectEvt;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.FlowControlListener;
import progress.message.broker.FlowControlManager;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.IFlowController;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.IRoutingConfigListener;
import progress.message.broker.IStateListener;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubscriptionData;
import progress.message.broker.prAccessor;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.util.IndexedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectUtil;

public class GSManager extends DebugObject implements IRoutingConfigListener, IStateListener {
    private boolean ENABLE_FORWARDING = false;

    private static Label s_label = new Label();

    private transient AgentRegistrar m_reg;
    private GSPropagationRuleList m_rulesTable;
    private GSTransport m_transport = null;
    private GSPropagationClient m_propagation_client = null;
    private IGSRequestSender m_requestSender = null;
    private IGSSubscriptionExpirationManager m_expirationManager = null;
    private GSRoutingQueueListener m_routingQueueListener = null;
    private GSOrphanedMessageChecker m_gsOrphanedMessageChecker = null;

    /**
     * This is a list of nodes which have current remote subscriptions from this node. It is of form:
     * KEY                   VALUE
     * node name             GSNodeInfo
     */
    private Hashtable m_proxySubscriptionList = new Hashtable();

    /**
     * List of requests being sent to foreign nodes (using GSA)
     */
    private Hashtable m_requestList = new Hashtable();

    /**
     * The list of nodes which have been reconciled, mapped to the virtual clock of their last reconciliation.
     */
    Hashtable m_reconciledNodeList = new Hashtable();

    private static int m_localSubscriberCount = 0;

    /**
     * Contains nodes => GSTracker maps used for reporting current remote subscriptions
     * which this node represents
     */
    private Hashtable m_trackers = new Hashtable();
    private static String m_localNodeName = null;
    private AgentRoutingQueue m_routingQ = null;
    private int m_routingConfigIndex;

    private boolean m_started = false;

    public GSManager(AgentRegistrar reg) {
        super("GSManager");

        m_reg = reg;
        m_transport = new GSTransport(reg);
        m_propagation_client = new GSPropagationClient(reg, this, m_transport);
        m_routingQueueListener = new GSRoutingQueueListener(this);
        m_gsOrphanedMessageChecker = new GSOrphanedMessageChecker(this);

        m_requestSender = new GSStandbyRequestSender();
        m_expirationManager = new GSStandbySubscriptionExpirationManager();

        m_rulesTable = new GSPropagationRuleList(reg);

        s_label.setGuaranteed(true);
        // the remote broker contexts are never connected: only persistent subscriptions are kept for them
        s_label.setPersistent(true);
        s_label.setRouteLimit(1);

        m_localNodeName = Config.ROUTING_NODE_NAME;

        ENABLE_FORWARDING = Config.ENABLE_GLOBAL_SUBCRIPTIONS_FORWARDING;
        try {
            BrokerStateManager.getBrokerStateManager().registerListener(this);
        } catch (Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }

        if(DEBUG) {
            debug("enable_forwarding = " + ENABLE_FORWARDING);
            m_rulesTable.dump();
        }
    }

    public void stateChanging(int newState) {
    }

    /**
     * Reacts to broker state changes. States 1 to 3 switch to the active request sender and
     * expiration manager, 4 clears the in-memory tables, and 6 shuts both down and goes back to
     * the standby no-op versions. Any other state leaves everything unchanged.
     */
    public void stateChanged(int newState) throws Exception {
        switch (newState) {
        case 1:
        case 2:
        case 3:
            // If the active sender already exists, only restart it. The VC update and the
            // reconciliation push below must run once, on the first switch from standby.
            if (m_requestSender != null && m_requestSender instanceof GSRequestSender)
                m_requestSender.start();
            else
            {
                // All subscription requests have the same virtual clock when they are belong to one session.
                updateAllVCs();
                
                // The active sender is created only after every pending request has the new shared
                // clock. That way nothing it sends carries a clock from before the switch.
                m_requestSender = new GSRequestSender(m_reg.getFlowControlManager());
                m_requestSender.start();
                // push reconciliation requests to all target nodes
                Enumeration propagatees = m_proxySubscriptionList.elements();
                while (propagatees.hasMoreElements()) {
                    final GSNodeInfo ni = (GSNodeInfo)propagatees.nextElement();
                    final Hashtable rl = ni.getRequestList();
                    // Only nodes with registered requests get a reconciliation list. A node whose
                    // request list is empty or null is skipped.
                    if (rl != null && !rl.isEmpty()) 
                        m_transport.sendReconciliationList(ni.getNodeName(), ni, false);
                }
            }
            // The same rule as for the sender: reuse the active expiration manager if it exists,
            // otherwise replace the standby one.
            if (m_expirationManager != null && m_expirationManager instanceof GSSubscriptionExpirationManager)
                m_expirationManager.start();
            else 
            {
                m_expirationManager = new GSSubscriptionExpirationManager(m_reg, this, m_transport);
                m_expirationManager.start();
            }
            break;
        case 4:
            reset();
            break;
        case 6:
            if (m_requestSender != null)
                m_requestSender.shutdown();
            if (m_expirationManager != null)
                m_expirationManager.shutdown();
            // Standby instances are installed right after shutdown, so later calls to sendRequest,
            // onExpire and similar never reach a null field.
            m_requestSender = new GSStandbyRequestSender();
            m_expirationManager = new GSStandbySubscriptionExpirationManager();
            break;
        default:
            break;
        }
    }

    public void start() {
        try {
            AgentRegistrar.getAgentRegistrar().getRoutingConfig().addRoutingConfigListener(this);
            m_started = true;
            m_propagation_client.start();
        }  catch (Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }
    
    // Assigns one shared virtual clock to every pending request.
    private void updateAllVCs()
    {
        // Locks m_requestList so the set of requests being stamped cannot change in the middle of
        // the pass. Every request ends up with the same clock instance.
        synchronized(m_requestList) {
            final GSVirtualClock vc = GSVirtualClock.assignVirtualClock();
            final Enumeration e = m_requestList.elements();
            
            while(e.hasMoreElements()) {
                final GSRequest req = (GSRequest) e.nextElement();
                req.setVirtualClock(vc);
            }
         }      
    }
    
    public void shutdown() {
        if (getRequestSender() != null)
            getRequestSender().shutdown();
    }

    public void setupAdminHandlers() {
        try {
            m_propagation_client.setupGSPropagationClientHandlers();
        } catch (Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    public IGSRequestSender getRequestSender() {
        return m_requestSender;
    }

    public Label getLabel() {
        return s_label;
    }

    public void onExpire(BrokerSubscription bs) {
        m_expirationManager.onExpire(bs);
    }

    public String getNodeAppID(String remoteNode) {
        return RouterManager.getRemoteNodeGSAppID(remoteNode);
    }

    public boolean isForwardingEnabled() {
        return ENABLE_FORWARDING;
    }

    /**
     * Screens an incoming GSA control message from a client context. It returns false to reject
     * the message and true to let it through. Messages from null or interbroker contexts, and
     * messages with no subject, always pass.
     */
    public boolean checkGlobalSubscribe(IMgram mgram, IClientContext fromCC) {
        ISubject subject = null;
        String remoteNode = null;
        GSRequest req = null;

        if (fromCC == null)
            return true;

        if (fromCC.isInterbroker())
            return true;

        subject = mgram.getSubject();

        // if this is a multi subject, none of them is the
        // GSA subject so we can just go on.
        if (subject == null)
            return true;
        // Only a single (non-multi) GSA subject is inspected. Multi-subject messages fall through
        // to the final return true.
        if (!subject.isMultiSubject() && m_transport.isGSASubject(subject.getSubjectString())) {
            DataInput in = null;

            // inspect GSA subscribe/unsubscribe/reconcile requests
            try {
                // The subscribe and unsubscribe payload is a serialized GSRequest. Reconcile and
                // ping payloads are read field by field, and the fields must be read in the order
                // they were written: opcode byte, then for reconcile mask int and session int,
                // then the node name as UTF.
                if (m_transport.isGSASubscribe(mgram) || m_transport.isGSAUnsubscribe(mgram)) {
                    in = mgram.getPayloadInputStreamHandle();
                    req = GSRequest.deserialize(in);

                    if (DEBUG)
                        debug("checkGlobalSubscribe:" + req);

                    remoteNode = req.getHomeNodeName();
                } else if (m_transport.isGSAReconcile(mgram)) {
                    in = mgram.getPayloadInputStreamHandle();
                    // opcode ignored.
                    in.readByte();

                    // mask ignored.
                    in.readInt();

                    // sessionID ignored.
                    in.readInt();

                    // the remote broker node
                    remoteNode = in.readUTF();
                } else if (m_transport.isGSAPing(mgram)) {
                    in = mgram.getPayloadInputStreamHandle();
                    // opcode ignored.
                    in.readByte();

                    // the remote broker node
                    remoteNode = in.readUTF();
                } else {
                    // do nothing
                    return true;
                }
            } catch (IOException ex) {
                if (DEBUG)
                    debug("checkGlobalSubscribe: malformed request");
                // A payload that cannot be parsed is rejected rather than passed on.
                return false;
            }

            // A GSA message that names no remote node (null or empty) is rejected by the else
            // branch at the bottom.
            if (remoteNode != null && remoteNode.length() != 0) {
                // reject any messages with remoteBrokerNode that does not match our own
                if (!fromCC.isRemoteBroker()) {
                    return false;
                }

                // The node claimed in the payload must match the node encoded in the sender's GR
                // app ID. Otherwise one node could subscribe in another node's name.
                if (!remoteNode.equals(RouterManager.getRemoteNodeFromGRAppID(fromCC.getAppid()))) {
                    return false;
                }

                if (Config.ENABLE_SECURITY) {
                    String remoteUser = null;

                    // get the remote user
                    ClientSecurityContext secctx = fromCC.getCSC();
                    // Assumes a security context is present whenever security is enabled. A null
                    // CSC here would throw.
                    remoteUser = secctx.getUid();
                    boolean ok = m_reg.getRouterManager().checkNodePermission(remoteUser, remoteNode);
                    if (!ok) {
                        if (DEBUG)
                            debug("checkGlobalSubscribe: checkNodePermission failed !");
                        return false;
                    }

                }

                // Reconcile messages are trimmed of prohibited subscriptions and passed on. The
                // rejected part goes back to the sender in a separate mgram.
                if (m_transport.isGSAReconcile(mgram)) {
                    final IMgram rejectsMgram = m_transport.removeProhibitedSubscriptions(fromCC, mgram);
                    if (rejectsMgram != null) {
                        fromCC.sendThrough(rejectsMgram);
                    }
                    return true;
                }
                // Unsubscribe and ping messages pass after the node checks. Only subscribe is
                // authorized per topic and has its body rewritten.
                if (!m_transport.isGSASubscribe(mgram))
                    return true;

                if (DEBUG)
                    debug("checkGlobalSubscribe: GSA request");

                if (!okToSubscribe(req.getHomeNodeName(), req.getTopic())) {
                    return false;
                }

                // Complete the payload of the mgram with the receiving broker's name.
                req.setReceivingBrokerName(Config.BROKER_NAME);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutput out = new DataOutputStream(baos);
                try {
                    req.serialize(out);
                    baos.close();
                    byte newBody[] = baos.toByteArray();
                    mgram.setBody(newBody);
                    mgram.sync();
                } catch (IOException e) {
                    // If serialization fails, the message still passes with its original body.
                    // Only a warning is logged.
                    SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true without any check when access mediation is off. Permission code 2 is what is
     * checked against the node principal for the topic.
     */
    boolean okToSubscribe(String remoteNode, String subject) {
        if (Config.ENABLE_ACCESS_MEDIATION
            && !Authorize.checkPermission(getRemoteNodePrincipal(remoteNode), new Subject(subject), 2)) {
            if (DEBUG)
                debug("checkGlobalSubscribe: authorization check failed !");
            return false;
        }

        return true;
    }

    /**
     * Uses the principal of the first routing-user ACL entry for the node. It returns null when
     * the node is null, there is no security bean, or there are no ACLs.
     */
    public Principal getRemoteNodePrincipal(String remoteNode) {
        Principal remoteNodePrincipal = null;
        SecurityBean secdb = m_reg.getSecurityBean();
        if (remoteNode != null && secdb != null) {
            Vector routingUserACLs = secdb.getRoutingUserACLs(remoteNode);
            if (routingUserACLs != null && !routingUserACLs.isEmpty()) {
                RoutingUserAclEntry routingUserACL = (RoutingUserAclEntry)routingUserACLs.get(0);
                remoteNodePrincipal = routingUserACL.getPrincipal();
            } else {
                remoteNodePrincipal = null;
            }
        } else
            remoteNodePrincipal = null;
        return remoteNodePrincipal;
    }

    /**
     * This client context "CC" represents the "node" and is used to represent the state and subscription
     * list for the session. Keep in mind that multiple brokers can make up a node. the remote node name
     * is used to find the client id.
     * 
     * @param remoteNode name of remote node
     * @return the client context of the remote node
     */
    public IClientContext createRemoteNodeCC(String remoteNode) {
        // The client ID is derived from the node name. Repeated calls for the same node therefore
        // find the same context once it is registered.
        final long clientID = m_reg.getRouterManager().getRemoteNodeGSClientID(remoteNode);
        IClientContext remoteNodeCC = null;
        try {
            // EClientNotRegistered is the normal first-time path. It creates, logs and registers
            // the context.
            remoteNodeCC = m_reg.getClient(clientID);
        } catch (EClientNotRegistered e) {
            // create Client Context for remote node
            final String remoteNodeAppID = RouterManager.getRemoteNodeGSAppID(remoteNode);
            final String gsUserID = m_reg.getRouterManager().getGSUserID();
            final String gsPWD = m_reg.getRouterManager().getGSPWD();
            final ProgressPasswordUser principal = new ProgressPasswordUser(gsUserID, gsPWD);
            // no SSL session and no cipher suite for this client
            final ClientSecurityContext csc = new ClientSecurityContext(principal, Config.BROKER_UID, remoteNodeAppID, clientID, false, false, null,
                                                                        null, -1L);
            // lock the new remote node ClientContext and set the return variable
            remoteNodeCC = m_reg.lockContext(clientID, true, csc, null);
            try {
                m_reg.getLogManager().addEvent(new ConnectEvt(clientID, csc, false), false);
            } finally {
                remoteNodeCC.unlock(); // necessary when the ClientContext was
                                       // acquired/locked
            }
            if(DEBUG) debug("createRemodeNodeCC: created CC for " + remoteNode);
        }
        return remoteNodeCC;
    }

    /**
     * This client context "CC" represents the non-existent "node broker" and is used to represent the state and subscription
     * list for the session. Keep in mind that multiple brokers can make up a node. the remote node name & remote broker name
     * is used to find the client id.
     * 
     * @param remoteNode name of remote node
     * @param remoteBroker name of remote broker
     */
    void createRemoteBrokerCC(String remoteNode, String remoteBroker) {

        final long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(remoteNode, remoteBroker);

        IClientContext remoteBrokerCC = null;
        try {
            remoteBrokerCC = m_reg.getClient(clientID);
        } catch (EClientNotRegistered e) {

            // create Client Context for remote broker
            final String remoteBrokerAppID = RouterManager.getRemoteBrokerGSAppID(remoteNode, remoteBroker);
            final String gsUserID = m_reg.getRouterManager().getGSUserID();
            final String gsPWD = m_reg.getRouterManager().getGSPWD();
            final ProgressPasswordUser principal = new ProgressPasswordUser(gsUserID, gsPWD);
            // no SSL session and no cipher suite for this client
            ClientSecurityContext csc = new ClientSecurityContext(principal, principal.getName(), remoteBrokerAppID, clientID,
            false, false, null, null, -1L);
            // lock the new remote broker ClientContext and set the return variable
            remoteBrokerCC = m_reg.lockContext(clientID, true, csc, null);
            try {
                m_reg.getLogManager().addEvent(new ConnectEvt(clientID, csc, false), false);
            } finally {
                remoteBrokerCC.unlock(); // necessary when the ClientContext was
                                         // acquired/locked
            }
            if(DEBUG) debug("createRemodeBrokerCC: created CC for " + remoteNode + ", " + remoteBroker);

            createRemoteNodeCC(remoteNode);
        }
    }

    /**
     * Records and logs a failed remote request.
     * 
     * @param eventType
     * @param node
     * @param topic
     * @param requestVirtualClock
     * @param failureCode
     * @param reportingBroker
     */
    void onRequestFailure(int eventType, String node, String topic, GSVirtualClock requestVirtualClock, int failureCode, String reportingBroker) {
        // If this is a reconciliation update, we need to treat this as a special case...
        boolean reconciledSubjects = topic.equals("$ISYS.GSA.RECONCILED TOPICS");

        synchronized (m_reconciledNodeList) {
            // Find our last reconciliation for this remote node and only update the status
            // if this request is not older than it.
            GSVirtualClock lastReconcile = (GSVirtualClock)m_reconciledNodeList.get(node);

            // Failures from requests older than the node's last reconciliation are ignored for
            // status. For example, a request with clock 5 after reconciliation at clock 7 is
            // stale. The failure is still logged below either way.
            if ((lastReconcile == null) || (requestVirtualClock.compareTo(lastReconcile) >= 0)) {
                // update status for this remote node
                GSNodeInfo nodeInfo = (GSNodeInfo)m_proxySubscriptionList.get(node);
                if (!reconciledSubjects && nodeInfo != null) {
                    Hashtable topicInfoList = nodeInfo.getTopicInfoList();

                    GSTopicInfo topicInfo = (GSTopicInfo)topicInfoList.get(topic);

                    if (topicInfo != null) {
                        topicInfo.setFailureCode(failureCode);
                    }
                }
            }
            String topicStr = topic;
            if (reconciledSubjects) {
                topicStr = prAccessor.getString("RECONCILED_SUBJECTS");
            }

            // Logging happens only when a component context exists. Level 2 is passed straight to
            // logMessage.
            if (BrokerComponent.getComponentContext() != null) {
                Object[] obj = { Config.ROUTING_NODE_NAME, Config.BROKER_NAME, reportingBroker, node, topicStr, Integer.toString(failureCode) };
                BrokerComponent
                    .getComponentContext()
                    .logMessage(MessageFormat.format(prAccessor.getString("REMOTE_SUBSCRIBE_FAILURE"), obj), 2);
            }
        }
    }

    /**
     * Called when we receive a reconciliation response. Update our understanding of remote (sending) node.
     * 
     * @param node
     * @param virtualClock
     */
    void onNodeReconciliation(String node, GSVirtualClock virtualClock) {
        synchronized (m_reconciledNodeList) {
            m_reconciledNodeList.put(node, virtualClock);
        }
    }

    /**
     * This method will be called when a new subscription or selector is added.
     */
    public void globalSubscribe(BrokerSubscription bs, boolean newSubscription, boolean suppressNotification, Vector addedSelectors, Vector removedSelectors,
                                ISubject addedSubject, ISubject removedSubject) {
        doOperation(1, bs, newSubscription, suppressNotification, addedSelectors, removedSelectors, addedSubject, removedSubject);
    }

    /**
     * This method will be called when a subscription is deleted.
     * 
     * @param bs
     */
    public void globalUnsubscribe(BrokerSubscription bs) {
        doOperation(2, bs);
    }

    /**
     * Set a GSA propagation rule for a given topic. This will remove any previously defined rules for the passed-in topic.
     * 
     * @param topic
     * @param toNodes
     */
    public void setRule(String topic, Vector toNodes) {
        // Replacing a rule deletes every rule for the topic and then adds one rule whose target is
        // the comma-joined node list.
        deleteRule(topic, toNodes);
        addRule(topic, convertNodes(toNodes), null);
    }

    /**
     * Delete all GSA rules for the passed-in topic.
     * 
     * @param topic
     * @param toNodes
     */
    public void deleteRule(String topic, Vector toNodes) {
        deleteRule(topic); // delete rules based on topic only
    }

    /**
     * Delete the rule for the passed-in topic. Ignore any passed-in rule number.
     */
    public void deleteRule(String topic, int ruleNumber) {
        deleteRule(topic);
    }

    /**
     * Delete the rule for the passed-in topic. The topic is the only relevant piece
     * for how a specified rule should operate.
     * 
     * @param topic
     */
    public void deleteRule(String topic) {
        if (DEBUG) {
            debug("[deleteRule] topic = " + topic);
        }

        GSPropagationRule rule = null;
        // Only the first rule returned for the topic is removed and unwound. Any additional
        // matches stay in the table.
        final GSPropagationRule rules[] = m_rulesTable.getRule(topic);
        if (rules != null && rules.length > 0) {
            rule = rules[0]; // can only be one...
            m_rulesTable.deleteRule(rule);
        }
        internalDeleteRule(rule);
    }

    /**
     * Sends unsubscribe/update requests for every non-system local subscription whose subject
     * intersects the deleted rule. A null rule does nothing.
     */
    private void internalDeleteRule(GSPropagationRule rule) {
        BrokerSubscription bs;
        Iterator subjects;
        ISubject subject, nextSubject;

        if (rule == null) { // nothing to do
            return;
        }

        // With no local subscribers and no remote trackers there can be no proxy subscriptions to
        // undo.
        if (m_localSubscriberCount == 0 && m_trackers.size() == 0) { // nothing to do
            return;
        }

        Enumeration enu = m_reg.getAllSubscriptions();

        while (enu.hasMoreElements()) {
            bs = (BrokerSubscription)enu.nextElement();
            subject = bs.getSubject();
            // System, SonicMQ-internal and interbroker subscriptions are never propagated, so they
            // are skipped here and in every other rule walk.
            if (SessionConfig.isSystemSubject(subject) ||
                subject.isSonicMQSubject() ||
                bs.getClient().isInterbroker()) { // control msg
                continue;
            }

            subjects = null;
            nextSubject = subject;

            // does the rule match the subscription subject(s)?

            if (subject.isMultiSubject()) {
                subjects = subject.getMultiSubjects();
                nextSubject = (ISubject)subjects.next(); // guaranteed not null
            }

            // Each component of a multi-subject subscription is intersected with the rule on its
            // own. The loop variable is reused as the intersection result and then moved to the
            // next component.
            while (nextSubject != null) {
                nextSubject = computeRuleIntersect(bs, rule, nextSubject);
                if (nextSubject != null) {
                    if (DEBUG) {
                        debug("[deleteRule matches bs, rule ]" + rule.toString() + " [bs] " + subject);
                    }

                    // adjust/send proxy request
                    doProxySubscription(2, bs, nextSubject, rule, false, false, null, null);
                }

                if (subjects != null && subjects.hasNext())
                    nextSubject = (ISubject)subjects.next();
                else
                    nextSubject = null;
            }
        }
    }

    /**
     * Enable/disable forwarding of remote subscriptions to defined GSA rules.
     * @param forwarding
     */
    public void enableForwading(boolean forwarding) {
        ENABLE_FORWARDING = forwarding;

        if (DEBUG)
            debug("[enableForwading set to] " + forwarding);
    }

    /**
     * Add a rule for a given topic.
     * 
     * @param topic
     * @param toNode
     * @param fromNode
     */
    public void addRule(String topic, String toNode, String fromNode) {
        if (DEBUG)
            debug("[addGSRule] topic = " + topic + " toNode = " + toNode);

        // add the rule
        final GSPropagationRule rule = m_rulesTable.addRule(topic, toNode, fromNode);
        internalAddRule(rule);
    }

    /**
     * The counterpart of internalDeleteRule. It sends subscribe requests (treated as new
     * subscriptions) for every eligible local subscription that matches the rule.
     */
    private void internalAddRule(GSPropagationRule rule) {
        BrokerSubscription bs;
        Iterator subjects;
        ISubject subject, nextSubject;

        if (m_localSubscriberCount == 0 && m_trackers.size() == 0) { // nothing to do
            return;
        }

        final Enumeration enu = m_reg.getAllSubscriptions();
        while (enu.hasMoreElements()) {
            bs = (BrokerSubscription)enu.nextElement();
            subject = bs.getSubject();

            if (SessionConfig.isSystemSubject(subject) ||
                subject.isSonicMQSubject() ||
                bs.getClient().isInterbroker()) { // control msg
                continue;
            }

            subjects = null;
            nextSubject = null;

            // does the rule match the subscription subject(s)?
            if (bs.getSubject().isMultiSubject()) {
                subjects = bs.getSubject().getMultiSubjects();
                nextSubject = (ISubject)subjects.next(); // guaranteed not null
            }
            else {
                nextSubject = bs.getSubject();
            }

            while (nextSubject != null) {
                nextSubject = computeRuleIntersect(bs, rule, nextSubject);
                if (nextSubject != null) {
                    if (DEBUG) {
                        debug("[addRule matches bs, rule ]" + rule.toString() + " [bs] " + subject);
                    }

                    // send proxy request
                    doProxySubscription(1, bs, nextSubject, rule, true, false, null, null);
                }

                if (subjects != null && subjects.hasNext())
                    nextSubject = (ISubject)subjects.next();
                else
                    nextSubject = null;
            }
        }
    }

    /**
     * Update the specified rule. For now, that implies removing an existing one and adding a new one.
     */
    public void updateRule(String topic, int ruleNumber, String toNode, String fromNode) {
        // The rule number is ignored. The update replaces every rule for the topic with a single
        // one.
        deleteRule(topic, ruleNumber);
        addRule(topic, toNode, fromNode);
    }

    /**
     * Perform the operation for a whole subscription, without selector or subject changes.
     * 
     * @param op
     * @param bs The subscription
     */
    private void doOperation(int op, BrokerSubscription bs) {
        doOperation(op, bs, false, false, null, null, null, null);
    }

    /**
     * Perform subscribe (1) or unsubscribe (2). We also use this method to handle new
     * subscriptions, selector changes, and pruning during client disconnects.
     * 
     * @param op
     * @param bs
     * @param newSubscription
     * @param suppressNotification
     * @param addedSelectors
     * @param removedSelectors
     * @param addedSubject
     * @param removedSubject
     */
    private void doOperation(int op, BrokerSubscription bs, boolean newSubscription, boolean suppressNotification, Vector addedSelectors, 
                             Vector removedSelectors, ISubject addedSubject, ISubject removedSubject) {

	// Null subscriptions or subjects are ignored without any error.
	if(bs != null && bs.getSubject() != null)
	{
        if (SessionConfig.isSystemSubject(bs.getSubject()) ||
            bs.getSubject().isSonicMQSubject())
            return;

        Iterator subjects;

        if (bs.getClient().isInterbroker()) // control msg
            return;

        ISubject subject;

        subject = bs.getSubject();
        // Subscriptions from a remote node are propagated only when forwarding is on. They are not
        // counted in m_localSubscriberCount.
        if (bs.getClient().getRemoteNode() != null) {
            if (op == 1) {
                if (DEBUG)
                    debug("[remote subscribe for subject] " + subject + " [ENABLE_GS_FORWARDING?] " + ENABLE_FORWARDING);
            } else if (op == 2) {
                if (DEBUG)
                    debug("[remote unsubscribe for subject] " + subject + " [ENABLE_GS_FORWARDING?] " + ENABLE_FORWARDING);
            }

            if (!ENABLE_FORWARDING)
                return;
        } else {
            if (op == 1) {
                if (newSubscription) {
                    // Only new subscriptions increase the count, but every op 2 decreases it. The
                    // count assumes op 2 always removes a whole subscription that was counted
                    // once.
                    m_localSubscriberCount++;
                }
                if (DEBUG)
                    debug("[local subscribe for subject] " + subject);
            } else if (op == 2) {
                // this is always a whole subscription removal
                m_localSubscriberCount--;
                if (DEBUG)
                    debug("[local unsubscribe for subject] " + subject);
            }
        }

        // The counter above is kept up to date even when there are no rules, so rule changes later
        // can tell whether there are any subscribers.
        if (m_rulesTable.isEmpty()) { // nothing to do
            return;
        }


        Hashtable t = m_rulesTable.getRules();
        if (t == null || t.isEmpty()) {
            if (DEBUG)
                debug("no rules match with " + subject);

            return;
        }
        ISubject nextSubject;

        // Does the rule match the subscription subject(s)?
        // Each single subject is checked in turn; a subject name can contain wildcards.
        subjects = bs.getSubject().getSingleSubjects();
        if (subjects != null) {
            while (subjects.hasNext()) {
                Enumeration rules = t.elements();
                nextSubject = (ISubject)subjects.next(); // will not be null

                // subjects intersecting the added subject are handled with the added subject below
                if (addedSubject != null && addedSubject.hasIntersect(nextSubject))
                      continue;
                
                while (rules.hasMoreElements()) {
                    final GSPropagationRule rule = (GSPropagationRule)rules.nextElement();
                    final ISubject iSubject = computeRuleIntersect(bs, rule, nextSubject);

                    if (iSubject != null) {
                        if (DEBUG) {
                            debug("[intersection rule]" + rule.toString());
                        }

                        // adjust/send proxy request
                        doProxySubscription(op, bs, iSubject, rule, newSubscription, suppressNotification, addedSelectors, removedSelectors);
                    }
                }
            }
        }

        // Now iterate the merged subjects if they exist.
        if (op == 1) {
            if (addedSubject != null && addedSubject.isSubjectSet()) {
                subjects = addedSubject.getSingleSubjects();
                while (subjects.hasNext()) {
                    Enumeration rules = t.elements();
                    nextSubject = (ISubject)subjects.next(); // will not be null
                    while (rules.hasMoreElements()) {
                        final GSPropagationRule rule = (GSPropagationRule)rules.nextElement();
                        final ISubject iSubject = computeRuleIntersect(bs, rule, nextSubject);

                        if (iSubject != null) {
                            if (DEBUG) {
                                debug("[intersection rule]" + rule.toString());
                            }

                            // adjust/send proxy request
                            doProxySubscription(op, bs, iSubject, rule, true, suppressNotification, null, null);
                        }
                    }
                }
            }

            if (removedSubject != null && removedSubject.isSubjectSet()) {
                subjects = removedSubject.getSingleSubjects();
                while (subjects.hasNext()) {
                    Enumeration rules = t.elements();
                    nextSubject = (ISubject)subjects.next();

                    while (rules.hasMoreElements()) {
                        final GSPropagationRule rule = (GSPropagationRule)rules.nextElement();
                        final ISubject iSubject = computeRuleIntersect(bs, rule, nextSubject);

                        if (iSubject != null) {
                            if (DEBUG) {
                                debug("[intersection rule]" + rule.toString());
                            }

                            // adjust/send proxy request
                            doProxySubscription(2, bs, iSubject, rule, true, suppressNotification, addedSelectors, removedSelectors);
                        }
                    }
                }
            }
        }

        if (DEBUG) {
            dumpProxySubscriptionList();
            dumpRequestList();
        }
    }
	}

    /**
     * Reset our internal data structures.
     */
    private void reset() {
        // Clears the proxy, request and tracker state and zeroes the static subscriber count.
        m_proxySubscriptionList.clear();
        m_requestList.clear();

        m_localSubscriberCount = 0;
        m_trackers.clear();
    }

    /**
     * Analyze the intersection, if any, between a rule and a subscription.
     * 
     * @param bs subscription
     * @param rule GSA rule
     * @param subject subject of the subscription
     * @return subject to propagate or null if no intersection.
     */
    private ISubject computeRuleIntersect(BrokerSubscription bs, GSPropagationRule rule, ISubject subject) {
        // Subscriptions that come from another node only match when forwarding is enabled.
        if (bs.getClient().getRemoteNode() != null) {
            if (!matchForRemoteNode())
                return null;
        }

        return SubjectUtil.computeIntersectSubject(rule.getTopic(), subject);
    }

    /**
     * Returns if given node matches required policies for global subscription forwarding for remote node. Currently only checks the
     * ENABLE_FORWARDING flag.
     * 
     * @return whether remote node matches for global subscription forwarding
     */
    private boolean matchForRemoteNode() {
        return ENABLE_FORWARDING;
    }

    /**
     * Update our proxy requests for all appropriate nodes based on the passed-in subscription/rule match. The current selectors for topic X,
     * rule/node Y is known by virtue of previous GSA subscribe calls, so we simply add the incoming ones to the current list and replace.
     * 
     * @param op Whether we are subscribing,unsubscribing
     * @param bs Local subscription
     * @param iSubject Matched subject
     * @param rule Propagation rule
     * @param newSubscription New/local subscription
     * @param suppressNotification Don't send notification
     * @param addedSelectors Vector of added selectors
     * @param removedSelectors Vector of removed selectors
     */
    private void doProxySubscription(int op, BrokerSubscription bs, final ISubject iSubject, GSPropagationRule rule, boolean newSubscription,
                                     boolean suppressNotification, Vector addedSelectors, Vector removedSelectors) {
        // A null selector array means all selectors. Op 2 always sets it to a real array before it
        // is used.
        String selectors[] = null; // in other words, any and all.

        if (op == 1) // subscribe request
        {
            // if addedSelectors is null, we set addedSelectors
            // to be either bs.getSelectorStrings() or ""
            if (addedSelectors == null) {
                if (bs.getSelectorAtBroker()) // there is a selector applied at the receiving broker
                {
                    selectors = bs.getSelectorStrings();

                    if (selectors != null) {
                        addedSelectors = new Vector(selectors.length);
                        for (int ii = 0; ii < selectors.length; ii++) {
                            addedSelectors.addElement(selectors[ii]);
                        }
                    } else {
                        addedSelectors = new Vector(1);
                        addedSelectors.addElement("");
                    }
                } else { // no selector was applied on the broker
                    addedSelectors = new Vector(1);
                    addedSelectors.addElement("");
                }
            }
        } else {
            // When an unsubscribe carries added selectors, the empty selector is what gets
            // removed. Explicit removed selectors are used next, and after that the subscription's
            // own selectors.
            if (addedSelectors != null) {
                selectors = new String[1];
                selectors[0] = "";
            } else if (removedSelectors != null) {
                selectors = new String[removedSelectors.size()];

                for (int i = 0; i < removedSelectors.size(); i++) {
                    selectors[i] = (String)removedSelectors.get(i);
                }
            } else { // addedSelectors && removedSelectors == null
                if (bs.getSelectorAtBroker()) {
                    selectors = bs.getSelectorStrings();

                    if (selectors == null) {
                        selectors = new String[1];
                        selectors[0] = "";
                    }
                } else { // no selector at broker
                    selectors = new String[1];
                    selectors[0] = "";
                }
            }
        }

        final Enumeration toNodes = rule.getToNodeList().elements();

        String toNode;
        while (toNodes.hasMoreElements()) {
            toNode = (String)toNodes.nextElement();

            // Never propagates to the local node, and never back to the node a relayed
            // subscription came from, so requests cannot loop.
            if (toNode.equals(m_localNodeName)) { // don't do local
                continue;
            } else if (bs.getClient().getRemoteNode() != null) {
                // Don't send a propagation request to the source of a relayed request...
                if (bs.getClient().getRemoteNode().equals(toNode)) {
                    if (DEBUG) {
                        debug("Skipping GSA propagation to source node " + bs.getClient().getRemoteNode() + " for " + bs.getSubject());
                    }
                    continue;
                }
            }
            // Only nodes with a configured Sonic routing connection are sent requests.
            if (!isConfiguredNode(toNode)) {
                if (DEBUG)
                    debug("[This node is not known, can't send proxy request to ] " + toNode);

                continue;
            }

            if (op == 1) // subscribe request
                addOrUpdateProxySubscription(toNode, iSubject.getLookupName(), newSubscription, suppressNotification, addedSelectors,
                                             removedSelectors);
            else if (op == 2) // unsubscribe request
                deleteProxySubscription(toNode, iSubject.getLookupName(), suppressNotification, selectors);
        }
    }

    /**
     * Add or update selectors for a given topic for the passed-in node name.
     * 
     * @param node
     * @param topic
     * @param newSubscription
     * @param suppressNotification
     * @param addedSelectors
     * @param removedSelectors
     */
    private void addOrUpdateProxySubscription(String node, String topic, boolean newSubscription, boolean suppressNotification, Vector addedSelectors,
                                              Vector removedSelectors) {
        // find the current list for this node
        GSNodeInfo ni = (GSNodeInfo)m_proxySubscriptionList.get(node);
        if (ni == null) {
            // entry not found, create one
            ni = new GSNodeInfo(node);
            m_proxySubscriptionList.put(node, ni);
        }

        // update topic info
        boolean updateNeeded = ni.addOrUpdateTopic(topic, newSubscription, addedSelectors, removedSelectors);
        // A node entry is created even when no request is sent. Later updates then start from the
        // recorded topic state.
        if (!updateNeeded) {
            return;
        }

        // need updating, check to see if it's a known node
        if (!ni.isConfigured()) { // not a good node
            if (DEBUG) {
                debug("[This node is not known, can't send proxy request to ] " + node);
            }

            return;
        }

        // addOrUpdateTopic has just recorded the topic, so the lookup returns an entry.
        GSTopicInfo topicInfo = (GSTopicInfo)ni.getTopicInfoList().get(topic); // for sure, not null
        final String[] selectorsToSend = topicInfo.getSelectors();

        // send subscribe
        GSRequest req = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node, topic, selectorsToSend, 1, null);
        req.setSuppressNotification(suppressNotification);

        // The request is registered under its opcode key after it is queued. A later subscribe for
        // the same node and topic replaces the earlier entry.
        m_requestSender.sendRequest(req);

        if (DEBUG) {
            debug("[sending request #] " + req.getVirtualClockStr() + " [to node] " + node + " [topic] " + topic + " [selectors] " + selectorsToSend);
        }

        // register so we'll be prepared for the results...
        m_requestList.put(buildRequestKey(req), req);
        ni.register(req);

        if (DEBUG) {
            debug("[register request of node] " + node + " [topic] " + topic + " [selectors] " + selectorsToSend);
        }
    }

    /**
     * Try to delete a topic for the passed-in node. If there are still selectors remaining for the topic, then an update is sent to
     * the remote node instead of an unsubscribe.
     * 
     * @param node
     * @param topic
     * @param suppressNotification
     * @param selectors
     */
    private void deleteProxySubscription(String node, String topic, boolean suppressNotification, String[] selectors) {
        // find the current list for this node
        GSNodeInfo ni = (GSNodeInfo)m_proxySubscriptionList.get(node);
        if (ni == null) {
            return;
        }

        // update topic info
        boolean updateNeeded = ni.deleteTopic(topic, selectors); // note it is possible that topic still in topicInfoList
        // The node entry is dropped once it has no topics. ni is still used below even after it is
        // removed from the table.
        if (ni.getTopicInfoList().isEmpty()) {
            m_proxySubscriptionList.remove(node);
        }
        if (!updateNeeded) {
            return;
        }

        final GSTopicInfo topicInfo = (GSTopicInfo)ni.getTopicInfoList().get(topic); // might be null

        // check to see if it's a known node
        if (!ni.isConfigured()) { // not a known node
            if (DEBUG) {
                debug("[This node is not known, can't send proxy request to ] " + node);
            }

            return;
        }

        // there might not be an entry in m_requestList
        GSRequest req = (GSRequest)m_requestList.get(buildRequestKey(node, topic));
        if (req == null) {
            return;
        }

        // topic not found, no entry left for the topic, send unsubscribe
        if (topicInfo == null) {
            final GSRequest unsubreq = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node, topic, null, 2, null);
            req = unsubreq;

            // remove the old request and unregister
            m_requestList.remove(buildRequestKey(node, topic));
            ni.unregister(req);

            if (DEBUG) {
                debug("[sending unsubscribe request #] " + req.getVirtualClockStr() + " to [node] " + node + " [topic] " + topic);
            }
        } else {
            // send update
            final String[] selectorsToSend = topicInfo.getSelectors();

            final GSRequest updatereq = new GSRequest(Config.ROUTING_NODE_NAME, Config.BROKER_NAME, node, topic, selectorsToSend, 1, null);
            req = updatereq;
            req.setSuppressNotification(suppressNotification);

            if (DEBUG) {
                debug("[sending request #] " + req.getVirtualClockStr() + " [to node] " + node + " [topic] " + topic + " [selectors] " + selectorsToSend);
            }

            // register so we'll be prepared for the results...
            m_requestList.put(buildRequestKey(req), req);
            ni.register(req);
        }

        m_requestSender.sendRequest(req);
    }

    private void dumpProxySubscriptionList() {
        System.out.println("[ProxySubscriptionList Dump]: ");
        Enumeration enums = m_proxySubscriptionList.elements();
        while (enums.hasMoreElements()) {
            final GSNodeInfo ni = (GSNodeInfo)enums.nextElement();
            ni.dump();
        }
    }

    private void dumpRequestList() {
        System.out.println("[RequestList Dump]: ");
        Enumeration enums = m_requestList.elements();
        while (enums.hasMoreElements()) {
            final GSRequest req = (GSRequest)enums.nextElement();
            req.dump();
        }
    }

    static String buildRequestKey(String node, String topic) {
        return buildRequestKey(node, topic, 1);
    }

    static String buildRequestKey(String node, String topic, int opcode) {
        // Key format is opcode$node::topic. For example, opcode 1, node N1 and topic a.b give
        // "1$N1::a.b".
        return opcode + "$" + node + "::" + topic;
    }

    static String buildRequestKey(GSRequest req) {
        return buildRequestKey(req.getRemoteNodeName(), req.getTopic(), req.getOpCode());
    }

    static String convertNodes(Vector nodes) {
        Enumeration enu = nodes.elements();
        String toNodesString = "";
        
        while(enu.hasMoreElements()) {
            String aNode = (String)enu.nextElement();
            // Joins node names with commas and no spaces. For example, [A, B] gives "A,B", and an
            // empty vector gives "".
            toNodesString = toNodesString.length() == 0 ? aNode : toNodesString + "," + aNode;
        }
        return toNodesString;
    }

    private boolean isConfiguredNode(String nodeName) {
        Vector allNodes = getAllRoutingNodes();

        // The names are interned on both sides. Vector.contains uses equals, so the interning does
        // not change the result.
        return allNodes.contains(nodeName.intern());
    }

    static Vector getAllRoutingNodes() {
        Vector nodeNames = new Vector();

        try {
            Vector routings = AgentRegistrar.getAgentRegistrar().getRoutingConfig().getRoutingConnections();

            RoutingConnectionInfo r = null;

            // Only routing connections of the Sonic route type count as nodes. If reading the
            // config fails, the result is an empty vector.
            int numMatches = routings.size();
            for (int i = 0; i < numMatches; i++) {
                r = (RoutingConnectionInfo)routings.elementAt(i);
                if (r.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC)
                    nodeNames.add(r.getRoutingNodeName().intern());
            }
        }
        catch (Exception e) {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }

        return nodeNames;
    }

    /**
     * Called to get the proxy subscription info for a node.
     * 
     * @param node The name of the remote node.
     */
    public GSNodeInfo getNodeInfo(String node) {
        return (GSNodeInfo)m_proxySubscriptionList.get(node);
    }

    /** 
     * Called when we encounter a failed connection to a remote agent.
     */

    public void onFailedConnection(IRemoteBroker rb) {
        // Neighbor brokers are not remote nodes, so their connection failures do not affect
        // expiration.
        if (rb.isNeighbor())
            return;
        m_expirationManager.onFailedConnection(rb);
    }

    /**
     * Called when we encountered a failed connection initiation to a remote broker.
     */
    public void onFailedConnectInitiation(IRemoteBroker rb) {
        if (rb.isNeighbor())
            return;
        m_expirationManager.onFailedConnectInitiation(rb);
    }

    public void notifyRemoteNodeWayOutUpdate(String remoteNode) {
        m_expirationManager.notifyRemoteNodeWayOutUpdate(remoteNode);
    }

    /**
     * Called when a new connection is established to a remote agent, either initiated
     * by the remote agent (inbound) or by us (outbound).
     */
    public void onNewConnection(IRemoteBroker rb, boolean inbound) {
        if (rb.isNeighbor()) {
            if (DEBUG)
                debug("onNewConnection: Neighbor connected" + (inbound == true ? "(inbound):" : "(outbound):") + rb.getBrokerName());

            // A neighbor connecting gets the GSIB reconciliation list. A remote node connecting is
            // handled by the expiration manager instead.
            m_transport.sendGSIBReconciliationList((INeighbor)rb);
        }
        else {
            if (DEBUG)
                debug("onNewConnection: Remote Node connected" + (inbound == true ? "(inbound):" : "(outbound):") + rb.getNodeName() + ":" +
                                rb.getBrokerName());

            m_expirationManager.onNewConnection(rb, inbound);
        }
    }

    /**
     * Called when we match a message with a remote subscription.
     * 
     * @param bs
     * @param m
     */
    public void onSubjectMatch(BrokerSubscription bs, IMgram m) {
        // do nothing for simple broker subscriptions
        if (!(bs instanceof MergedBrokerSubscription))
            return;

        // The routing queue is looked up lazily and cached on first use.
        if (m_routingQ == null)
            m_routingQ = m_reg.getQueueProc().getRoutingQueue();

        // A ping is sent each time the matched bytes for one tracker go over half the routing
        // queue's maximum size. For example, with a 10 MB queue a ping follows each 5 MB of
        // matches, and then the count resets.
        final long pingThreshold = m_routingQ.getMaxQueueSizeInBytes() / 2;

        String rn = bs.getClient().getRemoteNode();
        GSTracker nodeTracker = locateGSTracker(rn, bs.getTopic());

        if (nodeTracker != null) {
			boolean pingNow=false;
			synchronized(nodeTracker)
			{
				nodeTracker.messageMatched(m);

				if (nodeTracker.getMessageMatchSize() > pingThreshold)
				{
					nodeTracker.resetMatchStats();
					pingNow = true;
				}
			}
			// The ping is sent outside the tracker lock so the transport call does not hold it.
			if (pingNow) 
				m_transport.sendPing(bs);
        }
    }

    public GSTransport getTransport() {
        return m_transport;
    }

    public GSOrphanedMessageChecker getGSOrphanedMessageChecker() {
        return m_gsOrphanedMessageChecker;
    }

    public GSRoutingQueueListener getRoutingQueueListener() {
        return m_routingQueueListener;
    }

    /**
     * Our declaration that we are about to allocate a remote subscription for the
     * passed-in remote node name. This is called even if the given node already
     * has at least one remote subscription.
     * 
     * @param mbs
     */
    public void allocateGSTracker(MergedBrokerSubscription mbs) {
        final String node = mbs.getClient().getRemoteNode();

        synchronized (m_trackers) {
            // The per-node tracker is the parent and each merged subscription adds a leaf by
            // topic. Expiration monitoring starts for a node only when it gets its first tracker,
            // and only after start().
            final GSTracker t = new GSTracker(node, mbs); // leaf	
            GSTracker nt = (GSTracker)m_trackers.get(node);
            if (nt == null) {
                nt = new GSTracker(node);
                m_trackers.put(node, nt);
                if (m_started)
                    m_expirationManager.startExpirationMonitoring(node);
            }

            nt.addChild(mbs.getTopic(), t);
        }
    }

    /**
     * Complement of allocateGSTracker(), removes the specified remote subscription and deletes
     * the per-node stats once the node has no remote subscriptions left.
     * 
     * @param mbs
     */
    public void freeGSTracker(MergedBrokerSubscription mbs) {

        final String node = mbs.getClient().getRemoteNode();

        synchronized (m_trackers) {
            final GSTracker nt = (GSTracker)m_trackers.get(node);

            if (nt != null) {
                nt.removeChild(mbs.getTopic());
                // Expiration monitoring stops when the last child for the node is removed.
                if (!nt.hasChildren()) {
                    m_trackers.remove(node);
                    if (m_started)
                        m_expirationManager.stopExpirationMonitoring(node);
                }
            }
        }
    }

    /**
     * Called to get a remote subscription that matches given parameters.
     */
    public GSTracker locateGSTracker(String node, String topic) {

        final GSTracker nt = (GSTracker)m_trackers.get(node);
        if (nt == null)
            return null;

        return nt.getChild(topic);
    }

    /**
     * Called to get remote subscription summary for given node.
     */
    public GSTracker locateGSTracker(String node) {
        return (GSTracker)m_trackers.get(node);
    }

    public ArrayList getRemoteSubscriptionSummary(String prefix, boolean getAllNodes) {
        final boolean useFilter = (prefix == null || prefix.length() <= 0) ? false : true;
        final ArrayList al = new ArrayList();

        synchronized (m_trackers) {
            Enumeration enu = m_trackers.elements();
            GSTracker nt = null;

            while (enu.hasMoreElements()) {
                nt = (GSTracker)enu.nextElement();
                if (useFilter && !nt.getRemoteNodeName().startsWith(prefix)) {
                    continue;
                }

                final IRemoteSubscriptionSummary s = RuntimeDataFactory.createRemoteSubscriptionSummary(nt.getRemoteNodeName(), nt.getMessageCount(),
                                                                                                  nt.getMessageSize(), true);
                al.add(s);
            }

            if (!getAllNodes)
                return al;

            Enumeration routingNodes = getAllRoutingNodes().elements();
            String nodeName = null;

            while (routingNodes.hasMoreElements()) {
                nodeName = (String)routingNodes.nextElement();
                // Configured nodes without a tracker are reported with zero counts and the active
                // flag false. Nodes that have trackers were already added above.
                if (useFilter && !nodeName.startsWith(prefix) || (GSTracker)m_trackers.get(nodeName) != null) {
                    continue;
                }

                final IRemoteSubscriptionSummary s = RuntimeDataFactory.createRemoteSubscriptionSummary(nodeName, 0L, 0L, false);
                al.add(s);
            }

            return al;
        }
    }

    public ArrayList getRemoteSubscriptionSummary(String prefix) {
        return getRemoteSubscriptionSummary(prefix, false);
    }

    public ArrayList getRemoteSubscriptionTopics(String node, String pattern) {
        final ArrayList al = new ArrayList();
        final GSTracker nt = (GSTracker)m_trackers.get(node);

        if (nt == null)
            return al;

        int[] pvec = null;
        int[] tvec = null;

        // A null, empty or "#" pattern matches every topic. Otherwise only topics whose match
        // vector is a subset of the pattern are listed.
        final boolean useFilter = (pattern == null || pattern.length() <= 0 || pattern.equals("#")) ? false : true;
        if (useFilter)
            pvec = SubjectUtil.computeMatchVector(pattern, true);

        synchronized (nt) {
            final Enumeration enu = nt.getChildren();

            while (enu.hasMoreElements()) {
                final GSTracker tracker = (GSTracker)enu.nextElement();

                if (!useFilter) {
                    al.add(tracker.getTopic());
                    continue;
                }

                tvec = SubjectUtil.computeMatchVector(tracker.getTopic(), true);

                try {
                    // Topics whose subset check throws are left out without any message.
                    if (SubjectUtil.isSubset(tvec, pvec))
                        al.add(tracker.getTopic());
                }
                catch (Exception e) {
                }
            }
        }

        return al;
    }

    public ArrayList getTrackers(String node) {
        final GSTracker nt = (GSTracker)m_trackers.get(node);
        final ArrayList al = new ArrayList();
        
        if (nt == null)
            return al;

        synchronized (nt) {
            // The first entry is the node-level tracker and the per-topic children follow it.
            SubscriptionData s = new SubscriptionData(nt.getClientId(), // client ID
                            nt.getTopic(), // topic
                            nt.getSelectors(), // selectors
                            nt.getSelectorAtBroker(), // selectors on subscriber or broker? 
                            nt.getMessageCount(), // message count
                            nt.getMessageSize()); // total message size
            al.add(s);

            final Enumeration enu = nt.getChildren();

            while (enu.hasMoreElements()) {
                final GSTracker tracker = (GSTracker)enu.nextElement();

                s = new SubscriptionData(tracker.getClientId(), // client ID
                                tracker.getTopic(), // topic
                                tracker.getSelectors(), // selectors
                                tracker.getSelectorAtBroker(), // selectors on subscriber or broker? 
                                tracker.getMessageCount(), // message count
                                tracker.getMessageSize()); // total message size

                al.add(s);
            }
        }

        return al;
    }
    
    /**
     * Returns the contributing subscriptions of all remote node subscriptions.
     */
    public Enumeration getAllRemoteSubscriptionsPerBroker()
    {        
    	Vector v = new Vector();
        Enumeration nodeEnum = null;

        synchronized (m_trackers) {
            // The tracker table is cloned under the lock so client contexts can be locked without
            // holding m_trackers.
            nodeEnum = ((Hashtable)m_trackers.clone()).elements();
        }
        
        while(nodeEnum.hasMoreElements()) {
            final GSTracker nt = (GSTracker)nodeEnum.nextElement();
            final String rn = nt.getRemoteNodeName();
            final long cid = m_reg.getRouterManager().getRemoteNodeGSClientID(rn);
            // The context is locked while its subscriptions are read, and the finally block always
            // unlocks it.
            final IClientContext cc = m_reg.lockContext(cid);
            
            if(cc != null) 
            {
                try {
                    final Hashtable msubs = cc.getSubscriptions();
                    Enumeration msubEnum = msubs.elements();
                    
                    while(msubEnum.hasMoreElements()) {
                        final BrokerSubscription bs = (BrokerSubscription) msubEnum.nextElement();
                        
                        if(!(bs instanceof MergedBrokerSubscription))
                            continue;
                        
                        final MergedBrokerSubscription mbs = (MergedBrokerSubscription) bs;
                        final LongHashTable bsubs = mbs.getContributors();
                        LongHashTable shallowClone = null;
                        synchronized(bsubs)
                        {
                        	// The contributor table is copied under its own monitor so it can be
                        	// iterated while other threads change it.
                        	shallowClone = (LongHashTable)bsubs.clone();
                        }	
                        Enumeration enu = shallowClone.elements();
                        while (enu.hasMoreElements()) {
                            final BrokerSubscription bbs = (BrokerSubscription) enu.nextElement();
                            v.add(bbs);
                        }
                    }
                }
                finally {
                    cc.unlock();
                }
            }
        }
       
        return v.elements();
    }

    /**
     * Called to get all globally-defined rules matching optional prefix.
     * 
     * @return a vector of GSA rules.
     */
    public Vector getGSRules(String prefix) {
        final boolean useFilter = (prefix == null || prefix.length() <= 0) ? false : true;
        final Vector rules = new Vector();

        // search our local rules
        synchronized (m_rulesTable) {
            final Enumeration enu = m_rulesTable.getRules().elements();
            GSPropagationRule aRule = null;

            while (enu.hasMoreElements()) {
                aRule = (GSPropagationRule)enu.nextElement();
                if (useFilter && !aRule.getTopic().startsWith(prefix))
                    continue;

                rules.addElement(aRule);
            }
        }

        return rules;
    }

    public boolean isStarted() {
        return m_started;
    }

    /**
     * The purpose of intercepting otherwise undeliverable GSA gram's here is to stop
     * them on ERROR or EXPIRED topics if destination does not exist ( for instance, an old version ). This
     * saves reaching repeatedly the retry thresholds through all the queues, which can be a lengthy process
     * and contributes to lower the performance.
     * 
     * @param mgram
     * @param reason
     * @throws InterruptedException
     */
    public void processUndeliveredInterceptor(IMgram mgram, int reason) throws InterruptedException {
        // Only the active broker intercepts. Only GSA subscribe and reconcile grams are handled.
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;

        // if not a GSA subscribe or reconcile gram, nothing to do
        if (!m_transport.isGSASubscribe(mgram) && !m_transport.isGSAReconcile(mgram))
            return;

        GSRequest gsRequest = null;
        String sourceNode;
        String sourceBroker;
        String topicStr;

        try {
            final DataInput in = mgram.getPayloadInputStreamHandle();
            if (m_transport.isGSASubscribe(mgram)) {
                // reconstruct your request from incoming data
                gsRequest = GSRequest.deserialize(in);
                sourceNode = gsRequest.getHomeNodeName();
                sourceBroker = gsRequest.getHomeBrokerName();
                topicStr = gsRequest.getTopic();
            } else {
                in.readByte(); // opcode ignored
                final int mask = in.readInt();
                in.readInt(); // sessionID ignored.
                sourceNode = in.readUTF();
                sourceBroker = in.readUTF();
                // For reconcile grams a request on the reconciled-topics pseudo-topic is built
                // from the header fields and the master reconcile clock, so the failure can be
                // reported like a subscribe failure.
                final String topic = "$ISYS.GSA.RECONCILED TOPICS";
                topicStr = prAccessor.getString("RECONCILED_SUBJECTS");
                final GSVirtualClock masterReconcileClock = GSVirtualClock.unserialize(in);

                gsRequest = new GSRequest(sourceNode, sourceBroker, mgram.getRouting(), topic, new String[0], 1, masterReconcileClock);
                // Bit 8 of the reconcile mask is the suppress-notification flag.
                if (((mask & 8) == 8)) {
                    gsRequest.setSuppressNotification(true);
                } else {
                    gsRequest.setSuppressNotification(false);
                }
            }
        } catch (IOException ex) {
            // ignore this message and skip processing it. Just drop it on the floor
            if (DEBUG) {
                debug("processUndelivered: malformed remote subscribe request");
            }

            return;
        }

        final String remoteNode = mgram.getRouting();
        // Reason 18 is reported as reason 20.
        if (reason == 18) {
            reason = 20;
        }
        if (!gsRequest.getSuppressNotification()) {
            BrokerManagementNotificationsHelper.sendRemoteSubscribeFailureNotification(sourceBroker, sourceNode, Config.BROKER_NAME, remoteNode, topicStr,
                                                                                       reason);
        }
        getRequestSender().sendRequestFailure(gsRequest, remoteNode, reason, Config.BROKER_NAME);
    }

    /**
     * Put outgoing proxy requests on a separate thread so we don't hold up processing.
     * 
     * Used on the active broker only.
     * 
     */
    public class GSRequestSender extends DebugThread implements FlowControlListener, IFlowController, IGSRequestSender {
        FlowControlManager m_flowControlManager = null;

        /*
         * Per-node queues (IndexedList) of requests waiting to be sent, and the queues blocked by flow control.
         */
        Hashtable m_toBeSentList = new Hashtable();
        Hashtable m_blockedList = new Hashtable();
        Hashtable m_resumedList = new Hashtable(); // lets us know that we got a resume while we were sending, but weren't done.

        boolean m_blocked = false;
        boolean m_running = false;

        GSRequestSender(FlowControlManager flowControlManager) {
            super("GSRequestSender");
            m_flowControlManager = flowControlManager;
        }

        public void start() {
            if (m_running) // already running
                return;

            super.start();
            m_running = true;
        }

        public void shutdown() {
            if (!m_running) // not running
                return;

            super.shutdown();
            m_running = false;
        }

        private final String getNodeName(IMgram mgram) {
            return mgram.getRoutingHandle().getRouting();

        }

        public synchronized void nack(IMgram mgram, IAgentQueue target) {
            nack(mgram, mgram.getEnqueuedSize(), target, null);
        }

        /**
         * Sets m_blocked so threadMain leaves the request queued. It moves the node's queue to the
         * blocked table and registers for a resume through the flow control manager.
         */
        public synchronized void nack(IMgram mgram, int size, IAgentQueue target, String[] blockedRoutes) {
            m_blocked = true;

            final String localDest = target.getQueueAddress();
            String node = null;

            node = getNodeName(mgram);
            if (DEBUG) {
                debug("Received a nack for node " + node);
            }

            IndexedList nodeQueue = (IndexedList)m_toBeSentList.remove(node);

            if (nodeQueue != null) {
                m_blockedList.put(node, nodeQueue);
                if (DEBUG) {
                    debug("Moved queue for node " + node + " to blocked list");
                }
            }

            // This keeps the global flow control info up to date.
            m_flowControlManager.addFlowControlListener(this, localDest, node, size, blockedRoutes);
        }

        public void block(IMgram m, int size, IAgentQueue target, String[] blockedRoutes) {
            return;
        }

        public void block(IMgram m, IAgentQueue target) {
            return;
        }

        /**
         * Asks the FlowControlManager whether the destination is globally blocked.
         */
        public boolean checkGlobalBlocked(String localDestination, IMgram mgram) {
            String node;

            node = getNodeName(mgram);

            // (a) Check to see if we have recently received a global resume for the destination.
            synchronized (this) {
                // A resume received since the last check counts once as "not blocked", and the
                // check then clears it.
                if (m_resumedList.get(node) != null) {
                    m_resumedList.remove(node);
                    if (DEBUG) {
                        debug("Removed node " + node + " from resumed list");
                    }
                    return true;
                }
            }

            final boolean notBlocked = !(m_reg.getFlowControlManager().isDestinationGloballyBlocked(localDestination));
            if (DEBUG) {
                debug("Node " + node + " is" + (notBlocked ? " not" : "") + " globally blocked");
            }

            return notBlocked;
        }

        // There is no local flow control for GS entries.
        public boolean isDestinationLocalBlocked(IMgram mgram) {
            return false;
        }

        public void onResumeReply(IMgram m) throws EMgramFormatError {
            return;
        }

        public void disconnect() {
            return;
        }

        public void addBlockingDestinations(ArrayList al) {
            synchronized (this) {
                if (m_blockedList.size() == 0)
                    return;

                final Iterator iter = m_blockedList.keySet().iterator();
                while (iter.hasNext()) {
                    final String node = (String)iter.next();
                    al.add(node);
                }
            }
        }

        /**
         * On receipt of a resume message, remove the blocked flag on the queue for the appropriate remote broker and allow the request
         * sender to resume.
         */
        public boolean onQueueResume(Object destKey, String localDestination, int size) {
            String node;

            node = (String)destKey;

            if (DEBUG) {
                debug("Received resume for node " + node);
            }

            synchronized (this) {
                // A resume for a node that is not blocked here is ignored, and false is returned.
                if (m_blockedList.get(node) == null) {
                    if (DEBUG) {
                        debug("WARNING: Not locally blocked, resume ignored: " + node);
                    }
                    return false;
                }

                final IndexedList nodeQueue = (IndexedList)m_blockedList.remove(node);

                if (nodeQueue != null) {
                    m_toBeSentList.put(node, nodeQueue);
                    if (DEBUG) {
                        debug("Moved queue for node " + node + " back to to be sent list");
                    }
                }
                // Remember the resume for the next global blocked check.
                m_resumedList.put(node, new Integer(size));
                notifyAll();
            }

            return true;
        }

        public boolean isConnected() {
            return true;
        }

        public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker) {
            m_transport.sendRequestFailure(gsRequest, remoteNode, reason, reportingBroker);
        }

        public void sendRequest(IGSRemoteRequest request) {
            synchronized (this) {
                if (request instanceof GSRequest) {
                    final GSRequest gr = (GSRequest)request;
                    // Requests without a clock get one when they are queued. Requests stamped by
                    // updateAllVCs keep the shared clock.
                    if (gr.getVirtualClock() == null) {
                        gr.setVirtualClock(GSVirtualClock.assignVirtualClock());
                    }
                }
                final String node = request.getRemoteNodeName();
                final String key = request.getUniqueKey();
                IndexedList nodeQueue = (IndexedList)m_toBeSentList.get(node);

                if (DEBUG) {
                    debug("Received request for node " + node + ", key " + key + ", op " + request.opStr());
                }

                // New requests for a blocked node go onto its blocked queue, so they keep their
                // order behind the pending ones.
                if (nodeQueue == null) {
                    nodeQueue = (IndexedList)m_blockedList.get(node);
                    if (DEBUG && nodeQueue != null) {
                        debug("Found node queue on blocked list");
                    }
                } else {
                    if (DEBUG) {
                        debug("Found node queue on to be sent list");
                    }
                }

                if (nodeQueue == null) {
                    nodeQueue = new IndexedList();
                    m_toBeSentList.put(node, nodeQueue);
                    if (DEBUG) {
                        debug("Created node queue");
                    }
                }

                // The request decides whether it is added to the node queue.
                if (request.preNodeQueueInsertionInterceptor(nodeQueue)) {
                    nodeQueue.appendNoDup(key, request);
                }
                notifyAll();
            }
        }

        /**
         * Blocks until some unblocked node queue has a head request. The request stays queued
         * until it has actually been sent.
         */
        private IGSRemoteRequest getNextRequest() throws InterruptedException {
            IGSRemoteRequest request = null;

            synchronized (this) {
                IndexedList nodeQueue;

                while (true) {
                    if (!m_toBeSentList.isEmpty()) {
                        final Enumeration enu = m_toBeSentList.elements();

                        while (enu.hasMoreElements()) {
                            nodeQueue = (IndexedList)enu.nextElement();

                            if (nodeQueue.count() > 0) {
                                request = (IGSRemoteRequest)nodeQueue.head().obj;
                                break;
                            }
                        }
                    }
                    if (request != null) {
                        break;
                    }
                    wait();
                }
            }
            return request;
        }

        public void threadMain() {
            IGSRemoteRequest request = null;
            String node;
            IndexedList nodeQueue;

            if (DEBUG)
                debug("GSRequestSender thread started");

            while (!isShuttingDown()) {
                try {
                    request = getNextRequest();
                    if (request != null) {
                        // m_blocked is cleared before sending. If a nack happens during the send,
                        // the request stays at the head of the blocked queue and is retried after
                        // the resume.
                        m_blocked = false;
                        m_transport.sendRequest(request, this);
                        if (!m_blocked) {
                            if (DEBUG) {
                                debug(" Sent request for node " + request.getRemoteNodeName() + ", key " + request.getUniqueKey() + ", op " +
                                      request.opStr());
                            }
                            node = request.getRemoteNodeName();
                            synchronized (this) {
                                nodeQueue = (IndexedList)m_toBeSentList.get(node);
                                if (nodeQueue != null) {
                                    nodeQueue.remove(request.getUniqueKey());
                                    if (DEBUG) {
                                        debug("Removed sent request from node queue");
                                    }
                                    if (nodeQueue.count() == 0) {
                                        m_toBeSentList.remove(node);
                                        if (DEBUG) {
                                            debug("Removed empty node queue");
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (InterruptedException iex) {
                    // An interrupt ends the thread only during shutdown. Otherwise the loop goes
                    // on.
                    if (isShuttingDown()) {
                        return;
                    }
                }
            }
        }

        public String getBlockedDestinationsAsString() {
            Hashtable blockedListCopy = null;

            synchronized (this) {
                if (!m_blocked)
                    return null;

                if (m_blockedList.size() == 0)
                    return null;

                blockedListCopy = (Hashtable)m_blockedList.clone();
            }

            final StringBuffer resultBuffer = new StringBuffer();
            boolean first = true;

            final Iterator iter = blockedListCopy.keySet().iterator();
            while (iter.hasNext()) {
                final String node = (String)iter.next();
                if (first)
                    first = false;
                else
                    resultBuffer.append(", ");

                resultBuffer.append(node).append(" (node)");
            }
            return resultBuffer.toString();
        }
    }

    /**
     * A no-op sender used on the standby broker. Requests and failure reports are dropped.
     */
    public class GSStandbyRequestSender implements IGSRequestSender {
        public void start() {
        }

        public void shutdown() {
        }

        public void sendRequest(IGSRemoteRequest request) {
        }

        public void sendRequestFailure(GSRequest gsRequest, String remoteNode, int reason, String reportingBroker) {
        }
    }

    public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting) {
        // Only a whole route being added or removed is handled. When both old and new routing are
        // present, the change is ignored.
        if (oldRouting == null && newRouting != null) // add a new routing
        {
            final String newRoutingNodeName = newRouting.getRoutingNodeName();
            addRouting(newRoutingNodeName);
            if (DEBUG)
                debug("GSManager.IRoutingConfigChanged(), [adding new routing : ] " + newRoutingNodeName);
        } else if (newRouting == null && oldRouting != null) // delete a routing
        {
            final String oldRoutingNodeName = oldRouting.getRoutingNodeName();
            deleteRouting(oldRoutingNodeName);
            if (DEBUG)
                debug("GSManager.IRoutingConfigChanged(), [deleting routing : ] " + oldRoutingNodeName);
        }
    }

    public void setRoutingConfigIndex(int index) {
        m_routingConfigIndex = index;
        if (DEBUG)
            debug("GSManager.setRoutingConfigIndex() set to " + index);
    }

    public int getRoutingConfigIndex() {
        return m_routingConfigIndex;
    }

    private void addRouting(String nodeName) {
        addDeleteRouting(nodeName, "ADD");
    }

    private void deleteRouting(String nodeName) {
        addDeleteRouting(nodeName, "DELETE");
    }

    private void addDeleteRouting(String nodeName, String op) {
        // nothing to do if we have no subscriber
        if (m_localSubscriberCount == 0 && m_trackers.size() == 0) {
            if (DEBUG)
                debug("GSManager.addDeleteRouting found no subscriber, no need to do more..");

            return;
        }

        // find all the rules contains this nodeName as the toNode
        Vector rules = m_rulesTable.findRulesContain(nodeName);
        Enumeration ruleEnum = rules.elements();

        if (DEBUG)
            debug("GSManager.addDeleteRouting found " + rules.size() + " rules contain node " + nodeName);

        while (ruleEnum.hasMoreElements()) {
            GSPropagationRule r = (GSPropagationRule)ruleEnum.nextElement();

            // we construct a rule object for each rule
            GSPropagationRule newRule = new GSPropagationRule(r.getTopic(), nodeName, null);

            if (op.equals("ADD")) {
                if (DEBUG)
                    debug("GSManager.addDeleteRouting, [call internalAddRule for topic: ] " + newRule.getTopic());

                // call internalAddRule()
                internalAddRule(newRule);

            } else if (op.equals("DELETE")) {
                if (DEBUG)
                    debug("GSManager.addDeleteRouting, [calling internalDeleteRule for topic: ] " + newRule.getTopic());

                // call internalDeleteRule()
                internalDeleteRule(newRule);
            }
        }
    }
}
