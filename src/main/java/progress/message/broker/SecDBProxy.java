/*
 * Relays request messages to the broker's configuration connection and sends the answer back to
 * the original requester. A copy of the incoming envelope is sent through the default session of
 * the interbroker config connection, while the original envelope addresses the reply. When no
 * session is available, or the request fails, a failure reply is built instead. Messages that are
 * not requests get no reply.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.interbroker.Interbroker;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

final class SecDBProxy implements IMessageHandler 
{
    public void handleMessage (Session sess, Envelope  env) 
    {   
        Connection config_conn = Interbroker.getInterbroker().getConfigZConnection();
        Session session = null;
        
        if (config_conn != null)
            session = config_conn.getDefaultSession();
        
        // The copy is forwarded, leaving env itself to route the reply back through sess.
        Envelope requestEnvelope = (Envelope)(env.protectedClone());

        Message reply = null;       
        if(requestEnvelope.isRequest())
        {
            if (session != null) 
            {
                try
                {
                    reply = session.request(requestEnvelope);
                }
                catch (ENotConnected me)
                {
                    // A lost connection is reported with error 2904 and the STR333 text, the same
                    // reply as when no session exists. If writing it throws IOException, the
                    // partly written message is still sent.
                    try
                    {
                        // failure reply: false followed by the exception
                        reply = new Message();
                        reply.writeBoolean(false);
                        reply.writeObject(new EGeneralException(2904,
                                                                prAccessor.getString("STR333")));
                    }
                    catch (IOException ioe) {}
                }
                catch (EGeneralException e)
                {
                    try
                    {
                        reply = new Message();
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                    }
                    catch (IOException ioe) {}
                }
            }
            else
            {
                try
                {
                    reply = new Message();
                    reply.writeBoolean(false);
                    reply.writeObject(new EGeneralException(2904,
                                                            prAccessor.getString("STR333")));
                }
                catch (IOException ioe) {}
            }
            try 
            {
                sess.reply(reply, env);
            }
            catch(EGeneralException e)
            {
                // A failure to send the reply is logged at level 2, but only outside shutdown.
                if (!Broker.isInShutdown())
                {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                }
            }
        }
    }
}
