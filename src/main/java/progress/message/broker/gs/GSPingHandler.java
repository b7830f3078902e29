package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.InterbrokerHook;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Handler for $ISYS.GSA.globalPingSubscriptions messages. These messages reflect
 * subscriptions held by remote nodes with regard to interests proxied to them by the local
 * routing node. Entries no longer proxied here trigger a removal request, entries whose
 * virtual clock is older than the local request trigger a resend of that request.
 */
class GSPingHandler extends DebugObject implements IMessageHandler
{
    private AgentRegistrar m_reg;
    private GSTransport m_transport;
    private GSManager m_manager;

    GSPingHandler(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
        super("GSPingHandler");
        m_reg = reg;
        m_manager = manager;
        m_transport = transport;
    }

    /**
     * See class description. Ping test entries are read until the end of the payload.
     * @see IMessageHandler#handleMessage(Session, Envelope)
     */
    public void handleMessage(Session session, Envelope env)
    {
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;

        try
        {
            IMgram mgram = env.getMgram();
            DataInput in = mgram.getPayloadInputStreamHandle();

            // deserialize globalPingSubscriptions message
            in.readByte(); // discard version

            // this is the node and broker sending the ping
            String remoteNode = in.readUTF();
            String remoteBroker = in.readUTF();

            // For an unknown node requestList stays null. Every entry homed on this broker then
            // counts as no longer proxied, and a removal is sent for it.
            GSNodeInfo ni = m_manager.getNodeInfo(remoteNode);
            Hashtable requestList = null;
            if (ni!=null)
                requestList = ni.getRequestList();

            if(DEBUG)
                debug("Received: globalPingSubscriptions from remote node and broker " + remoteNode + "," + remoteBroker);

            // verify that the ping test parms reflect the existing
            // interests of the remote node, weeding out where needed

            while(true)
            {
                // Entries are read until EOF, and an EOF part-way through an entry also ends the
                // loop quietly. Any other IOException abandons the remaining entries.
                try {

                    // deserialize each ping test entry
                    String homeNode = in.readUTF();
                    String homeBroker = in.readUTF();
                    String topic = in.readUTF();
                    GSVirtualClock virtualClock = GSVirtualClock.unserialize(in);

                    if(DEBUG)
                        debug("Received ping test for: home node=" + homeNode + ",home broker=" + homeBroker + ",topic=" + topic + ",vc=" + virtualClock);

                    // Entries homed on another routing node are ignored; that node answers for
                    // them.
                    if(!homeNode.equals(Config.ROUTING_NODE_NAME))
                        continue;

                    if(homeBroker.equals(Config.BROKER_NAME))
                    {
                        // The ping test entry is for a subscription that we proxy; see if we have a match.
                        GSRequest req = null;
                        if (requestList!=null)
                            req = (GSRequest)requestList.get(topic);

                        if (req == null)
                        {
                            // we currently don't proxy a subscription matching this pinging entry
                            // which means that the remote node needs to delete its interest locally
                            debug("Status:stale(no longer proxied)! removing");

                            // use a newly assigned virtual clock rather than the received one
                            req = new GSRequest(Config.ROUTING_NODE_NAME,
                                    Config.BROKER_NAME,
                                    remoteNode,
                                    topic,
                                    null,
                                    2,
                                    GSVirtualClock.assignVirtualClock());

                            // Opcode 2 is the value GSPropagationClient treats as unsubscribe, so
                            // the remote node drops its interest. The removal carries no selectors
                            // and a newly assigned clock rather than the pinged one.
                            m_manager.getRequestSender().sendRequest(req);
                        }
                        else
                        {
                            // we list this subscription, check whether the timestamps match
                            if (req.getVirtualClock()!=null && req.getVirtualClock().compareTo(virtualClock)<=0) 
                            {
                                // yes: the subscription has been known at the time the remote node sent out the ping
                                if(DEBUG) debug("Status:current!");
                            }
                            else
                            {
                                // no: resend the request with the latest virtual clock
                                if(DEBUG) debug("Status:stale(not current)! resending with latest vc=" + req.getVirtualClock());

                                // Reached when the local clock is null or newer than the pinged
                                // clock. Example: local vc later than ping vc leads to a resend,
                                // while equal or older counts as current.
                                m_manager.getRequestSender().sendRequest(req);
                            }
                        }
                    }
                    else
                    {
                        // Ping is for a subscription by a broker other than the local one. Only remove it
                        // if interbroker mode is set and the broker is no longer a neighbor in our cluster
                        long cid = AddrUtil.stringToClientId(homeBroker, "Broker");
                        
                        // Outside interbroker mode, foreign-broker entries are never removed here.
                        // The broker name is turned into a client id only for the neighbor test.
                        if (InterbrokerHook.isSet() && !InterbrokerHook.isNeighbor(cid))
                        {
                            debug("Status:stale(broker not known in the cluster)! removing");
                            // broker is no longer around in our cluster, so trigger removal of this entry
                            GSRequest req = new GSRequest(Config.ROUTING_NODE_NAME,
                                    homeBroker,
                                    remoteNode,
                                    topic,
                                    null,
                                    2,
                                    GSVirtualClock.maximum());
                            // This removal uses GSVirtualClock.maximum() rather than a newly
                            // assigned clock as in the local-broker case.
                            m_manager.getRequestSender().sendRequest(req);
                        }
                    }
                }
                catch (EOFException eofe)
                {
                    // end of the ping test entries
                    break;
                }
            }

        }
        catch(IOException ioe)
        {
            // Corrupt pings go to standard error rather than through SessionConfig.logMessage.
            System.err.println("Corrupt globalPingSubscriptions message:" + ioe);
        }
    }

}
