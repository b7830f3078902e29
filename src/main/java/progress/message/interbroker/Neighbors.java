package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.Config;
import progress.message.broker.FTPairPeerInfoHolder;

/**
 * The neighbours of this broker: one Neighbor per other member of each cluster the broker belongs
 * to, and one CollectiveGroup per cluster. Neighbours are found by their broker client id or by
 * the client id they connect with. The set follows the interbroker configuration as members join
 * and leave.
 */
class Neighbors implements IBConfigListener
{
    /**
     * The three tables index the same Neighbor objects. createNeighbor and brokerRemoved keep them
     * in step.
     */
    private final Hashtable m_byId = new Hashtable();
    private final Hashtable m_byConnectId = new Hashtable();
    private final Hashtable m_byName = new Hashtable();
    private final Hashtable m_groups = new Hashtable();
    private final Vector m_groupList = new Vector();
    private IBConfigBean m_configBean;
    /**
     * Set by initiateContact. Neighbours added later start their connect thread only when it is
     * true.
     */
    private boolean m_contactInitiated = false;

    /**
     * Builds the neighbours and groups from the configuration: every member of every cluster
     * except this broker. A member without interbroker acceptor URLs cannot be reached and is left
     * out.
     *
     * @return false when the configuration could not be read
     */
    synchronized boolean processConfiguration(ConfigConnectionMgr mgr)
    {
        m_configBean = mgr.getConfigBean();
        if (m_configBean == null)
            return false;
        String[] clusters = m_configBean.getClusterNames();
        for (int c = 0; c < clusters.length; c++) {
            String[] members = m_configBean.getClusterMembers(clusters[c]);
            Vector neighbors = new Vector();
            for (int i = 0; i < members.length; i++) {
                Neighbor n = createNeighbor(members[i]);
                if (n != null)
                    neighbors.addElement(n);
            }
            addGroup(new CollectiveGroup(clusters[c], neighbors));
        }
        if (InterbrokerConfig.DEBUG)
            BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR067") + toString(), 3);
        return true;
    }

    /** A new Neighbor for the named broker, entered in the tables; null for this broker or one that cannot be reached. */
    private Neighbor createNeighbor(String name)
    {
        // A name already known returns null. A broker listed in two clusters therefore gets one
        // Neighbor, in the group processed first.
        if (name == null || name.equals(Config.BROKER_NAME) || m_byName.get(name) != null)
            return null;
        FTPairPeerInfoHolder info = m_configBean.getBrokerInfo(name);
        // The neighbour is left out, logged at level 2. Without a primary interbroker URL it
        // cannot be connected to.
        if (info == null || info.getPrimaryIBConnectUrls() == null || info.getPrimaryIBConnectUrls().isEmpty()) {
            BrokerComponent.getComponentContext().logMessage(
                prAccessor.getString("STR064") + name, 2);
            return null;
        }
        Neighbor n = new Neighbor(name, info);
        m_byName.put(name, n);
        m_byId.put(Long.valueOf(n.getID()), n);
        m_byConnectId.put(Long.valueOf(n.getConnectID()), n);
        return n;
    }

    private void addGroup(CollectiveGroup g)
    {
        m_groups.put(g.getName(), g);
        m_groupList.addElement(g);
    }

    /** Starts the connect thread of every neighbour. */
    synchronized void initiateContact()
    {
        // Set before the threads start, under this lock, so a concurrent brokerAdded also starts
        // its new neighbour.
        m_contactInitiated = true;
        Neighbor[] all = getAll();
        for (int i = 0; i < all.length; i++)
            all[i].startConnectThread();
    }

    /** Stops the connect threads (at shutdown). */
    void stopThreads()
    {
        // Works on a snapshot, so it does not hold this lock while stopping threads.
        Neighbor[] all = getAll();
        for (int i = 0; i < all.length; i++)
            all[i].stopConnectThread();
    }

    Neighbor getByID(long id)
    {
        return (Neighbor) m_byId.get(Long.valueOf(id));
    }

    Neighbor getByConnectID(long id)
    {
        return (Neighbor) m_byConnectId.get(Long.valueOf(id));
    }

    Neighbor getByName(String name)
    {
        return name == null ? null : (Neighbor) m_byName.get(name);
    }

    synchronized Neighbor[] getAll()
    {
        // A copy, so callers iterate without holding the lock while neighbours come and go.
        return (Neighbor[]) new ArrayList(m_byId.values()).toArray(new Neighbor[0]);
    }

    synchronized Neighbor[] getAllActive()
    {
        ArrayList active = new ArrayList();
        Neighbor[] all = getAll();
        for (int i = 0; i < all.length; i++)
            if (all[i].isActive())
                active.add(all[i]);
        return (Neighbor[]) active.toArray(new Neighbor[active.size()]);
    }

    synchronized CollectiveGroup[] getAllGroups()
    {
        CollectiveGroup[] groups = new CollectiveGroup[m_groupList.size()];
        m_groupList.copyInto(groups);
        return groups;
    }

    /** The group of the neighbour with the given client id; null for any other client (a local one). */
    CollectiveGroup getGroupByID(long id)
    {
        Neighbor n = getByID(id);
        return n == null ? null : n.getGroup();
    }

    /** The neighbour's connection is up: it becomes active, in its group too. */
    void activate(Neighbor n)
    {
        // The neighbour's lock and the group's lock are taken one after the other, never together.
        synchronized (n) {
            if (!n.isActive())
                n.activate();
        }
        CollectiveGroup g = n.getGroup();
        if (g != null) {
            synchronized (g) {
                // A neighbour already among the group's active members is not activated in the
                // group a second time.
                Neighbor[] actives = g.getActiveMembers();
                for (int i = 0; i < actives.length; i++)
                    if (actives[i] == n)
                        return;
                g.activate(n);
            }
        }
    }

    /** The neighbour's connection is gone: it leaves its group's active members and reconnects. */
    void disconnect(Neighbor n)
    {
        CollectiveGroup g = n.getGroup();
        if (g != null) {
            synchronized (g) {
                // The neighbour leaves its group's active members before its own disconnect starts
                // the reconnect.
                g.deactivate(n);
            }
        }
        n.disconnect();
    }

    /**
     * Whether a subscription of a client of subGroup (null: a client of this broker) with the
     * given route limit is passed on to the brokers of group. A subscription is not sent back to
     * its own cluster, whose brokers are all connected to each other; each hop between brokers
     * uses one level of the route limit.
     */
    static boolean okToForward(CollectiveGroup subGroup, CollectiveGroup group, int rte)
    {
        if (group == null || subGroup == group)
            return false;
        // A local subscription (subGroup null) needs a route limit above 1; one from another
        // group's broker needs one above 2. Route limit 2 goes out from a local client, but not
        // one hop further.
        return rte > (subGroup == null ? 1 : 2);
    }

    /**
     * Whether a message from one client to another must be dropped here: a message that came from
     * a neighbour is not passed on to another neighbour of the same cluster (which got it from its
     * sender directly), nor beyond its route limit.
     */
    boolean isDiscardMessage(long to_id, long from_id, int rte)
    {
        Neighbor to = getByID(to_id);
        Neighbor from = getByID(from_id);
        // A message to or from a client that is not a neighbour is never discarded here.
        if (to == null || from == null)
            return false;
        return !okToForward(from.getGroup(), to.getGroup(), rte);
    }

    // IBConfigListener

    public void brokerChanged(String brokerName, FTPairPeerInfoHolder info)
    {
        Neighbor n = getByName(brokerName);
        // Info without primary URLs is ignored, and the neighbour keeps its old info. Unknown
        // names create no neighbour.
        if (n != null && info != null && info.getPrimaryIBConnectUrls() != null
            && !info.getPrimaryIBConnectUrls().isEmpty())
            n.setPeerInfo(info, true);
    }

    public void brokerAdded(String clusterName, String brokerName)
    {
        Neighbor n;
        synchronized (this) {
            // Before processConfiguration there is no bean. Additions are ignored then; the
            // configuration read later includes them.
            if (m_configBean == null)
                return;
            n = createNeighbor(brokerName);
            if (n == null)
                return;
            CollectiveGroup g = (CollectiveGroup) m_groups.get(clusterName);
            if (g == null) {
                Vector v = new Vector();
                v.addElement(n);
                addGroup(new CollectiveGroup(clusterName, v));
            } else {
                g.addNeighbor(n);
            }
            // Before initiateContact the neighbour is only recorded; initiateContact starts its
            // thread with the others.
            if (!m_contactInitiated)
                return;
        }
        // The connect thread is started outside this lock.
        n.startConnectThread();
    }

    public void brokerRemoved(String clusterName, String brokerName)
    {
        Neighbor n;
        synchronized (this) {
            n = getByName(brokerName);
            if (n == null)
                return;
            // The neighbour leaves the tables first, so lookups stop finding it before it is
            // invalidated.
            m_byName.remove(brokerName);
            m_byId.remove(Long.valueOf(n.getID()));
            m_byConnectId.remove(Long.valueOf(n.getConnectID()));
        }
        n.invalidate();
        CollectiveGroup g = n.getGroup();
        if (g != null) {
            synchronized (g) {
                // The neighbour is deactivated before it is removed, so it does not stay among the
                // group's active members.
                g.deactivate(n);
                g.removeNeighbor(n);
            }
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        CollectiveGroup[] groups = getAllGroups();
        for (int i = 0; i < groups.length; i++) {
            sb.append("\n  ").append(groups[i]);
            Neighbor[] members = groups[i].getMembers();
            for (int j = 0; j < members.length; j++)
                sb.append("\n    ").append(members[j]);
        }
        return sb.toString();
    }
}
