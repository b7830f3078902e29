package progress.message.broker.fc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import progress.message.broker.IClientContext;

/**
 * A flow control event between brokers: a connection to another broker (a routing connection
 * or a cluster neighbour) was blocked or resumed. The event carries what the management
 * notifications report: the blocked and blocking brokers, the priority and destinations, and
 * for a block the subscribers that hold it up. The interbroker and routing events extend it and
 * fill in the side that they know.
 */
public abstract class FCEvent
{
    /**
     * These are bit flags and may be combined: 3 means both topics and queues.
     */
    public static final int CONTENT_PUBSUB = 1;
    public static final int CONTENT_PTP = 2;

    public boolean isResumedEvt;
    public int priority;
    public int contentTypes;
    public String[] destinations;

    public String blockedBroker;
    public String blockedPendingQueue;
    public String blockedRoutingNode;
    public String receivingBroker;
    public String blockingRoutingNode;

    public String[] blockingDurableSubscriptionNames;
    public String[] blockingDurableUsers;
    public String[] blockingDurableClientIds;
    public String[] blockingDurableConnectIds;
    public String[] blockingNondurableUsers;
    public String[] blockingNondurableConnectIds;
    public String[] blockingNondurableTopics;

    protected FCEvent(boolean resumed)
    {
        isResumedEvt = resumed;
    }

    /** True when the event is about queue (point-to-point) messages. */
    public boolean hasPtpData()
    {
        return (contentTypes & CONTENT_PTP) != 0;
    }

    /** The kinds of messages blocked, as shown in notifications: "Topic", "Queue" or "Topic,Queue". */
    public String getContentTypes()
    {
        // For example, 3 gives "Topic,Queue" and 0 gives "".
        StringBuffer sb = new StringBuffer();
        if ((contentTypes & CONTENT_PUBSUB) != 0)
            sb.append("Topic");
        if ((contentTypes & CONTENT_PTP) != 0)
            sb.append(sb.length() > 0 ? ",Queue" : "Queue");
        return sb.toString();
    }

    /**
     * readEventData must read the fields in this same order. The blocking-subscriber arrays are
     * not written, so reading leaves them as they were.
     */
    public void writeEventData(DataOutput out) throws IOException
    {
        out.writeBoolean(isResumedEvt);
        out.writeInt(priority);
        out.writeInt(contentTypes);
        writeString(out, blockedBroker);
        writeString(out, blockedPendingQueue);
        writeString(out, blockedRoutingNode);
        writeString(out, receivingBroker);
        writeString(out, blockingRoutingNode);
        writeStrings(out, destinations);
    }

    public void readEventData(DataInput in) throws IOException
    {
        isResumedEvt = in.readBoolean();
        priority = in.readInt();
        contentTypes = in.readInt();
        blockedBroker = readString(in);
        blockedPendingQueue = readString(in);
        blockedRoutingNode = readString(in);
        receivingBroker = readString(in);
        blockingRoutingNode = readString(in);
        destinations = readStrings(in);
    }

    /**
     * Adds the subscribers of the given receiving-side connection that hold up the flow: the
     * durable and non-durable subscribers whose queues are full.
     */
    public void addBlockingCCData(IClientContext cc)
    {
        ArrayList durNames = new ArrayList(), durUsers = new ArrayList(), durClientIds = new ArrayList(),
            durConnIds = new ArrayList(), users = new ArrayList(), connIds = new ArrayList(), topics = new ArrayList();
        if (cc != null)
        {
            if (cc.isDurable())
            {
                // For a durable subscriber, both the subscription name and the connect id come
                // from getAppid.
                durNames.add(cc.getAppid());
                durUsers.add(String.valueOf(cc.getUid()));
                durClientIds.add(String.valueOf(cc.getId()));
                durConnIds.add(String.valueOf(cc.getAppid()));
            }
            else
            {
                users.add(String.valueOf(cc.getUid()));
                connIds.add(String.valueOf(cc.getAppid()));
                // The non-durable topics are the event's destinations, so destinations must be set
                // before this call.
                if (destinations != null)
                    for (int i = 0; i < destinations.length; i++)
                        topics.add(destinations[i]);
            }
        }
        // The arrays are always replaced, and never null. With a null context they are all empty.
        blockingDurableSubscriptionNames = toArray(durNames);
        blockingDurableUsers = toArray(durUsers);
        blockingDurableClientIds = toArray(durClientIds);
        blockingDurableConnectIds = toArray(durConnIds);
        blockingNondurableUsers = toArray(users);
        blockingNondurableConnectIds = toArray(connIds);
        blockingNondurableTopics = toArray(topics);
    }

    /** Adds the blocking subscribers known on this side of the connection. */
    public abstract void addBlockingCCData() throws IOException;

    private static String[] toArray(ArrayList l)
    {
        return (String[]) l.toArray(new String[l.size()]);
    }

    protected static void writeString(DataOutput out, String s) throws IOException
    {
        // A flag goes before each string so that null survives, since writeUTF cannot take null.
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    protected static String readString(DataInput in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }

    protected static void writeStrings(DataOutput out, String[] s) throws IOException
    {
        // A length of -1 marks a null array, which stays distinct from an empty one (0).
        out.writeInt(s == null ? -1 : s.length);
        if (s != null)
            for (int i = 0; i < s.length; i++)
                writeString(out, s[i]);
    }

    protected static String[] readStrings(DataInput in) throws IOException
    {
        int n = in.readInt();
        // Any negative count reads as a null array.
        if (n < 0)
            return null;
        String[] s = new String[n];
        for (int i = 0; i < n; i++)
            s[i] = readString(in);
        return s;
    }

    public String toString()
    {
        return (isResumedEvt ? "resumed" : "blocked") + " prio=" + priority + " types=" + getContentTypes()
            + " blocked=" + blockedBroker + " receiving=" + receivingBroker;
    }
}
