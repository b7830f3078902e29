package progress.message.broker;

import com.bradetec.wsp.OperationContext;

/**
 * Sync record of a live web-service operation context, written at a syncpoint; recovery adds the
 * context again.
 */
public class SyncOperationContextEvt extends OperationContextAddEvt {

	public SyncOperationContextEvt(OperationContext oc) {
		// The body, its reading and its replay come from OperationContextAddEvt. Only the type and
		// the text differ.
		super(oc);
	}

	/** The log reader passes the event type read from the log. */
	SyncOperationContextEvt(short type) {
		super(type);
	}

	public short type() {
		return 135;
	}

	public String toString() {
		return "SyncOperationContextEvt: " + getKey();
	}
}
