/*
 * Sends a file over a recoverable channel: a dedicated thread reads the source block by block,
 * writes each block to the channel's output stream and saves recovery information after every
 * block, so a transfer can resume from the last saved position. onStatus(2) creates the
 * recovery-log visitor, and internalCompleteConnection opens the file, seeks to m_currentPos and
 * starts the thread; recover and continueTransfer first restore sequence numbers and position from
 * the recovery log and from the receiver's reported state. Pause and resume are a handshake
 * between callers and the thread on m_pauseResumeSyncObject. Close, cancel and errors release the
 * file and recovery files at once when no thread is alive, or in the thread's finish or cleanup
 * otherwise. setNextState yields the retry-timeout and disconnect states.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jclient.ErrorCodes;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;

class RFCSenderState extends DebugObject implements RFCState {
    /**
     * The sender thread holds this lock for the whole read, write and save of each block, so
     * resume, or a pause waiting to enter the lock, is held off until that block is done.
     */
    private Object m_pauseResumeSyncObject = new Object();

    /**
     * Guards m_continuingTransfer, which decides whether an info-set request moves the running
     * thread or is handed to the channel.
     */
    private Object m_continueSyncObject = new Object();

    /**
     * Reads and seeks synchronize on this object because the sender thread reads it while callers
     * such as handleInfoSetRequest move its file pointer.
     */
    private SecureRandomAccessFile m_raf;

    private RecoverableFileChannel m_rfc;

    /**
     * Null until onStatus(2) or recover; save, cleanupFiles and cleanupChannelInfo go through it.
     */
    private SendSaverVisitor m_visitor;

    private RFCSenderThread m_senderThread;

    private File m_file;

    /**
     * Byte offset of the next block to read; internalCompleteConnection seeks the file here before
     * starting the thread.
     */
    private long m_currentPos;

    /**
     * m_setPaused is the request made by pause; m_paused is set once the thread actually stops at
     * its pause point, and resume clears both.
     */
    private boolean m_paused;

    private boolean m_setPaused;

    private boolean m_continuingTransfer;

    /**
     * The user flags keep cleanup from reporting an error to the listener; the handle flags set by
     * handleClose and handleCancel do not.
     */
    private boolean m_isUserClosed = false;

    private boolean m_isClosed = false;

    private boolean m_isUserCancelled = false;

    private boolean m_isCancelled = false;

    private String m_securityMode;

    private Key m_securityKey;

    /**
     * Set when the file or security settings change so the next setupRAF reopens the file.
     */
    private boolean m_rafDirty = false;

    /**
     * Starts at 6, the only value in which setSecurity, validateAndSetupContinueTransfer and
     * continueTransfer are accepted.
     */
    private int m_subState = 6;

    /**
     * Serializes connection start, recovery, close and cancel.
     */
    private Object m_closeSyncObject = new Object();

    class RFCSenderThread extends DebugThread {
        private OutputStream m_cos;

        private boolean m_stopped = false;

        /** Set once the thread is past its last pause point, see leaveLoop. */
        private boolean m_loopLeft = false;

        public RFCSenderThread() throws IOException {
            super("RFCSenderThread");
        }

        public void threadMain() {
            // A stop request takes effect only if made before the thread runs; the loop does not
            // check it again.
            if (m_stopped) {
                return;
            }
            try {
                int bufferLength = m_rfc.getBlockSize();
                // With a key, the buffer is padded up by the remainder to the cipher block: if
                // Block_Size were 16, a block size of 1000 gives 1008, and an exact multiple still
                // gains a whole block.
                if (m_securityKey != null) {
                    int result = (SecureRandomAccessFile.Block_Size
                            - (bufferLength
                                    % SecureRandomAccessFile.Block_Size));
                    bufferLength += result;
                }
                byte[] buffer = new byte[bufferLength];
                // The output stream is fetched only when something is left to send; a completed
                // transfer goes straight to finish.
                if (!m_rfc.isComplete()) {
                    m_cos = m_rfc.getOutputStream();
                }
                while (true) {
                    if (m_rfc.isComplete()) {
                        finish();
                        return;
                    }
                    // The block size can change between blocks, so the buffer is rebuilt using the
                    // same padding rule.
                    if (bufferLength != m_rfc.getBlockSize()) {
                        bufferLength = m_rfc.getBlockSize();
                        if (m_securityKey != null) {
                            int result = (SecureRandomAccessFile.Block_Size
                                    - (bufferLength
                                            % SecureRandomAccessFile.Block_Size));
                            bufferLength += result;
                        }
                        buffer = new byte[bufferLength];
                    }
                    synchronized (m_pauseResumeSyncObject) {
                        // Setting m_paused and notifying wakes pauseSenderThread; the thread then
                        // waits until resumeSenderThread clears m_paused, and an interrupt ends it
                        // without finish or cleanup.
                        if (m_setPaused) {
                            m_paused = true;
                            m_pauseResumeSyncObject.notifyAll();
                            while (m_paused) {
                                try {
                                    m_pauseResumeSyncObject.wait();
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                        }
                        if (CALLBACK) {
                            callback("Reading block from file", 1000, null);
                        }
                        int length = -1;
                        // Locked because handleInfoSetRequest seeks this file from another thread.
                        synchronized (m_raf) {
                            length = m_raf.read(buffer, 0, buffer.length);
                        }
                        if (CALLBACK) {
                            callback("Block read from from file", 1001, new Integer(
                                    length));
                        }
                        // Each block is counted, written, then recorded in the recovery log before
                        // the log moves to its next file, so a restart resumes after the last
                        // saved block.
                        if (length >= 0) {
                            m_currentPos += length;
                            if (CALLBACK) {
                                callback("Block writing to stream", 1002,
                                        new Integer(length));
                            }
                            m_cos.write(buffer, 0, length);
                            if (CALLBACK) {
                                callback("Block written to stream", 1003,
                                        new Integer(length));
                            }
                            RFCSenderState.this.save();
                            if (CALLBACK) {
                                callback("Recovery Information saved", 1006, null);
                            }
                            m_visitor.setNextFile();
                        } else {
                            m_cos.close();
                            if (DEBUG) {
                                debug("Channel Output Stream closed");
                            }
                            // If a pause arrived while the stream was closing, the transfer is not
                            // marked complete and the loop reads again after resume.
                            if (m_setPaused) {
                                if (DEBUG) {
                                    debug("Pause during the the ChannelOutputStream close");
                                }
                            } else {
                                // Marked complete and saved once more so the recovery log holds
                                // the finished state.
                                m_rfc.setComplete();
                                if (CALLBACK) {
                                    callback(
                                            "Transfer complete, saving recovery info",
                                            1004, null);
                                }
                                RFCSenderState.this.save();
                                break;
                            }
                        }
                    }
                }
                finish();
            } catch (JMSException e) {
                cleanup(e);
            } catch (JMSIOException e)  {
                // The wrapped JMSException carries the error code that cleanup examines.
                JMSException je = e.getJMSException();
                cleanup(je);
            } catch (IOException e) {
                try {
                    // Read or write failures are also reported to the peer as error -3007 before
                    // local cleanup; a failure to send that report is dropped.
                    m_rfc.sendErrorMessage(ChannelAdmin.buildError(
                            -3007, e.getMessage()));
                } catch (JMSException je) {
                    // ignore
                }
                cleanup(e);
            } catch (Exception e) {
                cleanup(e);
            }
        }

        public void setStopped() {
            m_stopped = true;
        }

        /**
         * Lets a pause that waits for this thread go on, as the thread no longer reaches its pause
         * point: finish and cleanup take the channel's state lock, which an info-set request holds
         * while it waits for the pause.
         */
        private void leaveLoop() {
            synchronized (m_pauseResumeSyncObject) {
                m_loopLeft = true;
                m_pauseResumeSyncObject.notifyAll();
            }
        }

        private void finish() {
            leaveLoop();
            // Sub-state 1 is set before the listener is informed so that completeTransfer, called
            // from the listener on this thread, passes its check.
            m_subState = 1;
            try {
                m_rfc.setState(3);
            } catch (JMSException je) {
                // ignore
            }
            try {
                m_raf.close();
            } catch (IOException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
            // Null here, where cleanup passes the failure instead.
            m_rfc.informChannelListener(null);
            if (CALLBACK) {
                callback("Transfer Complete, channel listener informed", 1005,
                        null);
            }
            try {
                // Recovery files are deleted only after the listener has been informed.
                cleanupFiles();
            } catch (IOException e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }

        private void cleanup(Exception e) {
            leaveLoop();
            cleanupChannelInfo();
            try {
                try {
                    // Files are removed only after a cancel; after a close or an error they stay
                    // on disk.
                    if (m_isCancelled || m_isUserCancelled) {
                        cleanupFiles();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
                try {
                    if (m_cos != null) {
                        m_cos.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
            } finally {
                try {
                    if (m_raf != null) {
                        m_raf.close();
                    }
                } catch (IOException ioe) {
                    // ignore
                }
            }
            // Code -3006 leads to sub-state 7 through disconnect; a channel exception picks 8 for
            // a remote error and 9 otherwise, and its linked cause, if any, is what the listener
            // receives; any other exception counts as internal.
            if (e instanceof JMSException) {
                if (ErrorCodes.testException((JMSException) e,
                        -3006)) {
                    disconnect();
                } else if (e instanceof JMSChannelException) {
                    JMSChannelException je = (JMSChannelException) e;
                    if (je.isRemote()) {
                        setStateOnRemoteError();
                    } else {
                        setStateOnInternalError();
                    }
                    if (je.getLinkedException() != null) {
                        e = je.getLinkedException();
                    }
                } else {
                    setStateOnInternalError();
                }
            } else {
                setStateOnInternalError();
            }
            try {
                m_rfc.setState(3);
            } catch (JMSException je) {
                // ignore
            }
            // The listener hears of the failure only when the user did not close or cancel the
            // channel.
            if (!m_isUserCancelled && !m_isUserClosed) {
                m_rfc.informChannelListener(e);
            }
        }

        /**
         * Used by handleInfoSetRequest while the thread is paused, so the next block read starts
         * at the receiver's position.
         */
        public void setCurrentPos(long position) throws IOException,
                JMSException {
            m_currentPos = position;
            synchronized (m_raf) {
                m_raf.seek(position);
            }
        }

        public void flush() throws IOException {
            if (m_cos != null) {
                m_cos.flush();
            }
        }
    }

    RFCSenderState(RecoverableFileChannel rfc) {
        super(DebugState.GLOBAL_DEBUG_ON ? "RFCSenderState" : null);
        m_rfc = rfc;
    }

    public String getFileName() {
        if (m_file != null) {
            return m_file.getAbsolutePath();
        }
        return null;
    }

    private synchronized void setupRAF() throws JMSException, IOException {
        try {
            // The file is reopened only when dirty or not yet open; with a key it is read through
            // the given security mode, without one plainly.
            if (m_rafDirty && (m_raf != null)) {
                m_raf.close();
            }
            if (m_rafDirty || (m_raf == null)) {
                if (m_securityKey != null) {
                    m_raf = new SecureRandomAccessFile(m_file, "r",
                        m_securityMode, m_securityKey);
                } else {
                    m_raf = new SecureRandomAccessFile(m_file, "r",
                        null, null);
                }
                m_rafDirty = false;
            }
        } catch (InvalidKeyException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("SECURITY_KEY_MISMATCH"),
                                                      "-3014", e);
        } catch (KeyManagementException e) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_DECRYPTION_KEY"),
                                                      "-3015", e);
        }
    }

    /**
     * One file per sender; the file is opened at once, so an unreadable file fails here rather
     * than at connection.
     */
    public void setFile(File file) throws IOException, JMSException {
        if (m_file == null) {
            m_file = file;
            m_rafDirty = true;
            setupRAF();
        } else {
            throw new EAssertFailure("FILE_ALREADY_SET");
        }
    }

    /**
     * Collects the current channel state with the visitor, then writes it, so m_visitor must
     * already be set by onStatus(2) or recover.
     */
    public synchronized void save() throws JMSException, IOException {
        m_rfc.traverse(m_visitor);
        m_visitor.save();
    }

    public void internalCompleteConnection() throws JMSException, IOException {
        synchronized (m_closeSyncObject) {
            try {
                m_subState = 0;
                // recover already creates the thread, so one is made here only if absent; setupRAF
                // picks up a key set after setFile.
                if (m_senderThread == null) {
                    m_senderThread = new RFCSenderThread();
                }
                setupRAF();
                synchronized (m_raf) {
                    m_raf.seek(m_currentPos);
                }
                m_senderThread.start();
            } catch (IOException e) {
                throw e;
            }
        }
    }

    public long getCurrentPos() throws IOException {
        return m_currentPos;
    }

    ChannelSaverVisitor getSaveVisitor() {
        return m_visitor;
    }

    public void save(File file) throws JMSException, IOException {
        throw new javax.jms.IllegalStateException(prAccessor.getString(
                "SAVE_ONLY_PERMITTED_ON_RECEIVE"));
    }

    public boolean isSaving() throws JMSException {
        throw new javax.jms.IllegalStateException(prAccessor.getString(
                "SAVE_ONLY_PERMITTED_ON_RECEIVE"));
    }

    public boolean isAckSynAckReceived() {
        return false;
    }

    public void setAckSynAckReceived(boolean value) {
        throw new EAssertFailure("Ack Syn Ack never received on a sender");
    }

    public void pause() throws JMSException {
        pauseSenderThread();
    }

    public void resume() throws JMSException {
        resumeSenderThread();
    }

    /**
     * Blocks until the sender thread reaches its pause point or leaves its loop. No wait happens
     * when there is no running thread or when called on that thread itself, since the thread would
     * deadlock waiting on itself.
     */
    private void pauseSenderThread() {
        // The request is set outside the lock; the thread reads it under the lock at the start of
        // each block.
        m_setPaused = true;
        m_rfc.getExpertCC().stop();
        if ((m_senderThread == null) || (m_senderThread == Thread.currentThread())
                || !m_senderThread.isAlive()) {
            // With no live thread to answer, or when called on the thread itself, the pause counts
            // as reached at once.
            m_paused = true;
        } else {
            synchronized (m_pauseResumeSyncObject) {
                // Waiting also ends once the thread has left its loop, since it will never reach
                // the pause point again.
                while (!m_paused && !m_senderThread.m_loopLeft) {
                    try {
                        m_pauseResumeSyncObject.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    private void resumeSenderThread() throws JMSException {
        // Clearing m_setPaused as well keeps the thread from stopping again at the next block.
        synchronized (m_pauseResumeSyncObject) {
            m_rfc.getExpertCC().start();
            m_paused = false;
            m_setPaused = false;
            m_pauseResumeSyncObject.notifyAll();
        }
    }

    public void onStatus(int status) throws JMSException, IOException {
        // Only status 2 acts: it sets up this channel's recovery files, creates the visitor, saves
        // the initial state and advances the log, the order the thread repeats after each block.
        if (status == 2) {
            ChannelRecoveryLog crl = ChannelAdmin.getChannelInfo(
                    m_rfc.getChannelID());
            crl.setupFiles(m_rfc);
            m_visitor = new SendSaverVisitor(crl);
            save();
            crl.setNextFile();
        }
    }

    public void handleInfoSetRequest(StreamMessage msg) throws JMSException {
        // while a continue transfer is in progress the remote info is handed to the channel instead
        synchronized (m_continueSyncObject) {
            if (!m_continuingTransfer) {
                // Pausing first ensures that no block is read or written while the position and
                // sequence numbers are replaced.
                pause();
                SendChannelStateRestorer restorer = new SendChannelStateRestorer();
                ReceiverRemoteInfo ri = new ReceiverRemoteInfo(msg);
                // The receiver's control numbers are crossed onto this side and the fragment
                // number follows the receiver's last: remote fragment 41 and control receiver 7
                // give fragment 42 and control sender 8.
                restorer.setFragmentSequenceNumber(ri.getFragmentSN() + 1);
                restorer.setControlReceiverSequenceNumber(ri.getControlSenderSN());
                restorer.setControlSenderSequenceNumber(ri.getControlReceiverSN() + 1);
                m_rfc.getExpertCC().clear();
                try {
                    // If moving or flushing fails, the thread is resumed before error -3007 is
                    // thrown so it is not left waiting.
                    m_senderThread.setCurrentPos(ri.getCurrentPos());
                    m_senderThread.flush();
                } catch (IOException e) {
                    resume();
                    throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007",
                            e);
                }
                m_rfc.traverse(restorer);
                // Sequence numbering is rebuilt from the receiver's byte position before the
                // thread resumes.
                m_rfc.getExpertCC().setSNFromBP(ri.getCurrentPos());

                resume();
            } else {
                // While continueTransfer runs, the message goes to the channel instead of moving a
                // thread that has not started.
                m_rfc.remoteInformationSet(msg);
            }
        }
    }

    public StreamMessage handleInformationRequest() throws JMSException {
        throw new EAssertFailure("Unable to get information on the sender");
    }

    public void recover(RFCChannelRecoverer recoverer) throws JMSException,
            IOException {
        synchronized (m_closeSyncObject) {
            // Channel state is restored from the recoverer first; the new thread is started later
            // by internalCompleteConnection.
            m_rfc.traverse(recoverer);
            m_senderThread = new RFCSenderThread();
            ChannelRecoveryLog cri = ChannelAdmin.getChannelInfo(
                    m_rfc.getChannelID());
            cri.setupFiles(m_rfc);
            m_visitor = new SendSaverVisitor(cri);
            cri.setNextFile();
        }
    }

    public void preSend() {
        m_subState = 4;
    }

    public void connectionError() {
        m_subState = 6;
    }

    public void preReceive() {
        throw new EAssertFailure("preReceive() on sender");
    }

    public void setRemoteInformation() throws JMSException {
        throw new EAssertFailure("Unable to set remote information on sender");
    }

    public void cancel() throws JMSException {
        synchronized (m_closeSyncObject) {
            m_isUserCancelled = true;
            m_isCancelled = true;
            m_subState = 2;
            // Without a live thread the file is closed and recovery files deleted here; a running
            // thread deletes them in its finish or cleanup.
            checkThreadAndCleanupFiles();
        }
    }

    public void close() throws JMSException {
        synchronized (m_closeSyncObject) {
            m_isUserClosed = true;
            m_subState = 3;
            // Without a live thread the file and channel info are released now, but recovery files
            // are kept.
            checkThreadAndCleanup();
        }
    }

    public void disconnect() {
        m_subState = 7;
    }

    void setStateOnRemoteError() {
        m_subState = 8;
    }

    void setStateOnInternalError() {
        // A cancel or close keeps its own sub-state when an error follows.
        if (!m_isCancelled && !m_isUserCancelled && !m_isUserClosed
                && !m_isClosed) {
            m_subState = 9;
        }
    }

    private void checkThreadAndCleanup() {
        if ((m_senderThread == null) || !m_senderThread.isAlive()) {
            try {
                if (m_raf != null) {
                    m_raf.close();
                }
                cleanupChannelInfo();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private void checkThreadAndCleanupFiles() {
        if ((m_senderThread == null) || !m_senderThread.isAlive()) {
            try {
                if (m_raf != null) {
                    m_raf.close();
                }
                cleanupFiles();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Same as close but without the user flag, so a failing thread still informs the listener.
     */
    public void handleClose() {
        synchronized (m_closeSyncObject) {
            m_subState = 3;
            m_isClosed = true;
            checkThreadAndCleanup();
        }
    }

    /**
     * Same as cancel but without the user flag, so a failing thread still informs the listener.
     */
    public void handleCancel() {
        synchronized (m_closeSyncObject) {
            m_subState = 2;
            m_isCancelled = true;
            checkThreadAndCleanupFiles();
        }
    }

    public void setBlockSize(int size) throws JMSException {
        throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                null);
    }

    public void setSecurity(String mode, Key key) throws JMSException {
        // Accepted only before connection; the dirty flag makes the next setupRAF reopen the file
        // with the key.
        if (m_subState == 6) {
            m_securityMode = mode;
            m_securityKey = key;
            m_rafDirty = true;
        } else {
            throw JMSExceptionUtil.createJMSException(prAccessor
                    .getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                    null);
        }
    }

    public void completeConnect() throws JMSException {
        throw new javax.jms.IllegalStateException(prAccessor.getString(
                "COMPLETE_CONNECT_ON_ACTIVE_CHANNEL"));
    }

    public void completeTransfer() throws JMSException {
        // Accepted only on the sender thread after finish has set sub-state 1, that is, from the
        // listener; it then deletes the recovery files.
        if ((m_subState == 1)
                && (Thread.currentThread() == m_senderThread)) {
            try {
                cleanupFiles();
            } catch (IOException e) {
                throw JMSExceptionUtil.createJMSException(e.getMessage(), "-3007",
                        e);
            }
        } else if (m_subState != 1) {
            throw new javax.jms.IllegalStateException(
                    "TRANSFER_NOT_COMPLETE");
        } else if (Thread.currentThread() != m_senderThread) {
            throw new javax.jms.IllegalStateException(
                    "METHOD_CALLED_OUTSIDE_CHANNEL_LISTENER");
        }
    }

    public void validateAndSetupContinueTransfer() throws JMSException, IOException {
        if (m_subState != 6) {
            throw new javax.jms.IllegalStateException(
                    prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
        }
        // Opening here lets such errors surface before continueTransfer changes the sub-state.
        setupRAF();  // fails on a key mismatch or an invalid decryption key
    }

    public void continueTransfer() throws JMSException, IOException {
        if (m_subState == 6) {
            m_subState = 4;
            synchronized (m_continueSyncObject) {
                // Raised so info-set requests arriving meanwhile go to the channel rather than to
                // handleInfoSetRequest's repositioning.
                m_continuingTransfer = true;
            }
            if (!m_rfc.isComplete()) {
                StreamMessage msg = null;
                try {
                  msg = m_rfc.getRemoteInformation();
                } catch (JMSException e) {
                  // The sub-state returns to 6, the value continueTransfer requires, before the
                  // error is rethrown.
                  revertAfterContinueTransferFailed();
                  throw e;
                }
                SendChannelStateRestorer restorer = new SendChannelStateRestorer();
                ReceiverRemoteInfo ri = new ReceiverRemoteInfo(msg);
                restorer.setFragmentSequenceNumber(ri.getFragmentSN() + 1);
                restorer.setControlReceiverSequenceNumber(ri.getControlSenderSN());
                restorer.setControlSenderSequenceNumber(ri.getControlReceiverSN() + 1);

                // Only the field is set; internalCompleteConnection seeks the file to it when it
                // starts the thread.
                setCurrentPos(ri.getCurrentPos());
                m_rfc.traverse(restorer);
                m_rfc.getExpertCC().setSNFromBP(ri.getCurrentPos());
                // The acknowledgement is sent again only if the receiver reports never having got
                // it.
                if (!ri.wasAckSynAckReceived()) {
                    m_rfc.getExpertCC().sendAckSynAck();
                }
                synchronized (m_continueSyncObject) {
                    m_continuingTransfer = false;
                }
            }
            m_rfc.internalCompleteConnection();
        } else {
            throw new javax.jms.IllegalStateException(
                    prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"));
        }
    }

    private void revertAfterContinueTransferFailed() throws JMSException {
      m_continuingTransfer = false;
      m_subState = 6;
      m_rfc.revertAfterContinueTransferFailed();
    }

    public void setCurrentPos(long position) {
        m_currentPos = position;
    }

    /**
     * Returns the whole file length rather than what remains, opening the file first if needed.
     */
    public long getBytesToTransfer() throws IOException, JMSException {
        if (m_raf == null) {
            setupRAF();
        }
        long length;
        synchronized (m_raf) {
            length = m_raf.length();
        }
        return length;
    }

    public int getSubState() {
        return m_subState;
    }

    public RFCState setNextState(int state) {
        // Once a thread exists, only it may change state.
        if ((m_senderThread != null) && (m_senderThread != Thread.currentThread())) {
            throw new EAssertFailure(
                    "State transitions are only allowed on the sender thread!");
        }
        switch (state) {
        case 0:
            return this;
        case 2:
            // The retry-timeout state wraps this object, keeping its position, file and thread.
            return new RFCSenderRetryTimeoutState(this, m_rfc);
        case 3:
            RFCState new_state = new RFCDisconnectState(this, m_rfc);
            try {
                if (m_raf != null) {
                    try {
                        m_raf.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                // The disconnect state gets the same file and security settings; errors in that
                // hand-off are ignored so the transition still happens.
                new_state.setFile(m_file);
                new_state.setSecurity(m_securityMode, m_securityKey);
            } catch (JMSException e) {
                // ignore
            } catch (IOException e) {
                // ignore
            }
            return new_state;
        default:
            throw new EAssertFailure("Invalid State transition");
        }
    }

    public int getCurrentState() {
        return 0;
    }

    void cleanupFiles() throws IOException {
        // Does nothing before a visitor exists, that is, before onStatus(2) or recover.
        if (m_visitor != null) {
            m_visitor.delete();
        }
    }

    void cleanupChannelInfo() {
        if (m_visitor != null) {
            m_visitor.cleanupChannelInfo();
        }
    }
}
