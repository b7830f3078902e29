/*
 * Handles a request by forcing a syncpoint through the agent registrar and replying with an empty
 * message. A failed reply is logged unless the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class ForceSyncpoint implements IMessageHandler
{
    ForceSyncpoint(AgentRegistrar reg) {
	m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env) {
	m_reg.forceSyncpoint();
	try {
	    s.reply(new Message(), env);
        } catch (EGeneralException e) {
	    if(!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);
            }
	}
    }

    private AgentRegistrar m_reg;
}
