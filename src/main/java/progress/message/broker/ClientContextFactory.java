package progress.message.broker;

import progress.message.zclient.ClientSecurityContext;

/**
 * Makes the client context of a new connection of one kind (for instance HTTP direct).
 */
public interface ClientContextFactory
{
    /**
     * Called once per new connection with its client id, security context and connection.
     */
    public IClientContext createContext(long clientId, ClientSecurityContext csc, AgentConnection conn);
}
