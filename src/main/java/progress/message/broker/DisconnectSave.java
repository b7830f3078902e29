/*
 * Handles an admin disconnect request without touching subscriptions. Unlike DisconnectNoSave, it
 * only takes the requestor id from the envelope subject, calls prepareDisconnect on the registrar
 * and replies with an empty message.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public class DisconnectSave implements IMessageHandler
{
    private AgentRegistrar m_reg;

    DisconnectSave(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session session, Envelope env)
    {
        long requestor;

        try
        {
            requestor = AddrUtil.getIdFromAdmin(env.getSubject());
            m_reg.prepareDisconnect(requestor);
            // The reply is sent only when both preceding calls succeed. An unregistered client
            // gets no reply and nothing is logged, while other errors are logged at level 2 unless
            // the broker is shutting down.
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
