/*
 * Handles control messages exchanged while a neighbor broker connection is converted; each message
 * starts with a one-byte opcode that selects the action. A GET_TOKEN request finds the neighbor by
 * the connect ID in its reply subject and answers with that neighbor's token. A DONE message
 * records the peer's role flags and, for an active neighbor, registers the channel, notifies
 * routing, GS and clustered queue managers, starts delivery and fires a connect event, all while
 * the client context is locked. Read failures are logged unless the broker is shutting down.
 */
package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.IClientContext;
import progress.message.gr.RouterManager;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

class Convert extends DebugObject implements IMessageHandler {

    private Hashtable m_table = new Hashtable();
    /**
     * Source of neighbor lookups, the agent registrar and connect events.
     */
    private Interbroker m_interbroker;


    Convert(Interbroker ib) {
        super(DebugState.GLOBAL_DEBUG_ON ? "Convert" : null);
        m_interbroker = ib;
    }


    /**
     * Opcode values read as the first byte of every message; RESET is accepted but does nothing.
     */
    public static final byte RESET   = 0;
    public static final byte GET_TOKEN  = 1;
    public static final byte DONE  = 2;

    public void handleMessage(Session session, Envelope envelope) {
        Message m = envelope.getMessage();
        byte[]  array = null;

        try {
            byte i = m.readByte();
            if(InterbrokerConfig.DEBUG) {
                System.out.println(m.getSubject() + ":" + i);
            }

            switch (i) {
                case RESET: {
                    break;
                }
                case GET_TOKEN: {
                    // Only request envelopes get a reply, so a GET_TOKEN without a reply subject
                    // is ignored.
                    if(!envelope.isRequest()) {
                        break;
                    }
                    // The reply starts empty and stays empty when no neighbor matches or no token
                    // is available.
                    Message replym = new Message();
                    Neighbor remote = null;
                    long r_id = 0;
                    // Any failure to parse the reply subject or find the neighbor is swallowed,
                    // leaving remote null and producing an empty reply.
                    try {
                        r_id = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
                        remote = m_interbroker.getNeighborByConnectID (r_id);
                    }
                    catch (Exception e) {
                    }

                    if (remote != null) {
                        boolean peerPrimaryRole = m.readBoolean();

                        //The primaryAcceptor flag may be absent; default to true when it is.
                        boolean primaryAcceptor = true;
                        // When the sender wrote only the role flag, available() is 0 and
                        // primaryAcceptor keeps its default of true.
                        if(m.available() > 0) {
                            primaryAcceptor = m.readBoolean();
                            if(DEBUG) debug("Convert.handleMessage(GET_TOKEN): " + remote.getName() + " primaryRole= " + peerPrimaryRole + " primaryAcceptor= " + primaryAcceptor);
                        }
                        else {
                            if(DEBUG) {
                                byte sessver = 0;
                                try {
                                    // The session version is fetched only for the debug line; any
                                    // failure leaves it at 0.
                                    IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(r_id);
                                    sessver = cc.getClientSessionVer();
                                }
                                catch(Exception e) { }
                                debug("Convert.handleMessage(GET_TOKEN): no more data available; " + remote.getName() + " primaryRole= " + peerPrimaryRole + " sessver of partner= " + sessver);
                            }
                        }

                        // A token of 0 means no token, so connect info is recorded and written
                        // only for a nonzero token.
                        long token = remote.passiveConvert();
                        if (token != 0) {
                            remote.setPassiveConnectInfo(peerPrimaryRole, primaryAcceptor);
                            if(DEBUG) debug("Convert.handleMessage(GET_TOKEN): returning token " + remote.getName() + " primaryRole= " + peerPrimaryRole + " primaryAcceptor= " + primaryAcceptor);
                            replym.write(token);
                        }
                    }
                    // Every request gets a reply, with or without a token, so the requester is not
                    // left waiting.
                    session.reply(replym, envelope);
                    break;
                }
                case DONE: {
                    Neighbor n = null;
                    try {
                        AgentRegistrar reg = m_interbroker.getAgentRegistrar();
                        // The DONE payload is a long neighbor ID, a role boolean and an optional
                        // acceptor boolean.
                        long id = m.readLong();

                        n = m_interbroker.getNeighborByID (id);
                        // A null context means no client is registered for this ID, and the
                        // message is dropped.
                        IClientContext cc = reg.lockContext(id);
                        if (cc != null) {
                            try {
                                boolean peerPrimaryRole = m.readBoolean();

                                //The primaryAcceptor flag may be absent; default to true when it is.
                                boolean primaryAcceptor = true;
                                if(m.available() > 0) {
                                    primaryAcceptor = m.readBoolean();
                                    if(DEBUG) debug("Convert.handleMessage(DONE): " + n.getName() + " primaryRole= " + peerPrimaryRole + " primaryAcceptor= " + primaryAcceptor);
                                }
                                else {
                                    if(DEBUG) debug("Convert.handleMessage(DONE): no more data available; " + n.getName() + " primaryRole= " + peerPrimaryRole + " sessver of partner= " + cc.getClientSessionVer());
                                }

                                n.setPassiveConnectInfo(peerPrimaryRole, primaryAcceptor);

                                // Post-connect work runs only for an active neighbor, in order:
                                // channel registration, manager notifications, delivery start,
                                // then the connect event with the neighbor's token.
                                if (n.isActive()) {
                                    reg.postConnect(id, cc.getChannel());

                                    RouterManager rm = reg.getRouterManager();
                                    rm.getRouteForwarder().onNewConnection(n, true);
                                    reg.getGSManager().onNewConnection(n, true);
                                    reg.getClusteredQueueManager().onNewConnection(n);

                                    cc.startDelivery(null);
                                    m_interbroker.connectEvent(n, n.getToken());

                                    if(DEBUG) debug("Convert.handleMessage(DONE): completed " + n.getName() + " primaryRole= " + peerPrimaryRole + " primaryAcceptor= " + primaryAcceptor);
                                }
                            }
                            finally {
                                // Unlocking in finally releases the context even when reading or
                                // notification throws.
                                cc.unlock();
                            }
                            if(InterbrokerConfig.DEBUG) {
                                BrokerComponent.getComponentContext().logMessage("  Convert 1", 3);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Failures while completing DONE, including reading its fields, are logged
                        // only in debug mode and otherwise dropped.
                        if(InterbrokerConfig.DEBUG) {
                            BrokerComponent.getComponentContext().logMessage("unable to start new sender: " + e.getMessage(), e, 2);
                        }
                    }
                }
            }
        }
        catch(IOException e) {
            // Reaching here means the opcode or GET_TOKEN fields could not be read; the log is
            // suppressed during shutdown, when such read failures are expected.
            if(!Broker.isInShutdown()) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }
    }
}
