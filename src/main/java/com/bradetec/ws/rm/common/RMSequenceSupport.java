package com.bradetec.ws.rm.common;

import com.bradetec.ws.rm.protocol.Constants;

import org.apache.axis.AxisFault;
import org.apache.axis.soap.SOAPConstants;

import progress.message.util.PriorityQueue;

/**
 * Base support for sequences: work queue management and send throttling.
 */
public abstract class RMSequenceSupport implements ISequence
{
   /**
    * Work queue memory size at which producers are throttled.
    */
   private static int MAX_WORKQ_SIZE = 75000;

   /**
    * The queue object is also the lock for the queue, its size and count, the dispatch thread and
    * changes to the send flag.
    */
   private PriorityQueue m_workQ = null;
   /**
    * Sum of memoryLength() over the queued events, not a message count; it is compared with
    * MAX_WORKQ_SIZE.
    */
   private int m_workQSize = 0;
   private int m_workQCount = 0;
   private long m_lastActive = 0;

   /**
    * Volatile because isOkToSend reads it without holding the queue lock.
    */
   private volatile boolean m_isOkToSend = true;
   private Object m_notifyTarget = null;

   private Thread m_dispatchThread;

   private IState m_state;
   private RMSequence m_rmseq;
   private Constants m_constants;
   private String m_wsaNS;
   private SOAPConstants m_soapconstants;
   private boolean m_markedForTermination = false;

   private boolean m_isLocallyHomed = false;

   /**
    * Retrieve State.
    * @see com.bradetec.ws.rm.common.ISequence#getState()
    */
   public IState getState()
   {
      return m_state;
   }

   /**
    * Concrete instance needs to explicitly declare this call as public
    * @param state the new state
    */
   public void changeState(IState state)
   {
      m_state = state;
   }

   public RMSequenceSupport()
   {
      m_workQ = new PriorityQueue(13);
   }

   /**
    * Set the dispatch thread, this needs to be set first thing
    * when the thread starts, and unset last thing as the thread ends
    * @param dispatchThread or nul
    */
   public void setDispatchThread(Thread dispatchThread)
   {
      // Set under the queue lock so that the idle check in enqueue sees the thread and the queue
      // state together.
      synchronized ( m_workQ )        
      {
         m_dispatchThread = dispatchThread;
      }     
   }
   /**
    * Yes if there is processing thread
    * @return true processing
    */
   public boolean isDispatching()
   {
     boolean dispatching;
     
     synchronized ( m_workQ )        
     {
        dispatching = (m_dispatchThread != null);
     }
     
     return dispatching;
   }

   /**
    * Equiv to isDispatchable
    * @return true if work Q empty
    */
   public boolean isQuiet()
   {
     boolean empty;
     
     synchronized ( m_workQ )        
     {
        empty = m_workQ.isEmpty();
     }
     
     return empty;
   }
   /**
    * Used to throttle producing clients.
    * @see com.bradetec.ws.rm.common.ISequence#isOkToSend(Object) 
    * @return true if work Q is not full
    */
   public boolean isOkToSend(Object notifyTarget)
   {
      // Only the most recent caller's target is kept; that object is notified when the queue
      // drains below the limit.
      m_notifyTarget = notifyTarget;
      return m_isOkToSend;
   }

   /**
    * Queue an event and request dispatch if the sequence was idle
    * @param event event to queue
    * @param pri priority
    */
   public void enqueue(RMEvent event, int pri)
   {
      boolean needDispatch = false;

      synchronized (m_workQ)
      {
         // Dispatch is requested only when the queue was empty and no thread is dispatching.
         // Otherwise the running dispatcher, or an earlier request, picks the event up.
         if (m_workQ.isEmpty() && m_dispatchThread == null)
         {
            needDispatch = true;
         }
         
         m_workQ.enqueue(event, pri);
         m_workQSize = (int) (m_workQSize + event.memoryLength());
         m_workQCount++;

         m_lastActive = System.currentTimeMillis();

         // With the limit of 75000, three events of 25000 each close sending on the third enqueue.
         // Sending stays closed until dequeues bring the size back below the limit.
         if (m_workQSize >= MAX_WORKQ_SIZE)
         {
            m_isOkToSend = false;
         }
      }
      
      // The manager is called after the queue lock is released.
      if (needDispatch)
      {
         RMManager.getRMManager().requestDispatch();
      }
   }

   /**
    * @param p exception
    */
   public abstract void faultSequence(AxisFault p);
   public abstract boolean isOutbound();

   /**
    * Method dequeueAndNotify.  Not quite as simple as enqueue
    * as you actually have to map to targets etc. and you may 
    * be working with outbound and inbound data.  Return error 
    * and so on.  This base support method provides queue management
    * though
    * @return RMEvent
    */
   public RMEvent dequeueAndNotify() throws InterruptedException
   {
      RMEvent evt = null;

      synchronized (m_workQ)
      {
         evt = (RMEvent) m_workQ.dequeue();

         if (evt == null)
         {
           // An empty queue returns null and leaves the counters untouched.
           return null;
         }
         
         m_workQSize = (int) (m_workQSize - evt.memoryLength());
         m_workQCount--;

         // Still at or over the limit, so the flag stays false and no producer is woken.
         if (m_workQSize >= MAX_WORKQ_SIZE)
         {
            // Should we really block if this work is coming from us?
            // return after the first message to enforce single pilot operation
            // for system managed messages?
            return evt;
         }
         
         if (!m_isOkToSend)
         {
           m_isOkToSend = true;
            if (m_notifyTarget != null)
            {
              // notifyAll requires holding the target's monitor; producers wait on this object for
              // sending to reopen.
              synchronized ( m_notifyTarget ) {
                 m_notifyTarget.notifyAll();
              }
            }
         }
      }

      return evt;
   }

   /**
    * @see com.bradetec.ws.rm.common.ISequence#getSequenceState()
    */
   public RMSequence getSequenceState()
   {
      return m_rmseq;
   }
   /**
    * @see com.bradetec.ws.rm.common.ISequence#setSequenceState(RMSequence)
    */
   public void setSequenceState(RMSequence rms)
   {
      m_rmseq = rms;
   }

   /**
    * @see com.bradetec.ws.rm.common.ISequence#service()
    */
   public abstract void service();

   /**
    * Set event mark for termination
    * @param cancellationEvent event queued after the work queue is cleared, or null
    */
   public void markForTermination(RMEvent cancellationEvent)
   {
      synchronized (m_workQ)
      {
         m_markedForTermination = true;
         //Cancel dispatch and clear the work queue
         m_workQ.cancel();
         // Draining after cancel discards every queued event; the counters are zeroed because the
         // events are not subtracted one by one.
         while (m_workQ.dequeue() != null) {
            
         }
         m_workQSize = 0;
         m_workQCount = 0;
      }
      if (cancellationEvent != null)
      {
         // Enqueued after the lock is released because enqueue takes it itself. The queue is now
         // empty, so this triggers dispatch when no thread is dispatching.
         enqueue(cancellationEvent, 12);
      }
   }

   /**
    * Set addressing name space used for SOAP Header references
    * @see com.bradetec.ws.rm.common.ISequence#setWSANS(String)
    */
   public void setWSANS(String ns)
   {
      m_wsaNS = ns;
   }
   /**
    * Get Addressing name space used for SOAP Header references
    * @see com.bradetec.ws.rm.common.ISequence#getWSANS()
    */
   public String getWSANS()
   {
      return m_wsaNS;
   }

   /**
    * Set RM Constants
    * @see com.bradetec.ws.rm.common.ISequence#setConstants(Constants)
    */
   public void setConstants(Constants c)
   {
      m_constants = c;
   }
   /**
    * Get RM Constants
    * @see com.bradetec.ws.rm.common.ISequence#getConstants()
    */
   public Constants getConstants()
   {
      return m_constants;
   }

   /**
    * Set SOAP Constants
    * @see com.bradetec.ws.rm.common.ISequence#setSOAPConstants(SOAPConstants)
    */
   public void setSOAPConstants(SOAPConstants c)
   {
      m_soapconstants = c;
   }
   /**
    * Get SOAP Constants
    * @see com.bradetec.ws.rm.common.ISequence#getSOAPConstants()
    */
   public SOAPConstants getSOAPConstants()
   {
      return m_soapconstants;
   }

   /**
    * Here we are using the identifier also as an id
    * since it is stable and unique and we have access to the 
    * value
    * @see com.bradetec.ws.rm.common.ISequence#getId()
    */
   public String getId()
   {
      // Throws if the sequence state or its identifier has not been set; toString depends on this
      // too.
      return m_rmseq.getSequenceIdentifier().getIdentifier();
   }

   /**
    * Generic utility method, intented initially for binary exponential
    * backoffs.
    * maxBackoffs is the exponent determining truncation of the
    * formula, set to Long.MAX_VALUE if you don't want to truncate the computation
    *
    * @param baseline delay or increment
    * @param maxBackoffs exponent for truncation
    * @param retransmits actual exponent for computation
    * @return the computed interval, high numbers are o.k.
    */
   public static long evaluateBinaryExponentialInterval(long baseline, long maxBackoffs, long retransmits)
   {
      // A zero or negative maxBackoffs turns backoff off, and baseline is returned whatever
      // retransmits is.
      if (maxBackoffs <= 0)
      {
         return baseline;
      }
      long exponent = retransmits;

      if (retransmits > maxBackoffs)
      {
         exponent = maxBackoffs;
      }

      // For example, baseline 3000, maxBackoffs 5 and retransmits 2 give 3000 * 4 = 12000. With
      // retransmits 7 the exponent is capped at 5, giving 96000.
      return baseline * (long) Math.pow((double) (2), exponent);
   }

   /**
    * Has the sequence been marked for termination
    * @return true if being terminated
    */
   public boolean isMarkedForTermination()
   {
      return m_markedForTermination;
   }

   /**
    * Host server is local
    * @return true if local
    */
   public boolean isLocallyHomed()
   {
      return m_isLocallyHomed;
   }

   public void setLocallyHomed(boolean isLocallyHomed)
   {
      m_isLocallyHomed = isLocallyHomed;
   }

   @Override
   public String toString()
   {
      return new String(getId() + ":" + getState() + " " + getSequenceState());
   }
}
