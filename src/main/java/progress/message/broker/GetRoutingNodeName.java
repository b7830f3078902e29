package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Serves a client's $ISYS.admin.uid.appid.getRoutingNodeName request, made when it connects: the
 * reply is true and the broker's routing node name.
 */
final class GetRoutingNodeName implements IMessageHandler
{
    public void handleMessage(Session s, Envelope e)
    {
        try
        {
            Message rep = new Message();
            rep.writeBoolean(true);
            // A null routing node name is sent as an empty string, so the reply always holds the
            // boolean and then a string.
            rep.writeUTF(Config.ROUTING_NODE_NAME == null ? "" : Config.ROUTING_NODE_NAME);
            s.reply(rep, e);
        }
        catch (Exception x)
        {
            // No reply is sent on failure; the error is logged only while the broker is not
            // shutting down.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(x, 2);
        }
    }
}
