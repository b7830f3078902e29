/*
 * Handles a request to truncate the broker log through the shared redirector, then acknowledges
 * with an empty reply message. If truncation or the reply fails, no acknowledgement goes out, and
 * the failure is logged unless the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class ResetBrokerLog implements IMessageHandler {

    private AgentRegistrar m_reg;

    ResetBrokerLog(AgentRegistrar reg) {
	m_reg       = reg;
    }

    public void handleMessage(Session s, Envelope env) {
	try {
	    Redirector.redirector.truncate();
	    
	    // The reply is sent only after truncate returns, so an acknowledgement means the truncate
	    // call completed.
	    s.reply(new Message(), env);
	} catch (EGeneralException e) {
	    if (!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);			
	    }
	} catch (IOException e) {
	    if (!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);			
	    }
	}
    }
}
