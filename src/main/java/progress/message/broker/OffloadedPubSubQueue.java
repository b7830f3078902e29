/*
 * Wraps each enqueued IMgram in an OffloadedPubSubMessage, queues it by priority, and keeps
 * per-publisher counts and a running memory estimate. enqueue updates all three, but dequeue only
 * takes the record from the priority queue. The caller must then hand that record to
 * completeMessageRestore, which decrements the counts, subtracts its size and may release a
 * blocked publisher. That method then recycles the record into a pool that reuse draws on. Every
 * method that touches this state synchronizes on the queue instance.
 */
package progress.message.broker;

import java.util.Vector;

import progress.message.msg.IMgram;
import progress.message.util.LongHashTable;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugObject;

/**
 * The OffloadedPubSubQueue class manages two structures, priority queue
 * and hash-table of queued publishers names and counts, for offloaded
 * pub/sub messages.
 *
 * The priority queue stores messages per their priority,
 * the hash-table holds every publisher with pending messages,
 * and the count of messages per priority (plus total).
 * Both structures are updated on enqueue and restore of pub/sub messages.
 */

public class OffloadedPubSubQueue extends DebugObject
  //-------------------------------------------------
{
  private MsgSaver m_saver = null;
  private IClientContext m_cc = null;
  private PriorityQueue m_queue = null;
  private LongHashTable m_publisherCounts = null;
  private Vector m_recycledQElements = null;
  /**
   * Pool cap; records recycled beyond it are dropped and left to garbage collection.
   */
  private long m_maxRecycledQElementCount = 100;
  /**
   * Sum of sizes returned by enqueue minus those returned by completeMessageRestore; reset zeroes
   * it.
   */
  private long m_memoryLength = 0;

  synchronized long getMemoryLength()
  {
    return m_memoryLength;
  }

  OffloadedPubSubQueue(IClientContext cc, MsgSaver saver)
  {
    m_cc = cc;
    m_saver = saver;
    m_queue = new PriorityQueue(13);
    m_publisherCounts = new LongHashTable();
 m_recycledQElements = new Vector();
  }

  void setCC(IClientContext cc)
  {
    m_cc = cc;
  }

  synchronized boolean isEmpty()
  //----------------------------
  {
    // A dequeued record still counts against its publisher until completeMessageRestore, so the
    // queue is not reported empty before then.
    return (m_queue.isEmpty() && m_publisherCounts.isEmpty());
  }

  synchronized boolean isEmpty(long publisher)
  //------------------------------------------
  {
    // An entry exists while at least one of that publisher's messages awaits
    // completeMessageRestore.
    return m_publisherCounts.get(publisher) == null;
  }

  synchronized boolean isEmpty(byte priority, long publisher)
  //---------------------------------------------------------
  {
    int[] priorityCounts = (int[])m_publisherCounts.get(publisher);
    if (priorityCounts != null)
    {
      return (priorityCounts[priority] == 0);
    }
    else
    {
      return true;
    }
  }

  synchronized int enqueue(IMgram message, long msgSaverOpIndx)
  //-----------------------------------------------------------
  {
    // A pooled record is refilled in place; a new one is built only when the pool is empty.
    OffloadedPubSubMessage offloadedMsg = (OffloadedPubSubMessage)reuse();
    if (offloadedMsg != null)
    {
      offloadedMsg.repopulate(message, msgSaverOpIndx);
    }
    else
    {
      offloadedMsg = new OffloadedPubSubMessage(message, msgSaverOpIndx);
    }
    m_queue.enqueue(offloadedMsg, message.getPriority());

    int[] priorityCounts = (int[])m_publisherCounts.get(message.getBrokerHandle().getSenderID());
    if (priorityCounts == null)
    {
      // Slots 0 to 12 are indexed by priority and slot 13 is the total, so priorities must lie in
      // 0..12.
      priorityCounts = new int[14];
      m_publisherCounts.put(message.getBrokerHandle().getSenderID(), priorityCounts);
    }
    priorityCounts[message.getPriority()]++;
    priorityCounts[13]++;  //total

    // Measured after repopulate, so it includes this message's arrays; completeMessageRestore
    // recomputes the same value.
    int size = offloadedMsg.memoryLength() +
                  PriorityQueue.getPriorityQueueElementSize();

    m_memoryLength += size;

    return size;
  }

  synchronized OffloadedPubSubMessage dequeue()
  //-------------------------------------------
  {
    // Counts and memory are left unchanged here; they are settled in completeMessageRestore.
    OffloadedPubSubMessage offloadedMsg = (OffloadedPubSubMessage)m_queue.dequeue();
    if (offloadedMsg == null)
    {
      return null;
    }

    return offloadedMsg;
  }


  synchronized int completeMessageRestore(OffloadedPubSubMessage offloadedMsg)
  //--------------------------------------------------------------------------
  {
    int[] priorityCounts = (int[])m_publisherCounts.get(offloadedMsg.getSenderID());

    if (priorityCounts != null)
    {
      priorityCounts[offloadedMsg.getPriority()]--;

      priorityCounts[13]--;
      // When the publisher's last pending message is restored, its entry is dropped and, if it is
      // still registered, its blocks are released.
      if (priorityCounts[13] == 0)
      {
        m_publisherCounts.remove(offloadedMsg.getSenderID());
        IClientContext publisher = null;

        try
        {
          publisher = AgentRegistrar.getAgentRegistrar().getClient(offloadedMsg.getSenderID());
        }
        catch (EClientNotRegistered e) {}

        if (publisher != null)
        {
          int state = m_cc.getState();

          // The db-space block is released only in these two client states; the flow-to-disk
          // release below happens for any state.
          if (state == 8 || state == 5) //unblock publisher, if it's blocked
          {
            m_cc.getOutQueue().dbSpaceReleaseBlockedPublisher(publisher.getPublishLimiter(), true);
          }

          m_cc.getOutQueue().flowToDiskReleaseBlockedPublisher(publisher.getPublishLimiter(), true);
        }
      }
    }

    // Must be computed before cleanup, which nulls the arrays and would shrink the estimate,
    // leaving m_memoryLength unbalanced.
    int size = offloadedMsg.memoryLength() +
                  PriorityQueue.getPriorityQueueElementSize();
    m_memoryLength -= size;

    offloadedMsg.cleanup();
    recycle(offloadedMsg);

    return size;
  }

  synchronized void reset()
  //------------------------
  {
    // Replaces the queue instead of draining it, so its records are not recycled.
    m_queue = new PriorityQueue(13);
    m_publisherCounts.clear();
    m_memoryLength = 0;
  }

  private synchronized Object reuse()
  {
    Object obj = null;
    if (!m_recycledQElements.isEmpty())
    {
      obj = m_recycledQElements.firstElement();
      m_recycledQElements.removeElement(obj);
    }
    return obj;
  }

  private synchronized void recycle(Object obj)
  {
    if (m_recycledQElements.size() < m_maxRecycledQElementCount)
    {
      m_recycledQElements.add(obj);
    }
  }
}
