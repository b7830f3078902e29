package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which requests that a global transaction
 * be aborted (rolled back).
 */
public final class AbortGlobalTransaction
    implements IMessageHandler
{
    private AgentRegistrar m_reg;

    AbortGlobalTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * Replies with a short status, 0 on success; every outcome except an interrupt sends a reply.
     */
    public void handleMessage(Session s, Envelope env)
    {
        Message rep = new Message();

        try
        {
            Message req = env.getMessage();
            long clientId = AddrUtil.getIdFromAdmin(env.getSubject());
            // Read in the order the request was written: the xid object, then the int transaction
            // id.
            Object xid = req.readObject();
            int tid = req.readInt();

            m_reg.getTransactionMgr().abortTxn(tid, xid, clientId);
            rep.writeShort(0);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag and returns without replying.
            Thread.currentThread().interrupt();
            return;
        }
        catch (EInvalidAdminAddress e)
        {
            // The status follows the failure: 1 for a bad admin address, an unknown xid class or a
            // read error; 2 not found; 3 sequence error; 6 access violation; 12 no such xid.
            rep.writeShort(1);
        }
        catch (ClassNotFoundException e)
        {
            rep.writeShort(1);
        }
        catch (EXAThereIsNoXidException e)
        {
            rep.writeShort(12);
        }
        catch (ETxnNotFound e)
        {
            rep.writeShort(2);
        }
        catch (ETxnSequenceError e)
        {
            rep.writeShort(3);
        }
        catch (ETxnAccessViolation e)
        {
            rep.writeShort(6);
        }
        catch (IOException e)
        {
            rep.writeShort(1);
        }

        try
        {
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            // A failed reply is only logged, and not at all during shutdown.
            if (Broker.isInShutdown() == false)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
