package progress.message.gr;

import progress.message.broker.IRemoteBroker;

/**
 * The connection to one routing node: the node's tracking name (node name followed by broker
 * name) and the remote broker that currently reaches it. The route table's entries for the node
 * point at the holder, so replacing the broker here moves all of them at once.
 */
public class RouteNodeHolder
{
    /**
     * Fixed for the holder's life. Only the broker behind it changes.
     */
    private final String m_trackingNodeName;
    /**
     * The fields are volatile so a broker swapped in by one thread is seen by threads routing
     * through the holder. The three fields are not updated together as one unit.
     */
    private volatile IRemoteBroker m_remoteBroker;
    private volatile boolean m_initialized;
    private volatile boolean m_failed;

    public RouteNodeHolder(String trackingNodeName, IRemoteBroker remoteBroker)
    {
        m_trackingNodeName = trackingNodeName;
        m_remoteBroker = remoteBroker;
    }

    public String getTrackingNodeName()
    {
        return m_trackingNodeName;
    }

    public IRemoteBroker getRemoteBroker()
    {
        return m_remoteBroker;
    }

    public void setRemoteBroker(IRemoteBroker remoteBroker)
    {
        // Every route entry that points at this holder uses the new broker from now on.
        m_remoteBroker = remoteBroker;
    }

    /** Whether the node's routes have been exchanged since the connection was made. */
    public boolean getInitalized()
    {
        return m_initialized;
    }

    public void setInitialized(boolean initialized)
    {
        m_initialized = initialized;
    }

    /** Whether the last connection to the node failed. */
    public boolean getFailed()
    {
        return m_failed;
    }

    public void setFailed(boolean failed)
    {
        m_failed = failed;
    }

    public String toString()
    {
        return "RouteNodeHolder " + m_trackingNodeName + " -> " + m_remoteBroker
               + (m_initialized ? " initialized" : "") + (m_failed ? " failed" : "");
    }
}
