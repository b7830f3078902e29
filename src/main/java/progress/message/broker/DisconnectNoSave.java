/*
 * Handles an admin disconnect request that also drops the client's subscriptions. The requestor's
 * id is taken from the envelope subject, all of its external subscriptions are removed, the
 * registrar prepares the disconnect, and an empty message is sent back as the reply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class DisconnectNoSave implements IMessageHandler
{
    private AgentRegistrar m_reg;

    DisconnectNoSave(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session session, Envelope env)
    {
        long requestor;

        try
        {
            requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            // Subscriptions are removed before prepareDisconnect runs, and the reply is sent only
            // after both succeed. An exception from either call skips the reply, and an
            // unregistered client is ignored silently.
            m_reg.unsubscribeAllExternal(requestor, true, true, null /*illegal operation tracer data*/);
            m_reg.prepareDisconnect(requestor);
            session.reply(new Message(), env);
        }
        catch(EClientNotRegistered e) {} // we don't really care
        catch(EInvalidAdminAddress e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch(EGeneralException e)
        {
            // errors during broker shutdown are not logged
            if(!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }

    }

}
