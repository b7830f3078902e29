package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.sonicmq.util.action.Action;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import progress.message.ft.ActionManager;
import progress.message.ft.ReplicationManager;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.IStateEvent;

/**
 * The broker's recovery log writer.
 *
 * Events are queued by addEvent and written in order to the recovery log (LogFile) by one writer
 * thread, the event post-processor. After each batch the log is flushed (and synced when
 * Config.LOG_FORCE_SYNC), the events are replicated to a standby when the broker is replicated,
 * and each event's exec() runs, which releases the queue limiter and wakes threads waiting for
 * its flush.
 *
 * Sequence numbers are handed out here: an event gets one when it is queued unless the caller
 * already allocated it; high-priority events get theirs when they are written, ahead of the queue.
 *
 * A syncpoint (sync thread, or forceSyncpoint) writes SyncBeginEvt, then the sync records of the
 * live state of each component (transactions, guaranteed and queue messages, temporary queues,
 * restore state, deletes, subscription deletions, group subscriptions, message groups, reliable
 * sequences and operation contexts), then SyncEndEvt; the durable statistics are logged once, at
 * shutdown, as logging them freezes the durable trackers. Once SyncEndEvt is on disk the client
 * registry and the syncpoint location are written to the database
 * (AgentRegistrar.writeSyncSubscriptions). Recovery then reads the log from
 * that location on. The writer moves to the other log file when the current one is past
 * Config.MAX_LOG_FILE_SIZE, but only once a syncpoint lies in the current file, so the data
 * recovery needs is never overwritten.
 */
public final class LogManager extends DebugObject
{
    private final AgentRegistrar m_reg;
    private LogFile m_log;
    private LogOutputStream m_logos;

    /** queued events, written in this order */
    private final LinkedList m_queue = new LinkedList();
    /** set while the writer has events taken off the queue and not yet flushed */
    private int m_inFlight;
    private boolean m_flushRequested;
    private volatile boolean m_running;
    private volatile boolean m_shutdown;

    /** limiter: bytes of the events queued and not yet released */
    private final IdentityHashMap m_charged = new IdentityHashMap();
    private long m_chargedBytes;

    private long m_nextSeqNo = 1;
    private long m_startupSeqNo;

    /** bytes written since the last syncpoint began */
    private long m_bytesSinceSync;
    private long m_syncCount;
    private IStateEvent m_lastSyncAdded;

    /** the syncpoint the writer ended last */
    private volatile SyncpointLoc m_lastSyncLoc;
    /** a standby: its log is filled from the replication stream and it starts no syncpoints */
    private volatile boolean m_standby;

    private WriterThread m_writer;
    private SyncThread m_syncThread;

    /** syncpoint requests and completions, counted */
    private final Object m_syncLock = new Object();
    private long m_syncRequested;
    private long m_syncStarted;
    private long m_syncCompleted;
    private boolean m_syncInProgress;

    LogManager(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "LogManager" : null);
        m_reg = reg;
    }

    //------------------------------------------------------------------
    // log file life cycle
    //------------------------------------------------------------------

    /**
     * Opens the recovery log files. A standby starts from empty files with the same timestamp,
     * since its log is filled from the replication stream.
     */
    public void initLog(boolean standby) throws IOException
    {
        m_shutdown = false;
        m_standby = standby;
        LogFile log = new LogFile();
        log.open();
        if (standby) {
            log.reset(log.getTimestamp());
            log.beginRead(null);
        }
        m_log = log;
    }

    /** Stops writing and closes the log files; initLog may open them again. */
    public void uninitLog() throws IOException
    {
        stopThreads();
        synchronized (this) {
            m_running = false;
            m_logos = null;
        }
        if (m_log != null) {
            m_log.close();
            m_log = null;
        }
    }

    /** The log files must carry the timestamp of the database they belong to. */
    public void verifyTimestamps() throws EStartupFailure
    {
        long dbTime = m_reg.getLogTime();
        long logTime = m_log.getTimestamp();
        if (dbTime != logTime)
            throw new EStartupFailure(prAccessor.getString("STR209") + Config.LOG_FILE_1
                    + prAccessor.getString("STR210") + new java.util.Date(logTime)
                    + ", the database was initialized " + new java.util.Date(dbTime));
    }

    public LogFile getLogFile()
    {
        return m_log;
    }

    /**
     * Starts writing where recovery stopped reading, numbering events from nextSeqNo on.
     */
    public void startup(long nextSeqNo) throws IOException
    {
        synchronized (this) {
            if (nextSeqNo > m_nextSeqNo || !m_running)
                m_nextSeqNo = Math.max(nextSeqNo, 1);
            m_logos = m_log.beginWrite();
            m_running = true;
            m_shutdown = false;
        }
        if (m_writer == null || !m_writer.isAlive()) {
            m_writer = new WriterThread();
            m_writer.start();
        }
    }

    public void startSyncThread()
    {
        m_standby = false;
        if (m_syncThread == null || !m_syncThread.isAlive()) {
            m_syncThread = new SyncThread();
            m_syncThread.start();
        }
    }

    /** Writes what is queued, stops the threads and closes the log. */
    public void shutdown()
    {
        try {
            if (m_running)
                flush();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stopThreads();
        synchronized (this) {
            m_running = false;
            // nobody will write these any more
            while (!m_queue.isEmpty()) {
                IStateEvent evt = (IStateEvent) m_queue.removeFirst();
                evt.setFlushUnflushable();
            }
            notifyAll();
        }
    }

    private void stopThreads()
    {
        m_shutdown = true;
        synchronized (this) {
            notifyAll();
        }
        synchronized (m_syncLock) {
            m_syncLock.notifyAll();
        }
        Thread self = Thread.currentThread();
        if (m_syncThread != null) {
            m_syncThread.shutdown();
            if (m_syncThread != self)
                join(m_syncThread);
            m_syncThread = null;
        }
        if (m_writer != null) {
            m_writer.shutdown(false);
            synchronized (this) {
                notifyAll();
            }
            if (m_writer != self)
                join(m_writer);
            m_writer = null;
        }
    }

    private static void join(Thread t)
    {
        try {
            t.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isEventPostProcessorThread(Thread t)
    {
        return t != null && t == m_writer;
    }

    //------------------------------------------------------------------
    // sequence numbers
    //------------------------------------------------------------------

    public synchronized long allocSeqNo()
    {
        return m_nextSeqNo++;
    }

    /** Allocates count consecutive numbers and returns the first. */
    public synchronized long allocMultipleSeqNos(int count)
    {
        long first = m_nextSeqNo;
        m_nextSeqNo += Math.max(count, 1);
        return first;
    }

    /** The next number to be allocated: every number below it is in use. */
    public synchronized long getSeqNo()
    {
        return m_nextSeqNo;
    }

    public synchronized void setSeqNo(long seqNo)
    {
        m_nextSeqNo = seqNo;
    }

    /** Remembers the first number of this run; anything below it comes from before the start. */
    public synchronized void setStartupSeqNo()
    {
        m_startupSeqNo = m_nextSeqNo;
    }

    public synchronized long getStartupSeqNo()
    {
        return m_startupSeqNo;
    }

    //------------------------------------------------------------------
    // queueing events
    //------------------------------------------------------------------

    /**
     * Queues an event for the log. Blocks while the queued events use more than
     * Config.LOG_QUEUE_SIZE bytes. flush asks the writer to write it at once instead of waiting
     * Config.LOG_FLUSH_DELAY milliseconds for more events.
     */
    public void addEvent(IStateEvent evt, boolean flush)
    {
        waitForLimiter(evt);
        enqueue(evt, flush, false, true);
    }

    /**
     * Like addEvent, but does not wait for the limiter. Used for the sync records written during a
     * syncpoint; fails when the log is not running.
     */
    public void tryAddEvent(IStateEvent evt, boolean flush) throws ECannotFlushEvents
    {
        if (m_shutdown || m_log == null)
            throw new ECannotFlushEvents(evt.toString());
        enqueue(evt, flush, false, true);
    }

    /** Queues the event ahead of the others; it gets its sequence number when it is written. */
    public void addHighPriorityEvt(IStateEvent evt, boolean flush)
    {
        evt.setHighPriority();
        enqueue(evt, flush, true, false);
    }

    /**
     * Queues an event received from the active broker of a replicated pair: it keeps the sequence
     * number given to it there.
     */
    public void addReplicatedEvent(IStateEvent evt, boolean flush)
    {
        synchronized (this) {
            long next = evt.getSeqNo() + evt.getNumSeqNos();
            if (evt.getSeqNo() >= 0 && next > m_nextSeqNo)
                m_nextSeqNo = next;
        }
        waitForLimiter(evt);
        enqueue(evt, flush, false, false);
    }

    private void enqueue(IStateEvent evt, boolean flush, boolean head, boolean allocate)
    {
        synchronized (this) {
            if (allocate && !evt.hasValidSeqNo()) {
                int n = evt.getNumSeqNos();
                evt.setSeqNo(n > 1 ? allocMultipleSeqNos(n) : allocSeqNo());
            }
            if (!m_charged.containsKey(evt)) {
                int size = evt.memsize();
                m_charged.put(evt, Integer.valueOf(size));
                m_chargedBytes += size;
            }
            evt.setInQueue(true);
            if (head)
                m_queue.addFirst(evt);
            else
                m_queue.addLast(evt);
            if (evt instanceof SyncBeginEvt || evt instanceof SyncEndEvt)
                m_lastSyncAdded = evt;
            if (flush || !evt.canBeDelayed())
                m_flushRequested = true;
            notifyAll();
        }
    }

    private void waitForLimiter(IStateEvent evt)
    {
        if (isEventPostProcessorThread(Thread.currentThread()))
            return;
        boolean interrupted = false;
        synchronized (this) {
            while (m_running && !m_shutdown && m_chargedBytes > 0
                   && m_chargedBytes + evt.memsize() > Config.LOG_QUEUE_SIZE) {
                m_flushRequested = true;
                notifyAll();
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    interrupted = true;
                    break;
                }
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * Gives back the limiter share of an event. Called when the event is flushed (LogEvent.exec),
     * or earlier by events that release it before they fire; the second call does nothing.
     */
    public void releaseLimiter(IStateEvent evt)
    {
        synchronized (this) {
            Integer size = (Integer) m_charged.remove(evt);
            if (size != null) {
                m_chargedBytes -= size.intValue();
                notifyAll();
            }
        }
    }

    /** Takes a queued event out of the log if it has not been written yet. */
    public boolean removeEvent(IStateEvent evt)
    {
        if (!evt.cancelLog())
            return false;
        // it stays queued: the writer skips it but still runs its flush step (the sender's ack)
        releaseLimiter(evt);
        return true;
    }

    //------------------------------------------------------------------
    // flushing
    //------------------------------------------------------------------

    /** Asks the writer to write what is queued now, without waiting. */
    public synchronized void beginFlush()
    {
        m_flushRequested = true;
        notifyAll();
    }

    /** Waits until the event is in the log (or will never be). */
    public void waitForFlush(IStateEvent evt) throws InterruptedException
    {
        evt.setWaitingForFlush();
        beginFlush();
        evt.waitForFlush();
    }

    /** Waits until everything queued so far is written. */
    public void flush() throws InterruptedException
    {
        flush(true);
    }

    /**
     * Writes what is queued; with wait, returns once it is on disk (and executed).
     */
    public void flush(boolean wait) throws InterruptedException
    {
        synchronized (this) {
            m_flushRequested = true;
            notifyAll();
            if (!wait || isEventPostProcessorThread(Thread.currentThread()))
                return;
            while (m_running && (!m_queue.isEmpty() || m_inFlight > 0)) {
                wait(100);
                if (m_writer == null || !m_writer.isAlive())
                    break;
            }
        }
    }

    /** Writes one batch of events; runs on the writer thread only. */
    private void writeBatch() throws InterruptedException
    {
        ArrayList batch = new ArrayList();
        synchronized (this) {
            while (m_queue.isEmpty() || (!m_flushRequested && !m_shutdown && allDelayable())) {
                if (m_shutdown && m_queue.isEmpty())
                    return;
                if (!m_queue.isEmpty()) {
                    // give other events Config.LOG_FLUSH_DELAY ms to join this batch
                    wait(Math.max(1, Config.LOG_FLUSH_DELAY));
                    m_flushRequested = true;
                } else {
                    wait(1000);
                }
            }
            m_flushRequested = false;
            batch.addAll(m_queue);
            m_queue.clear();
            m_inFlight = batch.size();
        }

        ArrayList written = new ArrayList(batch.size());
        ArrayList canceled = new ArrayList();
        try {
            for (int i = 0; i < batch.size(); i++) {
                IStateEvent evt = (IStateEvent) batch.get(i);
                if (!evt.startLog()) {
                    canceled.add(evt); // not written; exec'd below
                    continue;
                }
                if (evt.isHighPriority())
                    evt.setSeqNo(evt.getNumSeqNos() > 1
                                 ? allocMultipleSeqNos(evt.getNumSeqNos()) : allocSeqNo());
                // replicate-only events and those that only wait in the queue are not written
                if (!evt.isReplicateOnly() && evt.type() != LogEvent.NON_LOGGABLE_EVT)
                    writeEvent(evt);
                written.add(evt);
            }
            if (m_logos != null && !written.isEmpty()) {
                // an end-of-log mark after the batch keeps a reader from taking older data
                // further on in the file for events; the next batch overwrites it
                long end = m_logos.getFilePointer();
                writeEnd(new EOLEvent());
                try {
                    m_logos.seek(end);
                } catch (EProtectedBlockReached e) {
                    // the mark crossed out of the last syncpoint's block: going back into it
                    // overwrites nothing of the syncpoint (as LogFile.beginWrite's seek)
                }
                if (Config.LOG_FORCE_SYNC)
                    m_logos.sync();
                else
                    m_logos.flush();
            }
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, BrokerComponent.getLevelSevere().intValue());
            for (int i = 0; i < batch.size(); i++)
                ((IStateEvent) batch.get(i)).setFlushUnflushable();
            synchronized (this) {
                m_inFlight = 0;
                notifyAll();
            }
            try {
                BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR216"), e, 1);
            } catch (Exception ex) {
                // the broker is stopping anyway
            }
            return;
        }

        for (int i = 0; i < written.size(); i++) {
            IStateEvent evt = (IStateEvent) written.get(i);
            boolean deferred = replicate(evt);
            if (!evt.delayLogLimiterRelease())
                releaseLimiter(evt);
            if (evt instanceof SyncEndEvt && !evt.isReplicateOnly())
                endSyncpoint();
            if (!deferred)
                evt.exec();
        }
        for (int i = 0; i < canceled.size(); i++)
            ((IStateEvent) canceled.get(i)).exec();
        synchronized (this) {
            m_inFlight = 0;
            notifyAll();
        }
    }

    /**
     * The syncpoint whose end was just written is now the last one. A standby records it in its
     * database at once, since it starts no syncpoints of its own.
     */
    private void endSyncpoint()
    {
        m_lastSyncLoc = m_log.endSyncpoint();
        if (m_standby && m_lastSyncLoc != null) {
            try {
                m_reg.writeSyncSubscriptionsStandby(m_lastSyncLoc);
            } catch (IOException e) {
                BrokerComponent.getComponentContext().logMessage(e, BrokerComponent.getLevelWarning().intValue());
            }
        }
    }

    private boolean allDelayable()
    {
        for (int i = 0; i < m_queue.size(); i++) {
            if (!((IStateEvent) m_queue.get(i)).canBeDelayed())
                return false;
        }
        return true;
    }

    private void writeEvent(IStateEvent evt) throws IOException
    {
        if (m_logos == null)
            throw new IOException("recovery log not open");
        long pos = m_logos.getFilePointer();
        // move to the other file once this one is full and a syncpoint lies in it, so the
        // other file holds nothing recovery needs
        if (Config.MAX_LOG_FILE_SIZE > 0 && pos + evt.memsize() > Config.MAX_LOG_FILE_SIZE) {
            if (m_log.checkSyncpointDone(pos) && !m_log.inSync()) {
                writeEnd(new EOFEvent());
                m_logos.sync();
                m_logos = m_log.startNewFile();
                pos = m_logos.getFilePointer();
            } else {
                requestSyncpoint();
            }
        }
        if (evt instanceof SyncBeginEvt) {
            m_log.beginSyncpoint();
            m_bytesSinceSync = 0;
        }
        evt.write2log(m_logos, Long.MAX_VALUE);
        m_bytesSinceSync += m_logos.getFilePointer() - pos;
    }

    /** Marks the end of what is written, so a reader stops there; the next event overwrites it. */
    private void writeEnd(LogEvent end) throws IOException
    {
        end.setSeqNo(0);
        end.write2log(m_logos, Long.MAX_VALUE);
    }

    /**
     * Sends the event to the standby. An event that asks for the action processor then runs its
     * action once the standby has acknowledged it (at once if it could not be sent).
     * @return true if the event's action was handed to the action manager
     */
    private boolean replicate(IStateEvent evt)
    {
        if (!Config.REPLICATED)
            return false;
        ReplicationManager rm = m_reg.getReplicationManager();
        if (rm == null || !rm.okToReplicate())
            return false;
        ActionManager am = null;
        if (evt.utilizeActionProcessor() && evt instanceof Action)
            am = rm.getActionManager();
        long tracking = evt.getActionTrackingNum();
        if (am != null)
            am.execOnReplicationAck((Action) evt, tracking);
        boolean sent = rm.replicateEvent(evt);
        if (am != null && !sent)
            am.onReplicationAck(tracking);
        return am != null;
    }

    //------------------------------------------------------------------
    // syncpoints
    //------------------------------------------------------------------

    public void forceSyncpoint()
    {
        requestSyncpoint();
    }

    /** Requests a syncpoint; with wait, returns once it is complete. */
    public void forceSyncpoint(boolean wait) throws InterruptedException
    {
        forceSyncpoint(wait, wait);
    }

    public void forceSyncpoint(boolean waitForStart, boolean waitToComplete) throws InterruptedException
    {
        long ticket = requestSyncpoint();
        if (m_syncThread == null || !m_syncThread.isAlive()) {
            // no sync thread yet (during startup): do it on this thread
            if (waitForStart || waitToComplete)
                doSyncpoint();
            return;
        }
        synchronized (m_syncLock) {
            while (!m_shutdown
                   && ((waitToComplete && m_syncCompleted < ticket)
                       || (waitForStart && m_syncStarted < ticket))) {
                m_syncLock.wait(1000);
            }
        }
    }

    private long requestSyncpoint()
    {
        synchronized (m_syncLock) {
            // a syncpoint already running began before this request: the next one counts
            m_syncRequested = (m_syncInProgress ? m_syncStarted : m_syncCompleted) + 1;
            m_syncLock.notifyAll();
            return m_syncRequested;
        }
    }

    public void newDbSyncpointLoc(SyncpointLoc loc)
    {
        m_log.newDbSyncpointLoc(loc);
    }

    public synchronized void resetSyncCount()
    {
        m_syncCount = 0;
    }

    public synchronized long getSyncCount()
    {
        return m_syncCount;
    }

    public synchronized void resetLastSyncAdded()
    {
        m_lastSyncAdded = null;
    }

    /** Writes one syncpoint; see the class comment. */
    private void doSyncpoint() throws InterruptedException
    {
        synchronized (m_syncLock) {
            if (m_syncInProgress)
                return;
            m_syncInProgress = true;
            m_syncStarted++;
            m_syncLock.notifyAll();
        }
        try {
            ReplicationManager rm = Config.REPLICATED ? m_reg.getReplicationManager() : null;
            if (rm != null)
                rm.onSyncpointStart();

            SyncBeginEvt begin = new SyncBeginEvt();
            tryAddEvent(begin, false);

            writeSyncRecords();

            SyncEndEvt end = new SyncEndEvt();
            tryAddEvent(end, true);
            waitForFlush(end);

            // the writer ended the syncpoint before it executed the end event
            m_reg.writeSyncSubscriptions(m_lastSyncLoc);

            if (rm != null)
                rm.onSyncpointComplete();
            synchronized (this) {
                m_syncCount++;
            }
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, BrokerComponent.getLevelWarning().intValue());
        } finally {
            synchronized (m_syncLock) {
                m_syncInProgress = false;
                m_syncCompleted = m_syncStarted;
                m_syncLock.notifyAll();
            }
        }
    }

    /** The components write the records of their live state, in the order recovery expects. */
    private void writeSyncRecords() throws ECannotFlushEvents, InterruptedException
    {
        m_reg.getTransactionMgr().writeSyncRecords();
        AgentGuarMsgTracker.writeSyncEvents();
        m_reg.getQMsgStateMgr().writeSyncEvents();
        AgentQueueProcessor qproc = m_reg.getQueueProc();
        if (qproc != null) {
            qproc.writeSyncTempQueues();
            qproc.writeSyncQueueMessageGroups();
        }
        m_reg.getMsgRestoreMgr().writeSyncRecords();
        m_reg.getDeleteMsgManager().writeSyncRecords();
        m_reg.getDeleteSubscriptionManager().writeSyncRecords();
        m_reg.getGroupSubscriptions().writeSyncRecords();
        if (m_reg.getReliableSequenceMgr() != null)
            m_reg.getReliableSequenceMgr().writeSyncRecords();
        if (m_reg.getOperationContextMgr() != null)
            m_reg.getOperationContextMgr().writeSyncRecords();
        // no durable stats here: logging them freezes the durable trackers (the broker does it once, at shutdown)
    }

    /** Bytes since the last syncpoint beyond which the sync thread starts a new one. */
    private static long syncThreshold()
    {
        float factor = Config.LOG_NOTIFY_FACTOR > 0 ? Config.LOG_NOTIFY_FACTOR : 0.5f;
        return (long) (Config.MAX_LOG_FILE_SIZE * factor);
    }

    //------------------------------------------------------------------
    // threads
    //------------------------------------------------------------------

    /** The event post-processor: writes the queue to the log. */
    private final class WriterThread extends DebugThread
    {
        WriterThread()
        {
            super("LogManager writer");
            setDaemon(true);
        }

        public void threadMain() throws Exception
        {
            while (true) {
                synchronized (LogManager.this) {
                    if (isShuttingDown() && m_queue.isEmpty())
                        return;
                }
                try {
                    writeBatch();
                } catch (InterruptedException e) {
                    if (isShuttingDown())
                        return;
                }
            }
        }
    }

    /** Starts a syncpoint when one is requested or when the log has grown enough since the last. */
    private final class SyncThread extends DebugThread
    {
        SyncThread()
        {
            super("LogManager syncpoint");
            setDaemon(true);
        }

        public void threadMain() throws Exception
        {
            while (!isShuttingDown() && !m_shutdown) {
                boolean due;
                synchronized (m_syncLock) {
                    due = m_syncRequested > m_syncCompleted;
                    if (!due) {
                        synchronized (LogManager.this) {
                            due = syncThreshold() > 0 && m_bytesSinceSync >= syncThreshold();
                        }
                    }
                    if (!due) {
                        try {
                            m_syncLock.wait(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                }
                try {
                    doSyncpoint();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
