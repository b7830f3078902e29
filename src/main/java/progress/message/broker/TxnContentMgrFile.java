/*
 * Buffers a transaction's messages in memory and spills them to a per-transaction log file, then
 * reads that file back to commit, recover or replicate them. addMsg asks the transaction manager
 * to flush once the memory queue outgrows the buffer size. flush appends each queued message as a
 * record of version byte, original tracking number and serialized message, adds optional
 * save-point and EOF markers, and may mirror them to a live replication stream. The m_flushing
 * flag, guarded by this object's monitor, makes finalize, delete and replicate wait for a pending
 * flush.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import progress.message.ft.ReplicationManager;
import progress.message.ft.TxnFileReplicationMgr;
import progress.message.ft.TxnFileReplicationOutputStream;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.DebugState;
import progress.message.util.LinkedList;
import progress.message.util.StreamUtil;
import progress.message.util.server.LongHolder;
import progress.message.zclient.xonce.IXOnceHandle;

/**
 * A TxnContentMgrFile manages messages sent within a transaction
 * with respect to disk stored messages
 */
public class TxnContentMgrFile extends TxnContentMgr
{
    private TransactionMgr s_txnmgr;
    private boolean m_txnFile = false;  // set to true when we flush

    /**
     * True from the moment addMsg requests a flush until flush() finishes; while set, addMsg
     * requests no second flush and the waiting methods block.
     */
    private boolean m_flushing = false;

    private LogStreamFile m_msgFile;

    private File m_msgFileName; // stored messages in java file

    private OutputStream m_os;

    /**
     * Original tracking numbers written for an XOnce owner, returned through sendStorageAcks after
     * each flush; access is synchronized on the vector itself.
     */
    private Vector m_storageAcks = null;  // List of Longs
    /**
     * When true the next flush writes a save-point marker even if not asked to; load reports a
     * file as valid only if it contains a save point.
     */
    private boolean m_insertSavePointOnNextFlush = false;

    public static final byte VERSION = 0x00;

    TxnContentMgrFile(Transaction t)
    {
        super(t);
        if (DebugState.GLOBAL_DEBUG_ON) debugName("TxnContentMgrFile " + t.getTid());
        s_txnmgr = t.getTransactionMgr();
        m_storageAcks = new Vector();
        // A new transaction's first flush therefore always writes a save point; the queue-loading
        // constructor leaves this false.
        m_insertSavePointOnNextFlush = true;
        if (DEBUG) debug("contructed ");

    }

    TxnContentMgrFile(Transaction t, LinkedList msgQueue, int size)
    {
        super(t, msgQueue, size);
        if (DebugState.GLOBAL_DEBUG_ON) debugName("TxnContentMgrFile " + t.getTid());
        s_txnmgr = t.getTransactionMgr();
        m_storageAcks = new Vector();
        if (DEBUG) debug("contructed with msgQueue");
    }

    void addMsg(TxMsg m)
    {
        synchronized(this)
        {
            super.addMsg(m);

            // The size check is skipped while a flush is pending, so one request is outstanding at
            // a time; the flush itself clears m_flushing in its finally block.
            if (!m_flushing && getMemoryQsize() > getTxn().getBufferSize())
            {
                if (DEBUG)
                    debug("flush in TxnContentMgrFile.addMsg tid: " + getTxn().getTid());

                s_txnmgr.flush(getTxn());
                m_flushing = true;
                m_txnFile = true;
            }
        }
    }

    /**
     * Writes every queued message plus an EOF marker so the file is complete before the log event
     * is flushed; the memory queue is kept.
     */
    void finalizeMsgsBeforeEventFlush() throws java.io.IOException
    {
        if (DEBUG) debug("finalizeMsgs:");

        synchronized(this)
        {
            boolean interrupted = false;
            // Waits out a flush requested by addMsg so the two writers never interleave on m_os;
            // an interrupt is remembered and re-asserted after the loop instead of abandoning the
            // wait.
            while(m_flushing)
            {
                try
                {
                    this.wait();
                } catch (InterruptedException ex)
                {
                    // can't do anything about this so let's set interrupt status
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();

            // don't clearQ;  will be done when the event queue is flushed
            flush(false, false, true);
            // flush to os buff
            m_os.flush();
            // The file is forced to disk only when force-sync is configured and the broker is not
            // in evaluation mode.
            if (!Config.EVALUATION_MODE && Config.LOG_FORCE_SYNC)
            {
                // synchronize to disk now for recovery
                m_msgFile.sync();
                if (DEBUG) {
                    debug("Synced message file for txn " + this.getTxn().getTid());
                }
            }
        }
    }

    void flushMsgs() throws java.io.IOException
    {
        flush(true, false, false);
    }

    void flush(boolean clearQ, boolean addSavePoint, boolean addEOF ) throws java.io.IOException
    {
        flush(clearQ, addSavePoint, addEOF, false);
    }

    /**
     * Each TxMsg becomes one record in the serialize layout; save-point and EOF markers are
     * written as records with -1 as the tracking number.
     */
    void flush(boolean clearQ, boolean addSavePoint, boolean addEOF, boolean noreplicate) throws java.io.IOException
    {
        if (DEBUG) debug("flushing tid = " + this.getTxn().getTid() +
                         " clearQ = " + clearQ + " addSavePoint = " + addSavePoint +
                         " addEOF = " + addEOF + " addSavePoint = " + addSavePoint + " noreplicate = " + noreplicate);

        IClientContext owner = null;
        boolean xoClient = false;
        boolean replicate = false;
        synchronized (this)
        {
            try
            {
                openMsgStore();  // only opens if not open

                Enumeration enu = m_msgQueue.elements();
                owner = this.getTxn().getOwnerCC();
                xoClient = (owner != null && owner.isXOnce());


                // Live replication needs an XOnce owner, noreplicate false, a replicated
                // configuration and the transaction not flagged do-not-replicate-live; all four
                // must hold.
                replicate = xoClient && !noreplicate && Config.REPLICATED
                && !getTxn().getDoNotReplicateLive();

                if (DEBUG)
                    debug("flushing m_tid: " + getTxn().getTid() + " replicate: " + replicate );


                while(enu.hasMoreElements())
                {
                    TxMsg m = (TxMsg)enu.nextElement();

                    serialize(m_os, m.getOrigTracking(), m.getMsg());

                    if (replicate)
                    {
                        handleLiveReplication(m.getOrigTracking(), m.getMsg());
                    }
                    if (xoClient)
                    {
                        m_storageAcks.add(new Long(m.getOrigTracking()));
                    }
                }
                // A save point is written when requested or on the first flush of a new
                // transaction, after which the one-shot flag is cleared.
                if (addSavePoint || this.m_insertSavePointOnNextFlush)
                {
                    IMgram savemark = MgramFactory.getMgramFactory().buildTxnSavePointMarker();
                    this.serialize(m_os, -1, savemark);
                    if (replicate)
                    {
                        handleLiveReplication(-1, savemark);
                    }
                    m_insertSavePointOnNextFlush = false;
                }
                if (addEOF)
                {
                    IMgram eofmark = MgramFactory.getMgramFactory().buildTxnEOFMarker();
                    this.serialize(m_os, -1, eofmark);
                    if (replicate)
                    {
                        handleLiveReplication(-1, eofmark);
                    }
                }

                // The stream is flushed before sync so buffered bytes reach the file before it is
                // forced to disk.
                if (xoClient || replicate || Config.REPLICATED)
                {
                    // only sync disk on flush for XO clients or fault tolerance
                    m_os.flush();
                    m_msgFile.sync();
                    if (DEBUG)
                        debug("flushed m_os and synced m_msgFlie for tid: " + this.getTxn().getTid());
                }

                if (replicate)
                {
                    flushLiveReplication();

                }
                if (clearQ)
                {
                    this.cleanupMemoryQ();
                }


                s_txnmgr.incFlushCount();
            } finally
            {

                // Cleared in finally so a failed write still releases waiters; otherwise finalize,
                // delete and replicate would block indefinitely.
                m_flushing = false;
                this.notifyAll(); // notify finalizeMsgs that flush is done in case its waiting
            }
        }

        // Storage acks are sent after leaving this object's monitor, so the transaction's ack path
        // never runs while it is held.
        if (xoClient) releaseStorageAcks();
    }

    public static IMgram unserialize(
        InputStream is,
        LongHolder  origTrackingHolder
    ) throws java.io.IOException, progress.message.zclient.EMgramFormatError
    {
        // The version byte is read and discarded; records are accepted whatever its value.
        StreamUtil.readByte(is); // version
        long  originalTracking     = StreamUtil.readLong(is);

        origTrackingHolder.set(originalTracking);

        IMgram m = MgramSerializer.getMgramSerializer().unserializeTransacted(is);

        return m;

    }

    /**
     * Writes one record in the layout unserialize reads back: the VERSION byte, an 8-byte tracking
     * number, then the message through MgramSerializer.
     */
    public static void serialize(
        OutputStream os,
        long origTracking,
        IMgram msg
    ) throws java.io.IOException
    {
        // serialize the message to m_os with origTracking
        StreamUtil.writeByte(VERSION, os);
        StreamUtil.writeLong(origTracking, os);
        MgramSerializer.getMgramSerializer().serialize(os, msg, false);

    }

    /**
     * Created lazily by the first live-replicated record and reset to null by replicate(), so the
     * next live write opens a new stream.
     */
    TxnFileReplicationOutputStream m_liveReplicationStream = null;
    private void handleLiveReplication(long origTracking, IMgram m)
    {
        if ( m_liveReplicationStream == null)
        {
            m_liveReplicationStream = new TxnFileReplicationOutputStream(this.getTxn().getTid(), false);
        }

        m_liveReplicationStream.write(origTracking, m);
    }

    private void flushLiveReplication()
    {
        if ( m_liveReplicationStream != null)
        {
            m_liveReplicationStream.flush();
        }
    }

    /**
     * Copies the tracking numbers and clears the list under the vector's lock, then sends them
     * without it; three collected acks become a three-element array and an empty list.
     */
    private void releaseStorageAcks()
    {
        long[] backTrackings = null;
        synchronized(m_storageAcks)
        {
            backTrackings = new long[m_storageAcks.size()];
            for (int i=0; i< m_storageAcks.size(); i++)
            {
                backTrackings[i] = ((Long)m_storageAcks.elementAt(i)).longValue();
            }
            m_storageAcks.clear();
        }
        getTxn().sendStorageAcks(backTrackings,true);

    }

    /**
     * Only emits debug output; the file and the memory queue are left unchanged.
     */
    void cancelMsgs()
    {
        if (DEBUG) debug("cancelMsgs tid = " + this.getTxn().getTid());


    }
    void deleteMsgStore()
    {

        if (DEBUG) debug("deleteMsgStore tid = " + this.getTxn().getTid());

        // Waits for a pending flush, closes the file, closes any replicated copy, deletes the
        // file, then empties the memory queue outside the monitor.
        synchronized(this)
        {
            boolean interrupted = false;
            while(m_flushing)
            {
                try
                {
                    this.wait();
                } catch (InterruptedException ex)
                {
                    // can't do anything about this so let's set interrupt status
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();

            if (m_msgFile != null)
            {
                try
                {
                    m_msgFile.close();

                } catch (java.io.IOException ex)
                {
                    BrokerComponent.getComponentContext().logMessage(ex, 2);

                }
            }
            // The name is derived from the tid when this instance never opened the store, so the
            // file can still be found and removed.
            if (m_msgFileName == null)
            {
                m_msgFileName = Transaction.getTxnFileName(this.getTxn().getTid());
            }
            ReplicationManager replMgr = AgentRegistrar.getAgentRegistrar().getReplicationManager();
            if (replMgr != null)
            {
                TxnFileReplicationMgr txnFileReplMgr = replMgr.getTxnFileReplicationMgr();
                if (txnFileReplMgr != null)
                {
                    txnFileReplMgr.closeReplicatedFile(this.getTxn().getTid());
                }
            }
            if (m_msgFileName.exists())
            {
                m_msgFileName.delete();
            }

            if (DEBUG)
            {
                debug("Deleted ");
            }
        }

        this.cleanupMemoryQ();

    }

    /**
     * Setting m_msgFile to null lets the next openMsgStore build a fresh LogStreamFile; load
     * depends on this to reopen for output.
     */
    synchronized void closeMsgStore()
    {
        if (DEBUG) debug("closeMsgStore tid = " + this.getTxn().getTid());

        if (m_msgFile == null)
        {
            return;
        }
        try
        {
            m_msgFile.close();

        } catch (java.io.IOException ex)
        {
            BrokerComponent.getComponentContext().logMessage(ex, 2);
        }
        m_msgFile = null;

    }

    /**
     * Delivers each data record whose position, counting only non-marker records from 1, exceeds
     * lastMsgSeqNo. With lastMsgSeqNo 3 and five data records, records 4 and 5 are delivered as
     * seq 4 and 5; save points consume no number and the EOF marker ends the loop.
     */
    void commitMsgs(int lastMsgSeqNo, boolean retry) throws Exception
    {
        if (DEBUG)
            debug("committing messages from disk startseq= " + lastMsgSeqNo);

        try
        {
            if (retry)
            {
                if (m_msgFileName == null)
                {
                    m_msgFileName = Transaction.getTxnFileName(this.getTxn().getTid());
                }
                // On retry a missing or empty file means nothing remains to deliver, so the method
                // returns without opening it.
                if ( !m_msgFileName.exists() || m_msgFileName.length() == 0 )
                {
                    if (this.checkDebugFlags(64))
                    {
                        this.debug("commitMsgs: retry; tid=" + this.getTxn().getTid()
                                   + " no messages to commit: " + " exists= " + m_msgFileName.exists()
                                   + " length= " + m_msgFileName.length() + " " + m_msgFileName.getCanonicalPath()
                                  );
                    }
                    return;
                }
            }
            openMsgStore();
            InputStream is = m_msgFile.getInputStream();

            LongHolder origTrackingHolder = new LongHolder(-1);
            long originalTracking = -1;
            int seq = 0;
            IMgram m = null;
            IClientContext cc = null;
            try
            {
                // cc stays null if the owner is gone; delivery still proceeds with a null client
                // context.
                cc = AgentRegistrar.getAgentRegistrar().getClient(this.getTxn().getOwner());
            } catch (EClientNotRegistered ex) {} // owner may be gone

            int count = 0;
            while(true)
            {
                m = unserialize(is, origTrackingHolder);
                originalTracking = origTrackingHolder.get();

                if (m.getBrokerHandle().isTxnEOFMarker())
                {
                    if (DEBUG)
                    {
                        debug("Committed " + count + " messages");
                    }
                    return;
                }
                else if (m.getBrokerHandle().isTxnSavePointMarker())
                {
                    continue;
                }
                seq++;
                if (seq > lastMsgSeqNo)
                {

                    TxMsg msg = new TxMsg(this.getTxn().getTid(),
                                          this.getTxn().getOwner(), cc, m);
                    msg.setOrigTracking(originalTracking);
                    msg.deliverMsg(seq, retry,getTxn());
                    count++;
                }

            }

        } catch (java.io.IOException ex)
        {
            throw ex;

        }

    }

    /*
     * Read msgs from the log file, then reopen it for output positioned
     * after the last message read.
     */
    boolean load() throws java.io.IOException
    {
        // Reads records until an EOF marker or any read failure; for an XOnce owner each data
        // record's tracking number is reported to the window ack manager and the XOnce handle.
        // Returns true only if a save-point marker was read.
        if (DEBUG) debug("loading messages from disk");

        long pos = 0L;
        long initialReadPos = 0L;

        InputStream is = null;


        boolean valid = false;

        LongHolder origTrackingHolder = new LongHolder(-1);

        try
        {
            IClientContext cc = null;
            try
            {
                cc = AgentRegistrar.getAgentRegistrar().getClient(this.getTxn().getOwner());
            } catch (EClientNotRegistered ex) {} // owner may be gone


            openMsgStore();
            is = m_msgFile.getInputStream();

            // pos advances only after a data record, so it ends just past the last one; any
            // trailing save point or EOF marker lies beyond it.
            pos = initialReadPos =  ((LogInputStream)is).getFilePointer();
            IMgram m = null;
            long originalTracking = -1;
            int count = 0;
            while(true)
            {
                m = unserialize(is, origTrackingHolder);
                originalTracking = origTrackingHolder.get();

                if (m.getBrokerHandle().isTxnEOFMarker())
                {
                    if (DEBUG)
                        debug("Loaded " + count + " messages");

                    break;
                }
                else if (m.getBrokerHandle().isTxnSavePointMarker())
                {
                    // if this is not here then we know the file is corrupt
                    valid = true;
                    continue;
                }
                else if (m != null)
                {

                    IXOnceHandle xoh = (cc == null) ? null : cc.getXOnceHandle();
                    if (xoh != null)
                    {
                        cc.getWindowAckManager().receivedTxnMsg(getTxn().getTid(), originalTracking);
                        xoh.addGuarUGA(originalTracking);
                    }
                }

                // Recording the pointer after each complete data record lets the truncation below
                // resume writing there; a record that fails to parse never advances it.
                pos = ((LogInputStream)is).getFilePointer();
                count++;
            }
        } catch (java.io.IOException ex)
        {
            // a corrupt file is not an error

        } catch (Throwable ex)
        {
            // a corrupt file is not an error

        }
        // truncate file
        try
        {
            // close input stream
            closeMsgStore();
            // reopen for output
            openMsgStore();

            // jump to the first empty byte
            ((LogOutputStream)m_os).seek(pos);

        } catch (java.io.IOException ex) {}
        // Read and truncation errors are swallowed, so a corrupt or short file yields false
        // instead of an exception, and the next flush overwrites everything after pos.
        return valid;
    }


    void openMsgStore() throws java.io.IOException
    {
        if (m_msgFile == null)
        {
            // The file name is the configured prefix followed by the tid, so transaction 42 maps
            // to the prefix plus 42; the File handle and the LogStreamFile name the same file.
            m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + this.getTxn().getTid());
            m_msgFile = new LogStreamFile(Config.TXN_FILE_FULLPATH_PREFIX + this.getTxn().getTid());
            m_os = m_msgFile.getOutputStream();
        }
    }

    /**
     * Copies the whole file to a dynamic-sync replication stream using its own LogStreamFile,
     * apart from m_msgFile; every record, including save points and the EOF marker, is forwarded,
     * and the stream is flushed at the EOF marker or end of file.
     */
    void replicate() throws java.io.IOException
    {
        LongHolder origTrackingHolder = new LongHolder(-1);
        if (DEBUG) debug("replicate");

        boolean interrupted = false;
        synchronized(this)
        {
            while(m_flushing)
            {
                try
                {
                    this.wait();
                } catch (InterruptedException ex)
                {
                    // can't do anything about this so let's set interrupt status
                    interrupted = true;
                }
            }
            // Dropping the live stream makes the next live-replicated flush start a new stream
            // after this full copy.
            m_liveReplicationStream = null;
        }
        if (interrupted) Thread.currentThread().interrupt();

        long pos = 0L;
        long initialReadPos = 0L;

        InputStream is = null;

        if (DEBUG)
            debug("replicate tid: " + this.getTxn().getTid());

        LogStreamFile msgFile = new LogStreamFile(Config.TXN_FILE_FULLPATH_PREFIX + this.getTxn().getTid());
        boolean valid = false;
        TxnFileReplicationOutputStream dynamicSyncReplicationStream =
            new TxnFileReplicationOutputStream(this.getTxn().getTid(), true);
        int count = 0;

        try
        {
            is = msgFile.getInputStream();



            long originalTracking = -1;
            IMgram m = null;
            while(true)
            {
                m = unserialize(is, origTrackingHolder);
                originalTracking = origTrackingHolder.get();


                dynamicSyncReplicationStream.write(originalTracking, m);
                if (DEBUG)
                    debug("replicate tid: " + this.getTxn().getTid() + " m.getType(): " + m.getType());

                if (m.getBrokerHandle().isTxnEOFMarker())
                {
                    dynamicSyncReplicationStream.flush();
                    if (DEBUG)
                        debug("Replicated " + count + " messages tid: " + this.getTxn().getTid());

                    break;
                }

                // count covers records forwarded before the EOF marker, save points included.
                count++;
            }
        } catch (java.io.EOFException eofex)
        {
            dynamicSyncReplicationStream.flush();
            if (DEBUG)
                debug("Replicated " + count + " messages tid: " + this.getTxn().getTid());

        } catch (java.io.IOException ex)
        {
            // this is a program or os error.  Log it
            BrokerComponent.getComponentContext().logMessage(ex, 2);

        } catch (progress.message.zclient.EMgramFormatError ex)
        {
            // After a format or I/O error the error is logged and the replication stream is not
            // flushed.
            BrokerComponent.getComponentContext().logMessage(ex, 2);

        } finally
        {
            try
            {
                msgFile.close();
            } catch (java.io.IOException ex)
            {
                BrokerComponent.getComponentContext().logMessage(ex, 2);
            }
        }

    }

}
