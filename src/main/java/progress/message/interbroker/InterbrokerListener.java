package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;

/**
 * The listener of an interbroker connection to a cluster neighbour. It reads the connection like
 * any broker listener; it also knows the neighbour, and its session version is the one the two
 * brokers negotiated before the connection was converted.
 */
class InterbrokerListener extends AgentListener
{
    private final Neighbor m_neighbor;

    InterbrokerListener(AgentConnection con, Neighbor neighbor) throws IOException
    {
        // The debug name prefix, with the connection, identifies this listener.
        super("InterbrokerListener of", con);
        m_neighbor = neighbor;
    }

    Neighbor getNeighbor()
    {
        return m_neighbor;
    }

    /**
     * Only delegates to the superclass. It is called with the session version the two brokers
     * negotiated before conversion.
     */
    public void setClientSessionVer(byte clientSessionVer)
    {
        super.setClientSessionVer(clientSessionVer);
    }
}
