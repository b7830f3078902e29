/*
 * Wraps a StreamChannel, passing most configuration, lifecycle and messaging calls straight to it,
 * while a separate RSCState object decides how acks, incoming control messages and UUID settings
 * are handled. setState creates that state object lazily from the first requested state number,
 * forwards the number to the stream, then lets the state object pick its successor. onAck and
 * handleMessage take the same lock as setState, so control traffic never runs during a transition.
 * Subclasses supply the channel controller handed to senders and receivers and the reply to remote
 * information requests.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.util.EAssertFailure;

/**
 * RecoverableStreamChannel is for the most part an empty wrapper that
 * wraps a StreamChannel.
 */
public abstract class RecoverableStreamChannel
    implements InternalChannelListener,
               Channel,
               ChannelStateKeeper
{

    // used to synchronize between retrieval of the remote position
    private Object m_remotePositionSyncObject = new Object();

    // used to synchronize state transitions
    protected Object m_stateTransitionSyncObject = new Object();

    // whether or not we are waiting for a REMOTE_POSITION_REPLY
    private boolean m_isRemotePositionReplyWait = false;

    // position this recoverable channel considers the remote to be at
    private long m_remotePosition = 0;

    /**
     * Taken from the wrapped stream in the constructor; handleMessage reports every JMSException
     * it catches here instead of throwing it.
     */
    protected ExpertChannelControl m_expertCC = null;

    /**
     * Null until the first setState call, so onAck, handleMessage, setUUID and completeConnect
     * need one of setState, preSend, preReceive or connectionError to have run first.
     */
    private RSCState m_state;

    // the disconnect state for recoverables is the stream channels.  We
    // just wrap the channel
    protected StreamChannel m_stream = new StreamChannel();

    public RecoverableStreamChannel()
        throws JMSException
    {
        // m_stream is assigned by its field initializer before this body runs, so the stream
        // already exists here.
        m_expertCC = m_stream.getExpertChannelControl();
    }

    // don't need to do an retry operation when suspending
    public void pause() throws JMSException
    {
    }
    
    public StreamMessage getRemoteInformation()
        throws JMSException
    {
        return m_stream.getRemoteInformation();
    }

    public void remoteInformationSet(StreamMessage info)
        throws JMSException
    {
        m_stream.remoteInformationSet(info);
    }

    public void setRemoteInformation(
        progress.message.jimpl.StreamMessage info)
        throws JMSException
    {
        setRemoteInformation(info, false);
    }

    public void setRemoteInformation(
        progress.message.jimpl.StreamMessage info, boolean isDupDetect)
        throws JMSException
    {
        m_stream.setRemoteInformation(info, isDupDetect);
    }

    // don't need to do an retry operation when resuming
    public void resume() throws JMSException
    {
    }

    /**
     * Per the case comments, 0 is sender, 1 receiver and 3 disconnected; on the first call any
     * other number throws EAssertFailure. For example, a first setState(1) builds an
     * RSCReceiverState, sets the stream to 1, then replaces m_state with whatever that state
     * object returns for 1.
     */
    public void setState(int state)
        throws JMSException
    {
        synchronized (m_stateTransitionSyncObject)
        {
            // create the initial state on the first transition
            if (m_state == null)
            {
                switch(state)
                {
                    // sender
                    case 0:
                        m_state = new RSCSenderState(this);
                        break;
                    // receiver
                    case 1:
                        m_state = new RSCReceiverState(this);
                        break;
                    // disconnected
                    case 3:
                        m_state = new RSCDisconnectState(this);
                        break;
                    default:
                        throw new EAssertFailure("Invalid state transition");
                }
            }

            // The stream is updated before the recoverable state advances; if this throws, m_state
            // keeps the freshly created initial state and is not advanced.
            m_stream.setState(state);

            m_state = m_state.setNextState(state);
        }
    }

    public void onStatus(int status) throws JMSException, IOException
    {
    }

    /**
     * The sequence number is not used; the current state is only told that an ack arrived, under
     * the transition lock.
     */
    public void onAck(int sequenceNumber)
    {
        synchronized (m_stateTransitionSyncObject)
        {
            m_state.ackReceived();
        }
    }

    /**
     * The current state sees every message first; only messages carrying the channel-type property
     * are then dispatched here, and unknown types are ignored. A JMSException from any step,
     * including reading the property, is reported with a false flag and not rethrown.
     */
    public void handleMessage(StreamMessage msg)
    {
        try
        {
            int type;

            // all operations related to control messages should be synchronized
            synchronized (m_stateTransitionSyncObject)
            {
                m_state.handleMessage(msg);

                if (msg.propertyExists("JMS_SonicMQ_channelType"))
                {
                    StreamMessage resultMsg;
                    
                    type = msg.getIntProperty("JMS_SonicMQ_channelType");
                    switch(type)
                    {
                        // remote requested information
                        case 4:
                            // handle the request and send the reply
                            resultMsg = handleInformationRequest();
                            // The reply body comes from the subclass's handleInformationRequest.
                            m_stream.sendReply(resultMsg);
                            break;
                        // remote set channel information
                        case 6:
                            // The reply is sent only after handleInfoSetRequest returns, so an
                            // exception from it means no reply goes out.
                            handleInfoSetRequest(msg);
                            m_stream.sendReply(
                                ChannelAdmin.buildSetInformationReply());
                            break;
                        // remote closed the channel
                        case 9:
                            // Remote close and remote cancel both end up closing the stream with
                            // false, per handleClose and handleCancel below.
                            handleClose();
                            break;
                        // remote cancelled the channel
                        case 10:
                            handleCancel();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        catch (JMSException e)
        {
            // report the error to the expert channel control
            m_expertCC.handleError(e, false);
        }
    }

    public String getChannelID()
    {
        return m_stream.getChannelID();
    }

    public void setChannelID(String channelID)
    {
        m_stream.setChannelID(channelID);
    }

    public void setTimeout(long milliseconds) throws JMSException
    {
        m_stream.setTimeout(milliseconds);
    }

    public long getTimeout() throws JMSException
    {
        return m_stream.getTimeout();
    }

    public void setRetryInterval(long milliseconds) throws JMSException
    {
        m_stream.setRetryInterval(milliseconds);
    }

    public long getRetryInterval() throws JMSException
    {
        return m_stream.getRetryInterval();
    }

    public void setWindowSize(int size) throws JMSException
    {
        m_stream.setWindowSize(size);
    }

    void setWindowSizeInternal(int size)
        throws JMSException
    {
        m_stream.setWindowSizeInternal(size);
    }

    public int getWindowSize() throws JMSException
    {
        return m_stream.getWindowSize();
    }

    public void setFragmentSize(int size) throws JMSException
    {
        m_stream.setFragmentSize(size);
    }

    void setFragmentSizeInternal(int size)
        throws JMSException
    {
        m_stream.setFragmentSizeInternal(size);
    }

    public int getFragmentSize() throws JMSException
    {
        return m_stream.getFragmentSize();
    }

    public void setRetryCount(int count) throws JMSException
    {
        m_stream.setRetryCount(count);
    }

    public int getRetryCount() throws JMSException
    {
        return m_stream.getRetryCount();
    }

    public void cancel() throws JMSException
    {
        m_stream.cancel();
    }
    
    public void close() throws JMSException
    {
        m_stream.close();
    }
    
    public void continueTransfer() throws JMSException
    {
        m_stream.continueTransfer();
    }

    // the current state decides how the UUID is applied
    public void setUUID(String uuid, int timeToLive) throws JMSException
    {
        // The stream's UUID is not set here; the state object decides, and setUUIDinternal is the
        // direct path to the stream.
        m_state.setUUID(uuid, timeToLive);
    }

    void setUUIDinternal(String uuid, int timeToLive) throws JMSException
    {
        m_stream.setUUID(uuid, timeToLive);
    }

    public String getUUID()
    {
        return m_stream.getUUID();
    }

    public int getUUIDttl()
    {
        return m_stream.getUUIDttl();
    }

    // nothing to do by default once recovery is done; subclasses may
    // override
    public void completeTransfer() throws JMSException
    {
    }

    public void internalCompleteConnection() 
        throws JMSException, IOException
    {
        m_stream.internalCompleteConnection();
    }
    
    /**
     * The state moves to receiver without the transition lock and without telling the stream,
     * unlike setState. On any JMSException the state is reverted and the saved channel ID deleted,
     * then the original exception is rethrown.
     */
    public void completeConnect() throws JMSException
    {
        // switch to the receiver state before completing the connection
        m_state = m_state.setNextState(1);

        try
        {
            m_stream.completeConnect();
            
            try
            {
                internalCompleteConnection();
            } 
            catch (IOException ex)
            {
                // IOException is converted so that the outer catch sees a JMSException and
                // performs the same cleanup; "-3007" is passed through as the error code.
                throw JMSExceptionUtil.createJMSException(ex.getMessage(),
                                                          "-3007",
                                                          ex);
            }
        }
        catch (JMSException e)
        {
            try
            {            
                try
                {
                    // Errors from reverting are swallowed so the original failure is what reaches
                    // the caller.
                    revertAfterCompleteConnectFailed();
                }
                catch (JMSException je)
                {
                }
                // the connection failed, so forget the saved channel ID
                ChannelInformation chanInfo = 
                    ChannelAdmin.getChannelInfo(getChannelID());
                // Looks up the channel information by the current channel ID; an IOException here
                // is also ignored so the original exception is still thrown.
                chanInfo.deleteSaveChannelID();
            }
            catch (IOException ex)
            {
            }
            
            throw e;
        }
    }
    
    // subclasses may do something more complicated if desired, but the
    // general case is the same...
    protected void revertAfterContinueTransferFailed() throws JMSException
    {
        m_stream.revertAfterContinueTransferFailed();
    }

    protected void revertAfterCompleteConnectFailed() throws JMSException
    {
        // Moves only the recoverable state to disconnected (3); the stream's state is left as it
        // is.
        m_state = m_state.setNextState(3);
    }

    public void setWorkingDirectory( String workingDirectory )
    {
        m_stream.setWorkingDirectory( workingDirectory );
    }

    public String getWorkingDirectory()
    {
        return m_stream.getWorkingDirectory();
    }

    public void preSend()
        throws JMSException
    {
        // assume the next state is a sender state
        setState(0);
        m_stream.preSend();
    }

    public void preReceive()
        throws JMSException
    {
        // assume the next state is a receiver state
        setState(1);
        m_stream.preReceive();
    }

    public void connectionError()
        throws JMSException
    {
        // The stream handles the error before both states are moved to disconnected through
        // setState(3).
        m_stream.connectionError();
        setState(3);
    }

    // no recovery work by default
    public void recover(RFCChannelRecoverer v)
        throws JMSException, IOException
    {
    }

    public boolean isActive()
    {
        return m_stream.isActive();
    }

    // there are some things we'd like to be able to do without accessing
    // members

    void connectionEstablished()
    {
        m_stream.connectionEstablished();
    }

    public void setReceiver(ChannelReceiver cr)
    {
        // Registering this as the stream's control listener lets the stream call back into this
        // object's handleMessage and onAck.
        m_stream.setReceiver(cr);
        m_stream.setControlListener(this);
        // Each call builds a new controller from the subclass, so a sender and a receiver set on
        // the same channel get separate controllers.
        cr.setChannelController(createChannelControl());
    }

    public void setSender(ChannelSender cs)
    {
        m_stream.setSender(cs);
        m_stream.setControlListener(this);
        cs.setChannelController(createChannelControl());
    }

    protected abstract ChannelController createChannelControl();

    protected void handleClose() throws JMSException
    {
        // Passes false to the stream's close, unlike the public close, which calls the no-argument
        // form.
        m_stream.close(false);
    }

    protected void handleCancel() throws JMSException
    {
        m_stream.close(false);
    }

    /**
     * Called under the transition lock from handleMessage; the returned message is sent as the
     * reply to a type 4 request.
     */
    protected abstract StreamMessage handleInformationRequest()
        throws JMSException;

    /**
     * Default ignores the settings; a reply is still sent by handleMessage.
     */
    protected void handleInfoSetRequest(StreamMessage msg)
        throws JMSException
    {
    }

    void sendReply(StreamMessage msg)
        throws JMSException
    {
        m_stream.sendReply(msg);
    }

    void sendControlMessage(StreamMessage msg) throws JMSException
    {
        m_stream.sendControlMessage(msg);
    }

    void sendErrorMessage(StreamMessage msg) throws JMSException
    {
        m_stream.sendErrorMessage(msg);
    }

    ExpertChannelControl getExpertCC()
    {
        return m_expertCC;
    }

    void traverse(ChannelVisitor v) throws JMSException
    {
        // This channel is visited before the wrapped stream and whatever the stream visits.
        v.onChannel(this);
        m_stream.traverse(v);
    }
}
