package progress.message.broker;

import com.bradetec.wsp.OperationContextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

/**
 * Log event that records the removal of a web-service operation context, by key; recovery removes
 * the context.
 */
public class OperationContextRemoveEvt extends LogEvent {
	private String m_key;

	public OperationContextRemoveEvt(String key) {
		m_key = key;
	}

	/** The log reader passes the event type read from the log. */
	OperationContextRemoveEvt(short type) {
	}

	public short type() {
		return 126;
	}

	public String getKey() {
		return m_key;
	}

	protected int memSizeBody() {
		// Counts characters, not encoded bytes.
		return m_key == null ? 0 : m_key.length();
	}

	protected int serializedSizeBody() {
		// A null key is written as an empty string and sized the same way, so it reads back as ""
		// rather than null.
		return StringUtil.lengthUTF(m_key == null ? "" : m_key);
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
		StreamUtil.writeUTF(m_key == null ? "" : m_key, os);
	}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
			throws IOException {
		m_key = StreamUtil.readUTF(in);
	}

	public void redo(RecoveryMgr rm) {
		// Recovery removes the context by the key read from the log.
		OperationContextManager.getOperationContextManager().redoRemove(m_key);
	}

	public String toString() {
		return "OperationContextRemoveEvt: " + m_key;
	}
}
