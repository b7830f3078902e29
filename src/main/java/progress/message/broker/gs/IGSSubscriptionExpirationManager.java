package progress.message.broker.gs;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.IRemoteBroker;

/**
 * Expires the global subscriptions of brokers that are gone.
 */
public interface IGSSubscriptionExpirationManager
{
    public void notifyRemoteNodeWayOutUpdate(String remoteNode);
    public void onExpire(BrokerSubscription bs);
    /**
     * Connection events of a remote broker, passed in by the broker as they happen.
     */
    public void onFailedConnectInitiation(IRemoteBroker rb);
    public void onFailedConnection(IRemoteBroker rb);
    public void onNewConnection(IRemoteBroker rb, boolean inbound);
    public void shutdown();
    public void start();
    /**
     * Watches the global subscriptions of the named remote broker for expiry;
     * stopExpirationMonitoring ends it.
     */
    public void startExpirationMonitoring(String remoteNode);
    public void stopExpirationMonitoring(String remoteNode);
}
