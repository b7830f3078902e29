/*
 * Records in the log that a client acknowledged a message, keyed by client id and message tracking
 * number, with flags for proxy messages, deletes and an optional subject tracking number. The body
 * is two longs, a flag byte and, when subject tracking is present, a short. writeBodyToLog and
 * writeBodyToStream share writeBody, while readBodyFromStream decodes according to the log version
 * held in m_eventType. On flush, onFlush sends an ack-ack for a guaranteed non-transactional ack
 * and, if setNotifyDelete was called with true, reports the delete to the client.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;

/**
 * Logged when a client acknowledges the receipt of a message.
 * 
 */
public final class ClientAckEvt extends LogEvent {
    // compat fields
	private short m_eventType = 117;
    private long m_id;
    private long m_msgTracking;
    private IMgram m_ack;
    private boolean m_isProxy;
    /**
     * The value -1 marks that there is no subject tracking; hasSubjectTracking and the flag bit
     * both depend on it.
     */
    private short m_subjectTracking = -1;
    private boolean m_hasDelete;
    private boolean notifyDelete;
    
    /**
     * These are bits 0, 1 and 2 of the flag byte written by writeBody; each flag sets its own bit,
     * so all three can combine in one byte.
     */
    private final static byte IS_PROXY_MASK = 1;
    private final static byte HAS_DELETE_MASK = 1 << 1;
    private final static byte HAS_SUBJECT_TRACKING_MASK = 1 << 2;
    
    /**
     * Create an ack event.
     * @param clientId client Id (as in ClientContext.getId())
     * @param msgTracking (as in IMgram.getTraking())
     * @param ack IMgram ack, or null to indicate no acknowledgments per user request.
     * @param isProxy true if the ack is for a proxy message.
     * @param hasDelete true if the ack includes a message delete.
     */
    public ClientAckEvt(long clientId, 
	    			long msgTracking, IMgram ack, 
	    			boolean isProxy,
	    			boolean hasDelete) 
    {
        this.m_id = clientId;
        this.m_msgTracking = msgTracking;
        this.m_ack = ack;
        this.m_isProxy = isProxy;
        this.m_hasDelete = hasDelete;
        // Subject tracking is taken only from a non-null ack whose handle is a subject ack;
        // otherwise the -1 default stays.
        if (ack != null && ack.getAckHandle().isSubjectAck())
            this.m_subjectTracking = ack.getAckHandle().getSubjectTracking();
    }
    
    public ClientAckEvt(long clientId, long msgTracking, IMgram ack, boolean hasDelete) {
    	this(clientId, msgTracking, ack, false, hasDelete);
    }
    
    /**
     * Constructor for reading an event written with the given log version.
     * @param version
     */
    public ClientAckEvt(short version) {
        // Only the read path uses this version, to choose which fields readBodyFromStream expects.
        this.m_eventType = version;
    }
    
    ClientAckEvt() {}

    public void setNotifyDelete(boolean b){
    	this.notifyDelete = b;
    }
    
    public boolean isProxy() {
    	return this.m_isProxy;
    }
    
    public long getClientId() {
    	return this.m_id;
    }
    
    public long getTracking() {
		return m_msgTracking;
	}
    
    public short getSubjectTracking() {
        return m_subjectTracking;
    }

    final public boolean hasSubjectTracking() { 
        return m_subjectTracking != -1;
    }

    public boolean hasDelete() {
        return m_hasDelete;
    }
    
    @Override
    protected void onFlush() {
        // The ack-ack goes to the original sender, found by the ack's sender id; if that client is
        // no longer registered, nothing is sent and the flush carries on.
        if (m_ack != null 
		    && m_ack.isGuarenteed()
            && !m_ack.hasTxn())
        {
            try
            {
                AgentRegistrar.getAgentRegistrar().getClient(
                    m_ack.getBrokerHandle().getSenderID()).sendAckAck(m_ack);
            }
            catch (EClientNotRegistered e) {}
        }

        // the client is told of the delete only once the event has been flushed
        if (notifyDelete) {
            try {
                AgentRegistrar.getAgentRegistrar().getClient(m_id).msgDeleteDone(m_msgTracking);
            }
            catch (EClientNotRegistered e) {}
        }
    }

	/* (non-Javadoc)
	 * @see progress.message.broker.LogEvent#type()
	 */
	public short type() {
		return 117;
	}

    protected int memSizeBody() { 
    	return 29;
    }

    public int serializedSizeBody() {
    	return streamSizeBody();
    }
    public int streamSizeBody() {
        // Two 8-byte longs plus one flag byte give 17; for example, an event with subject tracking
        // serializes to 19 bytes.
        return 17 + 
            (hasSubjectTracking() ? 2 : 0);
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
	throws IOException, ELogEventTooLong
    {
	// The whole body must fit within maxbytes, since it is written in one piece.
	if (maxbytes < serializedSizeBody()) {
	    throw new ELogEventTooLong(this);
	}

	writeBody(out);
    }

    private void writeBody(OutputStream os) throws IOException {
	StreamUtil.writeLong(m_id, os);
	StreamUtil.writeLong(m_msgTracking, os);
        byte flags = 0; 
        if(m_isProxy)
        {
            flags |= IS_PROXY_MASK; 
        }
        if(m_hasDelete)
        {
            flags |= HAS_DELETE_MASK; 
        }
        if (hasSubjectTracking())
        {
            flags |= HAS_SUBJECT_TRACKING_MASK; 
        }

        StreamUtil.writeByte(flags, os);

        if (hasSubjectTracking()) {
            StreamUtil.writeShort(m_subjectTracking, os);
        }
    }
    
    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
    	writeBody(os);
    }
    
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException {
	m_id = StreamUtil.readLong(in);
	m_msgTracking = StreamUtil.readLong(in);
        // From version 117 on, the flags are packed into one byte; older logs stored separate
        // booleans.
        if(m_eventType >= 117) {
            byte flags = StreamUtil.readByte(in);
            if((flags & IS_PROXY_MASK) > 0)
            {
                m_isProxy = true;
            }
            if((flags & HAS_DELETE_MASK) > 0)
            {
                m_hasDelete = true;
            }
            if ((flags & HAS_SUBJECT_TRACKING_MASK) > 0)
            {
                m_subjectTracking = StreamUtil.readShort(in);
            }
        } else {
            // Below version 68 neither boolean exists, and below 105 only the proxy flag was
            // written, so absent fields keep their false defaults.
            if(m_eventType >= 68) {
                m_isProxy = StreamUtil.readBoolean(in);
            }
            if(m_eventType >= 105) {
                m_hasDelete = StreamUtil.readBoolean(in);
            }
        }
    }

    public void redo(RecoveryMgr rm) {
	rm.redoClientAck(this);
    }

    public String toString() {
	// The ack-ack note appears only for a guaranteed ack, the same test onFlush starts with.
	return super.toString() + "Client " + m_id +
	    " acknowledge of message " + m_msgTracking +
	    ((m_ack != null && m_ack.isGuarenteed()) ? 
	     "(ack ack required)" :
	     "");
    }
}
