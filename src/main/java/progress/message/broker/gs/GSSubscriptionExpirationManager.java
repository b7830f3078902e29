/*
 * Expires the global subscriptions held for a remote node once that node has been without a direct
 * route for a configured number of hours. The timer is a local subscription on
 * $ISYS.GSA.expirableSubject, owned by the node's global-subscription client id, and its
 * time-to-expire is placed on the broker's expiration queue. Connection and routing callbacks
 * start the timer when no route reaches the node. They stop it, by unsubscribing, when a
 * connection appears or the way out becomes a neighbor. When onExpire receives such a
 * subscription, it publishes an internal admin delete request naming the node and then stops the
 * timer. Until start() has run and two minutes have passed, expirations are pushed back instead of
 * acted on.
 */
package progress.message.broker.gs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.util.Date;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.broker.SubscribeEvt;
import progress.message.broker.UnsubscribeEvt;
import progress.message.client.ENetworkFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

public class GSSubscriptionExpirationManager extends DebugObject
        implements IGSSubscriptionExpirationManager
    {
    private AgentRegistrar m_reg;
    private GSTransport  m_transport;
    private GSManager m_manager;

    /**
     * Version byte written first in the admin delete request body.
     */
    private final static byte CURRENT_VERSION = 0;

    /**
     * Delay added to an expiration that arrives during the settling period.
     */
    private final static long BACKOFF_INTERVAL  = 60*1000;  // 1 minute
    private final static long SETTLING_INTERVAL = 2*60*1000; // 2 minutes

    /**
     * Zero means not started; isStartupSettlingComplete treats zero as still settling.
     */
    private long m_startTime = 0;

    private static Label s_label = new Label();


    GSSubscriptionExpirationManager(AgentRegistrar reg, GSManager manager, GSTransport transport)
        {
        super("GSSubscriptionExpirationManager");

        m_reg       = reg;
        m_manager   = manager;
        m_transport = transport;
        }

    public void onExpire(BrokerSubscription bs)
        {
        try
            {
            String remoteNode = bs.getClient().getRemoteNode();

            if (DEBUG)
                debug("onExpire:" + remoteNode);

            // Before start() or within two minutes of it, the expiration is pushed back one minute
            // and requeued. For example, at startTime+30s the new TTE is startTime+90s; that is
            // still settling, so it moves to startTime+150s and only then proceeds.
            if (!isStartupSettlingComplete(remoteNode))
                {
                if (DEBUG)
                    debug("onExpire:system settling period backoff!");

                bs.setTTE(System.currentTimeMillis() + BACKOFF_INTERVAL);
                m_reg.getExpirationQueue().insert(bs);

                return;
                }

            IRemoteBroker currentWayOut = m_reg.getRouterManager().
                getRouteForwarder().getRemoteBroker(remoteNode, null, false);

            /*
                see if we're still routing directly to this broker ...
             */
            if ((currentWayOut != null) && currentWayOut.isNeighbor())
                {
                if (DEBUG)
                    debug("onExpire-no longer in boundary boundary role! - current boundary broker:" +
                        currentWayOut.getBrokerName());

                stopExpirationTimer(remoteNode);

                return;
                }

            /*
                clear out the configured global subscriptions for the proxying home node
             */
            Message request = new Message("$ISYS.GSA.globalAdminDelete");

            // Body layout is a version byte, this broker's name, a count of node names (1 here),
            // then the remote node's name, with strings in the modified UTF-8 form written by
            // DataOutput.writeUTF.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutput out = new DataOutputStream(baos);

            out.writeByte(CURRENT_VERSION);
            out.writeUTF(Config.BROKER_NAME);
            out.writeInt(1);
            out.writeUTF(remoteNode);

            baos.close();

            request.setBody(baos.toByteArray());

            Envelope env = new Envelope(request);

            /*
               send it over to ourselves to be correctly processed
            */
            AgentRegistrar.getAgentRegistrar().getAdminSession().
                publishInternal(env,0, false,true);

            /*
                stop the timer now that we've issued the cancel
            */
            stopExpirationTimer(remoteNode);

            if (DEBUG)
                debug("onExpire:expired!");
            }
        catch (ENetworkFailure enf)
            {
            // Network failures during broker shutdown are not logged; every other exception is
            // logged as a warning and not rethrown.
            if (!Broker.isInShutdown())
                SessionConfig.logMessage(enf, SessionConfig.getLevelWarning());
            }
        catch (Exception e)
            {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }

    public void onFailedConnectInitiation(IRemoteBroker rb)
        {
        if (DEBUG)
            debug("onFailedConnectInitiation:" + rb.getNodeName() + ":" +
                  rb.getBrokerName() + ", neighbor:" + rb.isNeighbor());

        IRemoteBroker currentWayOut = m_reg.getRouterManager().
            getRouteForwarder().getRemoteBroker(rb.getNodeName(), null, false);

        // The timer starts only when there is no route to the node or the route goes through the
        // broker whose connection attempt failed; if another broker is the way out, nothing
        // starts.
        if ((currentWayOut == null) || (currentWayOut == rb))
            {
            startExpirationTimer(rb.getNodeName());
            }
        }

    public void onFailedConnection(IRemoteBroker rb)
        {
        // do nothing
        }

    public void notifyRemoteNodeWayOutUpdate(String remoteNode)
        {
        if (DEBUG)
            debug("notifyRemoteNodeWayOutRouteUpdate:" + remoteNode);

        IRemoteBroker currentWayOut = m_reg.getRouterManager().
            getRouteForwarder().getRemoteBroker(remoteNode, null, false);

        // A neighbor way out means the node is no longer routed directly, so any running timer is
        // removed; a null or non-neighbor route leaves the timer as it is.
        if ((currentWayOut != null) && currentWayOut.isNeighbor())
            {
            if (DEBUG)
                debug("notifyRemoteNodeWayOutUpdate:no longer routing directly... " +
                      "stopping the expiration timer.");

            stopExpirationTimer(remoteNode);
            }
        }

    public void onNewConnection(IRemoteBroker rb, boolean inbound)
        {
        if (DEBUG)
            debug("onNewConnection:" + rb.getNodeName() + ":" +
                  rb.getBrokerName());

        // Any connection to the node, inbound or outbound, cancels a pending expiration;
        // stopExpirationTimer returns at once when there is none.
        stopExpirationTimer(rb.getNodeName());
        }

    public void startExpirationMonitoring(String remoteNode)
        {
        // do nothing
        }

    public void startExpirationTimer(String remoteNode)
        {
        if (DEBUG)
            debug("startExpirationTimer:" + remoteNode);

        // The TTL is the configured hours times 3,600,000, so a configured 0 or negative value
        // disables expiration for this node.
        if (getConfiguredExpirationTTL(remoteNode) <= 0)
            {
            if (DEBUG)
                debug("startExpirationTimer:no expiration TTL configured!");

            return;
            }

        // if there are no remote subscriptions there's no point in having a timer on
        if (m_manager.locateGSTracker(remoteNode) == null)
            {
            if (DEBUG)
                debug("startExpirationTimer:no remote subscriptions!");

            return;
            }

        // An existing subscription on the expirable subject means a timer is already running, and
        // returning here keeps its original deadline instead of resetting it.
        BrokerSubscription bs = getExpirableSubscription(remoteNode);

        if (bs != null)
            {
            if (DEBUG)
                debug("startExpirationTimer:already running!");

            return;
            }

        if (DEBUG)
            debug("startExpirationTimer:creating new timer !");

        // subscribe to our special subject ...
        createDummyExpirableSubscription(remoteNode, getExpirableLabel(remoteNode));

        // The subscription is looked up again because the subscribe call does not return it.
        bs = getExpirableSubscription(remoteNode);

        // set the expiration time
        bs.setTTE(bs.getLabel().getExpiration().getTime() +
                System.currentTimeMillis());

        // The label's expiration Date holds the TTL as a duration, not a moment. With a 2-hour TTL
        // that Date is 7,200,000 ms after the epoch, so the TTE above becomes now + 7,200,000 ms
        // before the subscription is queued.
        m_reg.getExpirationQueue().insert(bs);
        }

    public void stopExpirationMonitoring(String remoteNode)
        {
        stopExpirationTimer(remoteNode);
        }

    public void stopExpirationTimer(String remoteNode)
        {
        if (DEBUG)
            debug("stopExpirationTimer:" + remoteNode);

        // Without a timer subscription there is nothing to unsubscribe, so no event is built.
        if (getExpirableSubscription(remoteNode) == null)
            return;

        // This is the same client id createDummyExpirableSubscription subscribed under, so the
        // unsubscribe reaches the timer subscription.
        long clientID = m_reg.getRouterManager().getRemoteNodeGSClientID(remoteNode);

        try
            {
            if (DEBUG)
                debug("stopExpirationTimer:canning timer !");

            // unsubscribe from our special subject ...
            m_reg.unsubscribe(new UnsubscribeEvt(null,
                                                 clientID,
                                                 new Subject("$ISYS.GSA.expirableSubject")));
            }
        catch (Exception e)
            {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }

    public void start()
        {
        // Only the first call after construction or shutdown records the time, so repeated starts
        // do not extend the settling period.
        if (m_startTime == 0)
            {
            m_startTime = System.currentTimeMillis();
            }
        }

    public void shutdown()
        {
        // Clearing the start time makes onExpire back off again until start is called anew.
        m_startTime = 0;
        }

    /**
     * we will subscribe locally on $ISYS.GSA.expirableSubject for the lifetime
     * of this remote node entry; its expiration triggers the cleanup for the
     * remote node
     *
     */
    private void createDummyExpirableSubscription(String remoteNode, Label label)
        {
        try
            {
            // The subscription is owned by the remote node's global-subscription client id, which
            // getExpirableSubscription and stopExpirationTimer also use to find it.
            long clientID = m_reg.getRouterManager().getRemoteNodeGSClientID(remoteNode);

            // just in case GSManager has yet to observe mapping event ...
            m_reg.getGSManager().createRemoteNodeCC(remoteNode);

            SubscribeEvt evt = new SubscribeEvt(null,
                                                clientID,
                                                new Subject("$ISYS.GSA.expirableSubject"),
                                                label);

            // Failures here are logged as warnings and not thrown.
            m_reg.subscribe(evt, false, true, null);
            }
        catch (Exception e)
            {
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }
        }

    /**
     * builds the label for the expirable subscription; its expiration
     * carries the configured TTL
     *
     */
    private Label getExpirableLabel(String proxyingHomeNode)
        {
        Label label = new Label();

        label.setGuaranteed(true);
        // as GSManager's label: the remote node context is never connected
        label.setPersistent(true);
        label.setRouteLimit(1);

        // The label gets an expiration only for a positive TTL; startExpirationTimer checks the
        // TTL before building the label.
        long ttl = getConfiguredExpirationTTL(proxyingHomeNode);

        if (ttl > 0)
            label.setExpiration(new Date(ttl));

        return label;
        }

    private long getConfiguredExpirationTTL(String proxyingHomeNode)
        {
        long ttl = 0;
        RoutingConnectionInfo ri =
            m_reg.getRoutingConfig().getRoutingConnection(proxyingHomeNode);

        // A routing connection entry for the node takes precedence over the broker-wide default,
        // even when that entry's own value is 0.
        if (ri != null)
            {
            ttl = ri.getGlobalSubscriptionExpiration();
            }
        else
            {
            ttl = Config.GLOBAL_SUBSCRIPTION_EXPIRATION;
            }

        // configured in hours
        return (ttl * 3600000L);
        }

    private BrokerSubscription getExpirableSubscription(String rn)
        {
        long clientID = m_reg.getRouterManager().getRemoteNodeGSClientID(rn);
        return getExpirableSubscription(clientID);
        }

    private BrokerSubscription getExpirableSubscription(IRemoteBroker rb)
        {
        long clientID = m_reg.getRouterManager().getRemoteNodeGSClientID(rb.getNodeName());

        return getExpirableSubscription(clientID);
        }

    /**
     * Returns null when the client id is not registered, or when its context has no subscription
     * on the expirable subject.
     */
    private BrokerSubscription getExpirableSubscription(long rcid)
        {
        IClientContext cc = null;

        try
            {
            cc = m_reg.getClient(rcid);
            }
        catch (EClientNotRegistered ecnr)
            {
            return null;
            }

        return cc.getSubscriptions().get(
                new Subject("$ISYS.GSA.expirableSubject"));
        }

    private boolean isStartupSettlingComplete(String remoteNode)
        {
        // Settling ends strictly after two minutes: if start ran at T, a call at T+120000 ms
        // returns false and one at T+120001 ms returns true.
        return (m_startTime != 0) &&
               (System.currentTimeMillis() > m_startTime + SETTLING_INTERVAL);
        }

    }
