/*
 * Keeps one disk file per replicated transaction id on the side that receives transaction
 * replication. onReplicatedMgram finds or creates a TxnFileHandle in the tid-keyed m_txns list,
 * appends each carried mgram with its original tracking number, and then acknowledges the
 * replication tracking number. A batch flagged both sync and first deletes the tid's existing file
 * before writing. Any sync batch closes its file afterwards, so the next batch reopens it and
 * rescans for the append point. Closing or deleting a file also drops its handle from m_txns.
 */
package progress.message.ft;

import com.bradetec.mq.components.BrokerComponent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.EBrokerAborted;
import progress.message.broker.LogInputStream;
import progress.message.broker.LogOutputStream;
import progress.message.broker.LogStreamFile;
import progress.message.broker.TxnContentMgrFile;
import progress.message.broker.prAccessor;
import progress.message.msg.IMgram;
import progress.message.msg.IOperationHandle;
import progress.message.util.IndexedList;
import progress.message.util.server.LongHolder;
import progress.message.zclient.DebugObject;

// Manages the disk resident files of replicated transactions
public class TxnFileReplicationMgr extends DebugObject
{
    /**
     * Handles keyed by transaction id. An entry exists from the first getTxnFileHandle for a tid
     * until a close, delete or clear removes it.
     */
    private IndexedList m_txns = new IndexedList();

    /**
     * Bit flags read from a replicated batch. TxnFileReplicationOutputStream sets SYNC on every
     * batch of a dynamic sync stream and FIRST only on its first batch.
     */
    public final static short SYNC_REPLICATION_FLAG  = 0x0001;
    public final static short FIRST_MESSAGE_FLAG     = 0x0002;

    TxnFileReplicationMgr()
    { 
        super("TxnFileReplicationMgr"); 
    }

    public void deleteAllDiskResidentTxnFiles() {

        // close all files before deleting them
        closeAllReplicatedFiles();

        // delete all txn files
        File dir = new File(Config.TXN_FILE_PATH);
        File f = null;
        // listFiles returns null when the directory is missing or unreadable, and then nothing is
        // deleted.
        File[] files = dir.listFiles();
        String txnFilenamePrefix = "Txn";
        if (files != null) {

            int i = 0;
            int size = files.length;

            for (i = 0 ; i < size ; i++) {
                
                f = files[i];
                
                // Only names starting with "Txn" are removed; other files in the directory stay. A
                // failed delete is only logged under DEBUG, and the loop goes on.
                if (f.getName().startsWith(txnFilenamePrefix)) {

                    if (DEBUG) {
						debug("deleting f.getName(): " + f.getName() + " f.length " + f.length());
					}
                    boolean rc = f.delete();
                    if (rc == false) {
                        if (DEBUG) {
							debug("delete " + f.getName() + " failed.");
						}
                    }
                }
            }
        }
    }

    // closes the disk resident file if it exists
    public void closeReplicatedFile(int tid) {

        TxnFileHandle file = (TxnFileHandle)m_txns.get(tid);
        if (file != null) {
            file.closeMsgFile();
        }
        
        // The handle is removed even if none was open. The next mgram for this tid then builds a
        // new handle and reopens the file in append mode.
        removeTxnFileHandle(tid);
    }

    public void closeAllReplicatedFiles() {

        for (Enumeration e = m_txns.elements(); e.hasMoreElements();) {
            
            TxnFileHandle f = (TxnFileHandle)e.nextElement();
            f.closeMsgFile();
        }
        
        // Every handle is closed before the list is cleared, so later mgrams for any tid start
        // with fresh handles.
        m_txns.clearList();
    }

    public void deleteTxnFile(int tid) {

        try {

            // getTxnFileHandle creates a handle when none exists, so a tid without an open handle
            // still has its file deleted by name. The finally drops the handle even if closing or
            // deleting throws.
            TxnFileHandle file = getTxnFileHandle(tid);
            file.closeMsgFile();
            file.delete();
        }

        finally {
            removeTxnFileHandle(tid);
        }
    }

    public void onReplicatedMgram(int    tid, 
                                  short  flags,
                                  IOperationHandle handle,
                                  long   replicationGuarTrk) {

        TxnFileHandle file = null;

        // if we get a sync message and a first message thats the signal we need to
        // destroy any existing file 
        if (((flags & SYNC_REPLICATION_FLAG) == SYNC_REPLICATION_FLAG) &&
            ((flags & FIRST_MESSAGE_FLAG)    == FIRST_MESSAGE_FLAG)) {
            // With flags 0x0003 both bits match and the old file is deleted. With 0x0001 or 0x0002
            // alone the file is kept and appended to.
            deleteTxnFile(tid);
        }

        try {
            
            // An IOException from opening, writing or syncing aborts the broker. The
            // EBrokerAborted that abort may raise is swallowed, so the finally still runs.
            file = getTxnFileHandle(tid);
            file.onReplicatedMgram(handle);
        }
        catch (java.io.IOException ioe) {
            
            try {
                
                ioe.printStackTrace();
                BrokerComponent.getBrokerComponent().abort(prAccessor.getString("STR259"),
                                                           ioe, 1);
            }
            catch (EBrokerAborted eba) {}
        }

        finally {
            
            // if the replicationGuarTrk != -1, acknowledge the replicated mgram
            if (replicationGuarTrk != -1) {
                
                // Because this sits in finally, the acknowledgement is sent even when the write
                // failed; -1 means no acknowledgement is wanted.
                AgentRegistrar.getAgentRegistrar().getReplicationManager().acknowledge(replicationGuarTrk);
                if (DEBUG) {
					debug("onReplicatedMgram acknowledged: " + replicationGuarTrk);
				}
            }
            
            // if its dynamic sync replication, and we actually did something
            // with the replication stream, let's close the file
            if (((flags & SYNC_REPLICATION_FLAG) == SYNC_REPLICATION_FLAG) &&
                (file != null)) {

                if (DEBUG) {
					debug("onReplicatedMgram closing the file for tid : " + tid);
				}
                // file stays null only if getTxnFileHandle threw. A sync batch that reached its
                // handle therefore has its file closed and its handle removed here.
                closeReplicatedFile(tid);
            }
        }
    }

    /**
     * Returns the existing handle or registers a new, unopened one. The file itself opens only
     * when the handle's onReplicatedMgram runs.
     */
    private TxnFileHandle getTxnFileHandle(int tid) {

        TxnFileHandle file = null;
        file = (TxnFileHandle)m_txns.get(tid);
        if (file == null) {
            
            file = new TxnFileHandle(tid);
            m_txns.appendNoDup(tid , file);
        }

        return file;
    }

    private void removeTxnFileHandle(int tid) {

        m_txns.remove(tid);
    }

    /**
     * Owns one transaction's LogStreamFile, named Config.TXN_FILE_FULLPATH_PREFIX plus the tid.
     * m_os is the output stream of the currently open m_msgFile and is replaced on every reopen.
     */
    class TxnFileHandle {

        int m_tid          = -1;
        private LogStreamFile m_msgFile     = null;
        private File m_msgFileName = null;
        private OutputStream m_os = null;

        TxnFileHandle(int tid) {
            
            m_tid = tid;
        }
        
        void onReplicatedMgram(IOperationHandle handle) throws java.io.IOException {
            
            IMgram m = null;
            IMgram txwrapper = null;
            IOperationHandle txwrapperop = null;
            long   origTracking = -1;

            Iterator it = handle.getMgramList().iterator();
            // Opening in append mode before the loop makes writes resume after the last complete
            // record already on disk.
            openMsgFile(true);
            while (it.hasNext() == true) {
                
                txwrapper = (IMgram)it.next();
                txwrapperop = txwrapper.getOperationHandle();
                // Each element is a wrapper whose own operation list holds the replicated mgram
                // first; that is unwrapped to the mgram actually stored.
                m = (IMgram)txwrapperop.getMgramList().getFirst();
                m = m.getReplicatedMgramHandle().getReplicatedMgram();

                ObjectInput oi = txwrapper.getPayloadInputStreamHandle();
                // The wrapper's payload starts with the original tracking number, written by
                // TxnFileReplicationOutputStream.write, and it is stored beside the mgram.
                origTracking = oi.readLong();

                if (DEBUG) {
					debug("onReplicatedMgram tid = " + m_tid + " type " + m.getType());
				}
				TxnContentMgrFile.serialize(m_os, origTracking, m);
            }
            
            try {
                // Flush and sync run once per batch, after all its mgrams are serialized. A
                // failure is printed and rethrown so the manager aborts the broker.
                m_os.flush();
                m_msgFile.sync();
            }
            catch (java.io.IOException ioe) {


                ioe.printStackTrace();
                throw ioe;
            }
        }

        void delete() {
            
            if (DEBUG) {
				debug("delete tid = " + m_tid);
			}
            synchronized(this) {
                
                // m_msgFile is closed here but not set to null. deleteTxnFile calls closeMsgFile
                // first, which has already nulled it.
                if (m_msgFile != null) {
                    
                    try {
                        m_msgFile.close();
                    }
                    catch (java.io.IOException ioe1) {
                        ioe1.printStackTrace();
                    }
                }
                
                // A handle that never opened its file has no name yet, so the name is rebuilt from
                // the prefix and tid.
                if (m_msgFileName == null) {

					m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
				}

                if (m_msgFileName.exists()) {

					m_msgFileName.delete();
				}
                if (DEBUG) {
					debug("Deleted ");
				}
            }
        }

        private void closeMsgFile() {

            if (DEBUG) {
				debug("closeMsgFile tid = " + m_tid);
			}

            // Closing an unopened handle does nothing. After any close, even a failed one,
            // m_msgFile is null, so openMsgFile will reopen.
            if (m_msgFile == null) {

				return;
			}
            
            try {
                m_msgFile.close();
            } 
            catch (java.io.IOException ioe) {
                ioe.printStackTrace();
            }

            m_msgFile = null;
        }

        private void openMsgFile(boolean append)  throws java.io.IOException {

            LongHolder origTrackingHolder = new LongHolder(-1);

            // An already open file is left as is, so further batches on an open handle keep
            // writing at the current position.
            if (m_msgFile == null) {

                m_msgFileName = new File(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
                m_msgFile = new LogStreamFile(Config.TXN_FILE_FULLPATH_PREFIX + m_tid);
                m_os = m_msgFile.getOutputStream();
                if (append == true) {
                    
                    // pos is the file pointer just past the last fully read record that is not the
                    // end marker. For example, records of 100 and 80 bytes from a start pointer of
                    // 0 give pos 180.
                    long pos = 0;
                    try {
                        
                        InputStream is = m_msgFile.getInputStream();
                        pos = ((LogInputStream)is).getFilePointer();
                        while (true) {
                            
                            IMgram m = TxnContentMgrFile.unserialize(is, origTrackingHolder);
                            // The return still runs the finally. pos is then the start of the
                            // marker, so new records overwrite it.
                            if (m.getBrokerHandle().isTxnEOFMarker() == true) {

								return;
							}
                            
                            pos = ((LogInputStream)is).getFilePointer();
                        }
                    }
                    catch (java.io.IOException ex) {}
                    catch (Throwable re) {
                        re.printStackTrace();
                    }
                    finally {
                        // Reopening with append false skips the scan and yields a fresh output
                        // stream, which the seek then places at pos.
                        closeMsgFile();
                        openMsgFile(false);
                        ((LogOutputStream)m_os).seek(pos);
                    }
                }
            }
        }
    }
}
