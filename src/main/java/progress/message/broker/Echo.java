/*
 * Handles a request by replying with the very envelope it received, so the sender gets its own
 * message back.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

final class Echo implements IMessageHandler
{
    private AgentRegistrar m_reg;
    Echo(AgentRegistrar reg)
    {
		m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
		try
		{
			s.reply(env, env);
		} catch (EGeneralException e) {
			// Reply failures during broker shutdown are expected, so they go unlogged.
			if (!Broker.isInShutdown())
			{
				BrokerComponent.
						getComponentContext().logMessage(e, 2);
			}
		}
    }
}
