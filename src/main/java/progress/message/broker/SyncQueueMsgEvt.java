/*
 * Records one queued message as a log event that is used both for recovery and for replication,
 * built from an AgentQueueMsgTracker or rebuilt from a log or stream. Every body is written in the
 * same order: the pre-mgram fields, a flag followed by the message when one is carried, and then
 * the post-mgram fields. The read methods must consume the bytes in exactly that order.
 * m_eventType selects which post-mgram fields the data contains, so that bodies from older formats
 * can still be read. After a message is read, it and any batch members are stamped with the local
 * queue name.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Iterator;

import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

/**I am a log event layered on top of an Msg.
 *This class is stored in the transaction log and used for both recovery and
 *replication. 
 */
public class SyncQueueMsgEvt extends LogEvent
{	
    /**
     * Tracking number of the queued message; it is written first in every body and is the number
     * shown by toString.
     */
    long m_tracking;
    IMgram m_msg;
    
    /**
     * Original sender and tracking are filled and persisted only when m_needGuarAck is true;
     * otherwise they stay 0.
     */
    long m_origSender;
    long m_origTracking;
    
    boolean m_needGuarAck;
    
    // True if this has already been delivered to the receiver in question.
    long m_receiverId;
    boolean m_delivered;
    
    //msg qname at start of queueing (never null)
    String m_queueName;
    
    // tracking of the message this event replaces, 0 if none
    long m_oldTracking;
    
    //true if the tracker of this event has a parent tracker
    boolean m_parentExists = false;
    /**
     * Transaction id, where 0 means none: the writer emits a false flag instead of the int, and
     * toString shows it only when it is positive.
     */
    int m_tid;
	private boolean m_splitBatch = false;
    
    boolean m_isTemp;// Can't tell from mgram for temp with no subscribers
    byte m_priority;// Can't tell from mgram for a batch mgram
    long m_expiration;// Can't tell from mgram for either a temp or a batch mgram
    long m_enqueuedSize;// Can't tell from mgram for ttl mgram

    /**
     * Format code of the body being read; it defaults to 77, the fullest layout, and is changed
     * only by the type constructor so that readPostMgram knows which trailing fields are present.
     */
    short m_eventType = 77;
    /**
     * Constructor.
     *@param tracker object containing all pertinent info
     */
    SyncQueueMsgEvt(AgentQueueMsgTracker tracker)
    {
        // When there is a message, the replicate-only setting comes from the message; without one
        // it falls back to the tracker.
        m_tracking = tracker.getTracking();
        m_msg = tracker.getMessage();
        if (m_msg != null) {
            setReplicateOnly(m_msg.isNonPersistentReplicated());
        }
        else {
            setReplicateOnly(tracker.isReplicateOnly());
        }

        m_needGuarAck = tracker.needGuarAck();
        // The original sender and tracking are copied only when a guaranteed ack is needed,
        // matching the writer, which emits them only in that case.
        if(m_needGuarAck)
        {
        	m_origSender = tracker.getOrigSender();
        	m_origTracking = tracker.getOrigTracking();
        }
        m_delivered = tracker.isDelivered();
        m_receiverId = tracker.getReceiverId();
        m_oldTracking = tracker.getOldTracking();
        m_queueName = tracker.getLocalQueueName();
        if(m_queueName ==null)
        	throw new EAssertFailure("null queue name");
        
        // A parent tracker only sets a flag; while it is set the message body is left out of every
        // write and size calculation.
        if ((tracker.getParentTracker()) != null)
        {
            //remember that we have a parent
            m_parentExists = true;
        }
        m_tid = tracker.getTransactionId();
        m_isTemp = tracker.isTemporary();
        m_expiration = tracker.getExpiration();
        m_priority = tracker.getPriority();
        m_enqueuedSize = tracker.getEnqueuedSize();
		m_splitBatch = tracker.splitBatch();

        if(DEBUG)
        	debug("Created; queueName = "+m_queueName);
    }
    
    /**
     * Creates an empty event of the given format code; all other fields keep their defaults until
     * a readBody method fills them.
     */
    SyncQueueMsgEvt(short type)
    {
        m_eventType = type;
    }

    /**
     * Get LogEvent type code.
     * @return the type code of this event
     */
    public short type()
    {
        // Always reports 77, even when m_eventType was set to an older code for reading.
        return 77;
    }
    
    protected int memSizeBody()
    {
        // An estimate of the in-memory footprint: 48 bytes of object overhead, the message's
        // serialized length, 4 bytes plus 2 bytes per queue-name character, and the fixed
        // primitive fields. For a three-character name and no message, this gives 48+4+6+8+1+1+16
        // = 84.
        return 48 + (m_msg != null ? m_msg.serializedLength() : 0)
                + 4+ (m_queueName != null ? (m_queueName.length() << 1) : 0) // string pool
                + 8
                + 1 // boolean m_needGuarAck
				+ 1 // boolean m_splitBatch
                + 8 + 8;
    }
    
    // so external manager can reduce impact of this event
    public void saveMemory()
    {
        if(m_msg != null)
            m_msg.saveMemory();

    }
    
	public boolean splitBatch()
	{
		return m_splitBatch;
	}
	public void setSplitBatch(boolean splitBatch)
	{
		m_splitBatch = splitBatch;
	}

    protected int streamSizeBody()
    {
    	// The message is counted only when it will actually be written, which requires a message
    	// with no parent. It is counted with its network length here and its serialized length
    	// below.
    	return baseSize() + (m_msg != null && !m_parentExists ? m_msg.networkLength() : 0);
    }
    
    protected int serializedSizeBody()
    {
    	return baseSize() + (m_msg != null && !m_parentExists ? m_msg.serializedLength() : 0);
    }
    
    private int baseSize()
    {
    	// size of the fixed fields plus the encoded queue name
        int result = 0;
        int namelen = 0;
        byte[] utfqname = null;
        if (m_queueName != null)
        {
            try
            {
                utfqname = StringUtil.stringToUTF(m_queueName);
            } catch (UTFDataFormatException e)
            {
                if (DEBUG)
                	BrokerComponent.getComponentContext().logMessage(e, 2);
            }
            namelen = utfqname.length;
        }
        // The sum is 70 bytes plus the encoded name. That is the longest fixed layout, with every
        // optional long and int present plus the message-present flag, so the result is an upper
        // bound when optional fields are skipped.
        result += 16;
        result += 32 + namelen;
        result += 4;
        result++;
        result += 8;
        result++;
        result += 8;
        
        return result;
        
    }
    
    /**
     * Starts true so that the log limiter release is delayed; prepareToFire releases it
     * immediately and clears this flag so that later queries report no pending delay.
     */
    private boolean m_delayLogLimiterRelease = true;
    @Override
    public boolean delayLogLimiterRelease()
    {
    	return m_delayLogLimiterRelease ;
    }
    @Override
    public void prepareToFire()
    {
    	// Release the log limiter now instead of delaying it.
    	AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);
    	m_delayLogLimiterRelease = false;
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
            throws IOException, ELogEventTooLong
    {
        // The whole body must fit; on failure nothing is written and ELogEventTooLong carries this
        // event.
        if (maxbytes < serializedSizeBody())
        {
            throw new ELogEventTooLong(this);
        }

        writePreMgramToStream(out);
        
        // The boolean written before the message tells readers whether to unserialize one. Without
        // it, a parent-owned or absent message could not be distinguished from the following
        // fields.
        if (m_msg != null && !m_parentExists) {
            StreamUtil.writeBoolean(true, out);
            MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);
        }
        else {
            StreamUtil.writeBoolean(false, out);
        }
        
        writePostMgramToStream(out);
    }

    /**
	 * @param os
	 * @throws IOException
	 */
	private void writePreMgramToStream(OutputStream os) throws IOException
	{
		StreamUtil.writeLong(m_tracking, os);//8
        StreamUtil.writeBoolean(m_needGuarAck, os);//1
        // Each optional value is guarded by a flag that the reader checks in the same order;
        // changing any order here breaks readPreMgram.
        if(m_needGuarAck)
        {
        	StreamUtil.writeLong(m_origSender, os);//8
        	StreamUtil.writeLong(m_origTracking, os);//8
        }
        StreamUtil.writeBoolean(m_delivered, os);
        if (!m_delivered){
        	StreamUtil.writeLong(m_receiverId, os);//8
        }
        if (m_queueName != null)
        {
            byte[] utfqname = StringUtil.stringToUTF(m_queueName);
            StreamUtil.writeBoolean(true, os);//1
            os.write(utfqname, 0, utfqname.length);
        } else {
        	StreamUtil.writeBoolean(false, os);//1
        }
	}
    
    /**
	 * @param os
	 * @throws IOException
	 */
	private void writePostMgramToStream(OutputStream os) throws IOException
	{
		// An old tracking of 0 is written as just a false flag, so it reads back as 0.
		if(m_oldTracking != 0)
		{
			StreamUtil.writeBoolean(true, os);
			StreamUtil.writeLong(m_oldTracking, os);
		}else
		{
			StreamUtil.writeBoolean(false, os);
		}
        // The post-mgram fields are always written in full, as readPostMgram expects for format
        // 77.
        StreamUtil.writeBoolean(m_parentExists, os);
        if (m_tid != 0)
        {
            StreamUtil.writeBoolean(true, os);
            StreamUtil.writeInt(m_tid, os);
        }else
        {
        	StreamUtil.writeBoolean(false, os);
        }
		StreamUtil.writeBoolean(m_splitBatch, os);
        StreamUtil.writeBoolean(m_isTemp, os);
        StreamUtil.writeByte(m_priority, os);
        StreamUtil.writeLong(m_expiration, os);
        StreamUtil.writeLong(m_enqueuedSize, os);
	}

	/**
	 * Same layout as the log body, but without a size check and with the TTE/TTL conversion option
	 * passed on to the message serializer.
	 */
	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
            throws IOException
    {
        writePreMgramToStream(os);
        if (m_msg != null && !m_parentExists) {
            StreamUtil.writeBoolean(true, os);
            MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);
        }
        else {
            StreamUtil.writeBoolean(false, os);
        }
        writePostMgramToStream(os);
        return;
    }
    
    /**
	 * @param in
	 * @throws IOException
	 */
	protected void readBodyFromLog(InputStream in) throws IOException,
			EInvalidLogEvent, EMgramFormatError
	{
		
        readPreMgram(in);
        
        boolean hasMsg = StreamUtil.readBoolean(in);
        if (hasMsg) {
            
            // m_queueName was already read by readPreMgram, which throws if it is null, so the
            // intern below cannot fail. Interning lets every message in the same queue share one
            // name instance.
            m_msg = MgramSerializer.getMgramSerializer().unserialize(in);
            
        	String queueName = m_queueName.intern();
            m_msg.getBrokerHandle().setLocalQueueName(queueName);
            
            // batch mgram: stamp every contained mgram as well
            if(m_msg.getType() == 27)
            {
            	IBatchHandle batchHandle = m_msg.getBatchHandle();
            	Iterator itr = batchHandle.getBatchIterator();
            	while(itr.hasNext())
            	{
            		IMgram subMgram = (IMgram)itr.next();
            		subMgram.getBrokerHandle().setLocalQueueName(queueName);
            	}
            }
            
        }

        // Post MGram
        readPostMgram(in);
		
	}

	/**
	 * @param in
	 * @throws IOException
	 */
	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException,
			EMgramFormatError
	{
        // Mirrors readBodyFromLog, except that the message is unserialized with the TTE/TTL
        // conversion flag.
        readPreMgram(in);
        
        boolean hasMsg = StreamUtil.readBoolean(in);
        if (hasMsg) {
            
            m_msg = MgramSerializer.getMgramSerializer().unserialize(in, tteTTLConvert);
            
            String queueName = m_queueName.intern();
            m_msg.getBrokerHandle().setLocalQueueName(queueName);
            if(m_msg.getType() == 27)
            {
            	IBatchHandle batchHandle = m_msg.getBatchHandle();
            	Iterator itr = batchHandle.getBatchIterator();
            	while(itr.hasNext())
            	{
            		IMgram subMgram = (IMgram)itr.next();
            		subMgram.getBrokerHandle().setLocalQueueName(queueName);
            	}
            }
            
        }

        // Post MGram
        readPostMgram(in);
		
	}

	/**
	 * @param in
	 * @throws IOException
	 */
	private void readPostMgram(InputStream in) throws IOException
	{
		boolean hasOldTracking = StreamUtil.readBoolean(in);
		if(hasOldTracking)
			m_oldTracking = StreamUtil.readLong(in);

        // older event types carry fewer fields
        if(m_eventType == 49 || m_eventType == 71 || m_eventType == 77)
        {    
            m_parentExists = StreamUtil.readBoolean(in);
            boolean hasTid = StreamUtil.readBoolean(in);
            
            if (hasTid)
            	m_tid = StreamUtil.readInt(in);
            
        }
        if(m_eventType == 71 || m_eventType == 77)
        {    
        	// Format 71 adds splitBatch. When it is true, the message cannot supply the later
        	// values, so they stay at their defaults.
        	m_splitBatch = StreamUtil.readBoolean(in);
        
        }

        if(m_eventType == 77)
        {
        	m_isTemp = StreamUtil.readBoolean(in);
        	m_priority = StreamUtil.readByte(in);
            m_expiration = StreamUtil.readLong(in);
            m_enqueuedSize = StreamUtil.readLong(in);
        }
        else
        {
        	// Older formats had no temporary flag, so it is forced to false.
        	m_isTemp = false;
        	
        	// derive the values from the message when it is not a split batch
    		if(!m_splitBatch && m_msg != null)
    		{
    			m_priority = m_msg.getPriority();
    			if(m_msg.isTTE())
    				m_expiration = m_msg.getTTE();
    			m_enqueuedSize = m_msg.getEnqueuedSize();
    		} 
        }
		
	}

	/**
	 * @param in
	 * @throws IOException
	 */
	private void readPreMgram(InputStream in) throws IOException
	{
		m_tracking = StreamUtil.readLong(in);//8
        
        m_needGuarAck = StreamUtil.readBoolean(in);//1
        if(m_needGuarAck)
        {
        	m_origSender = StreamUtil.readLong(in);//8
        	m_origTracking = StreamUtil.readLong(in);//8
        }
        m_delivered = StreamUtil.readBoolean(in);//1
        if (!m_delivered)
        {
            m_receiverId = StreamUtil.readLong(in);//8
        }
        
        boolean hasName = StreamUtil.readBoolean(in);//1
        if(hasName)
        	m_queueName = StreamUtil.readUTF(in);
        
        // A missing name flag leaves the name null, and that is rejected, just as in the tracker
        // constructor.
        if(m_queueName ==null)
        	throw new EAssertFailure("null queue name");
	}
	
	public void redo(RecoveryMgr rm)
    {
        rm.redoSyncQueueMsg(this);
    }
	/**
     * toString method.
     * @return String
     */
    public String toString()
    {
        // A "(db)" suffix marks events that hold no message object.
        return super.toString() + "QueueSyncpoint: message " + m_tracking +
        " Queue="+m_queueName+
        " MsgSize=" + m_enqueuedSize + (m_msg == null?" (db)":"") +
        ((m_tid > 0) ? " Tid=" + m_tid : "")
        ;
    }

}
