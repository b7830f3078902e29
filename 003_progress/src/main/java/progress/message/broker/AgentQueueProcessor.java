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

/**
 * Owns the broker's agent queues: configured, routing, dead message and temp queues. It restores
 * them at recovery and drives their startup and activation from broker state changes.
 */
public class AgentQueueProcessor extends DebugObject
    implements IUndeliveredMessageProcessor, IStateListener, QueueTypeConstants
{
    private AgentRegistrar 	     m_agentReg;
    private LogManager   	 	     m_logMgr;
	private ReplicationManager m_replMgr = null;
    private TransactionMgr 	 	 m_txnmgr;
    private Hashtable<String, IAgentQueue>               m_queues;
    private final Object         m_queues_lock = new Object();		// used to synchronize access to the queues hashtable
    private MessageHandler       m_mh;
    private QueueFactory         m_qfactory;
    private AgentQueueDispatcher m_dispatcher;
    private QMsgStateMgr         m_qMsgStateMgr;
    private ITempQueueDeleteListener m_tempQDeleteListener = null;

    private AgentRoutingQueue    m_routingQ;
    RemoteBrokerHelper           m_rbHelper               = null;

    private static int     DFLT_DEAD_MSG_QUEUE_SIZE  = 10000;
    private AgentDeadMessageQueue m_dmq;

    private LongHashTable  m_tempQueues              = new LongHashTable();		// the temp queues created by each connection
    private LongHashTable  m_clientReg               = new LongHashTable();
    private LongHashTable  m_clientBrowserReg        = new LongHashTable();

    IMessageProtection	m_mp			= null;
    byte[]		m_tempMessageKeyBuffer	= null;
    
    /** convenience method to provide methods within this package
     * a way to get the message protection implementation in use
     * @return the message protection instance
     */
    public IMessageProtection getMessageProtection() {
    	return m_mp;
    }

    boolean                m_started                 = false;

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

	private boolean		   m_isActive	             = false;	// Have we become active yet?
	
	// hashtable used to hold messages received in the queue before
	// the server started (Queue name -> Vector of IDbQMsgData objects)
	private HashMap m_msgsSentBeforeStart = new HashMap();

    /**
     * Default handler for the admin message handler. It does nothing with a message except log its
     * subject when debugging.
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

    AgentQueueProcessor(AgentRegistrar reg)
    {
        // A debug name is given only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "AgentQueueProcessor" : null);
        if (DEBUG) {
            debug("Constructing.");
        }
        m_agentReg = reg;
    }

    private void AQPStartup()
        throws EDatabaseException
    {
        m_logMgr       = m_agentReg.getLogManager();
	    m_txnmgr       = m_agentReg.getTransactionMgr();


	    // The queue table is replaced under m_queues_lock, so readers holding the lock never see a
	    // half-built table.
	    synchronized (m_queues_lock) {
	        m_queues = new Hashtable<String, IAgentQueue>();
	    }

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
	        // Failure to register for broker status is logged but does not stop startup.
	        BrokerStateManager.getBrokerStateManager().registerListener(m_rbHelper);
    	}
    	catch(Exception e) {
    	    BrokerComponent.getComponentContext().logMessage(e, 2);
    	}

	    m_qfactory     = new QueueFactory();

	    // create and connect the configured queues
	    createConfiguredQueues();
    }

    private void AQPActive()
    {
        // m_isActive makes this run at most once. It is set only after both threads are started,
        // so a failed wait returns early and a later state change can try again.
        if (!m_isActive)
        {
            try {
                BrokerStateManager.getBrokerStateManager().waitForStatusChange(m_agentReg);
            }
            catch (Throwable t) {
                // Errors raised while the broker is exiting are not logged.
                if (!Broker.exiting) {
                    BrokerComponent.getComponentContext().logMessage(t, 2);
                }
                return;
            }
            m_cleanupThread.start();
            // m_dispatcher is created in start(), which must therefore run before this state
            // change arrives.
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
        // State 7 performs startup and state 1 performs activation. All other states are ignored.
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



    /**
     * True only after startQueues has restored and started every queue.
     */
    boolean isStarted()
    {
        return m_started;
    }



    /**
     * Binds the admin subjects, creates the dispatcher and reconnects any temp queues. It must run
     * before AQPActive, which starts the dispatcher.
     */
    void start()
    	throws EGeneralException, EDatabaseException
    {
        if (DEBUG) {
            debug("Starting...");
        }
        m_qMsgStateMgr = m_agentReg.getQMsgStateMgr();

        // bind default message handler...
        m_mh = new MessageHandler(new AdminDefaultHandler());
        m_mh.setName("AQP admin handler");
        m_agentReg.getAdminConnection().addMessageHandler(m_mh);

        try {
		// Without a message protection instance the processor cannot run, so the error is logged
		// and rethrown as an assert failure.
		m_mp = AbstractCipherSuite.getNewMessageProtectionInstance();
        } catch(Exception e) {
         BrokerComponent.getComponentContext().logMessage(e, 2);
         throw new EAssertFailure(e);
        }

        // The temporary key buffer is sized from the protection instance, so it must be allocated
        // after m_mp is set.
        m_tempMessageKeyBuffer = new byte[m_mp.getSecretKeyLength()];

        // Each admin subject below is this prefix plus a fixed suffix, such as prefix +
        // ".setQueue".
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
        m_dispatcher = new AgentQueueDispatcher();

	    Hashtable agentQueues			= null;


        // m_tempQueues maps each connection to a Vector of its temp queues. The queues are
        // flattened by name, so two queues with the same name leave only the last one.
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


      	if(agentQueues != null) {
            Enumeration enu = agentQueues.elements();
  	        IAgentQueue iaq = null;
	        while(enu.hasMoreElements()) {
	            iaq = (IAgentQueue)enu.nextElement();
	            String qName = iaq.getQueueName();
	            if(DEBUG) {
	                debug("NAME: " + qName);
	            }
	            // Temp queues that already exist when start() runs are connected here.
	            connectQueue(iaq);
      	    }
      	}
    }

	/**
	 * Builds agent queues from the broker's configured queue holders and connects them. It
	 * guarantees that a routing queue and a dead message queue exist afterwards.
	 */
	void createConfiguredQueues()
		throws EDatabaseException
    {
		Enumeration enu 		= null;
	    Hashtable queues = Broker.s_broker.getQueuesHashtable();

		enu = queues.elements();
		QueueHolder qHolder = null;
		String queueName = null;
		Hashtable agentQueues = new Hashtable(queues.size());
		while(enu.hasMoreElements()) {
		    qHolder = (QueueHolder)enu.nextElement();
		    queueName = qHolder.getQueueName();
		    if(queueName.equals("SonicMQ.routingQueue")) {
		        AgentRoutingQueue arq = (AgentRoutingQueue)QueueFactory.getQueueFactory().createAgentQueue(4, queueName, qHolder.getMaxSize());
		        arq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
		        arq.setReadExclusiveMode(qHolder.isReadExclusive());
    			arq.setGlobal(false); // a RoutingQueue is never global
    			arq.setClustered(false); // a RoutingQueue is never clustered
    			agentQueues.put(queueName, arq);
		    }
		    else if(queueName.equals("SonicMQ.deadMessage")) {
		        AgentDeadMessageQueue dmq = (AgentDeadMessageQueue)QueueFactory.getQueueFactory().createAgentQueue(3, queueName, qHolder.getMaxSize());
		        dmq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
				// The dead message queue never uses flow control. The setting is applied again
				// after the queue is connected.
				dmq.setFlowControl(false);
				dmq.setReadExclusiveMode(qHolder.isReadExclusive());
    			dmq.setGlobal(false); // a DestinationDeadQueue is never global
    			dmq.setClustered(false); // a DestinationDeadQueue is never clustered
		        agentQueues.put(queueName, dmq);
		    }
		    else {
		        AgentAdministrativelyCreatedQueue aacq = (AgentAdministrativelyCreatedQueue)QueueFactory.getQueueFactory().createAgentQueue(0, queueName, qHolder.getMaxSize());
		        aacq.setSaveThresholdInKiloBytes(qHolder.getSaveThreshold());
	 			aacq.setReadExclusiveMode(qHolder.isReadExclusive());
	 			aacq.setGlobal(qHolder.isGlobal());
	 			aacq.setClustered(qHolder.isClustered());
	 			
	 			// Message grouping is turned on by queue configuration or by debug flag 16384.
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
		    // Each holder is cleared and the broker's table is emptied once converted, so a second
		    // call finds no configured queues.
		    qHolder.clear();
		}
		queues.clear();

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

	    // A routing queue or dead message queue missing from the configuration is created here.
	    if(!hasRoutingQ) {
	        createRoutingQ();
	    }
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
        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("RESTORING_QUEUES"),  3); 

        // if the recovery set is not loadable, load the messages from the store
        if(!rqset.isLoadable()) {
            // A recovery set that is not loadable is ignored, and every queue is loaded from the
            // database store.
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


        // The cleanup thread is created here only if AQPStartup has not already created it. It is
        // started only in AQPActive.
        if (m_cleanupThread == null)
        {
            m_cleanupThread = new QueueCleanupThread(this);
            m_cleanupThread.setDaemon(true);
        }
        // m_queuesStarted is set while holding m_queueStartMutex, the same mutex that guards
        // receivers attaching to a queue during boot recovery.
        synchronized(m_queueStartMutex) {

	        for (Enumeration enu = getAgentQueues();
	        	 enu.hasMoreElements(); )
	        {
	            IAgentQueue iaq = (IAgentQueue)enu.nextElement();
	            if(iaq != m_dmq) {
	                iaq.start();
	            }
	        }

	        m_queuesStarted = true;
        }

        // Note: The queue cleanup thread is started in AQPActive().

        m_started 			   = true;

    }


	private boolean checkAndProcessRecommittedAcks(long tracking)
	{
		if(m_txnmgr.isAckRecomitted(tracking)) {
			// Already processed.
			return true;
		}
		return false;
	}

	private boolean checkAndProcessInDoubt(long tracking, String queueName)
	{
		// An in-doubt message is not put back on its queue. Its tracker records the queue name and
		// that the message is in the database.
		if(m_qMsgStateMgr.isMsgInDoubt(tracking)) {
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			tracker.setLocalQueueName(queueName);
			tracker.setMsgSavedInDatabase(true);
		 	return true;
		}
		return false;
	}

	private boolean checkAndProcessInTransaction(long tracking, String queueName)
	{
		// A message in a prepared XA transaction is held out of the queue. Its tracker is updated
		// only if one exists.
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
		// Only the dead message queue gets DMQElement instances. Every other queue gets plain
		// SavableQElement instances.
		if(queueName.equals("SonicMQ.deadMessage")) {
			element = new DMQElement(payload, tracking, prio, size, tte);
		}
		else {
			element = new SavableQElement(payload, tracking, prio, size, tte);
		}

		// The log carries no redelivery count, so the flag maps to a reenqueue count of 1 or 0.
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

		Iterator queues = rqset.getRecoveredQueues();
		while(queues.hasNext()) {
			RecoveryMgr.RecoveredQueue rq = (RecoveryMgr.RecoveredQueue)queues.next();
			String queueName = rq.getQueueName();

			IAgentQueue iaq = null; 
			iaq = getAgentQueue(queueName);

			// A recovered queue with no matching agent queue has its messages handed to orphan
			// processing. It is then dropped from the recovery set.
			if(iaq == null) {
				processOrphanedQMsgs(rq);
				queues.remove();
				continue;
			}

			List<RecoveryMgr.RecoveredQMsg> msgs = rq.getRecoveredMsgs();
			ArrayList<SavableQElement> loadable = new ArrayList<SavableQElement>(msgs.size());

			ListIterator<RecoveryMgr.RecoveredQMsg> msgsItr = msgs.listIterator();
			while(msgsItr.hasNext())
			{
				RecoveryMgr.RecoveredQMsg rqm = msgsItr.next();
				// The order of checks matters: recommitted acks, then in-doubt, then prepared XA.
				// A message caught by any of them is kept out of the restored queue.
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
				msgsItr.set(null); // Stored in loadable
			}

            // free up remaining memory
            rq.clear();

      // the below code merges loadable with any messages sent before restore
			Vector vec = (Vector)m_msgsSentBeforeStart.get(queueName);
			if(vec != null) {
        Iterator it = vec.iterator();
        while(it.hasNext()) {
          IDbQMsgData msgdat = (IDbQMsgData)it.next();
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
            // Inserting at -indx-1 keeps loadable in ascending tracking order. A tracking already
            // in loadable gives indx >= 0 and is skipped, so a message found both in the log and
            // in the pre-start set is restored only once.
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
        // Removing the queue here keeps the loop below from restoring the same messages a second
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
			iaq.restore(loadable);

			loadable = null;
			// Each restored queue is removed from the recovery set while it is iterated, so its
			// memory can be released.
			queues.remove();
		}

      // messages left here belong to queues that were not in the recovery set;
      // they are restored to their queue, or processed as orphaned if no such queue exists
      Iterator it = m_msgsSentBeforeStart.keySet().iterator();
      while(it.hasNext()) {
        String qname = (String)it.next();
        IAgentQueue iaq = getAgentQueue(qname);
        Vector vec = (Vector)m_msgsSentBeforeStart.get(qname);
        if(iaq == null) {
          // Messages for a queue that no longer exists are processed as orphans and are not
          // restored.
          processOrphanedQMsgs(qname, vec);
          continue;
        }
        // These elements keep the order of the pre-start vector and are not sorted by tracking.
        ArrayList<SavableQElement> loadable = new ArrayList<SavableQElement>();
        Iterator msgit = vec.iterator();
        IDbQMsgData msgdat = null;
        while(msgit.hasNext()) {
          msgdat = (IDbQMsgData)msgit.next();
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
      // Every entry has now been restored or orphaned. Messages that arrive later are not buffered
      // for a restore.
      m_msgsSentBeforeStart.clear();
    }
    
    // Binary search by tracking id; returns the index if found, otherwise -(insertion point + 1)
    private int locateIndex(ArrayList sorted, long id)
    {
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
      // Callers decode a miss as insertion point = -result - 1. For trackings [10, 20, 30] and id
      // 25, low ends at 2 and this returns -3, so the caller inserts at index 2. The result is
      // never -0, because a miss is always at most -1.
      return -(low + 1);  // Insertion point...
    }

} // AgentQueueProcessor
