package progress.message.broker.gs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.util.IndexedList;

/**
 * A global subscription request of one routing node to another: subscribe (opcode 1, with the
 * topic's selectors; it also updates them), unsubscribe (2) or nothing (0), for a topic, on behalf
 * of a broker of the home node. Its virtual clock orders it against the other requests for the same
 * topic; a later request for a node and topic replaces an earlier one still waiting to be sent.
 */
public class GSRequest implements IGSRemoteRequest
{
    private String m_homeNodeName;
    private String m_homeBrokerName;
    private String m_remoteNodeName;
    private String m_topic;
    private String[] m_selectors;
    private int m_opCode;
    private GSVirtualClock m_virtualClock;
    private String m_receivingBrokerName;
    /**
     * These two fields are not set by the constructor. They are null and false until set, or
     * filled in by deserialize.
     */
    private boolean m_suppressNotification;

    public GSRequest(String homeNodeName, String homeBrokerName, String remoteNodeName, String topic,
                     String[] selectors, int opCode, GSVirtualClock virtualClock)
    {
        m_homeNodeName = homeNodeName;
        m_homeBrokerName = homeBrokerName;
        m_remoteNodeName = remoteNodeName;
        m_topic = topic;
        m_selectors = selectors;
        m_opCode = opCode;
        m_virtualClock = virtualClock;
    }

    public String getHomeNodeName() { return m_homeNodeName; }

    public String getHomeBrokerName() { return m_homeBrokerName; }

    public String getRemoteNodeName() { return m_remoteNodeName; }

    public String getTopic() { return m_topic; }

    public String[] getSelectors() { return m_selectors; }

    public int getOpCode() { return m_opCode; }

    public GSVirtualClock getVirtualClock() { return m_virtualClock; }

    public void setVirtualClock(GSVirtualClock virtualClock) { m_virtualClock = virtualClock; }

    public String getVirtualClockStr()
    {
        // "-" stands for a request with no clock.
        return m_virtualClock == null ? "-" : m_virtualClock.toString();
    }

    public String getReceivingBrokerName() { return m_receivingBrokerName; }

    public void setReceivingBrokerName(String name) { m_receivingBrokerName = name; }

    public boolean getSuppressNotification() { return m_suppressNotification; }

    public void setSuppressNotification(boolean suppress) { m_suppressNotification = suppress; }

    public String getUniqueKey()
    {
        // Requests for the same node and topic share this key whatever their opcode or home
        // broker. Example: node "B" and topic "orders" give "B::orders".
        return m_remoteNodeName + "::" + m_topic;
    }

    /** Drops a request for the same node and topic that is still waiting; this one is queued. */
    public boolean preNodeQueueInsertionInterceptor(IndexedList list)
    {
        // A waiting request with the same key is dropped, so only the latest one is sent. The new
        // request is always accepted.
        if (list.get(getUniqueKey()) != null)
            list.remove(getUniqueKey());
        return true;
    }

    public String opStr()
    {
        // Opcode 1 is subscribe and 2 is unsubscribe. Every other value prints as no-op.
        switch (m_opCode)
        {
            case 1: return "subscribe";
            case 2: return "unsubscribe";
            default: return "no-op";
        }
    }

    /**
     * Writes the request: the names and topic, the selectors (a count, -1 for none, then each),
     * the opcode, the virtual clock (a flag, then the clock), the receiving broker (empty for
     * none) and the notification flag.
     */
    public void serialize(DataOutput out) throws IOException
    {
        out.writeUTF(m_homeNodeName);
        out.writeUTF(m_homeBrokerName);
        out.writeUTF(m_remoteNodeName);
        out.writeUTF(m_topic);
        // A count of -1 keeps a null selector array apart from an empty one, which is sent as 0.
        if (m_selectors == null)
            out.writeInt(-1);
        else
        {
            out.writeInt(m_selectors.length);
            for (int i = 0; i < m_selectors.length; i++)
                out.writeUTF(m_selectors[i]);
        }
        out.writeInt(m_opCode);
        // A flag comes before the clock because the clock is optional. Only its long value is
        // written.
        out.writeBoolean(m_virtualClock != null);
        if (m_virtualClock != null)
            out.writeLong(m_virtualClock.getVirtualClock());
        // The empty string stands for null, so an empty receiving broker name comes back as null.
        out.writeUTF(m_receivingBrokerName == null ? "" : m_receivingBrokerName);
        out.writeBoolean(m_suppressNotification);
    }

    /**
     * Fields must be read in exactly the order serialize writes them. An EOFException partway
     * through is passed to the caller, which treats it as the end of the list.
     */
    public static GSRequest deserialize(DataInput in) throws IOException
    {
        String homeNode = in.readUTF();
        String homeBroker = in.readUTF();
        String remoteNode = in.readUTF();
        String topic = in.readUTF();
        String[] selectors = null;
        int count = in.readInt();
        // Any negative count, not only -1, gives null selectors.
        if (count >= 0)
        {
            selectors = new String[count];
            for (int i = 0; i < count; i++)
                selectors[i] = in.readUTF();
        }
        int opCode = in.readInt();
        GSVirtualClock vc = in.readBoolean() ? new GSVirtualClock(in.readLong()) : null;
        GSRequest req = new GSRequest(homeNode, homeBroker, remoteNode, topic, selectors, opCode, vc);
        String receiving = in.readUTF();
        req.m_receivingBrokerName = receiving.length() == 0 ? null : receiving;
        req.m_suppressNotification = in.readBoolean();
        return req;
    }

    /** Prints the request (a diagnostic). */
    public void dump()
    {
        System.out.println(toString());
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(opStr()).append(" [home] ").append(m_homeNodeName).append('/').append(m_homeBrokerName)
          .append(" [to] ").append(m_remoteNodeName).append(" [topic] ").append(m_topic)
          .append(" [vc] ").append(getVirtualClockStr());
        if (m_selectors != null)
            for (int i = 0; i < m_selectors.length; i++)
                sb.append(" [selector] ").append(m_selectors[i]);
        return sb.toString();
    }
}
