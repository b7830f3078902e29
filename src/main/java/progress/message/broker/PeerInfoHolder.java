package progress.message.broker;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * What a broker knows of a peer broker (a cluster member or a fault tolerant partner): its name,
 * the URL of its primary acceptor, whether connections to it are load balanced and with which
 * weight, the URLs of its interbroker acceptor (first the configured one), and its acceptor URLs
 * and protocols by acceptor name.
 */
public class PeerInfoHolder
{
    private final String m_brokerName;
    private final String m_primaryAcceptorURL;
    /**
     * Boxed, so either can be null.
     */
    private final Boolean m_loadBalancingEnabled;
    private final Integer m_loadBalanceWeight;
    private final ArrayList m_ibAcceptorUrls;
    private final Hashtable m_peerTable;
    private final Hashtable m_peerProtocolsTable;

    /**
     * All values are stored as passed, with no copy and no null check; the getters hand back the
     * same collections, so changes on either side show through.
     */
    public PeerInfoHolder(String brokerName, String primaryAcceptorURL, Boolean loadBalancingEnabled,
                          Integer loadBalanceWeight, ArrayList ibAcceptorUrls, Hashtable peerTable,
                          Hashtable peerProtocolsTable)
    {
        m_brokerName = brokerName;
        m_primaryAcceptorURL = primaryAcceptorURL;
        m_loadBalancingEnabled = loadBalancingEnabled;
        m_loadBalanceWeight = loadBalanceWeight;
        m_ibAcceptorUrls = ibAcceptorUrls;
        m_peerTable = peerTable;
        m_peerProtocolsTable = peerProtocolsTable;
    }

    public String getBrokerName() { return m_brokerName; }

    public String getPrimaryAcceptorURL() { return m_primaryAcceptorURL; }

    public Boolean getLoadBalancingEnabled() { return m_loadBalancingEnabled; }

    public Integer getLoadBalanceWeight() { return m_loadBalanceWeight; }

    /** The interbroker acceptor URLs, the configured one first. */
    public ArrayList getIBAcceptorUrls() { return m_ibAcceptorUrls; }

    /** acceptor name -> Vector of its URLs */
    public Hashtable getPeerTable() { return m_peerTable; }

    /** acceptor name -> its protocols */
    public Hashtable getPeerProtocolsTable() { return m_peerProtocolsTable; }
}
