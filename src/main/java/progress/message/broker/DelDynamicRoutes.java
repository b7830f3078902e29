/*
 * Removes a batch of global routes named in a request and replies with the outcome. The request
 * body is a count followed by that many pairs of UTF strings, and each pair is handed to the route
 * forwarder from the registrar's router manager. On success the reply holds true. Any failure
 * while reading or removing is logged and answered with false plus the exception. Errors from the
 * reply itself are logged only when the broker is not shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class DelDynamicRoutes implements IMessageHandler
{

    private AgentRegistrar m_reg;

    DelDynamicRoutes(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage( Session s, Envelope env )
    {
        try
        {
            // Only request envelopes are answered; any other envelope is dropped without a reply.
            if (! env.isRequest())
            {
                return;
            }
            env.getMessage();
            Message rep = new Message();
            try
            {
                Message request = env.getMessage();
                final RouterManager rm = m_reg.getRouterManager();
                final RouteForwarder rf = rm.getRouteForwarder();
                // The leading int sizes the array. For example, a count of 2 reads four strings
                // into two rows of two.
                String[][] delRoutes = new String[ request.readInt() ][];
                for (int i = 0; i < delRoutes.length; i++)
                {
                    delRoutes[i] = new String[]{ request.readUTF(), request.readUTF() };
                }
                // All pairs are read before any route is removed, so a truncated request throws
                // before any removal happens.
                for (int i = 0; i < delRoutes.length; i++)
                {
                    // Each pair's first and second strings are passed in that order, always with
                    // the flag true.
                    rf.onRemoveGlobal( delRoutes[i][0], delRoutes[i][1], true);
                }
                rep.writeBoolean( true );
            }
            catch( Exception e )
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
                // A new message replaces the reply so the failure answer starts clean with false
                // and the exception.
                rep = new Message();
                rep.writeBoolean( false );
                rep.writeObject( e );
            }
            s.reply(rep, env);
        }
        catch( EGeneralException e )
        {
            if ( !Broker.isInShutdown() )
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
        catch( IOException e )
        {
            if ( !Broker.isInShutdown() )
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
    }
}
