package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which requests that a transaction
 * be aborted (rolled back).
 */
public final class AbortTransaction
    implements IMessageHandler
{
    private AgentRegistrar m_reg;

    AbortTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    /**
     * Replies with a status short: 0 when aborted, 2 for ETxnNotFound, 3 for ETxnSequenceError, 6
     * for ETxnAccessViolation. An interrupt sends no reply at all.
     */
    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            Message rep = new Message();
            int uid = AddrUtil.getUidFromAdmin(env.getSubject());
            int tid = env.getMessage().readInt();

            try
            {
                m_reg.getTransactionMgr().abort(tid, uid);
                rep.writeShort(0);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag so the caller's thread still sees it; the requester
                // gets no reply.
                Thread.currentThread().interrupt();
                return;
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

            s.reply(rep, env);
        }
        catch (EInvalidAdminAddress e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (EGeneralException e)
        {
            // During shutdown, send and read failures are expected, so they are not logged.
            if (Broker.isInShutdown() == false)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (IOException e)
        {
            if (Broker.isInShutdown() == false)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
