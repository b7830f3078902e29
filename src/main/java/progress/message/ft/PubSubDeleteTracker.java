/*
 * Pairs up delete notifications for published messages, keyed by client id and then tracking id. A
 * notification that matches a pending one completes or cancels it, and unmatched ones stay
 * pending. msgDelete records or matches entries under the object lock. syncBegin moves the current
 * map aside as a backup and starts a fresh one, and syncEnd drops that backup. completeRecovery
 * issues every pending entry marked for deletion through the message saver, then clears all state.
 * Going over MAX_DELETE_SIZE pending entries does the same.
 */
package progress.message.ft;

import java.util.HashMap;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IPubSubDeleteTracker;
import progress.message.broker.MsgSaver;
import progress.message.broker.SubjectDeleteTracker;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public class PubSubDeleteTracker extends DebugObject implements
        IPubSubDeleteTracker {

  /**
   * Maps a Long client id to a map from Long tracking id to DeleteTracker.
   */
  private HashMap  m_deletes = new HashMap();

  /**
   * Snapshot set by syncBegin; new notifications never match its entries, because msgDelete
   * searches only m_deletes.
   */
  private HashMap  m_backupDeletes;

  private static final int MAX_DELETE_SIZE = 1000;
  
  /**
   * Raised once for each new tracker and lowered each time a tracker is removed.
   */
  private int m_deleteCount = 0;
  
  public PubSubDeleteTracker()
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "PubSubDeleteTracker" : null);
  }

  public synchronized void msgDelete(long clientId, long tracking,
                                     boolean subjectAck, short subjectTracking,
                                     boolean performDelete) {
    DeleteTracker tracker;
    Long lClientId = new Long(clientId);
    Long lTracking = new Long(tracking);

    HashMap messageIds = (HashMap) m_deletes.get(lClientId);
    if (messageIds == null) {
      messageIds = new HashMap();
      m_deletes.put(lClientId, messageIds);
    }

    // Example: a subject ack for client 5, tracking 9, subject 3 creates a partial tracker holding
    // 3 and raises the count to 1. A second ack for subject 3 removes it, empties the set, drops
    // the entry and the client map, and brings the count back to 0.
    tracker = (DeleteTracker) messageIds.get(lTracking);
    if (tracker == null) {
      if(DEBUG)debug("MessageDelete Tracking: cid =" + lClientId + " mid=" + lTracking);
      if (subjectAck) {
        tracker = new DeleteTracker(tracking, clientId,
                                    performDelete);
        tracker.addDeletedSubject(subjectTracking);
        messageIds.put(lTracking, tracker);
      } else {
        messageIds.put(lTracking, new DeleteTracker(
                                                    performDelete));
      }
      m_deleteCount++;
    } else {
      if(DEBUG)debug("MessageDelete Complete: cid =" + lClientId + " mid=" + lTracking);
      if (subjectAck) {
        // Subject acks against a tracker already marked full are ignored, which also avoids
        // touching the subject set that setFullDelete has nulled.
        if (!tracker.isFullDelete()) {
          if (tracker.getSubjectIds().remove(new Short(subjectTracking))) {
            if (tracker.getSubjectIds().isEmpty()) {
              // full delete
              messageIds.remove(lTracking);
              m_deleteCount--;
            }
          } else {
            // performDelete can only turn the flag on, never off, so one request to delete is
            // enough for the entry to be issued later.
            if (performDelete && !tracker.shouldDoDelete()) {
              tracker.m_doDelete = true;
            }
            tracker.addDeletedSubject(subjectTracking);
          }
        }
      } else {
        // full delete
        if (!tracker.m_fullDelete) {
          // A first whole-message notice on an existing entry upgrades it to full and drops its
          // subjects; a second such notice removes it.
          tracker.setFullDelete();
          if (performDelete && !tracker.shouldDoDelete()) {
            tracker.m_doDelete = true;
          }
        } else {
          messageIds.remove(lTracking);
          m_deleteCount--;
        }
      }
      if (messageIds.size() == 0) {
        m_deletes.remove(lClientId);
      }
    }
    // Check to see if we need to clear the queue
    if (m_deleteCount > MAX_DELETE_SIZE) {
      if(DEBUG)this.debug("Max delete size reached");
      issueDeletes(m_backupDeletes);
      issueDeletes(m_deletes);
      reset();
    }

  }

  public synchronized void syncBegin() {
    m_backupDeletes = m_deletes;
    m_deletes = new HashMap();
  }

  public synchronized void syncEnd() {
    if (null != m_backupDeletes) {
      // Drops the snapshot without issuing any of its deletes.
      m_deleteCount -= m_backupDeletes.size();
      m_backupDeletes = null;
    }
  }

  public synchronized void completeRecovery() {
    issueDeletes(m_backupDeletes);
    issueDeletes(m_deletes);
    reset();
  }

  private void issueDeletes(HashMap map) {
    if (null != map && map.size() > 0) {
      MsgSaver saver = AgentRegistrar.getAgentRegistrar().getMsgSaver();
      DeleteTracker tracker;

      for (Iterator cidIter = map.keySet().iterator(); cidIter.hasNext();) {
        Long cid = (Long) cidIter.next();
        HashMap messageIds = (HashMap) map.get(cid);
        if (messageIds != null) {
          for (Iterator midIter = messageIds.keySet().iterator(); midIter.hasNext();) {
            Long mid = (Long) midIter.next();
            tracker = (DeleteTracker) messageIds.get(mid);
            // Only entries flagged for deletion are issued. Full ones delete the whole message
            // using the map keys, and partial ones issue one delete per remaining subject using
            // the tracker's own ids.
            if (tracker.shouldDoDelete()) {
              if (tracker.isFullDelete()) {
                if(DEBUG)this.debug("Issuing complete Recovery delete: " + mid + " " + cid);
                saver.deleteMsg(cid.longValue(), mid.longValue(), -1, false);
              } else {
                for (Iterator sids = tracker.getSubjectIds().iterator(); sids.hasNext();) {
                  saver.deleteMsg(tracker.getClientId(), tracker.getMessageId(), -1, false, true,
                                  ((Short) sids.next()).shortValue());
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Clears both maps and the count; every caller in this class already holds the lock.
   */
  public void reset() {
    m_deletes.clear();
    m_backupDeletes = null;
    m_deleteCount = 0;
  }

  private class DeleteTracker extends SubjectDeleteTracker {

    private boolean m_doDelete   = false;

    private boolean m_fullDelete = false;

    /**
     * Whole-message tracker with no subject set.
     */
    DeleteTracker(boolean doDelete)
    {
      m_doDelete = doDelete;
      m_fullDelete = true;
    }

    /**
     * Subject-level tracker that starts partial; addDeletedSubject fills its subject set.
     */
    DeleteTracker(long messageId, long clientId, boolean doDelete)
    {
      super(messageId, clientId);
      m_doDelete = doDelete;
      m_fullDelete = false;
    }

    final boolean shouldDoDelete()
    {
      return m_doDelete;
    }

    final boolean isFullDelete()
    {
      return m_fullDelete;
    }

    final void setFullDelete()
    {
      this.m_fullDelete = true;
      this.m_subjectIds = null;
    }
  }

}
