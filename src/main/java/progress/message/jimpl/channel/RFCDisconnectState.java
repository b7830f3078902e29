package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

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
 * The RFCDisconnectState class represents the intermediate state in which one or both of the RFC
 * peers has been disconnected from an active transfer.
 *
 * @see RFCState
 * @see RFCNullState
 * @see RecoverableFileChannel
 */
public class RFCDisconnectState implements RFCState
{

    /**
     * Position and byte count are snapshots taken when this state is built. No transfer runs while
     * in this state.
     */
    private long m_currentPos;
    private long m_bytesToTransfer;
    private int m_subState;
    private ChannelSaverVisitor m_deleter;
    private RecoverableFileChannel m_rfc;
    private File m_file = null;
    private Key m_secret;
    private String m_securityMode;
    private RFCReceiverState m_rs;
    private RFCSenderState m_ss;

    // the channel is closed, thus the functions should not be called
    private final String m_closedChannelErrorString = prAccessor.getString("ILLEGAL_COMMAND_ON_DISCONNECTED_CHANNEL");


    /**
     * Constructs a new RFCDisconnectState from the initial RFCState, not yet set up to transfer
     * data.
     *
     * @param rfc the RecoverableFileChannel that keeps track of the current state, and serves as an
     * interface to using the RFC
     */
    public RFCDisconnectState(final RecoverableFileChannel rfc)
    {
        // state object transfer fields
        m_bytesToTransfer = -1;  // this is invalid but will be set later
        // Position 0 with -1 bytes to transfer is the pair used when there is no earlier transfer
        // to carry over.
        m_currentPos = 0;
        // Sub-state 6 is what the constructors below treat as already disconnected. It also makes
        // completeConnect a silent no-op.
        m_subState = 6;
        // With no deleter, cancel does nothing.
        m_deleter = null;
        m_rfc = rfc;

        // other peer reference fields with peers set to null
    }


    /**
     * Constructs a new RFCDisconnectState from the previous RFCReceiverState, and sets up undoing an
     * operation.
     *
     * @param receiverState the previous receiver state which passes all relevant information and
     * deleter methods for safely shutting down the current operation
     * @param rfc the RecoverableFileChannel that keeps track of the current state, and serves as an
     * interface to using the RFC
     */
    public RFCDisconnectState(final RFCReceiverState receiverState,
                              final RecoverableFileChannel rfc)
    {
        // state object transfer fields
        try
        {
            // if currently in the disconnected state, don't transfer the values of the previous
            // state object because they're meaningless. they should already be set to default values
            // pointing to the start of the file and being unconfigured, but to be on the safe side,
            // just set them to those values since we might have come from a different state than
            // desired.
            if (receiverState.getSubState() != 6)
            {
                // The position is read before the byte count. If either getter throws an
                // IOException, the unread field keeps its field default of 0, not -1.
                m_currentPos = receiverState.getCurrentPos();
                m_bytesToTransfer = receiverState.getBytesToTransfer();
            }
            else
            {
                m_currentPos = 0;
                m_bytesToTransfer = -1;
            }
        }
        catch (IOException ex)
        {
        }
        // The sub-state is copied whichever branch ran above, so a previous state at 6 gives a
        // disconnect state that is also at 6.
        m_subState = receiverState.getSubState();
        // The previous state's saver is kept so that cancel can delete whatever that state saved.
        m_deleter = receiverState.getSaveVisitor();
        m_rfc = rfc;

        // other peer reference fields with peers set to null
        m_rs = receiverState;
    }


    /**
     * Constructs a new RFCDisconnectState from the previous RFCSenderState, and sets up undoing an
     * operation.
     *
     * @param senderState the previous sender state which passes all relevant information and
     * deleter methods for safely shutting down the current operation
     * @param rfc the RecoverableFileChannel that keeps track of the current state, and serves as an
     * interface to using the RFC
     */
    public RFCDisconnectState(final RFCSenderState senderState,
                              final RecoverableFileChannel rfc)
    {
        // state object transfer fields
        try
        {
            // if currently in the disconnected state, don't transfer the values of the previous
            // state object because they're meaningless. they should already be set to default values
            // pointing to the start of the file and being unconfigured, but to be on the safe side,
            // just set them to those values since we might have come from a different state than
            // desired.
            if (senderState.getSubState() != 6)
            {
                // The same snapshot rules as the receiver constructor apply here. A JMSException
                // from the sender is also swallowed, leaving the unread field at 0.
                m_currentPos = senderState.getCurrentPos();
                m_bytesToTransfer = senderState.getBytesToTransfer();
            }
            else
            {
                m_currentPos = 0;
                m_bytesToTransfer = -1;
            }
        }
        catch (IOException ex)
        {
        }
        catch (JMSException ex)
        {
        }
        m_subState = senderState.getSubState();
        // The sender's saver is kept so that cancel can delete its saved data.
        m_deleter = senderState.getSaveVisitor();
        m_rfc = rfc;

        // other peer reference fields with peers set to null
        m_ss = senderState;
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
        // Block size is passed straight to the channel, even though most other commands are
        // refused in this state.
        m_rfc.setBlockSizeInternal(size);
    }


    /**
     * Sets the security to be used with this state.
     *
     * @param mode the security mode to be used with this state (3DES or DEFAULT)
     * @param key the valid key to use for encryption
     */
    public void setSecurity(final String mode, final Key key)
    {
        // The mode and key are only held here. setNextState hands them to the next sender or
        // receiver state.
        m_securityMode = mode;
        m_secret = key;
    }


    /**
     * Returns the file handle's position.
     */
    public long getCurrentPos() throws IOException
    {
        return m_currentPos;
    }


    /**
     * Returns the number of bytes remaining to be transferred.
     */
    public long getBytesToTransfer() throws IOException
    {
        return m_bytesToTransfer;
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
     * Sets up a file to be saved.
     *
     * @param file the file to save the stream to
     * @throws JMSException if save is invoked on a sender type RFC that already has a file
     * specified, or if called after transfer is complete, or if called after connection established
     * @throws IOException if the file cannot be found or the data stream can't be generated
     */
    public void save(final File file) throws JMSException, IOException
    {
        // Commands coming through the JMS API fail with javax.jms.IllegalStateException. The
        // internal callbacks further down raise EAssertFailure instead.
        throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
    }


    /**
     * Returns whether the RFC is set to save the message stream to a file.
     *
     * @return the boolean indicating whether the RFC is set to save its data stream
     * @throws JMSException if this is a send type RFC and no file is specified
     */
    public boolean isSaving() throws JMSException
    {
        throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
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
    public void validateAndSetupContinueTransfer() throws JMSException, IOException
    {
        throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
    }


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
    public void continueTransfer() throws JMSException, IOException
    {
        throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
    }


    /**
     * Finishes the connection portion of channel initiation, either creating peers in the case of a
     * send, or accepting peers in the case of a receive.
     *
     * @throws JMSException if something went wrong with creating peers/results of channel
     * establishment were not set yet
     */
    public void completeConnect() throws JMSException
    {
        // Only a state that was already at sub-state 6 tolerates a late completeConnect. Any other
        // sub-state is an error.
        if (m_subState == 6)
        {
            // if already disconnected, silently ignore
        }
        else
        {
            throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
        }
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
        // Completion goes to whichever previous state this was built from, with the receiver
        // checked first. A state built from the channel alone has neither and throws.
        if (m_rs != null)
        {
            m_rs.completeTransfer();
        }
        else if (m_ss != null)
        {
            m_ss.completeTransfer();
        }
        else
        {
            throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
        }
    }


    /**
     * Shuts down the Administrator, and Channel threads if this is a receive type RFC.
     *
     * @throws JMSException if the channel is closed by the user with wiped messages from the stream
     * still remaining
     */
    public void close() throws JMSException
    {
        throw new javax.jms.IllegalStateException(m_closedChannelErrorString);
    }


    /**
     * Deletes the data saved by the previous state, if any.
     */
    public void cancel() throws JMSException
    {
        try
        {
            // A null deleter is skipped, and an IOException from delete is dropped, so cancel
            // never fails on I/O.
            if (m_deleter != null)
            {
                m_deleter.delete();
            }
        }
        catch (IOException ex)
        {
        }
    }


    /**
     * Sets the channel to disconnected, which happens naturally after a connection error.
     */
    public void disconnect()
    {
        // we're already in the disconnected state; this should never be called
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Allocates resources necessary to take on other RFC jobs after recovery during a sender
     * CACHE_RECONNECT.
     */
    public void preSend()
    {
        // These methods declare no checked exceptions, so EAssertFailure must be unchecked. It
        // propagates as a runtime failure.
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Allocates resources necessary to take on other RFC jobs after recovery during a receiver
     * CACHE_RECONNECT.
     */
    public void preReceive()
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Notifies the channel that a connection error has occured. This forces an attempt to reconnect
     * again, if within the number of allowed retries and in the correct states. In certain cases,
     * the channel may currently be trying to reconnect, so in our case when asynchronous I/O is
     * occuring, this is ignored.
     */
    public void connectionError()
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Suspends the file transfer for the time being, which is done by starting the TR interval count
     * again, and sending the PAUSE message again if this is a receive type RFC.
     */
    public void pause() throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Resumes the file transfer, but only if paused.
     */
    public void resume() throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Determines what state transition is being initiated, and returns the appropriate RFCState
     * object.
     *
     * @param state the integer representing the state to transition to
     * @return the new state
     */
    public RFCState setNextState(final int state) throws JMSException
    {
        // 0 builds a fresh sender state, 1 builds a fresh receiver state, and 3 stays here.
        // Anything else is an assertion failure.
        switch (state)
        {
            case 0:
                RFCSenderState rss = new RFCSenderState(m_rfc);

                // An IOException from setting up the sender is dropped, and the sender state is
                // still returned, possibly without its file.
                try
                {
                    // Security is passed on only together with a file. A key set without a file is
                    // not given to the sender state.
                    if (m_file != null)
                    {
                        if (m_secret != null)
                        {
                            rss.setSecurity(m_securityMode, m_secret);
                        }
                        rss.setFile(m_file);
                    }
                }
                catch (IOException ex)
                {
                }

                return rss;
            case 1:
                // The receiver state gets the security settings but never m_file, even when one
                // was set.
                RFCReceiverState rrs = new RFCReceiverState(m_rfc);

                if (m_secret != null)
                {
                    rrs.setSecurity(m_securityMode, m_secret);
                }

                return rrs;
            case 3:
                // 3 matches getCurrentState, so this transition keeps the same object.
                return this;
            default:
                // This also covers 2, so a disconnected channel cannot move into a retry-timeout
                // state from here.
                throw new EAssertFailure("Invalid state transition");
        }
    }


    /**
     * Returns the integer representing the current RFC state.
     *
     * @return the current RFC state
     */
    public int getCurrentState()
    {
        // This must agree with case 3 in setNextState.
        return 3;
    }


    /**
     * Completes the connection of the RFC peers after an attempted reconnect ensures that the RFC ID
     * is still valid.
     */
    public void internalCompleteConnection() throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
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
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Saves the data stream currently stored in the recoverable message queue to a local file, at
     * which point the RecoverableFileChannel is able to append this file to an outgoing message,
     * which accomplishes what an RFC is supposed to do.
     *
     * @throws JMSException if an initial configuration card is not found
     * @throws IOException if the file cannot be found or the data stream can't be generated
     */
    public void save() throws JMSException, IOException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Gets the filename corresponding to this file object.
     */
    public String getFileName()
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Sets the file data for this RecoverableFileChannel, used only by the receiver side.
     *
     * @param file the file object specified on the sender side of the operation
     */
    public void setFile(final File file)
    {
        // The file is only stored here. setNextState(0) is what hands it to a new sender state.
        m_file = file;
    }


    /**
     * Returns a boolean indicating whether or not the ACK/SYN/ACK control messages have been
     * successfully exchanged.
     */
    public boolean isAckSynAckReceived()
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    /**
     * Sets a flag indicating whether or not the ACK/SYN/ACK control messages have been successfully
     * exchanged. This is used during the recovery process after a canache reconnect.
     */
    public void setAckSynAckReceived(boolean value)
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public void handleCancel() throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public void handleClose() throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public StreamMessage handleInformationRequest()
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public void handleInfoSetRequest(final StreamMessage msg) throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public void onStatus(int status) throws JMSException, IOException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public void recover(RFCChannelRecoverer rv) throws JMSException, IOException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }


    public void setRemoteInformation() throws JMSException
    {
        throw new EAssertFailure(m_closedChannelErrorString);
    }

}
