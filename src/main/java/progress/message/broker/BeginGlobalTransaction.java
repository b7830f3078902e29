/*
 * Handles a request to begin a global transaction. It reads a transaction id object from the
 * message body and takes the user id and app id from subject levels 2 and 3. It then calls the
 * transaction manager's beginTxn and replies on the same session with a short status followed by
 * an int transaction id.
 */
package progress.message.broker;

import java.io.IOException;

import progress.message.client.EXADuplicateXidException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public final class BeginGlobalTransaction implements IMessageHandler {

	private AgentRegistrar m_reg;

	BeginGlobalTransaction(AgentRegistrar reg) {
		m_reg = reg;
	}
	
	public void handleMessage(Session s, Envelope env) {
		try {
			Message req = env.getMessage();
			ISubject subj = req.getSubject();
			// readObject can throw ClassNotFoundException, which is caught and logged at the
			// bottom.
			Object xid = req.readObject();
			String uid = subj.extractSubjectLevel(2);
			String appid = subj.extractSubjectLevel(3);
			Message rep = new Message();
			try {
				int tid = m_reg.getTransactionMgr().beginTxn(uid, appid, xid);
				// A status of 0 is followed by the transaction id from beginTxn.
				rep.writeShort(0);
				rep.writeInt(tid);
			}
			catch (InterruptedException e) {
				// An interrupt ends the handler without sending any reply.
				Thread.currentThread().interrupt(); // reassert
				return;
			}
			catch (EXADuplicateXidException e) {
				// A duplicate xid still gets a reply: status 11 with id -1.
				rep.writeShort(11);
				rep.writeInt(-1);
			}
			s.reply(rep, env);
		}
		catch (IOException e) {
			if (!Broker.isInShutdown()) {
				SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
			}
		}
		catch (ClassNotFoundException e) {
			SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
		}
	}

}
