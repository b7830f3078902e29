/*
 * Runs the active side of storage replication: it opens a local Storage, registers itself as that
 * storage's replication context, and answers the standby's requests on a dedicated daemon thread.
 * Requests arrive through setRequest and go to the RequestHandler thread, which turns them into
 * log-data or deep-sync responses sent through the communication manager. Writer threads call
 * waitForLogReplication and block until the standby's requested log position reaches their
 * transaction end, or until the peer drops, the manager closes, shutdown starts or the timeout
 * runs out. Both sides meet on this object's monitor: the standby position and dirty state change
 * under the lock, and each change calls notifyAll so waiting writers recheck. The handler thread
 * serves nothing until open has finished.
 */
package com.bradetec.mtstorage.replication;

import com.bradetec.mtstorage.IStorage;
import com.bradetec.mtstorage.impl.LogPage;
import com.bradetec.mtstorage.impl.Storage;
import com.bradetec.mtstorage.replication.util.Tracer;
import com.bradetec.sdf.IDiagnosticsContext;
import com.bradetec.sdf.IDiagnosticsHistoryTracker;

import java.io.IOException;
import java.util.HashMap;

/**
 Manages the local storage in an active context.

 It also receives requests from the other side for data to update the
 remote storage and executes those queries on the local storage.
*/

public
final class ActiveStorageManager {

    /**
     * Its value is a whole number of seconds; open turns it into milliseconds, and a negative
     * value means writers wait without limit.
     */
    private static final String TRANSACTION_TIMEOUT_REPLICATION_PARAMETER =
                                      "REPLICATION_TIMEOUT";

    /**
     * Its value is in units of 1,000,000 bytes, because open multiplies it by 1000000, so the
     * default of 80 gives 80,000,000 bytes.
     */
    private static final String MAX_REPLICATION_LOG_SIZE_PARAMETER =
                                      "MAX_REPLICATION_LOG_SIZE";

    // Default to -1 so the active never stops waiting.
    private static final Integer TRANSACTION_TIMEOUT_REPLICATION_DEFAULT =
                                     new Integer(-1);

    // multiple of 1 MB
    private static final Integer MAX_REPLICATION_LOG_SIZE_DEFAULT =
                                     new Integer(80);

    /**
     * Being -1, this is below any non-negative ending position, so while the standby position is
     * unknown every waiting transaction counts as not replicated.
     */
    private static final int UNKNOWN_LOG_ID = -1;
    /**
     * Status codes returned by the request-handling methods and by waitForLogReplication.
     */
    private static final int REPLICATED_STATUS_REPLICATED = 0;
    private static final int REPLICATED_STATUS_NOT_REPLICATED = 1;

    /**
     * Holds the opened Storage; it stays null until open calls setStorage, and close checks for
     * that.
     */
    IReplicatedStorage m_activeStorage;

    private AbstractCommunicationManager m_commManager;
    private StateManager m_stateManager;

    /**
     * The log position the standby last asked for, so everything before it counts as replicated.
     * It is only written under the monitor, and each write is followed by notifyAll.
     */
    private long m_nextLogIDToReplicate;
    /**
     * Position just after the largest transaction end known: read from storage in open, then
     * raised by each waitForLogReplication call. A standby position below it means the standby is
     * dirty.
     */
    private long m_IDAfterLargestTransEnd;
    private boolean m_peerAccessible;
    private RequestHandler m_requestHandler;

    /**
     * Set by close; it makes a later open return at once and ends any writer's wait.
     */
    private boolean m_closed = false;
    private long m_waitForReplicationTimeoutMillis;
    private boolean m_open = false;
    /**
     * Set by preShutdown; it gives waitForLogReplication a zero time budget.
     */
    private boolean m_preShutdown = false;

    IDiagnosticsContext m_diagnosticsContext;
    private IDiagnosticsHistoryTracker m_requestHistory;
    private IDiagnosticsHistoryTracker m_responseHistory;
    private IDiagnosticsHistoryTracker m_transactionHistory;

    /**
     * True when the last log data sent reached past m_IDAfterLargestTransEnd, so the standby was
     * told it is clean. It lets writers keep waiting even while the state manager reports the
     * active as dirty.
     */
    private boolean m_toldStandbyItsNotDirty = false;

    /**
     * The RequestHandler constructor starts its thread at once, but that thread stays blocked
     * until open calls openned.
     */
    ActiveStorageManager(IDiagnosticsContext diagnosticsContext) {
        m_diagnosticsContext = diagnosticsContext;
        m_requestHandler = new RequestHandler();
    }

    synchronized void preShutdown() { m_preShutdown = true; };

    /**
     * Reads the timeout and log size from the configuration map and uses the defaults when a key
     * is absent; the entries must be Integer because they are cast. Example: REPLICATION_TIMEOUT 5
     * gives 5000 ms, and -1 gives Long.MAX_VALUE. The storage is opened, and only then is the
     * request handler released.
     */
    synchronized
    void open(String directoryPath, HashMap configurationParameters,
              AbstractCommunicationManager commManager,
              StateManager stateManager, boolean peerAccessible)
         throws IOException {

        Tracer.TRACE("ActiveStorageManager try to open storage: " +
                           directoryPath + " ...");

        // A call after close creates nothing; m_open stays false and the handler thread never
        // starts serving requests.
        if (m_closed) { return; }

        m_requestHistory = m_diagnosticsContext.createHistoryTrackerObject(
               "ActiveStorageManager Request History",
                ReplicationManager.SDFRequestTracker.getCache());

        m_responseHistory = m_diagnosticsContext.createHistoryTrackerObject(
               "ActiveStorageManager Response History",
                ReplicationManager.SDFResponseTracker.getCache());

        m_transactionHistory = m_diagnosticsContext.createHistoryTrackerObject(
               "ActiveStorageManager Transaction History",
                ReplicationManager.SDFTransactionTracker.getCache());

        m_stateManager = stateManager;
        m_peerAccessible = peerAccessible;
        m_commManager = commManager;
        m_nextLogIDToReplicate = UNKNOWN_LOG_ID;

        IStorage activeStorage
                    = new Storage();

        Integer transactionTimeoutSeconds
                  = (Integer) configurationParameters.get(
                        TRANSACTION_TIMEOUT_REPLICATION_PARAMETER);

        if (transactionTimeoutSeconds == null) {
            transactionTimeoutSeconds = TRANSACTION_TIMEOUT_REPLICATION_DEFAULT;
        }

        Integer maxReplicationLogSize
                  = (Integer) configurationParameters.get(
                        MAX_REPLICATION_LOG_SIZE_PARAMETER);

        if (maxReplicationLogSize == null) {
            maxReplicationLogSize = MAX_REPLICATION_LOG_SIZE_DEFAULT;
        }

        // A zero timeout stays 0 ms, which makes waitForLogReplication skip waiting, since its
        // loop requires a positive time budget.
        if (transactionTimeoutSeconds.intValue() >= 0) {
            m_waitForReplicationTimeoutMillis =
                transactionTimeoutSeconds.intValue() * 1000;
        } else {
            m_waitForReplicationTimeoutMillis = Long.MAX_VALUE;
        }

        // Register this manager as the storage's replication context
        // before the storage is opened.
        setStorage((IReplicatedStorage) activeStorage,
                   maxReplicationLogSize.intValue() * 1000000);
        activeStorage.open(directoryPath, false, configurationParameters);

        // A transaction ended during recovery makes a clean state dirty
        if ((!m_stateManager.isActiveDirty()) &&
            (m_activeStorage.transactionEndedDuringRecovery())) {
            m_stateManager.stateDirty(true);
        }

        // we know our highest log id at this point, store it
        m_IDAfterLargestTransEnd = m_activeStorage.getIDAfterLastTransEnd();
        // Only from here does the handler thread leave waitForRequest, so a request set earlier is
        // held until the storage is open.
        m_requestHandler.openned();
        m_open = true;

        Tracer.TRACE("ActiveStorageManager Open storage: " +
                           directoryPath + " done");
    }

    /**
     * Returns null before open has run.
     */
    IStorage getStorage() {
        return (IStorage) m_activeStorage;
    }

    private
    void setStorage(IReplicatedStorage activeStorage, long maxLogBytes) {
        m_activeStorage = activeStorage;
        m_activeStorage.setActiveReplicationContext(this, maxLogBytes);
    }

    //*** NOTE: requestHandler thread ***
    private
    int handleLogRequest(long dataID, long requestID,
                         long lastNoteAfterPageReplication)
        throws IOException, InterruptedException {

        // Recorded first because a request for dataID means the standby already holds everything
        // before it; writers waiting on earlier positions are released even if nothing is sent
        // back.
        updateReplicationState(dataID);

        ReplicationManager.ReplicationDataIndicator dataIndicator
            = m_activeStorage.getLogDataForReplication(dataID,
                                                       lastNoteAfterPageReplication);

        // nothing to send
        if (dataIndicator == null) {
            ((ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem()).setResponse(new HashMap(), 0, Boolean.FALSE, 0, null);
            // No message goes to the standby for this request; only the response history notes it.
            return REPLICATED_STATUS_NOT_REPLICATED;
        }

        // the log data can't be used, so a deep sync is started instead
        if (!dataIndicator.m_okStatus) {

            // Marks the active dirty and forgets the standby position before the deep sync data is
            // fetched, waking waiting writers so they re-evaluate against that state.
            updateReplicationStateDeepSync();

            dataIndicator = m_activeStorage.startDeepSync();
            return sendData(dataIndicator, requestID);
        }

        // Decided under the monitor because writers may raise m_IDAfterLargestTransEnd at the same
        // time.
        dataIndicator.m_syncLog = standbyMustSyncLogData(dataID, dataIndicator);

        return sendData(dataIndicator, requestID);
    }

    private synchronized
    void updateReplicationStateDeepSync() {
        m_stateManager.stateDirty(true);
        m_nextLogIDToReplicate = UNKNOWN_LOG_ID;
        notifyAll();
    }

    /**
     * Example: the last transaction ends at 500 and the largest known end is 500. A request at 400
     * with 150 bytes gives 500 > 400 and 500 <= 550, so the standby must sync. With only 50 bytes,
     * 450 < 500, so it need not.
     */
    private synchronized
    boolean standbyMustSyncLogData(long logDataID,
                                   ReplicationManager.ReplicationDataIndicator dataIndicator)
                                                 throws IOException {
        boolean beginningBeforeLastTransactionEnd;

        // does this log data start before the end of the last transaction?
        beginningBeforeLastTransactionEnd =
            (m_activeStorage.getIDAfterLastTransEnd() > logDataID);

        // and does it reach the end of the largest transaction?
        return (beginningBeforeLastTransactionEnd) &&
                 (m_IDAfterLargestTransEnd <=
                   (logDataID + dataIndicator.m_dataLength));
    }

    /**
     * Example: with the largest transaction end at 1000, a request for 800 leaves the standby
     * dirty, while a request for 1000 or beyond makes it clean.
     */
    private synchronized
    void updateReplicationState(long nextLogIDToReplicate) {
        boolean dirty;

        // if it needs to be replicated in the future then we are dirty; clean otherwise
        dirty = (nextLogIDToReplicate < m_IDAfterLargestTransEnd);

        m_stateManager.stateDirty(dirty);

        // we are waiting for this guy, we will check on its replication status next
        m_nextLogIDToReplicate = nextLogIDToReplicate;
        notifyAll();
    }

    /**
     * Example: with the largest end at 1000, data at 800 of length 100 ends at 900, below 1000, so
     * the standby stays dirty and the told-clean flag is false. With length 200 it ends at 1000,
     * not below it, so the flag becomes true.
     */
    private synchronized
    boolean willRemainDirtyWhenDataGetThere(ReplicationManager.ReplicationDataIndicator dataIndicator) {
        boolean remainDirty;

        // does the largest transaction end beyond the data being sent?
        remainDirty = (dataIndicator.m_dataID +
                       dataIndicator.m_dataLength) <
                           m_IDAfterLargestTransEnd;

        // remember whether the standby is told that it's not dirty.
        m_toldStandbyItsNotDirty = !remainDirty;
        return remainDirty;
    }

    //*** NOTE: requestHandler thread ***
    private
    int sendData(ReplicationManager.ReplicationDataIndicator dataIndicator,
                 long requestID) {

        // this data may not get there, but nevertheless it is the request
        // ID which is already there (in the request).
        dataIndicator.m_requestID = requestID;

        // Data that is not log data, such as a deep sync, always leaves the standby dirty, and
        // clearing the told-clean flag means writers stop waiting on a dirty active the next time
        // they check.
        if (!dataIndicator.m_logData) {
            dataIndicator.m_dirtyFlag = true;
            m_toldStandbyItsNotDirty = false;
        } else {
            dataIndicator.m_dirtyFlag = willRemainDirtyWhenDataGetThere(dataIndicator);
        }

        // Built after the request ID and dirty flag are set, so both travel with the message.
        HashMap controlInformation = dataIndicator.toHashmap();

        try {
           m_commManager.sendReplicationMessage(controlInformation,
                                                dataIndicator.m_buffer,
                                                dataIndicator.m_dataOffset,
                                                dataIndicator.m_dataLength);

            ((ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem()).setResponse(controlInformation, dataIndicator.m_dataLength, Boolean.TRUE, 0, null);

            // This only means the message was handed to the communication manager; writers are
            // released later, when the standby's next request position arrives.
            return REPLICATED_STATUS_REPLICATED;
        } catch (IOException e) {
            ((ReplicationManager.SDFResponseTracker)m_responseHistory.getHistoryItem()).setResponse(controlInformation, dataIndicator.m_dataLength, Boolean.FALSE, 0, e.toString());
            // The connection is presumed dead
            Tracer.TRACE("ActiveStorageManager send data request ID " +
                               requestID + " failed");
            Tracer.TRACE(e);
            // A failed send is traced and reported as not replicated instead of thrown, so the
            // handler thread keeps running.
            return REPLICATED_STATUS_NOT_REPLICATED;
        }
    }

    /**
     * Sets m_closed and wakes writers so their waits end, then stops the handler thread. The
     * storage is stopped only if open got as far as setting m_open.
     */
    void close() throws IOException {
        Tracer.TRACE("ActiveStorageManager close storage");

        synchronized (this) {
            m_closed = true;
            notifyAll();
        }

        m_requestHandler.close();

        // if cleared, we've been told to shutdown before the storage has
        // been openned yet (no storage here).
        if ((null != m_activeStorage) &&
            (m_open)) {
            m_activeStorage.stopRecoveryCloseImmediately();
        }
    }

    /**
     * A new request overwrites one the handler thread has not yet taken.
     */
    void setRequest(HashMap request) {
        m_requestHandler.setRequest(request);
    }

    private
    int handleRequest(HashMap request) throws IOException, InterruptedException {

        ((ReplicationManager.SDFRequestTracker)m_requestHistory.getHistoryItem()).setRequest(request);

        // True selects an incremental log request using REQUEST_DATAID, REQUEST_ID and the
        // deep-sync note position; false is a deep-sync request whose fields DeepSyncRequest reads
        // from the same map.
        boolean requestLogData =(Boolean) request.get("REQUEST_LOG_DATA");

        if (requestLogData) {
            Long dataIDLong = (Long)request.get("REQUEST_DATAID");
            Long requestIDLong = (Long)request.get("REQUEST_ID");
            Long lastNoteAfterPageReplication =
                      (Long)request.get("REQUEST_DEEPSYNC_LAST_NOTE_AFTER_PAGE_REPLICATION");

            return handleLogRequest(dataIDLong.longValue(),
                                    requestIDLong.longValue(),
                                    lastNoteAfterPageReplication.longValue());
        } else {
            // The active stays dirty and the standby position unknown for the whole deep sync.
            updateReplicationStateDeepSync();

            ReplicationManager.DeepSyncRequest deepRequest;
            deepRequest = new ReplicationManager.DeepSyncRequest(request);
            ReplicationManager.ReplicationDataIndicator dataIndicator
                = m_activeStorage.getDeepSyncData(deepRequest);

            return sendData(dataIndicator, deepRequest.m_requestID);
        }
    }

    /**
     * Wakes waiting writers so a peer that becomes unreachable ends their wait at once.
     */
    synchronized
    void peerAccessible(boolean peerAccessible) {
        Tracer.TRACE("ActiveStorageManager peer accessible " +
                           peerAccessible);
        m_peerAccessible = peerAccessible;
        notifyAll();
    }

    private
    static long MAX(long num1, long num2) {
        if (num1 > num2) { return num1; }
        else { return num2; }
    }

    /**
     * Blocks the caller until the standby's requested position reaches endingLogPosition, or until
     * the peer is unreachable, the manager closes, the time budget runs out, rundown starts, or
     * the active is dirty and the standby has not been told it is clean. Returns REPLICATED only
     * when the standby position has reached endingLogPosition; otherwise it marks the state dirty.
     */
    public synchronized
    int waitForLogReplication(long endingLogPosition) {

        long currentTime = System.currentTimeMillis();
        long timeToWait;

        // if we're shutting down don't wait, else wait up to the timeout
        if (m_preShutdown)
        {
            timeToWait = 0;
        }
        else
        {
            timeToWait = m_waitForReplicationTimeoutMillis;
        }


        ReplicationManager.SDFTransactionTracker transactionTracker = ((ReplicationManager.SDFTransactionTracker)m_transactionHistory.getHistoryItem());

        // Records the inputs of this decision for the diagnostic dump written by printState.
        transactionTracker.waitingTransaction(endingLogPosition, currentTime, timeToWait, m_peerAccessible, m_nextLogIDToReplicate, m_stateManager.isActiveDirty(), m_toldStandbyItsNotDirty);

        boolean needToWaitForStandby;
        needToWaitForStandby = m_peerAccessible
            && !m_closed
            && timeToWait > 0
            && needToWaitForStandbyToReplicate(endingLogPosition, m_nextLogIDToReplicate)
            // got past last saved recovery position
            && ((!m_stateManager.isActiveDirty()) || (m_toldStandbyItsNotDirty))
            // not all the way through rundown
            && !m_stateManager.shuttingDown();

        while (needToWaitForStandby) {

           try {
             // wait releases the monitor, so the handler thread can update the standby position.
             // Updates, peerAccessible and close wake this early. timeToWait is always positive
             // here, so this never becomes an endless wait(0).
             wait(timeToWait);
           } catch (InterruptedException ie) {
               Tracer.TRACE(ie);
           }

            // check to find out if we are done or have to wait again.
            long now = System.currentTimeMillis();
            // Only the time since the last wake is subtracted, so early wakeups keep the remaining
            // budget. Example: a 5000 ms budget woken after 1200 ms leaves 3800.
            timeToWait -= now - currentTime;
            currentTime = now;
            needToWaitForStandby = m_peerAccessible
                && !m_closed
                && timeToWait > 0
                && needToWaitForStandbyToReplicate(endingLogPosition, m_nextLogIDToReplicate)
                && ((!m_stateManager.isActiveDirty()) || (m_toldStandbyItsNotDirty))
                // force final shutdown
                && !m_stateManager.shuttingDown();
        }

        // Raised even when the wait ended without replication, so later standby positions below
        // this end count as dirty.
        m_IDAfterLargestTransEnd = MAX(m_IDAfterLargestTransEnd,
                                       endingLogPosition);

        // Checked against the current standby position rather than the loop's condition, so a
        // transaction let go by the page-boundary rule is still reported as not replicated.
        boolean notReplicated = endingLogPosition > m_nextLogIDToReplicate;

        transactionTracker.doneWaitingTransaction(notReplicated);

        if (notReplicated) {
            m_stateManager.stateDirty(true);
            return REPLICATED_STATUS_NOT_REPLICATED;
        }

        return REPLICATED_STATUS_REPLICATED;
    }

    /**
     * Example: with the standby at 2 × PAGE_LENGTH, an ending position 8 bytes beyond needs no
     * wait, 9 bytes beyond needs one, and any ending at or below the standby needs none.
     */
    private static
    boolean needToWaitForStandbyToReplicate(long endingLogPosition,
                                            long activeStandbyLogPosition) {
        if (endingLogPosition > activeStandbyLogPosition) {
            // the standby is at a page boundary with only 8 bytes
            // outstanding, no need to wait.
            if (((activeStandbyLogPosition % LogPage.PAGE_LENGTH) == 0) &&
                ((activeStandbyLogPosition + 8) ==
                  endingLogPosition)) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * A single daemon thread that holds at most one pending request. It takes and clears the
     * request under its own monitor, then handles it without holding that monitor.
     */
    private class RequestHandler extends Thread {

        HashMap m_request = null;
        boolean m_closing = false;
        boolean m_open=false;

        RequestHandler() {
            super("ActiveStorageManager.RequestHandler Thread");
            setDaemon(true);
            start();
        }

        synchronized
        void openned() {
            m_open = true;
            notifyAll();
        }

        /**
         * The storage is told to stop waiting for data only between openned and close, the only
         * window in which m_activeStorage can be used.
         */
        synchronized
        void setRequest(HashMap request) {
            m_request = request;
            if (m_open && !m_closing) {
                m_activeStorage.stopWaitingForData();
            }
            notifyAll();
        }

        private synchronized
        void resetRequest() {
            m_request = null;
        }

        private synchronized
        void waitForRequest() {
            // Waits until openned has run and then until a request is pending or close has begun.
            // Before openned, even a close keeps the thread waiting here.
            while ((m_request == null && !m_closing) || !m_open) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // keep waiting!
                    Tracer.TRACE(e);
                }
            }
        }

        /**
         * Wakes the thread so run sees m_closing and exits, and stops any storage data wait if the
         * storage was opened.
         */
        private synchronized
        void close() {
            m_closing = true;

            // if cleared, we've been told to shutdown before the storage has
            // been openned yet (no storage here).
            if ((null != m_activeStorage) && (m_open)) {
                m_activeStorage.stopWaitingForData();
            }

            notifyAll();
        }

        private synchronized
        boolean isClosing() {
            return m_closing;
        }

        public
        void run() {
            while (true) {

                waitForRequest();

                // Closing takes priority: once m_closing is set the thread exits, even with a
                // request pending.
                if (isClosing()) {
                    return;
                }

                try
                {
                    // get the request and reset it.
                    HashMap request;
                    // Taken and cleared together, so a request set while this one is handled waits
                    // for the next round instead of being lost.
                    synchronized (this) {
                        request = m_request;
                        resetRequest();
                    }

                    handleRequest(request);
                }
                catch (IOException ioe) {
                    Tracer.TRACE(ioe);
                    // An I/O error during handling moves the state manager to shutdown unless
                    // close is already under way. Other failures are only traced, and the loop
                    // goes on.
                    if (!isClosing()) {
                        m_stateManager.shutdownState(ioe);
                    }
                }
                catch (InterruptedException ie) {
                    Tracer.TRACE(ie);
                }
                catch (Throwable t) {
                    Tracer.TRACE(t);
                }
            }
        }
    }

    /**
     * The three history trackers exist only after open has run.
     */
    void printState(StringBuffer buffer) {
        m_requestHistory.appendHistory(buffer);
        m_responseHistory.appendHistory(buffer);
        m_transactionHistory.appendHistory(buffer);
    }

}
