/*
 * Logs a guaranteed message being moved from a pending queue to a topic by wrapping the new
 * GuarMsgEvt together with the old message's tracking number. The body is an 8-byte tracking
 * number followed by the wrapped event in its own serialized form, so all sizes are baseSize plus
 * the matching size of the wrapped event. On read, the tracking number comes first, and then
 * LogEvent's generic reader rebuilds the nested event, which must turn out to be a GuarMsgEvt. The
 * sequence number is kept the same on both this event and the wrapped one.
 */
package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * An event to load the guaranteed message event, and also
 * the previous tracking
 */

public class QueueMsgMoveToTopicEvt extends LogEvent 
{
    private long         m_oldTracking;
    private GuarMsgEvt   m_newGuarEvt; 
    /**
     * Set only by the short-argument constructor; type() returns 116 whatever this holds.
     */
    private short        m_eventType = 116;

    QueueMsgMoveToTopicEvt(GuarMsgEvt newGuarEvt, long oldTracking)
    {
        m_newGuarEvt = newGuarEvt;
        
        // Replicate this event when the wrapped guaranteed event needs it
        if (m_newGuarEvt != null)
        {
        	setReplicateOnly(m_newGuarEvt.isReplicateOnly());
        }
        
        m_oldTracking = oldTracking;
    }

    /**
     * Used before reading a body: m_newGuarEvt stays null until readBodyFromStream or
     * readBodyFromLog fills it, so sizing, setSeqNo and toString need a body read first.
     */
    QueueMsgMoveToTopicEvt(short eventType)
    {
        m_eventType = eventType;
    }

    public short type()
    {
        return 116;
    }

    /**
     * Return the tracking number of the old msg on the pending queue
     * @return long
     */
    public long getOldTracking()
    {
        return m_oldTracking;
    }
    /**
     * @return GuarMsgEvt
     */
    public GuarMsgEvt getNewGuarEvt()
    {
        return m_newGuarEvt;
    }
	
    public void setSeqNo(long seqno)
    {
        // Set the LogEvent's seqno (the LogEvent for this event)
        super.setSeqNo(seqno);
        // ... and then set the internal GuarMsgEvt's seqno so it matches.
        m_newGuarEvt.setSeqNo(seqno);
    }

    public int memSizeBody()
    {
        // baseSize is 8, so the fixed part is 8 + 4 + 2 = 14; a nested memsize of 100 gives 114.
        return  baseSize()
            +   4 // len of GuarMsgEvt
            +   2 // len of name field
            +   m_newGuarEvt.memsize();
    }

    public int streamSizeBody()
    {
        return  baseSize()
            +   m_newGuarEvt.streamLength();
    }

    public int serializedSizeBody()
    {
        return  baseSize()
            +   m_newGuarEvt.serializedLength();
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Only the fixed 8 bytes are checked here; the nested event checks the rest against the
        // budget that remains.
        if (maxbytes < baseSize())
        {
            throw new ELogEventTooLong(this);
        }

        writePreGuarEvt(out);
        maxbytes -= baseSize();
        // With maxbytes 500, the tracking number uses 8 bytes and the nested event is allowed 492.
        m_newGuarEvt.write2log(out, maxbytes);
    }

    private void writePreGuarEvt(OutputStream os) throws IOException
    {
        StreamUtil.writeLong(m_oldTracking, os);       
    }

    private int baseSize()
    {
        return 8; // old tracking number
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
        throws IOException
    {
        writePreGuarEvt(os);
        m_newGuarEvt.writeToStream(os, tteTTLConvert);
    }

    private void readPreGuarEvt(InputStream in) throws IOException
    {
        m_oldTracking = StreamUtil.readLong(in);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException, EMgramFormatError
    {
        readPreGuarEvt(in);
        // The nested event carries its own type header, so the generic reader can build it; it is
        // then cast to the expected class.
        LogEvent evt = (LogEvent) LogEvent.readFromStream(in, tteTTLConvert);
        try
        {
            m_newGuarEvt = (GuarMsgEvt)evt;
        }
        catch (ClassCastException e)
        {
            // Any nested event that is not a GuarMsgEvt is reported as an unknown type, with its
            // type number as the message.
            throw new EUnknownLogEventType(evt.type()+"");
        }
    }

    protected void readBodyFromLog(InputStream in)
        throws IOException, EMgramFormatError
    {
        readPreGuarEvt(in);
        LogEvent evt = LogEvent.readFromLog(in);
        try
        {
            m_newGuarEvt = (GuarMsgEvt)evt;
        }
        catch (ClassCastException e)
        {
            throw new EUnknownLogEventType(evt.type()+"");
        }
    }

    public void redo(RecoveryMgr rm)
    {
        // Recovery gets the whole event, so it can reach both the old tracking number and the new
        // guaranteed event.
        rm.redoQueueMsgMoveToTopic(this);
    }

    public String toString()
    {
        return super.toString() 
            + "QueueMsgMoveToTopic " + getSeqNo()
            + " " + m_newGuarEvt.getMessage().getSubject() 
            + " oldtrk= " + m_oldTracking;
    }
}
