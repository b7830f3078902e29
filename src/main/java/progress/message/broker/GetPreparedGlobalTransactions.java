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
 * This class handles an admin message which asks for the prepared global transactions (TxnInfo) owned by the requesting client or orphaned.
 * The reply holds their count, then each as an object.
 */
public final class GetPreparedGlobalTransactions implements IMessageHandler
{
    private AgentRegistrar m_reg;

    GetPreparedGlobalTransactions(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            // The requesting client's id is taken from the admin subject, and a bad subject throws
            // EInvalidAdminAddress.
            Vector list = m_reg.getTransactionMgr().getPreparedGlobalTransactions(AddrUtil.getIdFromAdmin(env.getSubject()));
            Message rep = new Message();
            // The count comes first so the reader knows how many objects follow.
            rep.writeInt(list.size());
            for (int i = 0; i < list.size(); i++)
                rep.writeObject(list.elementAt(i));
            s.reply(rep, env);
        }
        catch (EInvalidAdminAddress e)
        {
            // EInvalidAdminAddress must be caught before EGeneralException. It is logged even
            // during shutdown.
            BrokerComponent.getComponentContext().logMessage(e, 2);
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
