package progress.message.broker;

import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

/**
 * Sync record of a live inbound reliable sequence, written at a syncpoint with its message list; recovery sets the sequence up again.
 */
public class SyncRMInboundEvt extends RMInboundEvt {

	/**
	 * The body, sizes and replay come from RMInboundEvt. This class gives only its own type and
	 * text.
	 */
	public SyncRMInboundEvt(RMReceiveSequence seq) {
		super(seq);
	}

	/** The log reader passes the event type read from the log. */
	SyncRMInboundEvt(short type) {
		super(type);
	}

	public short type() {
		return 130;
	}

	public String toString() {
		return "SyncRMInboundEvt: " + summary();
	}
}
