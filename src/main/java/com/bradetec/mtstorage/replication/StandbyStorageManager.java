/*
 * Runs the standby side of replication: it opens a local storage, asks the peer for log or page
 * data, applies each reply and requests the next chunk. Replies passed to setData go to a daemon
 * DataHandler thread, which keeps one pending item and calls handleData only after open has run.
 * Each request gets a new ID from the clock, and a reply whose ID differs from the latest request
 * is dropped. open must come before sendInitialRequest and printState, because it sets the
 * storage, communication manager and history trackers they use.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.BitUtil;
import com.bradetec.mtstorage.replication.util.Tracer;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.io.IOException;
import java.util.HashMap;

final class StandbyStorageManager {

	/**
	 * Constructor
	 * 
	 * @param diagnosticsContext
	 *            diagnosticsContext used for replication monitoring
	 */
	StandbyStorageManager(IDiagnosticsContext diagnosticsContext) {
		m_diagnosticsContext = diagnosticsContext;
		// The handler thread starts here but blocks in waitForData until openned() is called at
		// the end of open.
		m_dataHandler = new DataHandler();
	}

	/**
	 * Open the standby storage.
	 * 
	 * @param url
	 *            url of the storage to be opened
	 * @param cacheSizeVector
	 *            cache size parameters
	 * @param stateManager
	 *            state manager of replication service
	 * @param commManager
	 *            communication manager of replication service
	 * @throws IOException
	 *             if open failed.
	 */
	synchronized void open(String url, HashMap cacheSizeVector,
			StateManager stateManager, AbstractCommunicationManager commManager)
			throws IOException {
		Tracer.TRACE("StandbyStorageManager try to open storage: " + url
				+ " ...");

		m_requestHistory = m_diagnosticsContext.createHistoryTrackerObject(
				"StandbyStorageManager Request History",
				ReplicationManager.SDFRequestTracker.getCache());

		m_responseHistory = m_diagnosticsContext.createHistoryTrackerObject(
				"StandbyStorageManager Response History",
				ReplicationManager.SDFResponseTracker.getCache());

		m_stateManager = stateManager;
		IStorage storage = new Storage();
		storage.open(url, cacheSizeVector, true, m_stateManager
				.inDeepSyncState(), m_stateManager.getPeerDbTimestamp());
		m_standbyStorage = (IReplicatedStorage) storage;
		m_commManager = commManager;
		// Released only after the storage and communication manager are set, so the handler thread
		// never runs handleData against unset fields.
		m_dataHandler.openned();

		Tracer.TRACE("StandbyStorageManager Open storage: " + url + " done");
	}

	/**
	 * Close the standby storage.
	 * 
	 * @throws IOException
	 *             if close failed
	 */
	synchronized void close() throws IOException {
		// Stops the handler thread and waits for it to exit first, so no reply is being applied
		// while the storage closes; a storage close failure is traced, not rethrown, and the
		// reference is cleared either way.
		m_dataHandler.close();
		try {
			if (m_standbyStorage != null) {
				m_standbyStorage.close();
			}
		} catch (Throwable t) {
			Tracer.TRACE(t);
		}
		m_standbyStorage = null;
	}

	/**
	 * Incremental log data (log but not deep-sync log) gives state 4, or 5 when the dirty flag ORs
	 * in bit 0; page data or deep-sync log data gives 517.
	 */
	private void setStandbyState(ReplicationManager.ReplicationDataIndicator indicator) {
		int standbyState;
		if (indicator.m_logData && !indicator.m_deepSyncLogData) {
			standbyState = 4;
			if (indicator.m_dirtyFlag) {
				standbyState |= 1;
			}
		} else {
			standbyState = 517;
		}
		m_stateManager.setStandbyState((short)standbyState);
	}

	void sendInitialRequest() throws IOException {
		Tracer.TRACE("StandbyStorageManager.sendInitialRequest");
		// A storage that needs no deep sync asks for log data from its own log end; otherwise it
		// asks for pages from data ID 0, with both deep-sync markers -1.
		boolean requestLog = !m_standbyStorage.requiresDeepSync();
		sendRequest(createRequest(requestLog, (requestLog ? m_standbyStorage
				.getLogEndID() : 0), -1, -1));
	}

	/**
	 * A reply the handler thread has not yet taken is replaced by this newer one.
	 */
	void setData(HashMap dataMap, byte[] data, int offset, int length) {
		m_dataHandler.setData(dataMap, data, offset, length);
	}

	//replication data and request ID are packed into a HashMap
	void handleData(HashMap dataMap, byte[] data, int offset, int length)
			throws IOException {
		((ReplicationManager.SDFResponseTracker) m_responseHistory.getHistoryItem())
				.setResponse(dataMap, 0, null, m_pendingRequestID, null);

		ReplicationManager.ReplicationDataIndicator indicator = new ReplicationManager.ReplicationDataIndicator(dataMap);

		// The response is already recorded in the history above, so stale replies still show
		// there.
		if (indicator.m_requestID != m_pendingRequestID) {
			/* stale request */
			return;
		}

		long dataID;
		m_standbyStorage.applyLogOrPage(indicator, data, offset, length);

		//	 set standby state based on received replication data
		setStandbyState(indicator);

		/*
		 * Calculate dataID and preparing for next request.
		 */
		if (indicator.m_logData) {
			// Log data advances by the bytes received: a reply at data ID 1000 with length 200
			// leads to a request from 1200.
			dataID = indicator.m_dataID + length;
		} else {
			// For page data the first two bytes of the payload hold the page size, which is added
			// to the data ID.
			short page_size = BitUtil.getShort(data, offset);
			dataID = indicator.m_dataID + page_size;
		}
		// The next request asks for the same kind of data as this reply and passes the peer's
		// deep-sync markers back unchanged.
		boolean requestLog = indicator.m_logData;

		sendRequest(createRequest(requestLog, dataID,
				indicator.m_deepSyncOldestNeededNote,
				indicator.m_deepSyncLastNoteWrittenAfterPageReplication));
	}

	private HashMap createRequest(boolean requestLog, long dataID,
			long deepSyncOldestNeededNote, long deepSyncLastNoteAfterPageRepl) {
		HashMap requestMap = new HashMap();

		// create request
		m_pendingRequestID = System.currentTimeMillis();
		requestMap.put("REQUEST_ID", new Long(
				m_pendingRequestID));
		requestMap.put("REQUEST_LOG_DATA",
				new Boolean(requestLog));
		requestMap.put("REQUEST_DATAID", new Long(
				dataID));
		requestMap.put(
				"REQUEST_DEEPSYNC_OLDEST_NEEDED_NOTE",
				new Long(deepSyncOldestNeededNote));
		requestMap
				.put(
						"REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION",
						new Long(deepSyncLastNoteAfterPageRepl));
		return requestMap;
	}

	/**
	 * A send failure does not propagate; it is recorded in the request history as failed with the
	 * exception text, then traced.
	 */
	private void sendRequest(HashMap request) {
		try {
			m_commManager.sendReplicationMessage(request);
			((ReplicationManager.SDFRequestTracker) m_requestHistory.getHistoryItem())
					.setRequest(request, Boolean.TRUE, null);
		} catch (IOException ex) {
			((ReplicationManager.SDFRequestTracker) m_requestHistory.getHistoryItem())
					.setRequest(request, Boolean.FALSE, ex.toString());
			Tracer.TRACE(ex);
		}
	}

	private IReplicatedStorage m_standbyStorage;
	private AbstractCommunicationManager m_commManager;
	private StateManager m_stateManager;
	private long m_pendingRequestID;
	private IDiagnosticsContext m_diagnosticsContext;
	private IDiagnosticsHistoryTracker m_requestHistory;
	private IDiagnosticsHistoryTracker m_responseHistory;
	private DataHandler m_dataHandler;

	private class DataHandler extends Thread {
		DataHandler() {
			super("StandbyStorageManager.DataHandler Thread");
			setDaemon(true);
			start();
		}

		synchronized void openned() {
			m_open = true;
			this.notifyAll();
		}

		synchronized void setData(HashMap dataMap, byte[] data, int offset,
				int length) {
			m_dataMap = dataMap;
			m_data = data;
			m_offset = offset;
			m_length = length;
			this.notifyAll();
		}

		private synchronized void resetData() {
			m_dataMap = null;
			m_data = null;
		}

		private synchronized void waitForData() {
			// Sleeps until close is requested, or until data is present and the storage is open.
			while (!m_closing && (m_dataMap == null || !m_open)) {
				try {
					this.wait();
				} catch (InterruptedException ex) {
					Tracer.TRACE(ex);
				}
			}
		}

		/**
		 * Called by the manager's close; blocks until run calls closed(), so the thread has left
		 * handleData before the storage is closed.
		 */
		private synchronized void close() {
			m_closing = true;
			this.notifyAll();
			while (!m_closed) {
				try {
					this.wait();
				} catch (InterruptedException ex) {
					Tracer.TRACE(ex);
				}
			}
		}

		private synchronized void closed() {
			m_closed = true;
			this.notifyAll();
		}

		@Override
		public void run() {
			while (!m_closing) {
				waitForData();
				if (m_closing) {
					break;
				}
				try {
					HashMap dataMap;
					byte[] data;
					int offset;
					int length;
					// Copies and clears the pending item under the lock, so a later setData can
					// fill the slot while this one is handled.
					synchronized (this) {
						dataMap = m_dataMap;
						data = m_data;
						offset = m_offset;
						length = m_length;
						resetData();
					}
					// Runs outside the handler's lock, so setData callers are not blocked while
					// data is applied and the next request is sent.
					handleData(dataMap, data, offset, length);
				} catch (Exception ex) {
					Tracer.TRACE(ex);
					// A failure outside shutdown moves the replication state to shutdown; during
					// close it is only traced.
					if (!m_closing) {
						m_stateManager.shutdownState(ex);
					}
				} catch (Throwable t) {
					Tracer.TRACE(t);
					if (!m_closing) {
						m_stateManager.shutdownState(new Exception(t.toString()));
					}
				}
			}
			// Wakes the thread waiting in close.
			closed();
		}

		HashMap m_dataMap = null;

		byte[] m_data;

		int m_offset;

		int m_length;

		boolean m_closing = false;

		boolean m_closed = false;

		boolean m_open = false;
	}

	void printState(StringBuffer buffer) {
		m_requestHistory.appendHistory(buffer);
		m_responseHistory.appendHistory(buffer);
	}
}
