package progress.message.broker;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.parser.EvalException;
import progress.message.broker.parser.MessageSelector;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.Selector;
import progress.message.broker.parser.TokenMgrError;
import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.util.server.LongVector;

/**
 * Structure for implementing a TemporaryQueue (IQueue) -- an ephemeral queue.
 * It is very similar to the queue class for message server, a PriorityQueue
 * object. This class utilizes QElements and QTokens for forming a priority
 * based linked list data structure to support message queue ordering
 * semantics in the Sonic Broker.
 *
 */
public class TemporaryQueue extends BaseQueue implements IBrowsable,
        IExpirable, IReceivable, IRecycler, ISelectable {
	/**
     * Client IDs of local JMS QueueReceivers registered on this queue.
     */
    LongVector m_receivers;

    /**
     * Maps client IDs to {@link BrowserElement} objects that represent clients
     * having opened browsers for this queue.
     */
    LongHashTable m_browsers;

    /**
     * Client IDs of local JMS and SRMP clients that are registered for
     * notification of messages. These message consumers are also registered with
     * a selection criteria specified in the consume message. Maps the client ID
     * of the message consumer satisfying the recipient criteria to a {@link
     * SelectorElement} object that represents that consumer.
     */
    LongHashTable m_selectors;

    /**
     * Collection of 'reusable' QElement wrapper objects.
     */
    Vector m_recycledQElements;

    /**
     * Max limit on number of recycled QElement wrapper objects.
     */
    long m_maxRecycledQElementCount = 50L;

    /**
     * Temporary queues underneath a single parent share a notion of their
     * current total size. This listener notifies the registered component
     * when this size changes, so that delta can be used in broker flow
     * control.
     */
    ISizeChangeListener m_sizeChangeListener;

    /**
     * QElement type code for temporary queue.
     */
    static final int s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE = 1;

    /**
     * Constructor for a Queue instance.
     *
     * @param qName Name of the queue.
     * @param numPriorities Number of priority levels for the queue.
     * @param maxQueueSize Size limit on the queue.
     * @param qc Context in which this queue has been created.
     * @param env Hashtable containing broker related properties
     */
    public TemporaryQueue(String qName, int numPriorities, int maxQueueSize,
            IQueueContext qc, Hashtable env) {
        super(qName, numPriorities, maxQueueSize, qc);
        // The pool starts empty and fills only as elements are recycled; reuse() returns null
        // until then, so enqueue falls back to allocating.
        m_recycledQElements = new Vector();
    }

    /**
     * Registers the one and only listener to be notified of size changes
     * involving this queue.
     *
     * @param l listener to notify
     */
    void setSizeChangeListener(ISizeChangeListener l) {
        // A single slot: a later call replaces the earlier listener rather than adding to it.
        m_sizeChangeListener = l;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void enqueue(IMgram m) {

        // A null message enqueues nothing but still wakes waiters, so a thread blocked in
        // dequeueWait can recheck its condition.
        if (m == null) {
            notifyAll();
            return;
        }
        // get the message's id, guaranteed tracking and delivery info
        long tracking = m.getGuarenteedTrackingNum();
        int prio = m.getPriority();
        long len = m.getEnqueuedSize();
        long tte = m.getTTE();

        // reuse or create the QElement
        TemporaryQElement elem = (TemporaryQElement) reuse(s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
        if (elem != null)
            elem.repopulate(m, tracking, prio, len, tte);
        else
            elem = new TemporaryQElement(m, tracking, prio, len, tte);

        // set the times (need elem and m, thats why here, and why not
        // super)
        m.getBrokerHandle().setPtpEnqueueTime(0);
        // The PTP enqueue time on the handle is cleared first so a stale value is not carried
        // over; reenqueue relies on a nonzero value meaning an earlier enqueue time to keep.
        elem.setEnqueueTime(System.currentTimeMillis());

        // mark that this local queue is a source for this msg
        m.getBrokerHandle().setLocalQueueName(m_qName);

        // call superclass
        super.enqueue(elem, prio, len);

        // call each active selector's updateOnEnqueue method
        updateSelectorsOnEnqueue(elem, prio);

        // flow control
        notifySizeChange();

        // this queue has its own lock!
        this.notifyAll();

    }

    /**
     * {@inheritDoc}
     */
    public synchronized void reenqueue(IMgram m, boolean preserveRedelivery) {

        // As in enqueue, a null message only wakes waiting threads.
        if (m == null) {
            notifyAll();
            return;
        }

        // get m id, guaranteed tracking and delivery info
        long tracking = m.getGuarenteedTrackingNum();
        int prio = m.getPriority();
        long len = m.getEnqueuedSize();
        long tte = m.getTTE();

        // reuse or create QElement
        TemporaryQElement elem = (TemporaryQElement) reuse(s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
        if (elem != null)
            elem.repopulate(m, tracking, prio, len, tte);
        else
            elem = new TemporaryQElement(m, tracking, prio, len, tte);

        // set the times
        // - check Ptp
        long tm = m.getBrokerHandle().getPtpEnqueueTime();
        // A positive PTP time means the message was dequeued earlier and onDequeue copied its
        // original enqueue time onto the handle; keeping it preserves the message's age across a
        // reenqueue. It is reset to 0 so it is used only once.
        if (tm > 0) {
            elem.setEnqueueTime(tm);
            m.getBrokerHandle().setPtpEnqueueTime(0);
        }
        // - no Ptp, use now
        else
            elem.setEnqueueTime(System.currentTimeMillis());

        // call superclass
        super.reenqueue(elem, prio, len, preserveRedelivery);

        // call each active selector's updateOnReenqueue method
        updateSelectorsOnReenqueue(elem, prio);

        // flow control
        notifySizeChange();

        // this queue has its own lock!
        this.notifyAll();

    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object dequeue(int prio) {

        // Expired messages found at the head are removed and skipped here, so a caller never
        // receives an expired message from this path.
        QElement elem = null;

        // dequeue from superclass
        while (true) {

            // The superclass may return null when the priority level is empty; the loop then exits
            // and onDequeue handles the null.
            elem = (QElement) super.dequeue(prio);

            //
            // we found a msg, and it's expired
            //
            if (elem != null && hasMsgExpired(elem)) {

                // null out any affected browsers and selectors
                updateSelectorsOnDequeue(elem);
                // Browsers and selectors are moved off the element before it is recycled, because
                // recycling clears it and the pool may hand it out again.
                updateBrowsersOnDequeue(elem);

                // add expired msg to cleanup thread
                m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg(
                        (IMgram) elem.getPayload());

                // recycle Q element
                recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);

                // Retry the same priority; the next element there may also be expired.
                continue;
            }

            //
            // msg is found and is not expired
            // - or it is null
            //
            else
                break;

        }

        // continue at this level
        // - updates browsers and selectors as needed
        // - flow control (space, size)
        // - notify_all
        return onDequeue(elem);

    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object dequeue() {

        // continue below if messages are enqueued
        if (m_totalEnqueuedCount == 0) {

            // The empty check must come first: m_highestNonEmptyPriority is -1 when the queue is
            // empty and must not be passed on as a priority.
            notifyAll();
            return null;
        }

        // dequeue from highest priority that has a msg
        return dequeue(m_highestNonEmptyPriority);

    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object dequeueByTrackingNum(long tracking) {

        // dequeue specific tracking from superclass
        TemporaryQElement elem = (TemporaryQElement) super
                .dequeue(tracking);

        // null tracking
        if (elem == null) {
            // An unknown tracking number returns null but still wakes waiters, matching the other
            // dequeue paths.
            notifyAll();
            return null;
        }

        // continue at this level
        // - updates browsers and selectors as needed
        // - flow control (space, size)
        // - notify all
        return onDequeue(elem);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object dequeue(long receiverID) {

        QElement elem = null;

        // continue below if messages are enqueued
        if (m_totalEnqueuedCount == 0) {

            // Returning null on empty keeps select() from walking an empty list.
            notifyAll();
            return null;
        }

        // brute force for non-selected recipients
        if (m_selectors == null)
            return dequeue();

        // obtain the recipient's selector element
        SelectorElement se = (SelectorElement) m_selectors.get(receiverID);

        // is this receiver a selector
        // - there is at least one selector set in the queue
        // - but not in the queue for this particular receiver
        if (se == null)
            return dequeue();

        // for selected receivers
        // - dequeue from the receiver's path
        // - for == null, at end or no match
        elem = (QElement) select(se);

        // dequeue non-null elem
        if (elem != null) {

            // dequeue it directly
            // - no matter what priority it comes from
            super.dequeue(elem);

        }

        // continue at this level
        // - updates browsers and selectors as needed
        // - flow control (space, size)
        // - notify_all
        return onDequeue(elem);

    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object dequeueWait() throws InterruptedException {

        Object obj = null;
        while (obj == null) {
            // wait until a message is enqueued
            while (m_totalEnqueuedCount == 0)
                wait();

            // The count is nonzero here and the lock is held, so the nested dequeue sees the same
            // state that ended the wait.
            obj = dequeue();
        }
        return obj;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object dequeueWait(long receiverID)
            throws InterruptedException {

        // A selector receiver can get null even when the queue has messages (no match or expired
        // ones only), so the loop repeats until a message is obtained.
        Object obj = null;

        // obtain the recipient's selector element
        SelectorElement se = null;

        // The selector element is looked up once; if the receiver is closed while this thread
        // waits, se still refers to the element removed from the map.
        if (m_selectors != null)
            se = (SelectorElement) m_selectors.get(receiverID);

        while (obj == null) {

            // specific wait, after depleting the queue
            if (m_selectors != null && se != null) {

                // A selector receiver waits on its own cursor being at the end rather than on the
                // total count, since messages that do not match would otherwise wake it into a
                // busy loop.
                while (se.getAtEnd())
                    wait();
            }

            // brute force for non-selected recipients
            else {

                // wait until a message is enqueued
                while (m_totalEnqueuedCount == 0)
                    wait();
            }

            // dequeue for
            // - specific selector path
            // - random non-selector
            obj = dequeue(receiverID);

        }

        // The result is never null: the loop exits only on a message, otherwise only by
        // InterruptedException.
        return obj;

    }

    /**
     * {@inheritDoc}
     */
    public synchronized void clear() throws InterruptedException {

        // return if the queue is empty
        if (m_totalEnqueuedCount == 0)
            return;

        // Messages are unlinked one at a time so each pending tracker is cancelled; the counts are
        // still reset afterwards for certainty.
        AgentQueueMsgTracker tracker = null;

        // get the first message, after highest token,
        QElement elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1].m_next;

        // get the highest priority
        int prio = m_highestNonEmptyPriority;

        // The list runs from the highest priority token down, with a QToken between levels; prio
        // is lowered at each token so the counts are decremented for the right level.
        QElement prev = null;
        QElement next = null;

        // lastOne is computed before the count is decremented, so it is true only for the final
        // message removed.
        boolean lastOne = false;

        // walk the list, unlinking and recycling every msg element
        while (elem != null) {

            // if its a token, decrement highest priority
            if (elem instanceof QToken) {

                prio--;
                elem = elem.getNext();
                continue;
            }

            // For example, with 3 messages left lastOne is false for the first two and true for
            // the third.
            lastOne = (m_totalEnqueuedCount == 1);

            // cancel any tracker for this msg
            tracker = AgentQueueMsgTracker.getTracker(elem.getTracking());
            if (tracker != null)
                tracker.canceled(lastOne);

            // - dequeue the current msg from the priority level(s)
            // - decrement msg count for the priority
            //
            prev = elem.getPrevious();
            // A message element always sits between tokens or other elements, so prev and next are
            // taken as non-null here.
            next = elem.getNext();

            // unlink elem from the two-way linked list
            prev.setNext(next);
            // Links are read before recycle(), which clears the element.
            next.setPrevious(prev);

            // recycle elem
            recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);

            // replace the msg with the next in sequence
            elem = next;

            // Per-level and total counts move together so they stay consistent during the walk.
            m_elementsEnqueuedCount[prio]--;
            m_totalEnqueuedCount--;

        }

        // reset msg count
        m_totalEnqueuedCount = 0;

        // reset number of enqueued bytes
		setCurrentEnqueuedSize(0L);

        // Reset every level, including any the walk did not reach.
        for (int i = 0; i < m_numPriorities; i++)
            m_elementsEnqueuedCount[i] = 0;

        // reset to invalid priority
        m_highestNonEmptyPriority = -1;

        // reset the cursors of all selectors
        if (m_selectors != null) {
            // Selectors and browsers pointed at elements that are now recycled, so their cursors
            // must be reset before anyone uses them again.
            Enumeration enumeration = m_selectors.elements();
            SelectorElement se = null;
            while (enumeration.hasMoreElements()) {
                se = (SelectorElement) enumeration.nextElement();
                if (se != null)
                    se.resetCursor();
            }
        }

        // browsers must also be reset on clear
        if (m_browsers != null) {
            Enumeration enumeration = m_browsers.elements();
            BrowserElement be = null;
            while (enumeration.hasMoreElements()) {
                be = (BrowserElement) enumeration.nextElement();
                if (be != null)
                    be.resetOnClear();
            }
        }

        // flow control
        notifySpaceAvailable();
        // Space is reported before the size change, as in onDequeue.
        notifySizeChange();

        // locks
        this.notifyAll();

    }

    /**
     * {@inheritDoc}
     */
    public synchronized void unreserve(int size) {

        // Releasing reserved space may bring the available space up to the notify threshold, so
        // flow control is told here.
        super.unreserve(size);
        notifySpaceAvailable();
    }

    /**
     * {@inheritDoc}
     */
    synchronized void notifySpaceAvailable() {

        // Flow control is notified only when at least the notify size is free, so it is not called
        // for every byte freed.
        long available = getCurrentAvailableSize();

        // use default if notify size is greater then maximum space limit
        long min_notifysize = Config.FLOW_CONTROL_NOTIFY_SIZE <= m_maxQueueSize ? (long) Config.FLOW_CONTROL_NOTIFY_SIZE
                : Config.FLOW_CONTROL_DEFAULT_NOTIFY_SIZE;

        // If the configured notify size is larger than the queue can hold it could never be
        // reached, so the default size is used instead.
        if (available > 0 && available >= min_notifysize)
            m_bqc.getFlowControlManager().onSpaceAvailable(getQueueAddress(),
                    available);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void openBrowser(long clientID, String selectorString)
            throws ParseException, TokenMgrError {

        // Maps are created lazily; null and empty both mean there are no browsers.
        if (m_browsers == null)
            m_browsers = new LongHashTable();

        MessageSelector ms = null;

        // A browser with a selector is also registered in m_selectors under the same client ID, so
        // dequeue(long) with that ID then follows the selector path and closeBrowser removes both.
        if (selectorString != null && !selectorString.equals("")) {

            StringReader sr = new StringReader(selectorString);

            // parse selectorString
            // - throw ParseException or TokenMgrError, is currently allowed to be
            // propagated
            Selector parser = new Selector(sr);
            ms = parser.MessageSelector();

            if (m_selectors == null)
                m_selectors = new LongHashTable();

            SelectorElement se = new SelectorElement(ms, m_numPriorities,
                    m_queuePriorityToken, m_qName);

            m_selectors.put(clientID, se);
        }

        // The browser starts at the lowest priority index with no current element; browse
        // positions it at the first message on first use.
        BrowserElement be = new BrowserElement(m_numPriorities - 1, ms);

        m_browsers.put(clientID, be);

    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean closeBrowser(long clientID) {

        // return false if there are no browsers
        if (m_browsers == null || m_browsers.isEmpty())
            return false;

        // The selector with the same ID is removed even when no browser was found, and the return
        // value reports only the browser.
        boolean fnd = false;

        // remove the given browser if it exists
        BrowserElement be = null;
        if (m_browsers.containsKey(clientID)) {
            be = (BrowserElement) m_browsers.remove(clientID);
            fnd = true;
            be.recycle();
        }

        // remove the associated selector
        if (m_selectors != null && !m_selectors.isEmpty()) {

            SelectorElement se = (SelectorElement) m_selectors.remove(clientID);
            if (se != null) {

                se.recycle();
                se = null;
            }
        }

        // all done
        return fnd;

    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isBrowserOpen(long clientID) {

        // return false if there are no browsers
        if (m_browsers == null || m_browsers.isEmpty())
            return false;

        // Only the browser map is checked, not m_selectors.
        boolean b = m_browsers.containsKey(clientID);

        // search for the existence of the given browser
        return (b);

    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object browse(long clientID) {

        // if the queue is empty, return null
        if (m_totalEnqueuedCount == 0)
            return null;
        // An empty queue returns null without creating or removing a browser element.
        QElement elem = null;

        // get this client's browser element
        BrowserElement be = (BrowserElement) m_browsers.get(clientID);

        // if no browser elem then create new browser element
        if (be == null) {
            MessageSelector ms = null;

            if (m_selectors != null && !m_selectors.isEmpty()) {

                SelectorElement se = (SelectorElement) m_selectors.get(clientID);
                if (se != null)
                    ms = se.getMessageSelector();
            }

            // A browser created here starts at the current highest priority and takes any selector
            // already registered for the same client.
            be = new BrowserElement(m_highestNonEmptyPriority, ms);

            m_browsers.put(clientID, be);
        }

        // browse appropriately based on whether a message selector is involved
        if (be.getMessageSelector() != null)
            elem = browseWithSelector(be);
        else
            elem = browseWithoutSelector(be);

        // if the given element is null it indicates the browser is at the end
        if (elem == null) {
            // remove the browser element from the hashtable
            be = (BrowserElement) m_browsers.remove(clientID);
            // Reaching the end removes the browser entry, so a later browse call by the same
            // client starts again from the head.
            if (be != null)
                be.recycle();
            return null;
        }

        // get the payload from the queue element
        IMgram pyld = (IMgram) elem.getPayload();

        // obtain a clone
        Object result = pyld;
        // The browser gets a protected clone so it does not share the queued message; if cloning
        // is not supported the queued message itself is returned.
        try {
            result = pyld.protectedClone();
        } catch (CloneNotSupportedException e) {
        }

        // return the clone
        return result;
    }

    /**
     * Browses a queue using a selector.
     *
     * @param be Browser element for this particular browser.
     * @return Returns the element browsed. Returns null if there are no more
     * messages to browse.
     */
    private synchronized TemporaryQElement browseWithSelector(BrowserElement be) {

        // look for the elem
        QElement elem = be.getElement();

        // check for new browser -- with still messages to check
        if (elem == null) {
            // if the last browsed element went to the end of the list ...
            if (be.getAtEnd())
                return null;

            // get the first token
            elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1];

            // first element
            elem = elem.getNext();
        }

        // skip the element already browsed
        if (be.getBrowsed())
            elem = elem.getNext();

        // next element
        // no guarantees of no token, or no elem == null follows ...
        boolean match = false;
        // A selector that fails to evaluate on a message counts as a non-match rather than ending
        // the browse.
        MessageSelector ms = null;
        IMgram m = null;

        // go until a match and not a token
        while (!match) {

            // skip tokens
            // - priorities are not important in browsing
            while (elem != null && elem instanceof QToken)
                elem = elem.getNext();

            // found the end
            if (elem == null) {

                // setAtEnd leaves the element unchanged, so the next call returns null through the
                // atEnd check instead of walking the list again.
                be.setAtEnd();
                break;
            }

            // found elem
            ms = be.getMessageSelector();
            m = (IMgram) elem.getPayload();
            try {
                match = ms.match(m);
            } catch (EvalException ee) {
                // not a match
            }
            // end matching on match
            if (match)
                break;

            // otherwise look at next!
            elem = elem.getNext();

        } // end go until found

        // update browser element
        // - there may not be an element
        if (elem != null)
            be.update(elem, elem.getPriority(), true);

        return (TemporaryQElement) elem;

    }

    /**
     * Browses a queue that has no selector.
     *
     * @param be Browser element for this particular browser.
     * @return Returns the element browsed. Returns null if there are no more
     * messages to browse.
     */
    private synchronized TemporaryQElement browseWithoutSelector(BrowserElement be) {

        // look for the elem
        QElement elem = be.getElement();

        // check for new browser -- with still messages to check
        if (elem == null) {
            // if the last browsed element went to the end of the list ...
            if (be.getAtEnd())
                return null;

            // get the first token
            elem = m_queuePriorityToken[m_highestNonEmptyPriority + 1];

            // The first element after the top token is taken as a message; the caller has already
            // confirmed the queue is not empty.
            elem = elem.getNext();

            // update browser element
            be.update(elem, elem.getPriority(), true);

            return (TemporaryQElement) elem;
        }

        // skip the element already browsed
        if (be.getBrowsed())
            elem = elem.getNext();

        // skip tokens
        // - priorities are not important in browsing
        while (elem != null && elem instanceof QToken)
            elem = elem.getNext();

        // found the end
        if (elem == null) {
            // Once at the end the browser stays there; updateBrowsersOnDequeue only clears this
            // state when the queue becomes fully empty.
            be.setAtEnd();
            return null;
        }

        // update browser element
        be.update(elem, elem.getPriority(), true);

        return (TemporaryQElement) elem;

    }

    /**
     * Updates the status of each browser element currently on this queue for
     * {@link #dequeue}
     * <P/>
     * . If the element just dequeued is the element of any browser record,
     * then that record is moved to a substitute element (by calling
     * {@link BrowserElement#update}) or set to the end of the queue.
     *
     * @param elem Element that was just dequeued.
     */
    private synchronized void updateBrowsersOnDequeue(QElement elem) {

        // Must run while elem is still linked, since its neighbours give the substitute position.
        if (elem == null)
            return;

        // return if there's no browsers
        if ((m_browsers == null) || (m_browsers.isEmpty()))
            return;
        // Moving forward picks the next unbrowsed message. A backward substitute is marked as
        // browsed, so the next browse steps past it instead of returning it again.
        int prio = elem.getPriority();
        QElement substitute = elem.getNext();

        // iterate forward for a replacement element
        boolean browsed = false;
        while (substitute != null && substitute instanceof QToken)
            substitute = substitute.getNext();

        // iterate backwards for a replacement element
        if (substitute == null) {

            // Walking back, the first non-token element is an earlier message the browser has
            // already returned.
            for (substitute = elem.getPrevious(); substitute != null; substitute = substitute
                    .getPrevious()) {
                if (!(substitute instanceof QToken)) {
                    browsed = true;
                    break;
                } // if replacement is used
            } // find back replacement

        } // no forward replacement

        // find browsers containing dequeued msg and substitute new one
        // - if no replacement could be found set BrowserElement to
        // - end of the queue
        //
        // update every browser, not just the one that called ...

        Enumeration enumeration = m_browsers.elements();
        BrowserElement be = null;
        while (enumeration.hasMoreElements()) {
            be = (BrowserElement) enumeration.nextElement();

            // browser is positioned on the dequeued element
            if ((be.getCurrentPriority() == prio) && (be.getElement() == elem)) {

                // normal
                // - not end-of-queue
                if (substitute != null) {
                    be.update(substitute, substitute.getPriority(), browsed);

                } // not end-of-queue
                // end-of-queue
                else {

                    // With the queue empty the browser goes back to a fresh start so it can see
                    // new messages; otherwise it is left at the end.
                    if (m_totalEnqueuedCount == 0 && !(be.getAtEnd()))
                        be.update((QElement) null, m_numPriorities - 1, false);

                    else
                        be.setAtEnd();

                } // end of queue
            }
        } // for every obj
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasMsgExpired(QElement elem) {

        // A TTE of 0 means no expiry; otherwise TTE is an absolute time in milliseconds compared
        // with the clock.
        TemporaryQElement telem = (TemporaryQElement) elem;

        long tte = telem.getTTE();

        // return false if tte is set to be disabled (0)
        if (tte == 0)
            return false;

        // Expiry is inclusive: a message whose TTE equals the current time counts as expired.
        if (System.currentTimeMillis() >= telem.getTTE())
            return true;

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void checkForExpiredMsgs() {

        // return if queue is empty
        if (m_totalEnqueuedCount == 0) {
            // Return early: with an empty queue m_highestNonEmptyPriority is -1.
            notifyAll();
            return;
        }

        // first element after the highest non-empty priority token
        QElement next = m_queuePriorityToken[m_highestNonEmptyPriority + 1]
                .getNext();
        QElement elem = null;

        // iterate list
        // get the next element and dequeue if its expired
        while (next != null) {

            // bypass the tokens
            if (next instanceof QToken) {
                next = next.getNext();
                continue;
            }

            // dequeue all expired msgs
            elem = (TemporaryQElement) next;
            // The next link is read before dequeueExpiredMsg recycles elem, which clears its
            // links.
            next = elem.getNext();
            // check if msg has expired
            if (hasMsgExpired(elem))
                dequeueExpiredMsg((TemporaryQElement) elem);

        }

        // notify flow control
        notifySpaceAvailable();
        // Flow control is notified once after the whole sweep rather than once per expired
        // message.
        notifySizeChange();

        // notify all
        this.notifyAll();
    }

    /**
     * Removes an expired element from the queue and hands its msg to the
     * cleanup thread.
     */
    private void dequeueExpiredMsg(TemporaryQElement elem) {

        // dequeue msg from the superclass, no matter what qpriority it comes
        // from
        super.dequeue(elem);

        // update any affected browsers and selectors
        updateSelectorsOnDequeue(elem);
        // Called with the queue lock already held by its synchronized callers.
        updateBrowsersOnDequeue(elem);

        // add expired msg to cleanup thread
        m_bqc.getAgentQueueProcessor().getCleanupThread().addExpiredMsg(
                (IMgram) elem.getPayload());

        // recycle Q element
        recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean openLocalJMSReceiver(long receiverID,
            String selectorString) throws ParseException, TokenMgrError {

        // create m_receivers
        if (m_receivers == null)
            m_receivers = new LongVector();

        // add receiverID to m_receivers
        if (!m_receivers.contains(receiverID))
            m_receivers.addElement(receiverID);

        // return true if no message selector is involved
        if (selectorString == null)
            return true;

        // create a new MessageSelector

        MessageSelector ms = null;

        // Unlike openBrowser, an empty string is parsed here rather than treated as no selector.
        StringReader sr = new StringReader(selectorString);

        // parse selectorString
        // - throw ParseException or TokenMgrError, is currently allowed to be
        // propagated
        Selector parser = new Selector(sr);
        // A parse failure throws; a null result returns false, yet the receiver stays registered
        // without a selector.
        ms = parser.MessageSelector();

        // don't create selector if MessageSelector is invalid
        if (ms == null)
            return false;

        // create m_selectors
        if (m_selectors == null)
            m_selectors = new LongHashTable();

        // create/add the new SelectorElement
        SelectorElement se = new SelectorElement(ms, m_numPriorities,
                m_queuePriorityToken, m_qName);

        // Reopening with the same ID replaces its selector, and the old cursor is dropped without
        // being recycled.
        m_selectors.put(receiverID, se);

        // return boolean
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void closeLocalJMSReceiver(long receiverID) {

        // remove receiverID from m_receivers
        if (m_receivers != null && !m_receivers.isEmpty())
            m_receivers.removeElement(receiverID);

        // remove any associated message selector
        if (m_selectors != null && !m_selectors.isEmpty()) {

            // The selector is recycled and removed along with the receiver so dequeue(long) for
            // this ID falls back to plain dequeue.
            SelectorElement se = (SelectorElement) m_selectors.remove(receiverID);
            if (se != null) {

                se.recycle();
                se = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean isLocalJMSReceiverOpen(long receiverID) {

        // return 'false' if there are no local JMS receivers on this queue
        if (m_receivers == null || m_receivers.isEmpty())
            return false;

        // LongVector holds each ID once; openLocalJMSReceiver checks before adding.
        boolean b = m_receivers.contains(receiverID);

        // search for this receiver
        return (b);

    }

    /**
     * {@inheritDoc}
     */
    public synchronized int getLocalJMSReceiverCount() {

        // return 0 if there are no local JMS receivers
        if (m_receivers == null)
            return 0;

        // return the size of m_receivers
        return m_receivers.size();
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void recycle(Object obj, int typeCode) {

        // clear the instance
        if (typeCode == s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE) {
            ((TemporaryQElement) obj).recycle();

            // add to recycled objects list if space limit is not reached
            if (m_recycledQElements.size() < m_maxRecycledQElementCount)
                m_recycledQElements.add(obj);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object reuse(int typeCode) {

        // Elements come off the pool oldest first; other type codes return null.
        Object obj = null;

        // obtain a recycled QElement if one is available
        if (typeCode == s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE) {
            if (!m_recycledQElements.isEmpty()) {
                obj = m_recycledQElements.firstElement();
                m_recycledQElements.removeElement(obj);
            }
        }
        return obj;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized Object select(SelectorElement se) {

        // return null if this consumer has completed search
        if (se.getAtEnd())
            return null;

        // get the corresponding message selector and create the matching
        // elements
        MessageSelector ms = se.getMessageSelector();
        boolean match = false;
        QElement elem = null;
        IMgram m = null;

        // The search starts from the level saved in the selector and goes from higher to lower
        // priority; the search ends when prio drops below 0.
        int prio = se.getSearchPriority();

        // search for next match or return null at end
        while (!match && (prio >= 0)) {

            // fetch the next element in the receiver's priority path
            elem = se.getCursorElement(prio);

            // current element is a token on this priority level
            if (elem instanceof QToken) {

                // skip to next lesser priority level
                prio--;
                // Reaching a level's closing token means that level is used up for this selector;
                // saving the level lets the next call resume there.
                se.setSearchPriority(prio);
                // go to next priority
                continue;

            }

            // element has expired for current receiver
            // - dequeueing it updates the selector cursors
            // - minimal search though for expired messages requires that
            // . we do not update the search priority
            if (hasMsgExpired(elem)) {

                // dequeue expired message and notify any affected browsers and
                // selectors
                dequeueExpiredMsg((TemporaryQElement) elem);

                // grab search priority from SelectorElement so we can
                // search for next element or find next priority level
                prio = se.getSearchPriority();

                // continue
                continue;
            }

            // dequeue from current priority if this elem satisfies the criteria
            // match the message selector with the element

            // match attempt
            m = (IMgram) elem.getPayload();
            // An evaluation error counts as a non-match and the cursor moves on.
            try {
                match = ms.match(m);
            } catch (EvalException ee) {
                // not a match
            }

            // if not a match then increment internal cursor index
            if (!match) {

                // move the cursor for this selector
                se.incrementCursor(prio);

                // grab search priority from SelectorElement
                // - counterpart to above setSearchPriority
                prio = se.getSearchPriority();
            }

        } // end search

        // return null for a miss
        if (!match)
            return null;

        // The matched element stays queued; the caller dequeues it and that updates the cursors.
        return elem;
    }

    /**
     * Updates the cursor of every selector after an enqueue.
     */
    private synchronized void updateSelectorsOnEnqueue(QElement elem, int prio) {

        // return if there's no selectors
        if ((m_selectors == null) || (m_selectors.isEmpty()))
            return;

        // looks like there are selectors on a local agent
        Enumeration enumeration = m_selectors.elements();
        // Every selector is updated, not only the one whose client enqueued.
        SelectorElement se = null;
        while (enumeration.hasMoreElements()) {
            se = (SelectorElement) enumeration.nextElement();
            se.updateCursorOnEnqueue(elem);
        }

    }

    /**
     * Updates the cursor of every selector after a reenqueue.
     */
    private synchronized void updateSelectorsOnReenqueue(QElement elem, int prio) {

        // return if there's no selectors
        if ((m_selectors == null) || (m_selectors.isEmpty()))
            return;

        // looks like there are selectors on a local agent
        Enumeration enumeration = m_selectors.elements();
        // Reenqueue has its own cursor update since the element may be placed differently than on
        // enqueue.
        SelectorElement se = null;
        while (enumeration.hasMoreElements()) {
            se = (SelectorElement) enumeration.nextElement();
            se.updateCursorOnReenqueue(elem);
        }

    }

    /**
     * Updates the cursor of every selector after a dequeue.
     */
    private synchronized void updateSelectorsOnDequeue(QElement elem) {

        if (elem == null)
            return;

        // return if there's no selectors
        if ((m_selectors == null) || (m_selectors.isEmpty()))
            return;

        // looks like there are selectors on a local agent
        Enumeration enumeration = m_selectors.elements();
        // Runs before recycling so no cursor is left on a cleared element.
        SelectorElement se = null;
        while (enumeration.hasMoreElements()) {
            se = (SelectorElement) enumeration.nextElement();
            se.updateCursorOnDequeue(elem);
        }

    }

    /**
     * Inform anyone recording the size of the temporary queue group
     * that its current size has changed.
     */
    private void notifySizeChange() {
        // Read into a local once, so the same listener is checked for null and then called.
        ISizeChangeListener l = m_sizeChangeListener;
        if (l != null) {
            l.onSizeChange();
        }
    }

    /**
     * Called by dequeue functions when an element is to be returned to
     * the caller.  Updates state of the cursors on the browsers and
     * selectors. Updates flow control state.  Update the total size of
     * the TQG.  Notify all.
     *
     * @param elem element about to be returned, may be null.
     * @return the element's payload, or null if elem is null
     */
    private Object onDequeue(QElement elem) {

      // Shared tail of the dequeue paths: cursors are updated before recycling, and flow control
      // and waiters are notified even when elem is null.
      Object payload = null;

      if (elem != null) {
        // null out any affected browsers and selectors
        updateSelectorsOnDequeue(elem);
        updateBrowsersOnDequeue(elem);
        // obtain the reenqueue cnt
        byte reenqueues = elem.getReenqueueCount();
        // The payload is read before recycle() clears the element.
        payload = (IMgram) elem.getPayload();

        // transfer the reenqueue cnt
        if (reenqueues > 0) {
          ((IMgram) payload).setSuccessor(true);
          ((IMgram) payload).setReenqueueCount(reenqueues);
        }

        // transfer the enqueue time
        ((IMgram) payload).getBrokerHandle().setPtpEnqueueTime(elem.getEnqueueTime());

        // recycle Q element
        recycle(elem, s_TEMPORARY_QUEUE_ELEMENT_TYPE_CODE);

      }

      // flow control
      notifySpaceAvailable();
      // The old enqueue time is copied onto the handle so a later reenqueue can restore it.
      notifySizeChange();

      // notify waiting threads
      this.notifyAll();

      return payload;
    }

}
