package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

/**
 * Stream side of a channel. Public calls are delegated to the current SCState, and the state
 * object decides what each call means, so behaviour depends on whether the channel is
 * disconnected, sending or receiving.
 */
public class StreamChannel 
extends ChannelImpl
implements ChannelStateKeeper {

    
    private SCState m_state = null;
    private ChannelSender m_sender;
    private ChannelReceiver m_receiver;
    private Vector<InternalChannelListener> m_controlListeners = new Vector<InternalChannelListener>();
    private boolean m_isConnected = false;

    public StreamChannel() 
    throws JMSException {
        // The channel starts disconnected, so m_state is never null after construction and every
        // delegating method can use it without a check.
        setState(3);
    }
    
    public void setFragmentSize(int size) 
    throws JMSException {
        // The size is checked here, before the state sees it. A zero or negative fragment size
        // would break the division in setSNFromBP.
        if (size < 1) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_FRAGMENT_SIZE"),
                    null);
        }
        
        // The value goes to the state rather than straight to the superclass, and the state may
        // call setFragmentSizeInternal back.
        m_state.setFragmentSize(size);
    }
    
    void setFragmentSizeInternal(int size)
    throws JMSException {
        super.setFragmentSize(size);
    }
    
    public void setWindowSize(int size)
    throws JMSException {
        // Window sizes below three are rejected before the current state is consulted.
        if (size < 3) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("WINDOW_SIZE_TOO_SMALL"),
                    null);
        }
        
        m_state.setWindowSize(size);
    }

    void setWindowSizeInternal(int size)
    throws JMSException {
        super.setWindowSize(size);
    }
    
    public void setState(int state) {
        // A state object is built only on the very first call, which is the constructor's state 3.
        // After that, every change goes through setNextState, so the current state decides the
        // transition. Codes other than 0, 1 and 3 fail only on that first call.
        if (m_state == null) {
            switch(state) {
            case 0:
                m_state = new SCSenderState(m_sender, this);
                break;
            case 1:
                m_state = new SCReceiverState(m_receiver, this);
                break;
            case 3:
                m_state = new SCDisconnectState(this, false);
                break;
            default:
                throw new EAssertFailure("Invalid state transition");
            }
        }
        // This runs even right after the first state is created, so the new state still takes part
        // in the transition it was built for.
        m_state = m_state.setNextState(state);
    }
    
    public boolean isActive() {
        return m_sender != null || m_receiver != null;
    }
    

    /**
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#internalCompleteConnection()
     */
    public void internalCompleteConnection() 
    throws JMSException {
        m_state.internalCompleteConnection();
        // The flag is set only if the state's completion call returns without throwing.
        m_isConnected = true;
    }
    
    public void connectionEstablished() {
        m_state.connectionEstablished();
    }

    public void preSend() {
        m_state.preSend();
    }
    
    public void preReceive() {
        m_state.preReceive();
    }

    public void connectionError() {
        // Only the sender is dropped, so isActive stays true while a receiver is attached.
        m_sender = null;
    }
    
    public void setReceiver(ChannelReceiver cr) {
        // The field is assigned before the state change, so a state built here by setState(1) is
        // created with the new receiver.
        m_receiver = cr;
        setState(1);
        m_state.setReceiver(cr);            
    }

    public void setSender(ChannelSender cs) {
        // Same order as setReceiver: the field first, then the state change, then the hand-off to
        // the state that results.
        m_sender = cs;
        setState(0);
        m_state.setSender(cs);
    }
    
    public void sendControlMessage(Message msg)
    throws JMSException {
        m_state.sendControlMessage(msg);
    }
    
    public void sendErrorMessage(Message msg) 
    throws JMSException {
        m_state.sendErrorMessage(msg);
    }
    
    public OutputStream getChannelOutputStream() throws JMSException {
        // The output stream is sized by the fragment size currently held in the superclass.
        return m_state.getChannelOutputStream(getFragmentSize());
    }
    
    public InputStream getChannelInputStream() throws JMSException {
        return m_state.getChannelInputStream();
    }
    
    public void close()
    throws JMSException {
        close(true);
    }
    
    public void close(boolean informRemote)
    throws JMSException {
        m_state.close(informRemote);
    }
    
    public void cancel()
    throws JMSException {
        cancel(true);
    }
    
    public void cancel(boolean informRemote)
    throws JMSException {
        m_state.cancel(informRemote);
    }
    
    public void setRetryInterval(long milliseconds) 
    throws JMSException {
        if (milliseconds < 1) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_RETRY_INTERVAL"),
                    null);
        }
        
        // The superclass keeps the value, so later reads agree with what the state was told. Zero
        // and negative intervals are rejected above.
        super.setRetryInterval(milliseconds);
        m_state.setRetryInterval(milliseconds);
    }

    public void setRetryCount(int count) 
    throws JMSException {
        // Zero is allowed and means no retries. Only negative counts are rejected.
        if (count < 0) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("INVALID_RETRY_COUNT"),
                    null);
        }
        super.setRetryCount(count);
        m_state.setRetryCount(count);
    }
   
    void setControlListener(InternalChannelListener listener) {
        // The listener is registered with the current state and also kept here, so handleMessage
        // can reach it whatever the state is.
        m_state.setListener(listener);
        m_controlListeners.addElement(listener);
    }
    
    public void setChannelListener(ChannelListener listener) {
        
    }
    
    /**
     * This is the control listener method.
     */
    public void handleMessage(StreamMessage msg) {
        Message clonedMsg;
        InternalChannelListener listener;
        Enumeration<InternalChannelListener> entries = m_controlListeners.elements();
        while (entries.hasMoreElements()) {
            // Each listener gets its own clone, so one listener reading or changing the message
            // body cannot affect what the next listener sees. The cast assumes the message is this
            // provider's StreamMessage implementation.
            clonedMsg = (StreamMessage) ((progress.message.jimpl.StreamMessage) msg).clone();
            listener = entries.nextElement();
            listener.handleMessage((StreamMessage) clonedMsg);
        }
    }


    /**
     * @param v 
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#traverse(progress.message.jimpl.channel.ChannelVisitor)
     */
    public void traverse(ChannelVisitor v) 
    throws JMSException {
        m_state.traverse(v);
    }

    /**
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#continueTransfer()
     */
    public void continueTransfer() throws JMSException {
        m_state.continueTransfer();
    }
    
    /**
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#revertAfterContinueTransferFailed()
     */
    void revertAfterContinueTransferFailed() throws JMSException {
        m_state.revertAfterContinueTransferFailed();
    }

    /**
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#completeConnect()
     */
    public void completeConnect() throws JMSException {
        m_state.completeConnect();
    }

    public void recover(RFCChannelRecoverer rv) 
    throws JMSException {
        // this is a no-op here        
    }

    /**
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#getRemoteInformation()
     */
    public StreamMessage getRemoteInformation() throws JMSException {
        return m_state.getRemoteInformation();
    }

    /**
     * @param information
     * @param isDupDetect
     * @throws JMSException
     * @see progress.message.jimpl.channel.SCState#setRemoteInformation(progress.message.jimpl.StreamMessage, boolean)
     */
    public void setRemoteInformation(progress.message.jimpl.StreamMessage information,
            boolean isDupDetect) throws JMSException {
        m_state.setRemoteInformation(information, isDupDetect);
    }
    
    public void remoteInformationSet(StreamMessage msg) {
        m_state.remoteInformationSet(msg);
    }
    
    public void sendReply(StreamMessage msg)
    throws JMSException {
        m_state.sendReply(msg);
    }

    public ExpertChannelControl getExpertChannelControl() {
        // A new control object is returned on every call. It works directly on this channel's
        // fields.
        return new ExpertChannelControlImpl();
    }
    
    public ChannelStatus getChannelStatus() {
        return null;
    }
    
    public class ExpertChannelControlImpl implements ExpertChannelControl {
        
        public ExpertChannelControlImpl() {
            
        }
        
        /**
         * Clears the sender, if there is one.
         */
        public void clear() {
            if (m_sender != null) {
                m_sender.clear();
            }
        }
        
        /**
         * Stops the current channel state.
         */
        public void stop() {
            // Goes to whichever state is current when the call is made, not when the control
            // object was created.
            m_state.stop();
        }
        
        /**
         * Starts the current channel state.
         */
        public void start() {
            m_state.start();
        }
            
         /**
         * Sets the sequence number of the current state
         * based on the given byte position.
         *
         * @param bytePos the byte position
         */
        public void setSNFromBP(long bytePos) {
            try {
                // Integer division gives the index of the fragment that holds the byte. With a
                // fragment size of 1000, byte 2500 maps to sequence number 2. A result beyond the
                // int range is truncated by the cast.
                int sequenceNumber = (int) (bytePos / getFragmentSize());
                m_state.setSequenceNumber(sequenceNumber);
            } catch (JMSException je) {
                // the sequence number is left unchanged
            }
        }
        
        /**
         * Sends a SYNACK through the current state.
         * 
         * @exception JMSException if the control message cannot be sent
         */
        public void sendSynAck() throws JMSException {
            m_state.sendSynAck();
        }
        
        /**
         * Sends a SYNACK through the current state.
         * 
         * @param isDupDetect true if dup detect is in use, false otherwise.
         * @exception JMSException if the control message cannot be sent
         */
        public void sendSynAck(boolean isDupDetect) throws JMSException {
            m_state.sendSynAck(isDupDetect);
        }
        
        /**
         * Sends an ACKSYNACK through the current state.
         * 
         * @exception JMSException if the control message cannot be sent
         */
        public void sendAckSynAck() throws JMSException {
            m_state.sendAckSynAck();
        }
        
        /**
         * Sends a complete message through the current state.
         * @param isDupDetect true if dup detect is in use, false otherwise.
         */                                                                
        public void sendComplete(boolean isDupDetect) throws JMSException {
            m_state.sendComplete(isDupDetect);
        }
        
        /**
         * Completes the UUID on the receiver, if there is one.
         * 
         * @throws IOException if the receiver fails to complete it
         */
        public void completeUUID() throws IOException {
            if (m_receiver != null) {
                m_receiver.completeUUID();
            }
        }
        
        /**
         * Handles a JMSException encountered either locally or
         * remotely.
         * @param jmse the exception to be handled
         * @param remote true if this exception was thrown by an error
         * at the remote side
         */
        public void handleError(JMSException jmse, boolean remote) {
            // The receiver takes precedence. The sender is used only when no receiver is attached.
            if (m_receiver != null) {
                m_receiver.handleError(jmse, remote);
            } else if (m_sender != null) {
                m_sender.handleError(jmse, remote);
            }
        }
    }


}
