/*
 * Keeps routed messages in a priority queue built on BaseQueue and limits how much message payload
 * stays in memory. Each message is wrapped in a pooled SavableQElement and linked twice: into the
 * base queue, and into a second in-memory list that follows the same priority order. When the
 * payload bytes in that list exceed the save threshold, enforceSaveThreshold works back from the
 * lowest-priority tail, asking the queue message saver to store messages and releasing payloads
 * that are already stored. Dequeue paths cancel pending saves, read released payloads back from
 * the store, and hand expired or orphaned messages to the cleanup thread. restore rebuilds the
 * queue from stored elements, and clear removes everything, then waits for the delete events to be
 * logged.
 */
package progress.message.broker;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.gs.GSOrphanedMessageChecker;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;

/**
 * Elements of this queue are always SavableQElement instances, and every dequeue path casts to
 * that type.
 */
public class RoutingQueue extends BaseQueue
    implements IExpirable, IRecycler, ISavable {
    //log manager that records the ack events of deleted messages
    LogManager m_logMgr = AgentRegistrar.getAgentRegistrar()
       .getLogManager();

    /**
     * Both fields are read from the agent registrar when the object is created, so the registrar
     * must already hold its log and GS managers by then.
     */
    GSOrphanedMessageChecker m_gsChecker = 
       AgentRegistrar.getAgentRegistrar().getGSManager().getGSOrphanedMessageChecker();
   
    /**
     * Bytes of in-memory payload allowed before enforceSaveThreshold starts storing or releasing
     * payloads.
     */
    long m_saveThreshold;
    /**
     * Sum of the payload sizes of elements currently linked into the in-memory list. Elements
     * whose payload lives only in the store are not counted.
     */
    long m_currentInMemorySize;
    //need a list of token elements for in-memory doubly linked list
    QToken[] m_inMemoryListTokens;
    /**
     * Pool of reset elements for reuse by enqueue and reenqueue. It holds at most
     * m_maxRecycledQElementCount entries.
     */
    Vector m_recycledQElements;
    long m_maxRecycledQElementCount;

    /**
     * 1024 * 1024 * 1.5 = 1572864 bytes, the threshold used until a setter changes it.
     */
    static final long s_DFLT_SAVE_THRESHOLD = (long) (1024 * 1024 * 1.5);
    static final long s_DFLT_MAX_QUEUE_SIZE = 1024 * 1024;

    /**
     * The only pool code that recycle and reuse act on. Any other code is ignored by recycle and
     * makes reuse return null.
     */
    static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 1;

    public RoutingQueue(
        String qName,
        int numPriorities,
        int maxQueueSize,
		ISavableQueueContext sqc,
        Hashtable env)
    {
        super(qName, numPriorities, maxQueueSize, sqc);
        m_saveThreshold = s_DFLT_SAVE_THRESHOLD;
        m_currentInMemorySize = 0;
        // There is one sentinel token more than there are priorities, so the elements of priority
        // p sit between token p+1 and token p.
        m_inMemoryListTokens = new QToken[m_numPriorities + 1];
        // The tokens are chained so that token i's next is token i-1. The list therefore runs from
        // the highest-priority token down to token 0, and walking back from token 0 meets the
        // lowest priority first.
        for (int i = 0; i <= m_numPriorities; i++) {
            m_inMemoryListTokens[i] = new QToken();
            if (i > 0) {
                m_inMemoryListTokens[i - 1].m_prev = m_inMemoryListTokens[i];
                m_inMemoryListTokens[i].m_next = m_inMemoryListTokens[i - 1];
            }
        }
        m_maxRecycledQElementCount = 50;
        m_recycledQElements = new Vector();
    }

    /**
     * Appends the message at the tail of its priority in both lists, then enforces the save
     * threshold. A null message is ignored without waking anyone.
     */
    public synchronized void enqueue(IMgram m) {
        if (m == null)
            return;
        long tracking = m.getGuarenteedTrackingNum();
        int prio = m.getPriority();
        long len = m.getEnqueuedSize();
        long tte = m.getTTE();
        // Takes an element from the pool when one is available. Otherwise it allocates a new one.
        SavableQElement elem =
            (SavableQElement) reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        //elements can be pre-populated
        if (elem != null)
            elem.repopulate(m, tracking, prio, len, tte);
        else
            elem = new SavableQElement(m, tracking, prio, len, tte);

        m.getBrokerHandle().setLocalQueueName(m_qName);

        // A message read from the store is marked as saved and in the database, so the threshold
        // logic releases its payload instead of saving it again.
        if (m.getBrokerHandle().isFromDB()) {
            elem.setSaved();
            elem.setInDB();
        }

        //reset the enqueue time...
        m.getBrokerHandle().setPtpEnqueueTime(0);
        // A zero handle time marks the handle as holding no carried-over enqueue time. The element
        // records the current time instead.
        elem.setEnqueueTime(System.currentTimeMillis());

        //regular stuff..
        super.enqueue(elem, prio, len);
        //update the in-memory list of elements
        linkInMemory(elem, prio);
        //notify about new element...
        notifyEnqueue(m);

        //this is for message save decision...
        if (m_currentInMemorySize > m_saveThreshold) {
            // This runs only after linkInMemory has added the new payload, so the element just
            // enqueued can be among those whose payload is stored or released.
            enforceSaveThreshold();
        }
        // Notify other threads that are waiting for an entry
        // in the queue...
        notifyAll();
    }

    /**
     * Puts a message back at the front of its priority. Unlike enqueue, it keeps a previous
     * enqueue time and does not enforce the save threshold.
     */
    public synchronized void reenqueue(
        IMgram m,
        boolean preserveRedelivery) {
        if (m == null)
            return;
        long tracking = m.getGuarenteedTrackingNum();
        int prio = m.getPriority();
        long len = m.getEnqueuedSize();
        long tte = m.getTTE();
        SavableQElement elem =
            (SavableQElement) reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        //elements can be pre-populated
        if (elem != null)
            elem.repopulate(m, tracking, prio, len, tte);
        else
            elem = new SavableQElement(m, tracking, prio, len, tte);

        // isDBSaveRequested is set by cancelPendingSave when a save could not be cancelled, so the
        // element is marked saved to avoid requesting a second save.
        if (m.getBrokerHandle().isFromDB()) {
            elem.setSaved();
            elem.setInDB();
        } else if (m.getBrokerHandle().isDBSaveRequested()) {
            //a save was already requested for this message
            elem.setSaved();
        }
        // dequeue copies the element's enqueue time onto the handle. A positive value here
        // restores it, and the handle value is then cleared so a later enqueue does not reuse it.
        long tm = m.getBrokerHandle().getPtpEnqueueTime();

        if (tm > 0) {
            elem.setEnqueueTime(tm);
            m.getBrokerHandle().setPtpEnqueueTime(0);
        } else {
            elem.setEnqueueTime(System.currentTimeMillis());
        }

        //regular stuff..
        super.reenqueue(elem, prio, len, preserveRedelivery);

        // update the in-memory list of elements
        relinkInMemory(elem, prio);
        //notify about new element...
        notifyReenqueue(m);

        // Notify other threads that are waiting for an entry
        // in the queue...
        notifyAll();
    }

    /**
     * Removes elements through the base queue until one is neither expired nor orphaned, and
     * returns its payload or null. Every element removed, including the skipped ones, has its
     * pending save cancelled and its payload brought into memory.
     */
    public synchronized Object dequeue(int prio) {
        boolean dequeuedOneOrMore = false;
        SavableQElement elem;
        for (;;) {
            elem = (SavableQElement) super.dequeue(prio);
            if (elem == null)
                break;
            //have to reset saved flag to avoid assert
            //because message may get retrieved later
            cancelPendingSave(elem);
            IMgram payload = (IMgram) elem.getPayload();
            if (payload != null) {
                delinkInMemory(elem);
            } else {
                // A released payload is read from the store. retrieve throws EAssertFailure if the
                // store has no message for this tracking number.
                payload = retrieve(elem);
                elem.setPayload(payload);
            }

            dequeuedOneOrMore = true;
            notifyDequeue(payload);
            
            int reason = 0;
            //expired or orphaned messages are handed to cleanup
            //and the next element is tried
            if (hasMsgExpired(elem)) {
                // Reason 1 marks an expired message and -1 an orphaned one. The cleanup thread
                // receives this code with the payload.
                reason = 1;
            } else if (isMsgRemoteSubscriptionOrphan(payload)) {
                reason = -1;
            }

            
            if (reason != 0) {
                m_bqc
                    .getAgentQueueProcessor()
                    .getCleanupThread()
                    .addMsgForCleanup(payload, reason);
                recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
                continue; //skip stuff below
            }

            break;
        }

        IMgram payload = null;
        if(elem != null) {
           // The reenqueue count from the element is copied onto the message, and the message is
           // marked as a successor, so the consumer can see that it was delivered before.
           byte reenqueues = elem.getReenqueueCount();
           payload = (IMgram) elem.getPayload();
           //need to reset successor and reenqueue count
           //for the message before returning.
           if (reenqueues > 0) {
              payload.setSuccessor(true);
              payload.setReenqueueCount(reenqueues);
           }

           // The enqueue time travels on the handle so that reenqueue can restore it.
           payload.getBrokerHandle().setPtpEnqueueTime(
               elem.getEnqueueTime());
           //recycle the elem
           recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        }

        // Space is signalled only when at least one element left the queue, including elements
        // sent to cleanup.
        if (dequeuedOneOrMore) {
            notifySpaceAvailable();
        }
        notifyAll();
        return payload;
    }

    /**
     * Dequeues from the highest non-empty priority. It returns null at once when nothing is
     * enqueued.
     */
    public synchronized Object dequeue() {
      if (m_totalEnqueuedCount == 0) {
         notifyAll();
         return null;
      }
      return dequeue(m_highestNonEmptyPriority);
   }

    /**
     * Removes the element with the given tracking number without checking expiry or orphan status.
     * Returns null when there is no such element.
     */
    public synchronized Object dequeueByTrackingNum(long tracking) {
        //dequeues an element with specified tracking num.
        SavableQElement elem = (SavableQElement) super.dequeue(tracking);
        if (elem == null) {
            notifyAll();
            return null;
        }
        // have to reset saved flag to avoid assert
        // troubles generated because message may get retrieved later
        cancelPendingSave(elem);
        IMgram payload = (IMgram) elem.getPayload();
        if (payload != null)
            delinkInMemory(elem);
        else {
            payload = retrieve(elem);
            elem.setPayload(payload);
        }
        notifyDequeue(payload);
        byte reenqueues = elem.getReenqueueCount();
        //need to reset successor and reenqueue count
        //for the message before returning.
        if (reenqueues > 0) {
           payload.setSuccessor(true);
           payload.setReenqueueCount(reenqueues);
        }
        payload.getBrokerHandle().setPtpEnqueueTime(
               elem.getEnqueueTime());
        //recycle it
        recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
        notifySpaceAvailable();
        notifyAll();
        return payload;
    }

   /**
    * Returns null when the queue is empty and otherwise delegates to dequeue().
    */
   public synchronized Object dequeue(long receiverID) {
      if (m_totalEnqueuedCount == 0) {
         notifyAll();
         return null;
      }
      return dequeue();
   }

    /**
     * Removes every element, cancelling pending saves and recording an acknowledgement for each
     * message. The queue monitor is released before waiting on the log and the saver.
     */
    public void clear() throws InterruptedException {
        QueueMsgAckedEvt lastAckEvt = null;

        synchronized (this) {
            if (m_totalEnqueuedCount == 0) {
                return;
            }

            //navigate over all queue elements.
            QElement next = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
            while (next != null) {
                if (next instanceof QToken) {
                    // token
                    next = ((QToken) next).getNext();
                } else {
                    // QElement
                    SavableQElement sqe = (SavableQElement) next;
                    // When this is the last counted element, its cancel or delete event is kept so
                    // that the later flush wait covers it.
                    boolean lastOne = m_totalEnqueuedCount == 1;

                    cancelPendingSave(sqe);

                    AgentQueueMsgTracker tracker =
                        AgentQueueMsgTracker.getTracker(sqe.getTracking());

                    // A message with a tracker is cancelled through the tracker. Without a
                    // tracker, only a saved message needs its stored copy deleted and an ack event
                    // logged.
                    if (tracker != null) {
                        QueueMsgAckedEvt evt = tracker.canceled(lastOne, false);

                        if (lastOne && evt != null) {
                            lastAckEvt = evt;
                        }
                    } else if (sqe.isSaved()) {
                        boolean deleted =
                            ((ISavableQueueContext) m_bqc)
                                .getQueueMsgSaver()
                                .deleteMsg(
                                    "SonicMQ.routingQueue",
                                    sqe.getTracking(),
                                    true);
                        QueueMsgAckedEvt evt =
                            new QueueMsgAckedEvt(sqe.getTracking(), null, deleted);
                        m_logMgr.addEvent(evt, lastOne);

                        if (lastOne) {
                            lastAckEvt = evt;
                        }
                    }

                    // The successor is read before super.dequeue unlinks the element.
                    next = sqe.getNext();

                    super.dequeue(sqe);

                    // Only elements still holding a payload are in the in-memory list.
                    if (sqe.getPayload() != null) {
                        delinkInMemory(sqe);
                    }

                    recycle(sqe, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
                }
            }
            //manually reset the queue variables..
            m_totalEnqueuedCount = 0;
            setCurrentEnqueuedSize(0);
            m_currentInMemorySize = 0;

            for (int i = 0; i < m_numPriorities; i++) {
                m_elementsEnqueuedCount[i] = 0;
            }

            // Counters are reset directly because the loop removes elements without going through
            // the normal dequeue paths.
            m_highestNonEmptyPriority = -1;

            notifySpaceAvailable();
            notifyClear();
            notifyAll();
        }

        // Waiting happens outside the synchronized block, so other threads can use the queue
        // during log and store I/O.
        if (lastAckEvt != null) {
            //don't wait for flush of the entire log, just wait for the delete msg event
            m_logMgr.waitForFlush(lastAckEvt);
        }
        ((ISavableQueueContext) m_bqc).getQueueMsgSaver().flush();
    }

    /**
     * Releases the reserved space and then signals that room is available.
     */
    public synchronized void unreserve(int size) {
        super.unreserve(size);
        notifySpaceAvailable();
    }

    synchronized void notifySpaceAvailable() {
        // Forwards the signal to the routing queue held by the registrar's queue processor.
        AgentRegistrar
            .getAgentRegistrar()
            .getQueueProc()
            .getRoutingQueue()
            .notifySpaceAvailable();
    }

   /**
    *
    * @param elem QElement
    * @return boolean
    *
    * assumes all the caller needs is the tte value
    */
    public boolean hasMsgExpired(QElement elem) {
        // The TTE is an absolute time in milliseconds, and 0 means the message never expires. For
        // example, with a TTE of 1000, a clock reading of 999 gives false and a reading of 1000
        // gives true, because the test is >=.
        SavableQElement selem = (SavableQElement) elem;
        long tte = selem.getTTE();
        if(tte == 0) return false; // tte is zero, never expire

        if(System.currentTimeMillis() >= tte)
           return true; // message has expired
        return false;
    }

    boolean isMsgRemoteSubscriptionOrphan(IMgram m) {
        return m_gsChecker.isGSAOrphan(m);
    }

    public synchronized void checkForExpiredMsgs() {
        checkForExpiredMsgs(false);
    }
    
    /**
     * Walks every element, sending expired messages to cleanup and, when the flag is set, also
     * messages whose remote subscription is gone. It signals available space even if nothing was
     * removed.
     */
    public synchronized void checkForExpiredMsgs(boolean checkRemoteSubscriptionDeletion) {
        if (m_totalEnqueuedCount == 0) {
            notifyAll();
            return;
        }
        QElement next = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
        while (next != null) {
            if (next instanceof QToken) {
                // token
                next = ((QToken) next).getNext();
            } else {
                SavableQElement elem = (SavableQElement) next;
                // The next link is taken before dequeueMsgForCleanup can unlink the element.
                next = elem.getNext();
                int reason = 0;
                IMgram m = null;
                if(hasMsgExpired(elem)) {
                   reason = 1;
                } else if(checkRemoteSubscriptionDeletion) {
                   m = (IMgram)elem.getPayload();
                   if(m == null) {
                      if(checkDebugFlags(64))
                         debug("About to test for GSA. Will incur message retrieval.");
                      // The retrieved message is only tested. It is not attached to the element,
                      // so the payload stays released.
                      m = retrieve(elem);
                   }
                   if(isMsgRemoteSubscriptionOrphan(m)) {
                       reason = -1;
                   }
                }    
                if (reason != 0) {
                   dequeueMsgForCleanup(elem, reason);
                   notifyDequeue(elem.getTracking());
                }
            }
        }
        notifySpaceAvailable();
        notifyAll();
    }

    /**
     * Saved elements are neither reset nor pooled. Unsaved ones are reset and pooled until the
     * pool holds m_maxRecycledQElementCount (50) elements, and any beyond that are dropped.
     */
    public synchronized void recycle(Object elem, int pool_code) {
        if (pool_code == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE) {
            SavableQElement elt = (SavableQElement) elem;
            if (!elt.isSaved()) //switch over this elt when saved...
                {
                elt.recycle();
                if (m_recycledQElements.size() < m_maxRecycledQElementCount)
                    m_recycledQElements.add(elt);
            }
        }
    }

    /**
     * Returns the oldest pooled element, or null when the pool is empty or the code is not the
     * element pool code.
     */
    public synchronized Object reuse(int pool_code) {
        Object obj = null;
        if (pool_code == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE
            && !m_recycledQElements.isEmpty()) {
            obj = m_recycledQElements.firstElement();
            m_recycledQElements.removeElement(obj);
        }
        return obj;
    }

    public synchronized void setSaveThresholdInBytes(int saveThreshold) {
        // The value is widened before Math.abs, so Integer.MIN_VALUE becomes 2147483648 rather
        // than staying negative.
        m_saveThreshold = Math.abs((long) saveThreshold);
    }

    public synchronized void setSaveThresholdInKiloBytes(
        int svThreshold) {
        // Above the limit the threshold saturates to Long.MAX_VALUE. Otherwise it is multiplied by
        // 1024; for example, 1536 KB gives 1572864 bytes, the default.
        long saveThreshold = Math.abs((long) svThreshold);
        if (saveThreshold > 9007199254740991L) {
            m_saveThreshold = Long.MAX_VALUE;
        } else {
            m_saveThreshold = saveThreshold * 1024;
        }
    }

    public synchronized long getSaveThresholdInBytes() {
        return m_saveThreshold;
    }

    public synchronized int getSaveThresholdInKiloBytes() {
        // Integer division truncates, so a threshold of 1500 bytes reads back as 1 KB.
        return (int) (m_saveThreshold / 1024);
    }

    /**
     * Returns the element's in-memory payload, or reads the message from the store by queue name
     * and tracking number. The caller attaches the result if it is needed. Either way, the
     * message's local queue name is set to this queue.
     */
    private IMgram retrieve(SavableQElement elem) {
        IMgram payload = (IMgram) elem.getPayload();
        if (payload == null) {
            payload =
                ((ISavableQueueContext) m_bqc).getQueueMsgSaver().retrieveMgram(
                    m_qName,
                    elem.getTracking());
            if (payload == null) {
                throw new EAssertFailure(
                    "Message to retrieve for queue "
                        + m_qName
                        + " was not found in db, "
                        + "SavableQElement: "
                        + elem.toString());
            }
        }

        payload.getBrokerHandle().setLocalQueueName(m_qName);
        return payload;
    }

    /**
     * Relinks stored elements and returns how many were restored. Elements are skipped without
     * pooling when their tracking number is not positive, when they have expired, when the store
     * has no message for them, or when they are remote-subscription orphans.
     */
    public synchronized int restore(List elements) {
        if (elements == null)
            return 0;

        Iterator it = elements.iterator();
        SavableQElement elem = null;
        int restoredCount = 0;
        long tracking = 0;
        IMgram payload;

        while (it.hasNext()) {
            elem = (SavableQElement) it.next();
            payload = (IMgram) elem.getPayload();
            tracking = elem.getTracking();

            if (tracking <= 0) {
                elem.recycle();
                continue;
            }

            if (hasMsgExpired(elem)) {
                // Expired entries go to cleanup by queue name and tracking number, and the payload
                // may be null at this point.
                m_bqc
                    .getAgentQueueProcessor()
                    .getCleanupThread()
                    .addExpiredMsg(payload, m_qName, tracking);
                elem.recycle();
                continue;
            }
            IMgram m = payload;
            if(m == null) {
              m = ((ISavableQueueContext) m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, tracking);
              if(m == null) {
                elem.recycle();
                continue;
              }
            }
            
            if(isMsgRemoteSubscriptionOrphan(m)) {
                int reason = -1;
                m_bqc.getAgentQueueProcessor().getCleanupThread()
                   .addMsgForCleanup(m_qName, tracking, reason);
                elem.recycle();
                continue;
            }

            // The payload is kept in memory only while the running total stays under the
            // threshold. For example, with a 1572864-byte threshold, a total of 1500000 and a
            // payload of 80000, the sum of 1580000 is not smaller, so the payload is left in the
            // store.
            if (getCurrentTotalSize() + elem.getPayloadSize()
                < getSaveThresholdInBytes()) {
                m.getBrokerHandle().setFromDB(true);
                elem.setPayload(m);
            } else {
                //leave the payload in the store; it is retrieved on dequeue
                elem.setPayload(null);
            }
            updateTotalSize(elem.getPayloadSize());
            incrementEnqueuedCounts(elem.getPriority());
            notifyEnqueue(m);
            // Each restored message needs a tracker. If another thread creates one between the
            // lookup and the constructor, EDuplicateKey is caught and the existing tracker is
            // used.
            AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
            if (tracker == null) {
                try {
                    tracker = new AgentQueueMsgTracker(
                        tracking, m_qName, (byte) elem.getPriority(),
                         elem.getTTE(), elem.getPayloadSize());
                } catch (EDuplicateKey edk) {
                    tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
                }
            }
            tracker.setLocalQueueName(m_qName);
            tracker.saved();
            /**
              * set the replicateOnly element from the msgGram.
              */
            if (m != null) {
            	 tracker.setReplicateOnly(m.isNonPersistentReplicated());
            }
            // The element came from the store, so it is marked saved and in the database and is
            // never queued for saving again.
            elem.setInDB();
            elem.setSaved();
            //reset the enqueue time
            elem.setEnqueueTime(System.currentTimeMillis());
            // link adds the element without the size accounting of enqueue, which updateTotalSize
            // and incrementEnqueuedCounts above have already done.
            link(elem, elem.getPriority());
            // update the in-memory list of elements
            if (elem.getPayload() != null)
                linkInMemory(elem, elem.getPriority());

            //count the restored elements
            if (++restoredCount == 1) {
                //if this is the first one then update min
                updateMinEnqueueTime();
            }
        }
        return restoredCount;
    }

    /**
     * Makes sure every persistent message in the in-memory list is, or will be, stored, while
     * keeping each payload in memory. It walks from the lowest-priority tail and unsets the
     * post-process flag in each persistent case. Non-persistent messages are passed over.
     */
    public synchronized void forcedSave() {
        //walk the in-memory list from the last element backwards
        QElement elem = m_inMemoryListTokens[0].getPrevious();
        while (elem != null) {
            if (elem instanceof QToken) {
                elem = elem.getPrevious();
                continue;
            }
            SavableQElement sqe = (SavableQElement) elem;
            IMgram mg = (IMgram) sqe.getPayload();
            //important to consider this case when calling forcedSave
            if (mg == null)
                throw new EAssertFailure(
                    "InMemory SavableQElement does not have payload in memory: "
                        + sqe.toString());

            // Stepping from an element uses its in-memory link. Only tokens are left through
            // getPrevious.
            if (!mg.isJMSPersistent()) {
                //non-persistent messages are not saved
                elem = sqe.getPrevInMemory();
            } else {
                //if the req is already in save list, avoid duplicate
                //reqs
                if (sqe.isSaved() && !sqe.isInDB())
                    sqe.unsetPostProcess();
                else if (!(sqe.isInDB()) && !(mg.getBrokerHandle().isFromDB())) {
                    // The post-process flag is cleared before the save request, so the payload
                    // stays attached after the write, unlike the saves made by
                    // enforceSaveThreshold.
                    sqe.unsetPostProcess();
                    ((ISavableQueueContext) m_bqc).getQueueMsgSaver().saveMsg(m_qName, sqe);
                    sqe.setSaved();
                } else {
                    // A message that is already stored only needs its flags set, and no new save
                    // is requested.
                    sqe.setSaved();
                    sqe.setInDB();
                    sqe.unsetPostProcess();
                }
                //update prevInMemory
                elem = sqe.getPrevInMemory();
            }
        }
    }

    /**
     * Clears the post-process flag and tries to withdraw a save that was requested but not yet
     * stored. If the save cannot be cancelled, the handle is marked as save-requested so reenqueue
     * treats the element as saved.
     */
    private void cancelPendingSave(SavableQElement elem) {
        //first of all unset the postprocess flag
        //to avoid the recycling of the payload as soon as
        //the incoming logStoreRequest is consumed and migrated
        //to the pending in batch state.

        elem.unsetPostProcess();
        // Saved but not in the database means a save request is still pending with the saver.
        if (elem.isSaved() && !elem.isInDB()) {
            boolean cancelled =
                ((ISavableQueueContext) m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());
            if (cancelled)
                elem.unsetSaved();
            else {
                IMgram payload = (IMgram) elem.getPayload();
                if (payload != null)
                    payload.getBrokerHandle().setDBSaveRequested(true);
            }
        }
    }

    /**
     * The notify methods below only write debug output when debug flag 64 is set.
     */
    void notifyClear() {
        if (checkDebugFlags(64))
            debug("RoutingQueue:notifyClear(" + m_totalEnqueuedCount + ")");
    }

    void notifyEnqueue(IMgram m) {
        if (checkDebugFlags(64))
            debug("RoutingQueue:notifyEnqueue(" + m_totalEnqueuedCount + ")" + m);
    }

    void notifyDequeue(IMgram m) {
        if (checkDebugFlags(64))
            debug("RoutingQueue:notifyDequeue(" + m_totalEnqueuedCount + ")" + m);
    }

    void notifyDequeue(long tracking) {
        if (checkDebugFlags(64))
            debug(
                "RoutingQueue:notifyDequeue("
                    + m_totalEnqueuedCount
                    + "); "
                    + "tracking= "
                    + tracking);
    }

    void notifyReenqueue(IMgram m) {
        if (checkDebugFlags(64))
            debug("RoutingQueue:notifyReenqueue(" + m_totalEnqueuedCount + ")" + m);
    }

    /**
     * Inserts the element just before token prio, which is the tail of that priority's section,
     * and adds its payload size to the in-memory total. When the section is empty, oldLast is
     * token prio+1.
     */
    private void linkInMemory(SavableQElement newLast, int prio) {
        QToken token = m_inMemoryListTokens[prio];
        QElement oldLast = token.m_prev;
        //fix linkage of token, oldlast and newLast
        if (oldLast instanceof QToken)
            oldLast.m_next = newLast;
        else
            ((SavableQElement) oldLast).setNextInMemory(newLast);
        newLast.setPrevInMemory(oldLast);
        newLast.setNextInMemory(token);
        token.m_prev = newLast;
        //increase the total in memory payload size
        m_currentInMemorySize += newLast.getPayloadSize();
    }

    /**
     * Inserts the element just after token prio+1, which is the head of that priority's section,
     * so a reenqueued message is reached first among its priority.
     */
    private void relinkInMemory(SavableQElement newFirst, int prio) {
        QToken token = m_inMemoryListTokens[prio + 1];
        QElement oldFirst = token.m_next;
        if (oldFirst instanceof QToken)
            oldFirst.m_prev = newFirst;
        else
            ((SavableQElement) oldFirst).setPrevInMemory(newFirst);
        newFirst.setNextInMemory(oldFirst);
        newFirst.setPrevInMemory(token);
        token.m_next = newFirst;
        //increase the total in memory payload size
        m_currentInMemorySize += newFirst.getPayloadSize();
    }

    /**
     * Acts only when both in-memory links are set, so calling it on an element that is not in the
     * list does nothing and its size is subtracted only once.
     */
    private void delinkInMemory(SavableQElement sqe) {
        QElement prev = sqe.getPrevInMemory();
        QElement next = sqe.getNextInMemory();

        if (prev != null && next != null) {
            if (prev instanceof QToken)
                prev.setNext(next);
            else
                ((SavableQElement) prev).setNextInMemory(next);

            if (next instanceof QToken)
                next.setPrevious(prev);
            else
                ((SavableQElement) next).setPrevInMemory(prev);

            sqe.setPrevInMemory(null);
            sqe.setNextInMemory(null);
            //decrease the total payload used by inmemory elements
            m_currentInMemorySize -= sqe.getPayloadSize();
        }
    }

    /**
     * Walks back from the lowest-priority tail, delinking elements until the in-memory total is at
     * or below the threshold. Every visited element leaves the in-memory list, even when its
     * payload is kept until a pending save finishes. Unlike forcedSave, this does not look at JMS
     * persistence.
     */
    private void enforceSaveThreshold() {
        //maintain an "in-memory" elements linked list over the payloads
        //for juggling memory.
        //start enforcing max memory allowance and mark necessary elements
        //as not in memory anymore
        QElement elem = m_inMemoryListTokens[0].getPrevious();
        // The walk also ends when it runs past the highest-priority token, whose previous link is
        // null.
        while (elem != null && m_currentInMemorySize > m_saveThreshold) {
            if (elem instanceof QToken) {
                elem = elem.getPrevious();
                continue;
            }
            SavableQElement sqe = (SavableQElement) elem;
            IMgram mg = (IMgram) sqe.getPayload();
            if (mg == null)
                throw new EAssertFailure(
                    "InMemory SavableQElement does not have payload in memory: "
                        + sqe.toString());

            //take the following the "special case"
            // 1) message already saved and in outgoing save
            // 2) message is not in DB, so must be saved.

            if (sqe.isSaved() && !sqe.isInDB())
                sqe.setPostProcess();
            else if (sqe.isInDB() || mg.getBrokerHandle().isFromDB()) {
                // An already stored message can drop its payload at once, because dequeue reads it
                // back through retrieve.
                sqe.setSaved();
                sqe.setInDB();
                sqe.setPostProcess();
                //release the payload
                sqe.setPayload(null);
            } else {
                // The post-process flag is set before the save request is made.
                sqe.setPostProcess();
                ((ISavableQueueContext) m_bqc).getQueueMsgSaver().saveMsg("SonicMQ.routingQueue", sqe);
                sqe.setSaved();
            }
            //update prevInMemory
            elem = sqe.getPrevInMemory();
            // The previous link is read first, because delinking clears it.
            delinkInMemory(sqe);
        }
    }

    /**
     * Removes one element for cleanup: it cancels any pending save, takes the element out of the
     * in-memory list, and passes either the payload or, when the payload is released, the tracking
     * number to the cleanup thread.
     */
    private void dequeueMsgForCleanup(SavableQElement elem,
                                    int reason) {
      super.dequeue(elem);
      //have to reset saved flag to avoid assert
      //because message may get retrieved later
      cancelPendingSave(elem);
      IMgram payload = (IMgram) elem.getPayload();
      if (payload != null)
         delinkInMemory(elem);
      if(payload != null) {
          m_bqc.getAgentQueueProcessor()
                                     .getCleanupThread()
                                     .addMsgForCleanup(payload, reason);
      } else {
          m_bqc.getAgentQueueProcessor()
          .getCleanupThread()
          .addMsgForCleanup("SonicMQ.routingQueue", elem.getTracking(), reason);
      }
      recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
    }
}
