/*
 * Handles a request to join a global transaction. It reads an xid object and an int tid from the
 * message body, and takes the user and application ids from subject levels 2 and 3. After calling
 * the transaction manager, it replies with a short status code.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EXAThereIsNoXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class JoinGlobalTransaction implements IMessageHandler
{
    private AgentRegistrar m_reg;
    // Construction and initialization


    JoinGlobalTransaction(AgentRegistrar reg)
    {
	m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
	try {
	    Message req   = env.getMessage();
	    ISubject subj = req.getSubject();
	    Object xid    = req.readObject();
	    int tid       = req.readInt();

	    String uid = subj.extractSubjectLevel(2);
	    String appid =  subj.extractSubjectLevel(3);

	    Message rep = new Message();
	    try {
		m_reg.getTransactionMgr().joinTxn(uid, appid, xid, tid);
		// Status 0 means the join succeeded; each expected failure below maps to its own code: 12,
		// 2 or 3.
		rep.writeShort(0);
	    } catch (EXAThereIsNoXidException e) {
                rep.writeShort(12);
	    } catch (ETxnNotFound e) {
                rep.writeShort(2);
	    } catch (ETxnSequenceError e) {
                rep.writeShort(3);
	    }

	    // No reply is sent when reading the request throws, because those exceptions are caught
	    // outside this block.
	    s.reply(rep, env);
	}
	catch (IOException e) {
	    if (!Broker.isInShutdown())
		BrokerComponent.getComponentContext().logMessage(e, 2);
	}
	catch (ClassNotFoundException e) {
	    BrokerComponent.getComponentContext().logMessage(e, 2);
	}
	catch (InterruptedException e) {
	    // Restores the interrupt flag so code further up the stack can still see the interrupt.
	    Thread.currentThread().interrupt();
	}
    }
}
