package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.EvalNumberException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

public final class AdministrativelyCreatedQueue extends BaseQueue
					     implements IBrowsable, 
							IExpirable,
							IReceivable,
							IRecycler,
							ISavable,
							ISelectable
{
    LongVector m_receivers;
    LongHashTable m_browsers;
    LongHashTable m_selectors;
    Object m_saveObj = new Object();
    long m_saveThreshold;
    long m_currentInMemorySize;
    QToken[] m_inMemoryListTokens;
    Vector m_recycledQElements;
    long m_maxRecycledQElementCount;
    BrowseResultsContainer m_theBrowseResultsContainer;
    boolean cancelRecycler;	// set when recycle disabled during deferred saves/enqueues
    LogManager m_logMgr;
    ISizeChangeListener m_sizeChangeListener;

    private IAgentQueue m_parent = null;

    public void setParent(IAgentQueue parent){
	m_parent = parent;
    }

    private boolean m_isMessageGroupEnabled = false;
    private String m_messageGroupIdPropertyName = "JMSXGroupID";
    private String m_messageGroupSeqPropertyName = "JMSXGroupSeq";
    private MessageGroupTable m_messageGroupTable = null;
    private int m_messageGroupIdleTimeout = -1; //unit in miliseconds, default: never. 
    private int m_messageGroupMinReceiversToDispatch = 2;
    private int m_messageGroupMaxWaitTimeToDispatch = 10000; //unit in miliseconds

    public void setMessageGroupIdPropertyName(String name) {
       m_messageGroupIdPropertyName = name;
    }

    public String getMessageGroupIdPropertyName() {
	return m_messageGroupIdPropertyName; 
    }
    
    public void setMessageGroupSeqPropertyName(String name) {
	m_messageGroupSeqPropertyName = name;
    }

    public String getMessageGroupSeqPropertyName(String name) {
	return m_messageGroupSeqPropertyName;
    }

    public void setMessageGroupIdleTimeoutInMiliSeconds(int timeoutInMiliseconds) {
	m_messageGroupIdleTimeout = timeoutInMiliseconds; 
	// Only an existing table whose timeout differs is updated; enableMessageGroup applies the
	// value to a new table itself.
	if (m_messageGroupTable != null && 
	    m_messageGroupTable.getGroupIdleTimeout() != m_messageGroupIdleTimeout) {
	    m_messageGroupTable.setGroupIdleTimeout(m_messageGroupIdleTimeout);
	}
    }

    public void setMessageGroupMaxWaitTimeInMiliSeconds(int waitInMiliseconds) {
	m_messageGroupMaxWaitTimeToDispatch = waitInMiliseconds;
    }

    public void setMessageGroupMinReceivers(int minReceivers) {
	m_messageGroupMinReceiversToDispatch = minReceivers;
    }

    public void enableMessageGroup(String groupID, int idleTimeoutInSeconds, 
				 int maxWaitTimeInSeconds, int minReceivers) {
	
	m_isMessageGroupEnabled = true;
	if (groupID != null && groupID.length() > 0) {
	   setMessageGroupIdPropertyName(groupID);
	}

	// Seconds become milliseconds, e.g. 30 -> 30000. A non-positive idle timeout keeps the current
	// value; by default groups never go idle.
	if (idleTimeoutInSeconds > 0) 
	    setMessageGroupIdleTimeoutInMiliSeconds(idleTimeoutInSeconds * 1000);

	// 0 is accepted and turns off the dispatch delay in openLocalJMSReceiver.
	if (maxWaitTimeInSeconds >= 0) 
	    setMessageGroupMaxWaitTimeInMiliSeconds(maxWaitTimeInSeconds * 1000);
	
	if (minReceivers > 0) 
	    setMessageGroupMinReceivers(minReceivers);

	if (DEBUG) 
	    debug("enabling message group for queue " + m_qName + 
		  ", group idle timeout = " + m_messageGroupIdleTimeout + 
		  ", dispatch wait time = " + m_messageGroupMaxWaitTimeToDispatch + 
		  ", min receivers to start = " + m_messageGroupMinReceiversToDispatch);
	
	// A new table replaces any previous one, so the idle timeout is applied to it again below.
	m_messageGroupTable = new MessageGroupTable(8, 
						    Config.MAX_MESSAGE_GROUPS, 
						    this);
	
	if (m_messageGroupIdleTimeout > 0)
	    m_messageGroupTable.setGroupIdleTimeout(m_messageGroupIdleTimeout);

    }

    public boolean isMessageGroupEnabled() {
	return m_isMessageGroupEnabled;
    }

    // type code of recycled SavableQElements
    static final int s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE = 1;

    /**
     * 1.5 * 1048576 bytes.
     */
    public static final long s_DFLT_SAVE_THRESHOLD = 1572864L; // 1.5M

    public static final long s_DFLT_MAX_QUEUE_SIZE = 1024 * 1024; // 1M

    public AdministrativelyCreatedQueue(String qName, 
					int numPriorities, 
					int maxQueueSize,
					ISavableQueueContext sqc,
					Hashtable env)
    {
	super(qName, numPriorities, maxQueueSize, sqc);

	debugName("AdministrativelyCreatedQueue");

	m_logMgr = AgentRegistrar.getAgentRegistrar().getLogManager();

	m_saveThreshold = s_DFLT_SAVE_THRESHOLD;

	m_currentInMemorySize = 0;
	
	// One boundary token per priority plus one extra. With 3 priorities there are 4 tokens,
	// chained token[3] -> token[2] -> token[1] -> token[0]. Elements of priority p sit between
	// token[p+1] and token[p], so the highest priority comes first.
	m_inMemoryListTokens = new QToken[m_numPriorities+1];
	for (int i = 0; i <= m_numPriorities; i++)
	{
	    m_inMemoryListTokens[i] = new QToken();
	    if (i > 0)
	    {
		m_inMemoryListTokens[i-1].m_prev = m_inMemoryListTokens[i];
		m_inMemoryListTokens[i].m_next = m_inMemoryListTokens[i-1];
	    }
	}

	m_maxRecycledQElementCount = 50;
	m_recycledQElements = new Vector();

	m_theBrowseResultsContainer = new BrowseResultsContainer();
    }

    // XXX this should be in base class;
    void setSizeChangeListener(ISizeChangeListener l)
    {
	m_sizeChangeListener = l;
    }

    /**
     * enqueue operation, this version just adds a new element
     * to the qElement list and initiates saving if necessary
     * @param m
     */
    public void enqueue(IMgram m)
    {
	boolean needDbWait = false;

	if (m == null)
	    return;
	    
	// Lock order is m_saveObj, then this. Holding m_saveObj across finishEnqueues keeps other
	// enqueues from starting new deferred saves until the db requests finish.
	synchronized (m_saveObj)
	{
	    try
	    {
		synchronized(this)
		{
		    long tracking = m.getGuarenteedTrackingNum();

		    int prio = m.getPriority();

		    long len = m.getEnqueuedSize();

		    long tte = m.getTTE();

		    // set the queue name attr in MgramReceipt obj
		    m.getBrokerHandle().setLocalQueueName(m_qName);     

		    // Pooled elements are repopulated; otherwise a new one is allocated.
		    SavableQElement elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		    if (elem != null)
			elem.repopulate(m, tracking, prio, len, tte);
		    else
			elem = new SavableQElement(m, tracking, prio, len, tte);
			
		    // If msg was read from disk, we must force its save (ack) now 
		    if (m.getBrokerHandle().isFromDB())
		    {
			elem.setSaved();
			elem.setInDB();
		    }

		    // Clear any enqueue time carried over from an earlier hop so that only this element's
		    // own time is kept.
		    m.getBrokerHandle().setPtpEnqueueTime(0);
		    elem.setEnqueueTime(System.currentTimeMillis());

		    super.enqueue(elem, prio, len);

		    // track in memory sizes
		    linkInMemory(elem, prio);

		    updateSelectorsOnEnqueue(elem, prio);
		    
		    if (m_currentInMemorySize > m_saveThreshold)
		    {
			needDbWait = enforceSaveThreshold(true);
		    }
			
		    notifySizeChange();
		    
		    notifyAll();
		}
	    }
	    finally
	    {
		// needDbWait is true only when enforceSaveThreshold sent deferred saves. The wait runs
		// after this queue's monitor is released, so dequeuers are not blocked meanwhile.
		if (needDbWait)
		{
		    // wait outside of mutex for dbms requests
		    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().finishEnqueues();
		}
	    }
	}
    }

    /**
     * a re-enqueue for the case where previously dequeued message
     * is being rolled back for redelivery
     * @param m
     */
    public synchronized void reenqueue(IMgram m, boolean preserveRedelivery)
    {
	if (m == null)
	    return;
	    
	long tracking = m.getGuarenteedTrackingNum();

	int prio = m.getPriority();

	long len = m.getEnqueuedSize();

	long tte = m.getTTE();

	// set the queue name attr in MgramReceipt obj
	m.getBrokerHandle().setLocalQueueName(m_qName);	    

	SavableQElement elem = (SavableQElement)reuse(s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);

	if (elem != null)
	    elem.repopulate(m, tracking, prio, len, tte);
	else
	    elem = new SavableQElement(m, tracking, prio, len, tte);

	/*
	 * Keep the enqueue time carried by the message if it has one,
	 * otherwise use the current time.
	 */	
	long tm = m.getBrokerHandle().getPtpEnqueueTime();
	// A positive time came from onDequeue(). It is cleared after use so a later fresh enqueue does
	// not inherit it.
	if(tm > 0) {
	    elem.setEnqueueTime(tm);
	    m.getBrokerHandle().setPtpEnqueueTime(0);
	}
	else 
	    elem.setEnqueueTime(System.currentTimeMillis());

	// If msg was read from disk, we must force its save (ack) now 
	if (m.getBrokerHandle().isFromDB())
	{
	    elem.setSaved();
	    elem.setInDB();
	}
	else if (m.getBrokerHandle().isDBSaveRequested())
	{
	    // a save was already requested for this msg
	    elem.setSaved();
	}

	super.reenqueue(elem, prio, len, preserveRedelivery);

	// track in memory sizes, relink at front
	relinkInMemory(elem, prio);

	updateSelectorsOnReenqueue(elem, prio);
	
	notifySizeChange();
	
	notifyAll();
    }

    /**
     * dequeue operation of external type, i.e. it does
     * not allow any internal structure to be accessed directly
     * Generally caller does this because of selected position, etc.
     * @return
     */
    public synchronized Object dequeue(int prio)
    {
	SavableQElement elem = null;

	// Loops past expired, delivery-limited and unretrievable elements until a usable one is found
	// or the priority is empty. A null from super.dequeue still goes through onDequeue, which
	// returns null but still wakes waiters.
	for(;;)
	{
	    elem = (SavableQElement)super.dequeue(prio);

	    if (elem != null)
	    {
		cancelPendingSave(elem);

		IMgram payload = (IMgram)elem.getPayload();
		if (payload != null)
		    delinkInMemory(elem);

		// if TTL rules say msg is expired, consume it
		// (0: not expired, 1: TTL timed out, 28: delivery limit reached)
		int expiredReason = 0;

		if (hasMsgExpired(elem)) 
		    expiredReason = 1;
		else if (hasMsgHitDeliveryLimit(elem))
		    expiredReason = 28;

		if (expiredReason != 0)
		{
		    updateSelectorsOnDequeue(elem);
		    updateBrowsersOnDequeue(elem);
		    
		    m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg(payload, m_qName, 
										    elem.getTracking(),
										    expiredReason);
		    recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		    continue;
		}

		// if not in cache but found on db, we need to load it.
		if (payload == null)
		{
		    payload = tryRetrieve(elem);
		    // Not found in the db. Cancel its tracker and skip the element rather than fail the
		    // dequeue.
		    if (payload == null)
		    {
			AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
			if (tracker != null)
			{
			    try
			    {
				tracker.canceled(false);
			    }
			    catch(InterruptedException ex)
			    {
			    }
			}
			
			recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
			continue;
		    }
		    else
		    {
			elem.setPayload(payload);
		    }
		}
	    }

	    return onDequeue(elem);
	}
    }

    /**
     * base queue's version of dequeue follows rules for
     * taking message from the highest priority that has messages
     */
    public synchronized Object dequeue()
    {
	// Empty queue: wake waiters and return null.
	if (m_totalEnqueuedCount == 0)
	{
	    notifyAll();
	    return null;
	}

	// Takes from the highest priority that has messages.
	return dequeue(m_highestNonEmptyPriority);
    }

    public synchronized Object dequeueByTrackingNum(long tracking)
    {
	SavableQElement elem = (SavableQElement)super.dequeue(tracking);
    
	if (elem == null)
	{
	    notifyAll();
	    return null;
	}

	cancelPendingSave(elem);

	IMgram payload = (IMgram)elem.getPayload();
	if (payload != null)
	    delinkInMemory(elem);
	else
	{
	    // if only on db, we need to load it.
	    payload = tryRetrieve(elem);
	    if (payload == null)
	    {
		AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
		if (tracker != null)
		{
		    try
		    {
			tracker.canceled(false);
		    }
		    catch(InterruptedException ex)
		    {
		    }
		}

		recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
		elem = null;
	    }
	    else
	    {
		elem.setPayload(payload);
	    }
	}

	return onDequeue(elem);
    }

    /**
     * dequeue operation of external type, i.e. it does
     * not allow any internal structure to be accessed directly
     * Generally caller does this because of selected position, etc.
     * @return
     */
    public synchronized Object dequeue(long receiverID)
    {
	if (m_totalEnqueuedCount == 0)
	{
	    notifyAll();
	    return null;
	}

	// A receiver without a SelectorElement, for example a local receiver with no selector and
	// grouping disabled, takes plain priority order.
	if (m_selectors == null)
	    return dequeue();

	SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
	if (se == null)
	{
	    return dequeue();
	}

	// select() has already cancelled any pending save and fixed the in-memory links. Only the
	// removal from the priority lists is left here.
	SavableQElement elem = (SavableQElement)select(se);
	if (elem != null)
	    super.dequeue(elem);
	
	return onDequeue(elem);
    }

    /**
     * a blocking form of dequeue
     * @throws InterruptedException
     * @return
     */
    public synchronized Object dequeueWait()
	throws InterruptedException
    {
	// Blocks until an element is enqueued; enqueue and reenqueue call notifyAll.
	while (m_totalEnqueuedCount == 0)
	    wait();

	return dequeue();
    }

    /*
     * Message group selector may stop all messages for the client 
     * for current message groups that sent to that client
     */
    public synchronized Object dequeueWait(long receiverID)
	throws InterruptedException
    {
	SelectorElement se = null;
	if (m_selectors != null)
	    se = (SelectorElement)m_selectors.get(receiverID);			    

	Object payload = null;
	while (payload == null) {	

	    if (m_selectors != null && se != null) {
		// se was looked up once before the loop, so a selector opened later for this receiver is
		// not picked up here. The loop repeats while dequeue returns null, for example after a
		// message-group selector blocks delivery.
		while (se.getAtEnd()) {
		    wait();
		}
	    } else {
		while (m_totalEnqueuedCount == 0)
		    wait();
	    }

	    payload = dequeue(receiverID);
	}
    
	return payload;
    }
    /**
     * removes all elements from the queue
     */
    public synchronized void clear()
	throws InterruptedException
    {
	if (m_totalEnqueuedCount == 0)
	    return;

	if (DEBUG)
	{
	    debug("Starting clear() of queue " + m_qName);
	}

	QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

	while (next != null)
	{
	    if (next instanceof QToken)
	    {
		next = next.getNext();
		continue;
	    }

	    SavableQElement sqe = (SavableQElement)next;

	    // Only the last deleted message makes the log manager flush, and the method waits for that
	    // flush.
	    boolean lastOne = (m_totalEnqueuedCount == 1) ? true : false;

	    cancelPendingSave(sqe);

	    // cancel any tracker, else log the delete
	    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(sqe.getTracking());
	    if (tracker != null)
		tracker.canceled(lastOne);
	    else
	    {
		if (sqe.isSaved())
		{
		    boolean deleted = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().deleteMsg(m_qName, sqe.getTracking(), true); 

		    QueueMsgAckedEvt evt = new QueueMsgAckedEvt(sqe.getTracking(), null, deleted);
		    IMgram msg = (IMgram)sqe.getPayload();
		    if (msg != null)
			evt.setReplicateOnly(msg.isNonPersistentReplicated());
		    
		    m_logMgr.addEvent(evt, lastOne);

		    if (lastOne)
			m_logMgr.waitForFlush(evt);
		}
	    }

	    // Take the next link before super.dequeue unlinks sqe.
	    next = sqe.getNext();

	    super.dequeue(sqe);

	    if (sqe.getPayload() != null)
	    {
		delinkInMemory(sqe);
	    }

	    recycle(sqe, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
	}

	if (m_selectors != null)
	{
	    Enumeration enumeration = m_selectors.elements();
	    SelectorElement se = null;
        
	    while (enumeration.hasMoreElements())
	    {
		se = (SelectorElement)enumeration.nextElement();
		if (se != null) 
		    se.resetCursor(); 
	    }
	}

	if (m_browsers != null)
	{
	    Enumeration  enumeration = m_browsers.elements();
	    BrowserElement be = null;
	    
	    while (enumeration.hasMoreElements())
	    {
		be = (BrowserElement)enumeration.nextElement();
		if (be != null)  
		    be.resetOnClear();
	    }
	}

	((ISavableQueueContext)m_bqc).getQueueMsgSaver().flush();

	// Counters are reset directly because every element was removed above.
	m_totalEnqueuedCount = 0;

	setCurrentEnqueuedSize(0);

	m_currentInMemorySize = 0;

	for (int i = 0; i < m_numPriorities; i++)
	    m_elementsEnqueuedCount[i] = 0;

	m_highestNonEmptyPriority = -1;

	notifySpaceAvailable();
	
	notifySizeChange();
	
	notifyAll();

	if (DEBUG)
	{
	    debug("Completed clear() of queue " + m_qName);
	}
    }

    /**
     * cleanup any size count which was
     * reserved for the message
     */
    public synchronized void unreserve(int size)
    {
	super.unreserve(size);
	notifySpaceAvailable();     
    }

    //Method defined here to use local m_maxQueueSize
    synchronized void notifySpaceAvailable()
    {
	long available = getCurrentAvailableSize();
	// set min notify size to prevent spinning for high limit queues
	long min_notifysize = ((Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize)
                               ? (long)Config.FLOW_CONTROL_NOTIFY_SIZE 
                               : (long)Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE);
	if (available > 0 && available >= min_notifysize)
	    m_bqc.getFlowControlManager().onSpaceAvailable(getQueueAddress(), available);
    }

    /**
     * creates a browser
     * @param clientID
     */
    public synchronized void openBrowser(long clientID,
                                         String selectorString)
	throws ParseException,
	       TokenMgrError
    {
	if (m_browsers == null)
	{
	    m_browsers = new LongHashTable();
	}

	MessageSelector ms = null;
	if (selectorString != null && selectorString.trim().length() > 0)
	{
	    StringReader sr = new StringReader(selectorString);
	    Selector parser = new Selector( sr );
	
	    ms = parser.MessageSelector();

	    if (m_selectors == null)
		m_selectors = new LongHashTable();

	    SelectorElement se = new SelectorElement(ms, 
						     m_numPriorities,
						     m_queuePriorityToken,
						     m_qName);
	    m_selectors.put(clientID, se);
	}
	
	// Browsing starts at the top priority. A selector given here also becomes the client's
	// SelectorElement.
	BrowserElement be = new BrowserElement(m_numPriorities-1, ms);
	m_browsers.put(clientID, be);
    }    

    /**
     * closes a browser
     * @param clientID
     * @return true if a closed actual browser
     */
    public synchronized boolean closeBrowser(long clientID)
    {
	boolean fnd = false;

	if (m_browsers != null &&
	    m_browsers.containsKey(clientID))
	{
	    BrowserElement be = (BrowserElement)m_browsers.remove(clientID);
	    fnd = true;

	    be.recycle();
	}

	if ((m_selectors != null) &&
	    !m_selectors.isEmpty())
	{
	    SelectorElement se = (SelectorElement)m_selectors.remove(clientID);
	    if (se != null)
	    {
		se.recycle();
		se = null;
	    } 
	}

	return fnd;
    }

    /**
     * check to see if given browser is open
     * @param clientID
     * @return
     */
    public synchronized boolean isBrowserOpen(long clientID)
    {
	if ((m_browsers == null) ||
	    m_browsers.isEmpty())
	    return false;
	
	boolean b = m_browsers.containsKey(clientID);

	return b;
    }

    /**
     * browse operation
     * @return
     */
    public synchronized Object browse(long clientID)
    {
	if (m_totalEnqueuedCount == 0)
	    return null;

	BrowserElement be = (BrowserElement)m_browsers.get(clientID);
	
	if (be == null)
	{
	    MessageSelector ms = null;
	    if ((m_selectors != null) &&
		!m_selectors.isEmpty())
	    {
		SelectorElement se = (SelectorElement)m_selectors.get(clientID);
		if (se != null)
		    ms = se.getMessageSelector();
	    }
	    
	    // An implicitly created browser picks up the client's selector, if one exists.
	    be = new BrowserElement(m_highestNonEmptyPriority, ms);
	    
	    m_browsers.put(clientID, be);
	}

	SavableQElement elem = null;

	// If a selector managed with the browser, need to find next match
	if (be.getMessageSelector() != null)
	{
	    browseWithSelector(be, m_theBrowseResultsContainer);
	}
	else
	{
	    browseWithoutSelector(be, m_theBrowseResultsContainer);
	}
	
        elem = (SavableQElement)m_theBrowseResultsContainer.getElement();
        IMgram pyld = (IMgram)m_theBrowseResultsContainer.getPayload();
	m_theBrowseResultsContainer.reset();
	
	// No further element. The browser is removed, so the next browse() with this id starts from
	// the head again.
	if (elem == null)
	{
	    // all done, kill browser
	    be = (BrowserElement)m_browsers.remove(clientID);
	    if (be != null)
		be.recycle();
	    return null;
	}
	
	// The browser gets a protected clone. If cloning is not supported, the queued payload itself
	// is returned.
	Object result = pyld;

	// XXX ??? could optimize this
	try {
	    result = pyld.protectedClone();
	}
	catch (CloneNotSupportedException ve) {}

	return result;
    }

    /**
     * modifies the BrowseResultsContainer
     * by advancing the BrowserElement to the next position
     * This is the version of browse for browsers with a message selector.
     * @param be
     */
    private synchronized void browseWithSelector(BrowserElement be,
							  BrowseResultsContainer brc) 
    {
	brc.reset();
	
	QElement elem = be.getElement();

        if (elem == null)
        {
	    if (be.getAtEnd())
		return;

            // uncommon case, get first elem
            elem =  m_queuePriorityToken[m_highestNonEmptyPriority+1];
            elem = elem.getNext();
        }
            
        // When the current element was already returned, move past it before searching.
        if (be.getBrowsed())
        {
            // from second 'next' position on
            elem = elem.getNext();
        }

	// find first non token
	boolean match = false;
	MessageSelector ms = null;
	IMgram m = null;
	while (!match)
        {
            while ((elem != null) &&
                   (elem instanceof QToken))
            {
                elem = elem.getNext();
            }

            if (elem == null) 
	    {
		be.setAtEnd();
		break;
	    }

	    ms = be.getMessageSelector();

	    // The payload is loaded from the db if needed and is not attached to the element.
	    // retrieve() throws if the message is not in the db.
	    m = retrieve((SavableQElement)elem);

	    // An evaluation error leaves match false, so the element is skipped.
	    try { match = ms.match(m); }
	    catch(EvalException ee) {}

	    if (match) 
		break;
	    elem = elem.getNext();
            continue;
	}

	if (elem != null)
        {
            be.update(elem, elem.getPriority(), true);
            brc.set(elem, m);
        }

	return;
    }

    /**
     * modifies the BrowseResultsContainer
     * by advancing the BrowserElement to the next position
     * This is the version of browse for browsers without a message selector.
     * @param be
     */
    private synchronized void browseWithoutSelector(BrowserElement be,
						    BrowseResultsContainer brc)
    {
	brc.reset();
	
        QElement elem = be.getElement();
        if (elem == null)
        {
	    if (be.getAtEnd())
		return;

            // uncommon case, get first elem
            elem =  m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();
            be.update(elem, elem.getPriority(), true);
        }
        else
        {
            if (be.getBrowsed())
            {
                // from second 'next' position on
                elem = elem.getNext();
            }

            // find first non token
            while( (elem != null) &&
                   (elem instanceof QToken))
            {
                elem = elem.getNext();
            }

            if (elem == null)
	    {
		be.setAtEnd();
                return;
	    }
	    
            be.update(elem, elem.getPriority(), true);
        }
        
	IMgram m = retrieve((SavableQElement)elem);
        
        brc.set(elem, m);

        return;
    }

    /**
     * take care of updating browsers
     * after a dequeue occurs
     * @parm elem that was just dequeued
     */
    private synchronized void updateBrowsersOnDequeue(QElement elem)
    {
	if (elem == null)
	    return;

	if ((m_browsers == null) ||
	    m_browsers.isEmpty())
	    return;

	int prio = elem.getPriority();

	QElement substitute = elem.getNext();
	boolean browsed = false;

	// find first non token
	while( (substitute != null) &&
	       (substitute instanceof QToken))
	{
	    substitute = substitute.getNext();
	}

	// No later element remains. Fall back to an earlier one and mark it browsed so the next browse
	// moves past it rather than returning it again.
	if (substitute == null)
	{
	    substitute = elem.getPrevious();
	    while(substitute != null)
	    {
		if ((substitute instanceof QToken) == false)
		{
		    browsed = true;
		    break;
		}
		
		substitute = substitute.getPrevious();
	    }
	}
	
	Enumeration enumeration = m_browsers.elements();
	BrowserElement be = null;
	
	while (enumeration.hasMoreElements())
	{
	    be = (BrowserElement)enumeration.nextElement();
	    
	    if ((be.getCurrentPriority() == prio) &&
		(be.getElement() == elem))
	    {
		if (substitute != null)
		{
		    be.update(substitute, substitute.getPriority(), browsed); 
		}
		else
		{
		    // The queue became empty for a browser still active: reset it to start from the top
		    // priority instead of ending it.
		    if ((m_totalEnqueuedCount == 0) &&
			(be.getAtEnd() == false))
			be.update(null, m_numPriorities-1, false);
		    else
			be.setAtEnd();
		}
	    }
	}

	return;
    }

    /**
     * check to see if a message has exceeded its delivery limit
     * @param QElement to be checked
     */
    public boolean hasMsgHitDeliveryLimit(QElement elem)
    {
	// In case of 0, feature turned off
	if (Config.BROKER_MAX_DELIVERY_COUNT <= 0)
	    return false;

	// Example: with a limit of 3, an element re-enqueued 3 times is expired with reason 28.
	if (elem.getReenqueueCount() >= Config.BROKER_MAX_DELIVERY_COUNT)
	    return true;

	return false;
    }

    /**
     * check to see if a message has expired based on its TTL (in the QElement).
     * @param QElement to be checked
     */
    public boolean hasMsgExpired(QElement elem)
    {
	// Broker TTL is SavableQElement specific, so can cast
	SavableQElement selem = (SavableQElement)elem;
	long tte = selem.getTTE();
	// tte is an absolute time in milliseconds. A message expires once the current time reaches it.
	if (tte == 0)		// no expiration desired
	    return false;
	
	if (System.currentTimeMillis() < tte) 
	    return false;       
	return true;
    }

    /**
     * this is a method to handle removal of 'expired' messages
     * by expiring all eligible messages.
     */
    public synchronized void checkForExpiredMsgs()
    {
	if (m_totalEnqueuedCount == 0)
        {
	    notifyAll();
	    return;
        }

	QElement next = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

	while (next != null)
	{
	    // check for token
	    if (next instanceof QToken)
	    {
		next = next.getNext();
		continue;
	    }
            
	    SavableQElement elem = (SavableQElement)next;

	    next = elem.getNext();

	    // 0: not expired, 1: TTL timed out, 28: delivery limit reached
	    int expiredReason = 0;
	   
	    if (hasMsgExpired(elem)) 
		expiredReason = 1;
	    else if (hasMsgHitDeliveryLimit(elem))
		expiredReason = 28;

	    if (expiredReason != 0)
	    {
		dequeueExpiredMsg(elem, expiredReason);
	    }
	}

	notifySpaceAvailable();
	
	notifySizeChange();

	notifyAll();
    }

    private void dequeueExpiredMsg(SavableQElement elem, int reason)
    {
	// The element is removed first; payload and saves are handled next, and then cursors move off
	// it.
	super.dequeue(elem);

	cancelPendingSave(elem);

	IMgram payload = (IMgram)elem.getPayload();
	if (payload != null)
	    delinkInMemory(elem);

	updateSelectorsOnDequeue(elem);
	updateBrowsersOnDequeue(elem);
	
	m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg(payload, m_qName, 
									elem.getTracking(),
									reason);
	recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
    }

    /**
     * open a local JMS receiver
     * @param receiverID
     * @return true if the receiver was opened
     */
    public boolean openLocalJMSReceiver(long receiverID, String selectorString) throws ParseException, TokenMgrError
    {
	synchronized (this) {
	    if (m_receivers == null) {
		m_receivers = new LongVector();
	    }
 
	    // A receiver id is recorded once even if it is opened repeatedly.
	    if (!m_receivers.contains(receiverID)) {
		m_receivers.addElement(receiverID);
	    }
		
	    /*  If message grouping, then the selector is the JMSXGroupID value.
		Unlike JMS selector, if client performs a subscribe with selector, it is a programming error.
		An exception will be thrown. This is because if group is enabled, then we must use the JMSXGroupID
		selector.
	    */
	    MessageSelector ms = null;

	    if (m_isMessageGroupEnabled) {
		if (selectorString != null)
		    throw new ParseException("Selector not allowed with the message group enabled.");
        
		ms = new MessageGroupSelector(receiverID, m_messageGroupTable,
					      m_messageGroupIdPropertyName, 
					      m_messageGroupSeqPropertyName);
	    } else {
		// With grouping off and no selector, no SelectorElement is created, and
		// dequeue(receiverID) uses plain priority order.
		if (selectorString == null)
		    return true;
		
		StringReader sr = new StringReader(selectorString);
		
		Selector parser = new Selector(sr);
		
		ms = parser.MessageSelector();
	    }
	    
	    if (ms == null)
		return false; 
	    
	    if (m_selectors == null)
		m_selectors = new LongHashTable();
	    
	    SelectorElement se = new SelectorElement(ms, 
						     m_numPriorities,
						     m_queuePriorityToken,
						     m_qName);
	    m_selectors.put(receiverID, se);
	}
	
	// Group table updates run after this queue's lock is released.
	if (m_isMessageGroupEnabled) {
	    m_messageGroupTable.onOpenReceiver(receiverID);
	    if (m_messageGroupMaxWaitTimeToDispatch > 0) {
		// Message grouping: the first receiver delays dispatch for up to the max wait time, so
		// groups are not all given to one receiver. When the count reaches the minimum, for
		// example the second receiver with the default of 2, dispatch resumes. A max wait of 0
		// never delays.
		if (m_receivers.size() == 1) { //only one receiver
		    m_messageGroupTable.setDispatchingDelayed(true, m_messageGroupMaxWaitTimeToDispatch);
		}
		else if (m_receivers.size() == m_messageGroupMinReceiversToDispatch && 
			 m_messageGroupTable.isDispatchingDelayed()) {
		    m_messageGroupTable.setDispatchingDelayed(false, 0);
		}
	    }
	}

	return true;
    }

    /**
     * open a remote JMS receiver.
     * @param receiverID
     * @return false if the selector could not be parsed, else true
     */
    public synchronized boolean openRemoteReceiver(long receiverID, String selectorString)
    {
	if (m_selectors == null)
	    m_selectors = new LongHashTable();

	MessageSelector ms = null;

	SelectorElement se = (SelectorElement)m_selectors.get(receiverID);

	// an empty selector matches everything
	if (selectorString.equals(""))
	{
	    if (DEBUG) debug(m_qName+": openRemoteReceiver: Setting has match all selector on SelectorElement for receiverID: " + receiverID);

	    if (se == null)
	    {
		se = new SelectorElement(null, 
					 m_numPriorities,
					 m_queuePriorityToken,
					 m_qName);

		m_selectors.put(receiverID, se);
	    }

	    se.setHasMatchAllSelector();
	}
	else
	{
	    StringReader sr = new StringReader(selectorString);
	    Selector parser = new Selector( sr );
	    
	    try
	    {
		ms = parser.MessageSelector();
	    }
	    catch (ParseException pe)
	    {
		// XXX Should this be a warning instead?
		BrokerComponent.getComponentContext().logMessage(pe, 2);
		return false;
	    }
	    catch (TokenMgrError tme)
	    {
		BrokerComponent.getComponentContext().logMessage(tme, 2);
		return false;
	    }

	    if (se == null)
	    {
		se = new SelectorElement(null, 
					 m_numPriorities,
					 m_queuePriorityToken,
					 m_qName);

		m_selectors.put(receiverID, se);
	    }

	    se.setMessageSelector(ms, selectorString);
	}

	return true;
    }

    /**
     * close a local JMS receiver
     * @param receiverID
     */
    public synchronized void closeLocalJMSReceiver(long receiverID)
    {
	if ((m_receivers != null) &&
	    !m_receivers.isEmpty())
	    m_receivers.removeElement(receiverID);

	if ((m_selectors != null) &&
	    !m_selectors.isEmpty())
	{
	    SelectorElement se = (SelectorElement)m_selectors.remove(receiverID);
	    if (se != null)
	    {
		se.recycle();
		se = null;
	    } 
	}
    }

    public synchronized boolean onDisconnectClient(long receiverID)
    {
	boolean initiateDispatch = false;

	if (m_isMessageGroupEnabled && 
	    m_messageGroupTable.onCloseReceiver(receiverID)) {
	    // Dispatch is restarted only if at least one selector cursor was reset.
	    if (updateMessageGroupSelectors(m_selectors) > 0) {
		initiateDispatch = true;
	    }
	}
	
	return initiateDispatch;
    }
    
    /*
     * When a remote client connects, then msg groups belonging to this client should registered railigh to the
     * queue's message group table.
     */
    public synchronized void redoQueueMessageGroupAssign(long clientId, String groupName) {
	
	if (m_isMessageGroupEnabled) 
	    m_messageGroupTable.redoQueueMessageGroupAssign(clientId, groupName);
    }
    
    /*
     * We assume that only sync message group will be passed in to this function.
     */
    public void redoQueueMessageGroupUnassign(List<String> groupNames) {

	if (m_isMessageGroupEnabled) 
	    m_messageGroupTable.redoQueueMessageGroupUnassign(groupNames);
    } 
    
    /*
     * We assume that only sync message group and the given sync message groups associated with the same client will be passed in to this function.
     */
    public void redoSyncQueueMessageGroups(long clientId, List<String> groupNames) {
	
	if (m_isMessageGroupEnabled) {
	    m_messageGroupTable.redoSyncQueueMessageGroups(clientId, groupNames);
	}
    }

    /*
     * when a new msg is enqueued into the queue, its group is reported to the message group table
     */
    public boolean onNewMgram(IMgram m, IClientContext publisher) {
	
	// Always returns true. Messages without a group id are not reported to the group table.
	boolean ret = true;
	if (m_isMessageGroupEnabled) 	{
	    String group = MessageGroupSelector.getGroupID(m, m_messageGroupIdPropertyName);
	    if (group == null) 
		return ret;

	    m_messageGroupTable.onNewMessage(group);
	}
	return ret;
    }

    public void startMessageGroupDispatch(boolean resetSelectors) {
	
	if (m_parent != null){ 
	    boolean hasSelectors;
	    // The selector count and resets are taken under the lock. initiateDispatching runs after
	    // the lock is released.
	    synchronized(this) {
	    	// Counts both browser and receiver selectors.
	    	hasSelectors = m_selectors.size() > 0;
	    	if (hasSelectors && resetSelectors) 	
		    updateMessageGroupSelectors(m_selectors);
	    }
	    if (hasSelectors) 
		((AgentAdministrativelyCreatedQueue)m_parent).initiateDispatching();
        }
    }

    public synchronized boolean closeRemoteReceiver(long receiverID, String selectorString)
    {
	if (m_selectors == null)
	    return true;
 
	SelectorElement se = (SelectorElement)m_selectors.get(receiverID);
     
	if (se == null)
	    return true;

	if (DEBUG) debug(m_qName+": closeRemoteReceiver: Removing selector: " + ((selectorString.equals("")) ? "NO SELECTOR" : selectorString) + " from se for receiverID: " + receiverID);
	
	// The SelectorElement is dropped only when removing this selector leaves none for the
	// receiver. true means it was removed or never existed.
	if (se.removeMessageSelector(selectorString))
	{
	    m_selectors.remove(receiverID);

	    if (se != null)
	    {
		se.recycle();
		se = null;
	    }

	    if (DEBUG) debug(m_qName+": closeRemoteReceiver: Removed SelectorElement since no selector info is left for receiverID: " + receiverID);
	    return true;
	}

	if (DEBUG) debug(m_qName+": closeRemoteReceiver: Not removing SelectorElement since selectors are left for receiverID: " + receiverID);

	return false;
    }

    public synchronized void closeRemoteReceiver(long receiverID)
    {
	if (DEBUG) debug(m_qName+": closeRemoteReceiver: Entering for receiverID: " + receiverID);
	
	if ((m_selectors != null) &&
	    !m_selectors.isEmpty())
	{
	    SelectorElement se = (SelectorElement)m_selectors.remove(receiverID);
	    if (DEBUG) debug(m_qName+": closeRemoteReceiver: Removed SelectorElement since no selector info is left for receiverID: " + receiverID);
	    if (se != null)
	    {
		se.recycle();
		se = null;
	    }
	}
    }

    /**
     * check to see if given receiver is open
     * @param receiverID
     * @return
     */
    public synchronized boolean isLocalJMSReceiverOpen(long receiverID)
    {
	if ((m_receivers == null) ||
	    m_receivers.isEmpty())
	    return false;
	
	boolean b = m_receivers.contains(receiverID);

	return b;
    }

    /**
     * get local JMS receiver count
     * @return
     */
    public synchronized int getLocalJMSReceiverCount()
    {
	if (m_receivers == null)
	    return 0;
	
	return m_receivers.size();
    }

    // in order to gain efficiency in reusing elements, QElements and
    //  possibly other structures are stored as a reusable pool. We only
    //  recycle or reuse those elements that need the most efficiency and
    //  can't be easily merged into other efficient structures. note that
    //  a reused object is initialized as if it were new
	    
    // recycle an object of known/given type to be used by class
    // cast conversion of all internal objects into Object okay,
    // since we're not on critical path
    
    public synchronized void recycle(Object obj, int typeCode)
    {
	if (cancelRecycler)
	    return;

	if (typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE)
	{
	    SavableQElement elt = (SavableQElement)obj;

	    // saved elements may still be referenced by pending saves,
	    // so they are not recycled
	    if (elt.isSaved() == false)
	    {
		elt.recycle();

		if (m_recycledQElements.size() < m_maxRecycledQElementCount)
		    m_recycledQElements.add(elt);
	    }
	}
    }
    
    public synchronized Object reuse(int typeCode)
    {
	Object obj = null;

	if (typeCode == s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE)
	{
	    // Takes the oldest pooled element. null means the caller must allocate a new one.
	    if (m_recycledQElements.isEmpty() == false)
	    {
		obj = m_recycledQElements.firstElement();

		m_recycledQElements.removeElement(obj);
	    }
	}

	return obj;
    }

    public synchronized void setSaveThresholdInBytes(int saveThreshold)
    {
	// Negative values are taken as their magnitude.
	m_saveThreshold = Math.abs((long)saveThreshold);
    }

    public synchronized void setSaveThresholdInKiloBytes(int svThreshold)
    {
	long saveThreshold = Math.abs((long)svThreshold);
	// Negative values are taken as their magnitude. Example: 1500 KB -> 1,536,000 bytes.
	if (saveThreshold > 9007199254740991L) {
	    m_saveThreshold = Long.MAX_VALUE;
	}
	else {
	    m_saveThreshold = saveThreshold*1024;
	}
    }

    public synchronized long getSaveThresholdInBytes()
    {
	return m_saveThreshold;
    }

    public synchronized int getSaveThresholdInKiloBytes()
    {
	// Truncates. The default 1572864 bytes gives 1536 KB.
	int saveThreshold = (int)(m_saveThreshold/1024);

	return saveThreshold;
    }

    /**
     * enforces size limits on in memory content
     * by starting async saves. older elements in
     * in memory queue are checked, as necessary.
     */
    private boolean enforceSaveThreshold(boolean useDeferredEnqueue)
    {
	boolean sentOneOrMoreToDb = false;

	// Walks the in-memory list backward from the lowest-priority end token, most recently linked
	// first, moving toward higher priorities. It stops as soon as the in-memory size is back at or
	// under the save threshold.
	QElement elem = m_inMemoryListTokens[0].getPrevious();

	while (elem != null &&
	       m_currentInMemorySize > m_saveThreshold)
	{
	    if (elem instanceof QToken)
	    {
		elem = elem.getPrevious();
		continue;
	    }

	    SavableQElement sqe = (SavableQElement)elem;
	    IMgram mg = (IMgram)sqe.getPayload();

	    // elements in the in memory list must have their payload
	    if (mg == null)
	    {
		throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: " + sqe.toString());
	    }
	    else if ((sqe.isSaved()) && (!sqe.isInDB()))
	    {
		// A save is already pending, so the element only needs post-processing once the save
		// completes; no second save is issued.
		sqe.setPostProcess();
	    }
	    else if ((!sqe.isInDB()) &&
		     (!mg.getBrokerHandle().isFromDB()))
	    {
		sqe.setPostProcess();
		
		if (useDeferredEnqueue)
		{
		    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsgDeferEnqueue(m_qName, sqe);
		    sentOneOrMoreToDb = true;
		    // While this flag is set, recycle() returns without pooling, so an element handed to a
		    // deferred save is never reused under it.
		    cancelRecycler = true;
		}
		else
		    ((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, sqe);
		
		sqe.setSaved();
	    }
	    else
	    {
		// already on db, so just drop the payload from memory
		sqe.setSaved();
		sqe.setInDB();
		sqe.setPostProcess();
		sqe.setPayload(null);
	    }

	    sqe.unsetAsyncReq();

            // Read the previous link before delinkInMemory, which nulls both in-memory links of
            // sqe.
            elem = sqe.getPrevInMemory();

	    delinkInMemory(sqe);
	}

	return sentOneOrMoreToDb;
    }

    /**
     * get payload on demand from db
     * @param elem
     * @return
     */
    private IMgram retrieve(SavableQElement elem)
    {
	IMgram payload = (IMgram)elem.getPayload();
	if (payload == null)
	{
	    // if only on db, we need to load it.
	    payload = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, 
										     elem.getTracking());
	    
	    if (payload == null)
	    {
		throw new EAssertFailure("Message to retrieve was not found in db, queue= " + 
                                         m_qName + " SavableQElement: " + elem.toString());
	    }
	}

        return payload;
    }

    /**
     * try a retrieve and if msg can not be retrieved from db, a null is returned 
     *   because another thread has probably gotten the msg.
     * @param elem
     * @return
     */
    private IMgram tryRetrieve(SavableQElement elem)
    {
	IMgram payload = (IMgram)elem.getPayload();
	if (payload == null)
	{
	    // if only on db, we need to load it.
	    payload = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgram(m_qName, 
						                                     elem.getTracking());
	    	    
	    if (payload == null)
	    {
                // assume somebody else has it
                BrokerComponent.getComponentContext().logMessage("AdministrativelyCreatedQueue: " +
                                                            "queue= " + m_qName + ": Message to retrieve was not found in db; " +
                                                            "SavableQElement: " + elem.toString() + " " + 
                                                            Thread.currentThread().getName(), 
                                                            3);

	    }
	}

        return payload;
    }

    /**
     * Restore elements to the queue. Payloads are loaded while the
     * queue stays under the save threshold.
     * @param elements a list of new SavableQElements
     * @return int, number of elements restored
     */
    public synchronized int restore(List elements)
    {
	if (elements == null) 
	    return 0;
	
	Iterator it = elements.iterator();
	SavableQElement elem = null;
        int restoredCount = 0;

	long tracking = 0;
	Object payload = null;

	while (it.hasNext())
	{     
	    elem = (SavableQElement)it.next();

	    payload = elem.getPayload();

	    tracking = elem.getTracking();
	    
	    // A non-positive tracking number marks an empty entry from the message store; it is
	    // discarded.
	    if (tracking <= 0)
	    {
		// this is special condition from msg store
		// where element is empty so nuke it only.
		elem.recycle();
		continue;
	    }

	    // if TTL rules say msg is expired, consume it
	    // (0: not expired, 1: TTL timed out, 28: delivery limit reached)
	    int expiredReason = 0;
	    
	    if (hasMsgExpired(elem)) 
		expiredReason = 1;
	    else if (hasMsgHitDeliveryLimit(elem))
		expiredReason = 28;
	    
	    if (expiredReason != 0)
	    {
		m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg((IMgram)payload, m_qName, 
										tracking,
										expiredReason);
		elem.recycle();
		continue;
	    }
	    
	    // Payloads are loaded only while the queue stays under the save threshold (1.5M by
	    // default). Other elements are restored without payload and loaded on dequeue.
	    if ((getCurrentTotalSize() + elem.getPayloadSize()) < getSaveThresholdInBytes()) {
		IMgram mgram = tryRetrieve(elem);
		if (mgram == null)
		{
		    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
		    if (tracker != null)
		    {
			try
			{
			    tracker.canceled(false);
			}
			catch(InterruptedException ex)
			{
			}
		    }
		    
		    elem.recycle();
		    continue;
		}
		
		mgram.getBrokerHandle().setFromDB(true);
		mgram.getBrokerHandle().setPtpEnqueueTime(0);
		elem.setPayload(mgram);
	    }
	    
	    updateTotalSize(elem.getPayloadSize());
	    
	    incrementEnqueuedCounts(elem.getPriority());
	    
	    AgentQueueMsgTracker tracker = AgentQueueMsgTracker.getTracker(tracking);
	    if (tracker == null)
	    {
		// If another thread registers a tracker for the same tracking number first, that tracker
		// is used.
		try {
		    tracker = new AgentQueueMsgTracker(tracking, m_qName, (byte)elem.getPriority(),
						       elem.getTTE(), elem.getPayloadSize());
		}
		catch(EDuplicateKey edk) {
		    // another tracker was registered meanwhile, use it
		    tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
		}
	    }
	    
	    tracker.setLocalQueueName(m_qName);
	    tracker.saved(); 
	    
	    if (payload != null)
	    {
		IMgram mgram = (IMgram)payload;
		tracker.setReplicateOnly(mgram.isNonPersistentReplicated());
	    }
	    
	    // Restored elements are already in the db, so they are never saved again, and because they
	    // are saved they are never pooled by recycle().
	    elem.setInDB();
	    elem.setSaved();
	    elem.setEnqueueTime(System.currentTimeMillis());

	    link(elem, elem.getPriority());

	    if (elem.getPayload() != null)
		linkInMemory(elem, elem.getPriority());
	    
	    // With this option set, every message restored after a broker restart is flagged as
	    // redelivered.
	    if (Config.PTP_REDELIVERED_ON_BROKER_RESTART)
	    {
		elem.setReenqueueCount((byte)1);
		if (elem.getPayload() != null)
                {
		    ((IMgram)elem.getPayload()).setSuccessor(true);
		    ((IMgram)elem.getPayload()).setReenqueueCount((byte)1);
                }
	    }
	    
	    restoredCount++;

            // at least now we have something, so inform the server
            if (restoredCount == 1)
	    {
                updateMinEnqueueTime();
	    }
	}
	
	notifySizeChange();
	
	return restoredCount;
    }

    /**
     * save all elements that need it, even if
     * under threshold. needed for shutdowns
     */
    public synchronized void forcedSave()
    {
	// Unlike enforceSaveThreshold, elements stay linked in memory and keep their payloads.
	QElement elem = m_inMemoryListTokens[0].getPrevious();

	while (elem != null)
	{
	    if (elem instanceof QToken)
	    {
		elem = elem.getPrevious();
		continue;
	    }

	    SavableQElement sqe = (SavableQElement)elem;
	    IMgram mg = (IMgram)sqe.getPayload();

	    // elements in the in memory list must have their payload;
	    // non persistent messages are skipped
	    if (mg == null)
	    {
		throw new EAssertFailure("InMemory SavableQElement does not have payload in memory: " + sqe.toString());
	    }
	    else if (mg.isJMSPersistent() == false)
	    {
		elem = sqe.getPrevInMemory();
                continue;
	    }
	    else if ((sqe.isSaved()) && (!sqe.isInDB()))
	    {
		sqe.unsetPostProcess();
	    }
	    else if ((!sqe.isInDB()) &&
		     (!mg.getBrokerHandle().isFromDB()))
	    {
		sqe.unsetPostProcess();
		
		((ISavableQueueContext)m_bqc).getQueueMsgSaver().saveMsg(m_qName, sqe);
		
		sqe.setSaved();
	    }
	    else
	    {
		// already on db, so just mark it saved
		sqe.setSaved();
		sqe.setInDB();
		sqe.unsetPostProcess();
	    }

	    elem = sqe.getPrevInMemory();
	}
    }

    private void cancelPendingSave(SavableQElement elem)
    {
	elem.unsetPostProcess();
	
	// A save is still in flight. If it cannot be cancelled, the flag on the message makes a later
	// reenqueue() treat the element as already saved.
	if (elem.isSaved() && (elem.isInDB() == false))
	{
            boolean cancelled = ((ISavableQueueContext)m_bqc).getQueueMsgSaver().cancelSave(elem.getTracking());
            if (cancelled)
            {
                elem.unsetSaved();
            }
            else
            {
                IMgram payload = (IMgram)elem.getPayload();
                if (payload != null)
                    payload.getBrokerHandle().setDBSaveRequested(true);
            }
	}
    }

    /**
     * Request async retrievals for the elements at the head of
     * the queue whose payloads are not loaded, as long as their
     * total size stays within the save threshold.
     */
    private void asyncRetrievalCheck()
    {
	if (m_totalEnqueuedCount == 0)
	    return;

	// The token before the highest non-empty priority; its next element is the queue head.
	QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority+1].getNext();

	// nothing to do if the head is already in memory
	if (elem.getPayload() != null)
	    return;

	if (((SavableQElement)elem).isAsyncReq() == false)
	{
	    if (((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgramAsync(m_qName, elem.getTracking()) == false)
		return;

	    ((SavableQElement)elem).setAsyncReq();
	}

	long totSz = elem.getPayloadSize();

	for (;;)
	{
	    elem = elem.getNext();

	    if (elem == null)
		return;

	    if (elem instanceof QToken)
		continue;

	    // Stops once the cumulative size would pass the save threshold. Example: threshold 1.5M,
	    // head 1M, next 600K, so no request is made for the second element.
	    if ((totSz + elem.getPayloadSize()) > m_saveThreshold)
		return;

	    if (elem.getPayload() == null)	
	    {
		// stop when an async retrieval can not be requested
		if (((SavableQElement)elem).isAsyncReq() == false)
		{
		    if (((ISavableQueueContext)m_bqc).getQueueMsgSaver().retrieveMgramAsync(m_qName, elem.getTracking()))
			((SavableQElement)elem).setAsyncReq();
		    else
			return;
		}
	    }

	    totSz += elem.getPayloadSize();
	}
    }

    private void linkInMemory(SavableQElement newLast, int prio)
    {
	// Appends at the tail of priority prio's segment, just before token[prio], and adds the
	// payload size to the in-memory total.
	QToken token = m_inMemoryListTokens[prio];

	QElement oldLast = token.m_prev;
	
	if (oldLast instanceof QToken)
            oldLast.m_next = newLast;
	else
	    ((SavableQElement)oldLast).setNextInMemory(newLast);

	newLast.setPrevInMemory(oldLast);

	newLast.setNextInMemory(token);

	token.m_prev = newLast;

	m_currentInMemorySize += newLast.getPayloadSize();
    }

    private void relinkInMemory(SavableQElement newFirst, int prio)
    {
	// Inserts at the head of priority prio's segment, just after token[prio+1], so a re-enqueued
	// element is the first of its priority to be saved or dropped last.
	QToken token = m_inMemoryListTokens[prio+1];

	QElement oldFirst = token.m_next;
	
	if (oldFirst instanceof QToken)
            oldFirst.m_prev = newFirst;
	else
	    ((SavableQElement)oldFirst).setPrevInMemory(newFirst);

	newFirst.setNextInMemory(oldFirst);

	newFirst.setPrevInMemory(token);

	token.m_next = newFirst;

	m_currentInMemorySize += newFirst.getPayloadSize();
    }

    private void delinkInMemory(SavableQElement sqe)
    {
	QElement prev = sqe.getPrevInMemory();
	QElement next = sqe.getNextInMemory();

	// An element that is not linked is left alone, so its size is never subtracted twice.
	if ((prev == null) ||
	    (next == null))
	    return;

	if (prev instanceof QToken)
	    prev.setNext(next);
	else
	    ((SavableQElement)prev).setNextInMemory(next);

	if (next instanceof QToken)
	    next.setPrevious(prev);
	else
	    ((SavableQElement)next).setPrevInMemory(prev);

	sqe.setPrevInMemory(null);
	sqe.setNextInMemory(null);

	m_currentInMemorySize -= sqe.getPayloadSize();
    }

    public synchronized Object select(SelectorElement se)
    {
	if (se.getAtEnd())
	{
	    if (DEBUG) debug("select(): selector has reached the end of the queue");
	    return null;
	}

	MessageSelector ms = se.getMessageSelector();

	boolean okToSkipMatch = se.hasMatchAllSelector();

	boolean match = false;
	QElement elem = null;
	IMgram m = null;

	int prio = se.getSearchPriority();

	while (!match &&
	       prio >= 0)
	{
	    elem = se.getCursorElement(prio);

	    // Reaching a token means this priority is exhausted for this selector; the search drops to
	    // the next lower priority.
	    if (elem instanceof QToken)
	    {
		prio--;
		se.setSearchPriority(prio);
		continue;
	    }

	    // 0: not expired, 1: TTL timed out, 28: delivery limit reached
	    int expiredReason = 0;

	    if (hasMsgExpired(elem)) 
		expiredReason = 1;
	    else if (hasMsgHitDeliveryLimit(elem))
		expiredReason = 28;

	    if (expiredReason != 0)
	    {
		dequeueExpiredMsg((SavableQElement)elem, expiredReason);
		
		prio = se.getSearchPriority();
		continue;
	    }

	    m = retrieve((SavableQElement)elem);
	    
	    // If okToSKipMatch is true, then no need to go through the selectors contained by the SE. 
	    // The SelectorElement has a MATCH ALL selector.
	    if (okToSkipMatch) 
	    {
		match = true;
		if (DEBUG) debug(m_qName+": No need to check against any MessageSelectors contained by the SelectorElement as okToSkipMatch: " + okToSkipMatch + " m = " + m);
	    }
	    else
	    {
		try 
		{ 
		    if (se.hasMultipleSelectors())
		    {
			Enumeration msgSelectorEnum = se.getMessageSelectorList();
			ms = null;
			while (msgSelectorEnum.hasMoreElements())
			{
			    ms = (MessageSelector)msgSelectorEnum.nextElement();
			    match = ms.match(m);
			    if (match)
				break;
			}
		    }
		    else
		    {
			match = ms.match(m); 
		    }
		}
		catch(EvalException ee) 
		{
		    if (ee instanceof EvalNumberException)
		    {
			BrokerComponent.getComponentContext().logMessage("Selector EvalNumberException: " + ee.getMessage(),
									2);
			ms.dump("");
		    }
		}
	    }
	    
	    if (!match)
	    {
		se.incrementCursor(prio);
		prio = se.getSearchPriority();
	    }
	}

	if (match)
	{
	    cancelPendingSave((SavableQElement)elem);
	    
	    // A payload loaded from the db is attached here. A payload already in memory leaves the
	    // in-memory list, since the element is about to leave the queue.
	    if (elem.getPayload() == null)
		elem.setPayload(m);
	    else
		delinkInMemory((SavableQElement)elem);
	    
	    return elem;
	}

	return null;
    }

    /**
     * updates cursor for selector by checking cursor struct
     * against this element and setting any changes
     * @param elem
     * @param prio
     */
    private synchronized void updateSelectorsOnEnqueue(QElement elem, int prio)
    {
	if ((m_selectors == null) ||
	    m_selectors.isEmpty())
	    return;

	Enumeration enumeration = m_selectors.elements();
	SelectorElement se = null;
        
	while (enumeration.hasMoreElements())
	{
	    se = (SelectorElement)enumeration.nextElement();
	    se.updateCursorOnEnqueue(elem);
	}

	return;
    }

    private synchronized void updateSelectorsOnReenqueue(QElement elem, int prio)
    {
	if ((m_selectors == null) ||
	    m_selectors.isEmpty())
	    return;

	Enumeration enumeration = m_selectors.elements();
	SelectorElement se = null;
        
	while (enumeration.hasMoreElements())
	{
	    se = (SelectorElement)enumeration.nextElement();
	    se.updateCursorOnReenqueue(elem);
	}

	return;
    }


    /**
     * updates cursor for selector by checking cursor struct
     * against this element and setting any changes
     * @param elem
     */
    private synchronized void updateSelectorsOnDequeue(QElement elem)
    {
	if (elem == null)
	    return;

	if ((m_selectors == null) ||
	    m_selectors.isEmpty())
	    return;

	Enumeration enumeration = m_selectors.elements();
	SelectorElement se = null;
        
	while (enumeration.hasMoreElements())
	{
	    se = (SelectorElement)enumeration.nextElement();
	    se.updateCursorOnDequeue(elem);
	}

	return;
    }

    private synchronized int updateMessageGroupSelectors(LongHashTable selectors) {
	int count = 0;

	if (selectors == null || selectors.isEmpty()) 
	    return count;
	

	count = selectors.size();

	if (DEBUG) 
	    debug("Updating message group selector(s), count = " + count);

	Enumeration enumeration = selectors.elements();
	SelectorElement se = null;
        
	while (enumeration.hasMoreElements())
	{
	    se = (SelectorElement)enumeration.nextElement();
	    // Resetting a cursor makes the selector search from the head again, so messages it passed
	    // over while groups were assigned elsewhere are considered again.
	    se.resetCursor();
	}
	
	return count;
    }

    synchronized void updateMessageGroupConsumerSelector(long receiverID) {
	
	if (DEBUG) 
	    debug("Updating message group selector for receiver " + receiverID);

	if ((m_selectors == null) || m_selectors.isEmpty()) 
	    return;

	SelectorElement se = (SelectorElement)m_selectors.get(receiverID);

	if (se != null) 
	    se.resetCursor();
    }

    private void notifySizeChange()
    {
	ISizeChangeListener l = m_sizeChangeListener;
	if (l != null) 
	    l.onSizeChange(); 
    }
 
    private Object onDequeue(SavableQElement elem) {	
    
	IMgram payload = null;

	if( elem != null ) {
	    
	    updateSelectorsOnDequeue(elem);	
	    updateBrowsersOnDequeue(elem); 
	    
	    byte reenqueues = elem.getReenqueueCount();
	    payload = (IMgram) elem.getPayload(); 
	    // A re-enqueued message is flagged as a redelivery with its re-enqueue count.
	    if(reenqueues > 0) {
		payload.setSuccessor(true);
		payload.setReenqueueCount(reenqueues);
	    }   
	    
	    // Hand the enqueue time back to the message; reenqueue() reads it so a rolled-back message
	    // keeps its original enqueue time.
	    payload.getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());
	    recycle(elem, s_SAVABLE_QUEUE_ELEMENT_TYPE_CODE);
	}
	
	// start loading the next payloads from db if needed
	asyncRetrievalCheck();  

	notifySpaceAvailable();	// XXX ??? Is this way too conservative for big msgs?
	
	notifySizeChange();
	
	notifyAll();
	
	return payload;
    }

    public void writeSyncGroupAssignments() throws ECannotFlushEvents {

	if (m_isMessageGroupEnabled) 
	    m_messageGroupTable.writeSyncGroupAssignments();
    }

    // nested classes
    class BrowseResultsContainer
    {
        public QElement m_elem;
        public Object m_payload;

        public BrowseResultsContainer()
        {
            m_elem = null;
            m_payload = null;
        }

        public void reset()
        {
            m_elem = null;
            m_payload = null;
        }

        public void set(QElement elem, Object obj)
        {
            m_elem = elem;
            m_payload = obj;
        }

        public QElement getElement()
        {
            return m_elem;
        }

        public Object getPayload()
        {
            return m_payload;
        }
    }

}
