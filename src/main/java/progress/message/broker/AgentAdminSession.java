package progress.message.broker;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Session;
import progress.message.zclient.Solicitation;

/**
 * The session of the broker's own admin connection. Besides what a session does, it sends
 * messages directed at one client (by client id) on the broker's internal subjects: the
 * subject is made explicit to that client.
 */
public class AgentAdminSession extends Session
{
    public AgentAdminSession(Connection conn) throws EGeneralException
    {
        super(conn);
    }

    /**
     * The envelope is built first; only then is the message's subject narrowed to the one client,
     * through its swizzle string. An unregistered client id fails with EClientNotRegistered.
     */
    private Envelope directedEnvelope(long clientId, Message msg) throws EClientNotRegistered
    {
        Envelope env = buildDefaultEnvelope(msg);
        msg.setSubject(msg.getSubject().direct(AddrUtil.getSwizzleString(clientId)));
        return env;
    }

    /** Publishes msg to the one client, at the given priority. */
    public Publication directedPublish(long clientId, Message msg, byte priority, int timeout, boolean ret)
        throws EGeneralException
    {
        Envelope env = directedEnvelope(clientId, msg);
        // The priority goes on the built envelope's label and overrides its default.
        env.getLabel().setPriority(priority);
        return publishInternal(env, timeout, ret, false);
    }

    /** Sends the request msg to the one client; its replies go to the handler. */
    public Solicitation directedSolicit(long clientId, Message msg, MessageHandler mh, int timeout)
        throws EGeneralException
    {
        return solicitInternal(directedEnvelope(clientId, msg), mh, timeout);
    }
}
