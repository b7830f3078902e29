package progress.message.broker;

import java.util.Date;

import progress.message.zclient.DebugObject;

/**
  * ExpirationQueue.java - Priority queue implementation to track subscriptions that expire in the future.
  * 
  */

public class ExpirationQueue extends DebugObject
{
   
   // Use an array to store the priorityQueue heap.  Use constants to aid the heap operations

   private static final int MIN_SIZE = 16;
   
   /**
    * Binary min-heap ordered by each subscription's ExpQKey; only slots below m_count are live.
    * Each element records its own slot through setExpQIndex, and that index must be updated every
    * time the element moves.
    */
   private IBrokerSubscription[] m_heap;
   
   private int m_count;
   
   
   ExpirationQueue()
   {
      super("ExpirationQueue");
      m_heap = new IBrokerSubscription[MIN_SIZE];
      m_count = 0;
   }
   
   /**
    * Inserts the subscription into the priority queue heap.  If the subscription is already there its
    * position is adjusted to the new key.
    * @param bs - the subscription object to insert into the priority heap
    */
   public synchronized void insert(IBrokerSubscription bs)
   {
      if (DEBUG) debug("[" + new Date(System.currentTimeMillis()) + "]" +  " inserting bs = " + bs);
      
      // If we have already seen this subscription we reposition it
      // as we really only care about the soonest expiring subscription
      
      int oldindex = bs.getExpQIndex();
      // The old key is read before it is overwritten, because the direction of the change decides
      // which way to sift.
      long oldkey = bs.getExpQKey();
      long newkey = bs.getTTE();
      bs.setExpQKey(newkey);

      // A non-negative index means the subscription is already queued, so it is repositioned
      // rather than added twice.
      if (oldindex >= 0)
      {
         if (newkey > oldkey)
         {
            keyIncreased(oldindex);
         }
         else
         {
            // An unchanged key also lands here, and then the sift-up does nothing.
            keyDecreased(oldindex);
         }
      }
      else
      {
      // increase heap size if necessary
         if (m_count == m_heap.length)
         {
            // Capacity doubles; for example 16 slots become 32 when the 17th subscription arrives.
            resizeHeap(m_heap.length << 1);
         }
         
         // insert new bs at tail of heap
         
         int i = m_count++;
         bs.setExpQIndex(i);
         m_heap[i] = bs;
         
         // correct heap after insertion, which may be a no-op if the new key is the largest
         
         keyDecreased(i);
      }
   }
   
   /** 
    * Returns the key for the subscription that expires the soonest.
    * @return long - the key for the soonest expiring subscription
    */
   synchronized long getSoonestTime()
   {
      if (m_count == 0)
      {
         // -1 signals an empty queue.
         return -1;
      }
      
      return m_heap[0].getExpQKey();
   }
   
   /**
    * Extracts a subscription object from the head of the e priority queue and removes.
    * @return BrokerSubscription object or null if the heap is empty.
    */
   synchronized IBrokerSubscription extractSoonest()
   {
      if (m_count == 0)
      {
         return null;
      }
      
      IBrokerSubscription bs = m_heap[0];
      remove(bs);
      return bs;
   }
   
   /**
    * Removes the subscription and maintains queue heap properties
    * @param bs BrokerSubscription object to remove
    */
   synchronized void remove(IBrokerSubscription bs)
   {  
      int i = bs.getExpQIndex();
      if (i < 0)
      {
         //		object was not in this queue
         return;
      }
      // move tail to fill gap, and correct heap
      
      m_heap[i] = m_heap[--m_count];
      m_heap[i].setExpQIndex(i);
      
      
      // The moved tail element may belong above or below slot i, so it sifts in whichever
      // direction its key differs from the removed key.
      if (m_heap[i].getExpQKey() > bs.getExpQKey())
      {
         keyIncreased(i);
      }
      else
      {
         keyDecreased(i);
      }
      
      // shrink the the heap
      
      if ((m_count > MIN_SIZE) && (m_count < (m_heap.length >>> 2)))
      {
         resizeHeap(m_heap.length >>> 1);
      }
      
      // -1 marks the subscription as out of the queue; insert and remove both test for it.
      bs.setExpQIndex(-1);
      
      if (DEBUG) debug("[" + new Date(System.currentTimeMillis()) + "]" + " removed bs = " + bs);
   }
   
   /**
    * Increases or decreases the heap size to make space for additions or consolidation
    * @param size
    */
   private void resizeHeap(int size)
   {
      IBrokerSubscription[] newheap = new IBrokerSubscription[size];
      System.arraycopy(m_heap, 0, newheap, 0, m_count);
      m_heap = newheap;
   }
   
   /**
    * Priority Queue heap helper method to return the parent of the given index
    * @param i index to get the parent of
    * @return int parent index
    */
   private int parent(int i)
   {
      // For example, slots 5 and 6 both have parent 2.
      return (i - 1) >>> 1;
   }
   
   /**
    * Priority Queue heap helper method to return the left leaf of the given index
    * @param i index to get the left leaf of
    * @return int left index
    */
   private int left(int i)
   {
      // The children of slot i are 2i+1 and 2i+2; for example slot 1 has children 3 and 4.
      return (i << 1) + 1;
   }
   
   /**
    * Priority Queue heap helper method to return the right leaf of the given index
    * @param i index to get the right leaf of
    * @return int right index
    */
   private int right(int i)
   {
      return (i << 1) + 2;
   }
   
   /**
    * Priority Queue heap helper method to adjust the node to reflect the key been decreased
    * @param i index to adjust
    */
   
   private void keyDecreased(int i)
   {
      IBrokerSubscription bs = m_heap[i];
      long key = bs.getExpQKey();
      // Sifts up: parents with larger keys slide down one level, and bs is written once into its
      // final slot. Equal keys stop the move.
      while (i > 0 && m_heap[parent(i)].getExpQKey() > key)
      {
         int p = parent(i);
         m_heap[i] = m_heap[p];
         m_heap[i].setExpQIndex(i);
         i = p;
      }
      m_heap[i] = bs;
      bs.setExpQIndex(i);
   }
   
   /**
    * Priority Queue heap helper method to adjust the node to reflect the key been increased
    * @param i index to adjust
    */
   private void keyIncreased(int i)
   {
      // This method determines whether i can in fact be displaced by a lesser child.
      // If so, it will effectively swap i and the lesser of its children.
      
      int l = left(i);
      int r = right(i);
      int lowest = i;
      // Sifts down recursively toward the smaller child. A tie with a child leaves the element in
      // place.
      long ikey = m_heap[i].getExpQKey();
      long lowestKey = ikey;
      long lkey;
      
      if (l < m_count)
      {
         lkey = m_heap[l].getExpQKey();
         if (lkey < lowestKey)
         {
            lowest = l;
            lowestKey = lkey;
         }
      }
      
      if (r < m_count)
      {
         long rkey = m_heap[r].getExpQKey();
         if (rkey < lowestKey)
         {
            lowest = r;
            lowestKey = rkey;
         }
      }
      
      if (lowest != i)
      {
         IBrokerSubscription temp = m_heap[i];
         m_heap[i] = m_heap[lowest];
         m_heap[i].setExpQIndex(i);
         m_heap[lowest] = temp;
         m_heap[lowest].setExpQIndex(lowest);
         keyIncreased(lowest);
      }
   }
   
}
