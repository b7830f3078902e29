/*
 * Records which brokers a load-balanced message has passed through and which target groups it is
 * aimed at, and carries both inside a wrapper message's payload. Brokers and groups are added one
 * at a time or set in bulk; a null vector always stands for "none", and every reader treats it as
 * zero. writeToStream and readFromStream share one layout: a version byte, an int hop count, one
 * long per broker, an int group count, then one UTF string per group. buildLBSTargetWrapper writes
 * that layout into a new wrapper, and unmarshalLBTargetWrapper reads it back into a fresh
 * instance.
 */
package progress.message.broker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.StringUtil;
import progress.message.zclient.FastVector;
import progress.message.zclient.SessionConfig;

public class LBSTrackingInfo
{
  /**
   * Written as the first byte of every serialized form; readFromStream reads it and discards it.
   */
  private static byte VERSION = 1;

  /**
   * Holds Long broker ids in visiting order, so the hop count is simply the element count.
   */
  private FastVector transitHistory;
  private FastVector targetGroups;

  public LBSTrackingInfo()
  { }

  public synchronized void addTransitHistory(long brokerId)
  {
    if (transitHistory == null)
    {
      transitHistory = new FastVector();
    }

    transitHistory.addElement(new Long(brokerId));
  }

  public synchronized void copyTransitHistory(FastVector fv)
  {
    // A null or empty source leaves the history null rather than an empty vector, keeping the
    // null-means-empty rule.
    if (fv == null || fv.m_count == 0)
    {
      transitHistory = null;
      return;
    }

    // A new vector is built, so later adds to either vector do not show up in the other.
    transitHistory = new FastVector();
    for (int i = 0; i < fv.m_count; i++)
    {
      transitHistory.addElement(fv.m_data[i]);
    }
  }

  public synchronized boolean isInTransitHistory(long id)
  {
    if (transitHistory == null)
    {
      return false;
    }

    for (int i = 0; i < transitHistory.m_count; i++)
    {
      // Elements are always Long here, as added by addTransitHistory and readFromStream.
      long history = ((Long)transitHistory.m_data[i]);
      if (history == id)
      {
        return true;
      }
    }

    return false;
  }

  public synchronized long[] getTransitHistoryArray()
  {
    if (transitHistory == null)
    {
      // Callers get an empty array rather than null when no broker has been recorded.
      return new long[0];
    }

    long[] visited = new long[transitHistory.m_count];

    for (int i = 0; i < transitHistory.m_count; i++)
    {
      long broker_id = ((Long)transitHistory.m_data[i]);
      visited[i] = broker_id;
    }

    return visited;
  }

  public synchronized int getHopCount()
  {
    if (transitHistory == null)
    {
      return 0;
    }
    return transitHistory.m_count;
  }

  public synchronized int getTargetSerializedLength()
  {
    // length of group count + group length
    int ret = 4;

    if (targetGroups == null)
    {
      return ret;
    }

    for (int i = 0; i < targetGroups.m_count; i++)
    {
      ret += StringUtil.lengthUTF((String)targetGroups.m_data[i]);
    }

    return ret;
  }

  public synchronized int getTargetCount()
  {
    if (targetGroups == null)
    {
      return 0;
    }

    return targetGroups.m_count;
  }

  public synchronized FastVector getTransitHistory()
  {
    // The live vector is returned, so changes made by the caller alter this object.
    return transitHistory;
  }

  public synchronized void addTargetGroup(String group)
  {
    if (targetGroups == null)
    {
      targetGroups = new FastVector();
    }

    targetGroups.addElement(group);
  }

  public synchronized void setTargetGroups(FastVector groups)
  {
    // Stores the given vector itself, and passing null clears the groups.
    targetGroups = groups;
  }

  public synchronized FastVector getTargetGroups()
  {
    return targetGroups;
  }

  // transit vector composition : first object is always hop count,
  // followed by the transit history and then the target groups
  public FastVector toTransitVector()
  {
    // For history [7, 9] and group "g" the result is [Integer 2, Long 7, Long 9, "g"]; no group
    // count is stored, so groups are whatever follows the history.
    FastVector ret = new FastVector();
    if (transitHistory != null)
    {
      ret.addElement(new Integer(transitHistory.m_count));
      for (int i = 0; i < transitHistory.m_count; i++)
      {
        ret.addElement(transitHistory.m_data[i]);
      }
    }
    else
    {
      ret.addElement(new Integer(0));
    }

    if (targetGroups != null)
    {
      for (int i = 0; i < targetGroups.m_count; i++)
      {
        ret.addElement(targetGroups.m_data[i]);
      }
    }

    return ret;
  }

  public synchronized boolean containsTarget(String groupName)
  {
    if (targetGroups == null)
    {
      return false;
    }
    for (int i = 0; i < targetGroups.m_count; i++)
    {
      // A null groupName throws NullPointerException as soon as any group exists.
      if (groupName.equals(((String)targetGroups.m_data[i])))
      {
        return true;
      }
    }
    return false;
  }

  // serialize / deserialize
  public synchronized void writeToStream(DataOutput out)
    throws IOException
  {
    out.writeByte(VERSION);
    if (transitHistory != null)
    {
      out.writeInt(transitHistory.m_count);
      for (int i = 0; i < transitHistory.m_count; i++)
      {
        out.writeLong(((Long)transitHistory.m_data[i]));
      }
    }
    else
    {
      out.writeInt(0);
    }

    writeTargetGroupsToStream(out);
  }

  public synchronized void readFromStream(DataInput in)
    throws IOException
  {
    // version byte, not checked
    in.readByte();
    int hops = in.readInt();
    // A count of zero or less leaves any existing history untouched; on a fresh instance it stays
    // null.
    if (hops > 0)
    {
      transitHistory = new FastVector();
      for (int i = 0; i < hops; i++)
      {
        transitHistory.addElement(new Long(in.readLong()));
      }
    }

    // now get target groups
    targetGroups = readTargetGroupsFromStream(in);
  }

  public synchronized void writeTargetGroupsToStream(DataOutput out)
    throws IOException
  {
    if (targetGroups != null)
    {
      out.writeInt(targetGroups.m_count);
      for (int i = 0; i < targetGroups.m_count; i++)
      {
        out.writeUTF((String)targetGroups.m_data[i]);
      }
    }
    else
    {
      // A null group vector is written as a zero count, which readTargetGroupsFromStream turns
      // back into null.
      out.writeInt(0);
    }
  }

  public static FastVector readTargetGroupsFromStream(DataInput in)
    throws IOException
  {
    FastVector ret = null;
    int targets = in.readInt();
    // A zero or negative count yields null instead of an empty vector.
    if (targets > 0)
    {
      ret = new FastVector();
      for (int i = 0; i < targets; i++)
      {
        ret.addElement(in.readUTF());
      }
    }

    return ret;
  }

  @Override
  public synchronized String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("LBS Tracking: Hops: [");
    sb.append(transitHistory == null ? 0 : transitHistory.m_count);
    sb.append("], Transit History: [");

    if (transitHistory != null)
    {
      for (int k = 0; k < transitHistory.m_count; k++)
      {
        try
        {
          if (k > 0) sb.append("-->");
          long id = ((Long)transitHistory.m_data[k]).longValue();
          // If the registrar lookup fails in any way, including returning null, the catch prints
          // the raw broker id instead.
          sb.append(AgentRegistrar.getAgentRegistrar().getClient(id).getUid());
        }
        catch (Exception e)
        {
          sb.append(transitHistory.m_data[k]);
        }
      }
    }

    sb.append("], Groups: [");

    if (targetGroups != null)
    {
      for (int k = 0; k < targetGroups.m_count; k++)
      {
        if (k > 0) sb.append(", ");
        sb.append(targetGroups.m_data[k]);
      }
    }

    sb.append("]");
    return sb.toString();
  }

  // message will be wrapped, tracking info goes into the wrapper payload
  public final static IMgram buildLBSTargetWrapper(IMgram m, LBSTrackingInfo info)
  {
    // The flag passed to the factory is true only when the hop count is 0 or 1.
    IMgram wrapper = MgramFactory.getMgramFactory().buildLBSTargetMessage(m,
                                                                          info.getHopCount() <= 1);
    DataOutput out = wrapper.getPayloadOutputStreamHandle();

    try
    {
      info.writeToStream(out);
      return wrapper;
    }
    catch (IOException ioe)
    {
      // On a write failure the warning is logged and null is returned, so callers must check for
      // null.
      SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());

      // not much can be done
      return null;
    }
  }

  public final static LBSTrackingInfo unmarshalLBTargetWrapper(IMgram m)
  {
    DataInput in = m.getPayloadInputStreamHandle();
    try
    {
      // A new instance is filled from the payload in the layout written by writeToStream; null is
      // returned if reading fails.
      LBSTrackingInfo info = new LBSTrackingInfo();
      info.readFromStream(in);
      return info;
    }
    catch (IOException e)
    {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
      return null;
    }
  }
 }
