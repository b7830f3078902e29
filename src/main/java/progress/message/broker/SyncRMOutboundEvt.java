package progress.message.broker;

import com.bradetec.ws.rm.sender.fsm.RMSendSequence;

/**
 * Sync record of a live outbound reliable sequence, written at a syncpoint; recovery sets the sequence up again.
 */
public class SyncRMOutboundEvt extends RMOutboundEvt {

	public SyncRMOutboundEvt(RMSendSequence seq) {
		// The body, sizes and replay come from RMOutboundEvt. This class gives only its own type
		// and text.
		super(seq);
	}

	/** The log reader passes the event type read from the log. */
	SyncRMOutboundEvt(short type) {
		super(type);
	}

	public short type() {
		return 133;
	}

	public String toString() {
		return "SyncRMOutboundEvt: " + summary();
	}
}
