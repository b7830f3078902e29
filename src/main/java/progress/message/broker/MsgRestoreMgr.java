/*
 * Tracks one in-progress restore per client id and logs begin and end events so that the state can
 * be rebuilt during recovery. beginRestore and endRestore bracket a restore at run time, and the
 * redo methods replay logged begin, sync and end events into m_currentRestorers. An end event
 * replayed before its RestoreData exists is parked in m_recoveredEndRestores until
 * recoverRedeliveries, which drops restores with a matching end and marks the rest's undelivered
 * messages as redelivered through setRedeliveries. writeSyncRecords logs a snapshot of the current
 * restores, and every access to both maps holds the m_currentRestorers lock.
 */
package progress.message.broker;

import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import progress.message.client.EGeneralException;
import progress.message.db.EDatabaseException;
import progress.message.dbq.IQueryCancelCheck;
import progress.message.dbsc.data.IDbUndelData;
import progress.message.zclient.DebugObject;

public class MsgRestoreMgr extends DebugObject {

  /**
   * Keyed by the Long client id with RestoreData values, so a client has at most one entry and a
   * later begin replaces an earlier one.
   */
  private HashMap m_currentRestorers = new HashMap();
  // cid --> rid
  private HashMap m_recoveredEndRestores = new HashMap();

  /**
   * These collaborators are read from the registrar once, at construction, so they must be
   * registered before this object is created.
   */
  private AgentRegistrar m_reg =  AgentRegistrar.getAgentRegistrar();
  private LogManager m_logMgr = m_reg.getLogManager();
  private BrokerDatabase m_brokerDb = m_reg.getBrokerDatabase();
  private MsgSaver m_msgSaver = m_reg.getMsgSaver();
	

  public MsgRestoreMgr() {
    super("MsgRestoreMgr");
    if (checkDebugFlags(64)) {
      debug("Started ");
    }
  }
	
  public void beginRestore(IClientContext cc, boolean remote, boolean SMO, boolean replicateOnly) {
    long cid = cc.getId();
    LogEvent evt = null;
    if(DEBUG)
      debug("beginRestore cid= " + cid + " remote= " + remote +
	    " SMO= " + SMO + " " + cc.getAppid());
	  
    synchronized(m_currentRestorers) {  // check to see if this is a redo of existing		  
      RestoreData rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      if(rdat != null) {
      	if(DEBUG)
	  debug("beginRestore: cid " + cid + " already exists; overwriting restore state ");
      }
      // The log sequence number becomes the restore id, which end and sync events must carry to
      // match this restore.
      long id =  m_logMgr.getSeqNo();

      int size = Config.GUAR_QUEUE.SIZE;
      // Only the begin event gets the caller's replicateOnly; the stored RestoreData is always
      // marked replicate-only, so the end event that endRestore writes for it is replicate-only
      // too.
      rdat = new RestoreData(cid, id, remote, SMO, size);
      //this is for zero sized in doubt queue, and also for if no in doubt events existed for this client that forced the restore
      //setting it tp true here ensures that it does not add to inconsistentClients hashtable
      rdat.replicateOnly = true; 
      evt = new MsgRestoreBeginEvt(cid, id, remote, SMO, size);
      evt.setReplicateOnly(replicateOnly);
      m_currentRestorers.put(new Long(cid), rdat);
    }
    if (evt!=null)
    {
      // The event is logged outside the lock; the second argument is the negation of the event's
      // replicate-only flag.
      m_logMgr.addEvent(evt,!evt.isReplicateOnly());
    }
  }
	
  public void endRestore(long clientId) {
    LogEvent evt = null;
    RestoreData rdat = null;

    if(DEBUG)
      debug("endRestore cid= " + clientId);
    
    synchronized (m_currentRestorers) {
      rdat = (RestoreData) m_currentRestorers.get(new Long(clientId));
    }
    // The lookup and the removal take the lock separately, with the end event logged in between.
    if(rdat != null) {
      evt = new MsgRestoreEndEvt(rdat.m_cid, rdat.m_rid);
      
      evt.setReplicateOnly(rdat.replicateOnly);
      m_logMgr.addEvent(evt,!rdat.replicateOnly);
      synchronized (m_currentRestorers) {
        m_currentRestorers.remove(new Long(clientId));
      }
    }
    else if (checkDebugFlags(64))
      debug("EndRestore; cid not found " + clientId);
  }

  //Perform initial simple processing for each recoverd restore;
  //if not a redelivery, update DeliverAckTable to set redelivery
  public void recoverRedeliveries(boolean recoveryFromLog) 
  {
    synchronized (m_currentRestorers) {
      if (checkDebugFlags(64)) {
	debug("recoverRedeliveries: starting: m_recoveredEndRestores.size= " + m_recoveredEndRestores.size() + " m_currentRestorers.size= " + m_currentRestorers.size() + " recoveryFromLog= " + recoveryFromLog); 
      }
      //Since  MsgRestoreEndEvt replay happens before recovery of inDoubts, handle that case
      Iterator it = m_recoveredEndRestores.keySet().iterator();
      while(it.hasNext())
      {
        Long cidL = (Long)it.next();
	RestoreData rdat = (RestoreData) m_currentRestorers.get(cidL);
	if (rdat != null) {
          long rid = ((Long)m_recoveredEndRestores.get(cidL)).longValue();
          // An end event with a different rid leaves the restore in place and is discarded by the
          // clear below.
          if (rid == rdat.m_rid) {
	    m_currentRestorers.remove(cidL);
	  }
        }
      }
      m_recoveredEndRestores.clear();
      if (checkDebugFlags(64)) {
        debug("recoverRedeliveries: applied recoveredEndRestores:  m_currentRestorers.size= " + m_currentRestorers.size()); 
      }
		
      // The loop walks a clone because it removes entries from m_currentRestorers as it goes.
      it = ((HashMap)m_currentRestorers.clone()).values().iterator();
      while(it.hasNext()) {
        RestoreData rdat =   (RestoreData)it.next(); 
	IClientContext cc = null;
	try {
	  cc = m_reg.getClient(rdat.m_cid);
	} catch (EClientNotRegistered ex) {
	  // An unregistered client's restore is dropped without marking any redeliveries.
	  m_currentRestorers.remove(new Long(rdat.m_cid));
	  continue;
	}

	if (checkDebugFlags(64) && cc != null) {
	  debug("recoverRedeliveries: recovered " + rdat.m_cid + " state= " + cc.getState() + " " + cc.getAppid());
	}

        // When recovering from the log, every remaining restore, including an XOnce client's, is
        // processed and removed.
        if (recoveryFromLog) {
	  setRedeliveries(rdat);
	  m_currentRestorers.remove(new Long(rdat.m_cid));
	  continue;
	}
        if (cc.isXOnce()) {
	  //XOnce clients keep their restore state here
	  continue;	
	}
	// Non-XOnce clients are processed and removed, so after a non-log recovery only XOnce entries
	// remain.
	setRedeliveries(rdat);
	m_currentRestorers.remove(new Long(rdat.m_cid));
      }
      if(checkDebugFlags(64))
      {
	debug("recoverRedeliveries complete; m_currentRestorers.size= " + m_currentRestorers.size()); 
      }  
    }
  }
    
  private void setRedeliveries(RestoreData rdat)
  {
    // Number of rows requested per query; a configured zero means 400.
    int restoreMsgsCt = Config.RESTORE_MSGS_COUNT;
    if (restoreMsgsCt == 0) {
      // As default number, read 400 rows at a time
      restoreMsgsCt = 400;
    }
    // pos tracks the read position for local messages and rpos the position for remote-broker
    // messages of an SMO durable.
    MsgRestorePos pos = new MsgRestorePos();
    MsgRestorePos rpos = new MsgRestorePos();


    //  Before redelivering, check to see if there are any deletes for this
    //  client that were recovered and may not have been processed via catch-up.
    //  If so set the position flags to the msgId of the max delete.
    long msgId =  AgentRegistrar.getAgentRegistrar().getDeleteSubscriptionManager().getMaxDeleteMsgId(rdat.m_cid);
				
    // A result of -1 means no recovered delete; otherwise both positions start at that message id
    // with their sequence numbers unchanged.
    if (msgId > -1) {
      pos.update(msgId, pos.getSeqno());
      rpos.update(msgId, rpos.getSeqno());
    }
			
    try {
      List undelBatch = null;
      int totsize=0;     
      int ctRedelivered=0;
      int ctProcessed=0;
      boolean continueRestore = true;

      // read in batches until the in-doubt size limit is reached or no more rows come back
      while(continueRestore){
	if(rdat.m_SMO) {
	  // The cancel check never cancels, so each query runs to completion.
	  undelBatch = m_brokerDb.restoreMsgsForSMODurable(new IQueryCancelCheck(){
	    public boolean cancelQuery() {return false;}
	    public void beginDbWork(){};
	    public void endDbWork(){};}, rdat.m_cid, rdat.m_remote, pos,
	    rpos, restoreMsgsCt, false, 0);
	} else {
	  undelBatch = m_brokerDb.restoreMsgs(new IQueryCancelCheck(){
	    public boolean cancelQuery() {return false;}
	    public void beginDbWork(){};
	    public void endDbWork(){};}, rdat.m_cid, pos,
	    restoreMsgsCt, false, 0);
	}
	if (undelBatch == null) {
	  continueRestore=false;
	  break;
	}
      
	Iterator undelIt = undelBatch.iterator();
	while (undelIt.hasNext()) {
	  IDbUndelData undel = (IDbUndelData) undelIt.next();
	  // A message that would bring the total to the limit or beyond stops the restore uncounted:
	  // with a limit of 1000 and 900 already counted, a 100-byte message gives 1000 >= 1000 and
	  // stops, so the total stays below the limit.
	  if ((undel.getMessageSize() + totsize) >= rdat.m_maxSizeInDoubt ) {
	    continueRestore = false;
	    break;
	  }
	  ctProcessed++;
	  totsize += undel.getMessageSize();
					
	  // Only messages not yet flagged as redelivered are updated and counted.
	  if (!undel.getRedelivery()) {
	    m_msgSaver.updateMsg(rdat.m_cid, undel.getMessageId() , undel.getMessageId(), null, true);
	    ctRedelivered++;
	  }
	  //messages from a remote broker for an SMO durable advance the remote position
	  if(rdat.m_SMO && undel.getFromRemoteBroker()) {
	    rpos.update(undel.getMessageId(), undel.getSequenceNumber());
	  } else {
	    pos.update(undel.getMessageId(), undel.getSequenceNumber());
	  }
	}
	// A short batch means the database has no more rows; a full batch loops for the next one
	// unless the size limit ended the restore.
	if (undelBatch.size() < restoreMsgsCt) {
	  break;
	}
      }
      if (checkDebugFlags(64)) {
	debug("recoverRedeliveries: cid= " + rdat.m_cid + " numProcessed= " + ctProcessed + " numRedelivered= " + ctRedelivered + " sizeProcessed= " + totsize);
      }
    } catch (EDatabaseException edbx) {
      edbx.printStackTrace();
    } catch (EGeneralException egx) {
      egx.printStackTrace();
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    } catch (InterruptedIOException ex) {
      ex.printStackTrace();
    }
  }
	
  public void redoMsgRestoreBeginEvt(MsgRestoreBeginEvt evt) {
    if(DEBUG)
      debug("redoMsgRestoreBeginEvt starting: cid= "  + evt.getCid() + " rid= " + evt.getRestoreId());

    synchronized(m_currentRestorers) {  // check to see if this is a redo of existing		  
      long cid = evt.getCid();
      RestoreData rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      if(rdat != null) {
	// An event with a lower rid than the stored one is ignored, the same rid returns early, and a
	// higher rid replaces the entry.
	if (evt.getRestoreId() <= rdat.m_rid) {
	  if(evt.getRestoreId() == rdat.m_rid)
	    return;//This take care of recovery of zero sized in doubt queue 

	  if (checkDebugFlags(64)) {
	    debug("redoMsgRestoreBeginEvt: RestoreData exists for a newer rid: cid= " + cid + " rid= " + rdat.m_rid + " evt= " + evt.toString() );
	  }
	} else {
	  rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
	  m_currentRestorers.put(new Long(cid), rdat);
	}
      } else {
	rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
	m_currentRestorers.put(new Long(cid), rdat);
      }
    }
  }	

  public void redoMsgRestoreEndEvt(MsgRestoreEndEvt evt) {
    synchronized (m_currentRestorers) {
      long cid = evt.getCid();
      RestoreData rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      // The end event arrived before its begin, so removal waits for recoverRedeliveries.
      if(rdat == null) {
	//Must defer removing from currentRestorer until redoing redeliveries		   
	m_recoveredEndRestores.put(new Long(cid), new Long(evt.getRestoreId()));
      } else if(evt.getRestoreId() == rdat.m_rid) {
	m_currentRestorers.remove(new Long(cid));
      } else {
	// An end event whose rid does not match the stored restore is ignored.
	if (checkDebugFlags(64)) {
	  debug("redoMsgRestoreSyncEvt: RestoreData exists for a different rid: cid= " + cid + " rid= " + rdat.m_rid + " evt= " + evt.toString() );
	}
      }
    }
  }

  /**
   * Applies the same rid rules as redoMsgRestoreBeginEvt, so a sync event can recreate a restore
   * whose begin event is no longer replayed.
   */
  public void redoSyncMsgRestoreEvt(SyncMsgRestoreEvt evt) {
    synchronized (m_currentRestorers) {
      long cid = evt.getCid();
      RestoreData rdat = (RestoreData) m_currentRestorers.get(new Long(cid));
      if(rdat != null) {
        if(evt.getRestoreId() <= rdat.m_rid) {
	  if(evt.getRestoreId() == rdat.m_rid)
	    return;//This take care of recovery of zero sized in doubt queue 
			
	  if (checkDebugFlags(64)) {
	    debug("redoMsgRestoreSyncEvt: RestoreData exists for a newer rid: cid= " + cid + " rid= " + rdat.m_rid + " evt= " + evt.toString() );
	  }
        } else {
          rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
          m_currentRestorers.put(new Long(cid), rdat);
	}
      } else {
        rdat = new RestoreData(evt.getCid(), evt.getRestoreId(), evt.getRemote(), evt.getSMO(), evt.getSize());
        m_currentRestorers.put(new Long(cid), rdat);
      }
    }
  }	

  public void writeSyncRecords() throws ECannotFlushEvents  {
    HashMap currentRestores = null;
    synchronized (m_currentRestorers) {
      // The map is cloned under the lock and the events are logged outside it.
      currentRestores = (HashMap)m_currentRestorers.clone();
    }
    Iterator it = currentRestores.values().iterator();
    int i=0;
    while (it.hasNext()) {
      RestoreData dat = (RestoreData)it.next();
      LogEvent evt = new SyncMsgRestoreEvt(dat.m_cid, dat.m_rid, dat.m_remote, dat.m_SMO, dat.m_maxSizeInDoubt);
      m_reg.getLogManager().tryAddEvent(evt, false);
      i++;
    }
    if (checkDebugFlags(64)) {
      debug("writeSyncRecords: wrote " + i + " events");
    }
  }

  /**
   * Marks redeliveries for the client's restore and then, through endRestore, logs the end event
   * and removes the entry; a client with no restore returns at once.
   */
  public void clearRestoreState(long cid) 
  {
    RestoreData rdat = null;
    synchronized (m_currentRestorers) {
      rdat = (RestoreData)m_currentRestorers.get(new Long(cid));	
    }	
    if (rdat == null) {
      return;
    }
    if (DEBUG) {
      debug("Clearing restore state " + cid);
    }
    setRedeliveries(rdat);
    //removes from currentrestorers and logs the end event
    endRestore(cid);
  }

  public String toString() {
    return "MsgRestoreMgr";
  }

  /**
   * Restore state for one client; the outer class reads its private fields directly.
   */
  static public final class RestoreData {
    private long m_cid;
    private long m_rid;
    private boolean m_remote;
    private boolean m_SMO;
    private int m_maxSizeInDoubt;
    /**
     * Defaults to false and is set true only by beginRestore, so entries rebuilt by replay make
     * endRestore log its event with replicate-only false.
     */
    private boolean replicateOnly;

    RestoreData( long cid, long rid, boolean remote, boolean SMO, int size) {
      m_cid = cid;
      m_rid = rid;
      m_remote = remote;
      m_SMO = SMO;
      m_maxSizeInDoubt = size;
    }
  }
}
