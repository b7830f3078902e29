/*
 * Handles a request by having the registrar's transaction manager write its transaction
 * information into a reply message and sending it back. A failure to build or send the reply is
 * logged unless the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class GetActiveTransactions implements IMessageHandler
{
    GetActiveTransactions(AgentRegistrar reg) {
	m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
	try {
	    Message rep = new Message();
	    m_reg.getTransactionMgr().writeTxnInfo(rep, false);
	    s.reply(rep, env);
        } catch (EGeneralException e) {
	    if(!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);
            }
	} catch (IOException e) {
	    if(!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);
            }
	}
    }

    private AgentRegistrar m_reg;
}
