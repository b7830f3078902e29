/*
 * Holds dead messages in a priority-ordered linked list inherited from BaseQueue, where QToken
 * markers separate the priority bands and each message is wrapped in a DMQElement taken from a
 * small recycle pool. Enqueue links the element, advances every selector cursor, spills messages
 * beyond a byte threshold to the queue message saver, and raises a capacity notification or aborts
 * the broker when the queue grows too large. Each dequeue path fetches the payload from memory or
 * the saver, cancels any pending save, repositions selectors and browsers, recycles the element
 * and signals flow control. Receivers and browsers are keyed by long client IDs and share one
 * selector table. Public operations synchronize on the queue, so enqueue's notifyAll wakes threads
 * blocked in dequeueWait.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

/**
 *  Dead message queue: priority queue with browsing, selectors, flow control and saving.
 *
 */
public final class DeadMessageQueue extends BaseQueue 
    implements IBrowsable, IReceivable, 
			   IRecycler, ISavable, ISelectable {
    /**
     *  receivers are JMS consumer, queue.  
     */
    LongVector	m_receivers;

    /**  
     *  Browser might have message selectors. 
     */
    LongHashTable	 	m_browsers;

    /**
     * Maps a receiver or browser client ID to its SelectorElement, which holds the parsed selector
     * and one cursor per priority; created lazily by openBrowser or openLocalJMSReceiver, so it
     * stays null until a selector is registered.
     */
    LongHashTable		m_selectors;
	/**
	 * Bytes of queued data allowed in memory; once the current enqueued size exceeds this, enqueue
	 * calls save to spill later elements to the saver.
	 */
	long			m_saveThreshold;
	/**
	 * Kept between 0.1 and 0.99 by the constructor; multiplied by the max queue size to give
	 * m_notifySize.
	 */
	float			m_notifyFactor;
	/**
	 * Enqueued-size level above which each enqueue or reenqueue sends a capacity notification;
	 * recomputed whenever the max queue size changes.
	 */
	long			m_notifySize;
    /**
     * Pool of recycled DMQElements that reuse hands out before enqueue allocates a new one; never
     * grows past m_maxRecycledQElementCount.
     */
    Vector			m_recycledQElements;
    long			m_maxRecycledQElementCount;
	/**
	 * A single result holder shared by every browse call; it is only valid inside one synchronized
	 * browse and is reset before browse returns.
	 */
	BrowseResultsContainer	m_theBrowseResultsContainer;

	LogManager m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();

	final static float s_DFLT_DMQ_NOTIFY_FACTOR	= (float) 0.85;
	final static long s_DFLT_SAVE_THRESHOLD  = 1572864;			// = 1.5 * 1024 * 1024;
	final static long s_DFLT_MAX_QUEUE_SIZE  = 16777216; 		// = 16 * 1024 * 1024
	/**
	 * The only type code that recycle and reuse act on; calls with any other code do nothing.
	 */
	final static int  s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE  = 1;

    /** constructor
     *
     * @param qName	broker queue name.
     * @param numPriorities	number of priorities defined for priority queue.
     * @param maxQueueSize	max queue size.
     * @param sqc	savable queue context.
     * @param env	environment, not used.
     */
    public DeadMessageQueue(String qName, int numPriorities, int maxQueueSize, ISavableQueueContext sqc, Hashtable env) {
		super(qName, numPriorities, maxQueueSize, sqc);
		// Clamps the configured factor: 1.2 becomes 0.99, 0.05 becomes 0.1, and 0.85 is kept.
		if (Config.DMQ_NOTIFY_FACTOR >= 1.0)
			m_notifyFactor = (float) 0.99;
		else if (Config.DMQ_NOTIFY_FACTOR < 0.1)
			m_notifyFactor = (float) 0.1;

		else
			m_notifyFactor	= Config.DMQ_NOTIFY_FACTOR;
		// Runs after super so m_maxQueueSize is set; with a factor of 0.5 and a max of 1000000
		// bytes, notifications start above 500000 bytes.
		m_notifySize 	= (long) (m_notifyFactor * m_maxQueueSize);
		m_saveThreshold		= s_DFLT_SAVE_THRESHOLD;
		m_maxRecycledQElementCount	= 50;		
		m_recycledQElements		= new Vector(); 
		m_theBrowseResultsContainer	= new BrowseResultsContainer();
    }

    /**
     * A null message is ignored. Otherwise the message is wrapped, linked at its priority and made
     * visible to selectors, and waiting dequeuers are woken.
     */
    public synchronized void enqueue(IMgram m) {
		if (m == null)
	    	return;

		long tracking 	= m.getGuarenteedTrackingNum();
		int prio 		= m.getPriority();
		long len 		= m.getEnqueuedSize();
		long tte        = m.getTTE();
		// Reuses a pooled element when one is available (repopulated with this message's values);
		// otherwise allocates a new one.
		DMQElement elem = (DMQElement) reuse(s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
		if (elem != null)
			elem.repopulate(m, tracking, prio, len, tte);
		else
			elem 	= new DMQElement(m, tracking, prio, len, tte);

		// Clears the handle's PTP enqueue time, so a later reenqueue will not adopt a stale one;
		// reenqueue only keeps a time greater than zero.
		m.getBrokerHandle().setPtpEnqueueTime(0);
		elem.setEnqueueTime(System.currentTimeMillis());

		/** set dmq enqueue reason code if any */
		Integer ig = (Integer) m.getSidebandData().getProperties().get("JMS_SonicMQ_undeliveredReasonCode");
		if (ig != null)
			elem.setReasonCode(ig);

		m.getBrokerHandle().setLocalQueueName(m_qName);
		// The element must be linked before selector cursors are updated, so each cursor can point
		// at it.
		super.enqueue(elem, prio, len);
		updateSelectorsOnEnqueue(elem, prio);

		// save if persistent enabled.
		if (getCurrentEnqueuedSize() > m_saveThreshold)
	    	save(elem);
		// Runs after the size update so the capacity and shutdown checks see the new total;
		// notifyAll then wakes blocked dequeueWait callers.
		notificationAndShutdownCheck();
		notifyAll();
	}

    /**
     * Enqueues a Mgram again, keeping its original enqueue time if one was recorded.
     *
     * @param m IMgram
     * @param preserveRedelivery	whether to preserve the redelivery state.
     */
	public synchronized void reenqueue(IMgram m, boolean preserveRedelivery) {
		if (m == null)
			return;

		long tracking 	= m.getGuarenteedTrackingNum();
		int prio 		= m.getPriority();
		long len 		= m.getEnqueuedSize();
		long tte        = m.getTTE();
		DMQElement elem = (DMQElement) reuse(s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
		if (elem != null)
			elem.repopulate(m, tracking, prio, len, tte);
		else
			elem 	= new DMQElement(m, tracking, prio, len, tte);
		
		/** set dmq enqueue reason code if any */
		Integer ig = (Integer) m.getSidebandData().getProperties().get("JMS_SonicMQ_undeliveredReasonCode");
		if (ig != null)
			elem.setReasonCode(ig);

		// Keeps a recorded original enqueue time and clears it on the handle so it is used only
		// once; with no recorded time, the current time is used.
		long tm = m.getBrokerHandle().getPtpEnqueueTime();
		if(tm > 0) {
			elem.setEnqueueTime(tm);
			m.getBrokerHandle().setPtpEnqueueTime(0);
		} else {
			 elem.setEnqueueTime(System.currentTimeMillis());
		}
		// Unlike enqueue, this path never triggers a save, but it does run the capacity and
		// shutdown checks.
		super.reenqueue(elem, prio, len, preserveRedelivery);
		updateSelectorsOnReenqueue(elem, prio);	
	
		notificationAndShutdownCheck();
		notifyAll();
	}

    /**
     * @param prio	priority to dequeue.
     * @return	the payload from dequeued element.
     * @require	the dequeued element is loaded.
     */
    public synchronized Object dequeue(int prio) {
		// Returns null when nothing is queued at this priority; waiters are still notified.
		QElement 	elem 	= (QElement) super.dequeue(prio);
		if (elem == null) {
		    notifyAll();
			return null;
		}
		// Loads the payload from the saver when the element's in-memory payload was dropped by
		// save.
		IMgram payload	= retrieve(elem);

		// canceled pending save.
		cancelPendingSave(elem, payload);
		updateSelectorsOnDequeue(elem);	
		updateBrowsersOnDequeue(elem);

		// Read before recycle returns the element to the pool, where it can be repopulated by the
		// next enqueue.
		byte reenqueues = elem.getReenqueueCount();
		recycle(elem,s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
		if (payload != null) {
			// Marks the returned message as a redelivery and carries over the element's reenqueue
			// count.
			if (reenqueues > 0) {
				payload.setSuccessor(true);
				payload.setReenqueueCount(reenqueues);
			}
			// Flow control is told about freed space only when a payload was actually returned.
			notifySpaceAvailable();
		}

	
		notifyAll();
		return payload;
    }

    /**
     * @return	payload of element with highest priority.
     */
    public synchronized Object dequeue() {
		// Without this check an empty queue would pass m_highestNonEmptyPriority, which clear sets
		// to -1, to dequeue(int).
		if (m_totalEnqueuedCount == 0) {
		    notifyAll();
			return null;
		}
		return dequeue(m_highestNonEmptyPriority);
    }


    public synchronized Object dequeueByTrackingNum(long tracking ) {
		// Removes the element that has this tracking number, from whatever priority it sits at;
		// the rest follows the same steps as dequeue(int).
		DMQElement  elem 	= (DMQElement) super.dequeue(tracking);
		if (elem == null) {
		    notifyAll();
			return null;
		}
		IMgram payload	= retrieve(elem);

		// canceled pending save.
		cancelPendingSave(elem, payload);
		updateSelectorsOnDequeue(elem);	
		updateBrowsersOnDequeue(elem);

		byte reenqueues = elem.getReenqueueCount();
		recycle(elem,s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
		if (payload != null) {
			if (reenqueues > 0) {
				payload.setSuccessor(true);
				payload.setReenqueueCount(reenqueues);
			}
			notifySpaceAvailable();
		}
		notifyAll();
		return payload;
    }

    /**
     * @param receiverID	receiverID which dequeues message.
     * @return	payload of message.
     */
    public synchronized Object dequeue(long receiverID) {
		// Receivers without a selector, or when no selector table exists, take plain
		// highest-priority dequeue.
		if (m_totalEnqueuedCount == 0) {
		    notifyAll();
			return null;
		}
		if (m_selectors == null)
	    	return dequeue();

		SelectorElement se = (SelectorElement) m_selectors.get(receiverID);
		if (se == null)
	    	return dequeue();

		// select returns the next element matching this receiver's selector and has already called
		// cancelPendingSave on it, so that step is not repeated here.
		QElement elem = (QElement) select(se);
		if (elem == null) {
		    notifyAll();
			return null;
		}

		IMgram payload = (IMgram) elem.getPayload();
		long tracking 	= elem.getTracking();

		// Unlinks the selected element by its tracking number before cursors and browsers are
		// moved off it.
		super.dequeue(tracking);
		updateSelectorsOnDequeue(elem);	
		updateBrowsersOnDequeue(elem);

		byte reenqueues = elem.getReenqueueCount();
		recycle(elem,s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
		if (payload != null) {
			if (reenqueues > 0) {
				payload.setSuccessor(true);
				payload.setReenqueueCount(reenqueues);
			}
			notifySpaceAvailable();
		}
		notifyAll();
		return payload;
    }


    /**
     * The dequeueWait() method waits until the queue is not empty
     * and then dequeues.
     * @return	payload of element with highest priority.
     * @require	synchronized
     * @exception InterruptedException if interrupted while waiting
     */
    public synchronized Object dequeueWait() throws InterruptedException {
		// Loops because notifyAll can wake this thread after another consumer has already emptied
		// the queue.
		while (m_totalEnqueuedCount == 0)
	    	wait();

		return dequeue();

    }

    /**  The dequeueWait(long) method is similar to the dequeueWait()
     * method, but waits until a message is available for the given
     * receiver, honouring its selector if it has one.
     */
    public synchronized Object dequeueWait(long receiverID) throws InterruptedException {
		Object payload = null;
		// The selector is looked up once, before waiting; a receiver with no selector waits on the
		// total count instead.
		SelectorElement se = null;
		if (m_selectors != null) {
	    	se = (SelectorElement) m_selectors.get(receiverID);
	    }
		while (payload == null) {
	    	if (m_selectors != null && se != null) {
				// A selector receiver waits until its cursor is no longer at the end, not merely
				// until the queue is non-empty.
				while (se.getAtEnd())
		    		wait();
			} else {
				while(m_totalEnqueuedCount == 0) 
		    		wait();
			}
	    	// dequeue(receiverID) can still return null, for example when no element matches, so
	    	// the outer loop waits again.
	    	payload = dequeue(receiverID);
		}
		return payload;
    }
    /** clear all msgs from the queue
     */
    public synchronized void clear() throws InterruptedException {
        if (m_totalEnqueuedCount == 0)
            return;
        // Starts at the first element after the token that heads the highest non-empty priority;
        // each further QToken passed means the walk has moved down one priority.
        QElement elem  = m_queuePriorityToken[m_highestNonEmptyPriority + 1].m_next;
        int prio = m_highestNonEmptyPriority;
	QElement prev = null, next = null;
	AgentQueueMsgTracker tracker = null;
        boolean lastOne = false;
        while (elem != null) {
            if (elem instanceof QToken) {
                prio--;
                elem = elem.getNext();           
                continue;
            }
            // Computed before the counter is decremented, so only the final message makes the log
            // manager wait for its flush.
            lastOne = (m_totalEnqueuedCount == 1);
            cancelPendingSave(elem, elem.getPayload());
            // A tracked message is cancelled through its tracker. An untracked message that was
            // saved is deleted from the saver and logged as acknowledged.
            tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
            if (tracker != null) {
                tracker.canceled(lastOne);
            }
            else if (((SavableQElement) elem).isSaved()) {
                boolean deleted = ((ISavableQueueContext) m_bqc).getQueueMsgSaver().deleteMsg(m_qName, elem.getTracking(), true);
                QueueMsgAckedEvt evt = new QueueMsgAckedEvt(elem.getTracking(), null, deleted);
                m_logMgr.addEvent(evt, lastOne);
                if (lastOne)
                    m_logMgr.waitForFlush(evt);
            }
            // Unlinks the element by joining its neighbours; next is never null here because a
            // token or the list tail follows each element.
            prev = elem.getPrevious();
            next = elem.getNext();
            prev.setNext(next);
            next.setPrevious(prev);
            recycle(elem,s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE);
            elem = next;
            m_elementsEnqueuedCount[prio]--;
            m_totalEnqueuedCount--;
        }
        
        // Cursors could still point at removed elements, so every selector and browser is reset.
        if (m_selectors != null) {
            Enumeration enumeration = m_selectors.elements();
            SelectorElement se = null;
            while (enumeration.hasMoreElements()) {
                se = (SelectorElement) enumeration.nextElement();
                if (se != null)
                        se.resetCursor();
            }
        }
        if (m_browsers != null) {
            Enumeration enumeration = m_browsers.elements();
            BrowserElement be = null;
            while (enumeration.hasMoreElements()) {
                be = (BrowserElement) enumeration.nextElement();
                if (be != null)
                    be.resetOnClear();
            }
        }
        ((ISavableQueueContext) m_bqc).getQueueMsgSaver().flush();
        m_totalEnqueuedCount = 0;
        setCurrentEnqueuedSize(0);
        for (int i = 0; i < m_numPriorities; i++)
            m_elementsEnqueuedCount[i] = 0;
        m_highestNonEmptyPriority	= -1;
	notifySpaceAvailable();
        notifyAll();
    }

    /**
     * Releasing reserved space may bring the available size up to the notify level, so flow
     * control is checked.
     */
    public synchronized void unreserve(int size) {
		super.unreserve(size);
		notifySpaceAvailable ();
	}
    /**
     * Calculate space available and notify BQC for posting.
     */
    synchronized void notifySpaceAvailable () {
		// use synchronized and block update.
		long available 		= getCurrentAvailableSize();
		// Uses the configured notify size when it is no larger than the queue's max size,
		// otherwise the default; with 65536 configured and a 1048576-byte queue, 65536 bytes must
		// be free before posting.
		long min_notifysize = Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize ? Config.FLOW_CONTROL_NOTIFY_SIZE : Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;
		if (available >0 && available >= min_notifysize) {
			m_bqc.getFlowControlManager().onSpaceAvailable(getQueueAddress(), available);
	    }
	}
    /**
     * Called after every enqueue and reenqueue. Sends a capacity notification above m_notifySize
     * and aborts the broker once the max size is exceeded.
     */
    private void notificationAndShutdownCheck() {

		// check and notify

		if (getCurrentEnqueuedSize() > m_notifySize) {
				int percentFull = 100;
				if (m_maxQueueSize > 0)	
					percentFull = (int)((getCurrentEnqueuedSize() * 100) / m_maxQueueSize);
				BrokerManagementNotificationsHelper.sendStateDMQCapacityNotification (Config.BROKER_NAME, (short)percentFull);
		}
			
		// check shutdown
		if (getCurrentEnqueuedSize() > m_maxQueueSize) {
			
			// No abort is issued when the broker component's state value is 1 or Broker already
			// reports a shutdown.
			if (BrokerComponent.getBrokerComponent().getState().shortValue() == 1 || Broker.isInShutdown())
				return;

			if (!Broker.isInShutdown()) {
	    		// The log and abort messages take the max size in kilobytes: 16777216 / 1024 =
	    		// 16384.
	    		Object[] obj = {new Integer((int)(m_maxQueueSize/1024)).toString()};
				BrokerComponent.getComponentContext().logMessage (prMessageFormat.format (prAccessor.getString("DMQ_FULL_PRESHUTDOWN"), obj), 1);
				try {
				    // EBrokerAborted from the abort call is swallowed so that enqueue still
				    // returns.
				    BrokerComponent.getBrokerComponent().abort(prMessageFormat.format (prAccessor.getString("DMQ_FULL_POSTSHUTDOWN"), obj), 0);
				} catch (EBrokerAborted eba) {};

			}
		}
    }

	 public synchronized void setMaxQueueSizeInBytes( long maxQueueSize) {
	    super.setMaxQueueSizeInBytes(maxQueueSize);
		// The notify level depends on the max size, so it is recomputed with the kept factor.
		m_notifySize = (long) (m_notifyFactor * m_maxQueueSize);
	 }

	// override
	 public synchronized void setMaxQueueSizeInKiloBytes(int maxQueueSize) {
	    super.setMaxQueueSizeInKiloBytes(maxQueueSize);
		m_notifySize = (long) (m_notifyFactor * m_maxQueueSize);
	 }


    /** open browser connection the given dest
     * @param clientID     receiverID of a queueBrowsers.
     * @param selectorString   brokerProtocol selector string.
     */
    public synchronized void openBrowser(long clientID, String selectorString) throws ParseException, TokenMgrError {
		// A non-empty selector is parsed before anything is stored, so a ParseException or
		// TokenMgrError leaves no browser registered; its SelectorElement shares the client-ID key
		// space with receivers.
		if (m_browsers == null)
	    	m_browsers = new LongHashTable();

		MessageSelector ms = null;

		if (selectorString != null && !selectorString.equals("")) {
	    	StringReader   sr = new StringReader(selectorString);
	    	Selector	parser = new Selector(sr);
			ms = parser.MessageSelector();
	    	if (m_selectors == null)
				m_selectors = new LongHashTable();
	    	SelectorElement se = new SelectorElement(ms, m_numPriorities, m_queuePriorityToken, m_qName);
	    	m_selectors.put(clientID, se);				
		}
		// A new browser has no current element and starts at the top priority; the first browse
		// positions it.
		BrowserElement be = new BrowserElement(m_numPriorities - 1, ms);
		m_browsers.put(clientID, be);
    }


    /** close connection for given receiverID
     */
    public synchronized boolean closeBrowser(long clientID) {
		// Returns true only when a browser was registered; any selector under the same ID is
		// removed and recycled in either case.
		if (m_browsers == null || m_browsers.isEmpty())
	    	return false;
		boolean fnd 		= false;
		BrowserElement be 	= null;
		if (m_browsers.containsKey(clientID)) {
	    	be = (BrowserElement) m_browsers.remove(clientID);
	    	fnd = true;
	    	be.recycle();
		}			
		if (m_selectors != null && !m_selectors.isEmpty()) {
	    	SelectorElement se = (SelectorElement) m_selectors.remove(clientID);
	    	if (se != null) {
				se.recycle();
				se = null;
		    }
		}
		return fnd;
    }


    /** is this a browser receiverID.
     */
    public synchronized boolean isBrowserOpen(long clientID) {
		if (m_browsers == null || m_browsers.isEmpty())
	    	return false;
		return m_browsers.containsKey(clientID);
    }

    /**
     * @param   clientID     receiverID of a queueBrowser.
     * @return	a clone of the next browsed message, or null if none. 
     */
    public synchronized Object browse(long clientID) {
		// An empty queue returns null and leaves the browser's state as it is.
		if (m_totalEnqueuedCount == 0)
	    	return null;

		// A client that was never opened as a browser gets one here, reusing a selector already
		// registered under its ID.
		BrowserElement be = (BrowserElement) m_browsers.get(clientID);
		if (be == null) {
			MessageSelector ms = null;
			if (m_selectors != null && !m_selectors.isEmpty()) {
				SelectorElement se = (SelectorElement) m_selectors.get(clientID);
				if (se != null)
			    	ms = se.getMessageSelector();
		    }
			be = new BrowserElement(m_highestNonEmptyPriority, ms);
			m_browsers.put(clientID, be);
		}

		DMQElement elem = null;

		if (be.getMessageSelector() != null){
	    	browseWithSelector(be, m_theBrowseResultsContainer);
		} else {
	    	browseWithoutSelector(be, m_theBrowseResultsContainer);
		} 

		// Result and payload are copied out before the shared container is reset.
		elem = (DMQElement)m_theBrowseResultsContainer.getElement();
		IMgram pyld = (IMgram)m_theBrowseResultsContainer.getPayload();

		m_theBrowseResultsContainer.reset();

		// Reaching the end closes the browser; a later browse with the same ID builds a new one
		// that starts at the head.
		if (elem == null) {
	    	be = (BrowserElement) m_browsers.remove(clientID);
	    	if (be != null)
				be.recycle();
	    	return null;
		}

		// fall back to the payload itself if it can't be cloned
		Object result = pyld;
		try { 
	    	result = pyld.protectedClone();
		} catch (CloneNotSupportedException cn){
		}
		return result;
    }

    /**
     * Continues from the browser's current element or, on the first call, from the head of the
     * highest non-empty priority. If that element was already returned it moves one step further,
     * then skips tokens until the selector matches; an EvalException counts as no match.
     */
    private synchronized void browseWithSelector(BrowserElement be, BrowseResultsContainer brc) {
	
		brc.reset();
		QElement elem = be.getElement();
		if (elem == null) {
	    	if(be.getAtEnd()) 
				return; 
	    	elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1]; 					
	    	elem = elem.getNext(); 
		}

		// if the current element was already browsed, start from the next one
		if (be.getBrowsed())
	    	elem = elem.getNext();

		boolean match = false;
		MessageSelector ms = null;
		IMgram m = null;

		while (!match) {

	    	while (elem != null && (elem instanceof QToken))
				elem = elem.getNext();

	    	// Running off the list marks the browser at its end, which makes later calls return
	    	// immediately.
	    	if (elem == null) {
				be.setAtEnd();
				break;
	    	}

	    	ms = be.getMessageSelector();

	    	m = retrieve(elem);

	    	try {
				match = ms.match(m);
	    	} catch (EvalException ee) {
				// ignore
	    	}
	    	if (match)
				break;

	    	elem = elem.getNext();
		}

		if (elem != null) {
	    	// Reached only with a matching element, because the loop exits with null only at the
	    	// end of the list.
	    	be.update(elem, elem.getPriority(), true);
	    	brc.set(elem, m);
		}
    }

    /**
     * On the first call, the element after the highest non-empty priority's token is a message,
     * since that priority is non-empty. Later calls step past an already returned element and skip
     * tokens.
     */
    private synchronized void browseWithoutSelector(BrowserElement be, BrowseResultsContainer brc) {
		brc.reset();
		QElement elem = be.getElement();
		if (elem == null) {
	    	if(be.getAtEnd()) 
				return;
	    	elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
	    	be.update(elem, elem.getPriority(), true);			
		} else {
	    	if (be.getBrowsed())
				elem = elem.getNext();

	    	while ((elem != null) && (elem instanceof QToken))  
				elem = elem.getNext();

	    	if (elem == null) {
				be.setAtEnd();
				return;
	    	}
	    	be.update(elem, elem.getPriority(), true);
		}
		IMgram m = retrieve(elem);
		brc.set(elem, m);
    }

    /**
     * Moves every browser positioned on the removed element, so that later browses do not walk
     * from a removed node. Neighbours are read from the removed element's own links.
     */
    private synchronized void updateBrowsersOnDequeue(QElement elem) {

		if (elem == null)
	    	return;
		if (m_browsers == null || m_browsers.isEmpty())
	    	return;
		int prio = elem.getPriority();
		// Prefers the next message in any lower priority. If none exists, it falls back to the
		// nearest earlier message, flagged as already browsed so the next browse steps past it.
		QElement substitute = elem.getNext();
		boolean browsed = false;

		while (substitute != null && (substitute instanceof QToken))
	    	substitute = substitute.getNext();

		if (substitute == null) {
	    	substitute = elem.getPrevious();
	    	while (substitute != null) {
				if ((substitute instanceof QToken))
		    		substitute = substitute.getPrevious();
				else {
		    		browsed = true;
		    		break;
				}
	    	}
		}

		Enumeration enumeration = m_browsers.elements();
		BrowserElement be = null;
		while (enumeration.hasMoreElements()) {
	    	be = (BrowserElement) enumeration.nextElement();
	    	// Only browsers at the removed element's priority can be on it; they move to the
	    	// substitute, or restart from the top if the queue is now empty and they have not
	    	// reached the end, or else are marked at end.
	    	if(be.getCurrentPriority() == prio) {
				if (be.getElement() == elem) {
		    		if (substitute != null)
		        		be.update(substitute, substitute.getPriority(), browsed);
					else {
						if (m_totalEnqueuedCount == 0 && !be.getAtEnd())
							be.update(null, m_numPriorities - 1, false);
						else
			    		be.setAtEnd();
					}
		   	 	}
            }
	    }
	}

/**
 * IRecycler interface. Only dead message queue elements are recycled.
 *
 */
    public synchronized void recycle(Object obj, int typeCode) {
		// Saved elements are never pooled. Others are reset and pooled until the cap of 50 is
		// reached, after which further elements are simply dropped.
		if (typeCode == s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE) {
			DMQElement elt = (DMQElement) obj;
			// don't recycle saved msgs
			if (!elt.isSaved()) {
				elt.recycle();
				if ( m_recycledQElements.size() < m_maxRecycledQElementCount)
					m_recycledQElements.add(elt);
			}
		}
	}

    /**
     * Hands out the oldest pooled element, or null when the pool is empty or the type code is not
     * the DMQ one.
     */
    public synchronized Object reuse(int typeCode) {
		Object obj = null;
		if (typeCode == s_DEAD_MESSAGE_QUEUE_ELEMENT_TYPE_CODE && !m_recycledQElements.isEmpty()) {
			obj = m_recycledQElements.firstElement();
			m_recycledQElements.removeElement(obj);
		}
		return obj;
	}

/**
 * IReceivable interface.
 */
    public synchronized boolean openLocalJMSReceiver(long receiverID, String selectorString) throws ParseException, TokenMgrError{
		// Registers the receiver ID once. A null selector means no filtering. Parse errors
		// propagate after the receiver is registered, and a null parse result returns false while
		// the receiver stays registered.
		if (m_receivers == null)
	    	m_receivers	= new LongVector();
	
		if (!m_receivers.contains(receiverID))
	    	m_receivers.addElement(receiverID);

		if (selectorString == null)
	    	return true;

		MessageSelector ms = null;
		StringReader 	sr = new StringReader(selectorString);
		Selector parser = new Selector(sr);
		ms = parser.MessageSelector();

		if (ms == null)
	    	return false;

		if (m_selectors == null) 
	    	m_selectors = new LongHashTable();

		SelectorElement se = new SelectorElement(ms, m_numPriorities, m_queuePriorityToken, m_qName);
		m_selectors.put(receiverID, se);
		return true;		
    }

    public synchronized void closeLocalJMSReceiver(long receiverID) {
		// Removes both the receiver ID and any selector stored under the same ID.
		if (m_receivers != null && !m_receivers.isEmpty()) 
	    	m_receivers.removeElement(receiverID);

		if (m_selectors != null && !m_selectors.isEmpty()) {
	    	SelectorElement se = (SelectorElement) m_selectors.remove(receiverID);
	    	if (se != null) {
				se.recycle();
				se = null;
	    	}
		}
    }

    public synchronized boolean isLocalJMSReceiverOpen(long receiverID) {
		if (m_receivers == null || m_receivers.isEmpty())
	    	return false;
		return m_receivers.contains(receiverID);
    }

    public synchronized int getLocalJMSReceiverCount() {
		if (m_receivers == null)
	    	return 0;
		return m_receivers.size();
    }

    /*
    ** ISavable interface
    */

    public synchronized void setSaveThresholdInBytes(int saveThreshold) {
		// Negative values become positive: -2048 yields a threshold of 2048 bytes.
		m_saveThreshold = Math.abs((long) saveThreshold);
    }

    public synchronized void setSaveThresholdInKiloBytes(int svThreshold) {
		long saveThreshold = Math.abs((long) svThreshold);
		// larger values would overflow when converted to bytes
		if (saveThreshold > 9007199254740991L) {
			m_saveThreshold = Long.MAX_VALUE;
	 	} else {
			// Converts to bytes: 1536 KB gives 1572864, which equals the default threshold.
			m_saveThreshold	= saveThreshold * 1024;
		}

    }

    public synchronized long getSaveThresholdInBytes() {
		return m_saveThreshold;
    }

    public synchronized int getSaveThresholdInKiloBytes() {
		// Integer division truncates: 1572864 bytes reads back as 1536, and 1000 bytes reads back
		// as 0.
		return (int) (m_saveThreshold / 1024);
    }

	/**
	 * Called from enqueue while the queue lock is held. The first pass skips elements whose
	 * running payload size stays below the threshold; with a 1000-byte threshold and payloads of
	 * 400, 400 and 400, the third one (800 + 400 >= 1000) and everything after it are saved. If
	 * the whole queue fits, the method returns without saving anything.
	 */
	public void save(QElement input_elem) {
		// approx pass.
		long runningSz = 0;
		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
		while (elem != null) {
			if ((elem instanceof QToken)) {
		    	elem = elem.getNext();
				continue;
			}
			if (runningSz + elem.getPayloadSize() >= m_saveThreshold)
		    	break;
			runningSz += elem.getPayloadSize();

			elem = elem.getNext();
		}
		if (elem == null)
	    	return;
		while (elem != null) {
			if ((elem instanceof QToken)) {
		    	elem = elem.getNext();
				continue;
			}
			// Elements already saved or already in the database only have their async request flag
			// cleared.
			if (((DMQElement)elem).isInDB() == false && ((DMQElement)elem).isSaved() == false) {
				IMgram mg = (IMgram) elem.getPayload();
				// A message that was loaded from the database is not written again; it is marked
				// saved and in DB, and its in-memory payload is dropped so that retrieve reloads
				// it later.
				if ( mg != null && mg.getBrokerHandle().isFromDB()) {
					((DMQElement)elem).setSaved();
					((DMQElement)elem).setInDB();
	    		    ((DMQElement)elem).setPostProcess();
					elem.setPayload(null);
					((DMQElement) elem).unsetAsyncReq();
		    		elem = elem.getNext();
					continue;
				}

	    		((SavableQElement)elem).setPostProcess();
	    		((SavableQElement)elem).setSaved();
	    		((ISavableQueueContext) m_bqc).getQueueMsgSaver().saveMsg(m_qName, (SavableQElement)elem);
			    ((SavableQElement) elem).unsetAsyncReq();
		    	elem = elem.getNext();
			} else {
				// reduce double req
			    ((DMQElement) elem).unsetAsyncReq();
		    	elem = elem.getNext();
			}
		}
    }

    /**
     * Falls back to the saver, by queue name and tracking number, when save has dropped the
     * payload; returns null if the saver has nothing either.
     */
    public IMgram retrieve(QElement elem) {
		IMgram payload = (IMgram) elem.getPayload();
		if (payload == null) {
			payload = ((ISavableQueueContext) m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, elem.getTracking());
		} 
		if (payload != null)
			payload.getBrokerHandle().setLocalQueueName(m_qName);
		return payload;
    }

    /**
     * Relinks saved elements after a restart. Elements with a tracking number of 0 or less, or
     * whose message cannot be retrieved, are recycled and skipped. Returns the number of elements
     * relinked.
     */
    public synchronized int restore(List elements) {
		if (elements == null)
	    	return 0;

		Iterator it      	= elements.iterator();
		DMQElement elem    	= null;
		int restoredCount 	= 0;
		IMgram m 		 	= null;
		long tracking 		= 0;
		Integer ig          = null;
		Object payload =  null;

		while(it.hasNext()){

			elem = (DMQElement) it.next();
			payload = elem.getPayload();
			tracking = elem.getTracking();

			// no valid tracking number, recycle it
			if (tracking <=0){
					elem.recycle();
					continue;
			}

			m = (IMgram) elem.getPayload();

			if (m == null) {
				m = ((ISavableQueueContext) m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, tracking); 

				if (m == null) {
					elem.recycle();
					continue;
				} 
			
			}
		    		/** restore dmq enqueue reason code if any */
				    ig = (Integer) m.getSidebandData().getProperties().get("JMS_SonicMQ_undeliveredReasonCode");
				    if (ig != null)
			    		elem.setReasonCode(ig);
			
			// The payload stays in memory only while it fits under the threshold: 1500000 bytes
			// already held plus 100000 gives 1600000, which is not below 1572864, so that
			// element's payload remains null until retrieve loads it.
			if (getCurrentTotalSize()+elem.getPayloadSize() < getSaveThresholdInBytes()) {
				elem.setPayload(m);
				m.getBrokerHandle().setFromDB(true);
			} 
			updateTotalSize(elem.getPayloadSize());
			incrementEnqueuedCounts(elem.getPriority());
						
			// Reuses an existing tracker. If another thread creates one between the lookup and the
			// constructor, the EDuplicateKey path fetches that tracker instead.
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
			if (tracker == null) {
				try {
	    	    	tracker = new AgentQueueMsgTracker(tracking, m_qName, (byte) elem.getPriority(), elem.getTTE(), elem.getPayloadSize());
				} catch (EDuplicateKey edk) {
					tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
				}
            }
			tracker.setLocalQueueName(m_qName);
			tracker.saved();

			// set replicate only if message is non persistent and replicated
			if(payload != null) {
				IMgram mgram = (IMgram) payload;
				tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
			}

			// Marking the element in DB and saved stops save from writing it again and recycle
			// from pooling it.
			elem.setInDB();
			elem.setSaved();
			elem.setEnqueueTime(System.currentTimeMillis());
			link(elem, elem.getPriority());

			// When configured, every restored message is flagged as redelivered with a count of 1.
			if (Config.PTP_REDELIVERED_ON_BROKER_RESTART) {
				elem.setReenqueueCount((byte)1);
				if ((elem != null) && (elem.getPayload() != null)) {
					((IMgram)elem.getPayload()).setSuccessor(true);
					((IMgram)elem.getPayload()).setReenqueueCount((byte)1);
				}
			}

			// Recomputed only once, when the first element has been linked.
			if(++restoredCount == 1)
				updateMinEnqueueTime();
		}
		return restoredCount;
    }

    /* 
     * save the persistent msgs in the dmq,
     * up to the save threshold
     */
    public synchronized void forcedSave() {

		if (m_totalEnqueuedCount == 0)
	    	return;

		QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].getNext();
		IMgram m = null;

		int totalSize = 0;

		while (elem != null) {

	    	if (totalSize >= m_saveThreshold)
				break;

			if (elem instanceof QToken) {
		    	elem = elem.getNext();
		    	continue;
			}

	    	totalSize += elem.getPayloadSize();

	    	if (((SavableQElement) elem).isSaved()) {
				elem = elem.getNext();
				continue;
		    }

	    	m = (IMgram) elem.getPayload();
			
			// Only non-null, JMS-persistent payloads are saved; post-process is cleared first,
			// unlike in save.
			if (m != null && (m == null || m.isJMSPersistent())) {
				((SavableQElement)elem).unsetPostProcess();
	    		((SavableQElement)elem).setSaved();
	    		((ISavableQueueContext) m_bqc).getQueueMsgSaver().saveMsg(m_qName, (SavableQElement)elem);
		    	elem = elem.getNext();
	    	} else {
				elem = elem.getNext();
	    	}
		}
    }

    /**
     * @param obj	orginal payload. Cancel the pending save, if payload added to
     *			QElement after save is invoked.
     */
    private synchronized void cancelPendingSave(QElement elem, Object obj) {
		((SavableQElement) elem).unsetPostProcess();

		// canceled pending save
		if (((SavableQElement)elem).isSaved() && ((SavableQElement)elem).isInDB() == false) {
			boolean state = ((ISavableQueueContext) m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());
            // "saving in progress" do the cleanup in callback.
			if (state == false) {
				// put back payload for callbackHandler.
		    	elem.setPayload(obj);
		    	IMgram payload = (IMgram) elem.getPayload();
		    	if (payload != null)
					payload.getBrokerHandle().setDBSaveRequested(true);
			}
	    } else if((elem.getPayload() == null)) {
			// selector object will put null for payload
			// back it up before returning
	    	elem.setPayload(obj);
		}
		return;
	}


    /**
     * @return reference to next match element according to the MessageSelector;
     *		null if no more match elements for the given message selector.
     */
    public synchronized Object select(SelectorElement se) {

		if (se.getAtEnd())
	    	return null;
		
		MessageSelector ms = se.getMessageSelector();

		boolean match = false;
	
		QElement elem = null;
		IMgram m = null;

		int prio = se.getSearchPriority();
		while (!match && prio >= 0) {
	    	elem = se.getCursorElement(prio);	

	    	if (elem instanceof QToken) {
				prio--;
				se.setSearchPriority(prio);
				continue;
		    }
		    m = retrieve(elem);

		    try {
				match = ms.match(m);
		    } catch (EvalException ee) {
				// ignore
		    }

		    if (!match) {
				se.incrementCursor(prio);
				prio = se.getSearchPriority();
		    }
		}

		// The cursor is left on the match, and dequeue's updateSelectorsOnDequeue then moves it
		// off.
		if (match) {
		    cancelPendingSave(elem, m);
	    	return elem;
		}
		return null;
    }

    /**
    ** ISelectable interface
    */
    
    private synchronized void updateSelectorsOnEnqueue(QElement elem, int prio) {
  		if (m_selectors == null || m_selectors.isEmpty())
	    	return;

		Enumeration enumeration = m_selectors.elements();
		SelectorElement se = null;
		while (enumeration.hasMoreElements()) {
	    	se = (SelectorElement) enumeration.nextElement();
	    	se.updateCursorOnEnqueue(elem);
	    }
    }    
    
    private synchronized void updateSelectorsOnReenqueue(QElement elem, int prio) {
		if (m_selectors == null || m_selectors.isEmpty())
			return;

		Enumeration enumeration = m_selectors.elements();
		SelectorElement se = null;
		while (enumeration.hasMoreElements()) {
	    	se = (SelectorElement) enumeration.nextElement();
			se.updateCursorOnReenqueue(elem);
		}
    }    
    
    /**
     * @require guarded synchronized.
     */
    private synchronized void updateSelectorsOnDequeue(QElement elem) {
		if (elem == null)
	    	return;
  	
  		if (m_selectors == null || m_selectors.isEmpty())
	    	return;

		Enumeration  enumeration = m_selectors.elements();
		 SelectorElement se = null;
		while (enumeration.hasMoreElements()) {
	    	se = (SelectorElement) enumeration.nextElement();
	    	se.updateCursorOnDequeue(elem);
		}
    }

	/**
	 * Carries the element and retrieved payload out of browseWithSelector and
	 * browseWithoutSelector; both fields are null when nothing was found.
	 */
	class BrowseResultsContainer{
		public QElement m_elem = null;
		public Object 	m_payload = null;

		public BrowseResultsContainer(){
		}

		public void reset(){
			m_elem 			= null;
			m_payload 		= null;
		}

		public void set( QElement elem, Object obj){
			m_elem 			= elem;
			m_payload 		= obj;
		}

		public QElement getElement(){
			return m_elem;
		}

		public Object getPayload(){
			return m_payload;
		}
	}
}
