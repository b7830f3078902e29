/*
 * Manages the broker's point-to-point queues. It turns the configured queue settings into queue
 * objects, creates the routing and dead message queues when they are absent, and keeps every queue
 * in a name-keyed table that is read and written under one lock. Broker state callbacks and
 * explicit calls set it up in order: state 7 builds the queues, start() binds the admin request
 * handlers, startQueues() refills the queues from the recovery log or the message store and starts
 * them, and state 1 starts the cleanup thread and the dispatcher. Each incoming message goes
 * through newMgram, which resolves a local queue or the routing queue, reserves space under flow
 * control, logs persistent messages and hands the message to the queue or to remote routing.
 * Undelivered messages are preserved at a destination named in their properties or in the dead
 * message queue. Receiver, browser and temporary-queue registrations are kept in three long-keyed
 * tables, each locked on itself.
 */
package progress.message.broker;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.security.pcs.AbstractCipherSuite;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dbsc.data.IDbQMsgData;
import progress.message.ft.ReplicationManager;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EUnauthorizedClient;
import progress.message.dbsc.data.IDbDataEnum;
import progress.message.dbsc.data.IDbQueueData;
import progress.message.dbsc.data.impl.DbQMsgData;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.zclient.Label;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;
import progress.message.broker.interceptor.InterceptorManager;
import progress.message.msg.IBatchHandle;
import progress.message.util.ArrayUtil;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.common.runtime.impl.RoutingStatistic;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import java.util.Collection;
import java.util.Map;
import progress.message.client.EExclusiveQueueOpen;
import progress.message.interbroker.Interbroker;
import progress.message.msg.MgramFactory;
import progress.message.zclient.xonce.IXOnceHandle;
import java.io.IOException;
import java.util.Date;
import progress.message.util.DestinationInfo;
import progress.message.zclient.ISidebandData;
import progress.message.zclient.Message;
import progress.message.client.ESecurityPolicyViolation;

public class AgentQueueProcessor extends DebugObject
    implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
    /**
     * Source of the log manager, transaction manager, client contexts, router manager, flow
     * control manager and queue message saver; set once by the constructor and read everywhere
     * else.
     */
    private AgentRegistrar 	     m_agentReg;
    /**
     * Fetched in AQPStartup. It receives queue message, batch split, temporary queue creation and
     * deletion, and sync events, so it must be set before the first message or temporary queue
     * arrives.
     */
    private LogManager   	 	     m_logMgr;
	/**
	 * Stays null until AQPActive runs with the broker active.
	 */
	private ReplicationManager m_replMgr = null;
    /**
     * Fetched in AQPStartup; consulted while loading queues to skip messages whose
     * acknowledgements were recommitted or that sit in prepared XA transactions, and given
     * transacted messages by handlePutMgramInternal.
     */
    private TransactionMgr 	 	 m_txnmgr;
    /**
     * Keys are queue names without the subject prefix: newMgram strips everything up to the first
     * dot before looking a name up. The table is replaced by an empty one in AQPStartup, so
     * anything connected earlier is dropped there.
     */
    private Hashtable<String, IAgentQueue>               m_queues;
    private final Object         m_queues_lock = new Object();		// used to synchronize access to the queues hashtable
    /**
     * Admin message handler built in start(); every request handler in this class is bound to it
     * under the admin prefix.
     */
    private MessageHandler       m_mh;
    /**
     * Created in AQPStartup and used to build the default routing and dead message queues,
     * temporary queues and admin-created queues.
     */
    private QueueFactory         m_qfactory;
    /**
     * Created in start() and started in AQPActive, so start() must run before the broker reaches
     * state 1.
     */
    private AgentQueueDispatcher m_dispatcher;
    /**
     * Fetched in start(); cancelMsg and checkAndProcessInDoubt read it, so queue loading must not
     * begin before start().
     */
    private QMsgStateMgr         m_qMsgStateMgr;
    /**
     * Optional listener told the name of each temporary queue removed by removeTemporaryQueue;
     * null means nobody is told.
     */
    private ITempQueueDeleteListener m_tempQDeleteListener = null;

    /**
     * Target of every message bound for another routing node. reserveQSpace(IMgram,
     * IClientContext, FastVector) synchronizes on its dequeue lock without a null check, so
     * createConfiguredQueues must have set it before any message arrives.
     */
    private AgentRoutingQueue    m_routingQ;
    /**
     * Created in AQPStartup; picks the remote broker for a routed message, tells whether it is ok
     * to send to it, and routes messages that skip the routing queue.
     */
    RemoteBrokerHelper           m_rbHelper               = null;

    /**
     * Maximum size given to createAgentQueue when no dead message queue was configured and
     * createDeadMsgQ builds one.
     */
    private static int     DFLT_DEAD_MSG_QUEUE_SIZE  = 10000;
    /**
     * Set by createConfiguredQueues from the configured dead message queue or by createDeadMsgQ;
     * startQueues starts it before every other queue.
     */
    private AgentDeadMessageQueue m_dmq;

    /**
     * Each value is a Vector of that client's temporary queues; the Vector is created on the first
     * add and the entry is removed once removeTemporaryQueues has emptied it.
     */
    private LongHashTable  m_tempQueues              = new LongHashTable();		// the temp queues created by each connection
    /**
     * Client id to the queue the client receives from; connectClient fills it, disconnectClient
     * empties it, and closeReceiver leaves the entry in place.
     */
    private LongHashTable  m_clientReg               = new LongHashTable();
    /**
     * Client id to the queue the client browses; OpenBrowserHandler fills it and
     * CloseBrowserHandler or disconnectBrowserClient removes it, so a client id maps to one
     * browsed queue at a time.
     */
    private LongHashTable  m_clientBrowserReg        = new LongHashTable();

    /**
     * Obtained in start() from the cipher suite; ackAndMove passes it to acknowledgeAndForward.
     */
    IMessageProtection	m_mp			= null;
    /**
     * Sized in start() to the secret key length of m_mp.
     */
    byte[]		m_tempMessageKeyBuffer	= null;
    
    /** convenience method to provide methods within this package
     * a way to get the message protection implementation in use
     * @return the message protection instance
     */
    public IMessageProtection getMessageProtection() {
    	return m_mp;
    }

    /**
     * Set true at the end of startQueues and false by stopQueues. While false,
     * handlePutMgramInternal holds new persistent messages in m_msgsSentBeforeStart and drops new
     * nonpersistent ones after releasing their reserved space.
     */
    boolean                m_started                 = false;

    /**
     * Created by whichever of AQPStartup or startQueues runs first, as a daemon thread, and
     * started in AQPActive.
     */
    QueueCleanupThread     m_cleanupThread           = null;

	public static final int ERRCODE_GENERIC 			= 0;
	public static final int ERRCODE_IO 					= 1;

	// --This mutex is to prevent the situation where receivers connect to the
	// --queue prior to the queue being started during the boot recovery
	// --process.
	private Object		   m_queueStartMutex		 = new Object();

	// --This flag is used to prevent attaching a receiver prior to the queue being
	// --started on boot (sync'd by m_queueStartMutex)
	private boolean		   m_queuesStarted	         = false;

	/**
	 * Makes AQPActive do its work once; it stays false when the wait for a status change fails, so
	 * a later state-1 callback retries.
	 */
	private boolean		   m_isActive	             = false;	// Have we become active yet?
	
	// hashtable used to hold messages received in the queue before
	// the server started (Queue name -> Vector of IDbQMsgData objects)
	private HashMap m_msgsSentBeforeStart = new HashMap();

    /**
     * Catch-all handler wrapped into m_mh by start(); it only logs the subject in debug mode and
     * does nothing with the message.
     */
    private class AdminDefaultHandler extends DebugObject implements IMessageHandler
    {
        AdminDefaultHandler()
        {
            super("AgentQueueProcessor.AdminDefaultHandler");
        }


        public void handleMessage(Session session, Envelope env)
        {
            if (DEBUG)
            {
                debug("Default handler received message: " +
                    env.getMessage().getSubject());
            }

        }

    };

    /**
     * Package-level constructor that only records the registrar; everything else waits for
     * stateChanged and start(). The debug name is passed only when global debugging is on.
     */
    AgentQueueProcessor(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueProcessor" : null);
        if (DEBUG) {
            debug("Constructing.");
        }
        m_agentReg = reg;
    }

    /**
     * Runs on state 7. The order matters: the log and transaction managers are fetched first, the
     * queue table is replaced with an empty one, the cleanup thread and remote broker helper are
     * built, and the factory exists before createConfiguredQueues, whose default queue creators
     * use m_qfactory.
     */
    private void AQPStartup()
        throws EDatabaseException
    {
        m_logMgr       = m_agentReg.getLogManager();
	    m_txnmgr       = m_agentReg.getTransactionMgr();


	    // A fresh table discards every queue already connected, so this must run before any
	    // connectQueue call.
	    synchronized (m_queues_lock) {
	        m_queues = new Hashtable<String, IAgentQueue>();
	    }

        // startQueues has the same guard, so whichever runs first builds the thread and the other
        // reuses it; it is not started here.
        if (m_cleanupThread == null)
        {
            m_cleanupThread = new QueueCleanupThread(this);
            m_cleanupThread.setDaemon(true);
        }

	    // initialize RemoteBrokerHelper
	    m_rbHelper = new RemoteBrokerHelper(m_agentReg, m_agentReg.getRouterManager(),
	    		                            m_agentReg.getRouterManager().getRouteForwarder());
	    // register for broker status
    	try {
	        // The helper is registered as a broker state listener; a failure is logged at level 2
	        // and startup continues without it.
	        BrokerStateManager.getBrokerStateManager().registerListener(m_rbHelper);
    	}
    	catch(Exception e) {
    	    BrokerComponent.getComponentContext().logMessage(e, 2);
    	}

	    // Must exist before createConfiguredQueues, because createRoutingQ and createDeadMsgQ
	    // build their queues through this instance.
	    m_qfactory     = new QueueFactory();

	    // create and connect the configured queues
	    createConfiguredQueues();
    }

    /**
     * Runs on state 1 and does its work once. It blocks until the broker state manager reports a
     * status change for the registrar; if that wait throws, the error is logged unless the broker
     * is exiting and the method returns with m_isActive still false, leaving the threads
     * unstarted.
     */
    private void AQPActive()
    {
        if (!m_isActive)
        {
            try {
                BrokerStateManager.getBrokerStateManager().waitForStatusChange(m_agentReg);
            }
            catch (Throwable t) {
                if (!Broker.exiting) {
                    BrokerComponent.getComponentContext().logMessage(t, 2);
                }
                return;
            }
            // A Java thread can be started once; the m_isActive guard keeps this call from being
            // repeated by later state-1 callbacks.
            m_cleanupThread.start();
            // m_dispatcher is created in start(), so start() must have run before this point.
            m_dispatcher.start();
			m_replMgr = m_agentReg.getReplicationManager();
            m_isActive = true;
        }
    }

    // IStateListener implementation
    // ------------------------------------------------------------------------

    public void stateChanging(int newState)
    {
    }


    public void stateChanged(int newState)
        throws Exception
    {
        // State 1 activates the processor and state 7 builds the queues; other states are ignored.
        // An EDatabaseException from AQPStartup propagates to the caller.
        switch (newState) {
            case 1:

                AQPActive();
                break;

	            case 7:

               	AQPStartup();
               	break;

           default:
               	break;
        }
    }



    boolean isStarted()
    {
        return m_started;
    }



    void start()
    	throws EGeneralException, EDatabaseException
    {
        if (DEBUG) {
            debug("Starting...");
        }
        // Needed by cancelMsg and checkAndProcessInDoubt, which run while startQueues loads the
        // queues.
        m_qMsgStateMgr = m_agentReg.getQMsgStateMgr();

        // bind default message handler...
        m_mh = new MessageHandler(new AdminDefaultHandler());
        m_mh.setName("AQP admin handler");
        // The handler is attached to the admin connection before the subjects are bound below.
        m_agentReg.getAdminConnection().addMessageHandler(m_mh);

        try {
		// A failure here is logged at level 2 and then rethrown as an EAssertFailure, which aborts
		// start().
		m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        } catch(Exception e) {
         BrokerComponent.getComponentContext().logMessage(e, 2);
         throw new EAssertFailure(e);
        }

        // The buffer length follows whatever key length the chosen protection instance reports.
        m_tempMessageKeyBuffer = new byte[m_mp.getSecretKeyLength()];

        // Every handler below is bound to this prefix followed by a dot and the operation name,
        // for example prefix + ".setQueue".
        String prefix = Config.getAdminPrefix("*", "*");

        // create handler subject binding
        m_mh.bind(prefix+".setQueue",
        	      new AdminCreateQueueHandler());
        if (DEBUG) {
            debug("Bound AdminCreateQueueHandler to " +
            	  prefix+".setQueue");
        }
        m_mh.bind(prefix+".delQueue",
        	      new AdminDeleteHandler());
        if (DEBUG) {
            debug("Bound AdminDeleteHandler to " +
            	  prefix+".delQueue");
        }

        m_mh.bind(prefix+".getQueues",
        	      new AdminGetQueuesHandler());
        if (DEBUG) {
            debug("Bound AdminGetQueuesHandler to " +
            	  prefix+".getQueues");
        }

        m_mh.bind(prefix+".clearQueue",
        	      new AdminClearQueueHandler());
        if (DEBUG) {
            debug("Bound AdminClearQueueHandler to " +
            	  prefix+".clearQueue");
        }

        m_mh.bind(prefix+".openReceiver",
        	      new OpenReceiverHandler());
        if (DEBUG) {
            debug("Bound OpenReceiverHandler to " +
            	  prefix+".openReceiver");
        }


        m_mh.bind(prefix+".openSender",
        	      new OpenSenderHandler());
        if (DEBUG) {
            debug("Bound OpenSenderHandler to " +
            	  prefix+".openSender");
        }

        m_mh.bind(prefix+".openBrowser",
        	      new OpenBrowserHandler());
        if (DEBUG) {
            debug("Bound OpenBrowserHandler to " +
                  prefix+".openBrowser");
        }

        m_mh.bind(prefix+".closeReceiver",
                  new CloseReceiverHandler());
         if (DEBUG) {
            debug("Bound CloseReceiverHandler to " +
                  prefix+".closeReceiver");
        }

        m_mh.bind(prefix+".closeBrowser",
                  new CloseBrowserHandler());
         if (DEBUG) {
            debug("Bound CloseBrowserHandler to " +
                  prefix+".closeBrowser");
        }

        m_mh.bind(prefix+".setTempQueue",
                  new AdminCreateTempQueueHandler());
         if (DEBUG) {
            debug("Bound AdminCreateTempQueueHandler to " +
                  prefix+".setTempQueue");
        }

        m_mh.bind(prefix+".delTempQueue",
                  new AdminDelTempQueueHandler());
         if (DEBUG) {
            debug("Bound AdminDelTempQueueHandler to " +
                  prefix+".delTempQueue");
        }
        // Built here but started only in AQPActive.
        m_dispatcher = new AgentQueueDispatcher();

	    Hashtable agentQueues			= null;


        // Temporary queues recorded during recovery were added with isRecovery true, which skips
        // connectQueue; they are gathered into a name-keyed table first, so a name listed under
        // more than one client id is connected once.
        if((m_tempQueues != null) && (m_tempQueues.size() > 0)) {
            agentQueues = new Hashtable(m_tempQueues.size());
            Enumeration cidEnum = m_tempQueues.elements();
            Vector v = null;
            IAgentQueue tempQ = null;
            while(cidEnum.hasMoreElements()) {
                v = (Vector)cidEnum.nextElement();
                Enumeration tqEnum = v.elements();
                while(tqEnum.hasMoreElements()) {
                    tempQ = (IAgentQueue)tqEnum.nextElement();
                    agentQueues.put(tempQ.getQueueName(), tempQ);
                } // end while (tqEnum.hasMoreElements())
            } // end while (cidEnum.hasMoreElements())
        }


      	// Each collected temporary queue now enters m_queues through connectQueue, which also
      	// grows the message saver's cache budget.
      	if(agentQueues != null) {
            Enumeration enu = agentQueues.elements();
  	        IAgentQueue iaq = null;
	        while(enu.hasMoreElements()) {
	            iaq = (IAgentQueue)enu.nextElement();
	            String qName = iaq.getQueueName();
	            if(DEBUG) {
	                debug("NAME: " + qName);
	            }
	            connectQueue(iaq);
      	    }
      	}
    }

	/**
	 * Consumes the broker's configured queue holders: each becomes an agent queue, then each
	 * holder and the broker's table are cleared. The routing queue and dead message queue get
	 * fixed types and are forced non-global and non-clustered. After all are connected, the
	 * default routing or dead message queue is created if the configuration lacked it.
	 */
	void createConfiguredQueues()
		throws EDatabaseException
    {
		Enumeration enu 		= null;
	    // The broker's table is emptied at the end of this method, so a second call would find no
	    // configured queues and would create only the default routing and dead message queues.
	    Hashtable queues = Broker.s_broker.getQueuesHashtable();

		enu = queues.elements();
		QueueHolder qHolder = null;
		String queueName = null;
		Hashtable agentQueues = new Hashtable(queues.size());
		while(enu.hasMoreElements()) {
		    qHolder = (QueueHolder)enu.nextElement();
		    queueName = qHolder.getQueueName();
		    // The routing queue is built with type 4 and cast to AgentRoutingQueue; its
		    // read-exclusive setting and save threshold come from the holder.
		    if(queueName.equals("SonicMQ.routingQueue")) {
		        AgentRoutingQueue arq = (AgentRoutingQueue)QueueFactory.getQueueFactory().createAgentQueue(4, queueName, qHolder.getMaxSize());
		        arq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
		        arq.setReadExclusiveMode(qHolder.isReadExclusive());
    			arq.setGlobal(false); // a RoutingQueue is never global
    			arq.setClustered(false); // a RoutingQueue is never clustered
    			agentQueues.put(queueName, arq);
		    }
		    else if(queueName.equals("SonicMQ.deadMessage")) {
		        // The dead message queue is built with type 3, cast to AgentDeadMessageQueue, and
		        // gets no flow control.
		        AgentDeadMessageQueue dmq = (AgentDeadMessageQueue)QueueFactory.getQueueFactory().createAgentQueue(3, queueName, qHolder.getMaxSize());
		        dmq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
				dmq.setFlowControl(false);
				dmq.setReadExclusiveMode(qHolder.isReadExclusive());
    			dmq.setGlobal(false); // a DestinationDeadQueue is never global
    			dmq.setClustered(false); // a DestinationDeadQueue is never clustered
		        agentQueues.put(queueName, dmq);
		    }
		    else {
		        // Every other name becomes a type-0 queue whose global and clustered flags come
		        // from its holder.
		        AgentAdministrativelyCreatedQueue aacq = (AgentAdministrativelyCreatedQueue)QueueFactory.getQueueFactory().createAgentQueue(0, queueName, qHolder.getMaxSize());
		        aacq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
	 			aacq.setReadExclusiveMode(qHolder.isReadExclusive());
	 			aacq.setGlobal(qHolder.isGlobal());
	 			aacq.setClustered(qHolder.isClustered());
	 			
	 			// Message groups are enabled when the holder asks for them or when debug flag
	 			// 16384 is set; the holder supplies the group property name, idle timeout, maximum
	 			// wait and minimum receiver count either way.
	 			if ( checkDebugFlags(16384) || qHolder.isMessageGroupEnabled() ){
 	 				if( aacq.isClustered() ) {
 	 				}
 	 				aacq.enableMessageGroup(
 	 							qHolder.getMessageGroupIDPropertyName(), 
 								qHolder.getMessageGroupIdleTimeoutInSeconds(), 
 								qHolder.getMessageGroupMaxWaitTimeInSeconds(), 
 								qHolder.getMessageGroupMinReceivers() );
	 			}
		        agentQueues.put(queueName, aacq);
		    }
		    // The holder's data is no longer needed once copied into the queue.
		    qHolder.clear();
		}
		queues.clear();

	    // Queues are connected in a second pass over the new table, after every holder has been
	    // converted.
	    Enumeration enuQueue = agentQueues.elements();

	    boolean hasRoutingQ = false;
	    boolean hasExpiredQ = false;
	    IAgentQueue iaq = null;
	    String qName = null;
	    while(enuQueue.hasMoreElements()) {
	        iaq = (IAgentQueue)enuQueue.nextElement();
	        qName = iaq.getQueueName();
	        if(DEBUG) {
	            debug("NAME: " + qName);
	        }
	        connectQueue(iaq);
			// Connected queues are matched by name to set m_dmq and m_routingQ; flow control is
			// turned off a second time on the dead message queue.
			if (qName.equals("SonicMQ.deadMessage")) {
				hasExpiredQ = true;
				m_dmq = (AgentDeadMessageQueue)iaq;
				iaq.setFlowControl(false);
			}
			else if (qName.equals("SonicMQ.routingQueue")) {
			    hasRoutingQ = true;
			    m_routingQ = (AgentRoutingQueue) iaq;
			}
	    }

	    // Without a configured routing queue, newMgram and reserveQSpace would have no routing
	    // queue, so a default one is created.
	    if(!hasRoutingQ) {
	        createRoutingQ();
	    }
	    // Likewise a default dead message queue, with a fixed size and save threshold, is created
	    // when none was configured.
	    if(!hasExpiredQ) {
	        createDeadMsgQ();
	    }
    }

    /**
     * Restores the queue contents and starts all the queues.
     */
    void startQueues(RecoveryMgr.RecoveredQueueSet rqset)
        throws EGeneralException, EDatabaseException, InterruptedException
    {
        // Fills every queue with its stored messages and then starts them. A loadable recovery set
        // is used when present, otherwise the message store. The dead message queue starts before
        // the others, and the cleanup thread is created if AQPStartup did not create it.
        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("RESTORING_QUEUES"),  3); 

        // if the recovery set is not loadable, load the messages from the store
        if(!rqset.isLoadable()) {
            if(DEBUG) {
                debug("Loading queues from store...");
            }

            loadQueuesFromDB();
        }
        else {
            if(DEBUG) {
                debug("Loading queues from log...");
            }

            loadQueuesFromRecoverySet(rqset);
        }
        // start the DMQ first (if it is already loaded and thus not null)
        if(m_dmq != null) {
            m_dmq.start();
        }


        if (m_cleanupThread == null)
        {
            m_cleanupThread = new QueueCleanupThread(this);
            m_cleanupThread.setDaemon(true);
        }
        // Starting the queues and setting m_queuesStarted under m_queueStartMutex pairs with
        // createQueueDynamic, which starts its new queue itself only when it sees m_queuesStarted
        // already true under the same mutex.
        synchronized(m_queueStartMutex) {

	        // getAgentQueues enumerates a copy of the table taken when it is called, so queues
	        // connected while this loop runs are not in it.
	        for (Enumeration enu = getAgentQueues();
	        	 enu.hasMoreElements(); )
	        {
	            IAgentQueue iaq = (IAgentQueue)enu.nextElement();
	            // The dead message queue was started above and is skipped so it is not started
	            // twice.
	            if(iaq != m_dmq) {
	                iaq.start();
	            }
	        }

	        m_queuesStarted = true;
        }

        // Note: The queue cleanup thread is started in AQPActive().

        m_started 			   = true;

    }


	/**
	 * True when the transaction manager reports the acknowledgement of this tracking number as
	 * recommitted; the loader then leaves the message out of the queue.
	 */
	private boolean checkAndProcessRecommittedAcks(long tracking)
	{
		if(m_txnmgr.isAckRecomitted(tracking)) {
			// Already processed.
			return true;
		}
		return false;
	}

	/**
	 * When the message is in doubt, its tracker records the queue name and notes that it is saved
	 * in the database, and the loader leaves it out of the queue.
	 */
	private boolean checkAndProcessInDoubt(long tracking, String queueName)
	{
		if(m_qMsgStateMgr.isMsgInDoubt(tracking)) {
			// The tracker is used without a null check on this path, unlike the transaction check
			// below.
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			tracker.setLocalQueueName(queueName);
			tracker.setMsgSavedInDatabase(true);
		 	return true;
		}
		return false;
	}

	/**
	 * Messages inside prepared XA transactions stay out of the queue; their trackers, when
	 * present, record the queue name and the saved flag so the transaction can finish with them
	 * later.
	 */
	private boolean checkAndProcessInTransaction(long tracking, String queueName)
	{
		if(m_txnmgr.isMsgInPreparedXATxn(tracking, queueName)) {
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			if(tracker != null) {
				tracker.setLocalQueueName(queueName);
				tracker.setMsgSavedInDatabase(true);
			}

			return true;
		}
		return false;
	}

	/**
	 * Builds the element a queue restores from. The dead message queue gets a DMQElement, every
	 * other queue a SavableQElement. A redelivered message starts with a re-enqueue count of 1,
	 * otherwise 0. Every caller passes saved as true whenever the payload is null, so an element
	 * with no body is marked as saved and in the database.
	 */
	private SavableQElement createQueueElement(String queueName,
		                                       long tracking,
		                                       int prio,
		                                       long size,
		                                       long tte,
		                                       boolean redelivered,
		                                       boolean saved,
		                                       Object payload)
	{
		SavableQElement element = null;
		if(queueName.equals("SonicMQ.deadMessage")) {
			element = new DMQElement(payload, tracking, prio, size, tte);
		}
		else {
			element = new SavableQElement(payload, tracking, prio, size, tte);
		}

		element.setReenqueueCount(redelivered ? (byte)1 : (byte)0);

		if(saved) {
			element.setSaved();
			element.setInDB();
		}

		return element;
	}

	// Load the queues using the log file
    public void loadQueuesFromRecoverySet(RecoveryMgr.RecoveredQueueSet rqset)
        throws EDatabaseException, InterruptedException
    {
    	if(DEBUG) {
			debug("starting loadQueuesFromRecoverySet()");
		}

		// Per recovered queue: a queue that no longer exists has its messages cancelled; otherwise
		// recommitted, in-doubt and prepared-transaction messages are dropped, the rest become
		// elements, messages stashed before start are merged in by tracking id, and the queue is
		// restored. Messages stashed for queues absent from the recovery set are handled
		// afterwards.
		Iterator queues = rqset.getRecoveredQueues();
		while(queues.hasNext()) {
			RecoveryMgr.RecoveredQueue rq = (RecoveryMgr.RecoveredQueue)queues.next();
			String queueName = rq.getQueueName();

			IAgentQueue iaq = null; 
			iaq = getAgentQueue(queueName);

			if(iaq == null) {
				// The queue is gone, so every recovered message is cancelled and deleted from the
				// store unless a tracker owns it.
				processOrphanedQMsgs(rq);
				// Removing each processed entry from the set frees its memory as loading goes on.
				queues.remove();
				continue;
			}

			List<RecoveryMgr.RecoveredQMsg> msgs = rq.getRecoveredMsgs();
			// Sized to the recovered count, which is the most the queue can receive before
			// merging.
			ArrayList<SavableQElement> loadable = new ArrayList<SavableQElement>(msgs.size());

			ListIterator<RecoveryMgr.RecoveredQMsg> msgsItr = msgs.listIterator();
			// Each recovered entry is replaced by null once handled, so the list keeps its size
			// and drops its references one at a time.
			while(msgsItr.hasNext())
			{
				RecoveryMgr.RecoveredQMsg rqm = msgsItr.next();
				if(checkAndProcessRecommittedAcks(rqm.getTracking())) {
					if((debugFlags & 0x1000) != 0) {
						debug("loadQueuesFromRecoverySet: checkAndProcessRecommittedAcks() is true; skipping "+rqm.getTracking());
					}
					// Entries are nulled rather than removed, so the list never changes size.
					msgsItr.set(null);
					continue;
				}

				if(checkAndProcessInDoubt(rqm.getTracking(), queueName)) {
					msgsItr.set(null);
					continue;
				}

			 	// skip any messages that exist in uncommitted transactions
			 	if(checkAndProcessInTransaction(rqm.getTracking(), queueName)) {
			 	    msgsItr.set(null);
			 	    continue;
			 	}

				// The recovered message's own payload is kept when present; with a null payload
				// the element is marked saved, so its body is taken to be in the database.
				SavableQElement element =
					createQueueElement(queueName,
								   rqm.getTracking(),
								   rqm.getPriority(),
								   rqm.getEnqueuedSize(),
								   rqm.getExpiration(),
								   false, // The log file only contains clean messages
								   rqm.getMessage() == null,
								   rqm.getMessage());

				loadable.add(element);
				// The element now holds the payload, so the recovered record is released.
				msgsItr.set(null); // Stored in loadable
			}

            // free up remaining memory
            rq.clear();

      // the below code merges loadable with any messages sent before restore
			Vector vec = (Vector)m_msgsSentBeforeStart.get(queueName);
			// The merge relies on loadable being in ascending tracking order, because locateIndex
			// is a binary search over it.
			if(vec != null) {
        Iterator it = vec.iterator();
        while(it.hasNext()) {
          IDbQMsgData msgdat = (IDbQMsgData)it.next();
          // Example: with loadable trackings 10, 20, 30, id 25 returns -3, and -(-3)-1 = 2 inserts
          // it before 30; id 20 returns 1 and is skipped as already loaded.
          int indx = locateIndex(loadable, msgdat.getMessageId());
          // if not found
          if(indx < 0) {
            SavableQElement element = 
                createQueueElement(queueName,
                                   msgdat.getMessageId(),
                                   msgdat.getPriority(),
                                   msgdat.getMessageSize(),
                                   msgdat.getExpiration(),
                                   false, // this msg was sent after creation of recovery set, so it will not be redelivered
                                   true, 
                                   msgdat.getMessage());
            // The insertion keeps loadable sorted, so later lookups in this loop stay valid.
            loadable.add(-indx-1, element); //insert the message at the correct position
            if((debugFlags & 0x1000) != 0) {
              debug("loadQueuesFromRecoverySet: added msg from m_msgsSentBeforeStart (1); trk= " + msgdat.getMessageId());
            }
          }
          else
          {
            if((debugFlags & 0x1000) != 0) {
              debug("loadQueuesFromRecoverySet: skipping msg from m_msgsSentBeforeStart; trk= " + msgdat.getMessageId());
            }
          }
          
        }
        // Removed so the loop over leftover queues below does not restore these messages a second
        // time.
        m_msgsSentBeforeStart.remove(queueName);
      }
      else if((debugFlags & 0x1000) != 0) {
        debug("loadQueuesFromRecoverySet: no msgs in m_msgsSentBeforeStart for queue "+queueName);
      }

			Object obj[] = { queueName };
			BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_QUEUE"), obj),  3); 
      if(DEBUG) {
        debug("Restoring "+loadable.size()+" msgs to "+queueName);
      }
			// The queue receives its elements in tracking order.
			iaq.restore(loadable);

			loadable = null;
			// Drops the processed queue from the recovery set.
			queues.remove();
		}

      // messages left here belong to queues that were not in the recovery set;
      // they are restored to their queue, or processed as orphaned if no such queue exists
      Iterator it = m_msgsSentBeforeStart.keySet().iterator();
      // Messages held for queues that were not in the recovery set are restored on their own here,
      // or cancelled when the queue does not exist.
      while(it.hasNext()) {
        String qname = (String)it.next();
        IAgentQueue iaq = getAgentQueue(qname);
        Vector vec = (Vector)m_msgsSentBeforeStart.get(qname);
        if(iaq == null) {
          // The held entries are DbQMsgData records, which this overload casts to.
          processOrphanedQMsgs(qname, vec);
          continue;
        }
        ArrayList<SavableQElement> loadable = new ArrayList<SavableQElement>();
        Iterator msgit = vec.iterator();
        IDbQMsgData msgdat = null;
        while(msgit.hasNext()) {
          msgdat = (IDbQMsgData)msgit.next();
          // These messages were saved by handleMessageSentBeforeStart, so each element is marked
          // saved and keeps its in-memory message.
          SavableQElement element =       
            createQueueElement(qname,
                               msgdat.getMessageId(),
                               msgdat.getPriority(),
                               msgdat.getMessageSize(),
                               msgdat.getExpiration(),
                               false, // this msg was sent after creation of recovery set, so it will not be redelivered
                               true, // this message is known to be in the database
                               msgdat.getMessage());
          loadable.add(element);
          if((debugFlags & 0x1000) != 0)
            debug("loadQueuesFromRecoverySet: added msg from m_msgsSentBeforeStart (2); trk= " + msgdat.getMessageId());
        }
        Object obj[] = { qname };
        BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_QUEUE"), obj),  3); 
        if(DEBUG) {
          debug("Restoring "+loadable.size()+" msgs to "+qname);
        }
        iaq.restore(loadable);
        loadable = null;
      }
      // Every held message has been restored or cancelled, so the table is emptied.
      m_msgsSentBeforeStart.clear();
    }
    
    // Binary search by tracking id; returns the index if found, otherwise -(insertion point + 1)
    private int locateIndex(ArrayList sorted, long id)
    {
      // Binary search by tracking id over a list sorted ascending. Example: an empty list gives
      // high = -1, the loop is skipped and -1 is returned, meaning insert at index 0.
      int low = 0;
      int high = sorted.size() - 1;
      int mid = 0;
      
      SavableQElement sq = null;
      
      while(low <= high) {
        mid = (low + high) / 2;
        sq = (SavableQElement)sorted.get(mid);
        if(sq.m_tracking < id) {
          low = mid + 1;
        }
        else if(sq.m_tracking > id) {
          high = mid - 1;
        }
        else return mid;
      }
      // A miss returns -(insertion point + 1), which is always negative, so callers test for below
      // zero and rebuild the position with -indx-1.
      return -(low + 1);  // Insertion point...
    }
    
    
    /**
     * Restore the messages of the known queues from the DB message store.
     * Messages of queues that are not created in the broker are cancelled.
     */
    public void loadQueuesFromDB()
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG)
            debug("starting loadQueuesFromDB()");

        // Enumerates the queues the message store holds data for; each one is matched against the
        // connected queues by name.
        IDbDataEnum dbQueues = m_agentReg.getBrokerDatabase().getIPtpDBQ().getQueuesDbDataEnum();
        
        while (dbQueues.hasMoreElements())
        {
            IDbQueueData qData = (IDbQueueData) dbQueues.nextElement();
            String qName = qData.getQueueName();

            // The lock is held only for the lookup; continue leaves the synchronized block and
            // releases it.
            synchronized(m_queues_lock) {
                if (!m_queues.containsKey(qName)) {
                    //One of the queues in the database with messages is not created
                    //in the broker.
                    processOrphanedQMsgs(qName, qData);
                    continue;
                }
            }
            
            Object[] obj = {qName};
            BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("RESTORING_QUEUE"), obj), 3);
            // The elements carry no payload, only tracking, priority, size, expiration and the
            // redelivery flag read from the store.
            Vector elementList = getQMsgs(qName, qData);
            
            IAgentQueue iaq = getAgentQueue(qName);
            // The queue may be removed between the check above and this lookup, since the lock was
            // released; then a warning is logged and its messages are left as they are.
            if (iaq != null)
                iaq.restore(elementList);
            else
                BrokerComponent.getComponentContext().logMessage(MessageFormat.format(prAccessor.getString("WARNING_NOQUEUE"), obj), 2);
        }
    }
    
    private void processOrphanedQMsgs(String qName, IDbQueueData qData)
        throws EDatabaseException, InterruptedException
    {
        if (DEBUG)
            debug("starting processOrphanedQMsgs(), qName = " + qName);

        // Every message the store holds for the unknown queue is cancelled with delete set, so it
        // is removed from the store unless a tracker owns it.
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
        // Cancels the recovered messages of a queue that no longer exists, deleting them from the
        // store unless a tracker owns them.
        if (DEBUG)
            debug("starting processOrphanedQMsgs(), qName = " + rq.getQueueName());

        // The list may still hold entries; this runs before any of them are nulled in
        // loadQueuesFromRecoverySet.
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
        // Cancels messages stashed before start for a queue that no longer exists; each entry is
        // the DbQMsgData that handleMessageSentBeforeStart created.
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
        // Clearing m_started below also makes handlePutMgramInternal stop delivering new messages.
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
        // The dispatcher exists only after start(), so a shutdown before start() does nothing
        // here.
        if (m_dispatcher != null)
            m_dispatcher.shutdown();
    }

    private Vector getQMsgs(String qName,
                            IDbQueueData qData)
        throws EDatabaseException
    {
        // Builds bodyless, saved elements from the store for one queue; in-doubt messages and
        // those in prepared XA transactions are left out after their trackers are updated.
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
            
            // The in-doubt check runs first, so a message that is both in doubt and in a prepared
            // transaction only has the in-doubt handling applied.
            if ( !checkAndProcessInDoubt(mgTrk, qName))
            {
                if ( !checkAndProcessInTransaction(mgTrk, qName))
                {                  
                    // The store keeps the redelivery flag, so a message already delivered once
                    // starts with a re-enqueue count of 1.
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
        // Returns null when the client has not been connected to a queue or has been disconnected.
        IAgentQueue iaq = null;
        synchronized (m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        return iaq;
    }

    boolean openReceiver(long clientId, IAgentQueue iaq, String selector)
        throws ParseException, TokenMgrError, EUnauthorizedClient
    {
            
        // Debug logging only; a client that is not registered simply skips the message.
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
        
        // Opening is synchronized on the queue so concurrent opens on one queue are handled one at
        // a time; a null or empty selector opens without one.
        synchronized (iaq) {
            if(selector == null || selector.equals(""))
                ret = iaq.openReceiver(clientId);
            else
                ret = iaq.openReceiver(clientId, selector);
        }
        
        // A refusal from the queue is returned at once, before any counting, subscribing or
        // notification.
        if (ret == false)
            return ret;
        
        // Since there's been an openReceiver() done on it here, might as well
        // subscribe the client to the client's control subject.
        // Might as well fail the openReceiver() if we cannot subscribe.
        
        // While we are at it we can make sure the Label is initialized the way we want:

        Label lab = new Label();
        // The label for the subscriptions below: route limit 1, not persistent, not non-stop.
        lab.setRouteLimit(1);
        lab.setPersistent(false);
        lab.setNonStop(false);
        
        // We need to check the ack mode for proper accounting...
        IClientContext cc = null;
        
        try {
            cc = m_agentReg.getClient(clientId);
            
            boolean nondelayable = false;
            
            // Ack modes 0, 4, 5 and 6 each fall through into the empty default with nondelayable
            // set true; any other mode leaves it false. closeReceiver uses the same rule so the
            // count goes up and down in pairs.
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
            // A client that cannot be found makes the open fail, though the queue has already
            // accepted the receiver.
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
                // For a queue named orders the subject is "$Q.orders"; receivers of the dead
                // message queue get the "$Q.#" pattern instead.
                if (subject.equals("$Q.SonicMQ.deadMessage"))
                    subject = "$Q.#";
                evt = new SubscribeEvt(null, clientId, new Subject(subject), lab);
                m_agentReg.subscribe(evt);
            }
            catch (EUnauthorizedClient ucex) {
                // An authorization failure is passed to the caller; any other subscription failure
                // only makes the result false.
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
                // A null appid is treated as empty before the connect id is derived from it.
                if (appID == null)
                  appID = "";
                String connectID = SessionConfig.getConnectIDFromQueueReceiverAppid(appID);
                String clientID = ""; //this is a broker-specific field
                // The notification is best effort: any failure is swallowed, with a console line
                // in debug mode.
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

    void closeReceiver(long clientId)
    {
        // The receiver is closed while m_clientReg is held, and the client keeps its entry;
        // disconnectClient removes it.
        IAgentQueue iaq = null;
        synchronized (m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
            if (iaq == null)
                return;
            iaq.closeReceiver(clientId);
        }
        
        // Stops delivery and lowers the non-delayable receiver count by the same ack-mode rule
        // openReceiver used to raise it; any failure here is swallowed.
        try {
            IClientContext cc = m_agentReg.getClient(clientId);
            
            // Time to stop delivery at this point as well:
            cc.stopDelivery();

            boolean nondelayable = false;
            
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
        // The end-of-receive notification goes out even when the step above failed; its own
        // failures are swallowed too.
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
        
        // Registers the client with the queue before any receiver is opened; createQueueReceiver
        // relies on this order, and the entry stays even when the open that follows fails.
        synchronized (m_clientReg) {
            m_clientReg.put(clientId, iaq);
        }
    }

    final void clearGetRequests(long clientId)
    {
        // The lookup holds m_clientReg but the queue call happens after releasing it, so queue
        // work never runs under the registration lock.
        IAgentQueue iaq = null;
        synchronized (m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        if (iaq != null)
            iaq.clearLocalRequests(clientId);
    }

    final void startDelivery(long clientId)
    {
        // Same pattern as clearGetRequests: look up under the lock, act on the queue outside it.
        IAgentQueue iaq = null;
        synchronized(m_clientReg) {
            iaq = (IAgentQueue) m_clientReg.get(clientId);
        }
        
        if (iaq != null)
            iaq.startDelivery(clientId);
    }

    void disconnectClient(long clientId)
    {
        // Removes the registration and tells the queue's message group handler, if any, about the
        // departure; the receiver itself is not closed here.
        IAgentQueue iaq = null;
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
        // closeBrowse runs while m_clientBrowserReg is held; unregisterQueueBrowser takes the same
        // monitor again, which Java allows because monitors are reentrant.
        IAgentQueue iaq = null;
        synchronized (m_clientBrowserReg) {
            iaq = (IAgentQueue) m_clientBrowserReg.get(clientId);
            if (iaq == null) return;

            iaq.closeBrowse(clientId);
            unregisterQueueBrowser(clientId);
        }
    }

    /**
     * Adds the queue under its name, replacing any queue of the same name. When
     * Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE is 0, the message saver's async cache budget grows by
     * each savable queue's save threshold in bytes.
     */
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
            m_queues.put(iaq.getQueueName(), iaq);
        }
        
        if(iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE==0) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            // Example: a save threshold of 1536 KB adds 1536 * 1024 = 1,572,864 bytes to the
            // budget.
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes()*1024;
            // The budget grows only while the sum stays below Long.MAX_VALUE, so it cannot
            // overflow.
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
        // Removes the queue from the table and, under the same config condition as connectQueue,
        // shrinks the saver's budget by the queue's save threshold in bytes.
        IAgentQueue iaq = null;
        synchronized(m_queues_lock) {
            iaq = m_queues.remove(queueName);
        }
        
        // A name that was not connected gives null, which fails the instanceof test, so the budget
        // is untouched.
        if(iaq instanceof ISavableAgentQueue && Config.MAX_QMSG_SAVER_ASYNC_CACHE_SIZE==0) {
            long maxCacheSz = m_agentReg.getQueueMsgSaver().getMaxAsyncCacheSize();
            long svSz = ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes()*1024;
            // The budget shrinks only when it stays above zero. Example: 2,000,000 bytes less a
            // 1536 KB threshold leaves 427,136; if the threshold were larger than the budget, the
            // budget would stay unchanged.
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
            // An unknown name does nothing.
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
        // Message groups are off; the null group id and the three -1 values are passed on
        // unchanged and used only if debug flag 16384 forces message groups.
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
        // The routing queue and dead message queue names are refused silently, as is any name
        // already connected.
        if (qname.equals("SonicMQ.routingQueue"))
            return;
        if (qname.equals("SonicMQ.deadMessage"))
            return;
        Object obj = getAgentQueue(qname);
        if (obj != null)
            return;

        QueueFactory qf = QueueFactory.getQueueFactory();
        // Builds a type-0 queue, which is then cast to ISavableAgentQueue and, for message groups,
        // to AgentAdministrativelyCreatedQueue.
        IAgentQueue iaq = qf.createAgentQueue(0, qname, maxSize);
        iaq.setReadExclusiveMode(isReadExclusive);
        iaq.setGlobal(isGlobal);
        iaq.setClustered(isClustered);
                
        ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
        
        // Message groups are enabled when asked for or when debug flag 16384 is set.
        if (isMessageGroupEnabled || checkDebugFlags(16384)) { // a debug flag forces message-groups
            if (iaq.isClustered()) {
            }
            ((AgentAdministrativelyCreatedQueue) iaq).enableMessageGroup(groupID, groupIdleTimeoutInSeconds, groupMaxWaitTimeInSeconds, groupMinReceivers);
        }

        connectQueue(iaq);
        
        // Before startQueues has run, the new queue is left unstarted and unadvertised here; once
        // m_queuesStarted is true it is started at once and advertised if global.
        synchronized(m_queueStartMutex) {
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
        // Tells the route forwarder about a new global queue; with no router manager nothing is
        // advertised.
        RouterManager rm = m_agentReg.getRouterManager();
        if (rm != null) {
            RouteForwarder rf = rm.getRouteForwarder();
            rf.onNewGlobal(qname);
        }
    }
    
    private void unadvertiseGlobal(String qname)
    {
        // Withdraws the queue under this broker's routing node name; with no router manager
        // nothing happens.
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
        // The queue is taken out of the table first, so newMgram and resolveQueue stop finding it,
        // and then closed, emptied and dropped from flow control; an interruption while clearing
        // is ignored and removal continues.
        if (qname.equals("SonicMQ.routingQueue"))
            return;

        if (qname.equals("SonicMQ.deadMessage"))
            return;

        Object obj = getAgentQueue(qname);
        if (obj == null)
            return;

        IAgentQueue iaq = (IAgentQueue)obj;
        
        disconnectQueue(qname);
        iaq.close();
        try {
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
        // Passes no envelope, so nothing is attached for a reply.
        addTemporaryQueue(clientID, atq, isRecovery, null);
    }

    private void addTemporaryQueue(long clientID, AgentTemporaryQueue atq, boolean isRecovery, Envelope env)
        throws InterruptedException
    {
        if (DEBUG) {
            debug("AQP.addTemporaryQueue: clientID = " + clientID);
            debug("AQP.addTemporaryQueue: tempQueue = " + atq);
        }
        Vector tqVec = null;
        // The client's Vector is read under m_tempQueues and created and stored under a second
        // lock on it when absent.
        synchronized (m_tempQueues) {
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
        // Vector.addElement is itself synchronized, so the Vector is updated without holding
        // m_tempQueues.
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

    public void removeTemporaryQueue( long clientID, String qname )
        throws InterruptedException
    {
        if ( DEBUG )
            debug( "AQP.removeTemporaryQueue: clientID = " + clientID +
                   ", qname = " + qname );

        // An unknown name does nothing; the queue found by name is then removed only if the client
        // owns it.
        AgentTemporaryQueue atq = (AgentTemporaryQueue)getAgentQueue( qname );
        if ( atq != null )
            removeTemporaryQueue( clientID, atq );
    }

    public void removeTemporaryQueue( long clientID, AgentTemporaryQueue atq )
        throws InterruptedException
    {
        // Passes no envelope, so the deletion event logged under XONCE_RECOVERY carries none.
        removeTemporaryQueue( clientID, atq, null );
    }

    private void removeTemporaryQueue( long clientID, AgentTemporaryQueue atq,
                                       Envelope env )
    {
        if ( DEBUG )
        {
            debug( "AQP.removeTemporaryQueue: clientID = " + clientID );
            debug( "AQP.removeTemporaryQueue: tempQueue = " + atq );
        }

        TempQueueDeletionEvt evt = null;
        // With XONCE_RECOVERY the deletion event is logged and flushed before anything is removed,
        // whether or not the client turns out to own the queue.
        boolean xonceRecovery = Config.XONCE_RECOVERY;
        if ( xonceRecovery )
        {
            evt = new TempQueueDeletionEvt( clientID, atq.getQueueName(), env );
            m_logMgr.addEvent( evt, true );    
        }

        Vector tqVec = null;
        synchronized(m_tempQueues)
        {
            if(m_tempQueues.isEmpty())
                return;
            tqVec = (Vector)m_tempQueues.get( clientID );
        }

        if ( DEBUG )
            debug( "AQP.removeTemporaryQueue: tqVec = " + tqVec );

        if ( tqVec == null )
            return;

        // The queue is looked for by identity in this client's own list and removed only when
        // found there.
        if(!tqVec.isEmpty())
        {
            AgentTemporaryQueue tq = null;
            Enumeration enu = tqVec.elements();
            while( enu.hasMoreElements() )
            {
                tq = (AgentTemporaryQueue)enu.nextElement();
                if(tq == atq)
                {
                    removeTemporaryQueue( clientID, tqVec, tq );
                    // The loop stops at once because the removal just changed the Vector it was
                    // enumerating.
                    break;
                }
            }
        }

        if ( DEBUG )
            debug( "AQP.removeTemporaryQueue: tqVec again = " + tqVec );
    }

    public void removeTemporaryQueues( long clientID )
        throws InterruptedException
    {
        // Removes every temporary queue of one client, logs one deletion event with a null queue
        // name first when XONCE_RECOVERY is on, and waits in the finally block for that event to
        // be flushed, even when removal throws.
        if ( m_tempQueues == null )
            return;

        Vector tqVec = null;
        synchronized(m_tempQueues)
        {
            if( m_tempQueues.isEmpty() )
                return;
            tqVec = (Vector)m_tempQueues.get( clientID );
        }
        if ( tqVec == null )
            return;

        IAgentQueue iaq = null;
        boolean xonceRecoverable = Config.XONCE_RECOVERY;
        TempQueueDeletionEvt evt = null;
        if ( xonceRecoverable )
        {
            evt = new TempQueueDeletionEvt( clientID, null, null );
            m_logMgr.addEvent( evt, true );
        }

        try
        {
            if ( DEBUG )
                debug( "AQP.removeTemporaryQueues: clientID = " + clientID );

            if ( !tqVec.isEmpty() )
            {
                synchronized( tqVec )
                {
                    iaq = null;
                    // Each removal below deletes from tqVec, so the loop walks a clone to avoid
                    // changing the Vector it iterates.
                    Vector v = (Vector)tqVec.clone();
                    Iterator iter = v.iterator();
                    while ( iter.hasNext() )
                    {
                        iaq = (IAgentQueue)iter.next();
                        removeTemporaryQueue( clientID, tqVec, iaq );
                    }

                    // Clears anything left, so the empty check below succeeds and the client entry
                    // is dropped.
                    tqVec.removeAllElements();
                }
            }

            if ( tqVec.isEmpty() )
            {
                synchronized( m_tempQueues )
                {
                    m_tempQueues.remove( clientID );
                }
                if ( DEBUG )
                    debug("AQP.removeTemporaryQueues remove empty vector, " +
                          "clientID = " + clientID + " size of m_tempQueues: " +
                          m_tempQueues.size());
                
            }
            tqVec = null;
        }
        finally
        {
            // The wait happens even when removal fails, so the caller returns only once the
            // deletion event is on the log.
            if ( xonceRecoverable )
                m_logMgr.waitForFlush( evt );
        }
    }

    private void removeTemporaryQueue( long clientID, Vector tqVec,
                                       IAgentQueue   tq )
    {
        // Removes one temporary queue. Under the client's Vector lock it is taken out of the
        // table, emptied, closed, dropped from flow control, removed from the Vector and reported
        // to the delete listener; outside the lock a global queue's advertising is withdrawn.
        String queueName = tq.getQueueName();
        if ( DEBUG )
            debug( "removeTemporaryQueue: deleting " + queueName );

        synchronized(tqVec)
        {
            if ( DEBUG )
                debug( "removeTemporaryQueue: disconnecting queue " +
                       queueName );

            disconnectQueue( tq );

            if ( DEBUG )
                debug( "removeTemporaryQueue: disconnected queue " +
                       queueName );

            try
            {
                // An interruption while clearing is ignored and the remaining steps still run.
                tq.clear();
                if ( DEBUG )
                    debug( "removeTemporaryQueue: cleared queue " +
                           queueName );
            }
            catch ( InterruptedException ex )
            {
                // an interruption is ignored; removal goes on
            }

            tq.close();
            if ( DEBUG )
                debug( "removeTemporaryQueue: closed queue " +
                       queueName );

            m_agentReg.getFlowControlManager().onQueueDelete( tq.getQueueAddress() );
            if ( DEBUG )
                debug( "removeTemporaryQueue: from fcm, removed queue " +
                       queueName );

            tqVec.removeElement( tq );
    
            if ( m_tempQDeleteListener != null )
            {
                // The listener sees the queue only after it has left both the table and the
                // client's Vector.
                m_tempQDeleteListener.queueDeleted( tq.getQueueName() );
            }

            if ( DEBUG )
                debug( "removeTemporaryQueue: removed from tqVec, queue " +
                       queueName );
        }
   
        if ( DEBUG )
            debug( "removeTemporaryQueue: remove any advertising of queue " +
                   queueName );

        //
        // remove any advertising of the queue
        //
        if (tq.isGlobal())
        {
       	    // Withdrawing happens after the Vector lock is released, under this broker's routing
       	    // node name; with no router manager nothing is withdrawn.
       	    RouterManager rm = m_agentReg.getRouterManager();
       		if( rm != null )
       		{
	        	RouteForwarder rf = rm.getRouteForwarder();
                rf.onRemoveGlobal(Config.ROUTING_NODE_NAME,queueName);
       		}

            if ( DEBUG )
                debug( "removeTemporaryQueue: removed from rf, queue " +
                       queueName );    
        }

    }

    public void writeSyncTempQueues()
        throws ECannotFlushEvents
    {
        // Logs a snapshot of every client's temporary queues when XONCE_RECOVERY is on. The table
        // is cloned under m_tempQueues so the event is built without holding that lock; each
        // client's Vector is locked while its queues are read. An empty table gives no event.
        boolean recover = Config.XONCE_RECOVERY;
        if ( recover )
        {
            /**
             * The m_tempQueues lock is held only long enough to clone
             * the table; the event is built from the clone.
             */
            
            LongHashTable tempQueues = null;
            if ( m_tempQueues != null )
            {
                synchronized(m_tempQueues)
                {
                    if(!m_tempQueues.isEmpty())
                        tempQueues = (LongHashTable)m_tempQueues.clone();
                }
            }
            SyncTempQueueEvt evt = null;
            if ( tempQueues != null )
            {
                evt = new SyncTempQueueEvt();
                Enumeration keyEnum = tempQueues.keys();
                while ( keyEnum.hasMoreElements() )
                {
                    Long cid = (Long) keyEnum.nextElement();
                    Vector tqVec = (Vector)tempQueues.get( cid.longValue() );
                    synchronized( tqVec )
                    {
                        Enumeration  tqEnum = tqVec.elements();
                        while ( tqEnum.hasMoreElements() )
                        {
                            IAgentQueue q = (IAgentQueue)tqEnum.nextElement();
                            evt.addTempQueue( cid,
                                              q.getQueueName(),
                                              q.getQueueType(),
                                              q.isGlobal(),
                                              q.getMaxQueueSizeInKiloBytes() );
                        }
                    }
                }
            }
            // tryAddEvent with flush false; the event is not waited on.
            if ( evt != null )
                m_logMgr.tryAddEvent( evt, false );
        }
    }

    /**
     * Restores the unacknowledged messages of a client onto their
     * original queues.
     */
    void restore( long cid, IndexedList unacked )
    {
        if ( DEBUG )
            debug( "restore: starting; cid= " + cid + ", unacked msg count = " + unacked.count() );
        // Puts a client's unacknowledged messages back. Broker-to-broker clients send persistent
        // ones to the in-doubt list and re-save them to their original queue while nonpersistent
        // ones are deleted; other clients restore into their registered queue, or for an XOnce
        // client without one, into the queue named by the first message's tracker.
        IAgentQueue iaq = getQueueFromClientId( cid );
        IClientContext cc = null;
        try
        {
            cc = m_agentReg.getClient( cid );
        }
        catch ( EClientNotRegistered e )
        {
        }

        // If broker-to-broker, use the routing queue.
        if ( cc != null && ( (InterbrokerHook.isSet() && cc.isInterbroker()) || cc.isRemoteBroker() ) )
        {
            if ( DEBUG )
                debug( "restore: starting; cid= " + cid );
            // The routing queue only has to exist here; the messages themselves are saved to their
            // own local queue names below.
            iaq = getRoutingQueue();
            if (iaq == null)
                return;
                
            if ( DEBUG )
               debug( "restore: starting; cid= " + cid + " queue= " + iaq.getQueueName() );


            if ( (debugFlags & 0x100) != 0 )
                debug( "restore: adding messages to in-doubt list for " +
                   cc );

            // For broker-to-broker, add all persistent unACKed messages to the
            // in-doubt list. Delete non-persistent messages.
            int count = 0;
            // totCount counts all unacknowledged messages and count the persistent ones, so the
            // debug lines below report totCount minus count as dropped.
            int totCount = 0;
            Enumeration enu = unacked.elements();
            while ( enu.hasMoreElements() )
            {
                totCount++;
                IMgram m = (IMgram)enu.nextElement(); 
                long tracking = m.getGuarenteedTrackingNum();
                String queueName = m.getBrokerHandle().getLocalQueueName();
                if ( m.isJMSPersistent() )
                {
                    count++;
                    // Interbroker clients record the in-doubt message through InterbrokerHook,
                    // remote brokers through the router manager.
                    if (InterbrokerHook.isSet() && cc.isInterbroker())
                        InterbrokerHook.setMsgInDoubt ( cid, tracking );
                    else
                    {
                         m_agentReg.getRouterManager().setMsgInDoubt( cid, tracking );                         
                    }
                    
                    if ( DEBUG )
                       debug( "AQP.restore cid: " + cid + " restoring message to original queue: " + 
                              queueName + " totCount: " + totCount );
                    
                    // The message is saved again under the local queue name its broker handle
                    // carries.
                    m_agentReg.getQueueMsgSaver().saveMsg(queueName,m);
                }
                else
                {
                    //
                    // the message is not persistent, delete it
                    //
                    m_agentReg.getQueueMsgSaver().deleteMsg(queueName, tracking, false);
                }
            }
            if ( DEBUG )
            {
                debug( "restore: added " + count + " persistent messages to in-doubt list for " + cc );
                debug( "restore: dropped " + (totCount - count) + " nonpersistent messages on disconnect for " + cc );
            }

            return;   
        }

        // if no queue was found for an XOnce client, use the queue
        // named by the tracker of the first unacked message.
        if ( cc != null && cc.isXOnce() && iaq == null )
        {
            IMgram m = null;
            ListNode head = unacked.head();
            if ( head != null )
                m = (IMgram)unacked.head().obj;
            
            if ( m != null )
            {
                long tracking = m.getGuarenteedTrackingNum();
                AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker( tracking );
                if ( tracker != null )
                {
                    String qName = tracker.getLocalQueueName();
                    if ( qName != null )
                        iaq = getAgentQueue( qName );
                }
            }
        }
        if ( DEBUG )
        {
            debug( "restore: IAgentQueue iaq = " + iaq );
        }
        // No queue was found by either route, so the messages are not restored anywhere.
        if ( iaq == null )
            return;

        if ( DEBUG )
        {
            debug( "restore: starting; cid= " + cid + " queue= " +
                   iaq.getQueueName() );
        }

        if ( (debugFlags & 0x100) != 0 )
        {
            String uid = null, appid = null;
            try
            {
                uid = m_agentReg.getClient( cid ).getUid();
                appid = m_agentReg.getClient( cid ).getAppid();
                debug( "Restoring queue messages from (" + uid + "," + appid + ")" );
            }
            catch ( EClientNotRegistered e )
            {
            }
        }
        if ( (debugFlags & 0x100) != 0 )
        {
            debug( "Restoring to queue " + iaq.getQueueName() );
        }

        /**
         * This is a client that is not remote broker or interbroker.
         */
        
        iaq.restore( unacked, false, true );
    }
   

    IAgentQueue resolveQueue( IMgram m )
    {
        // Resolves the queue for a message from its subject, its routing node and whether it is
        // pub/sub.
        return resolveQueue( m.getSubject(), 
                             m.getRoutingHandle().getRouting(),
                             m.isPubSub() );
    }
    private IAgentQueue resolveQueue( ISubject   subject,
                                      String     node,
                                      boolean    isPubSub )
    {
        // For point-to-point the subject is cut after its first dot: "$Q.orders" looks up
        // "orders", and a subject with no dot is looked up whole because indexOf gives -1. Pub/sub
        // messages leave iaq null.
        IAgentQueue iaq = null;
        if ( !isPubSub )
        {
            String fullSubjectName = subject.getSubjectString();
            if ( DEBUG )
                debug( "resolveQueue: full subject name = " +
                       fullSubjectName );
            if ( fullSubjectName != null )
                fullSubjectName =
                    fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
            synchronized( m_queues_lock )
            {
                iaq = m_queues.get( fullSubjectName );
            }
        }
            
        // route queue
        if ( DEBUG )
            debug( "resolveQueue: mgram subject = " + 
                   subject.getJMSName() );
    
        boolean routeFlag = false;
        if ( node != null )
            routeFlag = true;

        // Without a routing node the result is the local queue, or null when there is none.
        if ( ! routeFlag )
        {
            if ( iaq != null )
            {
                return iaq;
            }
            
            return null;
        }
    
        // remote destination queue
        if ( iaq != null && 
             iaq.isGlobal() &&
             ( node.equals( Config.ROUTING_NODE_NAME ) || 
               node.equals( "" ) ) )
        {
            return iaq;
        }
        else
        {
            return m_routingQ;
        }
    }
    
    /**
     * This method is called to reserve queue space for all
     * recipients of the published message. Space for unblocked
     * routes is force-reserved on the routing queue after the
     * other reservations have succeeded.
     */
    
    boolean reserveQSpace( IMgram          mgram, // for size
                           IClientContext  publisher,
                           FastVector      ptpRecipients )
    {
        // Splits recipients into three groups while holding the routing queue's dequeue lock:
        // local queues reserve at once and stop at the first failure, routing-queue recipients
        // with an unblocked remote broker are only counted, and blocked ones are collected. After
        // the lock, unblocked ones are force-reserved on success, or the local reservations are
        // released on failure.
        boolean failure = false;
        int numRecipients = ptpRecipients.m_count;
        IAgentQueue [] localQueues = new IAgentQueue[numRecipients];
        boolean forUnblockedRemoteDestination = false;
        IRemoteBroker irb = null;
        RecipientWrap rw = null;
        String nodeName = null;
        IClientContext cc = null;
        int numProcessed = 0;
        int numBlocked = 0;
        int numUnblocked = 0;
        // Records which recipients hold a local reservation, so a failure releases exactly those.
        boolean [] reservedSpace = new boolean[numRecipients];
        Vector blockedIRBs = null;
        
        mgram.setEnqueuedSize(mgram.getEnqueuedSize());
        
        // the routing queue's dequeue lock is held while the reservations are made
        synchronized( m_routingQ.getDequeueLock() )
        {
            // Step 1: Compute the three types of recipients.
            for ( int ii = 0 ; ii < numRecipients; ii++ )
            {
                rw = (RecipientWrap)ptpRecipients.m_data[ii];
                cc = rw.getClient();
                IAgentQueue iaq = cc.getLocalQueue();
                nodeName = cc.getTargetNodeName();
                localQueues[ii] = iaq;
                forUnblockedRemoteDestination = false;

                // If remote
                if ( iaq == m_routingQ )
                {
                    // Picks a remote broker by node name only; the match vector is passed as null.
                    irb = m_rbHelper.selectRemoteBroker( nodeName,
                                                         null, 
                                                         mgram );
                    if ( irb != null &&
                         m_rbHelper.checkOkToSend( irb ))
                    {
                        // the route is not blocked
                        forUnblockedRemoteDestination = true;   
                    }
                }              
                
                reservedSpace[ii] = false;

                if (forUnblockedRemoteDestination)
                {
                    // space on the routing queue is force-reserved
                    // for each unblocked route afterwards
                    numUnblocked++;
                }
                else if ( iaq == m_routingQ )
                {
                    // collect the blocked remote brokers
                    numBlocked++;
                    if ( irb != null )
                    {
                        if ( blockedIRBs == null )
                        {
                            blockedIRBs = new Vector();
                        }
                        blockedIRBs.addElement( irb );
                    }
                }
                else // local client, not remote!! must reserve
                {
                    // Runs with the routing queue's dequeue lock held; the inner call also takes
                    // the local queue's own dequeue lock.
                    if ( reserveQSpace( mgram, 
                                        publisher,
                                        publisher != null ? publisher.getFlowController() : null, 
                                        iaq, 
                                        null ) == false )
                    {
                        failure = true;
                        // The failing recipient made no reservation, so numProcessed stops at its
                        // index. Example: local A reserves, a blocked route is counted, local B
                        // fails at index 2; the undo loop visits indexes 0 and 1 and releases only
                        // A.
                        numProcessed = ii;
                        break;
                    }
                    reservedSpace[ii] = true;
                }
            }

            // Step 2: if nothing failed, reserve space on the routing
            // queue for all blocked remote recipients.
            if ( !failure && numBlocked > 0 )
            {
                // One reservation covers all blocked recipients at once: numBlocked copies of the
                // message, with the pending queue names of the blocked brokers passed along for
                // the flow controller.
                String [] blockedRoutes = null;
                if ( blockedIRBs != null )
                {
                    blockedRoutes = new String[blockedIRBs.size()];
                    for ( int ii=0; ii<blockedIRBs.size(); ii++)
                    {
                        blockedRoutes[ii] = ((IRemoteBroker)blockedIRBs.elementAt(ii)).getPendingQueueName();
                    }
                }
                if ( reserveQSpace( mgram, 
                                    publisher,
                                    publisher != null ? publisher.getFlowController() : null, 
                                    m_routingQ, 
                                    null,
                                    numBlocked,
                                    blockedRoutes ) == false )
                {
                    failure = true;
                    // Every recipient was visited, so the undo loop checks them all; only local
                    // ones hold reservations.
                    numProcessed = numRecipients;
                }
            }
        }

        // Step 3: commit the unblocked reservations, or undo the local
        // reservations on failure
        if ( !failure )
        {
            // Unblocked routes take space without flow control, once per route, and only after
            // every other reservation succeeded.
            for ( int ii=0; ii< numUnblocked; ii++ )
            {
                m_routingQ.forceReserve( mgram );
            }
        }
        else
        {
            for ( int ii=0; ii<numProcessed; ii++)
            {
                if ( reservedSpace[ii] )
                    localQueues[ii].unreserve( mgram.getEnqueuedSize() );                    
            }
                
        }

        // True only when every local and blocked reservation succeeded.
        return !failure;

    }

    public void newMgram ( IMgram mgram, IClientContext publisher ) 
        throws InterruptedException
    {
        // Space is reserved only for messages without a transaction, and the message is handled
        // fully rather than only delivered.
        newMgram( mgram, publisher, publisher != null ?
                  publisher.getFlowController() : null, !mgram.hasTxn(), false );    
    }
        
    public void newMgram ( IMgram mgram, IClientContext publisher, 
                           IFlowController flowController )
        throws InterruptedException
    {
        // Always reserves space, using the flow controller given.
        newMgram( mgram, publisher, flowController, true, false );
    }
    
    void newMgram ( IMgram mgram, IClientContext publisher, 
                    boolean reserveSpace,
                    boolean deliverOnly )
        throws InterruptedException
    {
        newMgram( mgram, publisher, 
                  publisher != null ? publisher.getFlowController() : null, 
                  reserveSpace, deliverOnly );
    }

    private final void newMgram ( IMgram mgram, IClientContext publisher, 
                  IFlowController flowController,
                  boolean reserveSpace,
                  boolean deliverOnly )
         throws InterruptedException
    {
        // dest
        IAgentQueue iaq = null;
        // Delivers one message. A GET request goes to handleGetMgram. Without a routing node the
        // message goes to its local queue, or the publisher gets error ack -15. A global local
        // queue serves its own node; everything else is checked as a global temporary destination
        // when needed and then routed through the routing queue.
        if ( !mgram.isPubSub() )
        {
            String fullSubjectName = mgram.getSubject().getSubjectString();
            if ( DEBUG )
                debug( "newMgram: full subject name = " +
                       fullSubjectName );
            // Same cut as resolveQueue: "$Q.orders" looks up "orders".
            if ( fullSubjectName != null )
                fullSubjectName =
                    fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
            synchronized( m_queues_lock )
            {
                iaq = m_queues.get( fullSubjectName );
            }
        }

        if ( DEBUG )
            debug( "newMgram: mgram subject = " + 
                   mgram.getSubject().getJMSName() );
            
        // get queue
        if ( mgram.getType() == 13 )
        {
            handleGetMgram( mgram, publisher, iaq );
            return;
        }
    
        // route queue
        boolean routeFlag = false;
        String node = mgram.getRoutingHandle().getRouting();
        if ( node != null )
            routeFlag = true;


        if ( ! routeFlag )
        {
            if ( iaq != null )
            {
                handlePutMgram( mgram, publisher, flowController, iaq, reserveSpace, false, deliverOnly );
            }
            else
            {
                // The message is not put anywhere; the publisher, when known, gets error ack -15.
                if ( publisher != null )
                    publisher.sendErrorAck( mgram, (short) -15, false );

                if ( DEBUG )
                    debug( "Destination queue not found, mgram put on dead message queue:" );
            }
        }
        
        // remote destination queue
        else if ( iaq != null && 
             iaq.isGlobal() &&
             ( node.equals( Config.ROUTING_NODE_NAME ) || 
               node.equals( "" ) ) )
        {
            handlePutMgram( mgram, publisher, flowController, iaq, reserveSpace, false, deliverOnly );
        }       
        else
        {
            // validate the request for the global temporary destination
            if ( node.equals( Config.ROUTING_NODE_NAME ) &&
                 isForGlobalTemporaryDestination(mgram) )
            {
            	boolean valid = validateGlobalTemporaryDestination(node, mgram, publisher);
            	if ( valid == false )
            		return;
            }

            // this is for a remote destination

            handlePutMgram( mgram, publisher, flowController, m_routingQ, reserveSpace, true, deliverOnly );
        }

    }
    
    private boolean isForGlobalTemporaryDestination(IMgram mgram)
    {
    	// True for a routed message whose subject is a temporary queue.
    	String node = mgram.getRoutingHandle().getRouting();
    	if ( node != null &&
    		 mgram.getSubject().isQueue() &&
    		 mgram.getSubject().isTemporary() )
    		return true;
    	else
    		return false;
    }
    
    private boolean validateGlobalTemporaryDestination(String node, IMgram mgram, IClientContext publisher)
    {
    	boolean valid = true;
        // Checks that the route forwarder knows a global destination for the node and the
        // subject's match vector; an empty node means this broker's node.
        RouterManager rm = AgentRegistrar.getAgentRegistrar().getRouterManager();
		RouteForwarder rf = rm.getRouteForwarder();
		
		int[] dest = null;
		if( !mgram.isPubSub() )
		{
        	ISubject subject = mgram.getSubject();
			dest = subject.getMatchVector();
		}
		
		if(node.equals(""))
			node = Config.ROUTING_NODE_NAME;
		
		boolean routeDefined = rf.lookupGlobalDestination(node, dest);
		if ( !routeDefined )
		{
			valid = false;
	        if( publisher != null )
	        {
		        // When no route is defined, ordinary clients get error ack -15 with false; remote
		        // brokers, and interbroker clients when InterbrokerHook is set, get it with true.
		        // An interbroker client without the hook gets none.
		        boolean isRemoteBroker = publisher.isRemoteBroker();
		  		boolean isInterbroker = publisher.isInterbroker();
		        if( (isRemoteBroker == false) && (isInterbroker == false) )
		        	publisher.sendErrorAck(mgram, (short) -15, false); 
		        
		        if ( (InterbrokerHook.isSet() && publisher.isInterbroker()) || publisher.isRemoteBroker() )
		            publisher.sendErrorAck( mgram, (short) -15, true );	        
	        }
		}
		return valid;
    }
    
    private void recoveredMgram(IMgram mgram) 
        throws InterruptedException
    {
        // Puts a recovered message back on its queue: space is force-reserved, then the message is
        // delivered with no publisher, no further reservation, and without being logged again. A
        // missing queue does nothing.
        String fullSubjectName = mgram.getSubject().getSubjectString();
        String subject =
                   fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
        IAgentQueue iaq = null;
        synchronized( m_queues_lock )
        {
            iaq = m_queues.get( subject );
        }
        
        if ( iaq != null )
        {
            iaq.forceReserve( mgram );
            mgram.setEnqueuedSize(mgram.getEnqueuedSize());
            handlePutMgram( mgram, null, null, iaq, false, false, true );
        }    	
    }
    
    public void recoveredTemporaryMgram(IMgram mgram) 
        throws InterruptedException
    {
        // A recovered temporary-queue message whose queue no longer exists is cancelled without
        // deleting it from the store.
        String fullSubjectName = mgram.getSubject().getSubjectString();
        String subject =
                   fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
        IAgentQueue iaq = null;
        synchronized( m_queues_lock )
        {
            iaq = m_queues.get( subject );
        }
        
        if ( iaq != null )
        {
            recoveredMgram( mgram );
        }
        else
        {
        	cancelMsg( mgram.getGuarenteedTrackingNum(), subject, false );
        }    	
    }

    
    public void cancelMsg( long   msgId, String queueName, boolean delete ) 
        throws InterruptedException
    {
        // The in-doubt entry is cleared first. When a tracker exists it is cancelled and the saver
        // is not called; otherwise the saver deletes the message only when delete is true.
        if ( m_qMsgStateMgr.isMsgInDoubt( msgId ))
        {
    	    m_qMsgStateMgr.removeInDoubtMsg( msgId );
        }

		AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker( msgId );
    	if( tracker != null )
    	{
    	    tracker.canceled(false);
    	}
    	else
    	{
    		if ( delete )
    		{
    			m_agentReg.getQueueMsgSaver().deleteMsg( queueName, msgId, false );
    		}
    	}
    }  // for each Q ( a String), a vector of messages sent before the start

    
	/**
	 * 
	 * @param m
	 * @param publisher
	 * @param iaq
	 */
	private void handleGetMgram(IMgram m, IClientContext publisher, IAgentQueue iaq )
	{
		// A GET for an unknown queue sends error ack -15 to the publisher and is dropped.
		if (iaq == null)
		{
            if (publisher != null)
			    publisher.sendErrorAck(m, (short)-15, false);
			if (DEBUG)
			{
				debug("Destination queue not found, dropping mgram:");
				m.dump();
			}
			return; 
		}
		
        int count = 1;
		try 
		{
		    // The body starts with a 2-byte get type at offset 0 followed by a 4-byte count at
		    // offset 2. Any exception while reading it or calling get is logged at level 2 and the
		    // request is dropped.
		    byte[] body = m.getRawBody();
	    	short getType = ArrayUtil.readShort(body, 0);
            count = ArrayUtil.readInt(body, 2);
			// Interbroker and remote broker publishers pass true as the last argument.
			iaq.get(publisher.getId(), getType, count, (publisher.isInterbroker() || publisher.isRemoteBroker()));
		} 
		catch(Exception e) 	
		{
		    if (DEBUG)
		        debug("Error reading count from GET message");
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
		}
	}

    

    
    /**
     * Have the flow controller try and reserve space on the target destination
     * queue.  If flow controller can't reserve space and the incoming message
     * is a reject-able, send a transient nack.
     * @param m message to be enqueued to destination
     * @param publisher client who published to destination
     * @param flowController flow controller to reserve space
     * @param iaq the destination
     * @return true if space is reserved, or false otherwise
     */
    private boolean reserveQSpace(IMgram m, IClientContext publisher, IFlowController flowController, IAgentQueue iaq, IMgram nackMgram)
    {
       // One reservation of the message's size, with no blocked routes.
       return reserveQSpace(m, publisher, flowController, iaq, nackMgram, 1, null);
    }

    /**
     * Have the flow controller try and reserve space on the target destination
     * queue. If flow controller can't reserve space, block the sender.
     * @param m message to be enqueued to destination
     * @param publisher client who published to destination
     * @param flowController flow controller to reserve space
     * @param iaq the destination
     * @return true if space is reserved, or false otherwise
     */
    private boolean reserveQSpace(IMgram m, IClientContext publisher, IFlowController flowController, IAgentQueue iaq, IMgram nackMgram, int numReserves, String[] blockedRoutes)
    {
    	// Reserves numReserves copies of the message on the queue. Transactional, non-guaranteed
    	// pub/sub, discardable and batched publishes are force-reserved and may overflow; other
    	// messages go through flow control. Example: 3 blocked routes and a 2,000-byte message
    	// give a total of 6,000 bytes.
    	boolean forceReserve = false;
        m.setEnqueuedSize(m.getEnqueuedSize());
        int totalSize = numReserves * m.getEnqueuedSize();
        if (nackMgram == null) nackMgram = m;
        if (flowController == null && publisher != null)
        	flowController = publisher.getFlowController();
        // The first matching condition decides: transactional publish, then non-guaranteed
        // pub/sub, then discardable, then batched publish; anything else goes through flow
        // control.
        if (m.getBrokerHandle().isTransactionalPublish())
        {
        	forceReserve = true;
        }
        else if (m.isPubSub() && !m.isGuarenteed())
        {
        	forceReserve = true;
        }
        else if (m.isDiscardable())
        {
        	forceReserve = true;
        }
        else if (m.getBrokerHandle().isBatchedPublish())
        {
        	forceReserve = true;
        } 
        else
        {
        	forceReserve = false;
        }
        
        if (!forceReserve)
        {
            // Check if entire message can fit in the queue without blocking
            // against the flow controller (if we do, we could wind up blocking
            // against our own reservation).  If the message can't even fit
            // assuming there were no other pending messages on the queue, just
            // nack now.
            long maxSz = iaq.getMaxQueueSizeInBytes();
            // A message that could not fit even in an empty queue is rejected at once instead of
            // waiting on flow control. Example: a 12,000-byte total against a 10,240-byte maximum
            // is rejected.
            if (totalSize > maxSz)
            {
                if (DEBUG)    debug("Message " + m.getGuarenteedTrackingNum() + " larger than queue, rejecting");
                // Only guaranteed or rejectable messages get error ack -16; broker publishers get
                // it with true, others with false.
                if (publisher != null && (nackMgram.isGuarenteed() || nackMgram.isRejectable()))
                {
                    if ( (InterbrokerHook.isSet() && publisher.isInterbroker()) || publisher.isRemoteBroker() )                	
                        publisher.sendErrorAck(nackMgram, (short)-16, true);
                    else
                        publisher.sendErrorAck(nackMgram, (short)-16, false);
                }
                return false;
            }
            synchronized (iaq.getDequeueLock())
            {   
                if (DEBUG)    debug("Checking flow control for " + m.getGuarenteedTrackingNum() + " on " + iaq);
                boolean reserveFailed = false;
                // A false answer from checkGlobalBlocked counts as a failure before the queue
                // reservation is even tried.
                if (flowController != null &&
                    !flowController.checkGlobalBlocked(iaq.getQueueAddress(), nackMgram))
                    reserveFailed = true;
                if (!reserveFailed && !iaq.reserve(totalSize))
                    reserveFailed = true;
                if (reserveFailed)
                {
                	// The flow controller nacks the message for the whole size; without one the
                	// failure is silent.
                	if (flowController != null)
                		flowController.nack(nackMgram, totalSize, iaq, blockedRoutes);
                	return false;
                }
            }
        }
        else
        {
        	//need to reserve or exceed max capacity if dest globally blocked. 
        	synchronized (iaq.getDequeueLock())
        	{
        		if (DEBUG)    debug("Checking space for transactional publish " + m.getGuarenteedTrackingNum() + " on " + iaq);
        		boolean blocked= 
        		AgentRegistrar.getAgentRegistrar().getFlowControlManager().isDestinationGloballyBlocked(iaq.getQueueAddress());
        		boolean overflow = false;
        		// Force reservation always succeeds; a true return records overflow, which
        		// together with a globally blocked destination makes the sender block.
        		for (int ii=0; ii< numReserves; ii++) 
        		{
        			if (iaq.forceReserve(m)) overflow=true;
        		}
    			if (overflow || blocked)
    			{
    				if (DEBUG)    debug("ForceReserved space (w. overflow) for tx publish " + m.getGuarenteedTrackingNum());
    				// The message is accepted either way; blocking only holds back the sender, and
    				// without a flow controller nothing is held back.
    				if (flowController != null )
    					flowController.block(m, totalSize, iaq, blockedRoutes);
    				else
    				if (DEBUG)    debug("Sender not found, message accepted");
    			}
    			else
    			{
    				if (DEBUG)    debug("ForceReserved space (w/o overflow) for tx publish " + m.getGuarenteedTrackingNum());
    			}
        	}
        }
        m.setEnqueuedSize(m.getEnqueuedSize());
        // Reaching here means the space is held, whether by normal or forced reservation.
        return true;
    }


    /**
     * In order to avoid writing to a destination whose entry in 
     * the module list table is in the process of being updated, we acquire the 
     * lock on the queue corresponding to the module. 
     * @param m
     * @param publisher
     * @param flowController
     * @param iaq
     * @param forRemoteDestination
     * @param nackMgram
     * @return
     */
    private boolean checkUnblockedAndReserveSync(
    			IMgram m, 
    			IClientContext publisher,
    			IFlowController flowController,
    			IAgentQueue iaq,
    			boolean forRemoteDestination,
    			IMgram nackMgram
    )
    {
    	// Routing queue reservations run under its dequeue lock; other queues take their own
    	// dequeue lock inside reserveQSpace when needed. For the routing queue that lock is taken
    	// twice on one thread, which Java monitors allow.
    	if (iaq == m_routingQ)
    	{
    		synchronized (iaq.getDequeueLock())
    	    {
    			return  checkUnblockedAndReserve(m, publisher, flowController, iaq, forRemoteDestination, nackMgram);
    	    }
    	}
    	else
    		return checkUnblockedAndReserve(m, publisher, flowController, iaq, forRemoteDestination, nackMgram);	
    }
    
	/**
	 * Check that this message is not being routed to a permanently blocked route
	 * that there is enough free space in the queue to hold the message.
	 * @param m the incoming message.
	 * @param publisher the sender.
	 * @param flowController for the sender.
	 * @param iaq the destination for this message.
	 * @param forRemoteDestination  whether this is a remote destination.
	 * @return true if there is space and a destination can be found.
	 */
    private boolean checkUnblockedAndReserve(
			IMgram m, IClientContext publisher, IFlowController flowController,
			IAgentQueue iaq, boolean forRemoteDestination, IMgram nackMgram) 
    {
    	 // Reserves space for one message. For a remote destination it first picks a remote
    	 // broker; an unblocked one, or a discardable message, gets a forced reservation without
    	 // flow control. Otherwise reserveQSpace runs with the chosen broker's pending queue named
    	 // as the blocked route.
    	 IRemoteBroker irb =  null;
	     String node = null;
	     int [] dest = null;	
    	 boolean forUnblockedRemoteDestination = false;
    	 // nackMgram supplies the routing details and is what gets nacked; ackAndMove passes the
    	 // move request here, other callers leave it null.
    	 if (nackMgram == null) nackMgram = m;
		 //For all messages, check for feasible destinations.
		 if (forRemoteDestination)
		 {
			 // Pub/sub messages have no match vector, so the remote broker is picked by node
			 // alone.
			 if (!nackMgram.isPubSub())
				 dest = nackMgram.getSubject().getMatchVector();
			 node = nackMgram.getRoutingHandle().getRouting();
			 // An empty routing node means this broker's own node.
			 if (node.equals(""))  node = 	Config.ROUTING_NODE_NAME;
			 irb = m_rbHelper.selectRemoteBroker(node, dest, nackMgram);
			 if (irb != null && m_rbHelper.checkOkToSend(irb))
			 {
				 forUnblockedRemoteDestination = true;
			 }
		 }
		 
		 //For unblocked remote destinations and discardable messages,
		 //force the reservation without going through flow control
		 boolean forceReserve = false;
		 if (forRemoteDestination && forUnblockedRemoteDestination )
			 forceReserve = true;
		 else if (m.isDiscardable())
			 forceReserve = true;
		 
		 if(forceReserve)
		 {
			 //reserve
			 iaq.forceReserve(m);
			 m.setEnqueuedSize(m.getEnqueuedSize());
		 } else
		 {
		     String[] blockedRoutes = null;
		     if (irb != null)
		     {
		         blockedRoutes = new String[1];
	             blockedRoutes[0] = irb.getPendingQueueName();
		     }
			 if (!reserveQSpace(m, publisher, flowController, iaq, nackMgram, 1, blockedRoutes))
				 return false;
		 }
		 return true;
	}

	/**
     * 
     * @param m
     * @param publisher
     * @param iaq
     * @throws InterruptedException
     */
    private void handlePutMgram(IMgram m, IClientContext publisher, 
    							IAgentQueue iaq, 
								boolean reserve, 
    							boolean forRemoteDestination,
   							    boolean deliverOnly) throws InterruptedException 
    {
    	// Takes the flow controller from the publisher when there is one.
    	handlePutMgram(m, publisher, (publisher != null ? 
    								    publisher.getFlowController() : null), 
    								 iaq, reserve, forRemoteDestination, deliverOnly);
    }
    
    /**
     * Current process takes messages off the Q, stores in physical media, 
     * sends ack if guarenteed and delivers to the appropriate queue.
     * 
     * namely :
     * fill in the tracking number, 
     * log the message,
     * add it to the subscriber delivery list
     * send qack
     * give it to the agent so that it can enqueue the message
     * 
     * The above logic applies before this method is called as well.  
     * namely in batch mode . 
     * non-transactional meaning one with no batch handle. 
     * transactional meaning one with one participating in a tranaction. 
     * 
     * 1. For a split batch , non-persistent, can log a single entry for the entire batch.
     * 2. For a split batch transaction, log one entry for the entire batch.
     * 3. For a non-transacted , non-split-batched, persistent message. log one entry
     *    at the top level , passing down this reference. 
     * 
     * @param mgram
     * @param reserve  pass false to use only the sender's trx or local flow control
     * @param forRemoteDestination pass  true when the routing module is past in as
     * 								publishing client.. 

     */
	private void handlePutMgram(
			IMgram 			   mgram, 
			IClientContext 	   publisher, 
			IFlowController    flowController,
			IAgentQueue        iaq, 
			boolean            reserve, 
			boolean			   forRemoteDestination,
			boolean 		   deliverOnly
	) throws InterruptedException 
	{
	    
	    //If a remote destination, do not swap the message group handler, and do no missconfig checking.
	    if ( !forRemoteDestination && iaq.getMessageGroupHandle() != null && 
	         !iaq.getMessageGroupHandle().onNewMgram(mgram, publisher) )  return;

		/*
		 * If we have stumbled upon a split batch (i.e., a message batch that is 
		 * not part of a transaction), pass back each message individually     
		 * Note: a split batch does not get to here if it is being redelivered,
		 * because splits are not used for redelivery and because the redel
		 * thread does not call this method
		 */
		if (mgram.getType() == 27 && ! mgram.hasTxn())
		{
		    // Reached only after the queue's message group handler, if any, accepted the message;
		    // remote destinations skip that check. A type-27 message without a transaction is
		    // split into its sub-messages, each put with deliverOnly true because splitBatch has
		    // already done their logging.
		    int size = mgram.getBatchHandle().getBatchSize();
		    IMgram[] subMgrams = new IMgram[size]; 
		    
            //actional point  added for agent P2P, MDB
            InterceptorManager.doActionalP2PReceiveJointPoint( mgram, publisher );
		    
		    // Fills subMgrams in batch order; every slot is set because the loop in splitBatch
		    // runs once per batch member.
		    splitBatch(mgram, publisher, iaq, deliverOnly, mgram.getBatchHandle(), subMgrams) ;
		    
		    for (int ii=0; ii< subMgrams.length; ii++) 
		    {
		    	handlePutMgramInternal( subMgrams[ii], publisher, flowController, iaq, reserve, forRemoteDestination, true);
		    }
		}
		else
		{
			// Anything else, including a transacted type-27 batch, is handled whole.
			handlePutMgramInternal( mgram, publisher, flowController, iaq, reserve, forRemoteDestination, deliverOnly);
		}
	}
	
	/**
	 * assumes that the mgram has been verified to contain a batch.
	 * if deliverOnly = true, assume that the log event has been set.
	 * @param batchMgram
	 * @param publisher
	 * @param subMgrams
	 * @throws InterruptedException
	 */
	private void splitBatch(IMgram batchMgram, IClientContext publisher, IAgentQueue iaq, boolean deliverOnly, IBatchHandle batchHandle, IMgram[] subMgrams)
	throws InterruptedException
	{
	    // Turns a batch into sub-messages with tracking numbers. A persistent batch (not for a
	    // temporary queue unless XONCE_RECOVERY is on) gets one log entry for the whole batch and
	    // sub-numbers counting up from the batch tracking; otherwise the batch is acked and a
	    // block of sequence numbers is allocated unless it is discardable.
	    int batchSize = batchHandle.getBatchSize();
	    boolean isTempQ = false;
	    if (iaq.getQueueType() == 1)
	    	isTempQ = true;
	    long subLogSeqNo = -1;
	    boolean persistent = false;
	    boolean discardable = batchMgram.isDiscardable();
	    boolean needGuarAck = false;
	    AgentQueueMsgTracker batchTracker = null;
	    
	    // Take the lock for either branch, to be sure that no one sees
	    // the batch in an inconsistent state
	    batchHandle.syncBatch();
	    
	    // A persistent batch on a temporary queue is treated as nonpersistent unless
	    // XONCE_RECOVERY is on.
	    if (batchMgram.isJMSPersistent() && (! isTempQ || Config.XONCE_RECOVERY))
	    {
	        persistent = true;
	        if (batchMgram.getBrokerHandle().isTransactionalPublish() &&
	            batchMgram.getBrokerHandle().isTxnPublishFromLog())
	        {
	            // If message is to be pub-acked locally, it will be sent there
	            long batchTracking = batchMgram.getGuarenteedTrackingNum();
	            // A transactional batch replayed from the log must already have a tracker; one
	            // missing is an assertion failure.
	            batchTracker = AgentQueueMsgTracker.getTracker(batchTracking);
	            if (batchTracker == null)
	                throw new EAssertFailure("Transacted message from log; can't find tracker " + batchTracking);
	            batchTracker.setSplitBatch(true);
	            // A batch split event is logged without flushing.
	            BatchSplitEvt evt = new BatchSplitEvt(batchTracking, false);
	            evt.setReplicateOnly(batchMgram.isNonPersistentReplicated());
	            m_logMgr.addEvent(evt, false);
	        }
	        else
	        {
	            // A non-transacted batch reaching here with deliverOnly would already have been
	            // logged, which is an assertion failure.
	            if (deliverOnly)
	                throw new EAssertFailure("Previously logged non-transacted batch");
	            
	            if (publisher != null)
	                needGuarAck = (publisher.isInterbroker() && InterbrokerHook.isSet()) ||
	                    publisher.isRemoteBroker() ||
	                    publisher.needsGuarAck() && !batchMgram.getBrokerHandle().isTransactionalPublish();
	            // One flushed log event covers the whole batch.
	            QueueMsgEvt evt = new QueueMsgEvt(iaq.getQueueName(), publisher, batchMgram, needGuarAck,isTempQ);
	            evt.setSplitBatch(true);
	            m_logMgr.addEvent(evt, true);
	            evt.createTracker();
	            batchTracker = evt.getTracker();
	        }
	        // Example: batch tracking 100 with three members gives sub-messages 101, 102 and 103.
	        subLogSeqNo = batchTracker.getTracking() + 1;
	    }
	    else
	    {
	        // The nonpersistent path acks the publisher for the whole batch here, unless the
	        // publish is transactional.
	        if (publisher != null && batchMgram.isGuarenteed() &&
	            !batchMgram.getBrokerHandle().isTransactionalPublish())
	            publisher.sendQAck(batchMgram.getGuarenteedTrackingNum(), batchMgram);
	        // Allocate tracking numbers to make sure that batch msgs that are
	        // re-delivered will always be sorted correctly
	        // However, if we are discardable then there is no point in
	        // allocating tracking numbers
	        if (!discardable)
	            subLogSeqNo = m_logMgr.allocMultipleSeqNos(batchSize);
	    }

	    IMgram subMgram = null;
	    QueueMsgEvt subEvt = null;
	    int ii = 0;
	    for(Iterator iter = batchHandle.getBatchIterator(); iter.hasNext(); )
	    {
	        subMgram = (IMgram) iter.next();
	        
	        //handle mgram count for memory transaction
          subMgram.getBrokerHandle().setBatchedPublish(true);
          
	        // Persistent members of a persistent batch get their own event and tracker, but the
	        // event is not added to the log; the batch entry above covers them.
	        if (persistent && subMgram.isJMSPersistent())
	        {
	            subEvt = new QueueMsgEvt(iaq.getQueueName(), 
	                                       publisher, subMgram,
	                                       false,isTempQ);
	            subEvt.setSeqNo(subLogSeqNo);
	            
	            // Create tracker for each sub message, attach log 
	            // evt reference to it that is NOT set
            subEvt.createTracker();
            
            // Set the guar tracking number on the sub message, 
            // necessary since this is used elsewhere
	          subMgram.setGuarenteed(subEvt.getTracker().getTracking());
	            } 
	            else if (! discardable && ! subMgram.isDiscardable())
	        {
	            // Set tracking number on non-persistent message
	            subMgram.setGuarenteed(subLogSeqNo & 0xffffffffffffL);
	        }
	        // The counter moves for every member, including discardable ones, so each member's
	        // number matches its position in the batch.
	        subLogSeqNo++;
	        subMgrams[ii] = subMgram;
	        ii++;
	    }
	    if (batchTracker != null)
	    {
	        // Once every member has its own number, the batch tracker ends splitting and is
	        // cancelled.
	        batchTracker.endSplitting();
	        batchTracker.canceled(false);
	    }
	}
	
	
	/**
	 * Handles one message. Move requests go to ackAndMove. Transacted messages lose their
	 * transaction tag but keep the id. Three cases follow: already-logged deliveries, new
	 * persistent messages that are logged, and new nonpersistent messages; transacted ones end at
	 * the transaction manager and the rest are put on the queue or routed.
	 */
	private void handlePutMgramInternal(
			IMgram 			   m, 
			IClientContext 	   publisher, 
			IFlowController    flowController,
			IAgentQueue        iaq, 
			boolean            reserve, 
			boolean			   forRemoteDestination,
			boolean 		   deliverOnly
	) throws InterruptedException
    {
		
		/* Movement Message is not published to the receivers */
        if (m.getType() == 11)
        {
        	// A move request is not delivered to receivers; ackAndMove acks the original and puts
        	// a copy on this queue.
        	ackAndMove(publisher, m, iaq, forRemoteDestination);
        	return;
        }
        
        QueueMsgEvt evt = null;

        // A log event attached earlier, for example by splitBatch, is reused instead of logging
        // again.
        if (!deliverOnly)
            evt = (QueueMsgEvt) m.getBrokerHandle().getLogEvent();
        long          tracking   = -1;
        boolean       needGuarAck = false;
        boolean needTracking = true;
        boolean		transacted =  false;
        int tid      = -1;

        //If the message is transacted, compute and save the tid and then completely
        //treat this as a regular non-transacted message.
        //message already has Txn stripped out when it is logged!!
        if (m.hasTxn()) {
            // The tag is removed so the rest of the path treats the message as plain, with tid
            // remembering the transaction.
            transacted = true;
            tid = m.getTxnId();
            // Remove the Txn tag from the message.
            m.removeTxn();
        }
    	
    
        if (transacted && (debugFlags & 0x800) != 0)
        {
            debug("handlePutMgram starting: message is transacted; tid= " + tid
            		+ " queue= " + iaq.getQueueName());
        }
        // Type-1 queues take the temporary-queue path for logging decisions below.
        boolean isTempQ = false;
	    if (iaq.getQueueType() == 1)
	    	isTempQ = true;
	    // This means the message is meant to be zero-persistence mode
	    if (m.isDiscardable())
	    	needTracking = false;

        /* If we're going to do a new reserve, see if the destination route is blocked
        	This cannot come here for discardables
        */
        if (reserve && ! checkUnblockedAndReserveSync(m, publisher, flowController, iaq, (iaq == m_routingQ), null) )
        {
            // The reservation failed and the sender has already been nacked or the message
            // rejected inside the reservation code.
            return;
        }

        //actional point  added for agent P2P, MDB
        InterceptorManager.doActionalP2PReceiveJointPoint(m, publisher);
        
        // Case 1: if message is part of deliverOnly batch redelivered during restart
        // in which the persistent message has already been logged (happens for
        // transacted (persistent and non-persistent) and nonXOnce persistent 
        // msgs), then we skip over the logging part.  We only do that logging
        // if we are past the recovery phase.
        if (deliverOnly && (! isTempQ || ! Config.XONCE_RECOVERY))
        {
            // Already-logged messages arriving before start: persistent ones for non-temporary
            // queues are held for startQueues and the reserved space is released. After start they
            // fall through to delivery.
            if (! m_started)
            {
                if (m.isJMSPersistent() && ! isTempQ)
                {
	  				   if (DEBUG)  debug("Saving persistent recovered GSA message; tracking= " + 
	                                m.getGuarenteedTrackingNum());
	  				   handleMessageSentBeforeStart(m, iaq, true);
                }
                iaq.unreserve(m.getEnqueuedSize());
                return;
            }
            else
            {
                // Deliver it
            }    
        }
        // Case 2: Message is persistent; is transacted or nonXOnce or
        // is XOnce but temp queue and XONCE_RECOVERY=true
        else if (!deliverOnly && m.isJMSPersistent() && 
        		( (isTempQ && Config.XONCE_RECOVERY) || !isTempQ) )
        {
            // No event yet, so this message is logged now. A transacted message logs a protected
            // clone, so the copy kept by the transaction manager and the one the log sees are
            // separate.
            if (evt == null)
            {
        	     //make flattened clone if transacted and will need to hold message AND give end user a modified clone
                IMgram logmg = m;
                
                if (transacted)
                {
                    // Don't cause the clone to be logged
                    try {
                        logmg = (IMgram) m.protectedClone();
                    } catch (CloneNotSupportedException e) {
                    }
                }                

                // Broker publishers always want the guaranteed ack; ordinary clients only when
                // they ask for it and the message is neither transacted nor a transactional
                // publish.
                if (publisher != null)
                    needGuarAck = 
                        (publisher.isInterbroker() && InterbrokerHook.isSet()) ||
                        publisher.isRemoteBroker() ||
                        publisher.needsGuarAck() && ! transacted && ! m.getBrokerHandle().isTransactionalPublish();
               long senderTrackingNum = 
               		(m.isGuarenteed() ? m.getGuarenteedTrackingNum() : 0);

               evt = new QueueMsgEvt(iaq.getQueueName(), 
                                      publisher, 
                                      logmg,
                                      needGuarAck, isTempQ);
                
                // Transactional, transacted and batched publishes are logged without forcing a
                // flush; a delay is allowed only when a flush delay is configured and the queue
                // says it can be delayed.
                boolean flush = !m.getBrokerHandle().isTransactionalPublish() &&
                                !transacted &&
                				!m.getBrokerHandle().isBatchedPublish();
                if (Config.LOG_FLUSH_DELAY > 0 && flush)
                    evt.setCanBeDelayed(iaq.canLogFlushBeDelayed());
                    
                if (transacted)
                {
                	evt.setTransacted(tid); 
                	// A transaction that is out of sequence or unknown drops the message before
                	// anything is logged.
                	try {
                        m_txnmgr.addingMsgToLog( tid );                        
                    } catch (ETxnSequenceError ex) {
                        if ((debugFlags & 0x800) != 0)
                        {
                            debug("Message discarded for tid; txnSequenceError " + tid);
                        }
                        return;
                    } catch (ETxnNotFound ex) {
                        if ((debugFlags & 0x800) != 0)
                        {
                            debug("Message discarded for tid; txnNotFound " + tid);
                        }
                        return;
                    }
                }

                m_logMgr.addEvent(evt, flush);
                
                // The tracker is created right after the event is added to the log, and for
                // transacted messages before the transaction manager gets it, which the comment
                // below relies on.
                evt.createTracker();

                // We add the event to toplevel transaction manager here to
                // guarantee that the log event will be written to the outbound
                // (cache) file after the tracker has been added but before
                // the tracker has been deleted.
                // Otherwise if we were to abort the tracker deletion event might
                // erroneously end up in the inbound (disk) file before ther
                // corresponding tracker creation event
                if (transacted)
                {
                	TxMsgQueue txMsg = new TxMsgQueue(publisher, tid, logmg);
                	AgentQueueMsgTracker trk = evt.getTracker();
               		txMsg.addDeliveryInfo(trk);
                	txMsg.setOrigTracking(evt.getOrigTracking());
                    try
                    {
                    	m_txnmgr.newMsg(txMsg);
                    }
                    catch (ETxnSequenceError ex)
                    {
                    }
                    catch (ETxnNotFound ex)
                    {
                    }
                    // Post-pub ack goes here if transacted
                    if (publisher != null && m.isGuarenteed() && (! transacted || ! publisher.isXOnce()))
                        publisher.sendQAck(senderTrackingNum, m);

                    if ((debugFlags & 0x800) > 0)
                    {
                        debug("handlePutMgram: logged persistent transacted message and gave to TM " +
                    			" tid= " + tid + 
                    			"trk= " + trk.getTracking() + " queue= " + evt.getLocalQueueName() );
                    }

                    return;
                }
                // Not started yet: the logged message is held for startQueues and its space
                // released, except on a temporary queue, where it goes on to delivery.
                if (! m_started)
                {
                    if (DEBUG)  debug("Saving persistent message from recovered transaction; tracking= " + 
                    		                logmg.getGuarenteedTrackingNum());
                    if (! isTempQ)
                    {
                        handleMessageSentBeforeStart(logmg, iaq, logmg.isJMSPersistent());
                        iaq.unreserve(m.getEnqueuedSize());
                        return;
                    }                    
                }
            }
            else // evt != null; a transacted message must not get here
            {
		// A message with an existing log event must not be transacted; one that is counts as an
		// assertion failure.
		if (transacted)
		    throw new EAssertFailure("Persistent transacted message; evt != null ");
        
                // Avoid getting a second tracker
                evt.createTracker();
            }
         
        }
        else
        // Case 3: Message is nonpersistent
        if (! deliverOnly)
        {
            // Not started yet? Don't deliver any messages
            if (! m_started)
            {
                // Before start, nonpersistent messages are dropped after their reserved space is
                // released.
                iaq.unreserve(m.getEnqueuedSize());
                return;
            }

	    if (DEBUG)
		debug("New nonpersistent qmsg; " + 
		      "Sender: " + (publisher!=null ? publisher.getId() : 0) + 
		      " ourTracking= " + tracking);
            long senderTrackingNum = 0;
            // Each guaranteed, non-transactional-publish message gets one queue ack: here when not
            // transacted, or after the transaction manager accepts it when transacted.
            if (publisher != null && m.isGuarenteed() &&
                ! m.getBrokerHandle().isTransactionalPublish())
            {
                senderTrackingNum = m.getGuarenteedTrackingNum();
                // The Transaction Manager will do it for transactional msgs
                if(!transacted){
                	publisher.sendQAck(senderTrackingNum, m);
                }
            }
        
            // Discardable messages get no tracking number. Others get a log sequence number cut to
            // its low 48 bits by the 0xffffffffffffL mask.
            if (needTracking) {
                // Give the message a (log) tracking number
                tracking = m_logMgr.allocSeqNo() & 0xffffffffffffL;
                m.setGuarenteed(tracking);
            }
        
            // NonPersistent transacted messages 'log' to the Transaction Manager.
            if (transacted)
            {
				if (DEBUG)
					debug("handlePutMgram: giving nonpersistent transacted message to TM, trk= " +
							tracking + "tid= " + tid);
                // A nonpersistent transacted message is handed to the transaction manager instead
                // of being delivered; a sequence error or unknown transaction drops it silently.
                TxMsgQueue txm = new TxMsgQueue(publisher, tid, m );
                txm.setOrigTracking(senderTrackingNum);
                try 
                {
                	// This will give the TxMsg to the appropriate source m_tlTxMgr
                    m_txnmgr.newMsg(txm);
                } catch (ETxnSequenceError ex) {
                    return;
                } catch (ETxnNotFound ex) {
                    return;
                }
                if (publisher != null && m.isGuarenteed() && ! publisher.isXOnce() )
                	publisher.sendQAck(senderTrackingNum, m);
                return;
            }
        }

	// Every transacted message has returned before this point; reaching here with one is an
	// assertion failure.
	if (transacted)	    
	    throw new EAssertFailure("AQP: can't deliver uncommitted message ");
        
        if (m.getBrokerHandle().isTransactionalPublish() && DEBUG)
            debug("Enqueuing transacted message to queue " + iaq.getQueueName() + 
            			" committed tid= " + m.getBrokerHandle().getTxnPublishTid() +
            			" tracking= " + m.getGuarenteedTrackingNum() );

        long senderCID;
        // -1 stands for no publisher in the put calls below.
        if (publisher != null)
            senderCID = publisher.getId();
        else
            senderCID = -1;
        
        // Finally, give it to agent queue
        if (!forRemoteDestination)
        	iaq.put(m, senderCID);
        else
        	handleRemotePut(m, iaq, senderCID);
    }


    

	/**
	 * @param m
	 */
	private final void handleMessageSentBeforeStart(IMgram m, IAgentQueue iaq, boolean persistent) 
	{
		//save it via the queueMsgSaver
		m_agentReg.getQueueMsgSaver() .saveMsg(iaq.getQueueName(), m);
		      
		 // Holds a message that arrived before start: saved through the message saver, tagged with
		 // its queue name, and recorded as a DbQMsgData in the per-queue list that
		 // loadQueuesFromRecoverySet merges in or cancels.
		 m.getBrokerHandle() .setLocalQueueName(iaq.getQueueName()) ;
					  
		// A message without a time to expire is recorded with expiration 0.
		long exp = (m.isTTE() ? m.getTTE() : 0L);
        //Temporary code to create an actual obj - will want to save this elsewhere and
        // not depend on the old object.             	              
	 	   IDbQMsgData msgDat = new DbQMsgData (
						 (m.getGuarenteedTrackingNum()),
						 (m.getEnqueuedSize()),
						 exp,
						 (m.getPriority()),
						 persistent,
						 m,
						 m.isSuccessor(),
						 iaq.getQueueName());                        
	 	    	              
		   // The list for a queue is created on its first held message.
		   Vector vec = (Vector) m_msgsSentBeforeStart.get(iaq.getQueueName() );
		   if (vec == null)
		   {
			   vec = new Vector();
			   m_msgsSentBeforeStart.put(iaq.getQueueName(), vec);
		   }
		   vec.add( msgDat );

		   if ((debugFlags & 0x1000) != 0)
        {
            debug("added msg to m_msgsSentBeforeStart;; trk= " +
                  msgDat.getMessageId() + " queue= " + iaq.getQueueName());
        }
	}
    
    /*
     * Handle arrival of a message from a remote destination.
     */
    private void handleRemotePut(IMgram m, IAgentQueue iaq, long senderCID) throws InterruptedException
    {
	// Records the routing queue's name on the message. If the routing queue already holds
	// messages, this one is put behind them; a discardable one is dropped and its space released
	// instead. Otherwise it is routed at once and its reserved space released.
	m.getBrokerHandle().setLocalQueueName(iaq.getQueueName());
	
	if(iaq == m_routingQ && !m_routingQ.isRoutingQueueEmpty())
	{
	    // Routing Q not empty. Append this msg to the end of the Routing Q.
	    if(!m.isDiscardable())
		m_routingQ.put(m, senderCID);
	    else
		iaq.unreserve(m.getEnqueuedSize());
	}
	else
	{
	    m_rbHelper.route(m);
	    /** unreserve flow control bytes reserved prior to the put */
	    iaq.unreserve(m.getEnqueuedSize());
	}
    }
    
    /**
     * Builds a runtime summary for every queue whose name starts with prefix; a null or empty
     * prefix selects all. The table is locked for the whole pass.
     */
    public ArrayList getQueues(String prefix)
    {
	ArrayList queuesData = null;
	synchronized(m_queues_lock)
	{
	    queuesData = new ArrayList(m_queues.size());

	    boolean useFilter = prefix!=null && prefix.length()>0;
	    
	    Iterator iterator = m_queues.values().iterator();

	    while(iterator.hasNext())
	    {
		IQueueInfo queue = (IQueueInfo)iterator.next();
		String queueName = queue.getQueueName();
		if(useFilter && (!queueName.startsWith(prefix)))
		{
		    continue;
		}
		// Bits: 1 for names with the same leading prefix as the routing and dead message queue
		// names, 2 for queue types 1 and 5, 4 clustered, 8 global, 0x20 read-exclusive. Example: a
		// clustered, global, read-exclusive admin queue gives 4 | 8 | 0x20 = 44.
		int typeMask = 0;

		if( (queue.getQueueType()==1) ||
			(queue.getQueueType()==5) )
		    typeMask |= 2;
		
		if(queueName.startsWith("SonicMQ.")) 
		    typeMask|=1;
		
		if(queue.isClustered())
		    typeMask|=4;
		
		if(queue.isGlobal())
		    typeMask|=8;
		
		if(queue.isReadExclusive())
		    typeMask|=0x20;

		IQueueData queueData = 
		    RuntimeDataFactory.createQueueData(queueName, typeMask, 
			    queue.getTotalEnqueued(), queue.getTotalSize());

		queuesData.add(queueData);

	    }
	}
	
	return queuesData;
    }
    
    public ArrayList getRoutingStatistics(String prefix)
    {
	// Adds up waiting message counts per node name from four sources: the routing queue's pending
	// queues with a nonzero count, HTTP remote brokers, non-neighbor remote brokers and, when
	// InterbrokerHook is set, interbroker neighbors. Counts for the same name add into one
	// statistic.
	Collection pendingQueues = getRoutingQueue().getPendingQueueData();
	Enumeration rbEnum = m_agentReg.getRouterManager().getAllRemoteBrokers();
	
	Iterator httpDirectIt = null;
	if(this.m_rbHelper!=null)
	{
	    ArrayList httpRemoteBrokers = this.m_rbHelper.getHttpRemoteBrokers();
	    if(httpRemoteBrokers!=null)
	    {
		// The HTTP broker list is cloned under its own lock and iterated outside it.
		synchronized(httpRemoteBrokers)
		{
		    httpDirectIt = ((ArrayList)httpRemoteBrokers.clone()).iterator();
		}
	    }
	}
	
	INeighbor[] neighbors = null;
	if(InterbrokerHook.isSet())
	{
	    neighbors = Interbroker.getInterbroker().getAllNeighbors();
	}
	
	HashMap resultMap = new HashMap();
	boolean useFilter = prefix!=null && prefix.length()>0;
	Iterator iter = pendingQueues.iterator();
	while(iter.hasNext())
	{
	    IQueueInfo qd = (IQueueInfo)iter.next();
	    String nodeName = qd.getQueueName();
	    if(useFilter && (!nodeName.startsWith(prefix)))
	    {
		continue;
	    }
	    int size = qd.getTotalEnqueued();
	    // Pending queues with no messages add no statistic.
	    if(size > 0)
	    {
		RoutingStatistic stat = (RoutingStatistic)resultMap.get(nodeName);
		if(stat == null)
		{
		    stat = RuntimeDataFactory.createRoutingStat(nodeName);
		    resultMap.put(nodeName, stat);
		}
		stat.addMessageCount(size);
		if(DEBUG) debug("PMQ Name: " + nodeName + " Size: " +
			qd.getTotalEnqueued());
	    }
	}
	
	if(httpDirectIt!=null)
	{
	    while(httpDirectIt.hasNext())
	    {
		IRemoteBroker rb = (IRemoteBroker)httpDirectIt.next();
		String nodeName = rb.getPendingQueueName();
		if(rb.isHttp())
		{
                    addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
		}
	    }
	}
	
	while (rbEnum.hasMoreElements())
	{
	    IRemoteBroker rb = (IRemoteBroker)rbEnum.nextElement();
	    String nodeName = rb.getPendingQueueName();
	    if(!rb.isNeighbor())
	    {
		addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
	    }
	}
	
	if(neighbors!=null)
	{
	    for(int neighborCount=0; neighborCount<neighbors.length; neighborCount++)
	    {
                IRemoteBroker rb = neighbors[neighborCount].getAsRemoteBroker();
                String nodeName = rb.getPendingQueueName();
                addRemoteBrokerStat(rb, resultMap, nodeName, useFilter, prefix);
	    }
	}
	
	// return an arraylist whose elements are the values
	// from the hashmap
	ArrayList result = new ArrayList();
	result.addAll(resultMap.values());
	return result;
    }
    
    private void addRemoteBrokerStat(IRemoteBroker rb, HashMap resultMap, String nodeName, 
	boolean useFilter, String prefix)
    {
	// Adds a broker's in-doubt and pending counts under its pending queue name. Example: 3
	// in-doubt and 2 pending add 5; if that name already had 5 from the routing queue, its
	// statistic reaches 10.
	if(useFilter && (!nodeName.startsWith(prefix)))
	{
	    return;
	}
	int size = rb.getInDoubtQMsgsCount();
	if(DEBUG) debug("Indoubt Q Size: " + size);
	size += rb.getPendingQMsgsCount();
	if(DEBUG) debug("Indoubt Q Size + PendingQMsgs: " + size);
	if(size > 0)
	{
	    RoutingStatistic stat = (RoutingStatistic)resultMap.get(nodeName);
	    if(stat == null)
	    {
		stat = RuntimeDataFactory.createRoutingStat(nodeName);
		resultMap.put(nodeName, stat);
	    }
	    stat.addMessageCount(size);
	}
    }
    
    /**
     * Clears the named queues one by one; an unknown name throws IllegalArgumentException after
     * the earlier queues have already been cleared.
     */
    public void deleteQueueMessages(ArrayList queueNames) throws InterruptedException
    {
	Iterator iterator = queueNames.iterator();
	IAgentQueue queue = null;
	String queueName;
	while(iterator.hasNext())
	{
	    queueName = (String)iterator.next();
	    synchronized(m_queues_lock)
	    {
		queue = m_queues.get(queueName);
	    }
	    if(queue == null)
	    {
		throw new IllegalArgumentException("Deleting of queue messages aborted " +
				"due to unknown queue: " + queueName);
	    }
	    queue.clear();
	}
    }

    /**
     * Returns an enumeration of all managed queues
     */
    Enumeration getAgentQueues()
    {
        // Enumerates a clone of the table, so later connects and disconnects do not affect it; the
        // lock here and the one inside getQueues are the same monitor taken twice.
        Enumeration enumeration;
        synchronized(m_queues_lock)
        {
            enumeration = ((Hashtable) getQueues()).elements();
        }
        return enumeration;
    }

    /**
     * Access queue by name. This is a raw operation and performs no
     * transformation on the name
     */
    public IAgentQueue getAgentQueue(String queueName)
    {
        // Looks up the exact name, with no prefix stripped.
        IAgentQueue queue;
        synchronized(m_queues_lock)
        {
            queue = m_queues.get(queueName);
        }
        return queue;
    }
    
    /**
     * Gets an enumeration of IAgentQueue's that are known to be global.
     **/
    public Enumeration getGlobalQueues()
    {
	// Collects the global queues into a new Vector under the lock, so the result is a snapshot.
	Vector vec = new Vector();
	IAgentQueue iaq = null;
	synchronized(m_queues_lock)
	{
	    Enumeration enu = m_queues.elements();
	    while(enu.hasMoreElements())
	    {
		iaq = (IAgentQueue)enu.nextElement();
		if(iaq.isGlobal())
		    vec.addElement(iaq);
	    }
	}
	return vec.elements();
    }
      
    /**
     * Return a copy of m_queues
     */
    public Map<String, IAgentQueue> getQueues()
    {
        // Hashtable.clone copies the table, not the queues, so callers can change the map freely
        // but share the queue objects.
        Map map;
        synchronized(m_queues_lock)
        {
            map = (Map) m_queues.clone();
        }
        return map;
    }
    /**
     * Filters the queue list given by
     * @see AgentQueueProcessor#getQueues() by IAgentQueue.isClustered.
     * 
     * @return an enumeration of IAgentQueue's that are clustered queues
     */
    public Enumeration getClusteredQueues()
    {
	// Snapshot of the clustered queues, built the same way as getGlobalQueues.
	Vector vec = new Vector();
	IAgentQueue iaq = null;
	synchronized(m_queues_lock)
	{
	    Enumeration enu = m_queues.elements();
	    while(enu.hasMoreElements())
	    {
		iaq = (IAgentQueue)enu.nextElement();
		if(iaq.isClustered())
		    vec.addElement(iaq);
	    }
	}
	return vec.elements();
    }
    
    public AgentRoutingQueue getRoutingQueue()
    {
	return m_routingQ;
    }
    
    /**
     * Get the dead message queue for this broker.
     * @return the AgentDeadMessageQueue for this broker.
     */
    AgentDeadMessageQueue getDeadMessageQueue()
    {
        return m_dmq;
    }
    
    /**
     * Forces a save of all non-temporary queues.
     */
    void forcedSave()
    {
        // force all in memory queues
        Enumeration enu = getAgentQueues();
        // AgentSimpleQueue buffers write to disk to limit 
        // the impact of message store operations and enforce 
        // transacted consistency. before checkpointing we 
        // expect durable queue messages to reach disk to reflect
        // the state of the xonce control tables as expected by the
        // recovery logic.
        IAgentQueue iaq = null;
        // Walks a snapshot of the queues and asks every one except type-1 queues to save.
        while(enu.hasMoreElements())
        {
            iaq = (IAgentQueue)enu.nextElement();
            // temporary queues are not saved
            if (iaq.getQueueType() != 1)
            {
                iaq.forcedSave();
            }
        }    
    }
    
    private void createDeadMsgQ()
    throws EDatabaseException
    {
        // Default dead message queue: fixed maximum size, 1536 KB save threshold, no flow control.
        // It is connected here and started later by startQueues.
        m_dmq = (AgentDeadMessageQueue)
        m_qfactory.createAgentQueue(3, 
                "SonicMQ.deadMessage", 
                DFLT_DEAD_MSG_QUEUE_SIZE); 
        
        // 1.5 meg save threshold for the dead message queue
        m_dmq.setSaveThresholdInKiloBytes(1536);
        // we do not want flow control for the dead message queue
        m_dmq.setFlowControl(false);
        connectQueue(m_dmq);
    }
    
    private void createRoutingQ() throws EDatabaseException
    {
	// Default routing queue: maximum size from the admin-created queue setting and a 1536 KB save
	// threshold; connected here and started by startQueues.
	m_routingQ = (AgentRoutingQueue)
	m_qfactory.createAgentQueue(
		4, "SonicMQ.routingQueue", 
		Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE);
	m_routingQ.setSaveThresholdInKiloBytes(1536);
	connectQueue(m_routingQ);
    }

    public AgentTemporaryQueue createTempQueue(long clientID, QueueAttributes attributes)
    throws InterruptedException
    {
        // No envelope or session, so no reply is sent from here.
        return createTempQueue(clientID, attributes, null, null);
    }

    /**
     * Creates the temporary queue if it does not exist yet, otherwise
     * updates the attributes of the existing one.
     */
    private AgentTemporaryQueue createTempQueue(long clientID, QueueAttributes attributes,
        Envelope env, Session session)
    throws InterruptedException
    {
        // A missing queue is built as type 1 with the given modes, registered to the client and
        // connected, started, advertised if global and, with XONCE_RECOVERY, its creation event is
        // logged and flushed. An existing queue has its modes and maximum size updated and its
        // global state changed with matching advertising.
        String queueName = attributes.getName();
        AgentTemporaryQueue atq = null;
        synchronized(m_queues_lock)
        {
            atq = (AgentTemporaryQueue) m_queues.get(queueName);
        }
        if(DEBUG) debug("Set Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);

        boolean readOnly = attributes.getReadOnly();
        boolean readExclusive = attributes.getReadExclusive();
        boolean writeOnly = attributes.getWriteOnly();
        boolean writeExclusive = attributes.getWriteExclusive();
        int maxQSize = attributes.getMaxQSize();
        boolean global = attributes.getGlobal();

        if(atq == null)
        {
            if(DEBUG) debug("Queue does not exist, creating...");
            atq = (AgentTemporaryQueue) m_qfactory.createAgentQueue(1, queueName, maxQSize);
            atq.setReadExclusiveMode(readExclusive);
            atq.setReadOnlyMode(readOnly);
            atq.setWriteExclusiveMode(writeExclusive);
            atq.setWriteOnlyMode(writeOnly);
            atq.setGlobal(global);
            addTemporaryQueue(clientID, atq, false, env);
            atq.start();
            if(global)
                advertiseGlobal(queueName);

            TempQueueCreationEvt evt = null;
            if(Config.XONCE_RECOVERY)
            {
                evt = new TempQueueCreationEvt(clientID, atq.getQueueType(), atq.getQueueName(),
                        atq.isGlobal(), atq.getMaxQueueSizeInKiloBytes(), env);
                m_logMgr.addEvent(evt, true);
            }
            if(DEBUG) debug("Queue started.");
        }
        else
        {
            atq.setReadExclusiveMode(attributes.getReadExclusive());
            atq.setReadOnlyMode(attributes.getReadOnly());
            atq.setWriteExclusiveMode(attributes.getWriteExclusive());
            atq.setWriteOnlyMode(attributes.getWriteOnly());
            atq.setMaxQueueSizeInKiloBytes(attributes.getMaxQSize());
            global = attributes.getGlobal();
            if(DEBUG) debug("Setting GLOBAL_QUEUE = " + global);

            // the system queues never change their global state
            if(!queueName.equals("SonicMQ.deadMessage") && !queueName.equals("SonicMQ.routingQueue"))
            {
                boolean wasGlobal = atq.isGlobal();
                atq.setGlobal(global);
                // Advertising changes only when the global state actually flips.
                if(wasGlobal != global)
                {
                    if(global)
                        advertiseGlobal(queueName);
                    else
                        unadvertiseGlobal(queueName);
                }
            }
            // Replies only when an envelope was given.
            sendSuccessReply(env, session);
        }
        return atq;
    }

    public void registerQueueBrowser(long clientId, IAgentQueue iaq)
    {
        synchronized(m_clientBrowserReg)
        {
            m_clientBrowserReg.put(clientId, iaq);
        }
    }

    public void unregisterQueueBrowser(long clientId)
    {
        synchronized(m_clientBrowserReg)
        {
            m_clientBrowserReg.remove(clientId);
        }
    }

   /**
	 * createQueueReceiver
	 *
	 * Connects the client to the named queue and opens a receiver on it.
	 *
	 * @return error message to return to client or null if successfully opened
	 */
	  public String createQueueReceiver(long clientId, 
		  String queueName, String selector)
		  throws ParseException, EUnauthorizedClient, EExclusiveQueueOpen
	  {
	      // Returns null on success, or an error text for an empty name or an unknown queue. The
	      // client is connected to the queue before the receiver is opened; a refused open throws
	      // EExclusiveQueueOpen and leaves that connection in place.
	      IAgentQueue iaq = null;
		  String errmsg = null;
	      if((queueName == null) || queueName.equals("")) {
			  errmsg = "Null or empty queue name";
		  }
	      else {
		      synchronized(m_queues_lock)
		      {
				  iaq = m_queues.get(queueName);
		      }
	    
		      if(iaq != null)
	          {
	 		     connectClient(clientId, iaq);
			
		         if(openReceiver(clientId, iaq, selector) == false) {
			        if(DEBUG) debug(iaq.getQueueName() + " already open");
					throw new EExclusiveQueueOpen("Exclusive queue already open");
				 }
	          }
	          else {
			      errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
	          }
		  }
		  return errmsg;
	  }
    
	  private void ackAndMove(IClientContext forwarder,
			  IMgram ackAndMoveMgram, IAgentQueue newQ,
			  boolean forRemoteDestination) throws InterruptedException
	  {
		  // Moves an acknowledged message to another queue. The move request's properties give the
		  // old tracking number, the receiving client id, whether the original was persistent and,
		  // optionally, whether this is a retry after recovery. The original is looked up, space
		  // is reserved on the new queue, the original is acked, and the message is put on the new
		  // queue.
		  String newQueueName = newQ.getQueueName();
		  boolean isTempQueue = newQ.getQueueType() == 1;
		  Hashtable props = ackAndMoveMgram.getSidebandData().getProperties();
		  long oldTracking = ((Long)props.get("tracking")).longValue();
		  long receiverClientID = ((Long)props.get("receiverClientID")).longValue();
		  boolean origPersistent = ((Boolean)props.get("origPersistent")).booleanValue();
		  boolean retriedAfterRecovery = false;
		  Object obj = null;
		  
		  // The retry flag is optional; a missing property means false.
		  if((obj = props.get("retriedAfterRecovery")) != null)
		      retriedAfterRecovery = ((Boolean) obj).booleanValue();

		  if(DEBUG) debug("ackAndMove: Moving message with tracking " + 
				  oldTracking + " to queue " + newQueueName + "retry=" +
				  retriedAfterRecovery);
	    
		  // find the receiver client
		  IClientContext receiverContext =
			  forwarder.redirectAckForward(receiverClientID);
		  // The receiving client must still be registered; if not, this is an assertion failure.
		  if(receiverContext == null)
			  throw new EAssertFailure(this + ": acknowledge of msg " + 
					  oldTracking + " while unregistered");
		  // lookup the acked message in the receiver's pending acks

		  IMgram mgram = null;
		  
		  // On a retry after recovery the message is looked for only in the receiver's in-doubt
		  // list. Not finding it means it was already moved, so the forwarder is acked and nothing
		  // else happens.
		  if(retriedAfterRecovery)
		  {
		      IXOnceHandle xoh = receiverContext.getXOnceHandle();
		      if(xoh != null)
			  mgram = xoh.removeInDoubtQMsg(oldTracking);
		      
		      if(mgram == null)
		      {
			  if(DEBUG) debug("AAF retry: msg " + oldTracking + 
				  " not found in the in-doubt q msg list of " + 
				  receiverContext);
			  
			  forwarder.sendThrough(MgramFactory.getMgramFactory().buildAck(
				  ackAndMoveMgram.getGuarenteedTrackingNum(), (short)0,
					  forwarder.getChannel()));
				
			  return;
		      }

		      if(DEBUG) debug("AAF retry: removed msg " + oldTracking + 
			      " from the in-doubt q msg list of " + receiverContext);
		  }
		  else
		  {
		      // Normally the message comes from the receiver's pending acks, falling back to the
		      // in-doubt list.
		      mgram = receiverContext.getPendingQMessage(oldTracking);
		      if(mgram == null)
		      {
			  // fall back to the in-doubt q msg list
			  IXOnceHandle xoh = receiverContext.getXOnceHandle();
			  if(xoh != null)
			      mgram = xoh.removeInDoubtQMsg(oldTracking);
		      }
		  }
		  
		  if(mgram == null)
		      throw new EAssertFailure(this + ": Acknowledged message not found.");
		  
		  // reserve space in the target queue for the message
		  boolean success = false;
		  // The move request is what gets nacked when the new queue has no room; on failure
		  // nothing is acked or moved.
		  success = checkUnblockedAndReserveSync(mgram, forwarder, 
		  	    forwarder != null ? forwarder.getFlowController() : null, 
		  	    		newQ, newQ == m_routingQ, ackAndMoveMgram);
		  	
		  if(!success)
		  {
			  return;
		  }

		  IMgram ack = MgramFactory.getMgramFactory().buildAck(
		  	              0L, (short)0, false, 0L, false, 0, 0);
		  // The ack built here needs no reply of its own.
		  ack.getBrokerHandle().setAckNoReply(true);

		  // remove message from the receiver's pending acks
		  if(ackAndMoveMgram.isJMSPersistent() && origPersistent)
		      receiverContext.removeQMsgPendingAck(oldTracking);
		  else if(!ackAndMoveMgram.isJMSPersistent() && !origPersistent)
		      mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
		  else if(!ackAndMoveMgram.isJMSPersistent() && origPersistent)
		  {
		      // A nonpersistent move of a persistent original marks this ack guaranteed before
		      // acknowledging.
		      ack.setGuarenteed(1L);
		      mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
		  }
		  else if(ackAndMoveMgram.isJMSPersistent() && !origPersistent)
		      mgram = receiverContext.acknowledgeQueue(oldTracking, false, ack);
				        
		  if(DEBUG) debug("ackAndMove: Message id is " + getMessageID(mgram));
	
		  // With both sides persistent the pending ack is simply removed and the stored message is
		  // moved to the new queue below; every other combination acknowledges through
		  // acknowledgeQueue.
		  mgram.getBrokerHandle().acknowledgeAndForward(m_mp, ackAndMoveMgram);

		  // persistent message stays in the store and is moved to the new queue
		  if(ackAndMoveMgram.isJMSPersistent() && origPersistent)
		  {
		      // The message stays in the store and is moved to the new queue name, with the
		      // temporary-queue flag taken from the new queue's type.
		      m_qMsgStateMgr.moveMsg(mgram, true, newQueueName, true, isTempQueue);
		  }

		  mgram.getBrokerHandle().setFromDB(false);
		  // A persistent move of a nonpersistent original is put as a new message, so it is logged
		  // like any other; only the other branch acks the forwarder directly and delivers without
		  // logging.
		  if(ackAndMoveMgram.isJMSPersistent() && !origPersistent)
		  {
		      mgram.getBrokerHandle().acknowledgeAndForward(ackAndMoveMgram);
		      handlePutMgram(mgram, forwarder, newQ, false, forRemoteDestination, false);
		  }
		  else
		  {
		      forwarder.sendThrough(MgramFactory.getMgramFactory().buildAck(
		    		  ackAndMoveMgram.getGuarenteedTrackingNum(), (short)0,
	    		  	  forwarder.getChannel()));
		      handlePutMgram(mgram, forwarder, newQ, false, forRemoteDestination, true);
		  }
	  }

   /**
     * Processes an undelivered message without dead message queue properties.
     */
    public void processUndelivered(IMgram mgram, int reason, boolean delete)
    throws InterruptedException
    {
        // Processes with no extra dead message queue properties.
        processUndelivered(mgram, reason, delete, null);
    }

  /**
   * This method implements the policy for preserving undelivered messages.  
   */
  public void processUndelivered(IMgram mgram, int reason, boolean delete, Hashtable dmqprops) throws InterruptedException {
    // Decides whether to preserve and whether to notify from the message's own boolean or string
    // properties; discardable messages get neither. Pub/sub messages get neither for reason -1 or
    // for reason 1 when routed to another node, and system subjects are not preserved. After
    // preserving or deleting and notifying, the global subscription manager's interceptor is
    // always called.
    boolean preserve = getBooleanProperty(mgram, "JMS_SonicMQ_preserveUndelivered");
    boolean notify = getBooleanProperty(mgram, "JMS_SonicMQ_notifyUndelivered");

    if (mgram.isDiscardable()) {
      preserve = false;
      notify = false;
    }

    if (mgram.isPubSub()) {
      if ((reason == 1) && mgram.forRemoteNode(Config.ROUTING_NODE_NAME)) {
        // Internal consistency error: routing queue unexpectedly non-existent or inactive
        preserve = false;
        notify = false;
      } else if (reason == -1) {
        preserve = false;
        notify = false;
      } else if (SessionConfig.isSystemSubject(mgram.getSubject())) {
        // System messages are not preserved
        preserve = false;
      }
    }

    if (DEBUG) {
      debug("processUndelivered: " + getMessageID(mgram) + " " + formatReason(reason) + " Notify = " + notify + " Preserve = " + preserve);
    }
    DestinationInfo undelDestInfo = null;

    // Preserving takes priority; otherwise a guaranteed message with delete set is removed:
    // persistent ones by acknowledging their queue tracker, nonpersistent ones through the message
    // saver under their local queue name.
    if (preserve) {
      undelDestInfo = preserveUndelivered(mgram, reason, delete, dmqprops); // private method
    } else if (delete && mgram.isGuarenteed()) {
      if (mgram.isJMSPersistent()) {
        if (checkDebugFlags(64) && mgram.isPubSub()) {
          debug("***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " looking for QueueTracker; m.isQueueMessage= " + mgram.isQueueMessage());
        }
        AgentQueueMsgTracker msgTracker = AgentQueueMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());

        // A persistent message without a queue tracker is not removed here.
        if (msgTracker != null) {
          msgTracker.acknowledged(null, false);

          if (checkDebugFlags(64) && mgram.isPubSub()) {
            debug("***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " found QueueTracker");
          }
        } else if (checkDebugFlags(64) && mgram.isPubSub()) {
          try {
            AgentGuarMsgTracker.getTracker(mgram.getGuarenteedTrackingNum());
            debug("***AQP: processUndelivered for pubsubMsg " + mgram.getGuarenteedTrackingNum() + mgram.getSubject() + " got GuarTracker");
          } catch (ETrackingNumNotFound error) {
          }
        }
      } else {
        m_agentReg.getQueueMsgSaver().deleteMsg(mgram.getBrokerHandle().getLocalQueueName(), mgram.getGuarenteedTrackingNum(), false);
      }
    }

    if (notify) {
      // undelivered notification wants the original destination, even if we preserved
      // the message in some other place.
      String destination = mgram.getSubject().getSubjectString();
      // The notification reports the original destination with its routing node. Example:
      // "$Q.orders" routed to NodeB becomes "$Q.NodeB::orders"; a topic "prices" becomes
      // "NodeB::prices".
      String routing = mgram.getRoutingHandle().getRouting();
      if (routing != null) {
        String qprefix = "$Q.";
        if (destination.startsWith(qprefix)) {
          destination = qprefix + routing + "::" + destination.substring(qprefix.length());
        } else {
          destination = routing + "::" + destination;
        }
      }

      // inform undelivered destination info
      boolean preservedInQueue = false;
      // " " is reported when the message was not preserved; a null result from preserveUndelivered
      // means the dead message queue held it.
      String undelDestName = " ";
      if (preserve) {
        if (undelDestInfo != null) {
          preservedInQueue = undelDestInfo.isQueue();
          if (undelDestInfo.getRouting() != null) {
            undelDestName = undelDestInfo.getRouting() + "::" + undelDestInfo.getSubject();
          } else {
            undelDestName = undelDestInfo.getSubject();
          }
        } else {
          preservedInQueue = true;
          undelDestName = "SonicMQ.deadMessage";
        }
      }

      BrokerManagementNotificationsHelper.sendMessageUndeliveredNotification(Config.BROKER_NAME, getMessageID(mgram), destination, reason, preserve, preservedInQueue, undelDestName);
    }

    m_agentReg.getGSManager().processUndeliveredInterceptor(mgram, reason);
  }

  /**
   * This method tries to preserve an undelivered message. It returns the destination to which the message has been sent, or null
   * if the message was preserved in the Dead Message Queue.
   */
  private DestinationInfo preserveUndelivered(IMgram mgram, int reason, boolean delete, Hashtable dmqprops) throws InterruptedException {
    // Sends an undelivered message to the destination named in its properties or to the dead
    // message queue, recording a reason code whenever the named destination is not used. Returns
    // that destination, or null when the dead message queue is used.
    int origType = 0;
    int reasonAddedToDMQ = 0;
    DestinationInfo undelDestInfo = null;
    String undelDest = null;
    boolean previouslyUndelivered = false;

    // Clone mgram, so no changes affect caller.
    try {
      // Works on a protected clone, so property and header changes stay off the caller's message.
      mgram = (IMgram) mgram.protectedClone();
    } catch (CloneNotSupportedException e) {
      // Default cloning is supported.
    }

    // get destination from original message
    // add undelivered reason code and timestamp
    // add dmqprops if not null
    ISidebandData sd = mgram.getSidebandData();
    Hashtable props = sd.getProperties();

    AMPScratchPad scratch = null;
    boolean undelDestIsQueue = true;
    boolean undelDestIsRemoteTopic = false;
    boolean useLocalDMQ = true;
    IAgentQueue undelQueue = null;

    try {
      // A property of the wrong type is treated as absent.
      undelDest = (String) props.get("JMS_SonicMQ_destinationUndelivered");
    } catch (ClassCastException e) {
    }

    // Check for valid undeliveredDest

    if (undelDest != null) {
      // A named destination is used only when the message is marked as having one; otherwise
      // reason 26 sends it to the dead message queue.
      if (!mgram.hasUndeliveredDestination()) {
        // Source of message does not specify DMQ property
        useLocalDMQ = true;
        reasonAddedToDMQ = 26;
      } else {
        useLocalDMQ = false;
      }
    }
    if (!useLocalDMQ) {
      // The name is parsed with this broker's routing node as its default.
      undelDestInfo = new DestinationInfo(undelDest, Config.ROUTING_NODE_NAME);
      if (undelDestInfo.isQueue()) {
        if (undelDestInfo.getSubject().equals("SonicMQ.routingQueue")) {
          // Can't preserve to Routing queue
          useLocalDMQ = true;
          // The routing queue cannot receive undelivered messages: reason 25.
          reasonAddedToDMQ = 25;
        } else if (undelDestInfo.getSubject().equals("SonicMQ.deadMessage")) {
          // A remote dead message queue is not allowed
          if ((undelDestInfo.getRouting() != null) && !undelDestInfo.getRouting().equals(Config.ROUTING_NODE_NAME)) {
            // A dead message queue on another node is refused with reason 25; naming the local one
            // is handled as if nothing were named.
            useLocalDMQ = true;
            reasonAddedToDMQ = 25;
          } else {
            // The local DMQ named explicitly is handled as the default
            useLocalDMQ = true;
            undelDest = null;
            undelDestInfo = null;
          }
        }
      }
      if (!useLocalDMQ) {
        // Check to see if the message is being recycled - i.e. was it
        // originally sent to the specified DMQ location?
        if (checkPreviouslyUndelivered(undelDestInfo, mgram, props, sd)) {
          // A message already undelivered from the same destination goes to the dead message queue
          // with its current reason, after its original values were restored by
          // checkPreviouslyUndelivered.
          previouslyUndelivered = true;
          useLocalDMQ = true;
          reasonAddedToDMQ = reason;
        }
      }

      if (!useLocalDMQ) {
        undelDestIsQueue = undelDestInfo.isQueue();
        if (undelDestInfo.getRouting() != null) {
          undelDestIsRemoteTopic = undelDestInfo.isRemoteTopic();

          // A target on another node is checked against the routing configuration; a known
          // connection whose route type is not the native one gives reason 25, and an unknown
          // connection passes.
          if ((undelDestInfo.getRouting().length() > 0) && !undelDestInfo.getRouting().equals(Config.ROUTING_NODE_NAME)) {
            // DMQ is remote - check to ensure it is a sonic route
            RoutingConfiguration rc = m_agentReg.getRoutingConfig();
            RoutingConnectionInfo rci = rc.getRoutingConnection(undelDestInfo.getRouting());
            if (rci != null) {
              if (rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC) {
                useLocalDMQ = true;
                reasonAddedToDMQ = 25;
              }
            }
          }
        }
      }

    }

    // Reason, timestamp and the dead message queue's extra properties are added only on the first
    // trip; a message already undelivered keeps its original ones.
    if (!previouslyUndelivered) {
      // add property "JMS_SonicMQ_undeliveredReasonCode"
      props.put("JMS_SonicMQ_undeliveredReasonCode", Integer.valueOf(reason));
      // add property "JMS_SonicMQ_undeliveredTimestamp"
      props.put("JMS_SonicMQ_undeliveredTimestamp", Long.valueOf((new Date()).getTime()));

      // add exception properties from dmq
      if (dmqprops != null) {
        Enumeration enu = dmqprops.keys();
        while (enu.hasMoreElements()) {
          String key = (String) enu.nextElement();
          // Only extra properties whose keys start with JMS_SonicMQ_ are copied; null values are
          // skipped.
          if (key != null && key.startsWith("JMS_SonicMQ_")) {
            Object value = dmqprops.get(key);
            if (value != null)
              props.put(key, value);
          }
        }
      }
      sd.setProperties(props);
    }

    java.lang.Object origNewM, newM = mgram;
    origNewM = newM;

    origType = mgram.getType();

    // Set the message as guaranteed if it is not persistent.

    if (!((IMgram) newM).isJMSPersistent() && !delete && !((IMgram) newM).isGuarenteed()) {
      // A nonpersistent, non-guaranteed message that is not being deleted gets a tracking number,
      // cut to 48 bits, so it can be stored.
      long tracking = m_logMgr.allocSeqNo() & 0xffffffffffffL;
      ((IMgram) newM).setGuarenteed(tracking);
    }

    // Handle redirection to new destinations specified by DMQ
    if ((undelDestInfo != null) && !useLocalDMQ) {

      // Make copy of 'origNewM'
      try {
        // Redirection works on a second clone, so origNewM stays intact for falling back to the
        // dead message queue.
        newM = (IMgram) (((IMgram) origNewM).protectedClone());
      } catch (CloneNotSupportedException ex) {
      }

      ((IMgram) newM).setSubject(new Subject(undelDestInfo.getFullSubject()), 5);

      // Remove expiration time.  
      ((IMgram) newM).removeTTE();

      // Ensure proper timestamp - new subject new timestamp.
      ISidebandData newSd = ((IMgram) newM).getSidebandData();
      // The redirected copy loses its expiration and gets a new timestamp.
      newSd.setTimestamp(System.currentTimeMillis());

      // Type 12 is used for a queue target and type 2 otherwise.
      if (undelDestIsQueue) {
        if (checkDebugFlags(64) && origType == 2) {
          debug("*** origType = NORMAL_TYPE; newType = QUEUE_NORMAL_TYPE");
        }
        ((IMgram) newM).setType((byte) 12);
      } else {
        ((IMgram) newM).setType((byte) 2);
      }
      // Don't re-use local queue name from original message
      ((IMgram) newM).getBrokerHandle().setLocalQueueName(null);

      ((IMgram) newM).getRoutingHandle().setRouting(undelDestInfo.getRouting());

      // A local topic target needs a scratch pad for subscriber lookup and has no single queue;
      // queue targets and remote topics are resolved to a queue.
      if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
        // Pub-sub redirection needs a scratch pad

        undelQueue = null;
        scratch = new AMPScratchPad();
        scratch.m_dmqOverride = true;
      } else {
        undelQueue = resolveQueue(undelDestInfo.getISubject(), undelDestInfo.getRouting(), !undelDestIsQueue);
        // if no queue, fall back to the DMQ
        if (undelQueue == null) {
          // No queue resolved: reason 22.
          useLocalDMQ = true;
          reasonAddedToDMQ = 22;
        }
        // if no space could be reserved, fall back to the DMQ
        else if (!checkUnblockedAndReserveSync((IMgram) newM, null, null, undelQueue, (undelQueue == m_routingQ), null)) {
          // Reservation failed: reason 9 when the message is larger than the target's maximum
          // size, otherwise 23.
          if (((IMgram) newM).getEnqueuedSize() > undelQueue.getMaxQueueSizeInBytes()) {
            reasonAddedToDMQ = 9;
          } else {
            reasonAddedToDMQ = 23;
          }
          useLocalDMQ = true;
        }
      }

      if (!useLocalDMQ) {
        if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
          // Do the publish reservation phase, with no publisher.
          m_agentReg.getMsgProc().lookUpSubscribers((IMgram) newM, scratch, null);

          // If any queues, try to reserve queue space.
          if (scratch.m_ptpClients.m_count > 0) {
            // Subscriber queue space is reserved as for a normal publish, with no publisher.
            if (!reserveQSpace((IMgram) newM, null, scratch.m_ptpClients)) {
              useLocalDMQ = true;
            }
          }

          // Look for topic flow control on subscribers.
          if (m_agentReg.getMsgProc().checkTopicFlowControlForUndelivered((IMgram) newM, scratch.m_guarClients) || m_agentReg.getMsgProc().checkTopicFlowControlForUndelivered((IMgram) newM, scratch.m_relClients)) {
            // Topic flow control on guaranteed or reliable subscribers also sends the message to
            // the dead message queue.
            useLocalDMQ = true;

            // Undo the queue space reserved for the queue subscribers
            if (scratch.m_ptpClients.m_count > 0) {
              // Releases count times the enqueued size from the routing queue. Example: 2 queue
              // subscribers and a 1,000-byte message release 2,000 bytes.
              m_routingQ.unreserve(scratch.m_ptpClients.m_count * ((IMgram) newM).getEnqueuedSize());
            }
          }

          if (useLocalDMQ) {
            // Reason 24 covers both failures above, and the dispatch already prepared in the
            // scratch pad is undone.
            reasonAddedToDMQ = 24;
            scratch.undoPubDispatch();
          }
        }
      }
      else {
        // Back to the message as it was before redirection, keeping the reason and timestamp
        // already added.
        newM = origNewM; // Revert to the mgram as it was before redirection
      }
    }

    if (undelDestInfo == null || useLocalDMQ) {

      // Use the DMQ.
      undelDestIsQueue = true;
      undelDestIsRemoteTopic = false;
      // The dead message queue is always treated as a local queue target.
      undelQueue = m_dmq;
    }

    ISidebandData newSd = ((IMgram) newM).getSidebandData();
    Hashtable newProps = newSd.getProperties();

    boolean setProperties = false;

    // The reason it went to the dead message queue is recorded only when a destination was named
    // but not used.
    if ((undelDest != null) && useLocalDMQ) {
      setProperties = true; //The actual undelDest was not used.
      newProps.put("JMS_SonicMQ_undeliveredReasonAddedToDMQ", Integer.valueOf(reasonAddedToDMQ));
    }
    if (!previouslyUndelivered) {
      setProperties = true;
      newProps.put("JMS_SonicMQ_undeliveredBrokerName", Config.BROKER_NAME);

      // Add undeliveredNodeName property
      newProps.put("JMS_SonicMQ_undeliveredNodeName", Config.ROUTING_NODE_NAME);

      // Add original expiration and timestamp
      if (((IMgram) origNewM).isTTE()) {
        // Records the original expiration, 0 when the message never expires, and the original
        // timestamp.
        newProps.put("JMS_SonicMQ_undeliveredOriginalJMSExpiration", Long.valueOf(((IMgram) origNewM).getTTE()));
      } else {
        // new TTE is zero - ie, never expires
        newProps.put("JMS_SonicMQ_undeliveredOriginalJMSExpiration", Long.valueOf(0));
      }
      newProps.put("JMS_SonicMQ_undeliveredOriginalJMSTimestamp", Long.valueOf(sd.getTimestamp()));

      // Add original dest
      String origDest = ((IMgram) origNewM).getSubject().getJMSName();
      if (origDest == null)
        origDest = ""; // some messages have no destination
      // Example: if getJMSName gives "orders" for a point-to-point message routed to NodeB, the
      // recorded value is "$Q.NodeB::orders".
      String routingNode = ((IMgram) origNewM).getRouting();
      if (routingNode != null)
        origDest = routingNode + "::" + origDest;
      if (((IMgram) origNewM).isPTP()) // Add prefix for queue
        origDest = "$Q." + origDest;
      newProps.put("JMS_SonicMQ_undeliveredOriginalJMSDestination", origDest);
    }
    // Changes to newProps take effect only once written back through setProperties.
    if (setProperties) {
      // must set properties in the SBD (can't use newProps alone)
      newSd.setProperties(newProps);
    }

    ((IMgram) newM).getBrokerHandle().setFromDB(false);

    if (((IMgram) newM).getRoutingHandle().isGSAPublication()) {
      ((IMgram) newM).getRoutingHandle().setGSAPublication(false);
    }

    // Now, dispatch the message

    if (!undelDestIsQueue && !undelDestIsRemoteTopic) {
      if (checkDebugFlags(64) && origType == 2) {
        debug("*** origType = NORMAL_TYPE; calling deliverNonBatchedMgram ");
      }
      // Local topic targets are delivered through the message processor with the prepared scratch
      // pad.
      m_agentReg.getMsgProc().deliverNonBatchedMgram((IMgram) newM, scratch, null);
    } else {
      // If the default DMQ is explicitly named but it doesn't
      // exist, then we'll get a null queue
      if (undelQueue == m_dmq && m_dmq == null) {
        // Only a missing dead message queue leaves the message unpreserved; a warning is logged at
        // level 2.
        BrokerComponent.getComponentContext().logMessage("Warning: Could not preserve message " + getMessageID(mgram) + ". Dead message queue does not exist.", 2);
      } else {
        if (checkDebugFlags(64) && origType == 2) {
          debug("*** origType = NORMAL_TYPE; calling moveMsg");
        }
        // The message is moved in the store to the target name; delete decides whether the
        // original store entry goes.
        m_qMsgStateMgr.moveMsg((IMgram) newM, true, undelQueue.getQueueName(), delete, (undelQueue.getQueueType() == 1));
        // The default DMQ is counted for capacity - so
        // reserve space to reflect it's in-memory acquisition
        if (undelQueue == m_dmq) {
          // The dead message queue's space is reserved here because the put below does no
          // reservation of its own.
          m_dmq.reserve((IMgram) newM);
        }
        // Delivered without further reservation and without logging, as its store entry was moved
        // above.
        handlePutMgramInternal((IMgram) newM, null, null, undelQueue, false, (undelQueue == m_routingQ), true);
      }
    }

    return useLocalDMQ ? null : undelDestInfo;
  }

  private boolean checkPreviouslyUndelivered(DestinationInfo undelDestInfo, IMgram mgram, Hashtable props, ISidebandData sd) {

    // Return true IFF the routing node and the subject of the message
    // match the undelivered destination. If the original values are
    // found in the properties, they are restored in the mgram.

    String routing = mgram.getRoutingHandle().getRouting();
    // A pub/sub GSA publication's routing is ignored, and a null or empty node on either side
    // means this broker's node.
    String undelRouting = undelDestInfo.getRouting();
    if (mgram.isPubSub() && (routing != null) && mgram.getRoutingHandle().isGSAPublication()) {
      routing = null;
    }
    if (routing == null || routing.length() == 0) {
      routing = Config.ROUTING_NODE_NAME;
    }
    if (undelRouting == null || undelRouting.length() == 0) {
      undelRouting = Config.ROUTING_NODE_NAME;
    }

    // On a match the original expiration, timestamp, destination, type and routing are restored
    // from the properties; if either the expiration or the timestamp property is missing, unboxing
    // null throws NullPointerException and nothing is restored, but the result is still true.
    if (routing.equals(undelRouting) && mgram.getSubject().getSubjectString().equals(undelDestInfo.getFullSubject())) {

      long origExpiration = 0;
      long origTimestamp = 0;
      String origDest = null;
      boolean origValuesFound = true;

      // Check for the properties. Noting if one is missing.
      // Load mgram with the original values from the headers.
      try {
        //use NullPointerException to indecate not undelivered before
        origExpiration = ((Long) props.get("JMS_SonicMQ_undeliveredOriginalJMSExpiration")).longValue();
        origTimestamp = ((Long) props.get("JMS_SonicMQ_undeliveredOriginalJMSTimestamp")).longValue();
        try {
          origDest = (String) props.get("JMS_SonicMQ_undeliveredOriginalJMSDestination");
        } catch (ClassCastException e) {
        }
      } catch (NullPointerException e) {
        // can't use origExpiration / origTimestamp
        origValuesFound = false;
      }
      if (origValuesFound) {
        mgram.setTTE(origExpiration);
        sd.setTimestamp(origTimestamp);
        // The restored destination is parsed with this broker's node as its default routing; a
        // queue gets type 12, anything else type 2, and the local queue name is cleared.
        DestinationInfo origDestInfo = new DestinationInfo(origDest, Config.ROUTING_NODE_NAME);

        mgram.getRoutingHandle().setRouting(origDestInfo.getRouting());
        mgram.setSubject(new Subject(origDestInfo.getFullSubject()), 5);

        if (origDestInfo.isQueue()) {
          mgram.setType((byte) 12);
        } else {
          mgram.setType((byte) 2);
        }
        mgram.getBrokerHandle().setLocalQueueName(null);
      }
      return true;
    }
    return false;
  }

  // Returns a Boolean or String valued message property as a boolean
  public boolean getBooleanProperty(IMgram m, String p) {
    // A missing property, a missing property table or any other type gives false. A string counts
    // as true when it equals "true" ignoring case, as Boolean.valueOf does.
    boolean b = false;
    ISidebandData sd = m.getSidebandData();

    Hashtable props = sd.getProperties();
    if (props != null && props.containsKey(p)) {
      Object value = props.get(p);
      if (value instanceof Boolean) {
        b = ((Boolean) value).booleanValue();
      } else if (value instanceof String) {
        b = ((Boolean.valueOf((String) value)).booleanValue());
      } else
        b = false;
    }
    return b;
  }

  /**
   * Builds "ID:" + hex broker id + ":" + hex connection and local id + ":" + uppercase hex
   * timestamp. Example: broker 255, connection 16 and timestamp 4095 give "ID:ff:10:FFF"; only the
   * last part is uppercased.
   */
  String getMessageID(IMgram m) {
    final String sep = ":";

    ISidebandData sd = m.getSidebandData();

    StringBuffer id = new StringBuffer();

    id.append("ID:");
    id.append(Long.toHexString(sd.getBrokerID())).append(sep);
    id.append(Long.toHexString(sd.getConnectionAndLocalID())).append(sep);
    id.append(Long.toHexString(sd.getTimestamp()).toUpperCase());

    return id.toString();
  }

  String formatReason(int reason) {
    // Example: reason 5 gives "Reason = 5".
    return("Reason = "+reason);
  }

  void writeExceptionDetails(Envelope envelope, Message reply, Exception e, int errcode) throws IOException {
    // The client's session version is found from the reply subject; any failure keeps 32.
    byte clientSessionVer = 32; // default client session version

    try {
      long clientID = AddrUtil.getIdFromDirectedSubject(envelope.getReplySubject());
      clientSessionVer = m_agentReg.getClient(clientID).getClientSessionVer();
    } catch (Exception ex) {
      // if the client has been gone already, default setting is good
    }

    String classname = e.getClass().getName();
    String errmsg = e.getMessage();
    // The class name is prefixed except for code -42. Example: an IOException "closed" with code 1
    // gives "java.io.IOException: closed".
    if (errcode != -42)
      errmsg = classname+((errmsg==null)?("") :(": "+errmsg));
    // Session version 22 gets the message as a serialized Exception with no code; others get the
    // text followed by the int code.
    if (clientSessionVer == 22) {
      reply.writeObject(new Exception(errmsg));
    } else {
      reply.writeUTF(errmsg);
      reply.writeInt(errcode);
    }
  }

  /**
   * Returns the installed ITempQueueDeleteListener, or null if none is installed.
   */
  public ITempQueueDeleteListener getTempQueueDeleteListener() {
    // Returns the listener set by setTempQueueDeleteListener, or null.
    return m_tempQDeleteListener;
  }

  /**
   * Install a ITempQueueDeleteListener on the local broker routing node,
   * replacing any prior listener.
   * 
   * To uninstall the listener, pass in null.
   */
  public void setTempQueueDeleteListener(ITempQueueDeleteListener listener) {
    // A null listener stops removeTemporaryQueue from reporting deletions.
    m_tempQDeleteListener = listener;
  }

  /**
   * Send a final response to a request, with success. 
   */
  private final void sendSuccessReply(Envelope env, Session session) {
    // With no envelope there is no request to answer. The reply goes through the given session, or
    // the admin session when none is given; an IOException is ignored.
    if (null == env)
      return;

    try {
      final Message reply = new Message();

      // true for success
      reply.writeBoolean(true);

      // Publish reply
      if (null != session) {
        session.reply(reply, env);
      } else {
        // provide an admin session to handle this request...
        AgentAdminSession adminSession = AgentRegistrar.getAgentRegistrar().getAdminSession();
        if (null != adminSession) {
          adminSession.reply(reply, env, false);
        }
      }
    } catch (IOException ioe) { // Probably session close
    }
  }

  /**
   * Send a failure response, using the specified error code.
   */
  private final void sendErrorReply(Session session, Envelope env, Exception e, int errorCode) {
    // Writes false and the error details and replies on the given session; an IOException is
    // ignored.
    try {
      Message reply = new Message();

      // success - false
      reply.writeBoolean(false);

      // error code
      writeExceptionDetails(env, reply, e, errorCode);

      session.reply(reply, env);
    } catch (IOException ioe) { // Probably session close
    }
  }

    /**
     * Creates a queue or updates an existing one from a request holding a UTF name, an int
     * attribute count and that many name/value pairs. A new queue takes default values for
     * anything not given; an existing one changes only the attributes sent. Security and general
     * exceptions end the handler without a reply.
     */
    private class AdminCreateQueueHandler extends DebugObject
        implements IMessageHandler
    {

        // constructor to ensure DebugObject is restored correctly.
        AdminCreateQueueHandler()
        {
            super("AgentQueueProcessor.AdminCreateQueueHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            // Only requests are answered; other messages are ignored.
            if (!env.isRequest())
                return;

            Message   msg     = env.getMessage();
            Message   reply   = new Message();

            try
            {
                //
                // If the queue already exists, then it will be in the m_queues table.
                //
                IAgentQueue iaq = null;
            	try
            	{
                    String queueName, addr;

                    queueName = msg.readUTF();
                    int numAttrs = msg.readInt();
                    addr = "$Q." + queueName;
    				if (DEBUG)
    					debug("Set Queue NAME: " + queueName + ", ADDR:" + addr);

    				// is this queue in existance already?
    				synchronized(m_queues_lock)
    				{
    				    iaq = m_queues.get(queueName);
    				}
    				if (iaq == null)
    				{
    	                if (DEBUG)
    	                    debug("Queue does not exist, creating...");

    				    boolean    readOnly   = false,
    				    readExclusive  = false,
            				writeOnly      = false,
            				writeExclusive = false;
                        // Defaults: 1536 KB save threshold and the configured maximum size for
                        // admin-created queues.
                        int        saveThreshold = 1536;
                        int        maxQSize    = Config.MAX_ADMINISTRATIVELY_CREATED_QUEUE_SIZE;   // default to value from config.
                        boolean	   global  = false;
                        boolean    clustered = false;

                        String   nm = null;
                        // Each value is read in full even when unused, as for retrieveThreshold,
                        // so the next attribute name starts at the right place in the stream.
                        for (int i = 0; i < numAttrs; ++i)
                        {
                            nm = msg.readUTF();
                            if (nm.equals("global"))
                                global = msg.readBoolean();
                            else if (nm.equals("readExclusive"))
                                readExclusive = msg.readBoolean();
                            else if (nm.equals("readOnly"))
                                readOnly = msg.readBoolean();
                            else if (nm.equals("writeExclusive"))
                                writeExclusive = msg.readBoolean();
                            else if (nm.equals("writeOnly"))
                                writeOnly = msg.readBoolean();
                            else if (nm.equals("retrieveThreshold"))
                                msg.readInt();
                            else if (nm.equals("saveThreshold"))
                                saveThreshold = msg.readInt();
                            else if (nm.equals("maxQueueSize"))
                                maxQSize = msg.readInt();
                            else if (nm.equals("clustered"))
                                clustered = msg.readBoolean();
                            //ignore a unknown attribute
                        }

    				    // create the queue
    				    if (queueName.equals("SonicMQ.routingQueue"))
    				    {
                            // The routing queue is never global, whatever the request says.
                            iaq = m_qfactory.createAgentQueue(
                                                        4,
                                                        "SonicMQ.routingQueue",
                                                        maxQSize);
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
                            iaq.setGlobal(false);  // force global to be false!
    				    }
    				    else if (queueName.equals("SonicMQ.deadMessage"))
    				    {
                            // The dead message queue keeps the requested global flag but has no
                            // flow control.
                            iaq = m_qfactory.createAgentQueue(
                                    3,
                                    "SonicMQ.deadMessage",
                                    maxQSize);
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
                            iaq.setGlobal(global);
                            //
                            // dead message queue has no flow control.
                            //
                            iaq.setFlowControl(false);
    				    }
    				    else
    				    {
    				        // create a regular queue
                            iaq = m_qfactory.createAgentQueue(
                                    0,
                                    queueName,
                                    maxQSize);
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveThreshold);
                            iaq.setGlobal(global);
                            iaq.setClustered(clustered);
    				    }

                        // all queues support exclusive modes
    				    iaq.setReadExclusiveMode(readExclusive);
    				    iaq.setReadOnlyMode(readOnly);
    				    iaq.setWriteExclusiveMode(writeExclusive);
    				    iaq.setWriteOnlyMode(writeOnly);

                        // connect, and start the queue.
                        connectQueue(iaq);
                        // A queue created here starts at once, whether or not startQueues has run.
                        iaq.start();


                        // advertise the queue if it is global.
                        if (global)
                            advertiseGlobal(queueName);
    	                if (DEBUG)
    	                    debug("Queue started.");
    				} // queue was created
    				else
    				{
                        String   nm = null;
    				    boolean  gval     = false;
    				    boolean  clusteredval = false;
    				    boolean  bval     = false;
    				    int      ival     = 0;
                        boolean  saveSet  = false;
                        int      saveValue= 0;

    				    // Same wire format as above; each value is applied as it is read.
    				    for (int i = 0; i < numAttrs; ++i)
    				    {
    				        nm = msg.readUTF();
    				        if (nm.equals("global"))
    				        {
    				            gval = msg.readBoolean();
    				            if (DEBUG)
    				                debug("Setting GLOBAL_QUEUE = " + gval);
    				            // skip checks for special global queues.
    				            if (queueName.equals("SonicMQ.deadMessage") ||
    				                queueName.equals("SonicMQ.routingQueue"))
    				            {
    				                // do Nothing
    				            }
    				            else
    				            {
        				            // Global state changes only on the flip, with matching
        				            // advertising; the routing and dead message queues ignore it.
        				            boolean wasGlobal = iaq.isGlobal();
        				            if (wasGlobal != gval)
        				            {
                                        iaq.setGlobal(gval);
                                        if (gval)
                                            advertiseGlobal(queueName);
                                        else
                                            unadvertiseGlobal(queueName);
        				            }   // state actually changed
    				            } // not the two special queues
    				        }   // read global directive
                            else if (nm.equals("clustered"))
                            {
                                clusteredval = msg.readBoolean();
                                debug("Setting CLUSTERED_QUEUE = " + clusteredval);
                                // skip checks for special global queues.
                                if (queueName.equals("SonicMQ.deadMessage") ||
                                    queueName.equals("SonicMQ.routingQueue"))
                                {
                                    // do Nothing
                                }
                                else
                                {
                                    boolean wasClustered = iaq.isClustered();
                                    if (wasClustered != clusteredval)
                                    {
                                        iaq.setClustered(clusteredval);
                                    }   // state actually changed
                                } // not the two special queues
                            }   // read clustered directive
    				        else if (nm.equals("readExclusive"))
    				        {
    				            bval = msg.readBoolean();
    				            if (DEBUG)
    				                debug("Setting READ_EXCLUSIVE = " + bval);
    				            iaq.setReadExclusiveMode(bval);
    				        }
    				        else if (nm.equals("readOnly"))
    				        {
                                bval = msg.readBoolean();
                                if (DEBUG)
                                    debug("Setting READ_ONLY = " + bval);
                                iaq.setReadOnlyMode(bval);
    				        }
    				        else if (nm.equals("writeExclusive"))
    				        {
    				            bval = msg.readBoolean();
    				            if (DEBUG)
    				                debug("Setting WRITE_EXCLUSIVE = " + bval);
    				            iaq.setWriteExclusiveMode(bval);
    				        }
    				        else if (nm.equals("writeOnly"))
    				        {
                                bval = msg.readBoolean();
                                if (DEBUG)
                                    debug("Setting WRITE_ONLY = " + bval);
                                iaq.setWriteOnlyMode(bval);
    				        }
    				        else if (nm.equals("retrieveThreshold"))
    				        {
                                ival = msg.readInt();
                                if (DEBUG)
                                    debug("Setting retrieve threshold = " + ival);
    				        }
    				        else if (nm.equals("saveThreshold"))
    				        {
                                ival = msg.readInt();
                                if (DEBUG)
                                    debug("Setting save threshold = " + ival);
                               // For non persist queue saveThreshold does not apply! - ignore
                               if (iaq.getQueueType() != 1)
                               {
                                    // A save threshold is kept for applying after the loop, except
                                    // on type-1 queues, where it does not apply.
                                    saveSet = true;
                                    saveValue = ival;
                               }
    				        }
    				        else 
    				        	if (nm.equals("maxQueueSize")) {
                                ival = msg.readInt();
                                if (DEBUG) debug("Setting max queue size = " + ival);
                                iaq.setMaxQueueSizeInKiloBytes(ival);
                                if (DEBUG) debug("Checking max queue size = " + iaq.getMaxQueueSizeInKiloBytes());
    				        }
    				    } // for each attriubte

    				    // apply the save threshold once all attributes have been read
                        if (saveSet)
                        {
                            ((ISavableAgentQueue)iaq).setSaveThresholdInKiloBytes(saveValue);
                            // Applied once after all attributes are read, so a repeated
                            // saveThreshold attribute leaves the last value.
                            saveSet = false;
                            if (DEBUG)
                            	debug("Checking save threshold = " + ((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes());
                        }

                        
                        if (DEBUG)
                            debug("updated attributes in Queue Registry");
    				} // queue already existed!

            	} // try
            	catch (IOException e)
            	{
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe){}
            	}

            	// Reached after either branch succeeded; a read error has already replied and
            	// returned.
            	reply.writeBoolean(true);
                s.reply(reply, env);
            }
            catch (ESecurityPolicyViolation e)
            {}
            catch (EGeneralException e2) {}
        } // handle message
    } // AdminCreateQueueHandler

    /**
     * Deletes an admin queue by name. The routing and dead message queue names return without any
     * reply. A missing queue gets false with an EGeneralException; otherwise the queue is
     * disconnected, closed, cleared, dropped from flow control and withdrawn if global.
     */
    private class AdminDeleteHandler extends DebugObject implements IMessageHandler
    {

        // constructor to ensure DebugObject is restored correctly.
        AdminDeleteHandler()
        {
            super("AgentQueueProcessor.AdminDeleteHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG) debug("AgentQueueProcessor.AdminDeleteHandler starting");

            if (!env.isRequest()) 
            	return;

            Message   msg     = env.getMessage();
            Message   reply   = new Message();
            
            //
            // If the queue exists, then it will be in the m_queues table.
            //
            try
            {
                IAgentQueue iaq      = null;
                String      queueName= null;
                try
                {
                    queueName = msg.readUTF();

                    // verify we do not delete the global queues SonicMQ.routingQueue and SonicMQ.deadMessage!
                    if (queueName.equals("SonicMQ.routingQueue")) 
                    	return;
                    if (queueName.equals("SonicMQ.deadMessage")) 
                    	return;
                    
                    if (DEBUG)
    	                debug("Delete Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);

                    // is this queue in existance already?
    				synchronized(m_queues_lock)
    				{
    				    iaq = m_queues.get(queueName);   // should exist
    				}

    				// if the queue does not exist, reply with an error
    				if (iaq == null)
    				{
    				    // queue does not exist!
                        reply.writeBoolean(false);
                        EGeneralException re = new EGeneralException(0, "");
                        reply.writeObject(re);
                        s.reply(reply, env);
                        return;
    				}
            	} // try
            	catch (IOException e)
            	{
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe)
                    {}
                }
                try
                {
                    // Taken out of the table first, so new messages stop resolving to it before it
                    // is closed and cleared.
                    disconnectQueue(queueName);
                    iaq.close();
                    iaq.clear();
                    // remove the queue from the flow control manager as well.
                    m_agentReg.getFlowControlManager().onQueueDelete(iaq.getQueueAddress());

                    if (iaq.isGlobal())
                    {
                        RouterManager rm = m_agentReg.getRouterManager();
                        if (rm != null)
                        {
                            RouteForwarder rf = rm.getRouteForwarder();
                            rf.onRemoveGlobal(Config.ROUTING_NODE_NAME, queueName);
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interruption while clearing replies false with the exception; the queue
                    // is already out of the table by then.
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(ex);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe)
                    {}
                }

    			// return success
    	        reply.writeBoolean(true);
    	        s.reply(reply, env);
        	}
        	catch (ESecurityPolicyViolation e)
        	{
        	}
        	catch (EGeneralException e2)
            {
            }
        } // handle message

    } // AdminDeleteHandler

    /**
     * Empties a queue by name. A missing queue gets false with an EGeneralException; an
     * interruption gets false with the exception; success gets true.
     */
    private class AdminClearQueueHandler extends DebugObject
        implements IMessageHandler
    {

        AdminClearQueueHandler()
        {
            super("AgenQueueProcessor.AdminClearQueueHandler");
        }
        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("AdminClearQueueHandler received message");

            // requests only
            if (!env.isRequest()) 
            	return;

            Message   msg     = env.getMessage();
            Message   reply   = new Message();

            try
            {
                IAgentQueue iaq = null;
                try
                {
                    String queueName = msg.readUTF();
                    String addr = "$Q." + queueName;

                    if (DEBUG)
                        debug("Clear Queue NAME: " + queueName + ", ADDR:" + addr);
                    synchronized(m_queues_lock)
                    {
                        iaq = m_queues.get(queueName);
                    }

                    if (iaq == null)
                    {
                        // queue does not exist!
                        reply.writeBoolean(false);
                        EGeneralException re = new EGeneralException(0, "");
                        reply.writeObject(re);
                        s.reply(reply, env);
                        return;
                    }
                }
                catch (IOException e)
                {
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(e);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe){}
                }

                try
                {
                    iaq.clear();
                }
                catch (InterruptedException ex)
                {
                    try
                    {
                        reply.writeBoolean(false);
                        reply.writeObject(ex);
                        s.reply(reply, env);
                        return;
                    }
                    catch (IOException ioe){}
                }

                reply.writeBoolean(true);
                s.reply(reply, env);
            }
            catch (ESecurityPolicyViolation e)
            {}
            catch (EGeneralException e2) {}

            if (DEBUG)
                debug("AdminClearQueueHandler: processed message");

        } // handle message
    }// AdminClearQueueHandler


    /**
     * Lists queues whose names start with the requested prefix, an empty prefix meaning all.
     * Matches are collected under the table lock and written after it is released.
     */
    private class AdminGetQueuesHandler extends DebugObject implements IMessageHandler
    {

        AdminGetQueuesHandler()
        {
            super("AgentQueueProcessor.AdminGetQueuesHandler");
        }

        public void handleMessage(Session s, Envelope env) {
            // ignore anything but requests
            if (!env.isRequest()) {
                return;
            }

            Message msg = env.getMessage();
            Message reply = new Message();

            try {
                String prefix = msg.readUTF();
                reply.writeBoolean(true);
                boolean useFilter = ((prefix.length()) > 0);

                Vector matches = new Vector();

                // First collect all the queues that must be returned in matches within one
                // synchronized block, then write them to the reply outside of it.

                IAgentQueue iaq = null;
                synchronized (m_queues_lock) {
                    // build matches vector!
                    Enumeration test = m_queues.elements();
                    while (test.hasMoreElements()) 
                    {
                        iaq = (IAgentQueue) test.nextElement();

                        if (useFilter) 
                        {
                            if (iaq.getQueueName().startsWith(prefix)) 
                            {
                                matches.addElement(iaq);
                            }
                        } 
                        else 
                        {
                            matches.addElement(iaq);
                        }
                    } // while
                } // synchronized

                // write the count and the attributes of each matching queue to the reply

                int numQueues = matches.size();
                Enumeration enu = matches.elements();
                // Per queue: name, global, clustered, read-exclusive, read-only, write-exclusive,
                // write-only, an int 0, save threshold in KB (0 when not savable), maximum size in
                // KB and total enqueued.
                reply.writeInt(numQueues);
                iaq = null;
                while (enu.hasMoreElements()) 
                {
                    iaq = (IAgentQueue) enu.nextElement();

                    // A write failure for one queue is ignored and the loop goes on to the next.
                    try 
                    {
                        reply.writeUTF(iaq.getQueueName());                     // queue name
                        reply.writeBoolean(iaq.isGlobal());                     // global property 
                        reply.writeBoolean(iaq.isClustered());                  // clustered property
                        reply.writeBoolean(iaq.isReadExclusive());				// read exclusive
                        reply.writeBoolean(iaq.isReadOnly());					// read only
                        reply.writeBoolean(iaq.isWriteExclusive());				// write exclusive
                        reply.writeBoolean(iaq.isWriteOnly());					// write only
                        reply.writeInt(0);                                  	// always 0
                        
                        if (iaq instanceof ISavableAgentQueue) 
                        {
                            reply.writeInt(((ISavableAgentQueue)iaq).getSaveThresholdInKiloBytes());     // threshold value in KiloBytes
                        } 
                        else 
                        {
                            reply.writeInt(0);                                  // 0 size if not savable
                        }
                        reply.writeInt(iaq.getMaxQueueSizeInKiloBytes());             // maximum size of queue
                        reply.writeInt(iaq.getTotalEnqueued());						//total enqueued
                        
                    } 
                    catch (IOException ioe){}
                }

                s.reply(reply, env);
            } 
            catch (ESecurityPolicyViolation e) 
            {
            } 
            catch (EGeneralException e2) {}
            catch (IOException ioe) 
            {
                reply.writeBoolean(false);
            }
        }
    }

    // process a request to open a receiver on a queue
    private class OpenReceiverHandler extends DebugObject
        implements IMessageHandler
    {
        /**
         * Opens a receiver for the client named by the admin subject; an invalid subject gets no
         * reply. Failures reply false with a text and a code: 3 for an exclusive queue already
         * open, 2 for unauthorized, 1 for a selector error, 3005 for an unknown queue and 0
         * otherwise.
         */
        OpenReceiverHandler()
        {
            super("AgentQueueProcessor.OpenReceiverHandler");
        }
        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("received message");

            boolean success = false;
            String errmsg = null;
            String queueName = null;
            int    errcode = 0;
            long   clientId = 0;

            // get the cid
            try
            {
                clientId = AddrUtil.getIdFromAdmin(env.getSubject());
                if (DEBUG)
                    debug("CID: " + clientId);
            }
            catch (EInvalidAdminAddress e)
            {
                errmsg = "Invalid admin subject: " + env.getSubject();
                if (DEBUG)
                    debug(errmsg);
                return;
            }

            Message reply = new Message();
            Message msg   = env.getMessage();
            try
            {
                queueName = msg.readUTF();
                String selector   = msg.readUTF();

                if (DEBUG)
                    debug("Name: " + queueName + ", Selector: " + selector);
                // A null result means the receiver is open.
                if ((errmsg = createQueueReceiver(clientId, queueName, selector)) == null)
                {
                    success = true;
                }
            }
            catch(EExclusiveQueueOpen eqo)
            {
                errmsg  = eqo.getMessage();
                errcode = 3;
            }
            catch(EUnauthorizedClient ucex)
            {
                errmsg = progress.message.client.prAccessor.getString("NOT_AUTH_RECV") + queueName;
                errcode = 2;
            }
            catch(IOException e)
            {
                errmsg = "Exception while reading request:" + e.getMessage();
            }
            catch(ParseException pe)
            {
                errmsg =  pe.getMessage();
                errcode = 1;
            }
            catch(TokenMgrError tme)
            {
                errmsg =  tme.getMessage();
                errcode = 1;
            }

            // send reply
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                }
                else
                {
                    // a missing queue gets its own error code
                    if (errmsg.indexOf(prAccessor.getString("Q_NOT_FOUND"))>=0)
                    {
                        // The not-found text comes from createQueueReceiver with code 0 left
                        // unset, so this sets 3005 for it.
                        errcode=3005;
                    }
                    
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }

                s.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            }
            catch (IOException e)
            {
                if (DEBUG)
                    debug(e.getMessage());
            }
        } // HANDLE
    } // OpenReceiverHandler

    // process a request to open a sender on a queue
    private class OpenSenderHandler extends DebugObject
        implements IMessageHandler
    {
        /**
         * Checks that a sender may be opened; nothing about the sender is recorded. The request
         * holds the queue name, then a boolean saying whether a routing node name follows.
         */
        OpenSenderHandler()
        {
            super("AgentQueueProcessor.OpenSenderHandler");
        }

        public void handleMessage(Session s, Envelope env)
        {
            if (DEBUG)
                debug("received message");

            boolean success = false;
            String errmsg = null;
            int    errcode = 0;

            Message reply = new Message();
            Message msg   = env.getMessage();
            try
            {
                String queueName = msg.readUTF();
                String node      = (msg.readBoolean()) ? msg.readUTF() : null;

                if (DEBUG)
                    debug("Name: " + queueName + " Routing Node: " + node);

                // An empty name fails with code 0.
                if ((queueName == null) || queueName.equals(""))
                {
                    errmsg = prAccessor.getString("NULL_Q_NAME");
                }
                else
                {
                    // queueName is a real name - but does it exist (only on local brokers!)
                    if (node == null)
                    {
                    	// local connect - which is allowed if queue is on this node
                        IAgentQueue iaq = null;
                        synchronized(m_queues_lock)
                        {
                            iaq = m_queues.get(queueName);   // should exist
                        }
                                                
                        if (iaq != null)
                        {
                            // queue exists
                            success = true;

                            if (DEBUG)
                                debug("Opened sender");
                        }
                        else
                        {
                            errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
                            errcode=3005;
                        }
                    }
                    else
                    {
                    	// remote connect, we allow it
                        success = true;

                        if (DEBUG)
                            debug("Opened remote sender");
                    }
                }

            }
            catch(IOException e)
            {
                errmsg = prAccessor.getString("EXCEPTION_READING_REQUEST") + e.getMessage();
            }

            // send reply
            try
            {
                if (success)
                {
                    reply.writeBoolean(true);
                }
                else
                {
                    reply.writeBoolean(false);
                    reply.writeUTF(errmsg);
                    reply.writeInt(errcode);
                    if (DEBUG)
                        debug("request failed: " + errmsg);
                }

                s.reply(reply, env);
                if (DEBUG)
                    debug("reply sent");
            }
            catch (IOException e)
            {
                if (DEBUG)
                    debug(e.getMessage());
            }
        } // HANDLE
    }

  private class OpenBrowserHandler extends DebugObject
    implements IMessageHandler
  {
    /**
     * Opens a browser on a queue for the client named by the admin subject and records it in
     * m_clientBrowserReg; an invalid subject gets no reply. An empty selector means none.
     */
    OpenBrowserHandler()
    {
      super("AgentQueueProcessor.OpenBrowserHandler");
    }

    public void handleMessage(Session session, Envelope env)
    {
      if (this.DEBUG) {
        debug("received message");
      }
      boolean success = false;
      String errmsg = null;
      int errcode = 0;
      long clientId = 0L;
      try
      {
        clientId = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG) {
          debug("CID: " + clientId);
        }
      } catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin subject: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      Message reply = new Message();
      Message msg = env.getMessage();
      try
      {
        String queueName = msg.readUTF();
        String selector = msg.readUTF();

        if (this.DEBUG) {
          debug("Name: " + queueName + ", Selector: " + selector);
        }
        if ((queueName != null) && (!queueName.equals("")))
        {
          IAgentQueue iaq = null;
          synchronized (AgentQueueProcessor.this.m_queues_lock) {
            iaq = AgentQueueProcessor.this.m_queues.get(queueName);
          }
          if (iaq != null) {
            if (selector.equals("")) {
              selector = null;
            }
            iaq.openBrowse(clientId, selector);
            AgentQueueProcessor.this.registerQueueBrowser(clientId, iaq);
            success = true;
            if (this.DEBUG)
              debug("Opened browser");
          }
          else
          {
            errmsg = prAccessor.getString("Q_NOT_FOUND") + queueName;
            // An unknown queue fails with code 3005; an empty name fails with code 0.
            errcode = 3005;
          }
        } else {
          errmsg = "Null or empty queue name";
        }
      } catch (IOException e) {
        errmsg = "Exception while reading request:" + e.getMessage();
      } catch (ParseException pe) {
        errmsg = pe.getMessage();
        errcode = 1;
      } catch (TokenMgrError tme) {
        errmsg = tme.getMessage();
        errcode = 1;
      }
      try {
        if (success) {
          reply.writeBoolean(true);
        } else {
          reply.writeBoolean(false);
          reply.writeUTF(errmsg);

          reply.writeInt(errcode);
          if (this.DEBUG)
            debug("request failed: " + errmsg);
        }
        session.reply(reply, env);
        if (this.DEBUG)
          debug("reply sent");
      } catch (IOException e) {
        if (this.DEBUG)
          debug(e.getMessage());
      }
    }
  }

  private class CloseReceiverHandler extends DebugObject
    implements IMessageHandler
  {
    /**
     * Closes the receiver of the client named by the admin subject. An invalid subject is logged
     * at level 2 and handling goes on with client id 0. The named queue must exist, but the
     * receiver closed is whichever queue the client is registered with. Failure replies carry a
     * text and no code.
     */
    CloseReceiverHandler()
    {
      super("AgentQueueProcessor.CloseReceiverHandler");
    }
    public void handleMessage(Session session, Envelope env) {
      if (this.DEBUG) {
        debug("received CloseReceiver message");
      }
      boolean success = false;
      String errmsg = null;
      long clientId = 0L;
      try
      {
        clientId = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG) {
          debug("CID: " + clientId);
        }
      } catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin subject for closeReceiver request: " + env.getSubject();

        BrokerComponent.getComponentContext().logMessage(errmsg, 2);
      }

      Message reply = new Message();
      Message msg = env.getMessage();
      try
      {
        String queueName = msg.readUTF();

        if (this.DEBUG) {
          debug("Name: " + queueName);
        }
        if ((queueName != null) && (!queueName.equals("")))
        {
          IAgentQueue iaq = null;
          synchronized (AgentQueueProcessor.this.m_queues_lock) {
            iaq = AgentQueueProcessor.this.m_queues.get(queueName);
          }
          if (iaq != null) {
            AgentQueueProcessor.this.closeReceiver(clientId);
            success = true;
            if (this.DEBUG)
              debug("Closed Receiver");
          }
          else {
            errmsg = "Queue not found" + queueName;
          }
        } else {
          errmsg = "Null or empty queue name";
        }
      }
      catch (IOException e) {
        errmsg = "Exception while reading request:" + e.getMessage();
      }

      try
      {
        if (success) {
          reply.writeBoolean(true);
        } else {
          reply.writeBoolean(false);
          reply.writeUTF(errmsg);

          if (this.DEBUG)
            debug("request failed: " + errmsg);
        }
        session.reply(reply, env);
        if (this.DEBUG)
          debug("reply sent");
      } catch (IOException e) {
        if (this.DEBUG)
          debug(e.getMessage());
      }
    }
  }

  private class CloseBrowserHandler extends DebugObject
    implements IMessageHandler
  {
    /**
     * Closes a browser on the named queue and removes the client's browser registration; an
     * invalid subject gets no reply, and failure replies carry a text and no code.
     */
    CloseBrowserHandler()
    {
      super("AgentQueueProcessor.CloseBrowserHandler");
    }
    public void handleMessage(Session session, Envelope env) {
      if (this.DEBUG) {
        debug("received closeBrowser message");
      }
      boolean success = false;
      String errmsg = null;
      long clientId = 0L;
      try
      {
        clientId = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG) {
          debug("CID: " + clientId);
        }
      } catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin subject: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      Message reply = new Message();
      Message msg = env.getMessage();
      try
      {
        String queueName = msg.readUTF();

        if (this.DEBUG) {
          debug("Name: " + queueName);
        }
        if ((queueName != null) && (!queueName.equals("")))
        {
          IAgentQueue iaq = null;
          synchronized (AgentQueueProcessor.this.m_queues_lock) {
            iaq = AgentQueueProcessor.this.m_queues.get(queueName);
          }
          if (iaq != null) {
            iaq.closeBrowse(clientId);
            AgentQueueProcessor.this.unregisterQueueBrowser(clientId);
            success = true;
            if (this.DEBUG)
              debug("closed browser");
          }
          else {
            errmsg = "Queue not found" + queueName;
          }
        } else {
          errmsg = "Null or empty queue name";
        }
      }
      catch (IOException e) {
        errmsg = "Exception while reading request:" + e.getMessage();
      }

      try
      {
        if (success) {
          reply.writeBoolean(true);
        } else {
          reply.writeBoolean(false);
          reply.writeUTF(errmsg);

          if (this.DEBUG)
            debug("request failed: " + errmsg);
        }
        session.reply(reply, env);
        if (this.DEBUG)
          debug("reply sent");
      } catch (IOException e) {
        if (this.DEBUG)
          debug(e.getMessage());
      }
    }
  }

  private class AdminCreateTempQueueHandler extends DebugObject
    implements IMessageHandler
  {
    /**
     * Creates or updates a temporary queue for the client named by the admin subject. When a
     * per-session limit is set, a client already at the limit is refused with code -42, so the
     * reply carries the bare message. Example: limit 5 and 5 existing queues refuse the sixth.
     */
    AdminCreateTempQueueHandler()
    {
      super("AgentQueueProcessor.AdminCreateTempQueueHandler");
    }
    public void handleMessage(Session session, Envelope env) {
      if (!env.isRequest()) {
        return;
      }
      String errmsg = null;

      long clientID = 0L;
      try
      {
        clientID = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG)
          debug("ClientID: " + clientID);
      }
      catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin address format: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      if (Config.MAX_TEMPORARY_QUEUES_PER_SESSION > 0) {
        int count = 0;
        synchronized (AgentQueueProcessor.this.m_tempQueues) {
          if (!AgentQueueProcessor.this.m_tempQueues.isEmpty()) {
            Vector vec = (Vector)AgentQueueProcessor.this.m_tempQueues.get(clientID);
            if (vec != null)
              count = vec.size();
          }
        }
        // The count is read under m_tempQueues and checked after releasing it.
        if (count >= Config.MAX_TEMPORARY_QUEUES_PER_SESSION) {
          EGeneralException re = new EGeneralException(0, prAccessor.getString("MAX_TEMP_QUEUES_ERR") + Config.MAX_TEMPORARY_QUEUES_PER_SESSION);

          AgentQueueProcessor.this.sendErrorReply(session, env, re, -42);
          return;
        }
      }

      Message msg = env.getMessage();
      try
      {
        boolean ret = true;
        try {
          String queueName = msg.readUTF();
          int numAttrs = msg.readInt();
          if (this.DEBUG) {
            debug("AQP.AdminCreateTempQueueHandler: queueName = " + queueName);
          }
          QueueAttributes attributes = new QueueAttributes(queueName);

          String nm = null;
          // saveThreshold and retrieveThreshold are read and dropped to keep the stream aligned;
          // temporary queues do not use them.
          for (int i = 0; i < numAttrs; i++) {
            nm = msg.readUTF();
            if (nm.equals("global"))
              attributes.setGlobal(msg.readBoolean());
            else if (nm.equals("readExclusive"))
              attributes.setReadExclusive(msg.readBoolean());
            else if (nm.equals("readOnly"))
              attributes.setReadOnly(msg.readBoolean());
            else if (nm.equals("writeExclusive"))
              attributes.setWriteExclusive(msg.readBoolean());
            else if (nm.equals("writeOnly"))
              attributes.setWriteOnly(msg.readBoolean());
            else if (nm.equals("retrieveThreshold"))
              msg.readInt();
            else if (nm.equals("saveThreshold"))
              msg.readInt();
            else if (nm.equals("maxQueueSize")) {
              attributes.setMaxQSize(msg.readInt());
            }
          }
          // An existing queue's update replies with success from createTempQueue; a read error
          // replies with code 1.
          AgentQueueProcessor.this.createTempQueue(clientID, attributes, env, session);
        }
        catch (IOException e) {
          AgentQueueProcessor.this.sendErrorReply(session, env, e, 1);
        }
      }
      catch (InterruptedException e) {
        // An interruption is not answered; the thread's interrupt flag is set again so callers can
        // still see it.
        Thread.currentThread().interrupt();
      } }
  }

  private class AdminDelTempQueueHandler extends DebugObject implements IMessageHandler {
    AdminDelTempQueueHandler() { super("AgentQueueProcessor.AdminDelTempQueueHandler");
    }

    /**
     * Deletes a temporary queue for the client named by the admin subject; an invalid subject gets
     * no reply. The envelope goes with the deletion event logged under XONCE_RECOVERY.
     */
    public void handleMessage(Session session, Envelope env) {
      if (this.DEBUG) {
        debug("AgentQueueProcessor.AdminDelTempQueueHandler starting");
      }
      if (!env.isRequest()) {
        return;
      }
      String errmsg = null;
      long clientID = 0L;
      try
      {
        clientID = AddrUtil.getIdFromAdmin(env.getSubject());
        if (this.DEBUG)
          debug("ClientID: " + clientID);
      }
      catch (EInvalidAdminAddress e) {
        errmsg = "Invalid admin address format: " + env.getSubject();
        if (this.DEBUG) {
          debug(errmsg);
        }
        return;
      }
      Message msg = env.getMessage();
      try {
        AgentTemporaryQueue atq = null;
        String queueName = msg.readUTF();
        if (this.DEBUG) {
          debug("AQP.AdminDelTempQueueHandler: queueName = " + queueName);
        }
        synchronized (AgentQueueProcessor.this.m_queues_lock) {
          // The name is cast to a temporary queue; removeTemporaryQueue then deletes it only if
          // this client owns it.
          atq = (AgentTemporaryQueue)AgentQueueProcessor.this.m_queues.get(queueName);
        }

        if (this.DEBUG) {
          debug("Delete Queue NAME: " + queueName + ", ADDR:" + "$Q." + queueName);
        }
        if (atq != null) {
          AgentQueueProcessor.this.removeTemporaryQueue(clientID, atq, env);
        } else {
          EGeneralException re = new EGeneralException(0, prAccessor.getString("Q_NOT_FOUND") + queueName);
          // An unknown name replies with code 0 and the not-found text; a read error replies with
          // code 1.
          AgentQueueProcessor.this.sendErrorReply(session, env, re, 0);
        }
      }
      catch (IOException e) {
        AgentQueueProcessor.this.sendErrorReply(session, env, e, 1);
      }
    }
  }

  public void writeSyncQueueMessageGroups()
    throws ECannotFlushEvents
  {
    // Does nothing unless the broker state manager reports state 3. Then each queue with a message
    // group handler writes its group assignments, working from a copy of the table so the lock is
    // not held while writing.
    if (BrokerStateManager.getBrokerStateManager().getState() != 3) {
      return;
    }
    Map queues = getQueues();

    for (Iterator i = queues.values().iterator(); i.hasNext(); ) {
      IAgentQueue q = (IAgentQueue)i.next();
      if (q.getMessageGroupHandle() != null)
        q.getMessageGroupHandle().writeSyncGroupAssignments();
    }
  }

} // AgentQueueProcessor
