/*
 * Batches the mgrams of one transaction into replicate-txn mgrams for the replication manager.
 * Each write wraps an mgram with its original tracking number and adds it to the current batch,
 * creating the batch on demand. Once the batch's network length passes
 * Config.REPLICATION_CHUNK_SIZE, it is sent asynchronously at the start of the next write. The
 * public flush sends any pending batch synchronously. The first batch carries FIRST_MESSAGE_FLAG,
 * and each batch of a dynamic sync stream carries SYNC_REPLICATION_FLAG, which
 * TxnFileReplicationMgr reads on the receiving side.
 */
package progress.message.ft;

import java.io.IOException;
import java.io.ObjectOutput;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.msg.MgramFactory;
import progress.message.zclient.DebugObject;

public class TxnFileReplicationOutputStream extends DebugObject {

    private int               m_tid;
        /**
         * The batch being filled and its handle; both are null between a send and the next write.
         */
        IOperationHandle          m_replicateHandle = null;

    IMgram                    m_replicateMgram  = null;
    /**
     * Set once the batch passes the chunk size. The send waits for the next write, so the final
     * batch goes out only through flush().
     */
    boolean                   m_flushNext       = false;
    boolean                   m_first           = true;
    ReplicationManager        m_replMgr;
    boolean                   m_dynSyncReplicationStream = false;
    /**
     * Base flags for every batch; FIRST is added per batch and never stored here.
     */
    private short             m_initialflags = 0;

    public TxnFileReplicationOutputStream(int tid, boolean dynSyncReplicationStream) {

        super("TxnReplicationOutputStream");

        m_tid = tid;
        m_replMgr         = AgentRegistrar.getAgentRegistrar().getReplicationManager();
        
        m_dynSyncReplicationStream = dynSyncReplicationStream;
        if (m_dynSyncReplicationStream == true) {
            m_initialflags = (short)(m_initialflags | TxnFileReplicationMgr.SYNC_REPLICATION_FLAG);
        }
    }
    
    public void flush() {

        flush(true);
    }

    public void write(long origTracking, IMgram m) {

        IMgram txwrapper = null;
        IOperationHandle txwrapperop = null;
        short flags = m_initialflags;

        if (m_flushNext == true) {
            
            // The oversized batch goes out asynchronously before this mgram starts a new one.
            flush(false);
        }

        if (m_replicateHandle == null) {

            if (m_first == true) {

                flags = (short)(flags | TxnFileReplicationMgr.FIRST_MESSAGE_FLAG);
                // m_first is cleared on the first batch only, so later batches carry just
                // m_initialflags.
                m_first = false;
            }
            
            m_replicateMgram = FTMgramFactory.createReplicateTxnMgramOp(m_tid, flags);
            m_replicateHandle = m_replicateMgram.getOperationHandle();
        }
        
        // wrap the replicated mgram in another mgram that also carries the original tracking number
        txwrapper = MgramFactory.getMgramFactory().buildOperationMgram(24);

        try {
            ObjectOutput oo = txwrapper.getPayloadOutputStreamHandle();
            // The payload is the 8-byte tracking number the receiver reads back with readLong; an
            // IOException here is ignored.
            oo.writeLong(origTracking);
            oo.close();
        }
        catch (IOException ioe) {}


        txwrapperop = txwrapper.getOperationHandle();
        txwrapperop.addMgram(MgramFactory.getMgramFactory().buildReplicatedMgram(m, true));
        
        // add the wrapper to the replicate mgram; once it exceeds the
        // chunk size it is sent on the next write
        m_replicateHandle.addMgram(txwrapper); 
        // The check follows the add, so a batch can pass the chunk size by up to one wrapper. With
        // a chunk size of 1000, a 980-byte batch gaining a 60-byte wrapper reaches 1040 and is
        // sent on the next write.
        if (m_replicateHandle.getMgramListNetworkLength() > Config.REPLICATION_CHUNK_SIZE){
            m_flushNext = true;
        }
    }
    
    private void flush(boolean sync) {

        boolean interrupted = false;
        // With no pending batch, flush sends nothing.
        if (m_replicateMgram != null) {
            
            if (sync == true) {
                
                try {

                    if (DEBUG) {
						debug("sending replicated filebased mgram synchronously m_tid: " + m_tid);
					}
                    m_replMgr.replicateMgramSynchronously(m_replicateMgram);
                }
                catch (InterruptedException e) {

                    // An interrupted synchronous send still clears the batch. The interrupt flag
                    // is restored at the end so callers can see it.
                    interrupted = true;
                }
            }
            else {
                if (DEBUG) {
					debug("sending replicated filebased mgram asynchronously m_tid: " + m_tid);
				}
                m_replMgr.replicateMgram(m_replicateMgram);
            }
            
            // Clearing the handle makes the next write build a new batch.
            m_replicateMgram   = null;
            m_replicateHandle  = null;
            m_flushNext        = false;
        }
        
        if (interrupted == true) {
			Thread.currentThread().interrupt();
		}
    }
}
