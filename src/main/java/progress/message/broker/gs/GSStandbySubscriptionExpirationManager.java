/*
 * Implements the subscription expiration interface with an empty body in every method, from start
 * and shutdown through the connection callbacks to the timer controls, so a broker holding this
 * implementation starts no expiration timers, queues nothing and never clears a remote node's
 * global subscriptions.
 */
package progress.message.broker.gs;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.IRemoteBroker;

public class GSStandbySubscriptionExpirationManager implements IGSSubscriptionExpirationManager
    {
    public void start()
        {}

    public void shutdown()
        {}

    public void onExpire(BrokerSubscription bs)
        {}

    public void onFailedConnectInitiation(IRemoteBroker rb)
        {}

    public void onFailedConnection(IRemoteBroker rb)
        {}

    public void notifyRemoteNodeWayOutUpdate(String remoteNode)
        {}

    public void onNewConnection(IRemoteBroker rb, boolean inbound)
        {}

    public void startExpirationMonitoring(String remoteNode)
        {}

    public void startExpirationTimer(String remoteNode)
        {}

    public void stopExpirationMonitoring(String remoteNode)
        {}

    public void stopExpirationTimer(String remoteNode)
        {}
    }
