package progress.message.broker;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import progress.message.gr.RemoteBrokerHelper;
import progress.message.gr.RouteForwarder;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.util.IndexedList;
import progress.message.util.ListNode;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.ISubject;

public class AgentQueueProcessor
    extends DebugObject
    implements IUndeliveredMessageProcessor, IStateListener,
               QueueTypeConstants
{
    private AgentRegistrar m_agentReg  = null;
    private LogManager     m_logMgr    = null;

    /**
     * Queue names here have the node prefix removed, as produced by the substring in resolveQueue
     * and newMgram. In this class every access goes through m_queues_lock.
     */
    private Hashtable  <String , IAgentQueue>   m_queues      = null;
    private final Object m_queues_lock = new Object();
    private QMsgStateMgr  m_qMsgStateMgr      = null; 


    private ITempQueueDeleteListener m_tempQDeleteListener = null;

    private AgentRoutingQueue m_routingQ = null;

    RemoteBrokerHelper m_rbHelper = null;
    

    /**
     * Maps a client id to a Vector of that client's temporary queues. Each Vector is also used as
     * its own lock.
     */
    private LongHashTable  m_tempQueues = new LongHashTable();

    public void removeTemporaryQueue( long clientID, String qname )
        throws InterruptedException
    {
        if ( DEBUG )
            debug( "AQP.removeTemporaryQueue: clientID = " + clientID +
                   ", qname = " + qname );

        AgentTemporaryQueue atq = (AgentTemporaryQueue)getAgentQueue( qname );
        if ( atq != null )
            removeTemporaryQueue( clientID, atq );
    }

    public void removeTemporaryQueue( long clientID, AgentTemporaryQueue atq )
        throws InterruptedException
    {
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
        boolean xonceRecovery = Config.XONCE_RECOVERY;
        // The deletion is logged before the map is checked, so the event is written even when no
        // queue is found.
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

        if(!tqVec.isEmpty())
        {
            AgentTemporaryQueue tq = null;
            Enumeration enu = tqVec.elements();
            while( enu.hasMoreElements() )
            {
                tq = (AgentTemporaryQueue)enu.nextElement();
                // Matching is by identity, so only this exact queue instance is removed.
                if(tq == atq)
                {
                    removeTemporaryQueue( clientID, tqVec, tq );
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
        // One event with a null queue name stands for all of this client's temporary queues.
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
                // The loop runs over a clone because each removeTemporaryQueue call removes its
                // queue from tqVec. Walking tqVec itself would skip entries.
                synchronized( tqVec )
                {
                    iaq = null;
                    Vector v = (Vector)tqVec.clone();
                    Iterator iter = v.iterator();
                    while ( iter.hasNext() )
                    {
                        iaq = (IAgentQueue)iter.next();
                        removeTemporaryQueue( clientID, tqVec, iaq );
                    }

                    tqVec.removeAllElements();
                }
            }

            // The client's entry leaves m_tempQueues only when its list has become empty.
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
            if ( xonceRecoverable )
                m_logMgr.waitForFlush( evt );
        }
    }

    /**
     * Tears down one temporary queue in a fixed order: disconnect, clear, close, flow control,
     * then drop it from the client's list. The queue stops taking traffic before it is emptied,
     * and listeners hear of it only after it has left the list.
     */
    private void removeTemporaryQueue( long clientID, Vector tqVec,
                                       IAgentQueue   tq )
    {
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
        boolean recover = Config.XONCE_RECOVERY;
        if ( recover )
        {
            /**
             * The m_tempQueues lock is held only long enough to clone
             * the table; the event is built from the clone.
             */
            
            LongHashTable tempQueues = null;
            // The clone is shallow and the Vectors are shared with m_tempQueues, so each one is
            // still locked while it is read. An empty table produces no event.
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
            // tryAddEvent is passed false, and this method does not wait for a flush the way the
            // removal paths do.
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
        if ( (InterbrokerHook.isSet() && cc.isInterbroker()) || cc.isRemoteBroker() )
        {
            if ( DEBUG )
                debug( "restore: starting; cid= " + cid );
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
            int totCount = 0;
            Enumeration enu = unacked.elements();
            // Each persistent message is marked in doubt for this client and saved back to the
            // queue named in its broker handle. Non-persistent messages are deleted from the
            // store.
            while ( enu.hasMoreElements() )
            {
                totCount++;
                IMgram m = (IMgram)enu.nextElement(); 
                long tracking = m.getGuarenteedTrackingNum();
                String queueName = m.getBrokerHandle().getLocalQueueName();
                if ( m.isJMSPersistent() )
                {
                    count++;
                    if (InterbrokerHook.isSet() && cc.isInterbroker())
                        InterbrokerHook.setMsgInDoubt ( cid, tracking );
                    else
                    {
                         m_agentReg.getRouterManager().setMsgInDoubt( cid, tracking );                         
                    }
                    
                    if ( DEBUG )
                       debug( "AQP.restore cid: " + cid + " restoring message to original queue: " + 
                              queueName + " totCount: " + totCount );
                    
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

            // Broker-to-broker messages never reach iaq.restore below.
            return;   
        }

        // if no queue was found for an XOnce client, use the queue
        // named by the tracker of the first unacked message.
        if ( cc.isXOnce() && iaq == null )
        {
            IMgram m = null;
            // Only the head message's tracker is consulted. The whole list is then restored to
            // that one queue.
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
        return resolveQueue( m.getSubject(), 
                             m.getRoutingHandle().getRouting(),
                             m.isPubSub() );
    }
    private IAgentQueue resolveQueue( ISubject   subject,
                                      String     node,
                                      boolean    isPubSub )
    {
        IAgentQueue iaq = null;
        // Pub/sub messages never match a local queue, so a routed pub/sub message always resolves
        // to the routing queue.
        if ( !isPubSub )
        {
            String fullSubjectName = subject.getSubjectString();
            if ( DEBUG )
                debug( "resolveQueue: full subject name = " +
                       fullSubjectName );
            // The node prefix is cut at the first dot: "a.b.c" becomes "b.c". With no dot, indexOf
            // gives -1, so the whole string is kept.
            if ( fullSubjectName != null )
                fullSubjectName =
                    fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
            synchronized( m_queues_lock )
            {
                iaq = (IAgentQueue)m_queues.get( fullSubjectName );
            }
        }
            
        // route queue
        if ( DEBUG )
            debug( "resolveQueue: mgram subject = " + 
                   subject.getJMSName() );
    
        boolean routeFlag = false;
        if ( node != null )
            routeFlag = true;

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
                    // A blocked recipient with no selected broker is counted in numBlocked but
                    // adds no route name. blockedRoutes can therefore be shorter than numBlocked,
                    // or null.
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
                    if ( reserveQSpace( mgram, 
                                        publisher,
                                        publisher != null ? publisher.getFlowController() : null, 
                                        iaq, 
                                        null ) == false )
                    {
                        failure = true;
                        // Recipient ii failed and holds no reservation, so the undo loop covers
                        // indexes 0 to ii-1. For example, a failure at ii = 2 undoes 0 and 1.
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
                    // Every local queue reserved in step 1 may need undoing. The reservedSpace
                    // flags select which ones.
                    numProcessed = numRecipients;
                }
            }
        }

        // Step 3: commit the unblocked reservations, or undo the local
        // reservations on failure
        if ( !failure )
        {
            for ( int ii=0; ii< numUnblocked; ii++ )
            {
                m_routingQ.forceReserve( mgram );
            }
        }
        else
        {
            for ( int ii=0; ii<numProcessed; ii++)
            {
                // Only local queues were reserved before any failure. Remote recipients never set
                // reservedSpace.
                if ( reservedSpace[ii] )
                    localQueues[ii].unreserve( mgram.getEnqueuedSize() );                    
            }
                
        }

        return !failure;

    }

    public void newMgram ( IMgram mgram, IClientContext publisher ) 
        throws InterruptedException
    {
        // Space is reserved only for messages outside a transaction.
        newMgram( mgram, publisher, publisher != null ?
                  publisher.getFlowController() : null, !mgram.hasTxn(), false );    
    }
        
    public void newMgram ( IMgram mgram, IClientContext publisher, 
                           IFlowController flowController )
        throws InterruptedException
    {
        // This overload always reserves space.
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
        if ( !mgram.isPubSub() )
        {
            String fullSubjectName = mgram.getSubject().getSubjectString();
            if ( DEBUG )
                debug( "newMgram: full subject name = " +
                       fullSubjectName );
            if ( fullSubjectName != null )
                fullSubjectName =
                    fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
            synchronized( m_queues_lock )
            {
                iaq = (IAgentQueue)m_queues.get( fullSubjectName );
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
                // An unrouted message with no local queue is not enqueued. Only the publisher,
                // when known, gets a -15 error ack.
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
    	String node = mgram.getRoutingHandle().getRouting();
    	if ( node != null &&
    		 mgram.getSubject().isQueue() &&
    		 mgram.getSubject().isTemporary() )
    		return true;
    	else
    		return false;
    }
    
    /**
     * Returns false when no global route is defined for the destination. Pub/sub messages are
     * looked up with a null match vector, and an empty node means this broker.
     */
    private boolean validateGlobalTemporaryDestination(String node, IMgram mgram, IClientContext publisher)
    {
    	boolean valid = true;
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
		        boolean isRemoteBroker = publisher.isRemoteBroker();
		  		boolean isInterbroker = publisher.isInterbroker();
		        // Ordinary clients get the error ack with false. Broker links get it with true on
		        // the next check.
		        if( (isRemoteBroker == false) && (isInterbroker == false) )
		        	publisher.sendErrorAck(mgram, (short) -15, false); 
		        
		        if ( (InterbrokerHook.isSet() && publisher.isInterbroker()) || publisher.isRemoteBroker() )
		            publisher.sendErrorAck( mgram, (short) -15, true );	        
	        }
		}
		return valid;
    }
    
    /**
     * Re-enqueues a message recovered from the log. forceReserve is used because recovered
     * messages are put back without a space check. The put passes reserveSpace false so space is
     * not reserved twice. If the queue no longer exists, the message is dropped here.
     */
    private void recoveredMgram(IMgram mgram) 
        throws InterruptedException
    {
        String fullSubjectName = mgram.getSubject().getSubjectString();
        // Unlike newMgram, a null subject string is not guarded here.
        String subject =
                   fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
        IAgentQueue iaq = null;
        synchronized( m_queues_lock )
        {
            iaq = (IAgentQueue)m_queues.get( subject );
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
        String fullSubjectName = mgram.getSubject().getSubjectString();
        String subject =
                   fullSubjectName.substring( fullSubjectName.indexOf( "." ) + 1 );
        IAgentQueue iaq = null;
        synchronized( m_queues_lock )
        {
            iaq = (IAgentQueue)m_queues.get( subject );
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

    
    /**
     * The in-doubt mark is cleared first. A tracked message is cancelled through its tracker. The
     * store entry is deleted directly only when there is no tracker and delete is true.
     */
    public void cancelMsg( long   msgId, String queueName, boolean delete ) 
        throws InterruptedException
    {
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
    }
}
