package progress.message.gr;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;

/**
 * The listener of a dynamic routing connection to a broker of another routing node. It reads the
 * connection like any broker listener (route information and routed messages are dispatched by
 * AgentListener); it also knows the remote broker the connection belongs to.
 */
class RouterListener extends AgentListener
{
    /**
     * Fixed at construction. The listener belongs to this one remote broker.
     */
    private final RemoteBroker m_remoteBroker;

    RouterListener(AgentConnection con, RemoteBroker remoteBroker) throws IOException
    {
        super("RouterListener of", con);
        m_remoteBroker = remoteBroker;
    }

    RemoteBroker getRemoteBroker()
    {
        return m_remoteBroker;
    }

    /**
     * The overrides only forward to AgentListener. Declaring the methods here makes them callable
     * from other classes of this package.
     */
    protected void setClientSessionVer(byte clientSessionVer)
    {
        super.setClientSessionVer(clientSessionVer);
    }

    protected void setClientMgramVer(byte clientMgramVer)
    {
        super.setClientMgramVer(clientMgramVer);
    }
}
