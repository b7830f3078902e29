/*
 * Keeps receivers in a doubly linked list, each with a set of message group names assigned to it,
 * plus a round-robin cursor m_current. nextReceiver hands a group to the receiver at the cursor,
 * then moves the cursor on, wrapping from tail to head. removeReceiver unlinks a receiver and
 * moves the cursor off it if needed. writeSyncGroupAssignments logs one sync event for each
 * receiver that holds groups. None of the methods are synchronized.
 */
package progress.message.broker;

import java.util.HashSet;

import progress.message.zclient.DebugObject;

final class OpenReceiverTable extends DebugObject
  //-----------------------------------------------
{
  private OpenReceiverEntry m_head;
  private OpenReceiverEntry m_tail;
  /**
   * Receiver that gets the next group; null only while the list is empty.
   */
  private OpenReceiverEntry m_current;

  public OpenReceiverTable()
  {
    debugName("OpenReceiverTable");
  }

  /**
   * Linear search from the head, so with duplicate uids the first match is removed; returns null
   * when none matches.
   */
  public OpenReceiverEntry removeReceiver(long id)
  //----------------------------------------------
  {
    OpenReceiverEntry entry = m_head;
    while ((entry != null) && (entry.m_uid != id))
    {
      entry = entry.m_next;
    }

    if (entry == null)
    {
      return null;
    }

    // remove the found entry
    if (entry.m_prev != null)
    {
      entry.m_prev.m_next = entry.m_next;
    }
    if (entry.m_next != null)
    {
      entry.m_next.m_prev = entry.m_prev;
    }
    if (m_head == entry)
    {
      m_head = entry.m_next;
    }
    if (m_tail == entry)
    {
      m_tail = entry.m_prev;
    }
    // The cursor moves to the removed entry's successor or wraps to the head; removing the sole
    // entry leaves m_head null, so the cursor becomes null too.
    if (m_current == entry)
    {
      if (m_current.m_next == null)
      {
        m_current = m_head;
      }
      else
      {
        m_current = m_current.m_next;
      }
    }

    if (DEBUG)
    {
      dumpOpenReceiver("Dumping receivers after removing receiver " + id + "...");
    }

    return entry;
  }

  /**
   * Unlike removeReceiver, a missing receiver raises an AssertionError, described with uid and
   * appid if the client is registered. Returns whether the group was in the set.
   */
  public boolean removeGroup(long id, String group)
  //-----------------------------------------------
  {
    OpenReceiverEntry entry = m_head;
    while ((entry != null) && (entry.m_uid != id))
    {
      entry = entry.m_next;
    }
    if (entry == null)
    {
      String err;
      try
      {
        IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(id);
        err = new String("Queue receiver not found, uid = " + cc.getUid() + ", appid = " + cc.getAppid());
      }
      catch (EClientNotRegistered ex)
      {
        err = new String("Queue receiver not found (not registered), id = " + id);
      }
      throw new AssertionError(err);
    }
    return entry.m_table.remove(group);
  }

  /**
   * Appends at the tail without checking for duplicates; the cursor moves only when the list was
   * empty, so a new receiver waits its turn in the rotation.
   */
  public void addReceiver(long uid)
  //-------------------------------
  {
    OpenReceiverEntry entry = new OpenReceiverEntry(uid);
    if (m_tail == null)
    {
      m_current = m_tail = m_head = entry;
    }
    else
    {
      m_tail.m_next = entry;
      entry.m_prev = m_tail;
      entry.m_next = null;
      m_tail = entry;
    }
    if (DEBUG)
    {
      dumpOpenReceiver("Dumping receivers after adding receiver " + uid + "...");
    }
  }

  // nextReceiver will return -1 if there are no receivers.
  public long nextReceiver(String group)
  //------------------------------------
  {
    long ret = -1L;
    if (m_current != null)
    {
      ret = m_current.m_uid;
      m_current.m_table.add(group);
      if (m_current.m_next == null)
      {
        m_current = m_head;
      }
      else
      {
        m_current = m_current.m_next;
      }
    }
    if (DEBUG)
    {
      dumpOpenReceiver("Dumping receivers after assigning receiver " + ret +
                       " to group " + group);
    }
    return ret;
  }

  // Find the entry of the receiver with the given id
  public OpenReceiverEntry find(long id)
  //------------------------------------
  {
    OpenReceiverEntry ret = null;
    OpenReceiverEntry next = m_head;
    while (next != null)
    {
      if (next.m_uid == id)
      {
        ret = next;
        break;
      }
      else
      {
        next = next.m_next;
      }
    }
    return ret;
  }

  /**
   * An unknown id is ignored without error.
   */
  public void addGroupsToReceiver(long id, HashSet<String> groups)
  //--------------------------------------------------------------
  {
    OpenReceiverEntry entry = find(id);
    if (entry != null)
    {
      entry.m_table.addAll(groups);
    }
    if (DEBUG)
    {
      dumpOpenReceiver("Dumping receivers after adding groups to " +
                       "receiver " + id);
    }
  }

  // Write sync assigned groups
  public void writeSyncGroupAssignments(String queueName) throws ECannotFlushEvents
  //----------------------------------------------------------------------------
  {
    OpenReceiverEntry next = m_head;
    while (next != null)
    {
      long receiverId = next.m_uid;
      if (!next.m_table.isEmpty())
      {
        SyncQueueMsgGroupsEvt evt = new SyncQueueMsgGroupsEvt(queueName, receiverId);
        for (String group : next.m_table)
        {
          evt.addGroupName(group);
        }
        AgentRegistrar.getAgentRegistrar().getLogManager().tryAddEvent(evt, false);
      }
      next = next.m_next;
    }
  }

  /**
   * Called only under DEBUG; marks the entry the cursor points at.
   */
  private void dumpOpenReceiver(String title)
  {
    StringBuffer st = new StringBuffer(title + "\n");
    OpenReceiverEntry next = m_head;
    int index = 1;

    while (next != null)
    {
      st.append("Receiver[" + index + "]: id = " + next.m_uid + ", groups = {");
      for (String group : next.m_table)
      {
        st.append(" " + group + " ");
      }
      st.append("}");
      if (next == m_current)
      {
        st.append(" <- is the next group owner");
      }
      next = next.m_next;
      index++;
    }

    st.append("\nEnd of dumping open receiver(s).\n");
    debug(st.toString());
  }

  /**
   * Non-static inner class; a removed entry keeps its own m_prev and m_next links.
   */
  class OpenReceiverEntry
    //---------------------
  {
    long m_uid;
    HashSet<String> m_table;
    OpenReceiverEntry m_prev;
    OpenReceiverEntry m_next;

    OpenReceiverEntry(long uid)
    //-------------------------
    {
      m_uid = uid;
      m_table = new HashSet<>();
    }
  }
}
