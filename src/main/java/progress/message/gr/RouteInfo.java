package progress.message.gr;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.util.QueueUtil;

/**
 * One entry of the dynamic routing table: a global queue (globalName) on a routing node
 * (nodeName), served by a broker of that node (brokerName) and learnt from a neighbour
 * (sendingBrokerName), with its age (timestamp) and distance (hops). Entries for the same node
 * and global share one hash name; the local node's instances on several brokers are chained
 * through next. remoteNode is the connection the entry is reached by, connectionInfo how to
 * connect to the node.
 */
public class RouteInfo implements Cloneable
{
    /**
     * Names are never null: setters turn null into an empty string, and readUTF never returns
     * null. writeUTF in writeToStream needs this, since it throws on null.
     */
    private String m_nodeName = "";
    private String m_globalName = "";
    private String m_brokerName = "";
    private String m_sendingBrokerName = "";
    /**
     * Defaults to the time of creation. setTimestamp replaces null with the current time.
     */
    private Date m_timestamp = new Date();
    private int m_hops;
    private RoutingConnectionInfo m_connectionInfo;

    /**
     * These fields are runtime state. writeToStream does not send them, and clone keeps all of
     * them except next.
     */
    private transient RouteNodeHolder m_remoteNode;
    private transient RouteInfo m_next;
    private transient boolean m_reconcilePending;
    private transient String m_hashName;

    public RouteInfo()
    {
    }

    public String getNodeName() { return m_nodeName; }

    public void setNodeName(String nodeName)
    {
        m_nodeName = nodeName == null ? "" : nodeName;
        // The cached hash name is built from the node and global names, so changing either one
        // clears the cache.
        m_hashName = null;
    }

    public String getGlobalName() { return m_globalName; }

    public void setGlobalName(String globalName)
    {
        m_globalName = globalName == null ? "" : globalName;
        m_hashName = null;
    }

    public String getBrokerName() { return m_brokerName; }

    /**
     * The broker name is not part of the hash name, so the cache stays valid.
     */
    public void setBrokerName(String brokerName) { m_brokerName = brokerName == null ? "" : brokerName; }

    public String getSendingBrokerName() { return m_sendingBrokerName; }

    public void setSendingBrokerName(String name) { m_sendingBrokerName = name == null ? "" : name; }

    public Date getTimestamp() { return m_timestamp; }

    public void setTimestamp(Date timestamp) { m_timestamp = timestamp == null ? new Date() : timestamp; }

    public int getHops() { return m_hops; }

    public void setHops(int hops) { m_hops = hops; }

    public RoutingConnectionInfo getConnectionInfo() { return m_connectionInfo; }

    public void setConnectionInfo(RoutingConnectionInfo rci) { m_connectionInfo = rci; }

    public RouteNodeHolder getRemoteNode() { return m_remoteNode; }

    public void setRemoteNode(RouteNodeHolder rnh) { m_remoteNode = rnh; }

    public RouteInfo getNext() { return m_next; }

    public void setNext(RouteInfo next) { m_next = next; }

    /** Set while the route waits to be confirmed by its node after a reconnect. */
    public boolean isReconcilePending() { return m_reconcilePending; }

    public void setReconcilePending() { m_reconcilePending = true; }

    public void clearReconcilePending() { m_reconcilePending = false; }

    /**
     * The table key: the node name followed by the global name's match vector in hex, the form
     * RouteForwarder looks destinations up with.
     */
    public String getHashName()
    {
        // Built lazily and cached until the node or global name changes. Example: node "N1" and
        // match vector {10, 255} give "N1aff".
        String hash = m_hashName;
        if (hash == null) {
            StringBuilder sb = new StringBuilder(m_nodeName);
            int[] mv = QueueUtil.queueNameToMatchVector(m_globalName);
            // A null match vector leaves the key as the node name alone.
            if (mv != null) {
                for (int i = 0; i < mv.length; i++)
                    sb.append(Integer.toHexString(mv[i]));
            }
            hash = sb.toString();
            m_hashName = hash;
        }
        return hash;
    }

    /** A copy outside any chain, sharing the connection info and node holder. */
    public Object clone()
    {
        try {
            RouteInfo copy = (RouteInfo) super.clone();
            // The copy starts outside any chain, so putting it into a chain does not drag the
            // original's followers along. The cached hash name is kept, since the names are equal.
            copy.m_next = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Writes the route: names, timestamp, hops and, when present, the connection information.
     * version is the peer's format version (-1: the current one); all versions use this layout.
     */
    public void writeToStream(DataOutput out, short version) throws IOException
    {
        // This field order is the wire format. readFromStream must read the fields in exactly this
        // order.
        out.writeUTF(m_nodeName);
        out.writeUTF(m_globalName);
        out.writeUTF(m_brokerName);
        out.writeUTF(m_sendingBrokerName);
        out.writeLong(m_timestamp.getTime());
        out.writeInt(m_hops);
        RoutingConnectionInfo rci = m_connectionInfo;
        // A flag comes first so the reader knows whether connection information follows.
        out.writeBoolean(rci != null);
        if (rci != null) {
            writeNullable(out, rci.getConnectionURLs());
            writeNullable(out, rci.getUserName());
            byte[] pwd = rci.getPasswordBytes();
            // A length of -1 marks a missing password, distinct from an empty one (length 0).
            out.writeInt(pwd == null ? -1 : pwd.length);
            if (pwd != null)
                out.write(pwd);
            out.writeBoolean(rci.isLoadBalance());
            out.writeBoolean(rci.isSequentialLoadBalancing());
            out.writeInt(rci.getTimeout());
            out.writeBoolean(rci.isForwardRoutings());
            out.writeBoolean(rci.isStaticRouting());
            writeNullable(out, rci.getOutboundBrokerName());
        }
    }

    /** Reads what writeToStream wrote. */
    public void readFromStream(DataInput in, short version) throws IOException
    {
        // Setters are used here so the cached hash name is cleared. The node name must be read
        // before the connection information is built from it.
        setNodeName(in.readUTF());
        setGlobalName(in.readUTF());
        m_brokerName = in.readUTF();
        m_sendingBrokerName = in.readUTF();
        m_timestamp = new Date(in.readLong());
        m_hops = in.readInt();
        if (in.readBoolean()) {
            RoutingConnectionInfo rci = new RoutingConnectionInfo(m_nodeName);
            String urls = readNullable(in);
            if (urls != null)
                rci.setConnectionURLs(urls);
            String user = readNullable(in);
            if (user != null)
                rci.setUserName(user);
            int len = in.readInt();
            // -1 leaves the password unset, and 0 sets an empty one.
            if (len >= 0) {
                byte[] pwd = new byte[len];
                in.readFully(pwd);
                rci.setPassword(pwd);
            }
            rci.setLoadBalance(in.readBoolean());
            rci.setSequentialLoadBalancing(in.readBoolean());
            rci.setTimeout(in.readInt());
            rci.setForwardRoutings(in.readBoolean());
            rci.setStaticRouting(in.readBoolean());
            String outbound = readNullable(in);
            // A missing outbound broker name becomes empty, while missing URLs and user names are
            // left unset.
            rci.setOutboundBrokerName(outbound == null ? "" : outbound);
            m_connectionInfo = rci;
        } else {
            // Clears connection information left over from an earlier read into the same object.
            m_connectionInfo = null;
        }
    }

    private static void writeNullable(DataOutput out, String s) throws IOException
    {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readNullable(DataInput in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    public String toString()
    {
        // Only the three identifying names appear here. toStringAll adds the remaining fields, the
        // connection information among them.
        return "RouteInfo (" + m_globalName + ", " + m_nodeName + ", " + m_brokerName + ")";
    }

    /** Every field, for debugging. */
    public String toStringAll()
    {
        return toString() + " sendingBroker= " + m_sendingBrokerName + " timestamp= " + m_timestamp
               + " hops= " + m_hops + " remoteNode= " + m_remoteNode + " reconcilePending= " + m_reconcilePending
               + " connection= " + m_connectionInfo;
    }
}
