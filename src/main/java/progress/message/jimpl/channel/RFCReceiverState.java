/*
 * Receives a file over a recoverable channel and writes it to disk, optionally encrypted, on a
 * background receiver thread. After each block it updates the write position and saves recovery
 * information through a saver visitor, so an interrupted transfer can resume. m_subState records
 * where the receiver is in its life; close, cancel and their remote counterparts set flags under
 * m_closeSyncObject. Those calls release the file and saved data directly only when no receiver
 * thread is running; otherwise the thread releases them when it ends. continueTransfer sends the
 * remote side its information or a completion message. It then reaches internalCompleteConnection,
 * which reopens the file at the saved position and starts the thread. setNextState hands over to
 * retry-timeout or disconnect states.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelActiveException;
import progress.message.jclient.ChannelDuplicateDetectException;
import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

public class RFCReceiverState
    extends DebugObject
    implements RFCState
{
    /**
     * Created only by onStatus(0) or recover(). save(), cleanupFiles(), cleanupChannelInfo() and
     * the receiver thread all dereference it, so one of those two must have run first.
     */
    private ReceiverSaverVisitor m_visitor = null;
    // File stuff
    private SecureRandomAccessFile m_raf;
    /**
     * Non-null exactly when isSaving() is true. setFile assigns it only once, while save(File)
     * replaces it.
     */
    private File        m_file;
    /**
     * Offset where the next received block is written. internalCompleteConnection seeks here to
     * resume, and the receiver thread adds each block's length before saving recovery information.
     */
    private long m_currentPos;
    /**
     * Null until saving starts. close and cancel skip their direct cleanup while this thread is
     * alive. setNextState and completeTransfer compare it with the current thread.
     */
    private RFCReceiverThread m_receiverThread;

    // Misc stuff
    private RecoverableFileChannel m_rfc;
    /**
     * Set by onStatus(1) or the setter. continueTransfer uses it to choose between declaring the
     * connection established and sending a syn-ack.
     */
    private boolean m_ackSynAckReceived;

    // Substate info
    private int m_subState = 6;

    /**
     * The two user flags are set only by close() and cancel(). They stop the receiver thread's
     * cleanup from informing the channel listener of the error.
     */
    private boolean m_isUserClosed = false;
    /**
     * Any of these four flags, once set, stops setStateOnInternalError from overwriting the
     * sub-state.
     */
    private boolean m_isClosed = false;
    private boolean m_isUserCancelled = false;
    private boolean m_isCancelled = false;

    // Security info
    private String m_securityMode;
    /**
     * When non-null, the file is opened encrypted with this key and the receive buffer is padded
     * to the cipher block size.
     */
    private Key m_securityKey;
    /**
     * Serialises close, cancel, handleClose, handleCancel, internalCompleteConnection, save(File)
     * and recover, so a close cannot interleave with opening the file or starting the thread.
     */
    private Object m_closeSyncObject = new Object();

    /**
     * A debug name is passed only when global debugging is on.
     */
    RFCReceiverState(RecoverableFileChannel rfc)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "RFCReceiverState" : null);
        m_rfc = rfc;
    }

    /**
     * The visitor first traverses the channel to collect its current state and then persists it.
     * The receiver thread calls this after every block and once more at end of stream.
     */
    public void save()
        throws JMSException, IOException
    {
        m_rfc.traverse(m_visitor);
        m_visitor.save();
    }

    /**
     * Keeps the saved files and discards only the channel information. If the receiver thread is
     * alive, nothing is released here, and the thread's own finish or cleanup does it.
     */
    public void close()
        throws JMSException
    {
        synchronized(m_closeSyncObject){
            m_isUserClosed = true;
            m_subState = 3;
            checkThreadAndCleanup();
        }
    }

    public void disconnect()
    {
        m_subState = 7;
    }

    private void setStateOnRemoteError()
    {
        m_subState = 8;
    }

    /**
     * Leaves the sub-state alone once a close or cancel has been recorded, so an error caused by
     * closing is not reported as an internal error.
     */
    private void setStateOnInternalError()
    {
        if(!m_isCancelled &&
           !m_isUserCancelled &&
           !m_isUserClosed &&
           !m_isClosed)
            m_subState = 9;
    }


    /**
     * Unlike close, deletes the saved data through the visitor rather than only the channel
     * information.
     */
    public void cancel()
        throws JMSException
    {
        synchronized(m_closeSyncObject){
            m_isUserCancelled = true;
            m_isCancelled = true;
            m_subState = 2;
            checkThreadAndCleanupFiles();
        }
    }
    public void pause()
    {
    }
    public void resume()
    {
    }

    /**
     * Runs only when no receiver thread is running. An IOException from closing the file is
     * swallowed and also skips the cleanup call that follows it.
     */
    private void checkThreadAndCleanup()
    {
        if(m_receiverThread == null || !m_receiverThread.isAlive())
            try{
                if(m_raf != null)
                    m_raf.close();
                cleanupChannelInfo();
            }
            catch(IOException e){}
    }
    private void checkThreadAndCleanupFiles()
    {
        if(m_receiverThread == null || !m_receiverThread.isAlive())
            try{
                if(m_raf != null)
                    m_raf.close();
                cleanupFiles();
            }
            catch(IOException e){}
    }

    public void handleClose(){
        synchronized(m_closeSyncObject){
            m_subState = 3;
            m_isClosed = true;
            checkThreadAndCleanup();
        }
    }
    public void handleCancel(){
        synchronized(m_closeSyncObject){
            m_subState = 2;
            m_isCancelled = true;
            checkThreadAndCleanupFiles();
        }
    }

    /**
     * When a file is set, reopens it read-write, using the stored key if there is one, then starts
     * the receiver thread. InvalidKeyException maps to -3014, KeyManagementException to -3015 and
     * IOException to -3007.
     */
    public void internalCompleteConnection()
        throws JMSException
    {
        synchronized(m_closeSyncObject){
            try
            {
                m_subState = 0;
                if(DEBUG){
                    if(this.isSaving()){
                        this.debug("Receiver is saving.");
                    }
                    else{
                        this.debug("Receiver is not saving.");
                    }
                }
                if (this.isSaving())
                {
                    if (m_securityKey != null)
                        m_raf = new SecureRandomAccessFile(m_file, "rw", m_securityMode, m_securityKey);
                    else
                        m_raf = new SecureRandomAccessFile(m_file, "rw", null, null);

                    // Seeking to the saved position makes a resumed transfer append after the
                    // bytes already written instead of overwriting from offset 0.
                    m_raf.seek(m_currentPos);
                    m_receiverThread = new RFCReceiverThread();
                    m_receiverThread.start();
                }
            }
            catch (InvalidKeyException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), "-3014", e);
            }
            catch (KeyManagementException e){

                throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DECRYPTION_KEY"), "-3015", e);
            }
            catch (IOException e)
            {
                throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
            }
        }

    }

    public String getFileName()
    {
        if (m_file != null)
            return m_file.getAbsolutePath();
        return null;
    }

    public int getSubState()
    {
        return m_subState;
    }

    /**
     * Throws an assertion failure if a file is already set, so this path can assign the file only
     * once.
     */
    public void setFile(File file)
    {
        if (m_file == null)
            m_file = file;
        else
            throw new EAssertFailure("FILE_ALREADY_SET");
    }

    public long getCurrentPos() throws IOException
    {
        return m_currentPos;
    }

    /**
     * Rejected while a file is already set or after any cancel or close. The thread starts at
     * once, and m_currentPos is not reset here.
     */
    public void save(File file)
        throws JMSException, IOException
    {
        synchronized(m_closeSyncObject)
        {
            if (this.isSaving())
                throw new javax.jms.IllegalStateException(prAccessor.getString("FILE_IS_SAVING"));

            if( m_isCancelled || m_isUserCancelled )
                throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_CANCELLED"));
            if( m_isClosed || m_isUserClosed )
                throw new javax.jms.IllegalStateException(prAccessor.getString("CHANNEL_CLOSED"));


            m_file = file;
            // Deleting any existing file makes the transfer start from an empty file rather than
            // mixing with old content.
            if (m_file.exists())
            {
                m_file.delete();
            }
            try
            {
                if (m_securityKey != null)
                    m_raf = new SecureRandomAccessFile(file, "rw", m_securityMode, m_securityKey);
                else
                    m_raf = new SecureRandomAccessFile(file, "rw", null, null);
            }
            catch (InvalidKeyException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"), "-3014", e);
            }
            catch (KeyManagementException e)
            {
                throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DECRYPTION_KEY"), "-3015", e);
            }

            m_receiverThread = new RFCReceiverThread();
            m_receiverThread.start();
        }
    }

    public boolean isSaving()
    {
        return (m_file != null);
    }

    public boolean isAckSynAckReceived()
    {
        return m_ackSynAckReceived;
    }

    public void setAckSynAckReceived(boolean value)
    {
        m_ackSynAckReceived = value;
    }

    public void handleMessage(StreamMessage msg)
    {
    }

    /**
     * Only 0 and 1 are acted on; other status values change nothing.
     */
    public void onStatus(int status) throws JMSException, IOException
    {
        /*
         * Information sent to the sender changes depending on what parts of the
         * file have been saved on the receiver.
         *
         * Possibilities are:
         * file not saved
         * partial file saved.
         * file saved.
         */

        // file not saved
        if (status == 0)
        {
            // Order matters: setupFiles prepares the recovery log, save() writes the initial state
            // into it, and setNextFile moves on so the first block's save goes to the next record.
            ChannelRecoveryLog cri = ChannelAdmin.getChannelInfo(m_rfc.getChannelID());
            cri.setupFiles(m_rfc);
            m_visitor = new progress.message.jimpl.channel.ReceiverSaverVisitor(cri);
            save();
            cri.setNextFile();
        }
        // file saved
        else if (status == 1)
        {
            m_ackSynAckReceived = true;
        }

    }

    public void traverse(RFCChannelRecoverer v) throws JMSException
    {
        m_rfc.traverse(v);
    }

    public void handleInfoSetRequest(StreamMessage msg) throws JMSException
    {
        throw new EAssertFailure("Recieved set info request on receiver!");
    }

    /**
     * Tags the built message with channel type 5, the receive-side value.
     */
    public StreamMessage handleInformationRequest() throws JMSException
    {
        RFCChannelInfoGatherer v = new RFCChannelInfoGatherer();
        m_rfc.traverse(v);
        progress.message.jimpl.StreamMessage result = ChannelAdmin.buildInformationMsg(v);
        result.getProperties().put("JMS_SonicMQ_channelType", new Integer(5));
        return result;
    }


    /**
     * Unlike onStatus(0), this prepares a fresh visitor and advances to the next record without
     * saving the initial state first.
     */
    public void recover(RFCChannelRecoverer v) throws JMSException, IOException
    {
        synchronized(m_closeSyncObject)
        {
            /*
             * Inform the recoverer about the state of the channel. We do this by
             * recording which methods are called to save state. The recoverer is then
             * supplied with enough info to recreate a channel in the state given by
             * the methods. In this case, this channel is in the receiving mode, ready to
             * receive information.
             */
            m_rfc.traverse(v);

            /*
             * Traverse the channel and create a save info object for the start of the file.
             * This will cause the first object to be saved to this record.
             */
            ChannelRecoveryLog cri = ChannelAdmin.getChannelInfo(m_rfc.getChannelID());
            cri.setupFiles(m_rfc);
            m_visitor = new progress.message.jimpl.channel.ReceiverSaverVisitor(cri);
            cri.setNextFile();
        }
    }

    public void preSend()
    {
        throw new EAssertFailure("preSend() on receiver");
    }

    /**
     * Sets sub-state 4.
     */
    public void preReceive()
    {
        /*
         * Complete receive is called after the channel is established. In this case
         * we are establishing and and inbound connection with the receiver
         */
        m_subState = 4;
    }

    public void connectionError()
    {
        m_subState = 6;
    }

    public void setRemoteInformation() throws JMSException
    {
        setRemoteInformation(false);
    }

    /**
     * The sequence number is derived from the gathered position minus one fragment. For example,
     * position 10000 with fragment size 1000 passes 9000. The resulting information message is
     * sent with the duplicate-detect flag.
     */
    public void setRemoteInformation(boolean isDupDetect) throws JMSException
    {

        /*
         * Get infomation from the state layer as t what state the channel is in
         */
        RFCChannelInfoGatherer v = new RFCChannelInfoGatherer();
        m_rfc.traverse(v);
        /*
         * Derive the sequence number from the current byte position.
         */
        m_rfc.getExpertCC().setSNFromBP(v.getCurrentPos() - m_rfc.getFragmentSize());

        progress.message.jimpl.StreamMessage msg =
            ChannelAdmin.buildInformationMsg(v);

        /*
         * Send the information to the remote side.
         */
        m_rfc.setRemoteInformation(msg, isDupDetect);
    }

    /**
     * Block size cannot be changed on this state.
     */
    public void setBlockSize(int size) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(
                prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);

    }
    // We need to store the values passed to us by the channel now so that when
    // we transition to the receiving state, we will have the correct info.
    public void setSecurity(String mode, Key key) throws JMSException
    {
        // Security can be changed only in sub-state 6. In any other sub-state the channel is
        // treated as established, and the call throws.
        if (m_subState == 6)
        {
            m_securityMode = mode;
            m_securityKey = key;
        }
        else
        {
            throw JMSExceptionUtil.createJMSException(
                    prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
        }
    }

    public void completeConnect() throws JMSException
    {
        throw new javax.jms.IllegalStateException(prAccessor.getString("COMPLETE_CONNECT_ON_ACTIVE_CHANNEL"));
    }

    /**
     * Succeeds only in sub-state 1 and only on the receiver thread, as from a channel listener
     * called by finish. It then deletes the saved data. When both checks fail, the sub-state error
     * is reported first.
     */
    public void completeTransfer() throws JMSException
    {
        if (m_subState == 1 && Thread.currentThread() == m_receiverThread)
        {
            try
            {
                cleanupFiles();
            }
            catch (IOException e)
            {
                throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007", e);
            }
        }
        else if (m_subState != 1)
        {
            throw new javax.jms.IllegalStateException("TRANSFER_NOT_COMPLETE");
        }

        else if (Thread.currentThread() != m_receiverThread)
        {
            throw new javax.jms.IllegalStateException("METHOD_CALLED_OUTSIDE_CHANNEL_LISTENER");
        }
    }

    /**
     * Only validates the sub-state; no setup is performed here.
     */
    public void validateAndSetupContinueTransfer() throws JMSException, IOException
    {
        if (m_subState != 6)
        {
            throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
        }

    }

    /**
     * Sub-state 4 is set before any messages are sent. Every failure of the information send goes
     * through revertAfterContinueTransferFailed, which returns the sub-state to 6 so the call can
     * be retried.
     */
    public void continueTransfer() throws JMSException, IOException
    {
        if (m_subState == 6)
        {
            m_subState = 4;
            String uuid = m_rfc.getUUID();
            /*
             * If we are not complete, we can resume file transfer
             */
            if (!m_rfc.isComplete())
            {
                /*
                 * If there is no unique id, no file is being sent, so there is no where to continue
                 */
                if (uuid == null)
                {
                    try {
                        setRemoteInformation();
                    } catch (JMSException e) {
                        revertAfterContinueTransferFailed();
                        throw e;
                    }
                }
                /*
                 * There is, so continue from wherre we left off
                 */
                else
                {
                    try {
                        setRemoteInformation(true);
                    } catch (ChannelActiveException e)
                    {
                        // The time-to-live is the time left until the exception's time. A time
                        // 5000 ms after now gives 5000, sent with error -3009.
                        Long ttl = new Long(e.getTime() - System.currentTimeMillis());
                        m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3009, e.getMessage(), ttl));
                        revertAfterContinueTransferFailed();
                        throw e;
                    } catch (ChannelDuplicateDetectException e)
                    {
                        m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3010, e.getMessage()));
                        revertAfterContinueTransferFailed();
                        throw e;
                    } catch (JMSException e) {
                        revertAfterContinueTransferFailed();
                        throw e;
                    }
                }
            }
            /*
             * If we are complete, we need to mark a completion message. Also,
             * timestamp synchronization only matters when files sent so...
             */
            else
            {
                /*
                 * If there is no unique id, there were no files. We tell
                 * the sender not to worry about UUIDs in this case
                 */
                if (uuid == null)
                {
                    m_rfc.getExpertCC().sendComplete(false);
                }

                else
                {
                    /*
                     * Otherwise, inform the sender that we are done.
                     */
                    try
                    {
                        m_rfc.getExpertCC().sendComplete(true);
                    }
                    catch (ChannelDuplicateDetectException dde)
                    {
                        // this should never happen, but if it does, then then this
                        // may or may not be a problem depending on what is above us
                        m_rfc.setChannelListenerInformed();
                    }
                }

            }
            /*
             * If the acknowledgement was received, the connection is established
             * otherwise, we send the syn ack message.
             */
            if (m_ackSynAckReceived)
            {
                m_rfc.connectionEstablished();
            }
            else {
                m_rfc.getExpertCC().sendSynAck();
            }

            // This runs last, after the completion or information message and after the
            // established or syn-ack step.
            m_rfc.internalCompleteConnection();
        }
        else
        {
            throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
        }
    }

    /**
     * Restoring 6 re-enables setSecurity and continueTransfer, and the channel is asked to undo
     * its own part.
     */
    private void revertAfterContinueTransferFailed() throws JMSException
    {
        m_subState = 6;
        m_rfc.revertAfterContinueTransferFailed();
    }

    public void setCurrentPos(long position)
    {
        m_currentPos = position;
    }

    /**
     * This is only used for bytes sent.
     *
     * @return -1
     */
    public long getBytesToTransfer()
    {
        return -1;
    }

    /**
     * Once a receiver thread exists, only that thread may change state. State 1 keeps this object,
     * 2 wraps it in a retry-timeout state and 3 builds a disconnect state. Any other value is an
     * assertion failure.
     */
    public RFCState setNextState(int state)
    {
        if (m_receiverThread != null && m_receiverThread != Thread.currentThread() )
            throw new EAssertFailure("State transitions are only allowed on receiver thread");

        switch (state)
        {
            case 1:
                return this;

            case 2:
                return new RFCReceiverRetryTimeoutState(m_rfc, this);

            case 3:
                RFCState new_state = new RFCDisconnectState(this, m_rfc);
                try {
                    /**
                     * save security information
                     */
                    new_state.setSecurity(m_securityMode, m_securityKey);
                }
                catch (JMSException e) {}
                return new_state;
            default:
                throw new EAssertFailure("Invalid state transition");
        }
    }

    /**
     * Matches case 1 of setNextState, which returns this same object.
     */
    public int getCurrentState()
    {
        return 1;
    }


    /**
     * Loops reading blocks from the channel's input stream until the channel is complete. End of
     * stream marks completion and triggers a final save before finish() runs. Any exception goes
     * to cleanup, which chooses the sub-state and may inform the listener.
     */
    class RFCReceiverThread extends DebugThread{
        private InputStream m_channelInputStream;

        public RFCReceiverThread()
                throws IOException{
            super("RFCReceiverThread");
        }
        public void threadMain(){
            try
            {
                int bufferLength = m_rfc.getBlockSize();
                if (m_securityKey != null)
                {
                    // Rounds the buffer up for encryption. With block size 1000 and a Block_Size
                    // of 16, 16 - 1000 % 16 = 8, giving 1008. An exact multiple, such as 1024,
                    // still grows by a full Block_Size to 1040.
                    int result = SecureRandomAccessFile.Block_Size - bufferLength % SecureRandomAccessFile.Block_Size;
                    bufferLength += result;
                }
                byte[] buffer = new byte[bufferLength];

                if (CALLBACK)
                    callback("Starting Receiver Thread", 1000, null);

                // If the channel is already complete, no stream is opened, the loop is skipped and
                // finish handles a null stream.
                if (!m_rfc.isComplete())
                {
                   m_channelInputStream = m_rfc.getInputStream();
                }
                while(!m_rfc.isComplete())
                {
                    // The channel's block size can change mid-transfer, so the buffer is resized
                    // before the next read.
                    if (bufferLength != m_rfc.getBlockSize())
                    {
                        if (CALLBACK)
                            callback("BlockSize changed", 1001, null);

                        bufferLength = m_rfc.getBlockSize();
                        if (m_securityKey != null)
                        {
                            // * For security we need the size to be a multiple of Encryption_Block_Size
                            // * This is so the encrypted block size will be the same at both ends
                            int result = SecureRandomAccessFile.Block_Size - bufferLength % SecureRandomAccessFile.Block_Size;
                            bufferLength += result;
                        }

                        buffer = new byte[bufferLength];
                    }
                    if (CALLBACK)
                        callback("Reading block", 1005, null);

                    // A read may return fewer bytes than the buffer holds, so only length bytes
                    // are written.
                    int length = m_channelInputStream.read(buffer);

                    if (CALLBACK)
                    {
                        Object[] param = new Object[2];
                        param[0] = new Integer(length);
                        callback("Block has been read", 1002, param);
                    }

                    if (length >= 0)
                    {
                        // The block is written and synced before the position advances and
                        // recovery information is saved, so saved information never points past
                        // data on disk.
                        m_raf.write2(buffer, 0, length);
                        m_raf.sync();

                        if (CALLBACK)
                        {
                                Object[] param = new Object[2];
                                param[0] = new Integer(length);
                                callback("Block Written to disk", 1003, param);
                        }
                        m_currentPos += length;
                        save();

                        if (CALLBACK)
                            callback("Recovery information saved", 1004, null);

                        // Moves the visitor to a new record so the next block's save does not
                        // overwrite this one.
                        m_visitor.setNextFile();

                    }
                    else
                    {
                        // A negative length means end of stream. Completion is marked before the
                        // final save so the saved information records it.
                        m_rfc.setComplete();
                        if (CALLBACK)
                            callback("Transfer complete, saving recovery info", 1006, null);
                        save();
                        break;
                    }
                }
                finish();
            }
            catch (JMSException e)
            {
                cleanup(e);
            }
            catch (JMSIOException e){
                JMSException jmse = e.getJMSException();
                cleanup(jmse);
            }
            catch (IOException e){
                try
                {
                    m_rfc.sendErrorMessage(ChannelAdmin.buildError(-3007, e.getMessage()));
                }
                catch (JMSException je){}
                cleanup(e);
            }
            catch (Exception e)
            {
                cleanup(e);
            }
        }

        /**
         * The finally block makes sure the file is closed and the saved data deleted, even if
         * informing the listener throws.
         */
        private void finish()
            throws JMSException
        {
            boolean fileClosed = false;
            try
            {
                if (CALLBACK)
                    callback("Transfer complete, recovery info saved", 1007, null);

                // Sub-state 1 is set before the listener is informed, so a completeTransfer call
                // from the listener on this thread passes its check.
                m_subState = 1;
                try
                {
                    if (m_rfc.getUUID() != null)
                    {
                        /*
                         * The other side will not send the ack until we delete
                         * this info.
                         */
                        m_rfc.getExpertCC().completeUUID();
                    }
                    if(m_channelInputStream != null)
                        m_channelInputStream.close();
                }
                catch (IOException e)
                {}
                // The channel is moved to state 3 before the listener is told, and the listener is
                // informed only if it has not been already.
                m_rfc.setState(3);

                try
                {
                    m_raf.close();
                }
                catch (IOException e)
                {
                    // not much to do
                    if (DEBUG) e.printStackTrace();
                }
                fileClosed = true;
                if (!m_rfc.isChannelListenerInformed())
                {
                    m_rfc.informChannelListener(null);
                }
                if (CALLBACK)
                    callback("Transfer complete, channel listener informed", 1008, null);
            }
            finally
            {
                if (!fileClosed)
                {
                    try
                    {
                        m_raf.close();
                    }
                    catch (IOException e)
                    {
                        // not much to do
                        if (DEBUG) e.printStackTrace();
                    }
                }
                try
                {
                    cleanupFiles();
                }
                catch (IOException e)
                {
                    if (DEBUG) e.printStackTrace();
                }
            }
        }

        /**
         * Always discards the channel information and closes the file. Saved data is deleted only
         * after a cancel. Error code -3006 leads to disconnect. A JMSChannelException picks a
         * remote or internal error sub-state, and other exceptions pick the internal one.
         */
        private void cleanup(Exception e)
        {
            cleanupChannelInfo();
            try
            {
                m_raf.close();
                if( m_isCancelled || m_isUserCancelled )
                    cleanupFiles();
                if (m_channelInputStream != null)
                    m_channelInputStream.close();
            }
            catch (IOException ioe)
            {
            }
            // Here we need to examine the exception to see if we should set the
            // state of the channel to remote error or internal error
            if (e instanceof JMSException)
            {
                if (ErrorCodes.testException((JMSException) e, -3006))
                {
                    disconnect();
                }
                else if (e instanceof JMSChannelException)
                {
                    JMSChannelException je = (JMSChannelException) e;

                    if (je.isRemote())
                    {
                        setStateOnRemoteError();
                    }
                    else
                    {
                        setStateOnInternalError();
                    }

                    if (je.getLinkedException() != null)
                    {
                        // The listener receives the linked cause instead of the wrapper when there
                        // is one.
                        e = je.getLinkedException();
                    }
                }
                // Not a JMSChannelException?
                else
                {
                    setStateOnInternalError();
                }
            }
            // Not a JMS Exception?
            else
            {
                setStateOnInternalError();
            }

            try
            {
                m_rfc.setState(3);
            }
            catch (JMSException je)
            {
            }
            // A user-initiated close or cancel produces no listener error callback.
            if( !m_isUserCancelled && !m_isUserClosed )
                m_rfc.informChannelListener(e);
        }

    }
    /**
     * Both helpers delegate to the visitor and so need m_visitor to be set.
     */
    void cleanupFiles() throws IOException
    {
        m_visitor.delete();
    }
    void cleanupChannelInfo()
    {
        m_visitor.cleanupChannelInfo();
    }
    ChannelSaverVisitor getSaveVisitor()
    {
        return m_visitor;
    }
}
