package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Serves a JMS connection's $ISYS.admin.uid.appid.getConnectionID request: the reply is the
 * broker's id and the next connection id. Ids are handed out from the registrar's last connection
 * id; the first id of each block of Config.CONNECTION_ID_BLOCK_SIZE ids is written to the recovery
 * log, so that a restarted broker goes on in a block of its own.
 */
final class GetConnectionID implements IMessageHandler
{
    /**
     * Static, so every handler instance serializes the read, increment and set. Without it, two
     * requests could get the same id.
     */
    private static final Object s_lock = new Object();

    private final AgentRegistrar m_reg;

    GetConnectionID(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope e)
    {
        try
        {
            long id;
            synchronized (s_lock)
            {
                id = m_reg.getLastConnectionId() + 1;
                m_reg.setLastConnectionId(id);
            }
            // With a block size of 1000, ids 1000, 2000 and so on are logged. A size of 0 or less
            // logs nothing and also avoids a modulo by zero.
            if (Config.CONNECTION_ID_BLOCK_SIZE > 0 && id % Config.CONNECTION_ID_BLOCK_SIZE == 0)
                m_reg.getLogManager().addEvent(new ConnectionIdEvt(id), true);
            Message rep = new Message();
            rep.writeLong(m_reg.getId());
            rep.writeLong(id);
            s.reply(rep, e);
        }
        catch (Exception x)
        {
            // On failure no reply is sent. The error is logged only when the broker is not
            // shutting down.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(x, 2);
        }
    }
}
