package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EUnauthorizedClient;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * Routes queue work for the broker: restores stored queue messages, tracks receivers, browsers and
 * temporary queues per client, and creates and removes queues at runtime.
 */
public class AgentQueueProcessor extends DebugObject implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants {

    // the agent registrar
    private AgentRegistrar   m_agentReg;
    
    // this maps queue names to agent queue objects
    private Hashtable<String, IAgentQueue> m_queues;
    /**
     * Guards every access to m_queues.
     */
    private final Object m_queues_lock = new Object();
    
    // this is the queue factory
    private QueueFactory     m_qfactory;
    
    private AgentQueueDispatcher m_dispatcher;
    
    // this is the RemoteBrokerHelper object
    RemoteBrokerHelper m_rbHelper = null;
    
    /**
     * Client id to Vector of that client's temporary queues.
     */
    private LongHashTable   m_tempQueues = new LongHashTable();
    /**
     * Client id to the queue its receiver is connected to. Read and written under its own monitor.
     */
    private LongHashTable   m_clientReg = new LongHashTable();
    // this holds client id -> browsed queue mapping
    private LongHashTable m_clientBrowserReg = new LongHashTable();
    
    boolean m_started = false;
    QueueCleanupThread m_cleanupThread = null;
    
    // guards m_queuesStarted
    private Object m_queueStartMutex = new Object();
    
    // Are the queues started?
    private boolean m_queuesStarted=false;
    
    
    /**
     * Restore the messages of the known queues from the DB message store.
     * Messages of queues that are not created in the broker are cancelled.
     */
    public void loadQueuesFromDB()
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG)
            debug("starting loadQueuesFromDB()");

        IDbDataEnum dbQueues = m_agentReg.getBrokerDatabase().getIPtpDBQ().getQueuesDbDataEnum();
        
        while (dbQueues.hasMoreElements())
        {
            IDbQueueData qData = (IDbQueueData) dbQueues.nextElement();
            String qName = qData.getQueueName();

            synchronized(m_queues_lock) {
                // A queue with stored messages but no broker queue of that name has every message
                // cancelled, and nothing is restored for it.
                if (!m_queues.containsKey(qName)) {
                    //One of the queues in the database with messages is not created
                    //in the broker.
                    processOrphanedQMsgs(qName, qData);
                    continue;
                }
            }
            
            Object[] obj = {qName};
            BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_QUEUE"), obj), 3);
            Vector elementList = getQMsgs(qName, qData);
            
            // The queue can be gone by now because the lock was released after the check. In that
            // case only a warning is logged.
            IAgentQueue iaq = getAgentQueue(qName);
            if (iaq != null)
                iaq.restore(elementList);
            else
                BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("WARNING_NOQUEUE"), obj), 2);
        }
    }
    
    /**
     * Cancels every stored message of a queue that the broker does not have.
     */
    private void processOrphanedQMsgs(String qName, IDbQueueData qData)
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG)
            debug("starting processOrphanedQMsgs(), qName = " + qName);

        IDbDataEnum dbQMsgs = m_agentReg.getBrokerDatabase().getIPtpDBQ().getQMsgsDbDataEnum(qData);
        
        while (dbQMsgs.hasMoreElements()) {
            IDbQMsgData msgData = (IDbQMsgData) dbQMsgs.nextElement();
            long msg_id = msgData.getMessageId();
            cancelMsg(msg_id, qName, true);
        }

    }

    //CHECKSTYLE:OFF
    private void processOrphanedQMsgs(RecoveryMgr.RecoveredQueue rq)
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG)
            debug("starting processOrphanedQMsgs(), qName = " + rq.getQueueName());

        List qmsgList = rq.getRecoveredMsgs();
        Iterator qmsgs = qmsgList.iterator();
        while (qmsgs.hasNext()) {
            RecoveryMgr.RecoveredQMsg rqm = (RecoveryMgr.RecoveredQMsg)qmsgs.next();
            long msg_id = rqm.getTracking();
            cancelMsg(msg_id, rq.getQueueName(), true);
        }
    }
    //CHECKSTYLE:ON

    private void processOrphanedQMsgs(String qname, Vector qmsgvec)
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG)
            debug("starting processOrphanedQMsgs(), qName = " + qname);

        Iterator qmsgs = qmsgvec.iterator();
        while (qmsgs.hasNext()) {
            DbQMsgData qmsgdat = (DbQMsgData)qmsgs.next();
            long msg_id = qmsgdat.getMessageId();
            cancelMsg(msg_id, qname, true);
        }
    }

    /**
     * Interrupts the queue cleanup thread if it is running.  If it is not
     * alive and the broker is exiting, the cleanup thread is started.
     */
    void stopQueues()
    {
        if (m_cleanupThread != null)
        {
            if (m_cleanupThread.isAlive())
                m_cleanupThread.interrupt();
            else if (Broker.exiting) // Restart only while exiting
                m_cleanupThread.start();
        }
        m_started = false;
    }

    /**
     * startThreads - start the dispatcher's routing thread.
     */
    void startThreads()
    {
        m_dispatcher.startRoutingThread();
    }

    void shutdown()
    {
        if (m_dispatcher != null)
            m_dispatcher.shutdown();
    }

    /**
     * Builds the restore list for one queue from its stored messages.
     */
    private Vector getQMsgs(String qName,
                            IDbQueueData qData)
        throws EDatabaseException
    {
        if (DEBUG)
            debug("starting getQMsgs(), qName = " + qName);
        
        Vector elementList = new Vector();
        
        IDbDataEnum dbQMsgs = m_agentReg.getBrokerDatabase().getIPtpDBQ().getQMsgsDbDataEnum(qData);
        
        SavableQElement element;
        while (dbQMsgs.hasMoreElements()) {

            IDbQMsgData msgData = (IDbQMsgData) dbQMsgs.nextElement();
            
            int mgPrio = msgData.getPriority();
            long mgTrk = msgData.getMessageId();
            long mgEnqueuedSize = msgData.getMessageSize();
            boolean mgRedelivered = msgData.getRedelivery();
            long mgTTE = msgData.getExpiration();
            
            // Messages that are in doubt or in a transaction are handled by those checks and left
            // out. Only the rest become stored elements with no payload.
            if ( !checkAndProcessInDoubt(mgTrk, qName))
            {
                if ( !checkAndProcessInTransaction(mgTrk, qName))
                {                  
                    element = createQueueElement(qName, mgTrk, mgPrio,
                                                 mgEnqueuedSize, mgTTE, mgRedelivered,
                                                 true /*stored*/, null /*payload*/); 
                    elementList.addElement(element);
                }
            }
        }
        return elementList;
    }

    public QueueCleanupThread getCleanupThread()
    {
        return m_cleanupThread;
    }
    
    QueueFactory getQueueFactory()
    {
        return m_qfactory;
    }
    
    AgentQueueDispatcher getDispatcher()
    {
        return m_dispatcher;
    }
    
    public RemoteBrokerHelper getRemoteBrokerHelper()
    {
        return m_rbHelper;
    }
    
    IAgentQueue getQueueFromClientId(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized (m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        return iaq;
    }

    /**
     * Opens a receiver on the queue, counts it if non-delayable, subscribes the client's control
     * subject and queue subject, and sends a start-receive notification. Returns false if any step
     * fails.
     */
    boolean openReceiver(long clientId, IAgentQueue iaq, String selector)
        throws ParseException, TokenMgrError, EUnauthorizedClient
    {
            
        if (DEBUG) {
            try {
                String uid = m_agentReg.getClient(clientId).getUid();
                String appid = m_agentReg.getClient(clientId).getAppid();
                String msg = "Opening receiver (" + uid + "," + appid + ") to " + iaq.getQueueName();
                if(selector!=null) msg+=", selector = "+selector;
                debug(msg);
            } catch (EClientNotRegistered e)
                {}
        }
        
        boolean ret = false;
        
        synchronized (iaq) {
            // A null or empty selector opens a plain receiver.
            if(selector == null || selector.equals(""))
                ret = iaq.openReceiver(clientId);
            else
                ret = iaq.openReceiver(clientId, selector);
        }
        
        // On failure nothing is counted or subscribed.
        if (ret == false)
            return ret;
        
        // Since there's been an openReceiver() done on it here, might as well
        // subscribe the client to the client's control subject.
        // Might as well fail the openReceiver() if we cannot subscribe.
        
        // While we are at it we can make sure the Label is initialized the way we want:

        Label lab = new Label();
        lab.setRouteLimit(1);
        lab.setPersistent(false);
        lab.setNonStop(false);
        
        // We need to check the ack mode for proper accounting...
        IClientContext cc = null;
        
        try {
            cc = m_agentReg.getClient(clientId);
            
            boolean nondelayable = false;
            
            // Ack modes 0, 4, 5 and 6 fall through to set nondelayable, and every other mode
            // leaves it false. closeReceiver uses the same rule to decrement, so both switches
            // must stay in step.
            switch(cc.getAckMode()) {
                case 0:
                case 4:
                case 5:
                case 6:
                    nondelayable = true;
                default:
            }
            
            // So if txn-style, might as well increment the non-delayable receiver count...
            if(cc.isXOnce()) nondelayable = true;
            
            if(nondelayable) {
                iaq.incrementNonDelayableReceiverCount();
            }
        } catch(EClientNotRegistered e) {
            ret = false;
        }
    
        // Do a subscribe if the client session version is at least 24
        if (ret && (cc.getClientSessionVer() >= 24)) {
            try {
                
                // From the broadcast mechanism point of view this is different:
                SubscribeEvt evt = new SubscribeEvt(null, clientId, new Subject("$QSYS.client." +
                                                m_agentReg.getClient(clientId).getUid() + "." +
                                                m_agentReg.getClient(clientId).getAppid() + ".*"), lab);
                m_agentReg.subscribe(evt);
                

                // queue subscribe
                String subject = "$Q." + iaq.getQueueName();
                // Receivers on the dead message queue subscribe to "$Q.#" instead of their own
                // "$Q." subject.
                if (subject.equals("$Q.SonicMQ.deadMessage"))
                    subject = "$Q.#";
                evt = new SubscribeEvt(null, clientId, new Subject(subject), lab);
                m_agentReg.subscribe(evt);
            }
            catch (EUnauthorizedClient ucex) {
                throw ucex;    
            }
            catch (Exception ex)    {
                ret = false;
            }
        }
        if (ret)
        {
            try
            {
                String userID = m_agentReg.getClient(clientId).getUid();
                String appID = m_agentReg.getClient(clientId).getAppid();
                // A null appid is treated as empty before the connect ID is derived.
                if (appID == null)
                  appID = "";
                String connectID = SessionConfig.getConnectIDFromQueueReceiverAppid(appID);
                // Left empty in the start-receive notification.
                String clientID = ""; //this is a broker-specific field
                BrokerManagementNotificationsHelper.sendBrokerStartReceiveNotification(Config.BROKER_NAME, Config.ROUTING_NODE_NAME, userID, clientID, connectID, iaq.getQueueName());
            }
            catch (Exception e)
            {
                if (DEBUG)
                {
                    System.out.println("Exception while attempting to send open receiver notification...");
                }
            }
        }
        return ret;
    }

    /**
     * Closes the client's receiver, stops its delivery, undoes the non-delayable count, and sends
     * an end-receive notification.
     */
    void closeReceiver(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized (m_clientReg) {
            // Does nothing if the client has no queue registered. The mapping itself is removed
            // only by disconnectClient.
            iaq = (IAgentQueue) m_clientReg.get(clientId);
            if (iaq == null)
                return;
            iaq.closeReceiver(clientId);
        }
        
        try {
            // Any failure here is ignored, and the end-receive notification below is still
            // attempted.
            IClientContext cc = m_agentReg.getClient(clientId);
            
            // Time to stop delivery at this point as well:
            cc.stopDelivery();

            boolean nondelayable = false;
            
            // Must match the ack-mode rule in openReceiver so each increment made there is undone
            // here.
            switch(cc.getAckMode()) {
                case 0:
                case 4:
                case 5:
                case 6:
                    nondelayable = true;
                default:
            }
                
            // So if txn-style, decrement the non-delayable receiver count as well...
            if(cc.isXOnce()) nondelayable = true;
                
            if(nondelayable) {
                iaq.decrementNonDelayableReceiverCount();
            }
        } catch (Exception ex) {
        }
        try
        {
            String userID = m_agentReg.getClient(clientId).getUid();
            String appID = m_agentReg.getClient(clientId).getAppid();
            if (appID == null)
              appID = "";
            String connectID = SessionConfig.getConnectIDFromQueueReceiverAppid(appID);
            String clientID = "";//this is a broker-specific field
            BrokerManagementNotificationsHelper.sendBrokerEndReceiveNotification(Config.BROKER_NAME, Config.ROUTING_NODE_NAME, userID, clientID, connectID, iaq.getQueueName());
        }
        catch (Exception e)
        {
            if (DEBUG)
            {
                System.out.println("Exception while attempting to send close receiver notification...");
            }
        } 
    }

    void connectClient(long clientId, IAgentQueue iaq)
    {
        if (DEBUG) {
            try {
                String uid = m_agentReg.getClient(clientId).getUid();
                String appid = m_agentReg.getClient(clientId).getAppid();
                debug("Connecting receiver (" + uid + "," + appid + ") to " + iaq.getQueueName());
            } catch (EClientNotRegistered e)
             {}
        }
        
        synchronized (m_clientReg) {
            m_clientReg.put(clientId, iaq);
        }
    }

    final void clearGetRequests(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized (m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        if (iaq != null)
            iaq.clearLocalRequests(clientId);
    }

    final void startDelivery(long clientId)
    {
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        
        if (iaq != null)
            iaq.startDelivery(clientId);
    }

    void disconnectClient(long clientId)
    {
        IAgentQueue iaq = null;
        // The mapping removal and the message-group notice happen under one lock, so no lookup
        // sees the client half removed.
        synchronized (m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
            if (iaq == null) return;

            m_clientReg.remove(clientId);

            if(iaq.getMessageGroupHandle()!=null) {
                iaq.getMessageGroupHandle().onDisconnectClient(clientId);
            }
                
        }
        if (DEBUG) {
            try {
                String uid = m_agentReg.getClient(clientId).getUid();
                String appid = m_agentReg.getClient(clientId).getAppid();
                debug("Disconnecting receiver (" + uid + "," + appid + ") from " + iaq.getQueueName());
            } catch(EClientNotRegistered e)
            {}
        }
    }

    void disconnectBrowserClient(long clientId)
    {
        IAgentQueue iaq = null;
        // The browse is closed and the client unregistered under the browser table's lock.
        synchronized (m_clientBrowserReg) {
            iaq = (IAgentQueue) m_clientBrowserReg.get(clientId);
            if (iaq == null) return;

            iaq.closeBrowse(clientId);
            unregisterQueueBrowser(clientId);
        }
    }

    private void connectQueue(IAgentQueue iaq)
    {
        if (DEBUG) {
            IAgentQueue aq = null;
            synchronized(m_queues_lock) {
                aq = m_queues.get(iaq.getQueueName());
            }
            if (aq != null) {
                debug("connectQueue: queue named " + iaq.getQueueName() + " is already connected...");            
            } else {
                debug("connectQueue: no queue named " + iaq.getQueueName() + " currently connected - connecting it now...");
            }
        }

        synchronized(m_queues_lock) {
            // Replaces any queue already registered under this name. The debug check above only
            // logs.
            m_queues.put(iaq.getQueueName(), iaq);
        }
        
        // Cache sizing only follows the queues when the configured async cache size is 0, and
        // disconnectQueue applies the same condition.
        if(iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE==0) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes()*1024;
            // Grows the saver's async cache by this queue's save threshold in bytes (64 KB adds
            // 65536), but only when the sum cannot pass Long.MAX_VALUE.
            if(Long.MAX_VALUE-maxCacheSz>svSz) {
                m_agentReg.getQueueMsgSaver().setMaxAsyncCacheSize(maxCacheSz+svSz);
            }
        }
    }

    private void disconnectQueue(IAgentQueue iaq)
    {
        disconnectQueue(iaq.getQueueName());
    }
    
    private void disconnectQueue(String queueName)
    {
        IAgentQueue iaq = null;
        synchronized(m_queues_lock) {
            iaq = m_queues.remove(queueName);
        }
        
        if(iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE==0) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes()*1024;
            // Shrinks the cache by the same amount connectQueue added, but only while the result
            // stays above zero. Otherwise the size is left unchanged.
            if(maxCacheSz-svSz>0) {
                m_agentReg.getQueueMsgSaver().setMaxAsyncCacheSize(maxCacheSz-svSz);
            }
        }
    }


    /**
     * Starts the named queue, if it is connected.
     * @param qname The name of the queue to start.
     */
    public void startQueue(String qname)
    {
        IAgentQueue iaq = null;
        synchronized(m_queues_lock) {
            iaq = m_queues.get(qname);
        }
        if (iaq == null) return;

        iaq.start();
    }

    /** 
     * Create a queue dynamically.
     * @param qname the name of the queue to create.
     * @param maxSize the maximum size of the queue.
     * @param saveThreshold the save threshold of the queue in kilobytes.
     * @param isReadExclusive is the queue read exclusive.
     * @param isGlobal is the queue global.
     * @param isClustered is the queue clustered.
     */
    public void createQueueDynamic(String qname,
                                   int maxSize,
                                   int saveThreshold,
                                   boolean isReadExclusive,
                                   boolean isGlobal,
                                   boolean isClustered)
    {
        createQueueDynamic(qname, maxSize, saveThreshold,
                           isReadExclusive, isGlobal, isClustered,
                           false, null, -1, -1, -1);
    }
        
    /** 
     * Create a queue dynamically.
     * @param qname the name of the queue to create.
     * @param maxSize the maximum size of the queue.
     * @param saveThreshold the save threshold of the queue in kilobytes.
     * @param isReadExclusive is the queue read exclusive.
     * @param isGlobal is the queue global.
     * @param isClustered is the queue clustered.
     * @param isMessageGroupEnabled is message-group currently enabled
     * @param groupID the message-group id
     * @param groupIdleTimeoutInSeconds the idle timeout in seconds
     * @param groupMaxWaitTimeInSeconds the max-wait timeout in seconds
     * @param groupMinReceivers the minimum receiver threshold for the group
     */
    public void createQueueDynamic(String qname,
                                   int maxSize,
                                   int saveThreshold,
                                   boolean isReadExclusive,
                                   boolean isGlobal,
                                   boolean isClustered,
                                   boolean isMessageGroupEnabled,
                                   String groupID,
                                   int groupIdleTimeoutInSeconds,
                                   int groupMaxWaitTimeInSeconds,
                                   int groupMinReceivers)
    {
        // The routing queue and dead message queue names are ignored, and so is a name that
        // already exists.
        if (qname.equals("SonicMQ.routingQueue"))
            return;
        if (qname.equals("SonicMQ.deadMessage"))
            return;
        Object obj = getAgentQueue(qname);
        if (obj != null)
            return;

        QueueFactory qf = QueueFactory.getQueueFactory();
        IAgentQueue iaq = qf.createAgentQueue(0, qname, maxSize);
        iaq.setReadExclusiveMode(isReadExclusive);
        iaq.setGlobal(isGlobal);
        iaq.setClustered(isClustered);
                
        ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
        
        if (isMessageGroupEnabled || checkDebugFlags(16384)) { // a debug flag forces message-groups
            if (iaq.isClustered()) {
            }
            ((AgentAdministrativelyCreatedQueue) iaq).enableMessageGroup(groupID, groupIdleTimeoutInSeconds, groupMaxWaitTimeInSeconds, groupMinReceivers);
        }

        connectQueue(iaq);
        
        synchronized(m_queueStartMutex) {
            // Under the same mutex as m_queuesStarted, so a queue created before queue start is
            // left for that start, and one created after is started and advertised here.
            if(m_queuesStarted) {
                iaq.start();
                if (isGlobal)
                    advertiseGlobal(qname);
            }
        }
        
        if (DEBUG)
            debug("Queue started.");
    }

    private void advertiseGlobal(String qname)
    {
        RouterManager rm = m_agentReg.getRouterManager();
        if (rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onNewGlobal(qname);
        }
    }
    
    private void unadvertiseGlobal(String qname)
    {
        RouterManager rm = m_agentReg.getRouterManager();
        if (rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, qname);
        }
    }
    
    /**
     * Remove an administratively created queue.  The queue is disconnected,
     * closed and cleared, removed from flow control and, if it is global,
     * removed from the routing network.  The routing queue and the dead
     * message queue are never removed.
     */
    public void removeAdministrativelyCreatedQueue(String qname)
    {
        // The routing queue and the dead message queue are never removed.
        if (qname.equals("SonicMQ.routingQueue"))
            return;

        if (qname.equals("SonicMQ.deadMessage"))
            return;

        Object obj = getAgentQueue(qname);
        if (obj == null)
            return;

        IAgentQueue iaq = (IAgentQueue)obj;
        
        // Disconnects first so lookups by name stop finding the queue before it is closed and its
        // messages cleared.
        disconnectQueue(qname);
        iaq.close();
        try {
            // An interrupt while clearing is dropped, and the flow control and routing removal
            // below still run.
            iaq.clear(); // destroy all held messages...
        } catch (InterruptedException ex) {
        }

        m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress()); // disconnect from flow control manager...
        if (iaq.isGlobal()) {
            RouterManager rm = m_agentReg.getRouterManager();
            if (rm != null) {
                RouteForwarder rf = rm.getRouteForwarder();
                rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, qname);
            }
        }
    }

    /**
     * This method allows addition of a temporary queue for a new
     * client.  When a client creates a temporary queue, it needs
     * to be recorded in a global structure so that at client
     * termination time, the temporary queue can be destroyed.
     * @param    clientID of the client creating this temporary queue
     * @param    qname is the name of the temporary queue
     * @param    isRecovery true if recovery is going on
     */
    public void addTemporaryQueue(long clientID, String qname, boolean isRecovery) 
        throws InterruptedException
    {
        // Default to global
        addTemporaryQueue(clientID, qname, isRecovery, true, Integer.MAX_VALUE);
    }

    void addTemporaryQueue(long clientID, String qname, boolean isRecovery, boolean isGlobal, int maxsize)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("AQP.addTemporaryQueue: clientID = " + clientID + ", qname = " + qname);
        }
        // create the temporary queue
        AgentTemporaryQueue atq = (AgentTemporaryQueue)
            m_qfactory.createAgentQueue(1, qname, maxsize);
        atq.setGlobal(isGlobal);
        addTemporaryQueue(clientID, atq, isRecovery);
    }

    private void addTemporaryQueue(long clientID, AgentTemporaryQueue atq, boolean isRecovery)
        throws InterruptedException
    {
        addTemporaryQueue(clientID, atq, isRecovery, null);
    }

    /**
     * Records the temporary queue under its client so it can be destroyed when the client ends.
     */
    private void addTemporaryQueue(long clientID, AgentTemporaryQueue atq, boolean isRecovery, Envelope env)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("AQP.addTemporaryQueue: clientID = " + clientID);
            debug("AQP.addTemporaryQueue: tempQueue = " + atq);
        }
        Vector tqVec = null;
        synchronized (m_tempQueues) {
            // The lookup is skipped when the table is empty, which leaves tqVec null so a new
            // vector is registered for this client.
            if (!m_tempQueues.isEmpty())
                tqVec = (Vector) m_tempQueues.get(clientID);
        }
        if (DEBUG)
            debug("AQP.addTemporaryQueue: tqVec = " + tqVec);
        if (tqVec == null)
        {
            tqVec = new Vector();
            synchronized (m_tempQueues) {
                m_tempQueues.put(clientID, tqVec);
            }
            if (DEBUG) debug("AQP.addTemporaryQueue: a new vecor create for client " + clientID + " size of m_tempQueues: " + m_tempQueues.size());
        }
        tqVec.addElement(atq);
        if (DEBUG)
            debug("AQP.addTemporaryQueue: connect the queue ");

        // Add the queue in ONLY if there is no recovery going on.
        if (!isRecovery) {
            connectQueue(atq);
        } 

        if (DEBUG)
            debug("AQP.addTemporaryQueue: queue connected...");
    }

}
