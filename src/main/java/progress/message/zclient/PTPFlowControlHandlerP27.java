/*
 * Holds outbound messages for point-to-point destinations that the server has flow-blocked, and
 * releases them when the server lets those destinations resume. A type 18 control mgram runs
 * onBlock, which drains the output queue, parks every message for that destination in a
 * per-destination BlockedDestList and puts the rest back. A type 19 request runs onResumeBegin,
 * which sends back nacked messages and marks the list as resuming; the type 19 reply runs
 * onResumeComplete, which drops the entry and sends back the unsent messages. Nacks find the
 * original message in the pending queue and either requeue it or park it. Both handlers change
 * this state while holding the outbound context's sync object.
 */
package progress.message.zclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

public class PTPFlowControlHandlerP27 extends DebugObject implements IPTPFlowControlHandler
{
	IFlowControllableOutputQueue	m_queue;
	IOutboundContext							m_outboundContext;
	PriorityQueue									m_outQueue;
	PrioQueueLimiter							m_outLimiter;
	// Indexed queue of currently pending messages, used to pull originating mgram
	// for processing incoming ptp flow control mgrams
	IndexedList			m_pendingQueue;
	//List (using hashtable for ease of listing blocked destinations via API)
	Hashtable	m_ptpBlocked;

	/**
	 * References to the output queue, its limiter and the pending queue are fetched once here, so
	 * every later method works on these cached references.
	 */
	public PTPFlowControlHandlerP27(IFlowControllableOutputQueue queue,
																	IOutboundContext outboundContext)
	{
    super(DebugState.GLOBAL_DEBUG_ON ? "PTPFlowControlHandler" : null);
		m_ptpBlocked = new Hashtable();
		m_queue = queue;
		m_outboundContext = outboundContext;
		m_outQueue = queue.getOutputQueue();
		m_outLimiter = queue.getOutputQueueLimiter();
		// Indexed queue of currently pending messages, used to pull originating mgram
		// for processing incoming ptp flow control mgrams
		m_pendingQueue = queue.getQueueMsgPendingQueue();
	}

	//Assumes message type & role has already been checked before being sent to us
	public void handlePTPFlowControlMgram(IMgram m)
	{
		// Type 18 blocks a destination, type 19 starts (request) or finishes (reply) its resume,
		// and any other type is only logged as severe.
		switch (m.getType())
		{
		case 18:
			String dest = m.getQueueFlowControlHandle().getFlowDestination();
			// With no destination nothing is blocked and the sender is not woken.
			if (dest == null)
    				return;
			boolean forRoutingQueue = m.getQueueFlowControlHandle().getFlowRoutingBit();
			synchronized(m_outboundContext.getSyncObj())
			{
				onBlock(dest, forRoutingQueue);
			}
			// Wake the sender so it can go on with the remaining destinations
			m_outboundContext.notifyPTPFlowControlRelease();
			break;
		case 19:
			if (m.isRequest())
			{
				dest = m.getQueueFlowControlHandle().getFlowDestination();
				forRoutingQueue = m.getQueueFlowControlHandle().getFlowRoutingBit();
				//Send reply
				m.setRequestReplyReply();
				// The reply goes out before the null check, so a resume request is answered even
				// when it names no destination.
				m_outboundContext.sendThrough(m);
				if (dest == null)
					return;
				// Marking the list as resuming and announcing the resumed destination happen under
				// the same lock, so the sender never sees one without the other.
				synchronized(m_outboundContext.getSyncObj())
				{
					onResumeBegin(dest, forRoutingQueue);
          m_outboundContext.notifyPTPResumed(dest);
				}
				m_outboundContext.notifyMsgEnqueued();
			}
			else
			{
				dest = m.getQueueFlowControlHandle().getFlowDestination();
				forRoutingQueue = m.getQueueFlowControlHandle().getFlowRoutingBit();
				if (dest == null)
					return;
				synchronized(m_outboundContext.getSyncObj())
				{
					onResumeComplete(dest, forRoutingQueue);
				}
				m_outboundContext.notifyMsgEnqueued();
			}
			break;
 		default:
 		  SessionConfig.logMessage("Unexpected FlowControl received.", SessionConfig.SEVERE);
		}
	}

	public INackable handleNack(IMgram nack)
	{
		// This tracking number is the key that onNack uses to find the original message in the
		// pending queue.
		long tracking = nack.getAckHandle().getTrackingNumber();

		INackable nackable;

		synchronized(m_outboundContext.getSyncObj())
		{
			nackable = onNack(tracking);
		}

		return nackable;
	}

	public final boolean interceptBlocked(INackable nackable)
	{
		//If its a queue message & it is about to be sent, then we
		//need to see if its currently in the blocked list
		String fcDest = null;
		// A null name (no subject set, or a multi-subject) means the message is never intercepted.
		if ( (fcDest = buildFullDestinationName(nackable)) != null)
		{
			//If we're blocked, add to the blocked list
			if (m_ptpBlocked.containsKey(fcDest))
			{
				if (DEBUG)
				{
					debug(m_queue.getFlowControlName()
                +": Handling blocked on: " + fcDest + " trk: " 
                + nackable.getGuarenteedTrackingNum());
				}
				
				// A discardable message for a blocked destination is dropped: true tells the
				// caller not to send it, and it is not kept anywhere.
				if (nackable.isDiscardable())
				{
					return true;
				}
				BlockedDestList bdl =
					(BlockedDestList)m_ptpBlocked.get(fcDest);
				// Returning true means the message now lives on the blocked list and comes back
				// through onBlock's list on resume or release.
				bdl.addUnsent(nackable);
				return true;
			}
		}
		return false;
	}

	public final boolean hasBlocked()
	{
		return !m_ptpBlocked.isEmpty();
	}


	//Returns the nacked INackable, null if none
	private final INackable onNack(long tracking)
	{
		// An unknown tracking number yields null: nothing is requeued and no limiter change is
		// made.
		INackable nackable = (INackable)m_pendingQueue.get( tracking );
		if (nackable == null)
			return nackable;

		String blockedDest = buildFullDestinationName(nackable);
		boolean notify = false;
		BlockedDestList bdl =
			(BlockedDestList)m_ptpBlocked.get(blockedDest);
		if (DEBUG)
		{
			debug(m_queue.getFlowControlName()
						+": Handling Nack for "
						+ blockedDest + " trk: "
              + nackable.getGuarenteedTrackingNum());
		}
		// Three cases: no block entry means requeue; blocked but resuming means requeue; blocked
		// and not resuming means park on the nacked list. In every case the limiter is charged
		// again with the message size.
		if (bdl != null)
		{
			synchronized(bdl)
			{
				if (bdl.isResuming())
				{
					if (DEBUG)
					{
						debug(m_queue.getFlowControlName() 
                + ": Putting Nack on OQ for "
									+ blockedDest
                  + " trk: " + nackable.getGuarenteedTrackingNum());
					}
					//We're resuming - dest has already been given the ok,
					//so dest can handle this regardless
					//of whether it is marked dead/hurting.
					m_outQueue.enqueue(nackable, nackable.getPriority());
					m_outLimiter.add( nackable.getLimiterSize(), nackable.getPriority() );
					notify = true;
				}
				else
				{
					if (DEBUG)
					{
						debug(m_queue.getFlowControlName() + ": Putting Nack on block list for "
									+ blockedDest+ " trk: "
                + nackable.getGuarenteedTrackingNum());
					}
					bdl.addNacked(nackable);
					// The parked message stays counted in the limiter, so onResumeBegin and
					// releaseAll requeue it without charging the limiter again.
					m_outLimiter.add( nackable.getLimiterSize(), nackable.getPriority() );
				}
			}
		}
		else
		{
			if (DEBUG)
			{
				debug(m_queue.getFlowControlName()
							+ ": Reenqueuing Nack on block list for " + blockedDest
								+ " trk: " + nackable.getGuarenteedTrackingNum());
			}
			m_outQueue.enqueue(nackable, nackable.getPriority() );
			m_outLimiter.add( nackable.getLimiterSize(), nackable.getPriority() );
			notify = true;
		}

		// The sender is woken only when the message went back onto the output queue; a parked nack
		// gives it nothing to send.
		if (notify)
		{
			m_outboundContext.notifyPTPFlowControlRelease();
		}
		return nackable;
	}

	private final String buildFullDestinationName(INackable nackable)
	{
		if (nackable != null && nackable.getSubject() != null && 
        nackable.getSubject().isSubjectSet() )
		{
			return buildFullDestinationName(nackable.getRouting(), 
                                      nackable.getSubject(),
			                                nackable.isPubSub());
		}
		else
			return null;
	}

	/**
	 * Example: routing "nodeA" with PTP subject "q1" gives "nodeA::q1", empty routing gives
	 * "::q1", and pub/sub or null routing gives "q1". A multi-subject, or a subject that is not
	 * set, gives null. The same key is used in the blocked table, in interception and in
	 * isDestinationBlocked.
	 */
	private final String buildFullDestinationName(String routing,
																							 ISubject subject, 
                                               boolean isPubSub)
	{
  if (subject != null && subject.isSubjectSet() && 
      (!subject.isMultiSubject()))
  {
			String dest = null;
			if (routing != null && !isPubSub)
			{
            if ( routing.equals("") )
                dest = "::" + subject.getSubjectString();
                else
                dest = routing + "::" + subject.getSubjectString();
			}
			else
				dest = subject.getSubjectString();
			return dest;
  }
	else
			return null;
	}

	private final void onBlock(String blockedDest, boolean forRoutingQueue)
	{
		if (DEBUG)
		{
			debug(m_queue.getFlowControlName()
            + ": Removing blocked messages from outqueue - dest = "
                    + blockedDest + ", rt = " + forRoutingQueue);
		}

		//Remove any associated messages from the output queue
		BlockedDestList bdl =
				(BlockedDestList)m_ptpBlocked.get(blockedDest);
		// A repeated block for the same destination reuses the existing list, so messages already
		// parked are kept.
		if (bdl == null)
		{
			bdl = new BlockedDestList(blockedDest);
			m_ptpBlocked.put(blockedDest, bdl);
		}
		// The routing-queue flag is only ever set here, never cleared, for as long as the entry
		// lives.
		if (forRoutingQueue)
		 bdl.setForRoutingQueue();
		//Move any messages found to be blocked on to the list
		//of the blocked destination.
		PriorityQueue tempPQ = new PriorityQueue(m_outQueue.getNumPriorities());
		String dest = null;
		INackable nackable = null;
		while(!m_outQueue.isEmpty())
		{
			nackable = (INackable)m_outQueue.dequeue();
			if ((dest = buildFullDestinationName(nackable)) != null && dest.equals(blockedDest))
			{
            /*
             If the blocked message is discardable, delete it without replacing
             or notifying the user.
             */
  			if (nackable.isDiscardable())
  			{
  				// Discardable messages leave the limiter at once; unsent parked messages stay
  				// counted.
  				m_outLimiter.add( -nackable.getLimiterSize(), nackable.getPriority() );
  				continue;
  			}

				if (DEBUG)
				{
					debug(m_queue.getFlowControlName()
                + ": Adding to blocked for dest: " + blockedDest
                  + " trk: " + nackable.getGuarenteedTrackingNum());
				}
				bdl.addUnsent(nackable);
			}
			else
				tempPQ.enqueue(nackable, nackable.getPriority());
		}
		//replace everything back in original queue
		nackable = null;
		while(!tempPQ.isEmpty())
		{
			nackable = (INackable)tempPQ.dequeue();
			m_outQueue.enqueue(nackable, nackable.getPriority());
		}
	}

	/**
	 * Only the nacked messages are sent back here; unsent ones wait for onResumeComplete. The
	 * resuming flag also makes later nacks in onNack skip the list.
	 */
	private final void onResumeBegin(String dest, boolean forRoutingQueue)
	{
		BlockedDestList bdl = (BlockedDestList)m_ptpBlocked.get(dest);
		if (DEBUG)
		{
			debug(m_queue.getFlowControlName()
						+ ": Handling Resume begin on " + dest);
		}
		if (bdl != null)
		{
			synchronized(bdl)
			{
				bdl.setResuming(true);
			//Reship the list of Nacks in order of tracking #
			//through the sender again
				INackable nackable;
				Stack nacked = bdl.buildOrderedNackStack();
				while (!nacked.isEmpty())
				{
					nackable = (INackable)nacked.pop();
					if (DEBUG)
					{
						debug(m_queue.getFlowControlName() +
									": Reenqueuing on Resume begin on " + dest
                    + " trk: " + nackable.getGuarenteedTrackingNum());
					}
					//Reenqueue the nackable
					m_outQueue.enqueue(nackable, nackable.getPriority());
				}
			}
		}
	}

	private final void onResumeComplete(String dest, boolean forRoutingQueue)
	{
		// Removing the entry first means interceptBlocked stops diverting new messages for this
		// destination straight away.
		BlockedDestList bdl = (BlockedDestList)m_ptpBlocked.remove(dest);
		if (DEBUG)
		{
			debug(m_queue.getFlowControlName()
						+ ": Handling resume complete for: " + dest);
		}

		if (bdl != null)
		{
			synchronized(bdl)
			{
				bdl.setResuming(false);
			//Reship the list of blocked messages in order of tracking #
			//through the sender
				INackable nackable;
				Stack unsent = bdl.buildOrderedUnsentStack();
				while (!unsent.isEmpty())
				{
					nackable = (INackable)unsent.pop();
					m_outQueue.enqueue(nackable, nackable.getPriority());
					if (DEBUG)
					{
						debug(m_queue.getFlowControlName()
                  + ": Reenqueuing for: " + dest
                    + " trk: " + nackable.getGuarenteedTrackingNum());
					}
				}
			}
		}
	}

	public final boolean isDestinationBlocked(String routing, ISubject subject, boolean isPubSub)
	{
		String fcDest = null;
		// The same name-building rules as interception are used, so a multi-subject or unset
		// subject is never reported as blocked.
		if ((fcDest = buildFullDestinationName(routing, subject, isPubSub)) != null)
		{
			if (m_ptpBlocked.containsKey(fcDest))
					return true;
		}
		return false;
	}


	//Destroy any messages associated with a blocked destination
	//as well as clearing the blocked destination list
	public final void dropBlocked()
	{
		// Each entry is removed and its list emptied, so the held messages are let go rather than
		// resent.
		if (!m_ptpBlocked.isEmpty())
		{
			Enumeration enu = m_ptpBlocked.keys();
			Object dest = null;
			BlockedDestList bdl = null;
			while(enu.hasMoreElements())
			{
				dest = enu.nextElement();
				bdl = (BlockedDestList)m_ptpBlocked.remove(dest);
				bdl.emptyBlockedList(); //Allow unsent nackables to be GC'ed
			}
		}
	}

	//Resend all messages to be filtered by dest status
	//Don't need to remove expired messages here since caller will tidy up.
	public final void releaseAll()
	{
		BlockedDestList bdl = null;
		Iterator ptpBlocked = m_ptpBlocked.values().iterator();
		while(ptpBlocked.hasNext())
		{
			  bdl = (BlockedDestList)ptpBlocked.next();
			  // Each blocked list is flattened into one stack and requeued; expired messages are
			  // left for the caller to filter out.
			  Stack msgs = bdl.buildOrderedStack();
			  INackable nackable = null;
			  while (!msgs.isEmpty())
			  {
					  nackable = (INackable)msgs.pop();
					  if (DEBUG)
					  {
							  debug(m_queue.getFlowControlName()
                  + ": Reenqueuing on releaseAll on "
										+ buildFullDestinationName(nackable)
                                                                        + " trk: "
                    + nackable.getGuarenteedTrackingNum());
					  }
					  //Reenqueue the nackable
					  m_outQueue.enqueue(nackable, nackable.getPriority());
			  }
		}
		// The table is cleared only after all lists are requeued, so every destination ends up
		// unblocked before the sender is woken.
		m_ptpBlocked.clear();
		m_outboundContext.notifyPTPFlowControlRelease();
	}

	public final String[] getBlockedDestinations()
	{
		int count = m_ptpBlocked.size();
		// Sized from the table before enumerating; the result is a snapshot of the blocked
		// destination names.
		String[] list = new String[count];
		int index = 0;
		Enumeration enu = m_ptpBlocked.keys();
		while (enu.hasMoreElements())
			list[index++] = (String)enu.nextElement();

		return list;
	}

	public void removeExpired(IExpireCheck expChecker, Vector resultContainer) 
	{
		if (!m_ptpBlocked.isEmpty())
		{
			synchronized(m_ptpBlocked)
			{
				BlockedDestList bdl = null;
				Stack unsent = null;
				Stack nacked = null;
				INackable nackable = null;
				Enumeration enu = m_ptpBlocked.elements();
				while (enu.hasMoreElements())
				{
					bdl = (BlockedDestList)enu.nextElement();
					synchronized(bdl)
					{
						// Each stack is drained completely and only unexpired messages are added
						// back, so the list is rebuilt without the expired ones.
						nacked = bdl.buildOrderedNackStack();
						while (!nacked.isEmpty())
						{
							nackable = (INackable)nacked.pop();
							if (expChecker.isMsgExpired(nackable))
							{
								// Expired messages are removed from the limiter, because the
								// limiter charge from parking or blocking is still held.
								m_outLimiter.add( -nackable.getLimiterSize(), 
	                                        nackable.getPriority() );
  								if (resultContainer == null)
  									resultContainer = new Vector();

									resultContainer.addElement(nackable);
							}
							else
							{
								bdl.addNacked(nackable);
							}
						}
						
						unsent = bdl.buildOrderedUnsentStack();
						while (!unsent.isEmpty())
						{
							nackable = (INackable)unsent.pop();
							if (expChecker.isMsgExpired(nackable))
							{
								m_outLimiter.add( -nackable.getLimiterSize(), 
	                                        nackable.getPriority() );
  								if (resultContainer == null)
  									resultContainer = new Vector();

									resultContainer.addElement(nackable);
							}
							else
							{
								bdl.addUnsent(nackable);
							}
						}
					}
				}
			}
		}
	}
}
