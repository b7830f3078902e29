package progress.message.broker;

import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.net.ISocket;
import progress.message.zclient.Connection;
import progress.message.zclient.Job;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Subject;
import progress.message.util.EAssertFailure;

/**
 * The broker's own client connection to itself, over an in-process pipe (PipeSocket) whose other
 * end is served by an AgentConnection of the broker. The broker's subsystems bind their admin
 * message handlers on it; subscribeAdminHandler then subscribes it to the admin subjects, so that
 * admin requests of the clients reach those handlers. Its default session is an
 * AgentAdminSession.
 */
public class AgentAdminConnection extends Connection
{
    private final AgentRegistrar m_reg;
    private final ISocket m_pipe;

    public AgentAdminConnection(AgentRegistrar reg, ISocket pipe, Credentials creds) throws EGeneralException
    {
        super("Broker", creds, new MessageHandler());
        m_reg = reg;
        m_pipe = pipe;
        // The default session is an AgentAdminSession, so the admin handlers can send directed
        // publications and solicitations through it.
        m_defaultSession = new AgentAdminSession(this);

        // the registrar's own admin requests: subscriptions, delivery, routing node name, connection
        // id, session channels, durable checks, the client's LG setting
        MessageHandler mh = new MessageHandler();
        mh.setName("Registrar admin handler");
        // The wildcard user and application make each binding cover the admin subjects of every
        // client.
        String prefix = Config.getAdminPrefix("*", "*");
        // The P28 and plain subjects share a handler class and differ only in its flag. Each
        // subject needs its own binding.
        mh.bind(prefix + ".subscribeP28", new Subscribe(reg, true));
        mh.bind(prefix + ".subscribe", new Subscribe(reg, false));
        mh.bind(prefix + ".unsubscribeP28", new Unsubscribe(reg, true));
        mh.bind(prefix + ".unsubscribe", new Unsubscribe(reg, false));
        mh.bind(prefix + ".unsubscribeAll", new UnsubscribeAll(reg));
        mh.bind(prefix + ".startDelivery", new StartDelivery(reg));
        mh.bind(prefix + ".stopDelivery", new StopDelivery(reg));
        mh.bind(prefix + ".getRoutingNodeName", new GetRoutingNodeName());
        mh.bind(prefix + ".getConnectionID", new GetConnectionID(reg));
        mh.bind(prefix + ".tunnelingChannel", new TunnelingChannel(reg));
        mh.bind(prefix + ".checkUnsubscribeDurable", new CheckUnsubscribeDurable(reg));
        mh.bind(prefix + ".unsubscribeDurable", new UnsubscribeDurable(reg));
        mh.bind(prefix + ".LG", new ClientLGSettingHandler(reg));
        // The bindings receive nothing until subscribeAdminHandler has subscribed this connection
        // to the admin subjects.
        addMessageHandler(mh);
    }

    /** Every connect of the admin connection goes over the pipe. */
    protected ISocket openSocket(String socketTypeName, String host, int port)
    {
        return m_pipe;
    }

    /**
     * Subscribes to the admin subjects of all users and applications. The registrar makes the
     * subscription directly: a subscribe request is itself an admin request, which the broker
     * serves only once this subscription exists.
     */
    public void subscribeAdminHandler() throws EGeneralException
    {
        Label label = new Label();
        label.setNonStop(true);
        label.setRouteLimit(1);
        label.setPersistent(false);
        try
        {
            // The trailing '#' subscribes to every subject under the admin prefix, so one
            // subscription serves all admin requests.
            m_reg.subscribe(new SubscribeEvt(null, getClientId(), new Subject(Config.getAdminPrefix("*", "*") + ".#"), label));
        }
        catch (EGeneralException e)
        {
            // An EGeneralException passes through unchanged. Any other failure leaves the broker
            // unable to serve admin requests and is raised as an assertion failure.
            throw e;
        }
        catch (Exception e)
        {
            throw new EAssertFailure("Could not subscribe the broker's admin connection to the admin subjects: " + e, e);
        }
    }

    public AgentRegistrar getRegistrar()
    {
        return m_reg;
    }

    /** The job of a tracking number, for the broker's transaction manager. */
    public Job getJob(long jid)
    {
        // Exposes the connection's job lookup to the broker's transaction manager.
        return super.getJob(jid);
    }
}
