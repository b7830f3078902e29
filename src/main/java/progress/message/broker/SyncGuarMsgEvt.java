package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Log event written at a syncpoint for a guaranteed message still in process: the message's
 * GuarMsgEvt, as it now stands, with its delivery state, so that recovery can start from it
 * once older log files are dropped.
 */
public class SyncGuarMsgEvt extends LogEvent
{
	private GuarMsgEvt m_evt;
	private boolean m_deliveredToPubSub;
	private boolean m_needIBGuarAck;
	private boolean m_canceled;

	SyncGuarMsgEvt(GuarMsgEvt evt, boolean deliveredToPubSub, boolean needIBGuarAck, boolean canceled)
	{
		m_evt = evt;
		// The sync record carries the same replicate-only flag as the event it wraps.
		setReplicateOnly(evt.isReplicateOnly());
		m_deliveredToPubSub = deliveredToPubSub;
		m_needIBGuarAck = needIBGuarAck;
		m_canceled = canceled;
	}

	/**
	 * Used when reading; the fields are filled in by readBodyFrom*.
	 */
	SyncGuarMsgEvt(short type)
	{
	}

	public short type()
	{
		return SYNC_GUAR_MSG_TYPE;
	}

	public GuarMsgEvt getEvent()
	{
		return m_evt;
	}

	public int memSizeBody()
	{
		// The three flags come before the wrapped event, so each size adds 3 to that event's own
		// size.
		return baseSize() + m_evt.memsize();
	}

	public int streamSizeBody()
	{
		return baseSize() + m_evt.streamLength();
	}

	public int serializedSizeBody()
	{
		return baseSize() + m_evt.serializedLength();
	}

	private int baseSize()
	{
		return 3; // the three flags
	}

	private void writePreGuarEvt(OutputStream os) throws IOException
	{
		StreamUtil.writeBoolean(m_deliveredToPubSub, os);
		StreamUtil.writeBoolean(m_needIBGuarAck, os);
		StreamUtil.writeBoolean(m_canceled, os);
	}

	private void readPreGuarEvt(InputStream in) throws IOException
	{
		m_deliveredToPubSub = StreamUtil.readBoolean(in);
		m_needIBGuarAck = StreamUtil.readBoolean(in);
		m_canceled = StreamUtil.readBoolean(in);
	}

	protected void writeBodyToLog(OutputStream out, long maxbytes) throws IOException, ELogEventTooLong
	{
		// Only the three flags are checked here. The wrapped event is given what is left of
		// maxbytes.
		if (maxbytes < baseSize())
			throw new ELogEventTooLong(this);
		writePreGuarEvt(out);
		m_evt.write2log(out, maxbytes - baseSize());
	}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
	{
		writePreGuarEvt(os);
		m_evt.writeToStream(os, tteTTLConvert);
	}

	protected void readBodyFromLog(InputStream in) throws IOException, EMgramFormatError
	{
		// The flags are read first, in the order writePreGuarEvt wrote them. The event after them
		// is read as a complete log event of its own.
		readPreGuarEvt(in);
		setEvent(LogEvent.readFromLog(in));
	}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException, EMgramFormatError
	{
		readPreGuarEvt(in);
		setEvent((LogEvent) LogEvent.readFromStream(in, tteTTLConvert));
	}

	// any record but a GuarMsgEvt inside is reported as an unknown event
	private void setEvent(LogEvent evt) throws EUnknownLogEventType
	{
		if (!(evt instanceof GuarMsgEvt))
			throw new EUnknownLogEventType(evt.type() + "");
		m_evt = (GuarMsgEvt) evt;
	}

	public void redo(RecoveryMgr rm)
	{
		// Recovery gets the wrapped message event and the three flags as they were saved, not this
		// wrapper.
		rm.redoSyncGuarMsg(m_evt, m_deliveredToPubSub, m_needIBGuarAck, m_canceled);
	}

	public String toString()
	{
		return super.toString() + "SyncGuarMsg " + m_evt;
	}
}
