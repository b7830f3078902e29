package progress.message.zclient;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.msg.IPTPFlowControlHandle;
import progress.message.util.DebugState;
import progress.message.util.IndexedList;
import progress.message.util.PriorityQueue;
import progress.message.zclient.xonce.IOutboundContext;

/**
 * Flow control for one output queue. Messages bound for a paused PTP destination are parked in a
 * BlockedDestList per destination; pub/sub blocks go into the single PSBlockedList. m_blockedCount
 * counts parked messages in both kinds of list, and hasBlocked() reads it.
 */
public class PTPFlowControlHandlerP28 extends DebugObject
                                   implements IPTPFlowControlHandler
{
  /**
   * A reference to our parent IFlowControllableOutputQueue object.
   */
  IFlowControllableOutputQueue m_queue = null;

  /**
   * A reference to the IOutboundContext.
   */
  IOutboundContext m_outboundContext;

  /**
   * A reference to the parent's output queue.
   */
  PriorityQueue m_outQueue;

  /**
   * A reference to the QueueLimiter associated with the output queue.
   */
  PrioQueueLimiter m_outLimiter;

  /**
   * A reference to the parent's pending queue.
   */
  IndexedList m_pendingQueue;

  /**
   * A counter that indicates how many messages are blocked.
   */
  private int m_blockedCount = 0;

  /**
   * The blocked lists of the ptp destinations, keyed by full destination name.
   */
  Hashtable m_ptpBlocked = new Hashtable();

  /**
   * A single blocked info object used for pub/sub blocking.
   */
  PSBlockedList m_psBlocked = new PSBlockedList();

  public PTPFlowControlHandlerP28(IFlowControllableOutputQueue queue,
                               IOutboundContext outboundContext)
  {
    // The debug name is only built when global debugging is on, so normal runs pass null.
    super(DebugState.GLOBAL_DEBUG_ON ? "PTPFlowControlHandler" : null);
    m_queue = queue;
    m_outboundContext = outboundContext;
    // The queue, limiter and pending queue are taken once here. The parent must not swap them
    // later, or this handler keeps working on the old objects.
    m_outQueue = queue.getOutputQueue();
    m_outLimiter = queue.getOutputQueueLimiter();
    m_pendingQueue = queue.getQueueMsgPendingQueue();
  }

/**********************************************************/
/*    FLOW CONTROL DATA ACCESS METHODS                    */
/**********************************************************/

  /**
   * Handles a Control Flow mgram.  It can be a pause/resume.
   *
   * @param m <code> Mgram </code> - Mgram to be checked.
   */
  public void handlePTPFlowControlMgram(IMgram m)
  {
    // Only control flow mgrams are handled here
    if (m.getType() != 37)
    {
      // Any type other than 37 is logged and dropped without changing any state.
      SessionConfig.logMessage("Unexpected flow control received.",
                                SessionConfig.SEVERE);
      return;
    }

    // Subtype 1 pauses, 2 starts a resume and 4 completes it. Subtype 3 is only written by this
    // code, as the reply to a 2. Any other subtype is ignored.
    IPTPFlowControlHandle handle = m.getPTPFlowControlHandle();
    if (DEBUG)
      debug("PTP Flow Control mgram received: " + handle.getSubType());

    switch (handle.getSubType())
    {
      // Paused
      case 1 :
        // Blocking runs under the outbound context's sync object, so the output queue is not
        // filled or drained while it is being split up.
        synchronized (m_outboundContext.getSyncObj())
        {
          // Set the blocked flags and remove any blocked messages from
          // the output queue, placing them in the blocked queues.
          onBlock(handle);
        }

        // The callback runs outside the lock, so a listener is never called while the sync object
        // is held.
        if (CALLBACK)
        {
          callback("", 101, new Object[] {handle.getFlowSubject().getJMSName(),
            handle.getRouting(),
            m_outboundContext.getUid(), m_outboundContext.getAppid()});
        }
        // Subtype 3 is set on the incoming mgram itself, and that mgram is sent back. The reply
        // goes out before any nacked messages are put back on the output queue.
        break;

      // Resume begin
      case 2 :
      {
        // Switch to the resume response subtype.
        handle.setSubType((byte) 3);
        // Send the resume response.
        m_outboundContext.sendThrough(m);

        // This runs after the reply has gone out, so re-enqueued nacks cannot be sent ahead of the
        // reply.
        synchronized (m_outboundContext.getSyncObj())
        {
          // Set the flags for this destination to be resuming and
          // re-enqueue any nacked messages that might be blocked.
          onResumeBegin(handle);
        }
        if (CALLBACK)
          callback("", 102,
                   new Object[] {handle.getFlowSubject().getJMSName(),
                   handle.getRouting(),
                   m_outboundContext.getUid(), m_outboundContext.getAppid()});
        break;
      }

      // Resume complete
      case 4 :
      {
        // Re-enqueue any pending, blocked messages so they can
        // be sent, and remove the block flag.
        synchronized (m_outboundContext.getSyncObj())
        {
          // The destination's entry is removed here, so later messages for it go straight to the
          // output queue instead of being parked.
          onResumeComplete(handle);
        }
        if (CALLBACK)
          callback("", 103,
                   new Object[] {handle.getFlowSubject().getJMSName(),
                   handle.getRouting(),
                   m_outboundContext.getUid(), m_outboundContext.getAppid()});
        break;
      }
    }
  }

  /**
   * Evaluates a Nack against the pendingQueue.
   * If the nacked message is found in the pendingQueue, it is
   * handled as nacked and returned, otherwise null is returned.
   */
  public INackable handleNack(IMgram nack)
  {
    // The nack's tracking number is the key of the pending queue.
    long tracking = nack.getAckHandle().getTrackingNumber();

    // The pending lookup and the parking of the message happen under one lock, so a resume cannot
    // slip in between them.
    synchronized (m_outboundContext.getSyncObj())
    {
      // If nothing matches the tracking number, null is returned and nothing changes. The entry is
      // read, not removed, so it stays in the pending queue.
      INackable nackable = (INackable)m_pendingQueue.get(tracking);
      if (nackable == null)
        return nackable;

      // Pub/sub and PTP nacks are parked by different rules. Pub/sub goes by subject intersection,
      // PTP by the exact destination key.
      if (nackable.isPubSub())
        m_psBlocked.onNack(nackable);
      else
        onNack(nackable);

      if (CALLBACK)
        callback("", 100, new Object[] {nackable.getSubject().getJMSName(),
            nackable.getRouting(),
            m_outboundContext.getUid(), m_outboundContext.getAppid()});

      return nackable;
    }
  }

  /**
   * Used to determine if a nackable should go onto the outQueue or not.
   * If the INackable is blocked, it is added to the blocked list (unless
   * it is discardable) and true is returned, otherwise false is returned.
   */
  public final boolean interceptBlocked(INackable nackable)
  {
    // Pub/sub messages only check the implicitly blocked set, which holds every subject that
    // currently has parked messages.
    if (nackable.isPubSub())
      return m_psBlocked.checkBlocked(nackable);

    // A null key means the subject is unset or is a multi-subject. Such a message is never blocked
    // for PTP.
    String fcDest = buildFullDestinationName(nackable);
    if (fcDest != null && m_ptpBlocked.containsKey(fcDest))
    {
      if (DEBUG)
        debug(m_queue.getFlowControlName() + ": Handling blocked on: " +
              fcDest + " trk: " + nackable.getGuarenteedTrackingNum());

      // A discardable message for a blocked destination is dropped: true is returned, but it is
      // neither parked nor counted.
      if (nackable.isDiscardable())
        return true;

      // Add the message to the list of blocked messages for this destination.
      BlockedDestList bdl = (BlockedDestList) m_ptpBlocked.get(fcDest);
      // This path neither adds to nor subtracts from the limiter. Compare onNack, which does add
      // the limiter size.
      bdl.addUnsent(nackable);
      m_blockedCount++;
      return true;
    }
    else return false;
  }

  /**
   * Used to determine if any messages are blocked.
   */
  public final boolean hasBlocked()
  {
    return (m_blockedCount > 0);
  }

  /**
   * Handles message that just nack'd.
   */
  private final void onNack(INackable nackable)
  {
    // The key may be null here. The Hashtable lookup below would then throw, so a nacked PTP
    // message must have a single subject that is set.
    String blockedDest = buildFullDestinationName(nackable);
    boolean notify = false;
    // Get the list of blocked messages for this destination and
    // place the Nacked message on it.
    BlockedDestList bdl = (BlockedDestList) m_ptpBlocked.get(blockedDest);

    if (DEBUG)
      debug(m_queue.getFlowControlName() + ": Handling Nack for " +
             blockedDest + " trk: " + nackable.getGuarenteedTrackingNum());

    if (bdl != null)
    {
      synchronized (bdl)
      {
        // A resume has begun but is not complete, so nacks for this destination go straight back
        // on the output queue to be resent.
        if (bdl.isResuming())
        {
          if (DEBUG)
            debug(m_queue.getFlowControlName() + ": Putting Nack on OQ for " +
                  blockedDest + blockedDest + " trk: " +
                  nackable.getGuarenteedTrackingNum());

          // Every re-enqueued nack is added to the limiter again, on both branches. So the limiter
          // still counts a nacked message whether it is parked or queued.
          m_outQueue.enqueue(nackable, nackable.getPriority());
          m_outLimiter.add(nackable.getLimiterSize(), nackable.getPriority());
          notify = true;
        }
        else
        {
          if (DEBUG)
            debug(m_queue.getFlowControlName() + ": Putting Nack on block list for " +
                   blockedDest + " trk: " + nackable.getGuarenteedTrackingNum());
          // A parked nack is counted as blocked, and that count is reduced later when
          // onResumeBegin re-enqueues it.
          bdl.addNacked(nackable);
          m_outLimiter.add(nackable.getLimiterSize(), nackable.getPriority());
          m_blockedCount++;
        }
      }
    }
    else
    {
      // No block list exists, so the destination is not paused and the nack is simply resent.
      if (DEBUG)
        debug(m_queue.getFlowControlName() + ": Reenqueuing Nack on block list for " +
              blockedDest + " trk: " + nackable.getGuarenteedTrackingNum());

      // No message list is for this destination, just re-enqueue the message.
      m_outQueue.enqueue(nackable, nackable.getPriority());
      m_outLimiter.add(nackable.getLimiterSize(), nackable.getPriority());
      notify = true;
    }

    // A release is signalled only when something went onto the output queue, so a waiting sender
    // can move on.
    if (notify)
      m_outboundContext.notifyPTPFlowControlRelease();
  }

  /**
   * Handles the blocking logic for a message. It will recreate the
   * m_outQueue such that any messages blocked will end up in the
   * blocked list of the destination.
   */
  private final void onBlock(IPTPFlowControlHandle handle)
  {
    // Pub/sub blocking is handled separately
    if (handle.isPubSub())
    {
      // Pub/sub blocks are kept by subject sets, not by destination key.
      m_psBlocked.onBlock(handle);
      return;
    }

    String blockedDest = buildFullDestinationName(handle.getRouting(),
                         handle.getFlowSubject(), handle.isPubSub());

    if (DEBUG)
      debug(m_queue.getFlowControlName() +
            ": Removing blocked messages from outqueue - dest = "
             + blockedDest);

    
    // Get the list of blocked messages for this destination,
    // if there isn't one, create a new list for this dest.
    BlockedDestList bdl = (BlockedDestList) m_ptpBlocked.get(blockedDest);

    // A repeated pause for the same destination reuses the existing list, so messages parked
    // earlier stay in it.
    if (bdl == null)
    {
      bdl = new BlockedDestList(blockedDest);
      m_ptpBlocked.put(blockedDest, bdl);
    }

    
    /*
     * Recreate the m_outQueue such that any messages blocked will end
     * up in the blocked list of the destination.
     */
    PriorityQueue tempPQ = new PriorityQueue(m_outQueue.getNumPriorities());
    // The output queue is drained in full. Messages for other destinations go to a temporary queue
    // and are put back afterwards. Dequeuing by priority and enqueuing again keeps each priority
    // level in its order.
    String dest = null;
    INackable nackable = null;
    while (!m_outQueue.isEmpty())
    {
      nackable = (INackable) m_outQueue.dequeue();
      dest = buildFullDestinationName(nackable);

      if (dest != null && dest.equals(blockedDest))
      {
        // Discardable messages for the blocked destination are dropped here, and their limiter
        // size is taken away, as the pub/sub onBlock does in the same case.
        if (nackable.isDiscardable())
        {
          if (DEBUG)
            debug("Dropping discardable message");
          m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
          continue;
        }

        /*
         * At this point we know that we have a != null dest
         * and it's on the blocked list, so let's stick it
         * in the blocked list that's unique to
         * this specific destination.
         */
        if (DEBUG)
          debug(m_queue.getFlowControlName() + ": Adding to blocked for dest: " +
                      blockedDest + " trk: " +
                      nackable.getGuarenteedTrackingNum());

        bdl.addUnsent(nackable);
        m_blockedCount++;
      }
      else tempPQ.enqueue(nackable, nackable.getPriority());
    }

    nackable = null;
    // A release is signalled whenever other messages remain queued, even though those messages
    // were never blocked.
    boolean notify = !tempPQ.isEmpty();
    while (!tempPQ.isEmpty())
    {
      nackable = (INackable)tempPQ.dequeue();
      m_outQueue.enqueue(nackable, nackable.getPriority());
    }

    if (notify)
      m_outboundContext.notifyPTPFlowControlRelease(); 
  }

  /**
   * Handles the re-enqueing logic of any message that is in the blocked
   * queue.
   */
  private final void onResumeBegin(IPTPFlowControlHandle handle)
  {
    if (handle.isPubSub())
    {
      if (DEBUG)
        debug(m_queue.getFlowControlName() + ": Handling Pub/Sub Resume begin on "
                  + handle.getFlowSubject().getSubjectString());

      m_psBlocked.onResumeBegin(handle);
    }
    else
    {
      String dest = buildFullDestinationName(handle.getRouting(),
                                           handle.getFlowSubject(),
                                           handle.isPubSub());

      BlockedDestList bdl = (BlockedDestList) m_ptpBlocked.get(dest);

      if(DEBUG)
        debug(" PtpFlowControlHandler.onResumeBegin: " + m_queue.getFlowControlName() + ": Handling Resume begin on " +
              dest + " m_ptpBlocked.size " + m_ptpBlocked.size() + " " + this.m_outboundContext);

      if (bdl != null)
      {
        synchronized (bdl)
        {
          // Once resuming is set, further nacks go directly to the output queue (see onNack),
          // while unsent messages stay parked until the resume completes.
          bdl.setResuming(true);

          // Popping the stack restores the order that buildOrderedNackStack sets, so resent nacks
          // keep their sequence.
          Stack nacked = bdl.buildOrderedNackStack();

          if (!nacked.isEmpty())
          {
            INackable nackable = null;
            while (!nacked.isEmpty())
            {
              nackable = (INackable)nacked.pop();

              if (DEBUG)
                debug(m_queue.getFlowControlName() +
                      ": Reenqueuing on Resume begin on " + dest + " trk: " +
                      nackable.getGuarenteedTrackingNum());

              m_outQueue.enqueue(nackable, nackable.getPriority());
              // The limiter is left unchanged here, because onNack already added the limiter size
              // when it parked the message.
              m_blockedCount--;
            }
            m_outboundContext.notifyPTPFlowControlRelease();            
          }
        }
      }
      // Notify that the destination was resumed
      m_outboundContext.notifyPTPResumed(dest);
    }
  }

  /**
   * Handles the resume complete of a destination. For ptp destinations,
   * it removes the blocked list of the destination and puts the
   * blocked messages back on the m_outQueue for re-sending.
   */
  private final void onResumeComplete(IPTPFlowControlHandle handle)
  {
    if (handle.isPubSub())
    {
      if (DEBUG)
        debug(m_queue.getFlowControlName() + ": Handling Pub/Sub ResumeComplete on "
                  + handle.getFlowSubject().getSubjectString());

      m_psBlocked.onResumeComplete(handle);
    }
    else
    {
      String dest = buildFullDestinationName(handle.getRouting(),
                                           handle.getFlowSubject(),
                                           handle.isPubSub());

      // Remove the queue from the blocked hashtbl immediately so
      // that messages don't get added.
      BlockedDestList bdl = (BlockedDestList) m_ptpBlocked.remove(dest);

      if (DEBUG)
        debug(m_queue.getFlowControlName() + ": Handling resume complete for: " + dest);

      boolean notify = false;
      if (bdl != null)
      {
        synchronized (bdl)
        {
          // Clear the resuming flag.
          bdl.setResuming(false);

          // Only unsent messages are moved here. Nacked messages were already moved at resume
          // begin, and nacks that come later bypass the list.
          Stack unsent = bdl.buildOrderedUnsentStack();

          notify = !unsent.isEmpty();

          while (!unsent.isEmpty())
          {
            INackable nackable = (INackable)unsent.pop();
            m_outQueue.enqueue(nackable, nackable.getPriority());
            m_blockedCount--;

            if (DEBUG)
              debug(m_queue.getFlowControlName() + ": Reenqueuing for: " + dest + " trk: " +
                    nackable.getGuarenteedTrackingNum());
          }
        }

        if (notify)
          m_outboundContext.notifyPTPFlowControlRelease();
      }
    }
  }

  /**
   * Used to determine if messages on the specified destination are blocked
   */
  public final boolean isDestinationBlocked(String routing,
                                            ISubject subject,
                                            boolean isPubSub)
  {
    if (isPubSub)
    {
      return m_psBlocked.isBlocked(subject);
    }
    else
    {
      String fcDest = buildFullDestinationName(routing, subject, isPubSub);
      if (fcDest != null && m_ptpBlocked.containsKey(fcDest))
        return true;
      else
        return false;
    }
  }

  /**
   * Removes expired messages from the nacked and unsent lists of the blocked destinations.
   * A Vector of expired messages can be passed in to be filled, or null can be passed
   * in if no expired messages are wanted.
   */
  public void removeExpired(IExpireCheck expChecker, Vector resultContainer)
  {
    boolean notify = false;
    // This check reads the table outside the lock, so a list added right after it may be missed
    // this time.
    if (!m_ptpBlocked.isEmpty()) // Only cycle through if there are ptp destinations to do.
    {
      // The lock is on the table itself, not on the outbound sync object.
      synchronized (m_ptpBlocked)
      {
        BlockedDestList bdl = null;
        Stack unsent        = null;
        Stack nacked        = null;
        INackable nackable  = null;

        for (Enumeration enu = m_ptpBlocked.elements(); enu.hasMoreElements();)
        {
          bdl = (BlockedDestList)enu.nextElement();
          synchronized (bdl)
          {
            // Take each message off and re-add it if it has not expired.
            nacked = bdl.buildOrderedNackStack();

            while (!nacked.isEmpty())
            {
              nackable = (INackable)nacked.pop();

              if (expChecker.isMsgExpired(nackable))
              {
                // An expired message has its limiter size taken away again. This matters for
                // nacked messages, which were added to the limiter when parked.
                m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
                // If the caller passed null, a local Vector is made, and its contents are lost
                // when the method returns. A caller only sees the expired messages by passing its
                // own container.
                if (resultContainer == null)
                  resultContainer = new Vector();
                resultContainer.addElement(nackable);
                m_blockedCount--;
                notify = true;
              }
              else
                bdl.addNacked(nackable);
            }

            unsent = bdl.buildOrderedUnsentStack();

            while (!unsent.isEmpty())
            {
              nackable = (INackable)unsent.pop();

              if (expChecker.isMsgExpired(nackable))
              {
                m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
                if (resultContainer == null)
                  resultContainer = new Vector();
                resultContainer.addElement(nackable);
                m_blockedCount--;
                notify = true;
              }
              else
                bdl.addUnsent(nackable);
            }
          }
        }
      }
    }

    if (notify)
      m_outboundContext.notifyPTPFlowControlRelease();
  }

/**********************************************************/
/*    UTILITY METHODS                                      */
/**********************************************************/

  /**
   * Helper method used to get the destination String for
   * a INackable object.
   */
  private final String buildFullDestinationName(INackable nackable)
  {
    // The message's subject must be set before a key can be built. Otherwise the method returns
    // null.
    if (nackable == null || nackable.getSubject() == null || !nackable.getSubject().isSubjectSet())
      return null;

    return buildFullDestinationName(nackable.getRouting(),
                                    nackable.getSubject(),
                                    nackable.isPubSub());

  }

  /**
   * Helper method used to construct a key that can be added
   * or removed from the blocked queue collections.
   */
  private final String buildFullDestinationName(String routing,
                                                ISubject subject,
                                                boolean isPubSub)
  {
    ISubject subj = null;
    // A multi-subject has no single key, so it gets null and can never match a PTP block.
    if (subject == null || !(subj=subject).isSubjectSet() || subj.isMultiSubject())
      return null;

    String dest = null;
    // PTP keys have the form routing::subject, and an empty routing gives ::subject. Pub/sub or a
    // null routing gives the bare subject string. So routing "r1" with subject "q" gives "r1::q",
    // and "" gives "::q".
    if (routing != null && !isPubSub)
    {
      if (routing.equals(""))
        dest = "::" + subj.getSubjectString();
      else
        dest = routing + "::" + subj.getSubjectString();
    }
    else dest = subj.getSubjectString();
    return dest;
  }

  /**
   * Drops all blocked messages, used for cleanups
   * after session recreated.
   */
  public final void dropBlocked()
  {
    if (!m_ptpBlocked.isEmpty()) // Only cycle through if there are ptp destinations to do.
    {
      // Entries are removed while the keys are being enumerated. Parked messages are thrown away
      // without being sent and without any limiter adjustment.
      Enumeration enu = m_ptpBlocked.keys();
      Object dest = null;
      BlockedDestList bdl = null;

      while (enu.hasMoreElements())
      {
        dest = enu.nextElement();
        bdl = (BlockedDestList) m_ptpBlocked.remove(dest);
        bdl.emptyBlockedList();
      }
    }
    
    m_psBlocked.dropBlocked();

    // The count is reset directly rather than decremented one by one, because the lists have just
    // been emptied.
    m_blockedCount = 0;

    // This is a hack 'cause we don't know the state of anything, just
    // guess that something was blocked.
    m_outboundContext.notifyPTPFlowControlRelease();
  }

  /**
   * Re-enqueues all blocked messages and clears all blocks.
   */
  public final void releaseAll()
  {
    Iterator ptpBlocked = m_ptpBlocked.values().iterator();

    while ( ptpBlocked.hasNext())
    {
      BlockedDestList bdl = (BlockedDestList) ptpBlocked.next();
      // Each destination's parked messages are put back on the output queue in the order
      // buildOrderedStack gives.
      Stack msgs = bdl.buildOrderedStack();
      while (!msgs.isEmpty())
      {
        INackable nackable = (INackable) msgs.pop();
        if (DEBUG)
          debug(m_queue.getFlowControlName() + ": Reenqueuing on releaseAll on "
                + buildFullDestinationName(nackable) +
                " trk: " + nackable.getGuarenteedTrackingNum());
        m_outQueue.enqueue(nackable, nackable.getPriority());
      }
    }

    // The blocks are cleared only after every parked message is back on the queue.
    m_ptpBlocked.clear();
    m_psBlocked.releaseAll();

    m_blockedCount = 0;

    m_outboundContext.notifyPTPFlowControlRelease();
  }

  /**
   * Returns the names of the blocked ptp destinations and the
   * explicitly blocked pub/sub subjects.
   */
  public final String[] getBlockedDestinations()
  {
    // The array is sized from both collections before either is read. The pub/sub part lists only
    // explicitly blocked subjects, as JMS names.
    int count = m_ptpBlocked.size() + m_psBlocked.m_peerBlocked.size();
    String[] list = new String[count];
    int index = 0;
    Enumeration enu = m_ptpBlocked.keys();
    while (enu.hasMoreElements())
    {
      list[index++] = (String)enu.nextElement();
    }
    Iterator i = m_psBlocked.m_peerBlocked.iterator();
    while (i.hasNext())
    {
      ISubject blockedSub = (ISubject)i.next();
      list[index++] = blockedSub.getJMSName();
    }
    return list;
  }

/**********************************************************/
/*    INNER CLASSES                                       */
/**********************************************************/

  /**
   * Blocked state and blocked messages for pub/sub flow control.
   */
  private class PSBlockedList
  {
    /**
     * Populated by onBlock.
     * Note that the blocked sets contain ISubjects, not Strings.
     */
    private HashSet m_peerBlocked = new HashSet();

    /**
     * Populated when messages arrive that intersect with the set above.
     */
    private HashSet m_implicitlyBlocked = new HashSet();

    /**
     * Holds INackable objects that were in the outQueue before blocking occured.
     */
    private LinkedList m_unsentQueue = new LinkedList();


    /**
     * Holds INackable objects that are nacked subsequent to OnBlock.
     */
    private LinkedList m_nackedQueue = new LinkedList();

    /**
     * Tests if the INackable passed in is blocked, and if necessary,
     * adds the INackable to 'm_unsentQueue'.  If the Nackable was
     * added to the unsentQueue, we return true.  If the message was
     * discardable and we do not add it, we also return true.  Returns
     * false if no subject is set.
     */
    final boolean checkBlocked(INackable nackable)
    {
      // Subjects that are unset or null are never held, so such messages go straight to the output
      // queue.
      ISubject subject = nackable.getSubject();

      if (subject == null || !subject.isSubjectSet())
        return false;
      
      // The check is against the implicit set, not the peer set. A subject that already has parked
      // messages keeps new messages for it parked after its peer block is lifted, so the order is
      // kept.
      if (isBlocked(subject, m_implicitlyBlocked))
      {
        if (nackable.isDiscardable())
          return true;
          
        if (DEBUG)
          debug("CheckBlocked: Adding to PS unsent list sub: " +
                            subject.getSubjectString() + " trk: " +
                            nackable.getGuarenteedTrackingNum());

        addUnsent(nackable);
        return true;
      }
      else
        return false;
    }

    final boolean isBlocked(ISubject subject)
    {
      if (subject == null) 
        return false;

      return isBlocked(subject, m_implicitlyBlocked);
    }

    private final boolean isBlocked(ISubject subject, HashSet blockedSubjects)
    {
      // Check for an empty set first, it is quicker, and likely to get
      // a hit.
      if (blockedSubjects.size() == 0)
        return false;

      // If the subject is multi, check each of its subjects
      if (subject.isMultiSubject())
      {
        Iterator i = subject.getMultiSubjects();
        while (i.hasNext())
        {
          if (blockedSubjects.contains(i.next()))
            return true;
        }
        return false;
      }
      else
        return blockedSubjects.contains(subject);
    }

    /**
     * Helper method to ensure consistant operation.
     */
    private final void addUnsent(INackable nackable)
    {
      if (DEBUG)
        debug("Adding to unsent list: " + nackable.getSubject().getSubjectString() + " trk: " +
              nackable.getGuarenteedTrackingNum());

      m_unsentQueue.add(nackable);
      // Add blocked will flesh out a multi subjects subjects into the set.
      addBlocked(nackable.getSubject(), m_implicitlyBlocked);
      m_blockedCount++;
    }

    /**
     * A multi-subject is split into its member subjects, so both sets hold only single subjects.
     */
    private void addBlocked(ISubject s, HashSet set)
    {
      if (s.isMultiSubject())
      {
        Iterator i = s.getMultiSubjects();
        while (i.hasNext())
          addBlocked((ISubject)i.next(), set);
      }
      else
        set.add(s);
    }

    private void removeBlocked(ISubject s, HashSet set)
    {
      if (s.isMultiSubject())
      {
        Iterator i = s.getMultiSubjects();
        while (i.hasNext())
          removeBlocked((ISubject)i.next(), set);
      }
      else
        set.remove(s);
    }

    /**
     * Graps messages off of outQueue that intersect with the 'subject' and
     * places them into the 'unsentQueue', just like it happens for ptp.
     */
    final void onBlock(IPTPFlowControlHandle handle)
    {
      // this is just the set name, not individual subjects
      ISubject blockSubject = handle.getFlowSubject();

      if (DEBUG)
        debug("onBlock BEGIN for " + handle.getFlowSubject() + this);

      // The flow subject goes into both sets. The peer set tracks what the broker blocked, and the
      // implicit set decides which new messages are intercepted.
      addBlocked(handle.getFlowSubject(), m_peerBlocked);
      addBlocked(handle.getFlowSubject(), m_implicitlyBlocked);

      PriorityQueue tempPQ = new PriorityQueue(m_outQueue.getNumPriorities());

      INackable nackable = null;
      while (!m_outQueue.isEmpty())
      {
        PriorityQueue.PriorityQueueElement elem = m_outQueue.dequeueElem();
        nackable = (INackable)elem.m_payload;
        ISubject subject = nackable.getSubject();

        // The output queue is matched by intersection with the block subject, not by equality, so
        // a multi-subject message is caught if any member is blocked.
        if (subject == null ||
            !subject.hasIntersect(blockSubject))
          tempPQ.enqueue(nackable, nackable.getPriority());
        else
        {
          if (nackable.isDiscardable())
          {
            // A dropped discardable message has its limiter size taken away. The PTP onBlock path
            // does the same.
            m_outLimiter.add(-nackable.getLimiterSize(), nackable.getPriority());
            continue;
          }

          if (DEBUG)
            debug(m_queue.getFlowControlName() + ": OnBlock for  " +
                  blockSubject.getSubjectString() + "Adding subject " +
                  nackable.getSubject().getSubjectString() + " trk: " +
                  nackable.getGuarenteedTrackingNum());

          /*
           * At this point we know that we have an intersect scenario with
           * an active block.  Add it to the m_unsentQueue for this
           * queue, just like ptp flow control. 
           */
          addUnsent(nackable);
        }
      }

      nackable = null;
      boolean notify = !tempPQ.isEmpty();
      while (!tempPQ.isEmpty())
      {
        PriorityQueue.PriorityQueueElement elem = tempPQ.dequeueElem();
        // Each element's original priority value is used again, not re-read from the message.
        m_outQueue.enqueue(elem.m_payload, elem.m_prio);
      }

      if (notify)
        m_outboundContext.notifyPTPFlowControlRelease();

      if (DEBUG)
        debug("onBlock END for " + handle.getFlowSubject() + this);
    }

    /**
     * This method gets called by handleNack.  If the passed in Nackable's
     * subject intersects with a set to be implicitly blocked then it
     * gets placed on the nackedQueue.  If it does not intersect then
     * it is re-enqueued on the outQueue.
     */
    final INackable onNack(INackable nackable)
    {
      // A nack is parked if its subject is implicitly blocked, which covers both peer blocks and
      // subjects that still have messages waiting.
      if (isBlocked(nackable.getSubject(), m_implicitlyBlocked))
      {
        if (DEBUG)
          debug(m_queue.getFlowControlName() + ": PS Adding nack to nack list " + 
                            nackable.getSubject().getSubjectString() +
                            " trk: " + nackable.getGuarenteedTrackingNum());
        
        m_nackedQueue.add(nackable);
        m_blockedCount++;
        // The limiter is added to in both branches, the same as for PTP nacks.
        m_outLimiter.add(nackable.getLimiterSize(), nackable.getPriority());
        // add any nacked messages that are unique to the set to the blocked
        // list, b/c we might get an RC before all nacks come in, and we need to know
        // what dests were nacked, so we might think the queue is unblocked
        // when nacks are still coming in for a dest
        addBlocked(nackable.getSubject(), m_implicitlyBlocked);
      }
      else
      {
        if (DEBUG)
          debug(m_queue.getFlowControlName() + 
                            ": PS Reenqueuing Nack with no block list list for " +
                             nackable.getSubject().getSubjectString() +
                             " trk: " + nackable.getGuarenteedTrackingNum());

        // Not blocked, just re-enqueue the message.
        m_outQueue.enqueue(nackable, nackable.getPriority());
        m_outLimiter.add(nackable.getLimiterSize(), nackable.getPriority());
        m_outboundContext.notifyPTPFlowControlRelease();
      }
      return nackable;
    }

    final void onResumeBegin(IPTPFlowControlHandle handle)
    {
      // We get the subject that was just resumed from the
      // passed in handle, subtract that subject from our peer
      // blocked list, then iterate over the nacked queue in order,
      // re-enqueueing any msg that is not still blocked.

      if (DEBUG)
        debug("ResumeBegin START for " + handle.getFlowSubject() + this);

      // Only the peer set shrinks here. The implicit set stays as it is until resume complete, so
      // new messages keep being parked.
      removeBlocked(handle.getFlowSubject(), m_peerBlocked);

      // Now send nacked messages out, until we find the first message
      // that is still peer blocked, and leave it from there,
      // b/c we cannot leave messages for the destination out of order.
      boolean notify = false;
      INackable nackable;
      // The walk goes in order and stops at the first message that is still peer blocked. Messages
      // after it stay parked even if they are free, so the order across destinations is kept.
      // Decrementing i after a remove keeps the index on the next element.
      for (int i=0; i<m_nackedQueue.size();i++)
      {
        nackable = (INackable)m_nackedQueue.get(i);
        if (!isBlocked(nackable.getSubject(), m_peerBlocked))
        {
          m_nackedQueue.remove(i--);

          if (DEBUG)
            debug("Doing RB reenqueue for nacked message: " +
                nackable.getSubject().getSubjectString() + "trk: " +
                nackable.getGuarenteedTrackingNum());

          m_outQueue.enqueue(nackable, nackable.getPriority());
          m_blockedCount--;
          notify = true;
        }
        else
        {
          if (DEBUG)
            debug("PS RB: Found message in nacked that is still peer blocked, bailing: " +
                nackable.getSubject().getSubjectString() + "trk: " +
                nackable.getGuarenteedTrackingNum());

          break;
        }
      }

      if (notify)
        m_outboundContext.notifyPTPFlowControlRelease();

      // This is the pub/sub counterpart of notifyPTPResumed, keyed by JMS name.
      m_outboundContext.notifyPTPResumed(handle.getFlowSubject().getJMSName());

      if (DEBUG)
        debug("ResumeBegin DONE for " + handle.getFlowSubject() + this);
    }

    final void onResumeComplete(IPTPFlowControlHandle handle)
    {
      if (DEBUG)
        debug("ResumeComplete START for " + handle.getFlowSubject() + this);

      // Go through the nacked and the unsent queues in order and only reenqueue those
      // that are not still blocked.  Add any messages that are still blocked to a new
      // HashSet called 'implicitlyBlocked' and at the end set implicitly blocked
      // set to the value of that new set.

      HashSet implicitlyBlocked = new HashSet();
      boolean notify = false;

      if (DEBUG)
        debug("Reenqueuing nacked messages:");

      INackable nackable;
      // The implicit set is built again from scratch. A message whose subject is already held by
      // an earlier parked message also stays parked, so nothing overtakes it.
      for (int i=0; i<m_nackedQueue.size();i++)
      {
        nackable = (INackable)m_nackedQueue.get(i);
        if (!isBlocked(nackable.getSubject(), m_peerBlocked) &&
            !isBlocked(nackable.getSubject(), implicitlyBlocked))
        {
          m_nackedQueue.remove(i--);

          if (DEBUG)
            debug("Doing RC reenqueue for nacked message: " +
                nackable.getSubject().getSubjectString() + "trk: " +
                nackable.getGuarenteedTrackingNum());

          m_outQueue.enqueue(nackable, nackable.getPriority());
          m_blockedCount--;
          notify = true;
        }
        else
        {
          if (DEBUG)
            debug("Skipping RC nacked reenqueue b/c message is still blocked: " +
                nackable.getSubject().getSubjectString() + "trk: " +
                nackable.getGuarenteedTrackingNum());
          addBlocked(nackable.getSubject(), implicitlyBlocked);
        }
      }

      // Unsent messages are checked against the same growing set, so a nacked message that is
      // still held also holds back later unsent messages with the same subject.
      for (int i=0; i<m_unsentQueue.size();i++)
      {
        nackable = (INackable)m_unsentQueue.get(i);
        if (!isBlocked(nackable.getSubject(), m_peerBlocked) &&
            !isBlocked(nackable.getSubject(), implicitlyBlocked))
        {
          m_unsentQueue.remove(i--);

          if (DEBUG)
            debug("Doing RC reenqueue for unsent message: " +
                nackable.getSubject().getSubjectString() + "trk: " +
                nackable.getGuarenteedTrackingNum());

          m_outQueue.enqueue(nackable, nackable.getPriority());
          m_blockedCount--;
          notify = true;
        }
        else
        {
          if (DEBUG)
            debug("Skipping RC unsent reenqueue b/c message is still blocked: " +
                nackable.getSubject().getSubjectString() + "trk: " +
                nackable.getGuarenteedTrackingNum());
          addBlocked(nackable.getSubject(), implicitlyBlocked);
        }
      }

      // Subjects with no parked messages left drop out of the implicit set here, unless they are
      // still peer blocked.
      implicitlyBlocked.addAll(m_peerBlocked);
      m_implicitlyBlocked = implicitlyBlocked;

      if (notify)
        m_outboundContext.notifyPTPFlowControlRelease();

      if (DEBUG)
        debug("ResumeComplete DONE for " + handle.getFlowSubject() + this);
    }

    public String toString()
    {
      return "Nacked Count: " + m_nackedQueue.size() + " Unsent Count: " + m_unsentQueue.size() +
             " Implicitly Blocked: " + m_implicitlyBlocked + " Explicitly Blocked: " + m_peerBlocked;
    }

    /**
     * This looks only at the message lists, not at the blocked subject sets.
     */
    final boolean isEmpty()
    {
      return m_unsentQueue.isEmpty() && m_nackedQueue.isEmpty();
    }

    final void dropBlocked()
    {
      m_peerBlocked.clear();
      m_implicitlyBlocked.clear();
      m_unsentQueue.clear();
      m_nackedQueue.clear();
    }

    final void releaseAll()
    {
      // Start re-enqueing so things keep priorities
      INackable nackable;
      // Nacked messages are put back before unsent ones, and each list in its own order. Unlike
      // the PTP path, no limiter or count is touched here. The caller resets the count.
      while (!m_nackedQueue.isEmpty())
      {
        nackable = (INackable)m_nackedQueue.removeFirst();

        if (DEBUG)
          debug("Doing releaseAll reenqueue for nacked message: " +
              nackable.getSubject().getSubjectString() + "trk: " +
              nackable.getGuarenteedTrackingNum());

        m_outQueue.enqueue(nackable, nackable.getPriority());
      }

      while (!m_unsentQueue.isEmpty())
      {
        nackable = (INackable)m_unsentQueue.removeFirst();

        if (DEBUG)
          debug("Doing releaseAll reenqueue for blocked message: " +
              nackable.getSubject().getSubjectString() + "trk: " +
              nackable.getGuarenteedTrackingNum());
        m_outQueue.enqueue(nackable, nackable.getPriority());
      }

      m_peerBlocked.clear();
      m_implicitlyBlocked.clear();
    }
  }
}
