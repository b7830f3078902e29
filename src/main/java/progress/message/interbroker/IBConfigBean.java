package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.EStartupFailure;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.db.EDatabaseException;
import progress.message.zclient.Connection;

/**
 * The interbroker configuration: the clusters this broker knows, the brokers that belong to
 * each, and the connection information of each broker. The management layer changes it while the
 * broker runs (a member joins or leaves a cluster, a member's acceptors change); listeners are
 * told of each change.
 */
public abstract class IBConfigBean
{
    /**
     * Creates the broker's own instance, filled from the broker's cluster configuration (the
     * cluster name and the peer table). There is no separate configuration server, so the
     * connection is not used.
     */
    public static IBConfigBean createLocalBean(Connection serverConnection) throws EStartupFailure
    {
        // serverConnection is not used. Each call returns a new instance, so callers keep the one
        // they got rather than calling again.
        return new IBConfigBeanImpl();
    }

    /**
     * The listener is told of each later change to clusters, members or broker connection
     * information.
     */
    public abstract void addIBConfigListener(IBConfigListener listener);

    /**
     * Stops change notices to the given listener.
     */
    public abstract void removeIBConfigListener(IBConfigListener listener);

    /** The names of the clusters. */
    public abstract String[] getClusterNames();

    /** The names of the brokers of the cluster (this broker included), empty for an unknown cluster. */
    public abstract String[] getClusterMembers(String clusterName);

    /** The connection information of the broker, null when it is not known. */
    public abstract FTPairPeerInfoHolder getBrokerInfo(String brokerName);

    /** True when a known broker's user id (the uid part of its client id) is uid. */
    public abstract boolean existsBroker(int uid);

    /** Records (or replaces) the connection information of a broker. */
    public abstract void newBroker(String brokerName, FTPairPeerInfoHolder info)
        throws EDatabaseException, IOException;

    /** Adds a broker to a cluster. */
    public abstract void addBroker(String clusterName, String brokerName)
        throws EDatabaseException, IOException;

    /** Removes a broker from a cluster. */
    public abstract void removeBroker(String clusterName, String brokerName)
        throws IOException;
}
