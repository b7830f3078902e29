package progress.message.broker;

import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Log event that records a web-service operation context; recovery adds the context again. The
 * body is the context's own log form (OperationContext.toLogStream).
 */
public class OperationContextAddEvt extends LogEvent {
	private OperationContext m_oc;

	public OperationContextAddEvt(OperationContext oc) {
		m_oc = oc;
	}

	/** The log reader passes the event type read from the log. */
	OperationContextAddEvt(short type) {
	}

	public short type() {
		return 134;
	}

	public String getKey() {
		return m_oc == null ? null : m_oc.getKey();
	}

	public OperationContext getOperationContext() {
		return m_oc;
	}

	protected int memSizeBody() {
		// Before a context is set, the event counts as empty.
		return m_oc == null ? 0 : m_oc.memsize();
	}

	protected int serializedSizeBody() {
		// Needs a context, set by the public constructor or by readBodyFromStream.
		return m_oc.serSize();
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
		m_oc.toLogStream(os);
	}

	protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
			throws IOException {
		// The log reader builds the event without a context; a fresh one is filled from the log
		// body.
		m_oc = new OperationContext();
		m_oc.fromLogStream(in);
	}

	public void redo(RecoveryMgr rm) {
		// Recovery adds the context read from the log back into the manager.
		OperationContextManager.getOperationContextManager().redoAdd(getOperationContext());
	}

	public String toString() {
		return "OperationContextAddEvt: " + m_oc;
	}
}
