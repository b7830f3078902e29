package progress.message.interbroker;

import progress.message.broker.FTPairPeerInfoHolder;

/**
 * Told of changes of the interbroker configuration: a broker's connection information, and the
 * membership of a cluster.
 */
public interface IBConfigListener
{
    /** The connection information (interbroker acceptor URLs) of the broker changed. */
    void brokerChanged(String brokerName, FTPairPeerInfoHolder info);

    /** The broker joined the cluster. */
    void brokerAdded(String clusterName, String brokerName);

    /** The broker left the cluster. */
    void brokerRemoved(String clusterName, String brokerName);
}
