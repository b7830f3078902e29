package progress.message.broker;

import java.util.Collection;
import java.util.Hashtable;

import progress.message.broker.durable.DurableBrowser;
import progress.message.broker.durable.DurableTrimOp;
import progress.message.broker.durable.ECounterFrozenException;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * This class is responsible for maintaining a count of the number of messages on the durable control channel for a
 * particular subscriber.
 */
public class DurableCCTracker extends DebugObject implements ICCSizeTracker {

   /**
    * Non-restorable counters cover messages added to the control channel but not yet saved.
    * Restorable counters cover saved messages. Reported totals are their sums.
    */
   private IClientContext m_cc;

   private boolean m_queryPending;

   private long m_messageRestorableCount;

   private long m_messageRestorableSize;

   private long m_messageNonRestorableCount;

   private long m_messageNonRestorableSize;

   /**
    * While a query is pending, tracking numbers in (m_maxQueriedMessageId, m_maxMessageId] are not
    * counted. Example: with 500 and 800, number 600 is skipped, while 400 and 900 are counted.
    */
   private long m_maxQueriedMessageId = -1;

   private long m_maxMessageId = -1;

   private boolean m_isRecovered = false;

   private Hashtable m_browsers = new Hashtable();

   private boolean m_isFrozen = false;

   /**
    * Guarded by m_trimSyncObj, not by this object's monitor.
    */
   private boolean m_trimInProgress = false;

   private Object m_trimSyncObj = new Object();
   
   /**
    * Constructor
    * 
    * @param dcc -
    *           IClientContext for the durable subscriber
    */
   DurableCCTracker(IClientContext dcc) {
      super(DebugState.GLOBAL_DEBUG_ON ? "DurableCCTracker " + dcc : null);

      m_cc = dcc;
      m_queryPending = false;
      m_messageRestorableCount = 0;
      m_messageNonRestorableCount = 0;
      m_messageRestorableSize = 0;
      m_messageNonRestorableSize = 0;
   }

   /**
    * @return IClientContext
    */
   public IClientContext getCC() {
      return m_cc;
   }

   public synchronized void freeze() {
      m_isFrozen = true;
      // After freeze, every update that checks m_isFrozen throws ECounterFrozenException.
      // messageAdded and messageRemoved do not check it.
      setSubscriptionTrimInProgress(m_trimInProgress, null);
   }

   /**
    * Called when an message is added to the control channel by the publisher's subscriber PF.
    * 
    * @param count
    *           - number of messages added.
    * @param size
    *           - size of the message
    */
   public synchronized void messageAdded(int count, int size) {
      // There is no frozen check and no query-window check; every addition is counted.
      m_messageNonRestorableCount = m_messageNonRestorableCount + count;
      m_messageNonRestorableSize = m_messageNonRestorableSize + size;
      if (DEBUG) {
         debug("Message received, Count:"
               + (m_messageRestorableCount + m_messageNonRestorableCount) + ", Size:"
               + (m_messageRestorableSize + m_messageNonRestorableSize));
      }
   }

   /**
    * Called when an message is removed from the control channel for delivery for the subscriber
    * 
    * @param count
    *           - number of messages removed
    * @param size
    *           - size of the message
    */
   public synchronized void messageRemoved(int count, int size) {
      m_messageNonRestorableCount = m_messageNonRestorableCount - count;
      m_messageNonRestorableSize = m_messageNonRestorableSize - size;

      if (DEBUG) {
         debug("Message delivered, Count:"
               + (m_messageRestorableCount + m_messageNonRestorableCount) + ", Size:"
               + (m_messageRestorableSize + m_messageNonRestorableSize));
      }
   }

   /**
    * For restorable messages - Moves the counters from non restorable category to restorable category
    * 
    * @param oldSize
    *           size of non restorable message
    * @param newSize
    *           size of restorable message
    * @param trackingNum
    *           tracking number of the message
    * @throws ECounterFrozenException
    */
   public synchronized void messageSaved(int oldSize, int newSize, long trackingNum) throws ECounterFrozenException {
      // Check to see if it's been frozen
      if (m_isFrozen) {
         throw new ECounterFrozenException();
      }

      // If there is a delete query pending and this message hasn't been counted
      // skip it
      if (m_queryPending && (trackingNum > m_maxQueriedMessageId && trackingNum <= m_maxMessageId)) {
         if (DEBUG)
            debug("Not accounting for TrkNum: " + trackingNum + " with size: " + newSize);
         return;
      }

      // Moves one message between categories, and the two sizes may differ. Example: oldSize 1000
      // and newSize 1200 lower the non-restorable size by 1000 and raise the restorable size by
      // 1200.
      m_messageNonRestorableCount--;
      m_messageNonRestorableSize = m_messageNonRestorableSize - oldSize;
      m_messageRestorableCount++;
      m_messageRestorableSize = m_messageRestorableSize + newSize;

      // The non-restorable count can go negative. getMessageCount clamps the total to 0.
      if (checkDebugFlags(64) && (m_messageNonRestorableCount < 0)) {
         debug("messageSaved; m_messageNonRestorableCount= " + m_messageNonRestorableCount
               + " m_messageRestorableCount= " + m_messageRestorableCount);
      }
   }

   /**
    * Increments restorable count and size, corresponding to the same. Used to track the messages and their sizes while
    * constructing proxies for the new buffers.
    * 
    * @param size
    *           size of the message
    * @param trackingNum
    *           tracking number of the message
    * @throws ECounterFrozenException
    */
   public synchronized void messageProxySaved(int size, long trackingNum) throws ECounterFrozenException {
      // Check to see if it's been frozen
      if (m_isFrozen) {
         throw new ECounterFrozenException();
      }

      // If there is a delete query pending and this message hasn't been counted
      // skip it
      if (m_queryPending && (trackingNum > m_maxQueriedMessageId && trackingNum <= m_maxMessageId)) {
         if (DEBUG)
            debug("Not accounting for TrkNum: " + trackingNum + " with size: " + size);
         return;
      }

      // Only the restorable side grows; nothing is taken from the non-restorable counters.
      m_messageRestorableCount++;
      m_messageRestorableSize = m_messageRestorableSize + size;
   }

   /**
    * Called when an message is delivered to the subscriber
    * 
    * @param size
    *           - size of the message
    * @param trackingNum
    *           - tracking number of the message.
    * @throws ECounterFrozenException
    */
   public synchronized void messageDeleted(int size, long trackingNum) throws ECounterFrozenException {
      // Check to see if it's been frozen
      if (m_isFrozen) {
         throw new ECounterFrozenException();
      }

      // If there is a delete query pending and this message hasn't been counted
      // skip it
      if (m_queryPending && (trackingNum > m_maxQueriedMessageId && trackingNum <= m_maxMessageId)) {
         if (DEBUG)
            debug("Not accounting for TrkNum: " + trackingNum + " with size: " + size);
         return;
      }

      m_messageRestorableCount--;
      m_messageRestorableSize = m_messageRestorableSize - size;

      if (DEBUG) {
         debug("Message deleted, Count:"
               + (m_messageRestorableCount + m_messageNonRestorableCount) + ", Size:"
               + (m_messageRestorableSize + m_messageNonRestorableSize) + ", TrkNum: "
               + trackingNum);
      }
   }

   public synchronized void messagesDeleted(int count, int size) throws ECounterFrozenException {
      // Check to see if it's been frozen
      if (m_isFrozen) {
         throw new ECounterFrozenException();
      }

      // If there is a delete query pending we cannot update the counter since the
      // query
      // was executed and current size will take care of the update
      if (m_queryPending) {
         return;
      }

      m_messageRestorableCount = m_messageRestorableCount - count;
      m_messageRestorableSize = m_messageRestorableSize - size;

      if (DEBUG) {
         debug("Messages deleted, Count:"
               + (m_messageRestorableCount + m_messageNonRestorableCount) + ", Size:"
               + (m_messageRestorableSize + m_messageNonRestorableSize));
      }
   }

   /**
    * Updates count and size.
    * 
    * @param size
    *           - size of the messages in the buffer
    * @param count
    *           - number of messages in the buffer
    * @param maxQueriedMessageId
    *           - highest tracking number of the messages considered while executing the query.
    * @throws ECounterFrozenException
    */
   public synchronized void updateQueryMsgs(long size, long count, long maxQueriedMessageId)
         throws ECounterFrozenException {
      // Check to see if it's been frozen
      if (m_isFrozen) {
         throw new ECounterFrozenException();
      }

      // Valid only between setQueryPending(true, ...) and setQueryPending(false, ...).
      if (!m_queryPending) {
         throw new EAssertFailure("Attempt to update query count/size while not in query state! " + m_cc + " size= " + size
               + " count= " + count);
      }

      // The query result is added to the current counters, not put in their place.
      m_messageRestorableCount += count;
      m_messageRestorableSize += size;
      m_maxQueriedMessageId = maxQueriedMessageId;

      if (DEBUG) {
         debug("Message query update, Count:" + m_messageRestorableCount + ", Size:"
               + m_messageRestorableSize + ", Max queried message id: "
               + m_maxQueriedMessageId + ", Max message id: " + m_maxMessageId);
      }
   }

   public synchronized void setQueryPending(boolean value, long maxMessageId) {
      m_queryPending = value;
      // m_maxMessageId is set even when value is false. m_maxQueriedMessageId keeps its last
      // value, but it is read only while a query is pending.
      m_maxMessageId = maxMessageId;
   }

   public synchronized boolean isQueryPending() {
      return m_queryPending;
   }

   /**
    * @return The message count
    */
   public synchronized long getMessageCount() {
      // If a query is pending then we don't have any value
      if (m_queryPending) {
         // Callers get -1 while a query is pending, and getMessageCountAndSize then returns {-1,
         // -1}.
         return -1;
      }

      long result = m_messageRestorableCount + m_messageNonRestorableCount;
      // A negative total is reported as 0; the counters themselves are left negative.
      if (result < 0) {
         if (DEBUG) {
            debug("getMessageCount(): Count is negative: " + result);
         }
         return 0;
      }
      return result;
   }

   /**
    * Negative long if a query is pending
    * 
    * @return Array of message count and size of messages on store.
    */
   public synchronized long[] getMessageCountAndSize() {
      // Both getters take the same monitor again, so count and size come from one state.
      return new long[] { getMessageCount(), getMessageSize() };
   }

   /*
    * (non-Javadoc)
    * @see progress.message.broker.ICCSizeTracker#getRestorableMessageCount()
    */
   public synchronized long getRestorableMessageCount() {
      // If a query is pending then we don't have any value
      if (m_queryPending) {
         return -1;
      }

      return m_messageRestorableCount;
   }

   /*
    * (non-Javadoc)
    * @see progress.message.broker.ICCSizeTracker#getRestorableMessageSize()
    */
   public synchronized long getRestorableMessageSize() {
      // If a query is pending then we don't have any value
      if (m_queryPending) {
         return -1;
      }

      return m_messageRestorableSize;
   }

   /**
    * @return The size of the messages on store.
    */
   public synchronized long getMessageSize() {
      // If a query is pending then we don't have any value
      if (m_queryPending) {
         return -1;
      }

      long result = m_messageRestorableSize + m_messageNonRestorableSize;
      if (result < 0) {
         if (DEBUG) {
            debug("Size is negative: " + result);
         }
         return 0;
      }
      return result;
   }

   /**
    * Clears the counters.
    */
   public synchronized void reset() {
      if (checkDebugFlags(64)) {
         debug("reset; oldValues are: m_messageNonRestorableCount= " + m_messageNonRestorableCount
               + " m_messageRestorableCount= " + m_messageRestorableCount);
      }

      // Query state, frozen state and the recovered flag are left as they are.
      m_messageRestorableCount = 0;
      m_messageRestorableSize = 0;
      m_messageNonRestorableCount = 0;
      m_messageNonRestorableSize = 0;

      setSubscriptionTrimInProgress(m_trimInProgress, null);
   }

   /**
    * Logs the current counters; the counters themselves are left unchanged.
    * 
    * @param maxIdToSkip
    *           - highest tracking id to skip
    */
   public void reset(long maxIdToSkip) {
      if (checkDebugFlags(64)) {
         debug("reset w. id; oldValues are: m_messageNonRestorableCount= " + m_messageNonRestorableCount
               + " m_messageRestorableCount= " + m_messageRestorableCount);
      }
   }

   /**
    * Called when recovering the broker to add the count and the size of the messages.
    * 
    * @param count
    *           - messages count
    * @param size
    *           - messages size
    */
   public synchronized void recover(long count, long size) {
      // Adds to the counters instead of setting them, so repeated calls accumulate.
      m_messageRestorableCount += count;
      m_messageRestorableSize += size;
      m_isRecovered = true;

   }

   public boolean isRecovered() {
      return m_isRecovered;
   }

   public void createBrowser(String tracking, long clientId, boolean isLocal) throws EDurableOperationException {
      // The context stays locked until the finally block, so its disconnected state cannot change
      // before the browser is stored.
      IClientContext cc = AgentRegistrar.getAgentRegistrar().lockContext(m_cc.getId());
      try {
         long cid = clientId;
         // For a group subscription the browser uses the subscription's own id instead of the
         // caller's.
         if (m_cc.isGroupSubscription()) {
            cid = m_cc.getId();
         }
         // A browser can only be created while the subscriber is disconnected; otherwise this
         // throws code 2.
         if (!cc.isDisconnected()) {
            throw new EDurableOperationException(2);
         }
         // A browser already stored under the same tracking string is replaced.
         m_browsers.put(tracking, new DurableBrowser(cid, tracking, isLocal));
      } finally {
         cc.unlock();
      }
   }

   public void setBrowseInactivityTimeout(String tracking, int timeout) throws EDurableOperationException {
      DurableBrowser browser = (DurableBrowser) m_browsers.get(tracking);
      if (browser == null) {
         // Code 5: there is no browser under this tracking string.
         throw new EDurableOperationException(5);
      }

      browser.setInactivityTimeout(timeout);
   }

   public void destroyBrowser(String tracking) throws EDurableOperationException {
      if (m_browsers.remove(tracking) == null) {
         throw new EDurableOperationException(5);
      }
   }

   /**
    * Runs outside this object's monitor. Only the Hashtable lookup is synchronized.
    */
   public Collection browse(String tracking, int maxMessages) throws EDurableOperationException, InterruptedException {
      DurableBrowser browser = (DurableBrowser) m_browsers.get(tracking);
      if (browser == null) {
         throw new EDurableOperationException(5);
      }
      return browser.browse(maxMessages);
   }

   private boolean isDebug() {
      return DEBUG;
   }

   /**
    * @see progress.message.broker.ICCSizeTracker#setSubscriptionTrimInProgress(boolean)
    */
   public boolean setSubscriptionTrimInProgress(boolean value, DurableTrimOp op){
      // This local hides the field; this.m_trimInProgress is the field. The value returned is the
      // field after the change.
      boolean m_trimInProgress;
      synchronized (m_trimSyncObj) {
         if(value){
            // Setting true succeeds only if no trim is running, and only then is
            // sendTrimInvocationInitiated sent.
            if(!isSubscriptionTrimInProgress(true)){
               this.m_trimInProgress = true;
               if(op!= null)
                  op.sendTrimInvocationInitiated();
            }
         }else{
            // Clearing always sends sendTrimInvocationCompleted when op is given, even if no trim
            // was running.
            this.m_trimInProgress = false;
            if(op!= null)
               op.sendTrimInvocationCompleted();
         }
         // Wakes one thread waiting in isSubscriptionTrimInProgress(true).
         m_trimSyncObj.notify();
         m_trimInProgress = this.m_trimInProgress;
      }
      return m_trimInProgress;
   }

   /**
    * @see progress.message.broker.ICCSizeTracker#isSubscriptionTrimInProgress()
    */
   public boolean isSubscriptionTrimInProgress(boolean wait) {
      synchronized (m_trimSyncObj) {
         if(!m_trimInProgress)
            return false;
         // Waits in 1-second steps only while the subscriber stays disconnected and the broker is
         // not exiting. An interrupt ends the wait, and the current state is returned.
         while(wait && m_trimInProgress && m_cc.isDisconnected() && !Broker.exiting){
            try{
               m_trimSyncObj.wait(1000);
            }catch(InterruptedException ie){
               break;
            }
         }
         return m_trimInProgress;
      }

   }

   
}
