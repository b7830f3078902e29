/*
 * Synchronizes the queue message database between an active and a standby broker during dynamic
 * sync, on a thread whose role picks the side. The active snapshots its highest and lowest stored
 * message ids under the database lock and exchanges them with the standby through a
 * "QUEUE_DB_SYNC_EXCHANGE" request. It then lets the tracker reconcile and reports the last
 * tracking number to the queue message saver. The standby's replication callback only queues
 * incoming requests, and this thread handles them one at a time: the tracking number exchange,
 * batches of in-doubt ids, and an end marker that trims leftover in-doubt messages and ends the
 * loop. Running min/max fields carry state from one in-doubt batch to the next.
 */
package progress.message.ft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.QueueMsgSaver;
import progress.message.dbq.IPtpDBQ;
import progress.message.msg.IMgram;
import progress.message.util.PriorityQueue;
import progress.message.zclient.DebugThread;

public class QueueMsgDynSyncer extends DebugThread {
	private DynamicSyncManager m_dsm;
	private ReplicationManager m_rm;
	private QueueMsgSaver m_qmsgSaver;
	private IPtpDBQ m_ptpDBQ;
	/**
	 * 1 runs the active loop and 2 the standby loop; for any other value threadMain does nothing.
	 */
	private int m_role = -1;
	private DynamicSyncDBQMsgsTracker m_dbqMsgsTracker;
	/**
	 * Last exception hit while serving a standby request, recorded at the same point the request
	 * is treated as failed.
	 */
	private Throwable m_err = null;
	/**
	 * Set only by completeStandbySync; standbyLoop checks it before taking each request, so the
	 * end marker is the normal way out of that loop.
	 */
	private boolean m_syncComplete = false;
	/**
	 * Lowest and highest in-doubt ids received from the active over all IN_DOUBT_RESOLUTION
	 * batches, -1 until the first batch arrives; completeStandbySync keeps standby messages inside
	 * this span.
	 */
	private long m_minActiveIndoubt = -1;
	private long m_maxActiveIndoubt = -1;
	/**
	 * Upper bound of the previous in-doubt batch, so the next standby query starts just above it
	 * and no id range is scanned twice.
	 */
	private long m_lastMax = -1;

	public QueueMsgDynSyncer (DynamicSyncManager dsm, int role) {
		super("QueueMsgDynSyncer");
		m_dsm = dsm;
		m_rm = m_dsm.getReplicationManager();
		m_role = role;
		// initialize queue message saver
		AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
		m_qmsgSaver = reg.getQueueMsgSaver();
		// initialize the ptp dbq table
		m_ptpDBQ = reg.getBrokerDatabase().getIPtpDBQ();
		// initialize queue message tracker
		m_dbqMsgsTracker = new DynamicSyncDBQMsgsTracker(m_dsm); 
		// Only the standby (role 2) registers the request handler and creates the request queue;
		// for any other role m_requestQueue stays null.
		if (m_role == 2) {
			// Register an IRequestHandler to handle the QueueMsgDynamicSync 
			// request sent from the active to to the standby
			IRequestHandler m_requestHandler = new IRequestHandler() {
				public void handleRequest(IMgram m) {
					// get the tracking # of the request
					long replyTracking = FTMgramFactory.getRequestReplyTracking(m);	
					// get the payload of the IMgram as a byte[]
					byte[] data = m.getRawBody();
					// parse the request
					int offset = 8; // request data starts after the first 8 bytes of the body
					// The handler only queues the request; parsing and database work happen later
					// on this syncer's own thread in standbyLoop.
					enqueueRequest(replyTracking, data, offset);
				}
			};
			m_rm.registerRequestHandler("QUEUE_DB_SYNC_EXCHANGE", m_requestHandler);  
			m_requestQueue = new PriorityQueue(1);
			m_rm.getReplicationDemultiplexer().getStandbyDBQMsgs();
		}
	}
	
	DynamicSyncDBQMsgsTracker getDynamicSyncDBQTracker() {
		return m_dbqMsgsTracker;
	}

	/**
	 * Either a request from the active (reply tracking, raw body and payload offset) or, when
	 * m_isEnd is set, the end marker carrying the last replicated tracking number.
	 */
	private static class DBQMessageSyncRequest {
		long m_replyTracking;
		byte[] m_requestData;
		int m_offset;
		boolean m_isEnd = false;
		long m_lastTracking;
		
		DBQMessageSyncRequest (long tracking, byte[] data, int offset) {
			m_replyTracking = tracking;
			m_requestData = data;
			m_offset = offset;
			m_isEnd = false;
		}
		
		DBQMessageSyncRequest (long lastTracking) {
			m_isEnd = true;
			m_lastTracking = lastTracking;
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so this null does not overwrite the
	 * queue the constructor creates for role 2.
	 */
	private PriorityQueue m_requestQueue = null;
	/**
	 * Request type codes, written as the first int of each request body and read back by
	 * processActiveRequest.
	 */
	static final int
		TRACKING_NUMBERS_XCHANGE = 0,
		IN_DOUBT_RESOLUTION = 1;


	private void enqueueRequest (long replyTracking, byte[] requestData, int offset) {
		if (DEBUG) {
			debug ("receivng active's request...");
		}
		m_requestQueue.enqueue(
				new DBQMessageSyncRequest(replyTracking, requestData, offset), 0);
	}
	
	/**
	 * Queues an end marker; when standbyLoop takes it, processActiveRequest calls
	 * completeStandbySync, which trims the standby and stops the loop.
	 */
	public void endStandbyDynamicSync (long lastTracking) {
		m_requestQueue.enqueue( new DBQMessageSyncRequest (lastTracking), 0);
	}
	
	/**
	 * Blocks until a request is queued; an interrupt propagates out of standbyLoop and ends the
	 * thread.
	 */
	private DBQMessageSyncRequest getNextRequest () throws InterruptedException {
		DBQMessageSyncRequest req = (DBQMessageSyncRequest)m_requestQueue.dequeueWait();
		if (DEBUG) {
			debug ("processing active's request...");
		}
		return req;
	}
	
	/**
	 * The end marker skips decoding and goes straight to completeStandbySync. Otherwise the first
	 * int picks the handler. An unknown type leaves handled true, so no reply is sent. An
	 * exception or a false result from a handler sends an error reply, and the false return makes
	 * standbyLoop stop.
	 */
	private boolean processActiveRequest (DBQMessageSyncRequest request) {
		long replyTracking = request.m_replyTracking;
		byte[] requestData = request.m_requestData;
		int offset = request.m_offset;
		boolean isEnd = request.m_isEnd;
		boolean handled = true;
		if (isEnd) {
			completeStandbySync(request.m_lastTracking);
			return true;
		}

		try {
			ByteArrayInputStream bis = 
				new ByteArrayInputStream(requestData, offset, requestData.length-1);
			DataInputStream data = new DataInputStream(bis);
			int type = data.readInt();

			if (DEBUG) {
				debug("request type = " + type);
			}
			switch (type) {
				case TRACKING_NUMBERS_XCHANGE: {
						if (DEBUG) {
							// Send standby tracking numbers to the active
							debug("Active tracking numbers received - send standby tracking numbers.");
						}
						handled = sendStandbyTrackingNumbers(data, replyTracking);
						break;
					}
				case IN_DOUBT_RESOLUTION: {
						handled = sendInDoubtReply(data, replyTracking);
						break;
					}
				default:
					break;
			}
		} catch (Exception ex){
			if (DEBUG) {
				ex.printStackTrace();
			}
			m_err = ex;//$JL-EXC$
			handled = false;
		}
		if (!handled) {
			sendErrorReply(replyTracking);
		}
		return handled;
	}
	
	/**
	 * Request body is int 0, long max, long min; the reply body is a success boolean followed by
	 * the standby's max and min. A failed send, a false join, a missing reply, a false flag or a
	 * read error all return false, which makes activeLoop abort.
	 */
	private boolean sendActiveTrackingNumbers (long max, long min) 
																		throws InterruptedException {
		// the active sends MAX, MIN trackingids to the standby,
		// and waits for the reply to get sent back by the standby.
		if (DEBUG) {
			debug("sending tracking numbers to standby, max = " + max + ", min = " + min);
		}
		// Send the request to the standby
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream request = new DataOutputStream (bos);
		try {
			request.writeInt(TRACKING_NUMBERS_XCHANGE);
			request.writeLong(max);
			request.writeLong(min);
			request.close();
		} catch (IOException ioe) {
			if (!Broker.exiting) {
				ioe.printStackTrace();
			}
			return false;
		}
		ReplicationManager.ReplicationRequest job = m_rm.sendRequest("QUEUE_DB_SYNC_EXCHANGE", bos.toByteArray());
		if (job == null) {
			if (DEBUG) {
				debug("Failed to send active's tracking numbers, max = " + max + ", min = " + min);
			}
			return false;
		}
		IMgram reply = null;
		// join waits for the standby's reply; the reply is read only when join returns true.
		if (job.join()) {
			reply = job.getReplyMgram();
		}
		if (reply != null) {
			ByteArrayInputStream bis = new ByteArrayInputStream(reply.getRawBody());
			DataInputStream data = new DataInputStream(bis);

			try {
				// flag indicating if the processing of the standby tracking numbers was 
				// successful
				if (!data.readBoolean()) {
					return false;
				}
				// standby MAX, MIN tracking numbers in the reply
				long standbyMax = data.readLong();
				long standbyMin = data.readLong();
				if (DEBUG) {
					debug("received standby tracking numbers, max = " + 
							  standbyMax + ", min = " + standbyMin);
				}
				// The standby numbers are stored and sorted here so that reconcile in activeLoop
				// can work with both sides' values.
				m_dbqMsgsTracker.setStandbyTrackings(standbyMax, standbyMin);
				m_dbqMsgsTracker.sort();
			} catch (IOException ioe) {
				if (!Broker.exiting) {
					ioe.printStackTrace();
				}
				return false;
			}
			return true;
		} else {
			if (DEBUG) {
				debug("Failed to exchange tracking numbers with standby - no reply.");
			}
			return false;
		}
	}
	
	/**
	 * Passes the last tracking number, or -1 when the active table was empty, to the saver's
	 * dynamicSyncDone; no message is built here.
	 */
	private void sendSyncComplete (long lastTracking) throws InterruptedException {
		// Notify the standby of the completion of db msg sync
		if (DEBUG) {
			debug("notify the standby of the completion of queue message sync.");
		}
		m_qmsgSaver.dynamicSyncDone(lastTracking);
	}
	
	/**
	 * The reply body is a single false, which the active reads first as the success flag in
	 * sendActiveTrackingNumbers.
	 */
	void sendErrorReply (long replyTracking) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream (bos);
		try {
			reply.writeBoolean(false);
			reply.close();
		} catch (IOException ioe) {
			if (DEBUG) {
				ioe.printStackTrace();
			}
			return;
		}
		m_rm.sendReply(replyTracking, bos.toByteArray());
	}
	
	/**
	 * Reads the active's max and min, then snapshots the standby table's max and min under the
	 * database lock. It lets the tracker sort and find an in-doubt range, deletes that range, and
	 * replies true, max, min. If the snapshot returns null, both values stay -1 and are sent that
	 * way.
	 */
	boolean sendStandbyTrackingNumbers (DataInputStream request, 
		     														long replyTracking) throws IOException {


	if (checkDebugFlags(64))	debug("sendStandbyTrackingNumbers starting");

	  // set active tracking numbers
		m_dbqMsgsTracker.setActiveTrackings(request.readLong(), request.readLong());
		request.close();
		// take a snapshot of MAX, MIN id in the standby db queue messages table
		long max = -1;
		long min = -1;
		boolean releaseLock = false;
		try {
			m_ptpDBQ.acquireLock();
			releaseLock = true;
			Long[] result = m_ptpDBQ.getMaxMinMessageIds();
			if (result != null) {
  			if ((result[0]) != null) max = result[0].longValue();
  			if ((result[1]) != null) min = result[1].longValue();
  			m_dbqMsgsTracker.setStandbyTrackings(max, min);
  			if (DEBUG) {
  				debug("standby db snapshot taken, max id = " + max + ", min id = " + min);
  			}
				m_ptpDBQ.commit();
			}
		} catch (Exception ex) {
			if (!Broker.exiting && DEBUG) {
				ex.printStackTrace();
			}
			m_err = ex;//$JL-EXC$
			return false;
		} finally {
			// releaseLock becomes true only after acquireLock returns, so a failed acquire never
			// releases a lock that is not held.
			if(releaseLock)m_ptpDBQ.releaseLock();
		}
		
		m_dbqMsgsTracker.sort();
		m_dbqMsgsTracker.deleteMTD();
		// The in-doubt range is removed both from the database, through the saver, and from the
		// in-memory StandbyDBQMsgs, so the two agree before the reply goes out.
		if (m_dbqMsgsTracker.getInDoubt() != null) {
			long lower = m_dbqMsgsTracker.getInDoubt().m_lower;
			long upper = m_dbqMsgsTracker.getInDoubt().m_upper;
			if (checkDebugFlags(64))	
				debug("sendStandbyTrackingNumbers: Deleting indoubt messages; lower= "+lower+
						" upper= "+upper);
			// Clean up the in-doubt messages that came from active in standby
			
	  // remove all of these messsages
	  m_qmsgSaver.deleteMsgs(lower, upper);
	  // make sure those messages are deleted in database before dynamic sync is complete
	  try {
	  	// Flushing makes the queued deletes reach the database before the reply lets the active
	  	// continue; an interrupt is re-flagged on the thread and the reply is still sent.
	  	m_qmsgSaver.flush();
	  } catch (InterruptedException e) {
	  	Thread.currentThread().interrupt();
	  }
	  int ct = m_dsm.getStandbyDBQMsgs().removeBatch(lower, upper);

	  if (checkDebugFlags(64))	
	  	debug("Completed deleting indoubt messages; lower= "+lower+
				" upper= "+upper+" count= "+ct);
	  
		}
		// send the reply to the active
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream reply = new DataOutputStream (bos);
		try {
			reply.writeBoolean(true);// successful
			reply.writeLong(max);
			reply.writeLong(min);
			reply.close();
		} catch (IOException ioe) {
			if (!Broker.exiting) {
				ioe.printStackTrace();
			}
			m_err = ioe;//$JL-EXC$
			return false;
		}
		m_rm.sendReply(replyTracking, bos.toByteArray());

if (checkDebugFlags(64))	debug("sendStandbyTrackingNumbers completed");
	  
		return true;
	}
	
	/**
	 * Reads a count and then that many longs. Standby ids within the scanned span that the active
	 * does not list are deleted. The ids the active lists but the standby lacks go back as true,
	 * count, then the ids in ascending order. Example: the active sends 5, 7, 9 and the standby
	 * holds 5, 6, 9, so 6 is deleted and 7 is requested.
	 */
	boolean sendInDoubtReply (DataInputStream request, long replyTracking) throws IOException {

	// read the in-doubt tracking ids from the active
	TreeMap activeInDoubts = new TreeMap();
	// The TreeMap serves as a sorted set: every value is this shared placeholder, and duplicate
	// ids collapse into one key.
	Object dummyObj = new Object();
	long tracking = -1;
	int count = request.readInt();

if (checkDebugFlags(64))	
	debug("sendInDoubtReply: received "+count+" in-doubt trackings from active.");

	for (int i = 0; i < count; i++) {
		tracking = request.readLong();
		activeInDoubts.put(new Long(tracking), dummyObj);
		if (DEBUG) {
			debug("received in-doubt tracking " + tracking + " from active.");
		}
	}

	// With a count of zero the map is empty and lastKey throws, which processActiveRequest turns
	// into an error reply.
	long max = ((Long)activeInDoubts.lastKey()).longValue();
	long min = ((Long)activeInDoubts.firstKey()).longValue();

	if (m_minActiveIndoubt == -1) {
		m_minActiveIndoubt = min;
	} else {
		m_minActiveIndoubt = Math.min (min, m_minActiveIndoubt);
	}

	if (m_maxActiveIndoubt == -1) {
		m_maxActiveIndoubt = max;
	} else {
		m_maxActiveIndoubt = Math.max( max, m_maxActiveIndoubt);
	}
	
	request.close();
	// select ids from the standby db with in the specified limits
	if (DEBUG) {
		debug("selecting ids within " + min + " and " + max + " from stadnby db.");
	}
	// The first batch scans from its own min, and later batches from just above the previous max.
	// Example: batches {5,7,9} then {12,15} scan 5 to 9 with limit 5, then 10 to 15 with limit 6,
	// so standby ids 10 and 11 are checked too and deleted if present.
	long startPos = -1;
	if ( m_lastMax == -1) {
		startPos = min;
	} else {
		startPos = m_lastMax + 1;
	}
	m_lastMax = max;
	TreeMap result = m_ptpDBQ.getMessageIds (startPos, max, (int)(max - startPos + 1));
	// Delete all messages from standby that are not in activeInDoubts

if (checkDebugFlags(64))	
	debug("sendInDoubtReply: " + result.size() + " ids found within " + min + " and " + max + " in standby db.");

	if (result != null) {
		Iterator iter = result.keySet().iterator();
		while (iter.hasNext()) {
			Long remove = (Long)iter.next();
			// remove both tests membership and strips the id, so afterwards activeInDoubts holds
			// only the ids the standby is missing.
			if (activeInDoubts.remove(remove) == null) {
				if (DEBUG) {
					debug("COULD NOT FIND: " + remove + " In active's list, deleting");
				}
				m_qmsgSaver.deleteMsg (remove.longValue(), false);
				m_dsm.getStandbyDBQMsgs().remove(remove);
			}
			
		}
	}
	// send the ids missing from the standby db table to the active
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	DataOutputStream reply = new DataOutputStream (bos);
	try {
		reply.writeBoolean(true);// successful
		// write a count of messages we are asking the active for
		int total = activeInDoubts.size();
		reply.writeInt(total);
			
if (checkDebugFlags(64))	
	debug("sendInDoubtReply: requesting "+total+" message from active.");

		Iterator iter = activeInDoubts.keySet().iterator();
		while (iter.hasNext()) {
			tracking = ((Long)iter.next()).longValue();
			reply.writeLong(tracking);
			if (DEBUG) {
				debug("requesting message from active, tracking = " + tracking);
			}
		}
		reply.close();
	} catch (IOException ioe) {
		if (!Broker.exiting) {
			ioe.printStackTrace();
		}
		m_err = ioe;//$JL-EXC$
		return false;
	}
	m_rm.sendReply(replyTracking, bos.toByteArray());
	if (checkDebugFlags(64))	debug("sendInDoubtReply completed");
	return true;
}
	
	/**
	 * If lastTracking is -1 and the active never sent tracking numbers, the standby's in-memory
	 * max and min take the snapshot's place so the tracker can still find an in-doubt range. The
	 * in-doubt range is deleted except the span the active's in-doubt batches covered. Then the
	 * saver is flushed, the sync manager status is set to 4, and standbyLoop is ended.
	 */
	void completeStandbySync (long lastTracking) {
		if (DEBUG) {
			debug ("active message sync completed, last tracking = " + lastTracking);
		}
		StandbyDBQMsgs dbqMsgs = m_dsm.getStandbyDBQMsgs();
		if (lastTracking == -1 && m_dbqMsgsTracker.getActiveMax() == -1 && m_dbqMsgsTracker.getActiveMin() == -1) {
			// no active tracking numbers received during sync
			m_dbqMsgsTracker.setStandbyTrackings(dbqMsgs.getMaxTrackingNumber(), dbqMsgs.getMinTrackingNumber());
			m_dbqMsgsTracker.sort();
			m_dbqMsgsTracker.deleteMTD();
		}
		// now delete the messages that are not required from our side
		if (m_dbqMsgsTracker.getInDoubt() != null) {
			long min = m_dbqMsgsTracker.getInDoubt().m_lower;
			long max = m_dbqMsgsTracker.getInDoubt().m_upper;
			// Example: an in-doubt range of 100 to 200 with active batches spanning 120 to 180
			// deletes 100 to 119 and 181 to 200; with no batches at all, the whole 100 to 200
			// goes.
			if (m_minActiveIndoubt == -1) { // no active - clean up in-doubts
				m_qmsgSaver.deleteMsgs(min, max);
				int ct = dbqMsgs.removeBatch(min, max);
				if (DEBUG) {
					debug("completeStandbySync: db saver op (1) enqueued to delete messages from " + 
							  min + " to " + max + " count= " + ct);
				}
			} else {
				if (min < m_minActiveIndoubt) {
					m_qmsgSaver.deleteMsgs(min, m_minActiveIndoubt-1);
					int ct = dbqMsgs.removeBatch(min, m_minActiveIndoubt-1);
					if (DEBUG) {
						debug("completeStandbySync: db saver op (2) enqueued to delete messages from " + 
							min + " to " + (m_minActiveIndoubt-1) + " count= " + ct);
					}
				}
				if (max > m_maxActiveIndoubt) {
					m_qmsgSaver.deleteMsgs(m_maxActiveIndoubt+1, max);  // always start at MAX + 1
					int ct = dbqMsgs.removeBatch(m_maxActiveIndoubt+1, max);
					if (DEBUG) {
						debug("completeStandbySync: db saver op (3) enqueued to delete messages from " + 
							(m_maxActiveIndoubt+1) + " to " + max + " count= " + ct);
					}
				}
			}
		}
		if (DEBUG) {
			debug ("last replicated message received, tracking = " + lastTracking);
		}
		try {
			// Flush so every queued delete reaches the database before the status changes to 4.
			m_qmsgSaver.flush();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		m_dsm.setStatus(4);
		m_syncComplete = true;
	}

	/**
	 * The database lock is held from the snapshot until the exchange with the standby finishes,
	 * and is released in finally. An empty table or a null snapshot skips the exchange and reports
	 * -1. A failed exchange, an exception or a false reconcile returns without reporting
	 * completion or setting status 4.
	 */
	private void activeLoop () throws InterruptedException {
		boolean failed = false;
		if (checkDebugFlags(64))	debug("activeLoop starting");

		// take a snapshot of MAX, MIN id in db queue messages
		boolean releaseLock = false;
		try {
			m_ptpDBQ.acquireLock();
			releaseLock = true;
			long max = -1;
			long min = -1;
			Long[] result = m_ptpDBQ.getMaxMinMessageIds();
			if (result != null) {
  			if ((result[0]) != null) max = result[0].longValue(); 
  			if ((result[1]) != null) min = result[1].longValue(); 
  			m_dbqMsgsTracker.setActiveTrackings(max, min);
  			if (checkDebugFlags(64))	
  				debug("activeLoop: active db snapshot taken, max id = " + max + ", min id = " + min);
				m_ptpDBQ.commit();
			}
			// Runs once the snapshot query returns, whether or not the table is empty, and before
			// any exchange with the standby.
			m_dsm.queueSnapshotComplete();
			if (max == -1 && min == -1) {
				if (DEBUG) {
					debug("max and min message ids unavailable - empty table.");
				}
				sendSyncComplete(-1);
				m_dsm.setStatus(4);
				return;
			}
			// SEND snapshot active tracking numbers min, max to stanby
			if (sendActiveTrackingNumbers(m_dbqMsgsTracker.getActiveMax(), m_dbqMsgsTracker.getActiveMin())) {
				// standby MAX, MIN tracking numbers are in m_dbqMsgsTracker
				if (checkDebugFlags(64))	
					debug("activeLoop: received MAX and MIN message ids from the standby, max = " + 
						m_dbqMsgsTracker.getStandbyMax() + ", min = " + m_dbqMsgsTracker.getStandbyMin());
			} else {
				if (DEBUG) {
					debug("failed to excahnge MAX and MIN message ids with the standby.");
				}
				failed = true;
			}
		} catch (Exception ex){
			if (!Broker.exiting && DEBUG) {
				ex.printStackTrace();
			}
			failed = true;
		} finally {
			if (releaseLock) {
				m_ptpDBQ.releaseLock();
				releaseLock = false;
			}
		}
		if (failed) {
			return;
		}
	        if (CALLBACK) {
	            callback("Queue dynamic sync snapshot taken", 0, null);
	        }
		// reconcile works from both sides' numbers now held by the tracker; false ends the loop
		// without completion.
		if (!m_dbqMsgsTracker.reconcile()) {
			return;
		}
		sendSyncComplete (m_dbqMsgsTracker.getLastTracking());
		m_dsm.setStatus(4);

if (checkDebugFlags(64))	debug ("ActiveLoop: completed");

	}
	
	/**
	 * Takes queued requests until completeStandbySync sets m_syncComplete, the broker exits, the
	 * thread is shutting down, or a request fails; a failure returns at once.
	 */
	private void standbyLoop () throws InterruptedException {

	if (checkDebugFlags(64))	
		debug("standbyLoop starting");

		DBQMessageSyncRequest req;
		// special handling for SO (or shutdown):
		// The standby must never remain in this loop whenever an active DYNSYNC completes
		// (completeStandbySync(lastTracking) would set m_syncComplete)
		long ct=0;
		while (!Broker.exiting && !m_syncComplete) {
			if (isShuttingDown()) break;

			try {
				// Get the reqeust that was sent from the active
				req = getNextRequest();
				ct++;
if (checkDebugFlags(64))	if (ct==1) debug("standbyLoop: gotFirstRequest");
				if (!processActiveRequest (req)) {
					return;
				}
			} catch (InterruptedException ex){
				throw ex;
			}
		}

if (checkDebugFlags(64))	
	debug("StandbyLoop: completed; numRequestsProcessed= "+ct);

	}

	/**
	 * Role 1 runs activeLoop and role 2 runs standbyLoop; an interrupt restores the thread's
	 * interrupt flag and lets the thread finish.
	 */
	@Override
	public void threadMain () {
		try {
			if (DEBUG) {
				debug ("QueueMsgDynSyncer running... m_role: "+m_role);
			}
			if (m_role == 1) {
				activeLoop ();
			} else if (m_role == 2) {
				standbyLoop ();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (DEBUG) {
			debug ("QueueMsgDynSyncer exiting...");
		}
	}
}
