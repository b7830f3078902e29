/*
 * Tracks broker-side state for queue messages: an indexed table of active message trackers keyed
 * by tracking number, a set of in-doubt tracking numbers, queue moves whose log events are not yet
 * flushed, and listeners waiting for acknowledgements. A move to a queue or topic registers its
 * event in m_movesInProgess, logs it, creates the new tracker, waits for the log flush, then
 * acknowledges or deletes the old copy. While such a move is pending, writeSyncEvents rewrites it
 * as a sync event next to each active tracker's sync record. restoreXOnceMsgsToQueues groups
 * returned messages by local queue and reenqueues each group. A daemon thread waits for a start
 * signal, then forces a queue save and flushes the message saver.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import progress.message.gr.RemoteBrokerHelper;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.EDuplicateKey;
import progress.message.util.IndexedList;
import progress.message.util.LinkedList;
import progress.message.util.LongHashTable;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

/**
 * Shared by callers on several threads; each collection is guarded by its own lock or is a
 * synchronized map, rather than by one lock for the whole object.
 */
public class QMsgStateMgr extends DebugObject
{
    private LogManager          m_logmgr;
    private AgentRegistrar      m_reg;
    private QueueMsgSaver       m_qMsgSaver;
    
    /**
     * Package-visible; getTracker looks trackers up here by tracking number, and writeSyncEvents
     * locks this table while it copies the elements.
     */
    IndexedList                 m_activeList;         // table of active messages for app queues
    /**
     * Key and value are both the tracking number; every access below synchronizes on this table.
     */
    private LongHashTable       m_inDoubtList;        // Set of Messages for which tracking information may be lost
                                                      // i.e. log file lost/restored from backup
    
    private long                m_estimatedSyncSize;  // estimated size of queue messages when written to new log file 
    /**
     * Set to a quarter of the maximum log file size, e.g. a 400 MB limit gives 100 MB.
     */
    private long                m_saveThreshold;
    private QSyncSizeThread     m_saveThread;

    /**
     * Guards reads of m_estimatedSyncSize.
     */
    private Object              m_syncObj = new Object();

    /**
     * Maps each move event to itself; an entry lives from just before the event is logged until
     * the move's finally block removes it, so writeSyncEvents can see moves not yet flushed.
     */
    private Map                 m_movesInProgess = null;
    /**
     * Boxed tracking number to listener; a listener fires at most once because msgAcknowledged
     * removes it before calling it.
     */
    private Map                 m_pendingAckList = null;
    
    /**
     * Takes the log manager and message saver from the registrar once, so both must already exist
     * when this object is built.
     */
    QMsgStateMgr(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "QMsgStateMgr" : null);
        m_reg = reg;
        m_logmgr = reg.getLogManager();
        m_qMsgSaver = reg.getQueueMsgSaver();
        m_activeList = new IndexedList();
        m_inDoubtList = new LongHashTable();
        m_movesInProgess = Collections.synchronizedMap(new HashMap());
        m_pendingAckList = Collections.synchronizedMap(new HashMap());
    }

    /**
     * The thread is always created but started only when the sync-size monitor is enabled; as a
     * daemon it does not keep the JVM alive.
     */
    void                        initQSyncSizeThread()
    {
        m_saveThreshold = Config.MAX_LOG_FILE_SIZE / 4;
        m_saveThread = new QSyncSizeThread();
        m_saveThread.setDaemon(true);
        if (Config.PTP_ENABLE_SYNCSIZE_MONITOR)
            m_saveThread.start();
    }

    void                        stopQSyncSizeThread()
    {
        // Does nothing when initQSyncSizeThread was never called, the thread was never started or
        // has ended, or it was already interrupted.
        if (m_saveThread != null && m_saveThread.isAlive()
            && !m_saveThread.isInterrupted())
        {
            m_saveThread.interrupt();
        }
    }


    long                        getEstimatedSyncSize()
    {
        synchronized (m_syncObj)
        {
            return m_estimatedSyncSize;
        }
    }

    /**
     * Throws instead of returning null; the move methods rely on this to fall back to deleting the
     * old message through the saver.
     */
    public AgentQueueMsgTracker getTracker(long tracking) 
    throws ETrackingNumNotFound
    {
        Object tracker = m_activeList.get(tracking);
        if (tracker == null)
            throw new ETrackingNumNotFound("" + tracking);

        return (AgentQueueMsgTracker)tracker;
    }

    /**
     * Returns the total bytes written: the sum of each active tracker's sync record size plus the
     * memsize of every in-flight move rewritten as a sync event.
     */
    long                        writeSyncEvents()
    throws ECannotFlushEvents
    {
        // Copies under the lock so the slower record writing below does not hold the active table;
        // trackers added after the copy are not written in this pass.
        LinkedList enumList = new LinkedList();
        synchronized (m_activeList)
        {
            Enumeration enu = m_activeList.elements();
            while (enu.hasMoreElements())
            {
                enumList.append(enu.nextElement());
            }
        }
        AgentQueueMsgTracker trk;
        long     size = 0;
        long     totsize = 0;
        int      totcount;
        int      txcount;
        long     txsize;
        
        if (CALLBACK)
        {
            callback("Writing Sync Events", 0, null);
        }
        Enumeration qmsgs = enumList.elements();
        totcount = txcount = 0;
        totsize = txsize = 0;

        while (qmsgs.hasMoreElements())
        {
            trk = (AgentQueueMsgTracker)qmsgs.nextElement();

            size = trk.writeSyncRecord();
            totsize += size;

            // Only totsize is always kept; the counts and transacted sizes are collected just for
            // the debug message when bit 0x40 is set.
            if ((debugFlags & 0x40) > 0)
            {
                if (trk.isTransacted())
                {
                    txsize += size;
                    ++txcount;
                }
                ++totcount;
            }
        }
        if ((debugFlags & 0x40) > 0)
            debug("Wrote queue sync Events, num= " + totcount + ", bytesize= " 
                  + totsize + ", txCount= " + txcount + ", txsize= " 
                  + txsize + " " + new Date());
        
        // Iterating a synchronized map's view requires holding the map's own lock, which also
        // keeps moves from registering or finishing mid-iteration.
        synchronized (m_movesInProgess)
        {
            LogEvent evt;
            LogEvent newEvt;
            if (m_movesInProgess.size() > 0)
            {
                if ((debugFlags & 0x40) > 0)
                    debug("QMsgStateMgr.writeSyncEvents: m_movesInProgess.size()= "
                           + m_movesInProgess.size());

                for (Iterator iter = m_movesInProgess.values().iterator();
                     iter.hasNext();) 
                {
                    evt = (LogEvent)iter.next();
                    // Only QueueMsgMoveEvt and QueueMsgMoveToTopicEvt are ever put in this map by
                    // the move methods, so anything else is cast to the topic kind.
                    if (evt instanceof QueueMsgMoveEvt)
                    {
                        QueueMsgMoveEvt moveEvt = (QueueMsgMoveEvt)evt;
                        newEvt = new SyncQueueMsgMoveEvt(
                           moveEvt.getNewQueueName(),
                           moveEvt.getMessage(), 
                           moveEvt.getOldTracking(), 
                           moveEvt.isNewTempQueue());
                    }
                    else
                    {
                        QueueMsgMoveToTopicEvt moveEvt =
                            (QueueMsgMoveToTopicEvt)evt;
                        newEvt = new SyncQueueMsgMoveToTopicEvt(
                            moveEvt.getNewGuarEvt(), moveEvt.getOldTracking());
                    }
                    // Each pending move is logged again as its sync counterpart with the same new
                    // destination and old tracking number.
                    m_reg.getLogManager().tryAddEvent(newEvt, false);

                    if ((debugFlags & 0x40) > 0)
                    {
                        debug("QMsgStateMgr.writeSyncEvents: writing: " 
                                                    + newEvt);
                    }
                    totsize += newEvt.memsize();
                }
                // After clearing, the finally blocks in the move methods find nothing to remove,
                // and a later call will not log these moves again.
                m_movesInProgess.clear();
            }
        }
        
        return totsize;
    }

    public void                 removeInDoubtMsg(long tracking)
    {
        synchronized (m_inDoubtList)
        {
            m_inDoubtList.remove(tracking);
        }
    }

    public void                 addInDoubtMsg(long tracking)
    {
        synchronized (m_inDoubtList)
        {
            m_inDoubtList.put(tracking, new Long(tracking));
        }
    }

    public boolean              isMsgInDoubt(long tracking)
    {
        synchronized (m_inDoubtList)
        {
            return m_inDoubtList.containsKey(tracking);
        }
    }

    /**
     * For each message, clears the receiver id on its tracker if one exists, collects persistent
     * tracking numbers into one in-doubt reenqueue event, and groups messages by local queue name.
     * Tracking numbers of non-persistent replicated messages go into the child event marked
     * replicate-only; the rest go into the main event.
     */
    public void                 restoreXOnceMsgsToQueues(
        List toRestore, boolean sync, IReenqueuer reenqueuer)
    throws EAsyncOpNotSupported
    {
        // explode list in to queue specific lists
        HashMap reenqueueTable = new HashMap();
        InDoubtQMsgReenqueueEvt idmrEvt = null;

        for (int i=0; i < toRestore.size(); i++) 
        {
            IMgram qMsg = (IMgram)toRestore.get(i);

            AgentQueueMsgTracker tracker =
                AgentQueueMsgTracker.getTracker(
                    qMsg.getGuarenteedTrackingNum());
            if (tracker != null)
            {
                tracker.setReceiverId(0);
            }
            
            if (qMsg.isJMSPersistent())
            {
                if (idmrEvt == null)
                {
                    idmrEvt = new InDoubtQMsgReenqueueEvt();
                    idmrEvt.setReplOnlyEvt(new InDoubtQMsgReenqueueEvt());
                    ((LogEvent)idmrEvt.getReplOnlyEvt()).setReplicateOnly(true);
                }
    
                if (qMsg.isNonPersistentReplicated())
                {
                    ((InDoubtQMsgReenqueueEvt)idmrEvt.getReplOnlyEvt()).addTracking(
                        qMsg.getGuarenteedTrackingNum());
                }
                else
                {
                    idmrEvt.addTracking(qMsg.getGuarenteedTrackingNum());
                }
            }
            
            // Grouping example: messages m1 to A, m2 to B, m3 to A give {A: [m1, m3], B: [m2]}.
            Vector msgs = (Vector)reenqueueTable.get(
                qMsg.getBrokerHandle().getLocalQueueName());
            if (msgs == null)
            {
                msgs = new Vector();
                reenqueueTable.put(
                    qMsg.getBrokerHandle().getLocalQueueName(), msgs);
            }
            msgs.add(qMsg);
        }

        // bulk reenqueue each queue separately
        Iterator queues = reenqueueTable.keySet().iterator();
        while (queues.hasNext())
        {
            String qName = (String)queues.next();
            Vector qMsgs = (Vector)reenqueueTable.get(qName);
            IAgentQueue q = 
                m_reg.getQueueProc().getAgentQueue(qName);
            if (q != null)
            {
                if (DEBUG)
                    debug(this + " Restoring " + qMsgs.size() + 
                    " Queue Msgs to " + q.getQueueName() + " sync=" + sync);
                // A reenqueuer takes over the work; without one, only a synchronous restore is
                // done, and an async request throws, leaving any queue already handled restored.
                if (reenqueuer != null)
                {
                    reenqueuer.notifyReenqueue(q, qMsgs, sync, idmrEvt);
                }
                else if (sync)
                {
                    restoreXOnceMsgsToQueue(q, qMsgs, idmrEvt);
                }
                else
                {
                    throw new EAsyncOpNotSupported(
"Async reenqueue to " + qName + " not supported with out reenqueuer thread.");
                    
                }
            }
            // The single event holds tracking numbers for every queue, so it goes only with the
            // first queue iterated and later queues get null.
            idmrEvt = null;
        }

    }

    /**
     * Logs the in-doubt event without waiting before restoring the messages; the routing queue
     * reroutes unacknowledged messages through the remote broker helper instead of restoring them
     * locally.
     */
    public void                 restoreXOnceMsgsToQueue(
        IAgentQueue q, Vector msgs, LogEvent idmrEvt)
    {
        if (idmrEvt != null)
        {
            AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(
                idmrEvt, false);
        }
        if (q.getQueueName().equals("SonicMQ.routingQueue")) 
        {
            AgentQueueProcessor queueProcessor = 
                AgentRegistrar.getAgentRegistrar().getQueueProc(); 

            RemoteBrokerHelper rbh = 
                queueProcessor.getRemoteBrokerHelper();
            rbh.rerouteUnacknowledged(msgs.elements());
        } 
        else 
        {
            q.restore(msgs.elements(), true, true);
        }
        msgs = null;
    }
    
    /**
     * For a persistent message, the new tracking number is the logged event's sequence number cut
     * to its low 48 bits, e.g. 0x0001000000000005 gives 5. The old tracking number is 0 unless
     * delete is set. A non-persistent message gets no tracking number; when deleting, its old copy
     * is just removed from the saver and flushed.
     */
    public void                 moveMsg(IMgram msg, 
                                        boolean flush, 
                                        String newQueueName,
                                        boolean delete,
                                        boolean isTempQueue)
    throws InterruptedException
    {
        if (msg.isJMSPersistent())
        {
            long oldTracking = (delete? msg.getGuarenteedTrackingNum():0);
            QueueMsgMoveEvt evt = new QueueMsgMoveEvt(newQueueName, msg, 
                                                       oldTracking, isTempQueue);
            // Registered before logging so a concurrent writeSyncEvents already sees the move.
            m_movesInProgess.put(evt, evt);
            try
            {
                m_reg.getLogManager().addEvent(evt, true);
                
                long tracking = evt.getSeqNo() & 0xFFFFFFFFFFFFL;
                if (DEBUG)
                    debug("In moveMsg for persistent msg oldTracking= "
                          + oldTracking
                          + " newTracking= " + tracking);
        
                AgentQueueMsgTracker tracker = null;
                try
                {
                    tracker = new AgentQueueMsgTracker(tracking, msg, 
                                                       newQueueName, oldTracking);
                    tracker.setTemporary(isTempQueue);
                }
                catch (EDuplicateKey e)
                {
                    // A duplicate tracking number is only logged; the move still waits for the
                    // flush and deletes the old copy.
                    BrokerComponent.getComponentContext().logMessage(
                        prAccessor.getString("STR010") + tracking, e, 2);
                }
                // The old message is acknowledged or deleted only after the move event is flushed,
                // so the message is never left with neither copy in the log.
                m_reg.getLogManager().waitForFlush(evt);

                if (delete)
                {
                    AgentQueueMsgTracker oldTracker = null;
                    try
                    {
                        oldTracker = getTracker(oldTracking);
                        oldTracker.acknowledged(null, flush);
                    }
                    catch (ETrackingNumNotFound ex)
                    {
                        // No active tracker for the old number, so the stored message is deleted
                        // directly.
                        m_qMsgSaver.deleteMsg(oldTracking, true);
                    }
                }
            }
            finally
            {
                m_movesInProgess.remove(evt);
            }
        }
        else if (delete) // no tracking # if not persistent. 
                        // Just delete the old, if needed.
        {
            long oldTracking = msg.getGuarenteedTrackingNum();
            if (DEBUG)
                debug("In moveMsg for nonpersistent msg oldTracking= "
                      + oldTracking);

            m_qMsgSaver.deleteMsg(oldTracking, false);

            try 
            {
                m_qMsgSaver.flush();
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }

    /**
     * Same order as moveMsg, but the new tracker is made by the topic event. With a null
     * newGuarEvt nothing is logged or registered and only the old copy is removed when delete is
     * set.
     */
    public void                 moveMsgToTopic(
        IMgram msg, GuarMsgEvt newGuarEvt, boolean flush, boolean delete)
    throws InterruptedException
    {
        QueueMsgMoveToTopicEvt evt = null;
        
        if (msg.isJMSPersistent())
        {
            long oldTracking = (delete? msg.getGuarenteedTrackingNum():0);

            if (newGuarEvt != null) 
            {
                evt = new QueueMsgMoveToTopicEvt(newGuarEvt, 
                                                 oldTracking);
                m_movesInProgess.put(evt, evt);
            }

            try
            {
                if (newGuarEvt != null) 
                {
                   m_reg.getLogManager().addEvent(evt, true);

                    long tracking = evt.getSeqNo() & 0xFFFFFFFFFFFFL;
                    if (DEBUG)
                        debug("In moveMsgToTopic for persistent msg oldTracking= " 
                              + oldTracking + " newTracking= " + tracking);
                    
                    // create AgentTopicMsgTracker
                    newGuarEvt.createTracker();
                    
                    m_reg.getLogManager().waitForFlush(evt);
                }

                if (delete)
                {
                    AgentQueueMsgTracker oldTracker = null;
                    try
                    {
                        oldTracker = getTracker(oldTracking);
                        oldTracker.acknowledged(null, flush);
                    }
                    catch (ETrackingNumNotFound ex)
                    {
                        m_qMsgSaver.deleteMsg(oldTracking, true);
                    }
                }
            }
            finally
            {
                if (newGuarEvt != null) 
                {
                   m_movesInProgess.remove(evt);
                }
            }
        }
        else if (delete) // no tracking # if not persistent
        {
            long oldTracking = msg.getGuarenteedTrackingNum();
            if (DEBUG)
                debug("In moveMsgToTopic for nonpersistent msg oldTracking= " 
                      + oldTracking);

            m_qMsgSaver.deleteMsg(oldTracking, false);

            try 
            {
                m_qMsgSaver.flush();
            }
            catch (InterruptedException ignore)
            {
            }
        }
    }

    /**
     * A later registration for the same tracking number replaces the earlier listener.
     */
    public void                 addPendingAckedMsg(long tracking, 
                                                   IQMsgStateListener listener)
    {
        m_pendingAckList.put(new Long(tracking), listener);
    }

    public void                 msgAcknowledged(long tracking)
    {
        IQMsgStateListener listener = 
            (IQMsgStateListener)m_pendingAckList.remove(new Long(tracking));
        if (listener != null)
        {
            listener.onMsgAcknowledged(tracking);
        }
    }

    /**
     * Handshake between startSave and waitForStart under this thread's monitor: a request made
     * while a save runs is dropped, and several requests made before the thread wakes yield one
     * save.
     */
    class QSyncSizeThread extends DebugThread
    {
        private boolean m_startSave = false;
        private boolean m_saving = false;
        
        QSyncSizeThread()
        {
            super("QSyncSizeThread");
        }

        synchronized void startSave()
        {
            if (!m_saving)
            {
                m_startSave = true;
                notifyAll();
            }
        }
        
        synchronized void waitForStart()
        throws InterruptedException
        {
            // Clearing m_saving here ends the previous save, so startSave requests are accepted
            // again from this point.
            m_saving = false;
            while (!m_startSave)
            {
                wait();
            }
            m_startSave = false;
            m_saving = true;
        }

        /**
         * Loops until the broker exits or the thread is interrupted; an interrupt during broker
         * exit ends the thread quietly, otherwise it is rethrown.
         */
        public void threadMain() 
        throws InterruptedException
        {
            if (DEBUG)
                debug("Starting");
            try
            {
                while (!Broker.exiting && !isInterrupted())
                {
                    waitForStart();
                    if (DEBUG)
                        debug("Before save; Estimated SyncSize= " +
                              getEstimatedSyncSize());
    
                    m_reg.getQueueProc().forcedSave();
                    m_reg.getQueueMsgSaver().flush();            
    
                    if (DEBUG)
                        debug("After save; Estimated SyncSize= " +
                              getEstimatedSyncSize());
                }
            }
            catch (InterruptedException ie)
            {
                if (!Broker.exiting)
                    throw ie;
            }
            finally
            {
                if (DEBUG)
                    debug("threadMain: thread exiting, broker exiting = " +
                          Broker.exiting);
            }
        }

    }
}
