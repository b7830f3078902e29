/*
 * Handles a request to begin a local transaction. It takes the user id and app id from subject
 * levels 2 and 3 and replies with the int id returned by beginTxn.
 */
package progress.message.broker;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public final class BeginTransaction implements IMessageHandler {

	private AgentRegistrar m_reg;

	BeginTransaction(AgentRegistrar reg) {
		m_reg = reg;
	}
	
	public void handleMessage(Session s, Envelope env) {
		try {
			ISubject subj = env.getMessage().getSubject();
			String uid = subj.extractSubjectLevel(2);
			String appid = subj.extractSubjectLevel(3);
			Message rep = new Message();
			// The reply is only the int id, with no leading status short.
			rep.writeInt(m_reg.getTransactionMgr().beginTxn(uid, appid));
			s.reply(rep, env);
		}
		catch (InterruptedException e) {
			// An interrupt ends the handler with no reply sent.
			Thread.currentThread().interrupt(); // reassert
			return;
		}
		catch (IOException e) {
			if (!Broker.isInShutdown()) {
				SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
			}
		}
	}

}
