package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.Broker;
import progress.message.broker.FTPairPeerInfoHolder;

/**
 * The broker's own interbroker configuration, held in memory. It starts from the broker's
 * cluster configuration: the cluster the broker belongs to, and the peer table that gives each
 * member's connection information.
 */
class IBConfigBeanImpl extends IBConfigBean
{
    /** Broker name -> FTPairPeerInfoHolder. */
    private final Hashtable m_brokers = new Hashtable();
    /** Cluster name -> Vector of broker names. */
    private final Hashtable m_clusters = new Hashtable();
    /**
     * Listeners are guarded by this Vector's own lock, not the bean's, so they can be snapshotted
     * and called while the bean's lock is free.
     */
    private final Vector m_listeners = new Vector();

    IBConfigBeanImpl()
    {
        Broker broker = Broker.getBroker();
        String clusterName = broker == null ? null : broker.getClusterName();
        Hashtable peers = broker == null ? null : broker.getClusterPeerInfoTable();
        // Without a broker or a cluster configuration the bean stays empty: getClusterNames
        // returns an empty array and every lookup finds nothing.
        if (clusterName == null || peers == null)
            return;
        if (InterbrokerConfig.DEBUG)
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR010") + clusterName, 3);
        Vector members = new Vector();
        for (Enumeration e = peers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Object info = peers.get(name);
            // Entries of any other type are logged at level 2 and left out of both tables, so a
            // member list only names brokers whose info can be looked up.
            if (info instanceof FTPairPeerInfoHolder) {
                m_brokers.put(name, info);
                members.addElement(name);
            } else {
                BrokerComponent.getComponentContext().logMessage(
                    MessageFormat.format(prAccessor.getString("STR011"), new Object[] {name, clusterName}), 2);
            }
        }
        // The cluster is entered even when no entry qualified, so its name is still listed, with
        // no members.
        m_clusters.put(clusterName, members);
    }

    public void addIBConfigListener(IBConfigListener listener)
    {
        if (listener != null && !m_listeners.contains(listener))
            m_listeners.addElement(listener);
    }

    public void removeIBConfigListener(IBConfigListener listener)
    {
        m_listeners.removeElement(listener);
    }

    public synchronized String[] getClusterNames()
    {
        String[] names = new String[m_clusters.size()];
        int i = 0;
        for (Enumeration e = m_clusters.keys(); e.hasMoreElements();)
            names[i++] = (String) e.nextElement();
        return names;
    }

    public synchronized String[] getClusterMembers(String clusterName)
    {
        Vector members = (Vector) m_clusters.get(clusterName);
        if (members == null)
            return new String[0];
        String[] names = new String[members.size()];
        members.copyInto(names);
        return names;
    }

    public FTPairPeerInfoHolder getBrokerInfo(String brokerName)
    {
        return brokerName == null ? null : (FTPairPeerInfoHolder) m_brokers.get(brokerName);
    }

    public synchronized boolean existsBroker(int uid)
    {
        for (Enumeration e = m_brokers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            // Each broker name is parsed as a broker client id and its uid compared; the cost
            // grows with the number of known brokers.
            if (AddrUtil.clientIdToUid(AddrUtil.stringToClientId(name, "Broker")) == uid)
                return true;
        }
        return false;
    }

    public void newBroker(String brokerName, FTPairPeerInfoHolder info)
    {
        if (brokerName == null)
            return;
        synchronized (this) {
            // A null info removes the broker's entry, and listeners are not told of it; only a
            // non-null info is announced.
            if (info == null)
                m_brokers.remove(brokerName);
            else
                m_brokers.put(brokerName, info);
        }
        // Listeners are called outside the bean's lock, on a snapshot, so a listener may call back
        // into the bean or (un)register listeners.
        if (info != null) {
            IBConfigListener[] listeners = listeners();
            for (int i = 0; i < listeners.length; i++)
                listeners[i].brokerChanged(brokerName, info);
        }
    }

    public void addBroker(String clusterName, String brokerName)
    {
        if (clusterName == null || brokerName == null)
            return;
        synchronized (this) {
            Vector members = (Vector) m_clusters.get(clusterName);
            if (members == null) {
                members = new Vector();
                m_clusters.put(clusterName, members);
            }
            // A duplicate add returns before logging and notifying, so listeners hear of each
            // member once. A new cluster is still created first.
            if (members.contains(brokerName))
                return;
            members.addElement(brokerName);
        }
        if (InterbrokerConfig.DEBUG)
            BrokerComponent.getComponentContext().logMessage(
                MessageFormat.format(prAccessor.getString("STR013"), new Object[] {brokerName, clusterName}), 3);
        IBConfigListener[] listeners = listeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].brokerAdded(clusterName, brokerName);
    }

    public void removeBroker(String clusterName, String brokerName)
    {
        if (clusterName == null || brokerName == null)
            return;
        synchronized (this) {
            Vector members = (Vector) m_clusters.get(clusterName);
            // An unknown cluster or member tells nobody. A cluster emptied here stays listed, and
            // the broker's entry in m_brokers is kept.
            if (members == null || !members.removeElement(brokerName))
                return;
        }
        IBConfigListener[] listeners = listeners();
        for (int i = 0; i < listeners.length; i++)
            listeners[i].brokerRemoved(clusterName, brokerName);
    }

    private IBConfigListener[] listeners()
    {
        synchronized (m_listeners) {
            IBConfigListener[] l = new IBConfigListener[m_listeners.size()];
            m_listeners.copyInto(l);
            return l;
        }
    }
}
