/*
 * Keeps a compact record of an offloaded pub/sub message: its tracking number or numbers, its
 * tracked size or sizes, the saver operation index, memory size, guaranteed flag, sender and
 * priority. The constructor and repopulate fill it from an IMgram, so a record cleared by cleanup
 * can be refilled instead of allocated again. A batch keeps one tracked size per sub-message. Its
 * tracking numbers are stored one by one only when they stop running consecutively from the first.
 * memoryLength estimates the record's own footprint, including those arrays.
 */
package progress.message.broker;

import java.util.Iterator;

import progress.message.msg.IMgram;
import progress.message.util.MemoryUtil;

public class OffloadedPubSubMessage
  //--------------------------------
{
  /**
   * Base estimate computed once for the class; memoryLength adds the array payloads to it.
   */
  private static final int s_OffloadedPubSubMessageSize = MemoryUtil.estimateBaseSize(OffloadedPubSubMessage.class);

  private long m_tracking;
  /**
   * Stays null while a batch's tracking numbers run consecutively from m_tracking; otherwise holds
   * one number per sub-message.
   */
  private long[] m_trackingNums = null;
  private int m_batchSize;
  private int m_trackedSize;
  /**
   * Allocated only for batches of more than one message; otherwise m_trackedSize holds the single
   * value.
   */
  private int[] m_trackedSizes = null;

  private long m_msgSaverOpIndx;
  private int m_memorySize = 0;
  private boolean m_guaranteed = false;
  private long m_senderID = -1;
  private byte m_priority;

  /**************************************************************/

  OffloadedPubSubMessage(IMgram message, long msgSaverOpIndx)
  {
    repopulate(message, msgSaverOpIndx);
  }

  /**
   * A non-batch message takes its tracking and size from its own broker handle, a batch takes them
   * from its sub-messages, and both take sender, priority and memory size from the outer message.
   */
  synchronized void repopulate(IMgram message, long msgSaverOpIndx)
  {
    int ii;

    // type 27 is a batch message
    if (message.getType() != 27)
    {
      m_tracking = message.getBrokerHandle().getDbTracking();
      m_guaranteed = message.isGuarenteed();
      m_batchSize = 1;
      m_trackedSizes = null;
      m_trackingNums = null;
      m_trackedSize = message.getBrokerHandle().getTrackedSize();
    }
    else
    {
      Iterator iter = message.getBatchHandle().getBatchIterator();
      IMgram subMgram = null;
      boolean firstSubMgram = true;
      ii = 0;
      m_batchSize = message.getBatchHandle().getBatchSize();
      m_trackedSizes = null;
      m_trackingNums = null;
      if (m_batchSize > 1)
      {
        // Any array left from an earlier larger batch was cleared above, so a new batch of size 1
        // keeps none.
        m_trackedSizes = new int[m_batchSize];
      }

      // Example: sub-message trackings 100, 101, 105 give no array after 101, then at index 2 the
      // array is back-filled with 100 and 101 and gets 105.
      while (iter.hasNext())
      {
        subMgram = (IMgram)iter.next();

        /**
         * for batches, we store individual tracked-sizes.
         * Get tracked-size of every sub-msg
         */
        if (m_batchSize > 1)
        {
          m_trackedSizes[ii] = subMgram.getBrokerHandle().getTrackedSize();
        }

        if (firstSubMgram)
        {
          firstSubMgram = false;

          m_tracking = subMgram.getBrokerHandle().getDbTracking();
          m_guaranteed = subMgram.isGuarenteed();;
          if (m_batchSize == 1)
          {
            m_trackedSize = subMgram.getBrokerHandle().getTrackedSize();
          }
        }
        else
        { //have all tracking numbers in sequence?
          // Once the sequence has broken, m_trackingNums is non-null, and each remaining
          // sub-message is recorded by the else branch.
          if (m_trackingNums == null)
          {
            // tracking numbers are 48-bit values
            if (((m_tracking + ii) & 0xffffffffffffL) != subMgram.getBrokerHandle().getDbTracking())
            {
              m_trackingNums = new long[m_batchSize];
              for (int jj = 0; jj < ii; jj++)
              {
                // The mask wraps the expected value at 48 bits, so 0xFFFFFFFFFFFF plus 1 compares
                // as 0.
                m_trackingNums[jj] = ((m_tracking + jj) & 0xffffffffffffL);
              }
              m_trackingNums[ii] = subMgram.getBrokerHandle().getDbTracking();
            }
          }
          else
          {
            m_trackingNums[ii] = subMgram.getBrokerHandle().getDbTracking();
          }
        }
        ii++;
      }
    }

    m_msgSaverOpIndx = msgSaverOpIndx;
    m_memorySize = message.memoryLength();
    m_senderID = message.getBrokerHandle().getSenderID();
    m_priority = message.getPriority();
  }

  /**
   * Example: a batch of 4 with a broken sequence adds 4*8 + 4*4 = 48 bytes to the base.
   */
  int memoryLength()
  //----------------
  {
    int result = s_OffloadedPubSubMessageSize;
    if (m_trackingNums != null)
    {
      result += m_trackingNums.length * 8;
    }
    if (m_trackedSizes != null)
    {
      result += m_trackedSizes.length * 4;
    }
    return result;
  }

  /**************************************************************/

  public void cleanup()
  {
    m_tracking = 0L;
    m_trackingNums = null;
    m_batchSize = 0;
    m_trackedSize = 0;
    m_trackedSizes = null;

    m_msgSaverOpIndx = 0L;
    m_memorySize = 0;
    m_guaranteed = false;
    m_senderID = -1;
    m_priority = 0;
  }

  /**************************************************************/

  public long getTracking()
  {
    return m_tracking;
  }

  /**
   * Returns the held array itself; null means the numbers are getTracking() plus 0, 1, 2 and so
   * on, masked to 48 bits.
   */
  public long[] getTrackingNums()
  {
    return m_trackingNums;
  }

  public int getBatchSize()
  {
    return m_batchSize;
  }

  public int getTrackedSize()
  {
    return m_trackedSize;
  }

  public int[] getTrackedSizes()
  {
    return m_trackedSizes;
  }

  public long getMsgSaverOpIndx()
  {
    return m_msgSaverOpIndx;
  }

  public int getMemorySize()
  {
    return m_memorySize;
  }

  public boolean isGuaranteed()
  {
    return m_guaranteed;
  }

  public long getSenderID()
  {
    return m_senderID;
  }

  public byte getPriority()
  {
    return m_priority;
  }

}
