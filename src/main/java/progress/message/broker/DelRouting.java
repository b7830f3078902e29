/*
 * Deletes one routing connection by node name and replies with the outcome. The request holds a
 * single UTF string that is passed to the registrar's routing config. A false result from that
 * call becomes an EGeneralException with localized text, so it shares the failure reply with every
 * other error: false followed by the exception. A success reply holds just true. Errors while
 * getting the message or replying are logged unless the broker is shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class DelRouting extends DebugObject implements IMessageHandler
{
    
    private AgentRegistrar m_reg;
    
    DelRouting(AgentRegistrar reg)
    {
        // The debug name is passed only when global debugging is on, and null otherwise.
        super( !DebugState.GLOBAL_DEBUG_ON ? null : "DelRouting" );
        m_reg = reg;
    }
    
    public void handleMessage(final Session s, final Envelope env)
    {
        if (DEBUG) debug("Entered DelRouting");
        try
        {            
            final Message msg = env.getMessage();
            Message rep = new Message();
            
            try
            {
                final String routingNodeName = msg.readUTF();
                
                if (DEBUG) debug("routing node: " + routingNodeName);
                
                // A failed deletion is raised as an exception so it reaches the same
                // false-plus-exception reply as read errors.
                if (!m_reg.getRoutingConfig().deleteRoutingConnection(routingNodeName))
                {
                    EGeneralException e = new EGeneralException(1, prAccessor.getString("STR336"));
                    throw e;
                }

                rep.writeBoolean(true);
            }
            catch (final Exception e)
            {
                // A fresh message is used so the failure reply never carries a partly written
                // success reply.
                rep = new Message();
                rep.writeBoolean(false);
                rep.writeObject(e);
            }
            
            s.reply(rep, env);
            
        }
        catch (final EGeneralException e)
        {
            if ( !Broker.isInShutdown() )
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
        catch (final IOException e)
        {
            if ( !Broker.isInShutdown() )
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
    }
    
}
