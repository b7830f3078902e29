package progress.message.gr;

import progress.message.broker.AgentAdminSession;
import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Solicitation;

/**
 * The session routing uses on the broker's admin connection: besides what the admin session does,
 * it solicits a remote broker's routing connection by its client id.
 */
public class RouterSession extends AgentAdminSession
{
    public RouterSession(Connection conn) throws EGeneralException
    {
        super(conn);
    }

    /** Sends the request msg to the routing client; its replies go to the handler. */
    public Solicitation solicit(long clientId, Message msg, MessageHandler mh, int timeout)
        throws EGeneralException
    {
        // clientId addresses one remote broker's routing connection, so only that client receives
        // the request. The timeout is passed as given.
        return directedSolicit(clientId, msg, mh, timeout);
    }
}
