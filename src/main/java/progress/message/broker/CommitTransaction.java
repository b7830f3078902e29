/*
 * Handles an admin request to commit a transaction by tid and answers with a short status code.
 * The uid comes from the admin subject, and the tid and a start-new flag come from the body. Only
 * a successful commit with the flag set begins a new transaction, whose id follows the status. On
 * interruption the interrupt flag is restored and no reply is sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which request that transaction
 * should be committed.
 *
 */
public final class CommitTransaction
    implements IMessageHandler
{
    private AgentRegistrar m_reg;

    CommitTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        Message rep;
        boolean commitSuccess = false;
        // The tid is declared outside the inner try so that the follow-on beginTxn can reuse it.
        int tid = 0;

        try
        {
            rep = new Message();
            // An invalid admin address thrown here is logged by the outer catch, and no reply is
            // sent.
            int uid = AddrUtil.getUidFromAdmin(env.getSubject());
            tid = env.getMessage().readInt();
    		boolean startTx = env.getMessage().readBoolean();

            try
            {
                // Success writes 0. The catches below write 2, 3, 4, 6, 5 or 1 and leave
                // commitSuccess false.
                m_reg.getTransactionMgr().commit(tid,uid);
                rep.writeShort(0);
        		commitSuccess = true;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            catch(ETxnNotFound e)
            {
                rep.writeShort(2);
            }
            catch(ETxnSequenceError e)
            {
                rep.writeShort(3);
            }
            catch (ETxnAborted e)
            {
                rep.writeShort(4);
            }
            catch(ETxnAccessViolation e)
            {
                rep.writeShort(6);
            }
            catch (EGeneralException e)
            {
                rep.writeShort(5);
            }
        	catch (IOException e)
            {
                rep.writeShort(1);
            }
            
        	// Unlike the duplicate-detecting variants, an aborted transaction (code 4) does not
        	// start a new one here.
        	if (commitSuccess && startTx)
        	{
        		int newTx = 0;
        	    ISubject subj = env.getMessage().getSubject();
        		String id = Config.getUidFromAdminSubject(subj);
        		String appid = Config.getAppidFromAdminSubject(subj);
        		newTx = m_reg.getTransactionMgr().beginTxn(tid, id, appid);
        		// The new transaction id is written after the status short.
        		rep.writeInt(newTx);
        	}

        	s.reply(rep,env);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return;
        }
        catch (EInvalidAdminAddress e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (IOException e)
        {
            // IOExceptions while the broker is shutting down are not logged.
            if (Broker.isInShutdown() == false)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
