package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import progress.message.broker.AgentGuarMsgTracker;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.ClientAckEvt;
import progress.message.broker.ClientContextMgramQueue;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.IClientContext;
import progress.message.broker.IProxyHandle;
import progress.message.broker.IProxyingHandle;
import progress.message.broker.MsgSaver;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.util.ISizedEnumeration;
import progress.message.util.LongHashTable;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.FastVector;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.Solicitation;

/*
* This class is used to do the exchange of acknowledgments for guaranteed 
* messages between broker peers and client-broker local.
* 
*                                   THE PROTOCOL
* This is a brief description of the process:
*  1- Each side solicits on the ACK_EXCHANGE subject with its local id and
*     the exchange token. The client side sends its solicit first; the other
*     side sends its own when the client's request arrives.
*  2- Requests that don't carry the expected remote id and token are ignored.
*     For a valid request, the replies carry batches of tracking numbers:
*     pub/sub acks (untargeted, mixed or targeted) followed by queue acks.
*     The last of these replies has its "more" flag cleared.
*  3- When the last reply to our own solicit has been processed, we send a
*     final reply to the remote's request so it knows we are done.
*  4- The exchange is complete when both solicits are done, or when the
*     connection has been dropped.
*/
final class GuarAckExchanger extends DebugObject
{
	/*------------------------------ constants -------------------------------*/
	
	/**
	 * The maximum number of guaranteed message acks to include in one
	 * message.
	 */
	private static final int MAX_ACKS_PER_MSG = 2000;	
	
	
	/**
	 * The request subject that the request handler is bound to and
	 * that our solicits are sent on.
	 */
	private static final String REQ_SUBJ = InterbrokerConfig.addPrefix("ACK_EXCHANGE");
	
	/**
	 * Indicates that the reply in which this field appears
	 * includes acks for pub/sub messages.
	 */
    private static final int TYPE_PUBSUB = 1;
	
	/**
	 * Indicates that the reply in which this field appears
	 * includes acks for queue messages.
	 */
	private static final int TYPE_QUEUE = 2;
	
	/**
	 * The reply includes targeted acks only: each a tracking number
	 * followed by the ids of the clients it was acked for.
	 */
	private static final byte SUBTYPE_PUB_SUB_TARGETED = 1;
	
	/**
	 * The reply includes a count of untargeted tracking numbers, those
	 * tracking numbers, and then targeted acks.
	 */
	private static final byte SUBTYPE_PUB_SUB_MIXED = 2;
	
	/**
	 * The reply includes untargeted tracking numbers only.
	 */
	private static final byte SUBTYPE_PUB_SUB_UNTARGETED = 4;
	
	/*------------------------------- fields ---------------------------------*/	
	
	/**
	 * The local id sent in our solicits.
	 */
	private long m_localId;

	/**
	 * The remote id we are doing the exchange with. Only requests
	 * carrying this id are answered.
	 */
	private long m_remoteId;

	/**
	 * The token sent in our solicits and expected in the remote's requests.
	 */
	private long m_token;
	
    /**
     * The neighbor for the remote id.
     */
    private Neighbor m_neighbor;
	
	/**
	 * The connection of the session.
	 */
	private Connection m_con;
	
	/**
	 * The session object.
	 */
	private Session m_ssn;
	
	/**
	 * The message handler for requests.
	 */
	private MessageHandler m_reqMH;

	/**
	 * The message handler for answers.
	 */
	private MessageHandler m_repMH;
	
	/**
	 * True if we're the client side (sending the initial solicit).
	 */
	private boolean m_isClient;
	
	/**
	 * Indicates that one of the request handlers is running.
	 * Used for synchronization.
	 */
	private boolean m_reqHandlerRunning;
	
	/**
	 * Indicates that one of the reply handlers is running.
	 * Used for synchronization.
	 */
	private boolean m_repHandlerRunning;
	
	/**
	 * Indicates the connection for which we are exchanging acks has
	 * been dropped.
	 */
	private boolean m_connDropped;
	
	private boolean DEBUG1;
	/*-------------------------------- methods --------------------------------*/
	
	
	/**
     * Creates a new GuarAckExchanger instance. When this
     * object's <CODE>doExchange</CODE> method is called, it will solicit
     * acknowledgements from clients.
     * @param ssn session to use for communication.
     * @param localId The local ID involved in the exchange.
     * @param remoteId The remote ID involved in the exchange.
     * @param token token sent in our requests and expected in the remote's.
     * @param localIsClient true if local side is a client, false if broker.
     * @throws EGeneralException if an error occurs setting up the message
     * handlers.
     */
    GuarAckExchanger(Session ssn, long localId, long remoteId, long token, boolean localIsClient) throws EGeneralException
    {
    	super(DebugState.GLOBAL_DEBUG_ON ? "GuarAckExchanger " + Interbroker.getInterbroker().getNeighborByID(remoteId) : null);
		DEBUG1 = (debugFlags & 0x40) > 0;
    	if(DEBUG1) debug("Constructor: localId= " + localId + " remoteId= " + remoteId + " localIsClient= " + localIsClient);
    	try
    	{
    		m_localId = localId;
    		m_remoteId = remoteId;
    		m_token = token;
    		m_isClient = localIsClient;
    		m_ssn = ssn;
    		m_con = m_ssn.getConnection();
    		m_neighbor = Interbroker.getInterbroker().getNeighborByID(m_remoteId);

    		if(DEBUG) debug("m_neighbor = " + m_neighbor);
    		
			m_reqMH = new MessageHandler(new IMessageHandler(){
				public void handleMessage(Session ssn, Envelope env)
				{
					try
					{
						handleRequest(env);
					}
					catch(InterruptedException ex)
					{
						// The handler callback cannot throw InterruptedException, so the interrupt
						// status is restored for the dispatching thread.
						Thread.currentThread().interrupt();
					}
				}
			});
			m_reqMH.setName("IB GuarAck request handler");
			m_reqMH.bind(REQ_SUBJ);

			m_con.addMessageHandler(m_reqMH);
			m_repMH = new MessageHandler(new IMessageHandler(){
				public void handleMessage(Session ssn, Envelope env)
				{
					try
					{
						handleReply(env);
					}
					catch(InterruptedException ex)
					{
						// The handler callback cannot throw InterruptedException, so the interrupt
						// status is restored for the dispatching thread.
						Thread.currentThread().interrupt();
					}
				}
			});
			m_repMH.setName("IB GuarAck reply handler");
			m_con.addMessageHandler(m_repMH);

    	}
    	catch(EGeneralException ex)
    	{
    		// A failed setup marks both directions done, so nothing that later checks these flags
    		// waits on an exchange that cannot run.
    		m_remoteReqDone = true;
    		m_localReqDone = true;
    		m_err = ex;
    		
    		throw ex;
    		
    	}

		if(DEBUG) debug("Created GuarAckExchanger");
    }

    /**
     * Flag indicating whether the solicit from this side to the remote has
     * completed.
     */
    private boolean m_localReqDone;

    /**
     * Flag indicating whether the solicit from the remote to this side has
     * completed.
     */
    private boolean m_remoteReqDone;

    /**
     * The active solicit object for the local-to-remote solicit.
     */
    private Solicitation m_localReq;

    /**
     * The remote request.
     */
    private Envelope m_remoteReq;

	/**
	 * Error from an exception we encounter.
	 */
    private EGeneralException m_err;
    
	/**
	 * Initiate the exchange. This method blocks until the
	 * exchange is complete. Exchange completion is determined
	 * by completion (or abnormal termination) of both the solicit
	 * that we send out and the one that we receive from the
	 * remote peer.
	 * 
     * @throws EGeneralException if the solicit fails with an
     * exception.
	 */
	final void doExchange() throws EGeneralException
	{
		synchronized(this)
		{
			try
			{
				
				if(DEBUG) debug("doExchange: starting exchange");
				/* Only the client side starts the local-to-remote solicit here;
				 * the other side sends its solicit when the client's request arrives.
				 */
				if(m_isClient)
				{
					sendClientSolicit();
				}
				
				if(DEBUG) debug("doExchange: waiting for exchange");
				
				/* Now just wait for the solicits to complete or for the connection to be
				 * dropped */
				while((!m_localReqDone || !m_remoteReqDone) && !m_connDropped)
				{
					try
					{
						wait();
					}
					catch(InterruptedException ex)
					{
						// An interrupt becomes an EInterrupted, which is stored in m_err and
						// rethrown after cleanup.
						throw new EInterrupted();
					}
				}
			}
			catch(EGeneralException e)
			{
				m_err = e;
			}
		}
		// Cleanup runs outside the monitor, so the handlers and abort can still take the lock
		// while handlers are being removed.
		cleanUp();		

		/* Now throw the exception */
		if(m_err != null)
		{
			throw m_err;
		}
	}
	
	void cleanUp()
	{
		// Cancel the local solicit and remove both message handlers.
    	if(DEBUG) debug("cleaning up");
		
		if (m_localReq != null)
			m_localReq.cancel();

		try 
		{ 
			if (m_reqMH != null)
				m_con.removeMessageHandler(m_reqMH); 
		}
		catch (EGeneralException ex) { }
		
		try 
		{ 
			if (m_repMH != null) m_con.removeMessageHandler(m_repMH); 
		}
		catch (EGeneralException ex) {}
	}
	
	
	/**
	 * Called when the connection with the remote peer has been closed. 
	 */
	synchronized void notifyConnDropped()
	{
		m_connDropped = true;
		notifyAll();
	}	
	
	/**
	 * Aborts the exchange. This method blocks until any active message
	 * handlers have handled their messages, then cancels the solicit.
	 */
	void abort()
	{
		synchronized(this)
		{
			if(DEBUG) debug("aborting");

			boolean interrupted = false;

			/* Need to wait for the handlers to complete. */
			while(m_reqHandlerRunning || m_repHandlerRunning)
			{
				try
				{
					wait();
				}
				catch(InterruptedException ex)
				{
					interrupted = true;
				}
			}

			// An interrupt during the wait is not allowed to cut the wait short; the interrupt
			// status is restored afterward.
			if (interrupted)
				Thread.currentThread().interrupt();

			/* OK continue with cleanup. */
			m_remoteReqDone = true;
			m_localReqDone = true;

			notifyAll();
		}
		
		cleanUp();
	}

	void handleRequest(Envelope env) throws InterruptedException
	{
		synchronized(this)
		{
			// This flag makes abort() wait until the handler has finished.
			m_reqHandlerRunning = true;
		}

		try
		{
			// Receiving the remote's request and replying with our acks.
			
			Message m = env.getMessage();
			
			// Check if the message is from the peer we expect.
			byte body[] = m.getBody();
			
			long remoteId = ArrayUtil.readLong(body, 0);
			
			// The request body is the two longs written by the sender's solicit: its local id at
			// offset 0 and the token at offset 8. A request from any other peer, or one with a
			// different token, gets no reply.
			if (remoteId != m_remoteId || ArrayUtil.readLong(body, 8) != m_token)
			{
				if(DEBUG1) debug("handleRequest: discarding remote request for Id " + remoteId + "; Expecting " + m_remoteId);
				return;
			}
			
			if(DEBUG) debug("got remote request");	
			synchronized(this)
			{
				m_remoteReq = env;
				notifyAll();
			}
			
			// The non-client side sends its own solicit only after a valid request from the client
			// has arrived.
			if(!m_isClient)
			{
				// Not the client side, so send our own solicit now.
				sendBrokerSolicit();
			}

			// Make sure all writes are flushed;
			// the acks are about to go to the client.
			AgentRegistrar.getAgentRegistrar().getLogManager().flush();
			
			if(DEBUG) debug("sending replies");
			
            // grab the guaranteed messages' ids that need to be acked
            Vector<Long> xOnceTrackNums = m_neighbor.getXOnceMsgTrackNums();
            int numAcks = xOnceTrackNums.size(); 


            // get the guaranteed queue message track nums
            ISizedEnumeration enumXOnceQMsgs = m_neighbor.getXOnceQMsgTrackNums();
            int numqAcks = enumXOnceQMsgs.size();


            /* Enumerate these tracking numbers */
            Enumeration enu = xOnceTrackNums.elements();

            
            // Redirect Ack messages
            LongHashTable redirectAckTable = m_neighbor.getXOnceRedirectTrkNums();
            ISizedEnumeration redirectAcks = redirectAckTable.keyList();
            int numRedirectAcks = redirectAcks.size(); 
            
            
			if(DEBUG) debug("handleRequest: sending replies: numAcks to send= " + numAcks);

			if(DEBUG) debug("Initiating in doubt resolution, numAcks=" + numAcks + ", redirectAcks=" + numRedirectAcks + " numQAcks=" + numqAcks);
			/* Send at least one reply, then more while there are acks. */
			do
			{
				/* Figure out how many acks to include in this message */
				int numInMsg = Math.min(numAcks + numRedirectAcks, MAX_ACKS_PER_MSG);
                
				/* true if there will be another pub/sub reply after this one; false
				 * if this is the last pubsub reply. Note that there may still be qacks
				 * to send after this. Ensure that we indicate that there are more
				 * replies if we haven't sent the qacks. */
				boolean more = (numInMsg < numAcks + numRedirectAcks);
				// A queue reply always follows the pub/sub replies when there are queue acks, so
				// the pub/sub "more" flag must stay set. The receiver only finishes when it sees
				// more == false.
				if (numqAcks > 0)
					more = true;

				Message rep = new Message();

				// The leading false tells handleReply this is an ack batch, not the final "done"
				// reply, which starts with true.
				rep.writeBoolean(false);
				rep.writeBoolean(more);
				rep.writeByte(TYPE_PUBSUB);
                
				// Untargeted acks go first in full batches. When fewer untargeted acks remain than
				// fit in a batch, the rest share one mixed reply with redirect acks. For example,
				// with 4500 untargeted and 300 redirect acks, the replies carry 2000 untargeted,
				// then 2000 untargeted, then min(500+300, 2000) = 800 as a mixed reply of 500
				// untargeted plus 300 targeted.
				if (numAcks >= numInMsg)
				{
					rep.writeByte(SUBTYPE_PUB_SUB_UNTARGETED);
				
					/* Only add the ids in this reply. */
					for (int i = 0 ; i < numInMsg ; i++)
		                rep.writeLong(((Long) enu.nextElement()).longValue());
				
					numAcks -= numInMsg;
					if(DEBUG) debug("handleRequest: sending replies: sent 1 pub/sub reply; acks in msg= " + numInMsg + " more= " + more);
				}
				else
				{
					if (numAcks > 0 && numRedirectAcks > 0)
					{
						rep.writeByte(SUBTYPE_PUB_SUB_MIXED);
						// Number of untargeted acks.
						rep.writeInt(numAcks);
						
						// Write all untargeted acks.
						while (enu.hasMoreElements())
			                rep.writeLong(((Long) enu.nextElement()).longValue());
						
						// Complete writing untargeted acknowledgements with redirect
						// ones.
						try
						{
							// The redirect acks fill the space left in the batch after the
							// untargeted ones, which is numInMsg - numAcks entries.
							for (int i = numAcks; i<numInMsg; i++)
							{
								Long backTrackingLong = (Long) redirectAcks.nextElement();
								long backTracking = backTrackingLong.longValue();
								rep.writeLong(backTracking);		

								// Each targeted entry is a tracking number, an int count, and that
								// many client ids. handleReply reads them in the same order.
								ISizedEnumeration trackers = ((LongHashTable) redirectAckTable.get(backTracking)).elementList();
								rep.writeInt(trackers.size());
								while (trackers.hasMoreElements())
								{
									AgentGuarMsgTracker tracker = (AgentGuarMsgTracker) trackers.nextElement();
									// Send the client each redirect ack is for.
									rep.writeLong(tracker.getRedirectAckClient());
								}
								
							}
						}
						catch(NoSuchElementException nsee)
						{
							BrokerComponent.getComponentContext().logMessage(nsee, 2);
						}
						
						if(DEBUG) debug("handleRequest: sending replies: sent 1 pub/sub reply; acks in msg= " + numAcks + ", numRedirectAcks=" + (numInMsg - numAcks) + ", more= " + more);
						// All untargeted acks are now sent, so only redirect acks can remain for
						// later targeted replies.
						numRedirectAcks = numRedirectAcks - (numInMsg - numAcks);
						numAcks = 0;
					}
					else
				    {
						if (numRedirectAcks > 0)
						{
							rep.writeByte(SUBTYPE_PUB_SUB_TARGETED);

							try
							{
								for (int i = 0; i<numInMsg; i++)
								{
									Long backTrackingLong = (Long) redirectAcks.nextElement();
									long backTracking = backTrackingLong.longValue();
									rep.writeLong(backTracking);		

									ISizedEnumeration trackers = ((LongHashTable) redirectAckTable.get(backTracking)).elementList();
									rep.writeInt(trackers.size());
									while (trackers.hasMoreElements())
									{
										AgentGuarMsgTracker tracker = (AgentGuarMsgTracker) trackers.nextElement();
										// Send the client each redirect ack is for.
										rep.writeLong(tracker.getRedirectAckClient());
									}
									
								}
							}
							catch(NoSuchElementException nsee)
							{
								BrokerComponent.getComponentContext().logMessage(nsee, 2);
							}
							
							if(DEBUG) debug("handleRequest: sending replies: sent 1 pub/sub reply; numRedirectAcks=" + numInMsg + ", more= " + more);
							numRedirectAcks = numRedirectAcks - numInMsg;
						}
				    }
				}

				// Send this reply.
				m_ssn.reply(rep, env);
			}
			while(numAcks > 0 || numRedirectAcks > 0);
			if(DEBUG) debug("handleRequest: all pubsub acks sent");
			
			/* Send the queue reply(ies) */

            if(DEBUG) debug("handleRequest: sending replies: numqAcks to send= " + numqAcks);

            // Queue acks are sent only after every pub/sub reply. Each queue reply holds at most
            // MAX_ACKS_PER_MSG tracking numbers, and the last one clears "more".
            while(numqAcks > 0)
            {
                /* Figure out how many acks for queue messages to include in this message */
                int numInMsg = Math.min(numqAcks, MAX_ACKS_PER_MSG);
                
                /* true if there will be another queue reply after this one; false
                 * if this is the last queue reply  */
                boolean more = (numInMsg < numqAcks);

                Message rep = new Message();

                rep.writeBoolean(false);
                rep.writeBoolean(more);
                rep.writeByte(TYPE_QUEUE);
                
                /* Only add the ids in this reply. */

                for (int i = 0 ; i < numInMsg ; i++)
                    rep.writeLong(((Long)enumXOnceQMsgs.nextElement()).longValue());

                /* Send this reply. */

                m_ssn.reply(rep, env);
                numqAcks -= numInMsg;
                if(DEBUG) debug("handleRequest: sending replies: sent 1 queue reply; acks in msg= " + numInMsg + " more= " + more);
            } // end, while numqAcks > 0           
			if(DEBUG) debug("handleRequest: all Qacks sent");
			
		}
		catch(IOException ex)
		{
			if(DEBUG)
            {
                debug("Exception in request handler, aborting: " + ex);
                BrokerComponent.getComponentContext().logMessage(ex, 2);
            }
            synchronized (this)
            {
                if (ex instanceof EGeneralException)
                    m_err = (EGeneralException)ex;
                else
                {
                    if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage(ex, 2);
                    m_err = new ENetworkFailure(151, ex.toString());
                }
                // The running flag is cleared before calling abort(), because abort() waits until
                // both running flags are false and would otherwise wait on this very handler.
                m_reqHandlerRunning = false;

            }
			abort();
		}
        finally
        {
        	synchronized (this)
            {
        		m_reqHandlerRunning = false;
        		notifyAll();
            }
        }
	}

	void handleReply(Envelope env) throws InterruptedException
	{
		synchronized(this)
		{
			// This flag makes abort() wait until the handler has finished.
			m_repHandlerRunning = true;
		}

		try
		{			
			Message m = env.getMessage();

			// A leading true marks the remote's final reply. It means the remote has finished
			// processing our acks, so the remote-to-local direction is complete.
			if(m.readBoolean())
			{ 
				/* This is the remote's final reply: it has completed
				 * processing our acks. */
				
				if(DEBUG) debug("handleReply: got final reply; remote has completed processing our acks");
				
				m_neighbor.allXOnceAcksDone();
				m_neighbor.allXOnceQAcksDone();

				
				synchronized(this)
				{
					// Whichever direction completes second cancels the local solicit. The same
					// check appears after our final reply is sent.
					if (m_localReqDone)
						m_localReq.cancel();
					
					m_remoteReqDone = true;
					notifyAll();
				}
				if(DEBUG) debug("handleReply: done processing final reply");
			}
			else
			{
				if(DEBUG) debug("handleReply: got reply to our request");

				/* This is a reply to our solicit. Walk through the tracking
				 * numbers it carries. */

				/* Get a reference to the handler for the msgs table */
				MsgSaver deleter = AgentRegistrar.getAgentRegistrar().getMsgSaver();

				/* quick decoding of the message's fields */
				boolean more = m.readBoolean();
				int type = m.readByte();
				int ctp = 0;
				int ctq = 0;

				typeSwitch:
				switch (type)
				{
				case TYPE_PUBSUB:
					try
					{
						int subType = m.readByte();
						
						// For the untargeted subtype no count is sent, so this loop reads until
						// the body runs out. The EOFException then ends the whole reply. The mixed
						// subtype sets an explicit count instead, and the targeted subtype skips
						// the loop entirely.
						int numUntargeted = Integer.MAX_VALUE;
						switch (subType)
						{
							case SUBTYPE_PUB_SUB_TARGETED:
								break;
							case SUBTYPE_PUB_SUB_MIXED:
								numUntargeted = m.readInt();
								// fall through to read the untargeted acks
							case SUBTYPE_PUB_SUB_UNTARGETED:
							{
								IClientContext cc = null;
								try
								{
									// The remote's own client context is used if it is registered
									// here; otherwise the neighbor's client is used. cc may still
									// be null, and every use below checks for that.
									cc  = AgentRegistrar.getAgentRegistrar().getClient(m_remoteId);
								}
								catch (EClientNotRegistered ecnr)
								{
									cc  = m_neighbor.getClient();
								}
								for (int i = 0 ; i < numUntargeted; i++)
								{
									long tracking = m.readLong();
									if(DEBUG) debug("Deleting untargeted gax GUAR=" + tracking);
									FastVector proxied = null;
									IClientContext ackClient = cc;
									ClientContextMgramQueue.InDoubtXOGroupSend idgs = null;
									
									if (cc != null)
									{
										proxied = cc.getProxyHandle().getProxyRecips(tracking);
										cc.removeLBSWrapperInfo(tracking);
										// If the tracking number belongs to an in-doubt group
										// send, the ack, event and delete all apply to the group's
										// client and to the group message's tracking number
										// instead.
										idgs = cc.removeInDoubtXOnceGroupSend(tracking);
										if (idgs != null)
											tracking = idgs.gma.msgTracking;
									}
									
									if (proxied != null)
									{
										for (int p = 0; p < proxied.m_count; p++)
										{
											IClientContext proxiedCC = (IClientContext) proxied.m_data[p];
											if(DEBUG) debug("Deleting proxied gax GUAR=" + tracking + " CLIENT=" + proxiedCC.getId());
											// Message is ack'd, and is no longer in doubt.
											proxiedCC.getGuarDoubtManager().msgAcknowledged(tracking, true);

											// delete in doubt proxying track if message acked.
											
											IProxyingHandle proxying = proxiedCC.getProxyingHandle();
											if (proxying != null)
												proxying.removeInDoubtProxyMessage(tracking);
											
											deleter.deleteMsgFlushPostponedSaves(proxiedCC.getId(), tracking, -1, false);
										}
									}
									if (cc != null)
									{
										if (idgs == null)
											cc.getGuarDoubtManager().msgAcknowledged(tracking, true);
										else
											idgs.groupcc.getGuarDoubtManager().msgAcknowledged(tracking, true);
									}
									// Create a ACK event for this untargeted message.
									ClientAckEvt evt = null;
									if (idgs == null)
									{
										evt = new ClientAckEvt(m_remoteId, tracking, null, proxied != null, true);
									}
									else
									{
										evt = new ClientAckEvt(idgs.groupcc.getId(), tracking, null, proxied != null, true);
										evt.setNotifyDelete(true);
									}
									AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
									if (idgs == null)
										deleter.deleteMsgFlushPostponedSaves(m_remoteId, tracking, -1, true);
									else
										deleter.deleteMsgFlushPostponedSaves(idgs.groupcc.getId(), tracking, -1, true);
									
									ctp++;
								}
								break;
							}
							default:
								// Bad, subtype not found.
								break typeSwitch;
						} //switch (subType)

						// Targeted acks follow until the end of the message.
						for(;;)
						{
							long tracking = m.readLong();
							long numClients = m.readInt();
							for (int i = 0; i < numClients; i++)
							{
								long clientID = m.readLong();
								if(DEBUG) debug("Deleting targeted gax GUAR=" + tracking + " CLIENT=" + clientID);
								// Create a ACK event for this targeted message.
								ClientAckEvt evt = new ClientAckEvt(clientID, tracking, null, true);
								AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);

								try
								{
									IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(clientID);
									
									// The acked message is no longer in doubt.
									cc.getGuarDoubtManager().msgAcknowledged(tracking, true);
									
									// delete in doubt proxying track if message acked.
									IProxyingHandle proxying = cc.getProxyingHandle();
									if (proxying != null)
									{
										proxying.removeInDoubtProxyMessage(tracking);
									}
								}
								catch (EClientNotRegistered ecnr)
								{
								}

								deleter.deleteMsgFlushPostponedSaves(clientID, tracking, -1, true);
								
								ctp++;
							}
						}
					}
					catch(EOFException eofe){}
					break;
				case TYPE_QUEUE:
                    try
                    {
                        for(;;)
                        {
	                        long  tracking = m.readLong();
	                        m_neighbor.inDoubtQMsgAcknowledged(tracking);
							ctq++;
                        }
                    }
                    catch(EOFException eofe){}
					break;
                default:
                    //Bad, type not found.
				}//switch (type)

				// All messages in this reply have been handled, move on...
				if(DEBUG) debug("handleReply: finished processing reply; " + ctp + " pubsub messages acknowledged");
				if(DEBUG) debug("handleReply: finished processing reply; " + ctq + " queue messages acknowledged");

				// More ack replies are still to come for this solicit, so completion waits for the
				// last one.
				if (more)
					return;

				/* This is the last reply. */
				if(DEBUG) debug("handleReply: no more (nonfinal) replies");
				
				// Make sure to flush any disk logged values here before
				// we tell the remote we're done processing these ACKs....
				if(DEBUG) debug("handleReply: GAX done, flushing deletes.");
				try 
				{
					// Postponed deletes are flushed before the remote is told we are done, so the
					// deletes are durable first.
					deleter.flush();
				}
				catch (InterruptedException _e)
				{
					throw new EInterrupted();
				}

				// doesn't do anything with client if ack exchange is for intra broker.
				if(m_neighbor.getClient() != null) 
				{
					IProxyHandle ph = m_neighbor.getClient().getProxyHandle();
					if(DEBUG) debug("handleReply: IProxyHandle ph = " + ph);

					if (ph != null)
						ph.proxyDoubtResolved(false);
				}
					
				// OK, we've received all the acks. Make sure they're flushed to disk
				// before we acknowledge them.
				AgentRegistrar.getAgentRegistrar().getLogManager().flush();
												
				m_neighbor.allInDoubtQAcksReceived();

				
				synchronized(this)
				{
					// The final reply is sent in answer to the remote's request, so it cannot go
					// out until that request has arrived. handleRequest stores the request and
					// calls notifyAll.
					while(m_remoteReq == null)
					{
						try
						{
							/* The final reply goes to the remote request,
							 * so wait until it has arrived. */
							wait();
						}
						catch(InterruptedException ex)
						{
							throw new EInterrupted();
						}
					}
				}
					
				/* Send the final ack. */
				if(DEBUG) debug("handleReply: sending our final reply; completed processing of acks");
				Message rep = new Message();
				rep.writeBoolean(true);
				m_ssn.reply(rep, m_remoteReq);

				synchronized(this)
				{
					/* If the remote is also done, the local solicit can be cancelled. */
					if(m_remoteReqDone)
						m_localReq.cancel();
					m_localReqDone = true;
					notifyAll();
				}
				if(DEBUG) debug("handleReply: final reply sent");
			}
		}
		catch(IOException ex)
		{
			if(DEBUG)
            {
                debug("Exception in reply handler, aborting: " + ex);
                BrokerComponent.getComponentContext().logMessage(ex, 2);
            }
            synchronized (this)
            {
                if (ex instanceof EGeneralException)
                    m_err = (EGeneralException)ex;
                else
                {
                    if(InterbrokerConfig.DEBUG) BrokerComponent.getComponentContext().logMessage(ex, 2);
                    m_err = new ENetworkFailure(151, ex.toString());
                }
                // The running flag is cleared before calling abort(), because abort() waits until
                // both running flags are false and would otherwise wait on this very handler.
                m_repHandlerRunning = false;
            }
			abort();
		}
        finally
        {
        	synchronized (this)
            {
        		m_repHandlerRunning = false;
        		notifyAll();
            }
        }		
    }

	/**
	 * Send the request from the client side. The replies carry the
	 * remote side's acks.
	 * 
     * @throws EGeneralException if the solicit fails.
	 */
	private void sendClientSolicit() throws EGeneralException
	{
		if(DEBUG) debug("sending client side solicit");

		Label local = new Label();
		// A route limit of 1 keeps the solicit to the directly connected peer.
		local.setRouteLimit(1);
		Message req = new Message(REQ_SUBJ);
		req.writeLong(m_localId);
		req.writeLong(m_token);

		// Only send to the directly connected peer.
		m_localReq = m_ssn.solicit(new Envelope(req, local), m_repMH);
	}
	
	/**
	 * Send the request from the broker side to the neighbor's connection.
	 * The replies carry the remote side's acks.
	 * 
     * @throws EGeneralException if the solicit fails.
	 */
	private void sendBrokerSolicit() throws EGeneralException
	{		
		if(DEBUG) debug("sending broker side solicit");
		Message req = new Message(REQ_SUBJ);
		req.writeLong(m_localId);
		req.writeLong(m_token);

		// Only send to the neighbor's connection.
		m_localReq = ((InterbrokerSession)m_ssn).solicit(m_neighbor.getConnectID(), req, m_repMH, 0);
	}
}
