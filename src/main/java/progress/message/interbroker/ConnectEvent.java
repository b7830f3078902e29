package progress.message.interbroker;

import progress.message.util.DebugState;

/**
 * A neighbour broker connected: the subscriptions of its collective group are transferred to it.
 */
class ConnectEvent extends IBEvent
{
    private final Neighbor m_neighbor;
    private final long m_token;

    ConnectEvent(Neighbor neighbor, long token)
    {
        // The event is given a name only when global debugging is on, and null otherwise.
        super(DebugState.GLOBAL_DEBUG_ON ? "ConnectEvent" : null);
        m_neighbor = neighbor;
        m_token = token;
    }

    Neighbor getNeighbor() { return m_neighbor; }

    long getToken() { return m_token; }

    public void process(Interbroker ib)
    {
        // The work is done by Interbroker.processConnect, which takes the neighbor and token from
        // this event.
        ib.processConnect(this);
    }

    public String toString()
    {
        return "ConnectEvent neighbor= " + m_neighbor + " token= " + m_token;
    }
}
