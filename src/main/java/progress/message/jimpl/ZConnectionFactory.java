package progress.message.jimpl;

import java.security.Principal;
import java.util.Hashtable;

import progress.message.client.EGeneralException;
import progress.message.jclient.RejectionListener;
import progress.message.zclient.MessageHandler;

/**
 * Creates the wire connections (progress.message.zclient.Connection) of a JMS connection: its own
 * and one per session. The settings of the connection's environment are kept for them.
 * Client-side persistence (a local store that keeps sends while the broker is away) is not
 * provided by this client, so isPersistenceEnabled is false and there are no stored messages
 * to reject.
 */
public class ZConnectionFactory
{
    /**
     * None of the arguments is kept.
     */
    public ZConnectionFactory(Connection jconnection, Hashtable env, String connectID)
    {
    }

    /**
     * A new wire connection for the application id, with the given principal (null for a session
     * of an already authenticated connection) and default message handler.
     *
     * @param useSingleMessageLimiter whether the connection limits its in-flight messages to one
     * @param rejectionProcessor      the JMS connection's processor of rejected messages
     */
    public progress.message.zclient.Connection createZConnection(String appId, Principal principal,
        MessageHandler handler, boolean useSingleMessageLimiter, RejectionProcessor rejectionProcessor)
        throws EGeneralException
    {
        // The rejection processor goes unused; with no local store nothing is ever rejected.
        return new progress.message.zclient.Connection(appId, principal, handler, useSingleMessageLimiter);
    }

    public boolean isPersistenceEnabled()
    {
        // Fixed: this client keeps no local store of sends.
        return false;
    }

    /** The listener of messages a local store could not deliver; without a store there are none. */
    public void setRejectionListener(RejectionListener listener)
    {
    }
}
