/*
 * Stands in for a sender state while it is in a retry timeout, reporting state 2 and sub-state 5.
 * Progress queries, pause and resume, status, close, cancel and disconnect pass through to the
 * RFCSenderState given at construction, so position, open file and cleanup stay in that one
 * object. Block size, security, saving to a file and completing the transfer are refused with JMS
 * exceptions. Calls that belong to the send loop, connection setup or recovery raise an assertion
 * failure.
 */
package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RFCSenderRetryTimeoutState implements RFCState {
    private RFCSenderState m_sender;

    private RecoverableFileChannel m_channel;

    private boolean m_isPaused;

    public RFCSenderRetryTimeoutState(RFCSenderState rfcSS,
            RecoverableFileChannel channel) {
        m_sender = rfcSS;
        m_channel = channel;
    }

    public RFCState setNextState(int state) {
        switch (state) {
        // Returning the stored sender rather than a new one keeps its position, open file and
        // sender thread for the resumed transfer.
        case 0:
            return m_sender;
        case 2:
            return this;
        default:
            throw new EAssertFailure("Invalid state transition");
        }
    }

    public int getCurrentState() {
        return 2;
    }

    /**
     * Block size and security are fixed once the channel is established, so both are refused
     * whatever the arguments.
     */
    public void setBlockSize(int size) throws JMSException {
        throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                null);
    }

    public void setSecurity(String mode, Key key) throws JMSException {
        throw JMSExceptionUtil.createJMSException(prAccessor
                .getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"),
                null);
    }

    /**
     * Position and total size are read from the wrapped sender, whose counter and file are not
     * touched while this state is current.
     */
    public long getCurrentPos() throws IOException {
        return m_sender.getCurrentPos();
    }

    public long getBytesToTransfer() throws IOException, JMSException {
        return m_sender.getBytesToTransfer();
    }

    public int getSubState() {
        return 5;
    }

    /**
     * Saving needs a settled transfer, which a retry timeout is not, so this is an illegal-state
     * error rather than an assertion.
     */
    public void save(File file) throws JMSException, IOException {
        throw new javax.jms.IllegalStateException(prAccessor.getString(
                "SAVE_IN_RETRY_TIMEOUT"));
    }

    public boolean isSaving() throws JMSException {
        return m_sender.isSaving();
    }

    public void pause() throws JMSException {
        m_sender.pause();
    }

    public void resume() throws JMSException {
        m_sender.resume();
    }

    public StreamMessage handleInformationRequest() throws JMSException {
        return m_sender.handleInformationRequest();
    }

    public void handleInfoSetRequest(StreamMessage msg) throws JMSException {
        m_sender.handleInfoSetRequest(msg);
    }

    public void onStatus(int status) throws JMSException, IOException {
        m_sender.onStatus(status);
    }

    public void setRemoteInformation() throws JMSException {
        m_sender.setRemoteInformation();
    }

    public void validateAndSetupContinueTransfer() throws JMSException,
            IOException {
    }

    public void continueTransfer() throws JMSException, IOException {
    }

    public void completeConnect() throws JMSException {
        m_sender.completeConnect();
    }

    /**
     * A transfer cannot be confirmed complete while it is waiting to retry.
     */
    public void completeTransfer() throws JMSException {
        throw new javax.jms.IllegalStateException(prAccessor.getString(
                "TRANSFER_NOT_COMPLETE"));
    }

    public void close() throws JMSException {
        m_sender.close();
    }

    public void cancel() throws JMSException {
        m_sender.cancel();
    }

    public void disconnect() {
        m_sender.disconnect();
    }

    public void handleClose() {
        m_sender.handleClose();
    }

    public void handleCancel() {
        m_sender.handleCancel();
    }

    /**
     * Send and receive hooks, connection completion, positioning, file setup and recovery are not
     * expected in this state, so each goes through throwInvalidAssert.
     */
    public void preSend() {
        throwInvalidAssert();
    }

    public void preReceive() {
        throwInvalidAssert();
    }

    public void connectionError() {
        throwInvalidAssert();
    }

    public void internalCompleteConnection() throws JMSException {
        throwInvalidAssert();
    }

    public void setCurrentPos(long pos) {
        throwInvalidAssert();
    }

    public void save() throws JMSException, IOException {
        throwInvalidAssert();
    }

    public String getFileName() {
        throwInvalidAssert();
        // Never reached at run time; Java still needs a return because the helper's throw is not
        // visible to flow analysis here.
        return null;
    }

    public void setFile(File file) throws IOException {
        throwInvalidAssert();
    }

    public boolean isAckSynAckReceived() {
        throwInvalidAssert();
        return false;
    }

    public void setAckSynAckReceived(boolean value) {
        throwInvalidAssert();
    }

    public void recover(RFCChannelRecoverer recoverer)
            throws JMSException, IOException {
        throwInvalidAssert();
    }

    /**
     * EAssertFailure is unchecked, which is why callers such as preSend can throw it without
     * declaring anything.
     */
    private void throwInvalidAssert() {
        throw new EAssertFailure("Invalid call in Retry Timeout state");
    }
}
