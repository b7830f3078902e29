package progress.message.interbroker;

import java.io.IOException;
import java.util.Map;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentSender;
import progress.message.net.ISocket;
import progress.message.zclient.ProgressSecureRandom;

/**
 * The connection of a cluster neighbour once it has been converted into an interbroker
 * connection: the neighbour's socket with a broker sender and an interbroker listener.
 */
class InterbrokerConnection extends AgentConnection
{
    private final Neighbor m_neighbor;

    InterbrokerConnection(ISocket so, Neighbor neighbor) throws IOException
    {
        // The second argument is a new random long from the shared secure random source.
        super(so, ProgressSecureRandom.theSecureRandom().nextLong(), false);
        // The listener is given the neighbour from the argument, because m_neighbor is only
        // assigned after this.
        setAgentSender(new AgentSender(this));
        setAgentListener(new InterbrokerListener(this, neighbor));
        m_neighbor = neighbor;
    }

    Neighbor getNeighbor()
    {
        return m_neighbor;
    }

    @Override
    public void appendConnectionMemberProperties(Map properties)
    {
        super.appendConnectionMemberProperties(properties);
        // Connection properties identify the connection as interbroker. RemoteBroker is left out
        // when there is no neighbour.
        properties.put("ConnectionType", "Interbroker");
        if (m_neighbor != null)
            properties.put("RemoteBroker", m_neighbor.getName());
    }
}
