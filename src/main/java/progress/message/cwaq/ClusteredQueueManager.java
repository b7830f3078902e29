package progress.message.cwaq;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.AgentAdministrativelyCreatedQueue;
import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;
import progress.message.zclient.DebugObject;

/**
 * Keeps track of the clustered queues: which of this broker's queues are clustered, and for each
 * clustered queue the neighbour brokers that have an instance of it. The neighbours tell each
 * other with route request mgrams of type 4 (these clustered queues exist here) and 5 (these are
 * no longer clustered here), whose routes are the queue names. A neighbour learns all of this
 * broker's clustered queues when its connection comes up; a neighbour whose connection goes has
 * no instances any more.
 */
public class ClusteredQueueManager extends DebugObject
{
    /**
     * The request type is carried in the body; onMgram reads it at offset 0.
     */
    public static final int ADD_CLUSTERED_QUEUES = 4;
    public static final int REMOVE_CLUSTERED_QUEUES = 5;

    private final AgentRegistrar m_reg;
    /** Names of this broker's clustered queues. */
    private final Vector m_localClustered = new Vector();
    /** Queue name -> Hashtable (client id of the neighbour -> its IRemoteBroker). */
    private final Hashtable m_instances = new Hashtable();

    public ClusteredQueueManager(AgentRegistrar reg)
    {
        super("ClusteredQueueManager");
        m_reg = reg;
    }

    // ------------------------------------------------------------ local queues

    /** The local queue became clustered: the active neighbours are told. */
    public void onNewClustered(String queueName)
    {
        // A queue already marked clustered is ignored, so neighbours are told about it only once.
        synchronized (this) {
            if (m_localClustered.contains(queueName))
                return;
            m_localClustered.addElement(queueName);
        }
        // The send happens after the lock is released, so sends to neighbours do not block other
        // callers of this manager.
        sendToNeighbors(ADD_CLUSTERED_QUEUES, new String[] {queueName});
    }

    /** The local queue is no longer clustered: the active neighbours are told. */
    public void onRemoveClustered(String queueName)
    {
        synchronized (this) {
            // A name that was not clustered here sends nothing.
            if (!m_localClustered.removeElement(queueName))
                return;
        }
        sendToNeighbors(REMOVE_CLUSTERED_QUEUES, new String[] {queueName});
    }

    public synchronized boolean isClustered(String queueName)
    {
        return m_localClustered.contains(queueName);
    }

    // ------------------------------------------------------------ neighbours

    /** A neighbour's connection is up: it is told all clustered queues of this broker. */
    public void onNewConnection(INeighbor neighbor)
    {
        String[] names;
        // The names are copied under the lock and sent outside it.
        synchronized (this) {
            names = new String[m_localClustered.size()];
            m_localClustered.copyInto(names);
        }
        // With no clustered queues, nothing is sent to the new neighbour.
        if (names.length > 0)
            neighbor.sendThrough(buildRequest(ADD_CLUSTERED_QUEUES, names));
    }

    /** A request of type 4 or 5 from a neighbour. */
    public void onMgram(IRemoteBroker rb, IMgram mg)
    {
        byte[] body = mg.getRawBody();
        // Layout: type at byte 0, name count at byte 12, then the names in modified UTF-8 from
        // byte 16. Bytes 4 to 11 are not read here.
        int type = ArrayUtil.readInt(body, 0);
        int count = ArrayUtil.readInt(body, 12);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, 16, body.length - 16));
        // If the body holds fewer names than count, the loop stops early. Names already read stay
        // applied.
        for (int i = 0; i < count; i++) {
            String name;
            try {
                name = in.readUTF();
            } catch (IOException e) {
                if (DEBUG) debug("onMgram: truncated request from " + rb.getBrokerName());
                return;
            }
            // Any other type is ignored, but its names are still read.
            if (type == ADD_CLUSTERED_QUEUES)
                addInstance(name, rb);
            else if (type == REMOVE_CLUSTERED_QUEUES)
                removeInstance(name, rb.getClientID());
        }
    }

    /** The neighbour (or routing connection) with the given client id is gone: so are its instances. */
    public void disconnectAllClusteredQueueInstances(long clientId)
    {
        // Matching names are collected under the lock. They are removed afterwards, because
        // removeInstance takes the lock itself and calls out to the local queue.
        Vector names = new Vector();
        synchronized (this) {
            for (Enumeration e = m_instances.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                if (((Hashtable) m_instances.get(name)).containsKey(Long.valueOf(clientId)))
                    names.addElement(name);
            }
        }
        for (int i = 0; i < names.size(); i++)
            removeInstance((String) names.elementAt(i), clientId);
    }

    /** The neighbour broker serving clientId, if it has an instance of the queue; else null. */
    public synchronized IRemoteBroker getRemoteBrokerforClusteredQueue(String queueName, long clientId)
    {
        Hashtable t = (Hashtable) m_instances.get(queueName);
        return t == null ? null : (IRemoteBroker) t.get(Long.valueOf(clientId));
    }

    /** The neighbour brokers that have an instance of the queue (IRemoteBroker elements); null when none. */
    public synchronized Enumeration getRemoteBrokersforClusteredQueue(String queueName)
    {
        Hashtable t = (Hashtable) m_instances.get(queueName);
        // Callers must handle null, not an empty enumeration.
        if (t == null || t.isEmpty())
            return null;
        // Copied into a new Vector, so the enumeration does not change when instances are added or
        // removed later.
        return new Vector(t.values()).elements();
    }

    // ------------------------------------------------------------ internals

    private void addInstance(String queueName, IRemoteBroker rb)
    {
        synchronized (this) {
            Hashtable t = (Hashtable) m_instances.get(queueName);
            if (t == null) {
                t = new Hashtable();
                m_instances.put(queueName, t);
            }
            // Keyed by client id, so a repeated add from the same neighbour replaces the earlier
            // entry.
            t.put(Long.valueOf(rb.getClientID()), rb);
        }
        if (DEBUG) debug("new instance of " + queueName + " at " + rb.getBrokerName());
        // Only a local queue that is itself clustered hears of a new instance. Removals, by
        // contrast, go to any local queue with that name.
        AgentAdministrativelyCreatedQueue q = getLocalQueue(queueName);
        if (q != null && q.isClustered())
            q.onNewClusteredQueueInstance(rb);
    }

    private void removeInstance(String queueName, long clientId)
    {
        synchronized (this) {
            Hashtable t = (Hashtable) m_instances.get(queueName);
            // An unknown queue or client changes nothing and notifies no one.
            if (t == null || t.remove(Long.valueOf(clientId)) == null)
                return;
            // Empty tables are dropped, so every key in m_instances has at least one instance.
            if (t.isEmpty())
                m_instances.remove(queueName);
        }
        if (DEBUG) debug("removed instance of " + queueName + " at " + clientId);
        AgentAdministrativelyCreatedQueue q = getLocalQueue(queueName);
        if (q != null)
            q.onRemoveClusteredQueueInstance(clientId);
    }

    private AgentAdministrativelyCreatedQueue getLocalQueue(String queueName)
    {
        AgentQueueProcessor qp = m_reg.getQueueProc();
        if (qp == null)
            return null;
        IAgentQueue q = qp.getAgentQueue(queueName);
        // A queue of any other kind counts as no local queue.
        return q instanceof AgentAdministrativelyCreatedQueue ? (AgentAdministrativelyCreatedQueue) q : null;
    }

    private void sendToNeighbors(int type, String[] names)
    {
        // If interbroker is disabled or not running, nothing is sent.
        if (!Config.ENABLE_INTERBROKER)
            return;
        Interbroker ib = Interbroker.getInterbroker();
        if (ib == null)
            return;
        INeighbor[] neighbors = ib.getActiveNeighbors();
        for (int i = 0; i < neighbors.length; i++) {
            try {
                // A separate mgram is built for each neighbour. A failure with one neighbour is
                // logged and the rest are still sent to.
                neighbors[i].sendThrough(buildRequest(type, names));
            } catch (RuntimeException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
    }

    private static IMgram buildRequest(int type, String[] names)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < names.length; i++)
                out.writeUTF(names[i]);
            out.flush();
        } catch (IOException e) {
            // a byte array stream does not fail
        }
        // Only the names go in the body; the type and name count are passed separately.
        return MgramFactory.getMgramFactory().buildRouteRequest(0, type, System.currentTimeMillis(),
            names.length, bytes.toByteArray());
    }
}
