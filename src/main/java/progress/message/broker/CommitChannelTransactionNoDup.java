/*
 * Handles an admin request to commit a channel transaction with duplicate detection and answers
 * with a short status code. The body supplies the tid, a start-new flag, a transaction id, a
 * lifespan, a channel state and a channel id, which go to the registrar's transaction manager
 * together with the uid from the admin subject. When the commit succeeds or ends as aborted and
 * the start-new flag is set, a new transaction is begun and its id is appended to the reply. On
 * interruption the thread's interrupt flag is restored and no reply is sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.db.EInvalidConfiguration;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * This class handles an admin message which request DurableChannel(with support of No duplicate) to commit transaction
 *
 */
public final class CommitChannelTransactionNoDup
    implements IMessageHandler
{
    private  AgentRegistrar m_reg;
    
    CommitChannelTransactionNoDup(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        Message rep, req;
        // Together these two flags decide whether a follow-on transaction is started. Not found,
        // sequence error, access violation, general and IO failures leave both false.
        boolean commitSuccess = false;
        boolean aborted = false;
        
        try
        {
            rep = new Message();
            req = env.getMessage();
            // The fields are read in the order int, boolean, UTF, long, int, UTF, which must match
            // the layout the requester writes.
            int tid = req.readInt();
        	boolean startTx = req.readBoolean();
        	String transactionId = req.readUTF();
        	long lifespan = req.readLong();
            int channelState = req.readInt();
            String channelID = req.readUTF();
            // An EInvalidAdminAddress thrown here reaches the outer catch, which logs it and sends
            // no reply.
            int uid = AddrUtil.getUidFromAdmin(env.getSubject());

            try
            {
                // The result carries both a status and a timestamp, and case 13 uses the
                // timestamp.
                CommitResult result = m_reg.getTransactionMgr().commit(tid,uid,transactionId, lifespan, true, channelState, channelID);
                int status = result.getResult();
                
                // Status 0 is answered with 0 and counts as success; 13 is answered with 13 plus a
                // long; 14 is answered with 7. Both 13 and 14 count as aborted.
                switch(status)
                {
                    case 0:
                        rep.writeShort(0);
                        commitSuccess = true;
                        break;
                    case 13:
                        rep.writeShort(13);
                        // The long is the timestamp minus the current time. For example, a
                        // timestamp 5000 ms ahead of now sends 5000, and one already past sends a
                        // negative value.
                        rep.writeLong(result.getTimeStamp() - System.currentTimeMillis());
                        aborted = true;
                        break;     
                    case 14:
                        rep.writeShort(7);
                        aborted = true;
                        break;     
                }
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again for callers, and the return skips the reply
                // entirely.
                Thread.currentThread().interrupt();
                return;
            }
            catch(EDatabaseException e)
            {
                // A database error gives 8, an invalid configuration gives 10 and an illegal
                // argument gives 9. All three count as aborted, so a new transaction can still
                // follow.
                rep.writeShort(8);
        		aborted = true;
            }
            catch(EInvalidConfiguration e)
            {
                rep.writeShort(10);
                aborted = true;
            }
            catch (IllegalArgumentException e) {
                rep.writeShort(9);
                aborted = true;
            }
            catch(ETxnNotFound e)
            {
                // These outcomes write their code but leave aborted false, so no new transaction
                // is begun even when startTx is set. ETxnAborted, which writes 4, is the exception
                // among them.
                rep.writeShort(2);
            }
            catch(ETxnSequenceError e)
            {
                rep.writeShort(3);
            }
            catch (ETxnAborted e)
            {
                rep.writeShort(4);
        		aborted = true;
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
            
        	// Example: status 14 with startTx true produces a reply of short 7 followed by the new
        	// transaction's int id.
        	if ((commitSuccess || aborted) && startTx)
        	{
        		int newTx = 0;
        		ISubject subj = req.getSubject();
        		String id = Config.getUidFromAdminSubject(subj);
        		String appid = Config.getAppidFromAdminSubject(subj);
        		// The new transaction reuses tid, with the uid and appid read from the request
        		// subject through Config.
        		newTx = m_reg.getTransactionMgr().beginTxn(tid, id, appid);
                rep.writeInt(newTx);
            }
        	// The reply is sent once, after either the success path or any inner error path.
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
            // IOExceptions are not logged while the broker is shutting down.
            if (Broker.isInShutdown() == false)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
