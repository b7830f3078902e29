/*
 * Passes each durable-subscription deletion request to the agent registrar and replies with the
 * message the registrar builds. If reading, processing or replying throws, it sends a second reply
 * holding false and then the exception object. If that error reply also fails, the failure is
 * logged; an EGeneralException is logged only while the broker is not shutting down, while any
 * other exception is always logged.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class DelDurableSubscriptions implements IMessageHandler
{

    private AgentRegistrar m_reg;

    DelDurableSubscriptions( AgentRegistrar reg )
    {
        m_reg = reg;
    }

    public void handleMessage( Session s, Envelope env )
    {
        try
        {
            // read request
            Message req = env.getMessage();
            // do processing
            Message rep = m_reg.delDurableSubscriptions(req);
            // send reply
            s.reply(rep, env);
        }
        catch( Exception e )
        {
            // The error reply is built from scratch, so it carries only the false flag and the
            // exception.
            Message rep = new Message();
            try
            {
                rep.writeBoolean( false ); // failure
                rep.writeObject( e );
                s.reply( rep, env );
            }
            catch( EGeneralException ege )
            {
                // During shutdown a failed error reply of this type is dropped silently.
                if ( !Broker.isInShutdown() )
                {
                    BrokerComponent.getComponentContext().logMessage(ege, 2);
                }
            }
            catch( Exception ee )
            {
                BrokerComponent.getComponentContext().logMessage(ee, 2);
            }
        }
    }
}
