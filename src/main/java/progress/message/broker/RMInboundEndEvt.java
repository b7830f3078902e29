package progress.message.broker;

import com.bradetec.ws.rm.common.RMManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log event that ends an inbound reliable sequence; recovery removes the sequence.
 */
public class RMInboundEndEvt extends LogEvent {
	private String m_sequenceIdentifier;

	public RMInboundEndEvt(String sequenceIdentifier) {
		m_sequenceIdentifier = sequenceIdentifier;
	}

	/** The log reader passes the event type read from the log. */
	RMInboundEndEvt(short type) {
	}

	public short type() {
		// This value is what the log holds for the event; changing it breaks reading of existing
		// logs.
		return 129;
	}

	public String getSequenceIdentifier() {
		return m_sequenceIdentifier;
	}

	protected int memSizeBody() {
		// One unit per char of the id; 0 when unset.
		return m_sequenceIdentifier == null ? 0 : m_sequenceIdentifier.length();
	}

	protected int serializedSizeBody() {
		return StringUtil.lengthUTF(m_sequenceIdentifier == null ? "" : m_sequenceIdentifier);
	}

	protected int streamSizeBody() {
		return serializedSizeBody();
	}

	protected void writeBodyToLog(OutputStream os, long maxbytes)
			throws IOException, ELogEventTooLong {
		if (maxbytes < serializedSizeBody())
			throw new ELogEventTooLong(this);
		writeBodyToStream(os, false);
	}

	protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
			throws IOException {
		// A null id is written as an empty string and reads back as empty, not null.
		StreamUtil.writeUTF(m_sequenceIdentifier == null ? "" : m_sequenceIdentifier, os);
	}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
			throws IOException {
		m_sequenceIdentifier = StreamUtil.readUTF(in);
	}

	public void redo(RecoveryMgr rm) {
		// Recovery goes to the reliable-messaging manager; rm is not used.
		RMManager.getRMManager().redoEnd(m_sequenceIdentifier);
	}

	public String toString() {
		return "RMInboundEndEvt: " + m_sequenceIdentifier;
	}
}
