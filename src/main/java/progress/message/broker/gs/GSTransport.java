package progress.message.broker.gs;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.IFlowController;
import progress.message.broker.INeighbor;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Builds, sends and recognizes the $ISYS.GSA control messages exchanged by the global
 * subscription managers. Every body starts with a version byte. Messages for a remote node carry
 * the node as their routing and go through the queue processor, so they travel on the routing
 * queue under the flow control of the sender that hands them over.
 * <ul>
 * <li>globalSubscribe, globalUnsubscribe: one serialized GSRequest (no version byte).</li>
 * <li>globalReconcile, globalAdminReconcile, globalReconcileRejects: version, mask, session id,
 * home node, home broker, master virtual clock, then GSRequests up to the end.</li>
 * <li>globalIBReconcile (to a neighbor): version, mask, sequence number, this broker, then
 * GSRequests up to the end.</li>
 * <li>globalPingSubscriptions: version, this node and broker, then (home node, home broker,
 * topic, virtual clock) entries up to the end.</li>
 * <li>globalRequestFailure: version, opcode, failing node, home broker, reporting broker, topic,
 * virtual clock, failure code.</li>
 * </ul>
 */
public class GSTransport extends DebugObject
{
    /**
     * Written first in every body except globalSubscribe and globalUnsubscribe, whose body is a
     * bare GSRequest.
     */
    static final byte CURRENT_VERSION = 1;

    static final String GSA_PREFIX = "$ISYS.GSA.";
    static final String SUBSCRIBE = "$ISYS.GSA.globalSubscribe";
    static final String UNSUBSCRIBE = "$ISYS.GSA.globalUnsubscribe";
    static final String REQUEST_FAILURE = "$ISYS.GSA.globalRequestFailure";
    static final String PING = "$ISYS.GSA.globalPingSubscriptions";
    static final String RECONCILE = "$ISYS.GSA.globalReconcile";
    static final String ADMIN_RECONCILE = "$ISYS.GSA.globalAdminReconcile";
    static final String RECONCILE_REJECTS = "$ISYS.GSA.globalReconcileRejects";
    static final String IB_RECONCILE = "$ISYS.GSA.globalIBReconcile";

    /** Reconcile mask bit: the receiver sends no subscription notifications. */
    static final int SUPPRESS_NOTIFICATION = 8;

    private final AgentRegistrar m_reg;
    /**
     * Both counters start at 0, so the first id sent is 1.
     */
    private int m_sessionID = 0;
    private int m_ibSequence = 0;

    GSTransport(AgentRegistrar reg)
    {
        super("GSTransport");
        m_reg = reg;
    }

    /*------------------------- recognizing -------------------------*/

    boolean isGSASubject(String subject)
    {
        // Comparing the local part means a routed subject also counts. Example:
        // "B::$ISYS.GSA.globalPingSubscriptions" matches.
        return subject != null && localPart(subject).startsWith(GSA_PREFIX);
    }

    boolean isGSASubscribe(IMgram mgram)
    {
        return SUBSCRIBE.equals(subjectOf(mgram));
    }

    boolean isGSAUnsubscribe(IMgram mgram)
    {
        return UNSUBSCRIBE.equals(subjectOf(mgram));
    }

    boolean isGSAReconcile(IMgram mgram)
    {
        String s = subjectOf(mgram);
        return RECONCILE.equals(s) || ADMIN_RECONCILE.equals(s);
    }

    boolean isGSAPing(IMgram mgram)
    {
        return PING.equals(subjectOf(mgram));
    }

    private static String subjectOf(IMgram mgram)
    {
        if (mgram.getSubject() == null)
            return null;
        String s = mgram.getSubject().getSubjectString();
        return s == null ? null : localPart(s);
    }

    /** The subject without a leading "node::" routing part. */
    private static String localPart(String subject)
    {
        // Uses the last "::", so "A::B::$ISYS.GSA.x" gives "$ISYS.GSA.x". Adding 2 skips both
        // colons.
        int pos = subject.lastIndexOf("::");
        return pos < 0 ? subject : subject.substring(pos + 2);
    }

    /*------------------------- sending -------------------------*/

    /**
     * Sends a queued request to its remote node. A nack from the routing queue reaches the
     * sender through its flow controller, and the request then stays queued.
     */
    void sendRequest(IGSRemoteRequest request, IFlowController sender) throws InterruptedException
    {
        IMgram mgram;
        try
        {
            // A ping is already a built message. Every other request is serialized here.
            if (request instanceof GSPingMgramWrapper)
                mgram = ((GSPingMgramWrapper)request).createMgram();
            else
            {
                GSRequest req = (GSRequest)request;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                req.serialize(new DataOutputStream(baos));
                // Only opcode 2 goes out as globalUnsubscribe. Opcode 1, 0 and any other value go
                // out as globalSubscribe.
                mgram = buildMgram(req.getRemoteNodeName(), req.getOpCode() == 2 ? UNSUBSCRIBE : SUBSCRIBE, baos.toByteArray());
            }
        }
        catch (IOException e)
        {
            // A request that cannot be serialized is logged and not sent.
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            return;
        }
        if (DEBUG)
            debug("sendRequest: " + request.opStr() + " to " + request.getRemoteNodeName());
        // The sender's flow controller goes with the message, so that sender sees a nack from the
        // routing queue.
        m_reg.getQueueProc().newMgram(mgram, null, sender);
    }

    /** Tells the home node of a request that the remote node could not carry it out. */
    void sendRequestFailure(GSRequest req, String remoteNode, int reason, String reportingBroker)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(CURRENT_VERSION);
            out.writeInt(req.getOpCode());
            out.writeUTF(remoteNode);
            out.writeUTF(req.getHomeBrokerName());
            // With no reporting broker given, this broker reports the failure.
            out.writeUTF(reportingBroker == null ? Config.BROKER_NAME : reportingBroker);
            out.writeUTF(req.getTopic());
            GSVirtualClock vc = req.getVirtualClock();
            (vc == null ? new GSVirtualClock(0) : vc).serialize(out);
            out.writeInt(reason);
            out.flush();
            // The failure goes to the request's home node without a flow controller.
            send(req.getHomeNodeName(), REQUEST_FAILURE, baos.toByteArray());
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Sends a remote node every request this broker has registered with it, so the node can drop
     * the subscriptions it proxies for us and no longer has a request for.
     */
    void sendReconciliationList(String node, GSNodeInfo ni, boolean admin)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(CURRENT_VERSION);
            // The mask is 0, so the suppress-notification bit (8) is never set here.
            out.writeInt(0);
            // Each reconciliation list gets a new session id.
            out.writeInt(nextSessionID());
            out.writeUTF(Config.ROUTING_NODE_NAME);
            out.writeUTF(Config.BROKER_NAME);
            // A fresh master clock is assigned on every send. The receiver records the node as
            // reconciled at this clock.
            GSVirtualClock.assignVirtualClock().serialize(out);
            Hashtable rl = ni.getRequestList();
            if (rl != null)
            {
                // Enumerating a clone lets register and unregister run during the send. The clone
                // is shallow, so the GSRequest objects are shared.
                Enumeration e = ((Hashtable)rl.clone()).elements();
                while (e.hasMoreElements())
                    ((GSRequest)e.nextElement()).serialize(out);
            }
            out.flush();
            send(node, admin ? ADMIN_RECONCILE : RECONCILE, baos.toByteArray());
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Sends a neighbor of the cluster the remote subscriptions this broker holds for other
     * nodes' brokers, so it subscribes for them too.
     */
    void sendGSIBReconciliationList(INeighbor neighbor)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(CURRENT_VERSION);
            out.writeInt(0);
            out.writeInt(nextIBSequence());
            out.writeUTF(Config.BROKER_NAME);
            Enumeration subs = m_reg.getGSManager().getAllRemoteSubscriptionsPerBroker();
            while (subs.hasMoreElements())
            {
                BrokerSubscription bs = (BrokerSubscription)subs.nextElement();
                String appid = bs.getClient().getAppid();
                // Each subscription is rebuilt as a subscribe request (opcode 1). The home node
                // and broker come from the subscription's app id, and this node is the remote
                // node.
                GSRequest req = new GSRequest(RouterManager.getRemoteNodeFromGSAppID(appid),
                                              RouterManager.getRemoteBrokerFromGSAppID(appid),
                                              Config.ROUTING_NODE_NAME, bs.getTopic(),
                                              bs.getSelectorStrings(), 1, bs.getVirtualClock());
                req.serialize(out);
            }
            out.flush();
            // There is no routing: the message goes straight to the neighbor, not through the
            // routing queue.
            IMgram mgram = buildMgram(null, IB_RECONCILE, baos.toByteArray());
            neighbor.sendThrough(mgram);
            if (DEBUG)
                debug("sendGSIBReconciliationList to " + neighbor.getName());
        }
        catch (Exception e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Asks the home nodes behind a remote node subscription whether they still want the
     * contributing subscriptions. The ping is queued with the request sender, where a newer ping
     * for the same topic replaces a waiting one.
     */
    void sendPing(BrokerSubscription bs)
    {
        // Only merged subscriptions have contributors to ask about. Any other subscription sends
        // nothing.
        if (!(bs instanceof MergedBrokerSubscription))
            return;
        String remoteNode = bs.getClient().getRemoteNode();
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(CURRENT_VERSION);
            out.writeUTF(Config.ROUTING_NODE_NAME);
            out.writeUTF(Config.BROKER_NAME);
            LongHashTable contributors = ((MergedBrokerSubscription)bs).getContributors();
            LongHashTable copy;
            // The clone is taken under the table's lock, so the enumeration below works on a
            // stable copy.
            synchronized (contributors)
            {
                copy = (LongHashTable)contributors.clone();
            }
            Enumeration e = copy.elements();
            while (e.hasMoreElements())
            {
                BrokerSubscription c = (BrokerSubscription)e.nextElement();
                String appid = c.getClient().getAppid();
                out.writeUTF(RouterManager.getRemoteNodeFromGSAppID(appid));
                out.writeUTF(RouterManager.getRemoteBrokerFromGSAppID(appid));
                out.writeUTF(c.getTopic());
                GSVirtualClock vc = c.getVirtualClock();
                (vc == null ? new GSVirtualClock(0) : vc).serialize(out);
            }
            out.flush();
            IMgram mgram = buildMgram(remoteNode, PING, baos.toByteArray());
            IGSRequestSender sender = m_reg.getGSManager().getRequestSender();
            // With no request sender the ping is built but not sent.
            if (sender != null)
                sender.sendRequest(new GSPingMgramWrapper(mgram, remoteNode, bs.getTopic()));
        }
        catch (IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }

    /**
     * Drops from a reconcile message the requests the sending node may not subscribe to here.
     * The message body is rewritten with the allowed ones.
     *
     * @return a globalReconcileRejects message with the dropped requests, to go back to the
     *         sender, or null when all are allowed or the body cannot be read
     */
    IMgram removeProhibitedSubscriptions(IClientContext fromCC, IMgram mgram)
    {
        try
        {
            return removeProhibited(mgram);
        }
        catch (IOException e)
        {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            return null;
        }
    }

    private IMgram removeProhibited(IMgram mgram) throws IOException
    {
        DataInput in = mgram.getPayloadInputStreamHandle();
        // The header fields are kept, so both rewritten bodies carry the same version, mask,
        // session and master clock.
        byte version = in.readByte();
        int mask = in.readInt();
        int session = in.readInt();
        String homeNode = in.readUTF();
        String homeBroker = in.readUTF();
        GSVirtualClock master = GSVirtualClock.unserialize(in);
        Vector allowed = new Vector();
        Vector rejected = new Vector();
        while (true)
        {
            GSRequest req;
            try
            {
                req = GSRequest.deserialize(in);
            }
            catch (EOFException eof)
            {
                break;
            }
            // Each request is judged on its home node and topic alone.
            if (m_reg.getGSManager().okToSubscribe(req.getHomeNodeName(), req.getTopic()))
                allowed.addElement(req);
            else
                rejected.addElement(req);
        }
        // When nothing is rejected the incoming body is left as it was.
        if (rejected.isEmpty())
            return null;

        // The incoming message keeps only the allowed requests. If all were rejected it keeps the
        // header alone.
        mgram.setBody(reconcileBody(version, mask, session, homeNode, homeBroker, master, allowed));
        mgram.sync();
        if (DEBUG)
            debug("removeProhibitedSubscriptions: " + rejected.size() + " rejected for " + homeNode);
        // The rejects go to the home node with this node and broker in the header, which the
        // rejects handler reads as the rejecting node and broker.
        return buildMgram(homeNode, RECONCILE_REJECTS,
                          reconcileBody(version, mask, session, Config.ROUTING_NODE_NAME, Config.BROKER_NAME, master, rejected));
    }

    private static byte[] reconcileBody(byte version, int mask, int session, String node, String broker,
                                        GSVirtualClock clock, Vector requests) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(version);
        out.writeInt(mask);
        out.writeInt(session);
        out.writeUTF(node);
        out.writeUTF(broker);
        clock.serialize(out);
        for (int i = 0; i < requests.size(); i++)
            ((GSRequest)requests.elementAt(i)).serialize(out);
        out.flush();
        return baos.toByteArray();
    }

    /*------------------------- helpers -------------------------*/

    private void send(String node, String subject, byte[] body)
    {
        try
        {
            // No flow controller is given, so a nack does not reach any sender.
            m_reg.getQueueProc().newMgram(buildMgram(node, subject, body), null, (IFlowController)null);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is restored and the message is not sent.
            Thread.currentThread().interrupt();
        }
    }

    /** A message for subject, routed to node when node is not null. */
    static IMgram buildMgram(String node, String subject, byte[] body)
    {
        IMgram mgram = MgramFactory.getMgramFactory().createMgram(true);
        mgram.setType((byte)2);
        mgram.setRequestReplySend();
        mgram.setSubject(new Subject(subject), 5);
        // a route limit of 0 is dropped before delivery to the receiving GS manager
        mgram.setRouteLimit(1);
        // Without a node the message carries no routing.
        if (node != null)
        {
            // the routing queue reads a routed message's properties
            mgram.createSidebandDataIfNeeded();
            mgram.getRoutingHandle().setRouting(node);
        }
        mgram.setBody(body);
        return mgram;
    }

    /**
     * Synchronized, so concurrent sends never get the same id.
     */
    private synchronized int nextSessionID()
    {
        return ++m_sessionID;
    }

    private synchronized int nextIBSequence()
    {
        return ++m_ibSequence;
    }
}
