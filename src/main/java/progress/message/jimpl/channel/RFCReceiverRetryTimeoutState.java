package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * RecoverableFileChannel (RFC) state transitions work by using a chain of RFC state objects that
 * replace one another as the RFC steps through the process of initiating a connection and
 * transferring data over that connection. The initial state is created as the RFC initiates a
 * connection, which can be either a send or a receive based mode. When the Administrator receives
 * an affirmative response from the other end of the channel, the RFC peers are created, progressing
 * the chain to the state transfer portion of the RFC operation.
 *
 * These RFCState classes define interfaces and implementation methods which shared between each RFC
 * state. These methods invoke certain functionality based upon which RFCState object is currently
 * running, thereby taking advantage of polymorphism to dispatch the correct code path.
 *
 * The RFCReceiverRetryTimeoutState class represents the receiver state while in the retry timeout,
 * delegating most operations to the underlying RFCReceiverState.
 *
 * @see RFCState
 * @see RFCNullState
 * @see RecoverableFileChannel
 */
public class RFCReceiverRetryTimeoutState implements RFCState
{

    /**
     * The sub-state starts at 5. disconnect replaces it with 7.
     */
    private int m_subState = 5;
    private RFCReceiverState m_receiverState;
    private RecoverableFileChannel m_rfc;

    /**
     * The wrapped receiver state holds the real transfer data and is what setNextState(1) returns
     * to.
     */
    RFCReceiverRetryTimeoutState(RecoverableFileChannel rfc, RFCReceiverState recvState)
    {
        m_rfc = rfc;
        m_receiverState = recvState;
    }


    /**
     * Sets this RFCState's block size. If the operation is a receive type, the fragment size sent
     * is modified to fit the range of acceptable values, else a JMSException is thrown.
     *
     * @param size the proposed window size to be set
     * @throws JMSException if the block size is set after the connection was initiated, or if this is
     * a receive type RFC and the fragment size is too large
     */
    public void setBlockSize(int size) throws JMSException
    {
        // Block size and security cannot change once the channel is established. Both are refused
        // with a JMSException.
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
    }


    /**
     * Sets the security to be used with this state.
     *
     * @param mode the security mode to be used with this state (3DES or DEFAULT)
     * @param key the valid key to use for encryption
     */
    public void setSecurity(final String mode, final Key key) throws JMSException
    {
        throw JMSExceptionUtil.createJMSException(prAccessor.getString("ILLEGAL_COMMAND_ON_ESTABLISHED_CHANNEL"), null);
    }


    /**
     * Validates the necessary channel data if this is a sender side RFC, and initiates data transfer
     * if in the correct state. If the operation is a receive type, nothing is done, otherwise, the
     * file specified is set and a valid key from the ChannelManager is set for this object.
     *
     * @throws JMSException if the channel is in use with the information of another channel, the
     * channel attributes are invalid, send is invoked on a receive type RFC, the key that was saved
     * is no longer valid, or f send is invoked on a sender type RFC that already has a file
     * specified
     * @throws IOException if the file is not a regular file, it cannot be found, or it is empty
     */
    public void validateAndSetupContinueTransfer() throws JMSException, IOException {}


    /**
     * Continues data transfer if called after a channel retry causes the Administrator thread to
     * reconnect. If the channel is a receive type, nothing is done. If the operation is in the ABLE
     * retry state, and everything is set up correctly, the operation will continue, and if it doesn't
     * already exist, the Administrator thread is started.
     *
     * @throws JMSException if the channel is in use with the information of another channel,
     * sepcified channel attributes are invalid, or the channel was broken and reconnection wasn't/isn't
     * possible
     * @throws IOException if the data retrieved from the disk file used is not according to the
     * specified format
     */
    public void continueTransfer() throws JMSException, IOException {}


    /**
     * Finishes the connection portion of channel initiation, either creating peers in the case of a
     * send, or accepting peers in the case of a receive.
     *
     * @throws JMSException if something went wrong with creating peers/results of channel
     * establishment were not set yet
     */
    public void completeConnect() throws JMSException
    {
        // delegate to the receiver state
        m_receiverState.completeConnect();
    }


    /**
     * Completes channel data transfer when it has been already lined up with an RSC on the other
     * end, making it ready for a quiesce-disconnect sequence.
     *
     * @throws JMSException if complete is invoked on a send type RFC and no file is specified, if
     * complete is invoked on a receive type RFC and no file stream/data queue queue exists, or if
     * items are still outstanding on the send thread's buffer
     */
    public void completeTransfer() throws JMSException
    {
        // A transfer can never be completed while in the retry timeout.
        throw new javax.jms.IllegalStateException(prAccessor.getString("TRANSFER_NOT_COMPLETE"));
    }


    /**
     * Suspends the file transfer for the time being, which is done by starting the TR interval count
     * again, and sending the PAUSE message again if this is a receive type RFC.
     */
    public void pause() throws JMSException
    {
        // Pause, resume, close and cancel act on the wrapped receiver state, so they take effect
        // even during the timeout.
        m_receiverState.pause();
    }


    /**
     * Resumes the file transfer, but only if paused.
     */
    public void resume() throws JMSException
    {
        m_receiverState.resume();
    }


    /**
     * Shuts down the Administrator, and Channel threads if this is a receive type RFC.
     *
     * @throws JMSException if the channel is closed by the user with wiped messages from the stream
     * still remaining
     */
    public void close() throws JMSException
    {
        m_receiverState.close();
    }


    /**
     * Shuts down the Administrator, and Channel threads if this is a receive type RFC.
     *
     * @throws JMSException if the channel is closed by the user with wiped messages from the stream
     * still remaining
     */
    public void cancel() throws JMSException
    {
        m_receiverState.cancel();
    }


    /**
     * Performs (context-dependant) additional steps required to handle the CLOSE control method on
     * the receiver's side.
     */
    public void handleClose()
    {
        m_receiverState.handleClose();
    }


    /**
     * Performs (context-dependant) additional steps required to handle the CANCEL control method on
     * the receiver's side.
     */
    public void handleCancel()
    {
        m_receiverState.handleCancel();
    }


    /**
     * Returns the current sub-state of the RFC.
     *
     * @return the integer representing the sub state of the RFC
     */
    public int getSubState()
    {
        return m_subState;
    }


    /**
     * Returns the file handle's position.
     */
    public long getCurrentPos() throws IOException
    {
        // Position and byte count come from the wrapped receiver, so they stay current and are not
        // snapshots.
        return m_receiverState.getCurrentPos();
    }


    /**
     * Sets up a file to be saved.
     *
     * @param file the file to save the stream to
     * @throws JMSException if save is invoked on a sender type RFC that already has a file
     * specified, or if called after transfer is complete, or if called after connection established
     * @throws IOException if the file cannot be found or the data stream can't be generated
     */
    public void save(final File file) throws JMSException, IOException
    {
        // Saving cannot be set up or queried during the retry timeout.
        throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_RETRY_TIMEOUT"));
    }


    /**
     * Returns whether the RFC is set to save the message stream to a file.
     *
     * @return the boolean indicating whether the RFC is set to save its data stream
     * @throws JMSException if this is a send type RFC and no file is specified
     */
    public boolean isSaving() throws JMSException
    {
        throw new javax.jms.IllegalStateException(prAccessor.getString("ILLEGAL_COMMAND_ON_RETRY_TIMEOUT"));
    }


    /**
     * Processes status notifications that are sent back via the RFCNotificationSender inner class to
     * perform context-specific functionality.
     *
     * @param status the status being reported
     * @throws JMSException if the channel does not exist (the client throws the exception back to the
     * MDB) or if the status/transition is invalid
     * @throws IOException if an I/O error occurs in reading data from the file stream
     */
    public void onStatus(final int status) throws JMSException, IOException
    {
        // Status 0 is an assertion failure, and status 1 is forwarded to the receiver. Any other
        // status is silently ignored.
        if (status == 0)
        {
            throwImproperStateAssert();
        }
        else if (status == 1)
        {
            m_receiverState.onStatus(status);
        }
    }


    /**
     * Processes an incoming INFO_SET request from the other peer, setting certain characteristics of
     * the channel (these may be changed again later).
     *
     * @param msg the stream message making up the INFO_SET request
     * @throws JMSException if the fields are invalid
     */
    public void handleInfoSetRequest(final StreamMessage msg) throws JMSException
    {
        // Info requests from the peer are still answered through the wrapped receiver during the
        // timeout.
        m_receiverState.handleInfoSetRequest(msg);
    }


    /**
     * Processes an incoming INFORMATION request from the other peer, returning a resulting
     * INFO_RESPONSE message with channel information.
     *
     * @return the INFO_RESPONSE reply to the incoming INFORMATION request
     */
    public StreamMessage handleInformationRequest() throws JMSException
    {
        return m_receiverState.handleInformationRequest();
    }


    /**
     * Sets the file handle's current position. This command is invalid on receive type operations, so
     * it is ignored. On send type operations, the position is set, and if the file transfer has
     * already started and a seek is issued, the operation fails.
     *
     * @param pos the long specifying the absolute file handle position to seek to
     */
    public void setCurrentPos(final long pos)
    {
        m_receiverState.setCurrentPos(pos);
    }


    /**
     * Returns the number of bytes remaining to be transferred.
     */
    public long getBytesToTransfer()
    {
        return m_receiverState.getBytesToTransfer();
    }


    /**
     * Determines what state transition is being initiated, and returns the appropriate RFCState.
     *
     * @param state the integer representing the state to transition to
     * @return the new state
     */
    public RFCState setNextState(final int state)
    {
        // 1 returns the original receiver state rather than a new one, so its transfer data
        // carries over. 2 keeps this object, matching getCurrentState.
        switch (state)
        {
            case 1:
                return m_receiverState;
            case 2:
                return this;
            default:
                throw new EAssertFailure("Invalid state transition");
        }
    }


    /**
     * Returns the integer representing the current RFCState.
     *
     * @return the current RFCState
     */
    public int getCurrentState()
    {
        return 2;
    }


    /**
     * Sets the channel disconnected instead of retrying again after hitting some fatal error.
     */
    public void disconnect()
    {
        // Only the sub-state changes. The state object and the wrapped receiver stay as they are.
        m_subState = 7;
    }


    /**
     * Allocates and initializes resources necessary for a sender-type CACHE_RECONNECT.
     */
    public void preSend()
    {
        throwImproperStateAssert();
    }


    /**
     * Allocates and initializes resources necessary for a receiver-type CACHE_RECONNECT.
     */
    public void preReceive()
    {
        throwImproperStateAssert();
    }


    /**
     * Notifies the channel that a connection error has occured. This forces an attempt to reconnect
     * again, if within the number of allowed retries and in the correct states. In certain cases,
     * the channel may currently be trying to reconnect, so in our case when asynchronous I/O is
     * occuring, this is ignored.
     */
    public void connectionError()
    {
        throwImproperStateAssert();
    }


    /**
     * Saves the data stream currently stored in the recoverable message queue to a local file, at
     * which point the RecoverableFileChannel is able to append this file to an outgoing message,
     * which accomplishes what an RFC is supposed to do.
     *
     * @throws JMSException if an initial configuration card is not found
     * @throws IOException if the file cannot be found or the data stream can't be generated
     */
    public synchronized void save() throws JMSException, IOException
    {
        // Although synchronized, this always throws, so the lock is held only briefly.
        throwImproperStateAssert();
    }


    /**
     * Completes the connection of the RFC peers after an attempted reconnect ensures that the RFC ID
     * is still valid.
     */
    public void internalCompleteConnection() throws JMSException
    {
        throwImproperStateAssert();
    }


    /**
     * Sets the remote information for this channel, for handling reconnect later on. This method is
     * used to get UUID information back from the server.
     */
    public void setRemoteInformation() throws JMSException
    {
        throwImproperStateAssert();
    }


    /**
     * Gets the filename corresponding to this file object
     */
    public String getFileName()
    {
        throwImproperStateAssert();
        // Java still needs a return here, because flow analysis cannot see that the helper always
        // throws.
        return null;
    }


    /**
     * Sets the file data for this RecoverableFileChannel, used only by the receiver side.
     *
     * @param file the file object specified on the sender side of the operation
     */
    public void setFile(final File file)
    {
        throwImproperStateAssert();
    }


    /**
     * Returns a boolean indicating whether or not the ACK/SYN/ACK control messages have been
     * successfully exchanged.
     */
    public boolean isAckSynAckReceived()
    {
        throwImproperStateAssert();
        return false;
    }


    /**
     * Sets a flag indicating whether or not the ACK/SYN/ACK control messages have been successfully
     * exchanged. This is used during the recovery process after a canache reconnect.
     */
    public void setAckSynAckReceived(boolean value)
    {
        throwImproperStateAssert();
    }


    /**
     * Restores a recoverable channel state using an RFCChannelRecoverer visitor.
     */
    public void recover(final RFCChannelRecoverer rv) throws JMSException, IOException
    {
        throwImproperStateAssert();
    }


    /**
     * One helper keeps the failure message the same for every command refused in this state. It is
     * unchecked, so methods without a throws clause can call it.
     */
    private void throwImproperStateAssert()
    {
        throw new EAssertFailure("Unable to execute command while in RETRY_TIMEOUT state");
    }

}
