package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.broker.AddrUtil;
import progress.message.broker.AgentAdminConnection;
import progress.message.broker.AgentAdminSession;
import progress.message.broker.AgentConnection;
import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentQueueMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.BrokerSubscription;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EGeneralCWADSException;
import progress.message.broker.EStartupFailure;
import progress.message.broker.EUnknownLogEventType;
import progress.message.broker.GuarAckDoneEvt;
import progress.message.broker.GuarAckXchgEvt;
import progress.message.broker.IBrokerSubscription;
import progress.message.broker.IClientContext;
import progress.message.broker.IInterbrokerHook;
import progress.message.broker.INeighbor;
import progress.message.broker.IStateListener;
import progress.message.broker.LogEvent;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.util.Queue;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

public
final
class Interbroker
implements Runnable, IInterbrokerHook, IStateListener
{
    private static Object s_object = new Object();
    /* event queue processing thread */
    private static Thread s_thread = null;
    private static Interbroker s_singleton = null;
    private boolean m_interbrokerActive = false;
    private boolean m_handlersActive = false;
    private boolean m_shutdown = false;

    /* Return the single interbroker instance. */

    public static Interbroker getInterbroker() {
        return s_singleton;
    }

    /* Create a single interbroker instance. */

    public static Interbroker initialize(AgentRegistrar reg)
    throws EStartupFailure {
        if (s_singleton == null) {
            s_singleton = new Interbroker(reg);
            s_thread = new Thread(s_singleton);
            // The event thread starts before the state listener is registered, so events can be
            // processed before any state change arrives.
            s_singleton.interbrokerEventQueueActive();
            /* register for state change events so we can activate when
             * the broker state changes
             */
            try {
                // A registration failure is ignored, which leaves start as the only path that
                // installs the handlers.
                BrokerStateManager.getBrokerStateManager().registerListener(
                    s_singleton);
            } catch (Exception e) {
            }
        }
        return s_singleton;
    }


    /** Receive the interbroker configuration. */

    private Interbroker(AgentRegistrar reg) throws EStartupFailure {

        // The singleton is set before the configuration is loaded, so getInterbroker already
        // returns this instance during the rest of construction.
        s_singleton = this;

        m_reg = reg;
        m_neighbors = new Neighbors();
        m_event_queue = new Queue();

        if (InterbrokerConfig.DEBUG) {
            BrokerComponent.getComponentContext().
                logMessage(prAccessor.getString("STR038"), 3);
        }

        // Load the interbroker configuration information. Include this
        // broker's entries.

        if (!InterbrokerConfig.loadConfig()) {
            String s = prAccessor.getString("STR039");
            BrokerComponent.getComponentContext().logMessage(s, 2);
            throw new EStartupFailure(s);
        }


        m_configMgr = new ConfigConnectionMgr(this);
        m_configMgr.getConfigBean().addIBConfigListener(m_neighbors);

        // Dissect the configuration information and prepare the internal
        // tables.

        if (!m_neighbors.processConfiguration(m_configMgr)) {
            String s = prAccessor.getString("STR043");
            BrokerComponent.getComponentContext().logMessage(s, 2);
            throw new EStartupFailure(s);
        }

        // Name this broker's collective

        CollectiveGroup groups[] =  m_neighbors.getAllGroups();
        // The broker's collective is named after the first group only.
        if (groups.length > 0) {
            m_reg.setCollective(groups[0].getName());
        }

        if (InterbrokerConfig.DEBUG) {
            BrokerComponent.getComponentContext().
                logMessage("...interbroker configuration complete.", 3);
        }
    }

    public void stateChanging(int new_state) {
    }

    public void stateChanged(int new_state) throws Exception {
        switch (new_state) {
            // States 1 and 2 both install the handlers; all other states are ignored.
            case 1:
            case 2:
                handlersActive();
                break;
            default:
        }
    }


    /**
     * Initiate contact with the neighbors, once.
     */
    private void interbrokerActive() {
        // Contact with neighbors is initiated at most once, however often this is called.
        if (!m_interbrokerActive) {
            m_neighbors.initiateContact();
            m_interbrokerActive = true;
        }
    }

    /**
     * Start the event queue processing thread.
     */
    private void interbrokerEventQueueActive() {
        s_thread.start();
    }

    /**
     * Start processing subscription related messages.
     */
    private void handlersActive() throws Exception {
        // Handlers are installed only once; both start and the state-change path call this method.
        if (m_handlersActive) {
            return;
        }

        // Create an interbroker session.

        AgentAdminConnection aac = m_reg.getAdminConnection();
        m_ibs = new InterbrokerSession(aac);

        // Create a message handler that handles incoming messages not
        // handled by the other subdispatchers. This is for debug/logging purposes.

        IMessageHandler default_handler = new IMessageHandler() {
            public void handleMessage(Session s, Envelope envelope) {
                Message msg = envelope.getMessage();
                ISubject sub = null;
                byte[] bod = null;
                try {
                    sub = msg.getSubject();
                    bod = msg.getBody();
                } catch (EGeneralException ex) {
                    // ignore
                }
                BrokerComponent.getComponentContext().logMessage("  Default IB Handler: <" + sub + "," + bod + ">", 3);
            }
        };

        IMessageHandler null_handler = new IMessageHandler() {
            public void handleMessage(Session s, Envelope env) {
            }
        };

        // Create a message processor.
        m_msg_processor = new MessageSubdispatcher(
                                InterbrokerConfig.addPrefix(""),
                                default_handler);
        m_msg_processor.setName("Interbroker handler");

        // Add in a dispatcher for converting subsequent interbroker
        // communication to secure format.

        m_converter = new Convert(this);
        m_msg_processor.addDispatcher("CONVERT", m_converter);

        // Add handlers for other internal interbroker messages.
        m_msg_processor.addDispatcher(
                                "subscriptionListXfer",
                                new SubscriptionListXfer(m_reg));

        m_msg_processor.addDispatcher(
                                "subscriptionListEnd",
                                new SubscriptionListEnd(this));

        // Handle ack and configuration messages; for now just ignore them.
        m_msg_processor.addDispatcher("ACK_EXCHANGE", null_handler);
        m_msg_processor.addDispatcher("config", null_handler);

        // Durable subscription updates (CWADSEvent) come on the sender's admin subject.
        MessageHandler cwads = new MessageHandler();
        cwads.bind(Config.getAdminPrefix("*", "*") + ".CWADSUpdate", m_reg.getCWADSMsgHandler());
        aac.addMessageHandler(cwads);

        // Have the admin session pass all matching messages to the
        // interbroker message processor.

        AgentAdminSession aas = m_reg.getAdminSession();
        aac.addMessageHandler(m_msg_processor);

        // Add a # subscription with a local route label.

        Label local = new Label();
        // A route limit of 1 keeps this admin subscription local; subscribeEvent forwards only
        // subscriptions whose route limit is above 1.
        local.setRouteLimit(1);
        aas.submitSubscription(InterbrokerConfig.addPrefix("#"), local).start();
        m_handlersActive = true;
    }


    public void start() throws EStartupFailure {
        BrokerComponent.getComponentContext().logMessage("Starting Interbroker...", 3);

        // Only the singleton instance does any startup work.
        if (this != s_singleton) {
            return;             // we have been singularized
        }
        BrokerComponent.getComponentContext().logMessage("Continuing Interbroker...", 3);

        try {
            handlersActive();

            for (;;) {
                IBEvent evt;

                // Pull an event off the queue for this input handler.

                synchronized (this) {
                    // Events queued before start are drained here on the caller's thread. Each
                    // dequeue happens under the same monitor as run, so each event is taken by
                    // exactly one thread.
                    if (m_event_queue.isEmpty()) {
                        break;
                    }
                    evt = (IBEvent) m_event_queue.dequeue();
                }

                // Process it.
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage
                        ("processing Event: " + evt, 3);
                }
                evt.process(this);
            }

            // Initiate contact with the neighbors
            if (Broker.getBroker().isMFComponent()) {
                // Contact with neighbors is initiated only when the broker is an MF component.
                interbrokerActive();
            }
        }
        catch (Exception e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            throw new EStartupFailure("Error starting interbroker: " + e);
        }
    }

    /**
     * Interbroker shutdown
     */
    public void stopInterbroker() {
        m_shutdown = true;
        if (m_configMgr != null) {
            m_configMgr.stopConfigServer();
        }
        // Stop the queue processing thread.
        synchronized (this) {
            // This wakes the event thread if it is waiting for work.
            notifyAll();
        }

        if (s_thread != null && s_thread.isAlive())
            s_thread.interrupt();
        else {
            try {
                s_thread.start();   // run() returns at once once shut down
            }
            catch (IllegalThreadStateException e) {
                // ignore...really has been started
            }
        }
        if (m_neighbors != null)
            m_neighbors.stopThreads();
    }

    /**
     * Thread entrypoint. This loop takes events off the Interbroker
     * event queue and processes them.
     */
    public void run()
    {
        // Once shutdown is flagged, the thread returns at once. This lets stopInterbroker start a
        // thread that was never started just so that it finishes.
        if (m_shutdown) return;

        try {
            for (;!Broker.exiting && !Thread.currentThread().isInterrupted();)
            {
                // Wait for an event to present itself.

                IBEvent evt;

                synchronized (this) {
                    // The wait is in a loop so the thread only proceeds when there is an event or
                    // the broker is exiting. queueEvent and stopInterbroker wake it with
                    // notifyAll.
                    while (m_event_queue.isEmpty() && !Broker.exiting) {
                        wait();
                    }

                    // Exiting is checked after waking, so events still queued are not processed
                    // once the broker is exiting.
                    if (Broker.exiting) {
                        break;
                    }
                    evt = (IBEvent) m_event_queue.dequeue();
                }
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage
                        ("Processing Event: " + evt, 3);
                }
                evt.process(this);
            }
        }
        catch (Exception e) {
            if (!Broker.exiting)
                BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    public ConfigConnectionMgr getConfigConnectionMgr() {
        return m_configMgr;
    }

    public SecurityBean getSecurityBean() {
        return m_configMgr.getSecurityBean();
    }


    public Connection getConfigConnection() {
        return m_configMgr.getConnection();

    }


    public Connection getConfigZConnection() {
        return m_configMgr.getConnection();

    }
    public void startConfigEventDelivery() throws EStartupFailure {
        m_configMgr.startEventDelivery();
    }

    /** Returns true if this broker should discard the msg rather
        than process it.
        @see progress.message.broker.IInterbrokerHook
    */
    public boolean isDiscardMessage(long to_id, long from_id, int rte) {
        boolean result = false;

        synchronized(m_neighbors) {
            result = m_neighbors.isDiscardMessage(to_id, from_id, rte);
        }

        if (InterbrokerConfig.DEBUG) {
            System.out.println
                ("Discard Msg(" + m_reg.getClientName(to_id) +
                 "," + m_reg.getClientName(from_id) + "," + rte + ")? " +
                 (result ? "YES" : "NO"));
        }

        return result;
    }

    public boolean isNeighbor(long id) {
        return m_neighbors.getByID(id) != null;
    }
    

    /**
     * A label is marked guaranteed only for non-guaranteed labels of once-only, non-durable
     * clients with session version 28 or higher, on non-system subjects. The same object is
     * returned unless clone is true and the label is marked.
     */
    static Label markLabelGuaranteedForNonDurableFT(Label label, IClientContext client, ISubject subject, boolean clone) {
        // if durable then ignore

        if (!label.isGuaranteed() &&
                client.isXOnce() &&
                client.getClientSessionVer() >= 28 &&
                SessionConfig.isNonDurableSubscriber(client.getAppid()) &&
                !SessionConfig.isSystemSubject(subject)) {
            if (clone) {
                label = (Label) label.clone();
            }
            label.setGuaranteed(true);
            if (InterbrokerConfig.DEBUG)
                System.out.println
                ("********Interbroker.markLabelGuaranteedForNonDurableFT" + 
                 ":  (label was non-guar)" + 
                 "  subj= " + subject.getSubjectString() +
                 " label= " + label +
                 " " + client +
                 " " + Thread.currentThread());
        }
        return label;
    }


    /** Record and propagate a new subscription throughout the
        broker net.
        @see progress.message.broker.IInterbrokerHook
    */
    public void subscribeEvent(BrokerSubscription bs) {
        // The interbroker mark is cleared before the event is queued; activate sets it again for
        // routable subscriptions.
        bs.setIBMark(false);

        if (InterbrokerConfig.FORWARD_SUBSCRIPTIONS) {

            // Drop local subs on the floor.
            if (bs.getLabel().getRouteLimit() > 1) {
                // The label is cloned so that marking it guaranteed does not change the
                // subscription's own label. The helper is therefore called with clone set to
                // false.
                Label label = (Label) bs.getLabel().clone();

                label = markLabelGuaranteedForNonDurableFT(label, bs.getClient(), bs.getSubject(), false);

                queueEvent(
                    new SubscribeEvent(bs.getClientId(), 
                                       bs.getSubject(),
                                       label));
            }
        }
    }

    /** Record and propagate the cancellation of a subscription 
        @see progress.message.broker.IInterbrokerHook
    */
    public void unsubscribeEvent(BrokerSubscription bs) {
        if (InterbrokerConfig.FORWARD_SUBSCRIPTIONS) {
            if (bs.getLabel().getRouteLimit() > 1) {
                Label label = (Label) bs.getLabel().clone();

                label = markLabelGuaranteedForNonDurableFT(label, bs.getClient(), bs.getSubject(), false);

                queueEvent(
                    new UnsubscribeEvent(bs.getClientId(),
                                         bs.getSubject(),
                                         label));
            }
        }
    }

    /*****************
     * Queue a CWADS event that will then be sent to each neighbor into the 
     * global event queue. 
     */
    public void notifyCWADSEvent(int eventType, IClientContext cc, 
        BrokerSubscription bs) {

        if (bs != null)
            bs.setIBMark(false);
        if (InterbrokerConfig.DEBUG) {
            System.out.println("CWADS_DEBUG: queueing CWADSEvent type = " + eventType + 
                               "\n cc = " + cc);
        }

        try {
            // A missing subscription while the event is being built is logged and not propagated
            // to the caller.
            queueEvent(new CWADSEvent(eventType, cc, bs));
        } catch (ESubscriptionNotFound esnf) {
            BrokerComponent.getComponentContext().
                logMessage("Error sending cwads event", esnf, 2);
        }
    }

    /*****************
     * Send a CWADS event out to all active neighbors except the one
     * with the given broker id.  Do NOT place it into the global event
     * queue.
     */
    public void sendCWADSEventExcluding(int eventType, IClientContext cc, long excludeBrokerId)
        throws EGeneralCWADSException {
        if (InterbrokerConfig.DEBUG) {
            System.out.println("sendCWADSEventExcluding: sending CWADSEvent type = " + eventType + 
                " cc = " + cc + " excludeBrokerId: " + excludeBrokerId);
        }

        BrokerSubscription bs = cc.getDurableBrokerSubscription();
        Neighbor activeNeighbors[] = m_neighbors.getAll();
        // Every neighbor except the excluded broker is tried; only active, non-null neighbors are
        // sent to.
        for (int i = activeNeighbors.length - 1; i >= 0; i--) {

            if (activeNeighbors[i] != null &&
                activeNeighbors[i].isActive() &&
                activeNeighbors[i].getID() != excludeBrokerId) {
                try {
                    if (InterbrokerConfig.DEBUG) {
                        System.out.println("sendCWADSEventExcluding: sending to: " + 
                                           activeNeighbors[i].getID());
                    }
                    getIBSession().notifyCWADSUpdate(activeNeighbors[i].getID(), 
                        new CWADSEvent(eventType, cc, bs));
                } catch (ESubscriptionNotFound esnf) {
                    BrokerComponent.getComponentContext().
                        logMessage("Error sending cwads event", esnf, 2);
                } catch (EGeneralException ege) {
                    //ignore;
                }
            } else {
                if (InterbrokerConfig.DEBUG) {
                    System.out.println("sendCWADSEventExcluding: skipping: " + 
                                       activeNeighbors[i].getID());
                }
            }
        }
    }

    /*****************
     * Send a CWADS event out to one neighbor.  Do NOT place it
     * into the global event queue.
     * 
     * @param brokerCCId is the ID of the brokerclient connection
     *        that is used for sending the message.
     */
    public void sendCWADSEvent(int eventType, IClientContext cc, long brokerCCId) 
        throws EGeneralCWADSException {
        if (InterbrokerConfig.DEBUG) {
            System.out.println("CWADS_DEBUG: sending CWADSEvent type = " + eventType + 
                               "\n cc = " + cc);
        }

        // Unlike sendCWADSEventExcluding, this throws to the caller when the target is missing,
        // inactive or the send fails.
        Neighbor n = m_neighbors.getByID(brokerCCId);
        if ((n!=null) && n.isActive()) { 
            try {
                BrokerSubscription bs = cc.getDurableBrokerSubscription();
                getIBSession().notifyCWADSUpdate(n.getID(), 
                    new CWADSEvent(eventType, cc, bs));
            } catch (ESubscriptionNotFound esnf) {
                BrokerComponent.getComponentContext().
                    logMessage("Error sending cwads event", esnf, 2);
            } catch (EGeneralException ege) {
                throw new EGeneralCWADSException(ege.getMessage());
            }
        } else {
            throw new EGeneralCWADSException("Broker is not active");
        }
    }

    /** Record and propagate a label update to a subscription.
        @see progress.message.broker.IInterbrokerHook
    */
    public void labelUpdateEvent(IBrokerSubscription bs, Label newLabel) {
        bs.setIBMark(false);
        
        if (!InterbrokerConfig.FORWARD_SUBSCRIPTIONS) {
            return;
        }

        if (bs instanceof BrokerSubscription) {
            BrokerSubscription brokerSub = (BrokerSubscription) bs;
            // An update is forwarded when either the old or the new label is routable, so moves
            // from local to routable and back are both seen. processLabelUpdate then decides
            // whether to add, remove or update.
            if (brokerSub.getLabel().getRouteLimit() > 1 ||
                    newLabel.getRouteLimit() > 1) {
                Label oldLabel = (Label) brokerSub.getLabel().clone();

                oldLabel = markLabelGuaranteedForNonDurableFT(oldLabel, brokerSub.getClient(), brokerSub.getSubject(), false);
                // newLabel belongs to the caller, so the helper must clone it before marking it.
                newLabel = markLabelGuaranteedForNonDurableFT(newLabel, brokerSub.getClient(), brokerSub.getSubject(), true);

                queueEvent(new SubjectLabelUpdateEvent(
                               ((BrokerSubscription) bs).getClientId(),
                               ((BrokerSubscription) bs).getSubject(),
                               oldLabel,
                               newLabel));
            }
        }
    }

    /** Given a client connecting, must indicate if the connect attempt
        should proceed. If the connect attempt is associated with a
        interbroker connection from a neighbor, notify the appropriate
        neighbor.
     */
    public void clientConnect(long id, AgentConnection conn)
        throws EConnectFailure
    {
        synchronized (m_clientBlacklist) {
            // Blacklisted ids are refused before any other check, whether or not they are
            // neighbors.
            if (m_clientBlacklist.get(id) != null) {
                throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);
            }
        }

        // A connection using the broker-connect appid must match a configured neighbor's connect
        // id, or it is refused with code 179.
        if (AddrUtil.clientIdToAppid(id) ==
            InterbrokerConfig.BROKER_CONNECT_APPID_SCODE) {

            Neighbor n = m_neighbors.getByConnectID(id);
            if (n == null) {
                throw new EConnectFailure(179, SessionConfig.IB_CONNECT_REFUSED);
            }
            n.passiveConnect(conn);
        }
    }

    /**
     * Given a client disconnecting, if it is associated with a neighbor,
     * disconnect that neighbor.
     */
    public void disconnect(long id) {
        // The id may be either a neighbor's broker id or its connect id, so both lookups are
        // tried.
        Neighbor n = m_neighbors.getByID(id);
        if (n == null)
            n = m_neighbors.getByConnectID(id);
        if (n != null)
            m_neighbors.disconnect(n);
    }

    /**
     * Determines if a config server connection from UID is allowed.
     */
    public boolean configConnectionOk(int uid) {
        // Config connections are accepted only when no external config server is configured and
        // the uid is a broker known to the config bean.
        return ( (InterbrokerConfig.CONFIG_SERVER.equals(""))  &&
                 (m_configMgr.getConfigBean().existsBroker(uid))
        );
    }

    public void xOnceMsgReceived(long senderID, long tracking, AgentGuarMsgTracker tracker) {
        Neighbor n = m_neighbors.getByID(senderID);
        if(n != null){
            n.xOnceMsgReceived(tracking, tracker);
        }
    }

    public void sendingGuarAck(long ackTracking, long neighborID, long msgTracking) {
        Neighbor n = m_neighbors.getByID(neighborID);
        if(n != null){
            n.addGuarAck(ackTracking, msgTracking);
        }
    }

    public void sendingGuarQAck(long ackTracking, long brokerId, long msgTracking) {
        Neighbor neighbor = m_neighbors.getByID(brokerId);
        if(neighbor != null){
            neighbor.addGuarQAck(ackTracking, msgTracking);
        }
    }

    public void xOnceQMsgReceived(long senderID, long tracking, AgentQueueMsgTracker tracker){
        Neighbor neighbor = m_neighbors.getByID(senderID);
        if(neighbor != null){
            neighbor.xOnceQMsgReceived(tracking, tracker);
        }
    }

    /**
     * Marks an interbroker routed msg as in doubt, since it may be
     * redelivered.
     * @param receiverID the destination broker
     * @param tracking the interbroker routed msg's tracking id
     */
    public void setMsgInDoubt(long receiverID, long tracking) {
        Neighbor neighbor = m_neighbors.getByID(receiverID);
        // The message is recorded as in doubt even when no neighbor matches receiverID.
        m_reg.getQMsgStateMgr().addInDoubtMsg(tracking);
        if(neighbor != null) {
            neighbor.setQMsgInDoubt(tracking);
        }
    }

    /**
     * Type 24 maps to a guaranteed-ack-done event and 25 to a guaranteed-ack-exchange event. Any
     * other type raises EUnknownLogEventType carrying the number.
     */
    public static LogEvent constructIBLogEvent(short type) throws EUnknownLogEventType{
        switch(type){
            case 24:
                return new GuarAckDoneEvt();
            case 25:
                return new GuarAckXchgEvt();
            default:
                throw new EUnknownLogEventType("" + type);
        }
    }

    /** Convert old_con's agent to an interbroker agent
        @see progress.message.broker.IInterbrokerHook
    */
    public void convertEvent( AgentConnection old_con, IMgram m )
    throws EUnexpectedMgram {
        AgentConnection new_con;
        long token;
        // The client id comes from the security context of the mgram's channel.
        long cid = old_con.getSecurityContext(m.getChannel()).getClientId();
        int channel = old_con.getChannel(cid);
        Neighbor remote = m_neighbors.getByConnectID(cid);

        if (remote == null) {
            return;
        }

        try {
            // The convert token is the first 8 bytes of the raw body. A body that is too short is
            // ignored without an error.
            token = ArrayUtil.readLong(m.getRawBody(), 0);
        }
        catch (IndexOutOfBoundsException e) {
            return;
        }

        if (remote.okToConvert(token)) {
            if (InterbrokerConfig.DEBUG) {
                BrokerComponent.getComponentContext().logMessage("Converting local agent into interbroker", 3);
            }

            try {
                new_con = new InterbrokerConnection(old_con.getSocket(), remote);
            } catch (IOException e) {
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage
                        ("Could not accept connection from " + remote + ": " + e.getMessage(), e, 2);
                }
                // If the interbroker connection cannot be built, the conversion is abandoned and
                // the old connection is closed. This path returns normally instead of ending the
                // thread.
                remote.abortConvert();
                old_con.close();
                return;
            }

            if (InterbrokerConfig.DEBUG) {
                BrokerComponent.getComponentContext().logMessage("Passive convert created " + new_con.getListener() + " for " + remote, 3);
            }

            /* Now register the interbroker connection with the broker
             * before starting it.
             */
            ((InterbrokerListener)new_con.getAgentListener())
                .setClientSessionVer(old_con.getAgentListener().getClientSessionVer());
            new_con.setPartnerProductVersion(old_con.getPartnerProductVersion());
            new_con.setAcceptorName(old_con.getAcceptorName());
            new_con.setAcceptorUrl(old_con.getAcceptorUrl());
            new_con.getAgentListener().copyInputStreams(
                old_con.getAgentListener());

            // The appid is changed on a clone, so the context object held by old_con is not
            // modified by the setAppid call.
            ClientSecurityContext csc = (ClientSecurityContext)old_con.getSecurityContext(m.getChannel()).clone();
            csc.setAppid("Broker");
            new_con.connectSuccess(channel, csc, csc.getClientId());
            new_con.setLimitsChecked();
            new_con.getAgentListener().setCommonSecurityContext(csc);
            
            if (Config.ENABLE_QOPSECURITY)
                new_con.getAgentSender().initMessageProtection(
                    csc.getSessionKey());

            /* Send back the ib_convert to restart the other side's connection.
             */
            try {
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage("Returning ib_convert mgram to " + remote, 3);
                }
                // The mgram is sent back through the old client before that client is prepared for
                // disconnect and disconnected, since it cannot be reached through the registrar
                // afterwards.
                m_reg.getClient(cid).sendThrough(m);
                m_reg.prepareDisconnect(cid, 5);
                m_reg.disconnect(cid, true);
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage("ib_convert returned", 3);
                }
                long id = remote.getID();

                // Register this client with the registrar.

                try {
                    // The new connection is registered under the neighbor's broker id, not the
                    // connect id cid. If this is interrupted while the broker is exiting, the
                    // interruption is swallowed and conversion continues.
                    m_reg.connect(id, new_con, true);
                } catch (InterruptedException e) {

                    // We are exiting!

                    if (!Broker.exiting) {
                        throw new EInterrupted();
                    }
                }

            } catch (EClientNotRegistered e) {
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage
                        ("Could not accept connection from " + remote + ": " + e.getMessage(), e, 2);
                }
                remote.abortConvert();
                old_con.close();

                // Once new_con exists, a failure closes both connections and ends the thread.
                new_con.close();
                throw new ThreadDeath();

            } catch (EGeneralException e) {
                if (InterbrokerConfig.DEBUG) {
                    BrokerComponent.getComponentContext().logMessage
                        ("Could not accept connection from " + remote + ": " + e.getMessage(), e, 2);
                }
                remote.abortConvert();
                old_con.close();
                new_con.close();
                throw new ThreadDeath();
            }

            // Activate this neighbor.

            long id = remote.getID();

            // Activation comes after registration so that lockContext(id) inside activate can find
            // the neighbor's context.
            activate(id);

            // Start the agent thread.

            if (InterbrokerConfig.DEBUG) {
                BrokerComponent.getComponentContext().logMessage("Passive convert starting " + new_con.getListener() + " for " + remote, 3);
            }

            new_con.startListener();

            // Throwing ThreadDeath unwinds the thread that delivered the convert mgram, without
            // running any code that would otherwise follow on that thread. The socket is now
            // served by the listener started just above. Every successful conversion ends here,
            // and so do the two failure paths below; the IOException path returns normally
            // instead.
            throw new ThreadDeath();
        }

        // This is reached only when the neighbor rejects the token.
        throw new EUnexpectedMgram(m);
    }


    /* Get the single instance of the interbroker session. */
    public InterbrokerSession getIBSession() {
        return m_ibs;
    }

    /* Return the broker registrar */
    AgentRegistrar getAgentRegistrar() {
        return m_reg;
    }

    /* Get the container of neighbors */
    Neighbors getNeighbors() {
        return m_neighbors;
    }

    /* Return an array of active neighbors */
    public INeighbor [] getActiveNeighbors() {
        return m_neighbors.getAllActive();
    }

    /* Return a neighbor array of all neighbors */
    public INeighbor [] getAllNeighbors() {
        return m_neighbors.getAll();
    }

    /**
     * Queue an internal connected event on the interbroker queue.
     * @param n the neighbor that has attached
     * @param token connect token
     */
    void connectEvent(Neighbor n, long token) {
        queueEvent(new ConnectEvent(n, token));
    }

    public Neighbor getNeighborByID(long remote_broker_id) {
        return m_neighbors.getByID(remote_broker_id);
    }

    Neighbor getNeighborByConnectID(long id) {
        return m_neighbors.getByConnectID(id);
    }


    /**
     * Return a list of Collectives that this broker belongs to or null if
     * there are not any.
     */
    public String [] getCollectiveNames() {
        CollectiveGroup[] groups = m_neighbors.getAllGroups();
        // This returns null rather than an empty array when there are no groups.
        int gcount = groups.length;
        if (gcount > 0) {
            String[] ret = new String[gcount];

            for (int i = 0; i < gcount; ++i) {
                ret[i] = groups[i].getName();
            }

            return ret;
        }
        return null;
    }

    /**
     * A neighbor has come online. Mark all of its subscriptions with a
     * route limit above 1 with an interbroker mark.
     * @param id client id of the neighbor
     */
    void activate(long id) {
        // The neighbor is activated even if its client context is gone. In that case no
        // subscriptions are marked.
        Neighbor n = m_neighbors.getByID(id);
        if (n != null) {
            m_neighbors.activate(n);
        }

        IClientContext cc = m_reg.lockContext(id);
        if (cc == null) {
            return;
        }

        try {
            Vector v = m_reg.subscriptions(id, "#");
            for (int i = 0, size = v.size(); i < size; i++) {
                BrokerSubscription bs =
                    (BrokerSubscription) v.elementAt(i);
                // Only subscriptions with a route limit above 1 get the mark, matching what
                // subscribeEvent forwards.
                if (bs.getLabel().getRouteLimit() > 1) {
                    bs.setIBMark(true);
                }
            }
        }
        catch (EInvalidSubjectSyntax e) {
            // Lookup failures here are treated as assertion failures; the context is unlocked in
            // finally either way.
            throw new EAssertFailure
                (prAccessor.getString("STR044") + n + ": " + e, e);
        }
        catch (EClientNotRegistered e) {
            throw new EAssertFailure
                (prAccessor.getString("STR045") + n + ": " + e, e);
        }
        catch (EGeneralException e) {
            throw new EAssertFailure
                (prAccessor.getString("STR047") + n + ": " + e, e);
        }
        finally {
            cc.unlock();
        }
    }

    /** Queue an internal interbroker event. */
    synchronized void queueEvent(IBEvent event) {
        // The clock is incremented before the event is stamped, so stamps strictly increase in
        // queue order. A group applies an event only when the event's stamp is greater than the
        // group's creation vtime. For example, with a group created at vtime 40, an event stamped
        // 41 is applied, while one stamped 40 or less is skipped for that group.
        event.setEnqueueVTime(++m_vclock);
        m_event_queue.enqueue(event);
        notifyAll();
    }

    /** Return the current virtual clock time. */
    synchronized long getVTime() {
        return m_vclock;
    }

    /**
     * Disallow any client from this keyed agent from connecting.
     * @param clientId client to disallow
     */
    void stopConnects(long clientId) {
        synchronized (m_clientBlacklist) {
            m_clientBlacklist.put(clientId, this);
        }
    }

    /** Allow clients form this keyed agent to connect. */
    void allowConnects(long clientId) {
        synchronized (m_clientBlacklist) {
            m_clientBlacklist.remove(clientId);
        }
    }

    /** Process a subscription event. */
    void processSubscribe(SubscribeEvent s) {
        long id = s.getId();
        ISubject subject = s.getSubject();
        Label label = s.getLabel();
        int rte = label.getRouteLimit();
        long vtime = s.getEnqueueVTime();

        CollectiveGroup groups[] = m_neighbors.getAllGroups();
        CollectiveGroup subGroup = m_neighbors.getGroupByID(id);

        for (int i = 0; i < groups.length; i++) {
            // Only propagate the change if the subscription and the other
            // broker are in the same collective.

            if (vtime > groups[i].getCreationVTime() &&
                    Neighbors.okToForward(subGroup, groups[i], rte)) {
                if (InterbrokerConfig.DEBUG) {
                    System.out.println("Forwarding subscription to " +
                                       s.getSubject() + " to group " +
                                       groups[i]);
                }

                groups[i].addSubscription(subject, label);
            } else {
                if (InterbrokerConfig.DEBUG) {
                    System.out.println
                        ("*Not* forwarding subscription to " +
                         s.getSubject() + " from group " +
                         subGroup + " to group " +
                         groups[i]);
                }
            }
        }
    }

    /** Process an unsubscribe event. */
    void processUnsubscribe(UnsubscribeEvent u) {
        long id = u.getId();
        ISubject subject = u.getSubject();
        Label label = u.getLabel();
        int rte = label.getRouteLimit();
        long vtime = u.getEnqueueVTime();

        CollectiveGroup groups[] = m_neighbors.getAllGroups();
        CollectiveGroup subGroup = m_neighbors.getGroupByID(id);

        for (int i = 0; i < groups.length; i++) {
            // Removal follows the same vtime and collective rules as subscription, so only
            // subscriptions that could have been added are removed.
            if (vtime > groups[i].getCreationVTime()) {
                // Only propagate the change if the subscription and the other
                // broker are in the same collective.

                if (Neighbors.okToForward(subGroup, groups[i], rte)) {
                    groups[i].removeSubscription(subject, label);
                }
            }
        }
    }

    /**
     * Process a label update event. This event consists of a subject, old
     * label, and a new label.
     */
    void processLabelUpdate(LabelUpdateEvent lu) {
        long id = lu.getId();
        long vtime = lu.getEnqueueVTime();
        Label fromLabel = lu.getOldLabel();
        Label toLabel = lu.getNewLabel();
        int fromRte = fromLabel.getRouteLimit();
        int toRte = toLabel.getRouteLimit();

        CollectiveGroup groups[] = m_neighbors.getAllGroups();
        CollectiveGroup subGroup = m_neighbors.getGroupByID(id);

        for (int i = 0; i < groups.length; i++) {
            if (vtime > groups[i].getCreationVTime()) {
                boolean wasOk =
                    Neighbors.okToForward(subGroup, groups[i], fromRte);
                boolean isOk =
                    Neighbors.okToForward(subGroup, groups[i], toRte);

                // If the old label was forwardable but the new one isn't,
                // remove the subscription. If the old label wasn't
                // forwardable but the new one is, add the subscription.
                // Otherwise, just change the label for this subject.

                if (wasOk) {
                    if (isOk) {
                        // Only subject label updates carry a subject, so other kinds of label
                        // update change no group.
                        if (lu instanceof SubjectLabelUpdateEvent) {
                            groups[i].updateSubscription(
                                ((SubjectLabelUpdateEvent) lu).getSubject(),
                                fromLabel,
                                toLabel);
                        }
                    } else {
                        if (lu instanceof SubjectLabelUpdateEvent) {
                            groups[i].removeSubscription(
                                ((SubjectLabelUpdateEvent) lu).getSubject(),
                                fromLabel);
                        }
                    }
                } else {
                    if (isOk) {
                        if (lu instanceof SubjectLabelUpdateEvent) {
                            groups[i].addSubscription(
                                ((SubjectLabelUpdateEvent) lu).getSubject(),
                                toLabel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Process a CWADS event.  (notify all neighbors of Durable modifications
     *                          from this broker)
     */
    void processCWADSUpdate(CWADSEvent cu)
        throws EGeneralException {
        CollectiveGroup groups[] = m_neighbors.getAllGroups();
        long vtime = cu.getEnqueueVTime();

        for (int i = 0; i < groups.length; i++) {
            if (vtime > groups[i].getCreationVTime()) {
                groups[i].sendCWADSEvent(cu);
            }
        }
    }


    /**
     * Process an internal connect event generated when a new neighbor
     * connects to this broker.
     */
    void processConnect(ConnectEvent c) {
        Neighbor n = c.getNeighbor();
        if (n == null) {
            return;
        }
        long id = n.getID();

        // The table stays locked while the group's subscriptions are enumerated, so applications
        // cannot change it mid-transfer. The finally below releases it on every path, including
        // the early return for an inactive neighbor.
        m_reg.lockSubscriptionTable();  // Locks out changes from applications
        Message m;

        try {
            // Transfer the subscriptions of the neighbor's group,
            // in fragments of about SUB_LIST_FRAG_SIZE bytes.

            if (!n.isActive())
                return;

            // Each fragment starts with this broker's id and SUBJECT_SUBSCRIPTION.
            m = new Message("$ISYS.IB.subscriptionListXfer");
            m.writeLong(m_reg.getId());
            m.writeShort(SUBJECT_SUBSCRIPTION);

            n.getGroup();
            for (Enumeration enu = n.getGroup().getSubscriptions();
                    enu.hasMoreElements();)
            {
                IBSubscription sub = (IBSubscription) enu.nextElement();

                try {
                    if (InterbrokerConfig.DEBUG) {
                        System.out.println
                            ("Transferring subscription to " +
                             sub.getSubject());
                    }

                    WrappedDataOutputStream dos = new WrappedDataOutputStream(m);
                    sub.getSubject().writeToStream(dos);
                    sub.getLabel().serialize(m);

                    // A fragment is sent once its body reaches SUB_LIST_FRAG_SIZE bytes, and a new
                    // one is started with the same broker id and type header. With entries of
                    // about 300 bytes each, 33 entries come to 9900 bytes and stay buffered, and
                    // the 34th brings it to 10200 and sends it.
                    if (m.getBody().length >= SUB_LIST_FRAG_SIZE) {
                        m_ibs.publish(id, m, 0, false);
                        m = new Message("$ISYS.IB.subscriptionListXfer");
                        m.writeLong(m_reg.getId());
                        m.writeShort(SUBJECT_SUBSCRIPTION);
                    }
                }
                catch (ENetworkFailure enf) {
                    // Network failures are not logged during shutdown; the transfer goes on with
                    // the next subscription either way.
                    if (!Broker.isInShutdown())
                        BrokerComponent.getComponentContext().logMessage
                            (prAccessor.getString("STR048")
                             + sub.getSubject().getSubjectString()
                             + ": " + enf.getMessage(), enf, 2);
                }
                catch (IOException e) {
                    BrokerComponent.getComponentContext().logMessage
                        (prAccessor.getString("STR048")
                         + sub.getSubject().getSubjectString()
                         + ": " + e.getMessage(), e, 2);
                }
            }
        }
        finally {
            m_reg.unlockSubscriptionTable();
        }


        // Send an end of subscription list message over. c's token is included
        // so that the receiving broker can activate the receiving neighbor.

        try {
            // This sends the last, partly filled fragment, which may hold only the header. The end
            // message must follow every fragment because it carries the connect token the
            // receiving broker uses to activate this neighbor.
            m_ibs.publish(id, m, 0, false);
            m = new Message("$ISYS.IB.subscriptionListEnd");
            m.writeLong(m_reg.getId());
            m.writeLong(c.getToken());
            m_ibs.publish(id, m, 0, false);
        }
        catch (EGeneralException e) {
            BrokerComponent.getComponentContext().logMessage
                (prAccessor.getString("STR051")
                 + id + ": " + e.getMessage(), e, 2);
        }

        try {
            // The durable subscription handshake runs only after the subscription list and its end
            // marker have been published. An EGeneralCWADSException is logged only in debug mode;
            // any other failure is logged as an error.
            m_reg.getCWADSMsgHandler().CWADSNeighborHandshake(n.getClient());
        } catch (EGeneralCWADSException ege) {
            if (InterbrokerConfig.DEBUG) {
                BrokerComponent.getComponentContext().logMessage
                ("Received EGeneralCWADSException", ege, 3);
            }
        } catch (Exception ege) {
            BrokerComponent.getComponentContext().logMessage
                ("Error reconciling durable subscription data with neighbor " +
                 n.getClient().getAppid() + "/" + n.getClient().getUid(), ege, 2);
        }
    }


    // Internal data.

    private Neighbors m_neighbors;
    private Queue m_event_queue;
    private AgentRegistrar m_reg;
    /**
     * Guarded by this; read and written only in synchronized methods.
     */
    private long m_vclock;

    /**
     * Only the presence of a key matters; the stored value is never read.
     */
    private LongHashTable m_clientBlacklist = new LongHashTable();
    private ConfigConnectionMgr m_configMgr;
    private MessageSubdispatcher m_msg_processor;
    private Convert m_converter;
    private InterbrokerSession m_ibs;

    static final short SUBJECT_SUBSCRIPTION = 1;

    private static final int SUB_LIST_FRAG_SIZE = 10000;

}
