package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Vector;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which asks for the owners (TxnAdminInfo) of the orphaned prepared global transaction branches.
 * The reply holds their count, then each as an object.
 */
public final class GetPreparedBranchesInfo implements IMessageHandler
{
    private AgentRegistrar m_reg;

    GetPreparedBranchesInfo(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * Replies to the requester with the orphaned prepared branches.
     */
    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            Vector list = m_reg.getTransactionMgr().getPreparedBranchesInfo();
            Message rep = new Message();
            // The count comes first so the reader knows how many objects follow. An empty list
            // sends only 0.
            rep.writeInt(list.size());
            for (int i = 0; i < list.size(); i++)
                rep.writeObject(list.elementAt(i));
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            // On failure no reply is sent. The error is logged only when the broker is not
            // shutting down.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (IOException e)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
