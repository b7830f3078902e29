/*
 * Logs the move of a queued message to a topic by pairing the old queue tracking number with the
 * GuarMsgEvt for the new message. Bodies hold an 8-byte old tracking followed by the nested event,
 * which is written and read through its own log or stream methods. Replay hands the whole event to
 * the recovery manager.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**Log event for a queued message that is moved to a topic.
 *It holds the tracking of the old queue message ("oldTracking") and the
 *GuarMsgEvt of the new message.
 */
public class SyncQueueMsgMoveToTopicEvt extends LogEvent
{

	private GuarMsgEvt m_newGuarEvt;
	private long m_oldTracking;
	
	SyncQueueMsgMoveToTopicEvt(GuarMsgEvt newGuarEvt,  long oldTracking)
	{
		
		m_newGuarEvt = newGuarEvt;
		if (m_newGuarEvt != null) {
		    setReplicateOnly(m_newGuarEvt.isReplicateOnly());
		}
		m_oldTracking = oldTracking;
	}

	/**
	 * Empty event for reading; both fields are set by a readBody method.
	 */
	SyncQueueMsgMoveToTopicEvt()
	{
		return;
	}

	public short type()
	{
		return 186;
	}

	public long getOldTracking()
	{
		return m_oldTracking;
	}
	
	public GuarMsgEvt getNewGuarEvt()
	{
		return m_newGuarEvt;
	}

	public int memSizeBody()
	{
		// The 8-byte tracking, 4+2 bytes of overhead and the nested event's own memory size.
		return baseSize() + 4 + 2 + m_newGuarEvt.memsize();
	}


	public int streamSizeBody()
	{
		return baseSize() + m_newGuarEvt.streamLength();
	}

	public int serializedSizeBody()
	{
		return baseSize() + m_newGuarEvt.serializedLength();
	}
	
	protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
	{
        // Only the 8-byte prefix is checked here; the nested event checks its own size against the
        // remaining budget.
        if (maxbytes < baseSize())
        {
            throw new ELogEventTooLong(this);
        }

        writePreGuarEvt(out);
        // The budget is reduced by the prefix, so with maxbytes 100 the nested event may use 92
        // bytes.
        maxbytes -= baseSize();
        
        m_newGuarEvt.write2log(out, maxbytes);
        
        return;
	}

	private void writePreGuarEvt(OutputStream os) throws IOException
	{
		StreamUtil.writeLong(m_oldTracking, os);//8
	}

	private int baseSize()
	{
		// size of the old tracking
		return 8;
	}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
	{
		writePreGuarEvt(os);
		m_newGuarEvt.writeToStream(os, tteTTLConvert);
	}

	private void readPreGuarEvt(InputStream in) throws IOException
	{
		m_oldTracking = StreamUtil.readLong(in);
	}
	/**
	 * @param in
	 * @throws EMgramFormatError 
	 * @throws IOException 
	 * @throws EUnknownLogEventType 
	 */
	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException, EMgramFormatError
	{
		readPreGuarEvt(in);
    	// The nested event is read as a generic LogEvent with its own type code; anything other
    	// than a GuarMsgEvt is rejected with that type code as the message.
    	LogEvent evt = (LogEvent)LogEvent.readFromStream(in, tteTTLConvert);
		try
		{
			m_newGuarEvt = (GuarMsgEvt)evt;
		} catch (ClassCastException e)
		{
			throw new EUnknownLogEventType(evt.type() + "");
		}
	}

	/**
	 * @param in
	 * @throws EMgramFormatError 
	 * @throws IOException 
	 * @throws EUnknownLogEventType 
	 */
	protected void readBodyFromLog(InputStream in) throws IOException, EMgramFormatError
	{
		readPreGuarEvt(in);
    	// The same as the stream path, but the nested event is decoded in log format.
    	LogEvent evt = LogEvent.readFromLog(in);
		try
		{
			m_newGuarEvt = (GuarMsgEvt)evt;
		} catch (ClassCastException e)
		{
			throw new EUnknownLogEventType(evt.type() + "");
		}
	}

	public void redo(RecoveryMgr rm)
	{
		rm.redoSyncQueueMsgMoveToTopic(this);
		return;
	}
  
	public String toString()
	{
	   // Shows the new message's sequence number and subject followed by the old queue tracking.
	   return super.toString()
	   		+ "SyncQueueMsgMoveToTopic "
	   		+ " newTrk= " + m_newGuarEvt.getSeqNo() + " " + m_newGuarEvt.getMessage().getSubject()
	   		+ " oldtrk= " + m_oldTracking
	   		;
	}



}
