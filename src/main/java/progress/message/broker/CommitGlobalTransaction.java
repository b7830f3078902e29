/*
 * Handles an admin request to commit a global transaction identified by an xid object and answers
 * with a short status code. The xid, tid and start-new flag come from the body, and the client id
 * comes from the admin subject. When the start-new flag is set, a new transaction is begun for the
 * same xid using subject levels 2 and 3 as uid and appid, and its id follows the status. Unlike
 * the other commit handlers, every caught failure still produces a reply; only interruption
 * returns without one.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which request that global transaction
 * should be committed.
 *
 */
public final class CommitGlobalTransaction
    implements IMessageHandler
{
    private AgentRegistrar m_reg;

    CommitGlobalTransaction(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        Message rep, req;
        int tid;
        boolean startTx;
        long clientId;
        Object xid;

        // The reply is created before the try so that each catch block can write its code into it
        // and the reply below still goes out.
        rep = new Message();

        try
        {
            req = env.getMessage();
            // The long client id, not an int uid, is what commitTxn checks the transaction
            // against.
            clientId = AddrUtil.getIdFromAdmin(env.getSubject());
            // The body is read as an object, then an int, then a boolean. A ClassNotFoundException
            // from readObject becomes code 1.
            xid = req.readObject();
            tid = req.readInt();
            startTx = req.readBoolean();

            // If the commit throws, beginTxn is skipped and only the error code is sent.
            m_reg.getTransactionMgr().commitTxn(tid, xid, clientId);

            int newTx = 0;
            if (startTx)
            {
                ISubject subj = req.getSubject();
                String uid = subj.extractSubjectLevel(2);
                String appid = subj.extractSubjectLevel(3);
                // The new transaction is bound to the same xid that was just committed.
                newTx = m_reg.getTransactionMgr().beginTxn(uid, appid, xid);
            }

            // Status 0 is written only after the commit and the optional begin both return, so any
            // failure above replaces it with a single error code and no id.
            rep.writeShort(0);
            if (startTx)
                rep.writeInt(newTx);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return;
        }
        catch (EInvalidAdminAddress e)
        {
            // An invalid admin address, an unloadable xid class and an IOException all map to code
            // 1.
            rep.writeShort(1);
        }
        catch (ClassNotFoundException e)
        {
            rep.writeShort(1);
        }
        catch(EXAThereIsNoXidException e)
        {
            rep.writeShort(12);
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
        catch(EXADuplicateXidException e)
        {
            rep.writeShort(11);
        }
        catch (IOException e)
        {
            rep.writeShort(1);
        }

        try
        {
            // The reply is sent on every path that gets here, whether it carries success or an
            // error. A failure to send is logged unless the broker is shutting down.
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            if (Broker.isInShutdown() == false)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
