package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * A NoDupCommitBegEvt marks the beginning of the process of committing a
 * transaction for a given client.
 */
public class NoDupCommitBegEvt extends LogEvent
{
    private String  m_noDupCommitId;
    private int     m_tid;
    private int     m_uid;
    private long    m_timestamp;
    private int 	m_channelStatus = 14;
    private boolean m_isChannel = false;
    private String	m_channelId = ""; 
    private short   m_eventType = 88;
    private long    m_requestId = -1;
	private boolean m_chained = false;
	private long	m_lifespan = 0;

	/**
	 * Used when reading a record back; the event type decides which body layout readBodyFromStream
	 * expects.
	 */
	NoDupCommitBegEvt(short eventtype)
     {
     	m_eventType = eventtype;
     }
	
	/**
	 * NoDupCommitBegEvt constructor comment.
	 */
	NoDupCommitBegEvt(
												int tid, 
												int uid, 
												String noDupCommitId, 
												long timestamp,
												long requestId,
												boolean chained,
												long lifespan)
	{
		// Builds an event without channel information: isChannel is false, the channel id is empty
		// and the status is 14.
		this(tid, uid, noDupCommitId, timestamp, false, "", 14, lifespan,
								requestId, chained);
	}
										 
	NoDupCommitBegEvt(
												int tid, 
												int uid, 
												String noDupCommitId, 
												long timestamp, 
												boolean chn, 
												String chid, 
												int channel_status, 
												long lifespan, 
												long requestId,
												boolean chained)
	{
		m_tid = tid;
		m_uid = uid;
		m_noDupCommitId = noDupCommitId;
		m_timestamp = timestamp;
		m_channelStatus = channel_status;
		m_isChannel = chn;
		// A null channel id keeps the empty default, so writeBody and the size methods never see
		// null here.
		if(chid != null) 
			m_channelId = chid;
		m_requestId = requestId;
		m_chained = chained;
		m_lifespan = lifespan;
	}

    /**
    * Subclasses overriding the base class must return the appropriate type constant.
    * The type of a log record is used when writing the record to a stream to
    * determine the type of subclass to instantiate when reading it in.
    *<p>
    *
    * @return short, the no-dup commit begin event type
    */
    public short type()
    {
        // Always 88, whatever m_eventType was read with, so a record read in the 31 or 40 layout
        // is written back in the 88 layout.
        return 88;
    }

	/**
	 * Returns the transaction id.
	 *
	 * @return int
	 */
	public int getTid() {
		return m_tid;

	}
	
	/**
	 * Returns the no-dup commit id
	 *
	 * @return String
	 */
	public String getNoDupCommitId() {
		return m_noDupCommitId;

	}		

	/**
	 * Return the timestamp
	 *
	 * @return long
	 * 
	 */
	public long getTimestamp() {
		return m_timestamp;
	}
	
	/**
	 * Return the channel status
	 *
	 * @return int
	 * 
	 */
	public int getChannelStatus() {
		return m_channelStatus;
	}
	
	/**
	 * Return the channel id
	 *
	 * @return String
	 * 
	 */	
	public String getChannelId() {
		return m_channelId;
	}
		
	/**
	 * Return whether this is a channel
	 *
	 * @return boolean
	 * 
	 */	
	public boolean isChannel() {
		return m_isChannel;
	}	
	
	long getRequestId()
	{
		return m_requestId;
	}

	boolean getChained()
	{
		return m_chained;
	}

	long getLifespan()
	{
		return m_lifespan;
	}

  /**
  * Returns the size of the body of the record in bytes.
  *
  *@return  the size (in bytes) of the body of the record,
  *         0 if there is no body.
  */
  protected int memSizeBody()
  {
      // commit id counted at 2 bytes per character
    return ( 51 + ( m_noDupCommitId.length() << 1 ) + 
    			m_channelId.length() + 
    			8
    			+ 1
    			+ 8
    			);
  }

  protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
  {
     // The size is checked before anything is written, so an oversize event throws without leaving
     // a partial body in the stream.
     if (maxbytes < serializedLength())
	throw new ELogEventTooLong(this);
    
    writeBody(os);
  }

	private void writeBody(OutputStream os) throws IOException
	{
		// Both strings are encoded before the first write, so an encoding failure throws before
		// any bytes reach the stream.
		byte[] utfNoDupCommitId = StringUtil.stringToUTF(m_noDupCommitId);	  		
		byte[] utfChannelId = StringUtil.stringToUTF(m_channelId);		
		// The field order must match the type 88 branch of readBodyFromStream exactly.
		StreamUtil.writeInt(m_tid, os);
		StreamUtil.writeInt(m_uid, os);
		StreamUtil.writeLong(m_timestamp, os);
		os.write(utfNoDupCommitId, 0, utfNoDupCommitId.length);
		StreamUtil.writeBoolean(m_isChannel, os);
		StreamUtil.writeInt(m_channelStatus, os);		
      	os.write(utfChannelId, 0, utfChannelId.length);  
		StreamUtil.writeLong(m_requestId, os);
		StreamUtil.writeBoolean(m_chained, os);
		StreamUtil.writeLong(m_lifespan, os);
	}
	
	  /**
	  * @see LogEvent#writeBodyToStream(OutputStream,boolean)
	  */
	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
	{
		writeBody(os);
	}
  
	/**
	 * Reads the body according to the event type's format.
	 * @param evtStream java.io.InputStream
	 */
	protected void readBodyFromStream(InputStream evtStream, boolean tteTTLConvert) throws IOException {
	
		// Type 31 reads no channel fields and type 40 reads no request id, chained flag or
		// lifespan; those fields keep their defaults of -1, false and 0. Any other type reads
		// nothing.
		if(m_eventType == 31)    // old format, no channel info
		{
	        m_tid = StreamUtil.readInt(evtStream);
	        m_uid = StreamUtil.readInt(evtStream);
	        m_timestamp = StreamUtil.readLong(evtStream);
		    m_noDupCommitId = StreamUtil.readUTF(evtStream);
		}
        else if(m_eventType == 40)    // old format with channel info
        {
	        m_tid = StreamUtil.readInt(evtStream);
	        m_uid = StreamUtil.readInt(evtStream);
	        m_timestamp = StreamUtil.readLong(evtStream);
		    m_noDupCommitId = StreamUtil.readUTF(evtStream);
	        m_isChannel = StreamUtil.readBoolean(evtStream);
	        m_channelStatus = StreamUtil.readInt(evtStream);			
		   	m_channelId = StreamUtil.readUTF(evtStream);			            
        }
        // This is a plain if, not else-if, but m_eventType holds a single value, so at most one
        // branch runs.
        if(m_eventType == 88)    // new format
		{
	        m_tid = StreamUtil.readInt(evtStream);
	        m_uid = StreamUtil.readInt(evtStream);
	        m_timestamp = StreamUtil.readLong(evtStream);
		    m_noDupCommitId = StreamUtil.readUTF(evtStream);
	        m_isChannel = StreamUtil.readBoolean(evtStream);
	        m_channelStatus = StreamUtil.readInt(evtStream);			
		   	m_channelId = StreamUtil.readUTF(evtStream);			
		   	m_requestId = StreamUtil.readLong(evtStream);
			m_chained = StreamUtil.readBoolean(evtStream);
			m_lifespan = StreamUtil.readLong(evtStream);
		}	  
	}    

	/**
	 * Redo method.
	 * @param rm progress.message.broker.RecoveryMgr
	 */
	public void redo(RecoveryMgr rm)
	{
		rm.redoNoDupCommitBeg(this);
	}

	/**
	 * @see LogEvent
	 */
    public String toString()
    {
		return super.toString() +
		  "no duplicate commit of transaction " + m_tid +
		  " with transaction id " + m_noDupCommitId + " for client " + m_uid + 
		  ", requestId " + m_requestId + ", chained " + m_chained + ", lifespan " + m_lifespan + ": begin";
    }
    
    /**
     * @see LogEvent
     */
    public int streamSizeBody()
    {
    	// Log and stream output both go through writeBody, so the two sizes are the same.
    	return serializedSizeBody();  // same as serialized size
    }
    
    /**
     * @see LogEvent
     */  
    public int serializedSizeBody() 
    {	
        byte[] utfNoDupCommitId = null;    	
        byte[] utfChannelId = null;    	

        // The fixed fields take 12 + 1 + 8 + 8 + 1 + 8 = 38 bytes. With encoded strings of 5 and 2
        // bytes, the body is 45 bytes.
        try
        {
         	utfNoDupCommitId = StringUtil.stringToUTF( m_noDupCommitId ); 
         	utfChannelId = StringUtil.stringToUTF( m_channelId );
        } 
        catch (UTFDataFormatException e)
        {
		    if ( DEBUG ) BrokerComponent.getComponentContext().logMessage(e,2);        	
        }     	
		
		//(4*3) <- m_tid, m_uid, m_channelStatus
		//+ 1 <- isChannel boolean
		//+ 8 <- long timestamp
		//then the UTF strings, requestId (8), chained (1) and lifespan (8)
    	return ((4*3)+1+8+utfNoDupCommitId.length + utfChannelId.length + 8
    			+ 1
				+ 8
    			); 		
    }    
}
