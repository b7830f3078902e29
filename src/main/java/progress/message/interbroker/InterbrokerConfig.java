package progress.message.interbroker;

import java.util.Hashtable;

import progress.message.broker.Broker;
import progress.message.broker.Config;
import progress.message.broker.FTPairPeerInfoHolder;
import progress.message.zclient.SubjectUtil;

/**
 * Settings of the interbroker collective. The brokers of a cluster connect to each other as
 * "Broker connect"; interbroker control messages go to subjects under $ISYS.IB. The cluster's
 * membership comes from the broker's configuration (the peer table, PEER_INFO_HASHTABLE); this
 * broker's own entry gives the interbroker acceptor URLs its neighbours use. No separate
 * configuration server is used (CONFIG_SERVER is empty).
 */
public final class InterbrokerConfig
{
    /**
     * Gates the level-3 debug logging of the interbroker classes.
     */
    public static boolean DEBUG = false;

    /** Local subscriptions with a route limit above 1 are forwarded to the neighbours. */
    public static boolean FORWARD_SUBSCRIPTIONS = true;

    /** The name of an external configuration server; empty when there is none. */
    public static String CONFIG_SERVER = "";

    /** Separates the URLs of one acceptor in a list of hosts. */
    public static final String HOSTS_SEPARATOR = ",";

    public static final String BROKER_CONNECT_APPID = "Broker connect";
    /**
     * Computed once, over the whole app id.
     */
    public static final int BROKER_CONNECT_APPID_SCODE =
        SubjectUtil.computeSCode(BROKER_CONNECT_APPID, 0, BROKER_CONNECT_APPID.length());

    /**
     * addPrefix("subscriptionListXfer") gives "$ISYS.IB.subscriptionListXfer". The subdispatcher
     * is bound under this prefix.
     */
    private static final String PREFIX = "$ISYS.IB.";

    /** This broker's entry of the cluster's peer table, null until loadConfig found it. */
    public static FTPairPeerInfoHolder INTERBROKER_IB_CONNECT_INFO = null;

    private InterbrokerConfig()
    {
    }

    /** The subject of an interbroker control message. */
    public static String addPrefix(String name)
    {
        return PREFIX + name;
    }

    /**
     * Reads this broker's entry of the cluster's peer table.
     *
     * @return false when the broker has no cluster configuration
     */
    public static boolean loadConfig()
    {
        Broker broker = Broker.getBroker();
        Hashtable peers = broker == null ? null : broker.getClusterPeerInfoTable();
        if (peers == null)
            return false;
        // If the table has no entry for this broker, the field becomes null while the method still
        // returns true. Each call overwrites the earlier value.
        INTERBROKER_IB_CONNECT_INFO = (FTPairPeerInfoHolder) peers.get(Config.BROKER_NAME);
        return true;
    }
}
