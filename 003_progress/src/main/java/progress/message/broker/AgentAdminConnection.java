package progress.message.broker;

import progress.message.client.Credentials;
import progress.message.client.EGeneralException;
import progress.message.net.ISocket;
import progress.message.zclient.Connection;
import progress.message.zclient.Job;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;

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
        m_defaultSession = new AgentAdminSession(this);
    }

    /**
     * The registrar connects with an empty address: the connection goes over the pipe whatever
     * the address, so an empty one stands for the local broker.
     */
    public boolean connect(String host) throws EGeneralException
    {
        return super.connect(host == null || host.length() == 0 ? "tcp://127.0.0.1" : host);
    }

    /** Every connect of the admin connection goes over the pipe. */
    protected ISocket openSocket(String socketTypeName, String host, int port)
    {
        return m_pipe;
    }

    /** Subscribes to the admin subjects of all users and applications. */
    public void subscribeAdminHandler() throws EGeneralException
    {
        Label label = new Label();
        m_defaultSession.submitSubscription(Config.getAdminPrefix("*", "*") + ".#", label);
    }

    public AgentRegistrar getRegistrar()
    {
        return m_reg;
    }

    /** The job of a tracking number, for the broker's transaction manager. */
    public Job getJob(long jid)
    {
        return super.getJob(jid);
    }
}
