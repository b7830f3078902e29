/*
 * Resumes a global transaction for the client named in the request subject. The body carries a
 * transaction id object and an int, the transaction manager is asked to resume that transaction,
 * and the reply holds a short status for the outcome. I/O and class-loading failures are logged
 * with no reply, and an interrupt ends the handler with the flag restored.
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

public final class ResumeGlobalTransaction implements IMessageHandler {
    
    private AgentRegistrar m_reg;

    ResumeGlobalTransaction(AgentRegistrar reg) {
	m_reg       = reg;
    }
    
    public void handleMessage(Session s, Envelope env) {
	try { 
	    Message req = env.getMessage();
	    ISubject subj = req.getSubject();
	    // readObject deserializes the id and can throw ClassNotFoundException, which is logged
	    // even during shutdown.
	    Object xid = req.readObject();
	    int tid = req.readInt();
	
	    // Levels 2 and 3 of the subject give the uid and appid of the owning client.
	    String uid = subj.extractSubjectLevel(2);
	    String appid = subj.extractSubjectLevel(3);

	    Message rep = new Message();
	
	    try {

		m_reg.getTransactionMgr().resumeTxn(uid, appid, xid, tid);

		// Status 0 means resumed; each listed failure maps to its own code below, and other
		// exceptions from resumeTxn are not caught here.
		rep.writeShort(0);  

	    } catch (EXAThereIsNoXidException ex) {
		rep.writeShort(12); 

	    } catch (ETxnNotFound ex) {
		rep.writeShort(2); 

	    } catch (ETxnSequenceError ex) {
		rep.writeShort(3); 

	    }     

	    s.reply(rep, env);

        } catch (IOException e) {
	    if (!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);	 		
	    }	
	} catch (ClassNotFoundException ie) {
	    BrokerComponent.getComponentContext().logMessage(ie, 2);			
        } catch (InterruptedException ie) {
	    // Sets the interrupt flag again so callers up the stack still see it; no reply is sent.
	    Thread.currentThread().interrupt();
	    return;
        }	
    }
}
