/*
 * Defines the common base for broker log events: each subclass gives a short type code and its own
 * body encoding, and this class supplies the framing, the factory that maps codes back to classes,
 * and the flush-wait protocol. On the log path, write2log frames a body as sequence number, type,
 * body and a truncated sequence-number trailer, and readFromLog reverses that and checks the
 * trailer. On the stream path, writeToStream and readFromStream use a header of version byte,
 * sequence number, type and replicate-only flag. Queue state is kept by setInQueue, cancelLog and
 * startLog. exec then marks the event flushed and wakes any thread blocked in waitForFlush.
 */
package progress.message.broker;

import com.bradetec.sonicmq.util.action.Action;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.gs.GSSubscribeEvt;
import progress.message.gr.RouterManager;
import progress.message.util.DebugState;
import progress.message.util.StreamUtil;
import progress.message.zclient.DebugObject;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.IStateEvent;

/**
 *  Log event.
 */
public abstract class LogEvent
	extends DebugObject
	implements Action, IStateEvent
{
	/**
	 * Written as the first byte by writeToStream; readFromStream reads the replicate-only flag
	 * only when this byte is 2 or more, so older streams without the flag still decode with the
	 * flag false.
	 */
	private static final byte STREAM_VERSION = 2;

	/**
	 * Log framing overhead as write2log emits it: 8 bytes of sequence number, 2 of type and 4 of
	 * trailing check int, so 8 + 2 + 4 = 14.
	 */
	static final int BASELENGTH = 14;

	/**
	 * Type codes are the short that follows the sequence number in both framings; getEventObject
	 * turns each code it knows back into an object. The negative codes map to the dummy, EOF and
	 * EOL event classes.
	 */
	public static final short NON_LOGGABLE_EVT = -3;

	public static final short EOF_TYPE = -2;

    public static final short EOL_TYPE = -1;
    /**
     * Several logical events carry more than one code (suffixes such as V4_0, V5_0, V6_0).
     * getEventObject passes most of these codes into one class's constructor, so records written
     * under older codes stay readable.
     */
    public static final short GUAR_MSG_TYPE_V4_0 = 1;
    public static final short MSG_DELIVERED_TYPE = 2;
    public static final short SUBSCRIBE_TYPE_V4_0 = 3;
    public static final short UNSUBSCRIBE_ALL_TYPE = 4;
    public static final short SYNC_BEGIN_TYPE = 5;
    public static final short SYNC_END_TYPE = 6;
    public static final short SYNC_GUAR_MSG_TYPE = 7;
    public static final short QUEUE_MSG_TYPE = 8;
	public static final short QUEUE_MSG_SAVED_TYPE = 9;
    public static final short QUEUE_MSG_ACKED_TYPE = 10;
    public static final short SYNC_QUEUE_MSG_TYPE = 11;
    public static final short TXN_PRECOMMIT_TYPE = 12;
    public static final short TXN_COMMIT_TYPE = 13;
    public static final short TXN_PREPARE_TYPE = 14;
    public static final short TXN_BEGIN_TYPE = 15;
    public static final short TXN_ABORT_TYPE = 16;
    public static final short SYNC_TXN_TYPE = 17;
    public static final short UNSUBSCRIBE_TYPE_V6_2 = 18;
    public static final short CONNECT_TYPE = 19;
	public static final short UNREGISTER_TYPE = 20;
	public static final short CLIENT_ACK_TYPE_V4_0 = 23;
	public static final short IB_GUAR_ACK_DONE_TYPE = 24;
	public static final short IB_GUAR_ACK_XCHG_TYPE = 25;
	public static final short QUEUE_MSG_SEND_TYPE = 26;
	public static final short QUEUE_MSG_MOVE_TYPE = 27;
	public static final short GR_GUAR_QUEUEACK_DONE_TYPE = 28;
	public static final short GR_GUAR_QUEUEACK_XCHG_TYPE = 29;
	public static final short GR_INDOUBT_QREENQUEUE_TYPE = 30;
	public static final short NO_DUP_COMMIT_BEG_TYPE = 31;
	public static final short SYNC_TXN_TYPE_V3C1 = 32;
	public static final short GLB_TXN_BEGIN_TYPE = 33;
	public static final short GLB_TXN_END_TYPE = 34;
	public static final short GLB_TXN_PREPARE_TYPE = 35;
	public static final short GLB_TXN_PRECOMMIT_TYPE = 36;
	public static final short GLB_TXN_COMMIT_TYPE = 37;
	public static final short GLB_TXN_ABORT_TYPE = 38;
	public static final short GLB_TXN_SYNC_TYPE = 39;
	public static final short NO_DUP_COMMIT_BEG_TYPE_V4_0 = 40;
	public static final short CHANNEL_TXN_SYNC_TYPE = 41;
	public static final short SUBSCRIBE_FOR_SELECTOR_TYPE_V4_0 = 42;
	public static final short UNFILTERED_TYPE = 43;
	public static final short UNUSED_TYPE = 44;
	public static final short CONNECTION_ID_TYPE = 45;


	public static final short GUAR_MSG_TYPE_V5_0 = 48;
	public static final short SYNC_QUEUE_MSG_TYPE_V5_0 = 49;
	public static final short SYNC_TXN_TYPE_V500 = 50;
	public static final short GLB_TXN_SYNC_TYPE_V500 = 51;
	public static final short CHANNEL_TXN_SYNC_TYPE_V500 = 52;
	public static final short TXN_PREPARE_TYPE_V500 = 53;
	public static final short GLB_TXN_PREPARE_TYPE_V500 = 54;
	public static final short TXN_PRECOMMIT_TYPE_V500 = 55;
	public static final short GLB_TXN_PRECOMMIT_TYPE_V500 = 56;

	public static final short GS_SUBSCRIBE_TYPE_V5_0 = 57;
	public static final short QUEUE_MSG_TYPE_V5_0 = 58;
	public static final short SUBSCRIBE_TYPE_V5_0 = 59;
	public static final short SUBSCRIBE_FOR_SELECTOR_TYPE_V5_0 = 60;
	public static final short DURABLE_DISCONNECT_TYPE = 61;
	public static final short PROXY_DOUBT_RESOLVED_TYPE = 62;
	public static final short DELIVERY_LIST_TYPEV6_1 = 63;
	public static final short TXN_ABORT_BEGIN_TYPE = 64;
	public static final short DURABLE_STATS_TYPE = 65;
	public static final short DELETE_END_TYPE = 66;
	public static final short SYNC_SUBSCRIPTION_DELETE_TYPE = 67;
	public static final short CLIENT_ACK_EVT_TYPE_V5_0 = 68;
	public static final short GUAR_MSG_TYPE_V5_0_2 = 69;
	public static final short QUEUE_MSG_TYPE_V5_0_2 = 70;
	public static final short SYNC_QUEUE_MSG_TYPE_V5_0_2 = 71;
	public static final short BATCH_SPLIT_TYPE = 72;
	public static final short DURABLE_SMO_UPDATE_TYPE = 73;
	public static final short SYNC_DELETE_MSG_EVT_6_1 = 74;
	public static final short QUEUE_MSG_TYPE_V5_1 = 75;
	public static final short QUEUE_MSG_SEND_TYPE_V5_1 = 76;
	public static final short SYNC_QUEUE_MSG_TYPE_V5_1 = 77;
    public static final short QUEUE_MSG_MOVE_TYPE_V5_1 = 78;
	public static final short TEMP_QUEUE_CREATION_EVT = 79;
	public static final short TEMP_QUEUE_DELETION_EVT = 80;
	public static final short SYNC_TEMP_QUEUE_EVT = 81;
	
	public static final short TXN_PRECOMMIT_TYPE_V6_0 = 82;
    public static final short TXN_COMMIT_TYPE_V6_0 = 83;
    public static final short TXN_PREPARE_TYPE_V6_0 = 84;
    public static final short TXN_BEGIN_TYPE_V6_0 = 85;
    public static final short TXN_ABORT_TYPE_V6_0 = 86;
    public static final short TXN_ABORT_BEGIN_TYPE_V6_0 = 87;
    public static final short NO_DUP_COMMIT_BEG_TYPE_V6_0 = 88;
    public static final short SYNC_TXN_TYPE_V6_0 = 89;
    public static final short CHANNEL_TXN_SYNC_TYPE_V6_0 = 90;

    public static final short GLB_TXN_BEGIN_TYPE_V6_0 = 91;
    public static final short GLB_TXN_END_TYPE_V6_0 = 92;
    public static final short GLB_TXN_JOIN_TYPE_V6_0 = 93;
    public static final short GLB_TXN_SUSPEND_TYPE_V6_0 = 94;
    public static final short GLB_TXN_RESUME_TYPE_V6_0 = 95;
    public static final short GLB_TXN_PREPARE_TYPE_V6_0 = 96;
    public static final short GLB_TXN_PRECOMMIT_TYPE_V6_0 = 97;
    public static final short GLB_TXN_COMMIT_TYPE_V6_0 = 98;
    public static final short GLB_TXN_ABORT_TYPE_V6_0 = 99;
    public static final short GLB_TXN_SYNC_TYPE_V6_0 = 100;
    public static final short REPLY_ACK_TYPE = 101;
    public static final short COUNTER_TYPE							= 102;
    public static final short SYNC_COUNTER_TYPE						= 103;
    public static final short QUEUE_MSG_ACKED_TYPE_V6_0     		= 104;
	public static final short CLIENT_ACK_EVT_TYPE_V6_0 				= 105;
	public static final short SYNC_GUAR_MSG_EVT_V6_0				= 106;
	public static final short SUBSCRIBE_TYPE_V6_0					= 107;
	public static final short SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0		= 108;
	public static final short GS_SUBSCRIBE_TYPE_V6_0				= 109;
	                                                                                               
	public static final short GUAR_MSG_EVT_V6_2						= 110;
	public static final short DELIVERY_LIST_EVT_V6_2			    = 111;

	public static final short SUBSCRIBE_TYPE						= 112;
	public static final short SUBSCRIBE_FOR_SELECTOR_TYPE			= 113;
	public static final short GS_SUBSCRIBE_TYPE						= 114;
	public static final short UNSUBSCRIBE_TYPE						= 115;
	public static final short QUEUE_MSG_MOVE_TO_TOPIC_TYPE_V7_0		= 116;
	public static final short CLIENT_ACK_EVT_TYPE					= 117;
	public static final short SYNC_DELETE_MSG_EVT					= 118;
	
	// remote master related events
	public static final short	RM_INBOUND_EVT							= 119;
	public static final short	RM_INBOUND_END_EVT						= 120;
	public static final short	SYNC_RM_INBOUND_EVT						= 121;
	public static final short	RM_OUTBOUND_EVT							= 122;
	public static final short	RM_OUTBOUND_END_EVT						= 123;
	public static final short	SYNC_RM_OUTBOUND_EVT					= 124;
	
	public static final short	OPERATION_CONTEXT_ADD_EVT				= 125;
	public static final short	OPERATION_CONTEXT_REMOVE_EVT			= 126;
	public static final short	SYNC_OPERATION_CONTEXT_EVT				= 127;
	
	// newer versions of the remote master event types
	public static final short	RM_INBOUND_EVT_V7_5						= 128;
	public static final short	RM_INBOUND_END_EVT_V7_5					= 129;
	public static final short	SYNC_RM_INBOUND_EVT_V7_5				= 130;
	public static final short	RM_OUTBOUND_EVT_V7_5						= 131;
	public static final short	RM_OUTBOUND_END_EVT_V7_5				= 132;
	public static final short	SYNC_RM_OUTBOUND_EVT_V7_5				= 133;
	
	public static final short	OPERATION_CONTEXT_ADD_EVT_V7_5				= 134;
	public static final short	SYNC_OPERATION_CONTEXT_EVT_V7_5				= 135;
	
	/**
	 * None of the AVAILABLE codes appears in getEventObject, so reading any of them throws
	 * EUnknownLogEventType.
	 */
	public static final short	AVAILABLE_136_V7_6_OR_LATER				= 136;	
	public static final short	AVAILABLE_137_V7_6_OR_LATER				= 137;	
	public static final short	AVAILABLE_138_V7_6_OR_LATER				= 138;	
	public static final short	AVAILABLE_139_V7_6_OR_LATER				= 139;	
	public static final short	AVAILABLE_140_V7_6_OR_LATER				= 140;	
	public static final short	AVAILABLE_141_V7_6_OR_LATER				= 141;	
	public static final short	AVAILABLE_142_V7_6_OR_LATER				= 142;	
	public static final short	AVAILABLE_143_V7_6_OR_LATER				= 143;	
	public static final short	AVAILABLE_144_V7_6_OR_LATER				= 144;	
	public static final short	AVAILABLE_145_V7_6_OR_LATER				= 145;	
	public static final short	AVAILABLE_146_V7_6_OR_LATER				= 146;	
	public static final short	AVAILABLE_147_V7_6_OR_LATER				= 147;	
	public static final short	AVAILABLE_148_V7_6_OR_LATER				= 148;
	public static final short	AVAILABLE_149_V7_6_OR_LATER				= 149;
	public static final short	AVAILABLE_150_V7_6_OR_LATER				= 150;
	// event type for durable subscription msg trimming
	public static final short   DURABLE_SUBSCRIPTION_MSG_TRIM_EVT_V7_0_2_99  = 151;
	
	//event types for message restoration during recovery
	public static final short MSG_RESTORE_BEGIN_EVT                  		 = 152;
	public static final short MSG_RESTORE_END_EVT                  	   		 = 153;
	public static final short SYNC_MSG_RESTORE_EVT							 = 154;

	
	public static final short GUAR_MSG_EVT_V7_6_2_HF						   = 155;
	public static final short DELIVERY_LIST_EVT_V7_6_2_HF                     = 156;
	
	/**
	 * These two share 180 and 181 with GUAR_MSG_TYPE and DELIVERY_LIST_TYPE below. Java forbids
	 * duplicate case labels, so getEventObject names only these V2 constants.
	 */
	public static final short	GUAR_MSG_EVT_V7_6_2_HF_V2						= 180;
	public static final short  DELIVERY_LIST_EVT_V7_6_2_HF_V2					= 181;
	
	//Latest versions of these events
	public static final short  GUAR_MSG_TYPE								 = 180;
	public static final short  DELIVERY_LIST_TYPE							 = 181;
	
	public static final short GROUP_MSG_ALLOCATE_EVT						 = 182;
	public static final short GROUP_MSG_DEALLOCATE_EVT						 = 183;
	public static final short SYNC_GROUP_MSG_ALLOCATE_EVT					 = 184;
	public static final short SYNC_QUEUE_MSG_MOVE_TYPE						 = 185;
	public static final short SYNC_QUEUE_MSG_MOVE_TO_TOPIC_TYPE				 = 186;
	public static final short QUEUE_MSG_GROUP_ASSIGN_EVT					 = 187;
	public static final short QUEUE_MSG_GROUP_UNASSIGN_EVT					 = 188;
	public static final short SYNC_QUEUE_MSG_GROUPS_EVT						 = 189;

    /**
     * True once the event has been started for logging or was read back from the log. Guarded by
     * this object's monitor through isLogged and setLogged.
     */
    private boolean m_logged;
    private boolean m_inQueue;
	/**
	 * Set only by cancelLog; from then on startLog refuses to log the event.
	 */
	private boolean m_canceled;
	/**
	 * Blocks cancelLog once the flush is awaited. Cleared again when waitForFlush returns.
	 */
	private boolean m_waitingForFlush;

	/**
	 * Zero means not yet computed; memsize fills it on first use and returns the cached value
	 * afterwards.
	 */
	private int m_memsize;

	/****************
	 * This variable is used to indicate whether the log event is recoverable or not.
	 */
	private boolean m_recoverable = true;             // default to recoverable

	/****************
	 * Whether this event is only replicated and not logged.
	 */
	private boolean m_replicateOnly = false;

	/*****
     * dlq = doubly linked list (for in memory list and log queue)
     *
     * dlq properties:
     * 1) getPrev(), getNext(), setPrev(), setNext()
     */
    private IStateEvent m_prev;
    private IStateEvent m_next;

	/**************
	 * Flush notification state
	 ***************/
	private volatile byte m_flushState;
	/**
	 * Set by waitForFlush before it blocks, so notifyFlushed and setFlushUnflushable only take the
	 * monitor to call notifyAll when someone may be waiting.
	 */
	private volatile boolean m_notify;
	private static final byte NOTIFY_FALSE = 0;
	private static final byte NOTIFY_TRUE = 1;
	private static final byte NOTIFY_WILL_NEVER_HAPPEN = 2;

	private volatile boolean m_canBeDelayed = false;

    /*
     * This is the sequence number of the log event.
     */
	protected long m_seqno = -1;

    /**
     * -1 means unset, and getActionTrackingNum then falls back to the sequence number.
     */
    protected long m_actionTrackingNumber = -1;

	private boolean m_isAction = false;

	/**
	 * Defaults to one; read and written under the monitor.
	 */
	private int m_numSeqNos = 1;

	/*
	 * Replicate-only event associated with this event.
	 */
	private IStateEvent m_replOnlyEvt;

	protected LogEvent() {
        // A debug name is passed to DebugObject only when global debugging is on; otherwise the
        // name is null.
        super(DebugState.GLOBAL_DEBUG_ON ? "LogEvent" : null);
	}

	/**
	 * Copies the listed state field by field, including the prev and next links, so the copy
	 * refers to the same list neighbours as the source. It does not copy the canceled,
	 * waiting-for-flush or replicate-only-event fields.
	 */
	protected LogEvent(LogEvent evt)
	{
        super(DebugState.GLOBAL_DEBUG_ON ? "LogEvent" : null);

		m_logged = evt.m_logged;
        m_inQueue = evt.m_inQueue;
        m_memsize = evt.m_memsize;
        m_recoverable = evt.m_recoverable;
        m_prev = evt.m_prev;
        m_next = evt.m_next;
        m_flushState = evt.m_flushState;
        m_notify = evt.m_notify;
        m_canBeDelayed = evt.m_canBeDelayed;
        m_seqno = evt.m_seqno;
        m_actionTrackingNumber = evt.m_actionTrackingNumber;
        m_isAction = evt.m_isAction;
        m_numSeqNos = evt.m_numSeqNos;
		m_replicateOnly = evt.m_replicateOnly;
	}

    /**
     * Whether this event has been logged.
     * (synchronized)
     */
	synchronized boolean isLogged() {
		return m_logged;
	}

    synchronized void setLogged(boolean logged) {
		m_logged = logged;
	}

    /**
     * In Queue means it is waiting in the in-memory queue for flushing.
     * (synchronized)
     */
    public synchronized boolean isInQueue() {
        return m_inQueue;
    }

    public synchronized void setInQueue(boolean iq) {
        m_inQueue = iq;
    }

	/**
	 * This can be set on a per event basis.
	 */
	public synchronized boolean isReplicateOnly()
	{
		return m_replicateOnly;
	}

	public synchronized void setReplicateOnly(boolean replicateOnly)
	{
		m_replicateOnly = replicateOnly;
	}

	/**
	 * Default answer is false; subclasses can override it to report otherwise.
	 */
	public boolean delayLogLimiterRelease()
	{
		return false;
	}

	/**
	 * Cancel a event from being logged, unless it is already waiting for flush.
	 */
	public synchronized boolean cancelLog()
	{
		if (m_inQueue && m_waitingForFlush == false) {
			m_canceled = true;
			m_inQueue = false;
			return true;
		}
		return false;
	}

	public synchronized void setWaitingForFlush()
	{
		m_waitingForFlush = true;
	}

	/**
	 * Reports the flag set by a successful cancelLog.
	 */
	public synchronized boolean removedFromLog()
	{
		return m_canceled;
	}

	public void setAction(boolean value)
	{
		m_isAction = value;
	}

	public boolean isAction()
	{
		return m_isAction;
	}

	// doubly linked list implementation of IStateEvent
	public IStateEvent getNext()
	{
		return m_next;
	}

	public void setNext(IStateEvent next)
	{
		m_next = next;
	}

	public IStateEvent getPrev()
	{
		return m_prev;
	}

	public void setPrev(IStateEvent prev)
	{
		m_prev = prev;
	}

	public abstract short type();

	public boolean usesClientRegistry()
	{
		return false;
	}

	public boolean usesSubscriptionTable()
	{
		return false;
	}

	public boolean mustBeBuffered()
	{
		return true;
	}

	public long getClientID()
	{
		return -1;
	}

	public synchronized int getNumSeqNos()
	{
		return m_numSeqNos;
	}

	public synchronized void setNumSeqNos(int numSeqNos)
	{
		m_numSeqNos = numSeqNos;
	}

    public long getSeqNo()
	{
		return m_seqno;
	}

	public IStateEvent getReplOnlyEvt()
	{
		return m_replOnlyEvt;
	}

	public void setReplOnlyEvt(IStateEvent replOnlyEvt)
	{
		m_replOnlyEvt = replOnlyEvt;
	}

	/**
	 * An unassigned event (-1) is invalid, while 0 and up or the -2 high-priority marker are
	 * valid.
	 */
	public boolean hasValidSeqNo()
	{
		return (m_seqno >= 0 || isHighPriority());
	}

    public void setSeqNo(long seqno)
	{
		m_seqno = seqno;
	}

    /**
     * Uses the -2 sentinel in the sequence-number field, so it overwrites any number assigned
     * earlier, and setSeqNo overwrites the marker in turn.
     */
    public void setHighPriority()
	{
		m_seqno = -2;
	}

    public boolean isHighPriority()
	{
		return m_seqno == -2;
	}

    public void setActionTrackingNum(long trackingNumber)
	{
		m_actionTrackingNumber = trackingNumber;
	}

   	/**
   	 * Example: with no tracking number set and a sequence number of 40, this returns 40; after
   	 * setActionTrackingNum(7) it returns 7.
   	 */
   	public long getActionTrackingNum()
	{
		if (m_actionTrackingNumber == -1) return getSeqNo();
        else return m_actionTrackingNumber;
	}

	public void setCanBeDelayed(boolean canDelay)
	{
		m_canBeDelayed = canDelay;
	}

	public boolean canBeDelayed()
	{
		return m_canBeDelayed;
	}

	/**
	 * True only after notifyFlushed has run. The unflushable state (2) is not counted as flushed.
	 */
	public boolean isFlushed()
	{
		return m_flushState == NOTIFY_TRUE;
	}

	/**
	 *  Write the portion of the body to the log following the initial
	 *  (sequence #, type) pair.
     */
    protected abstract void writeBodyToLog(OutputStream os, long maxbytes)
        throws IOException, ELogEventTooLong;

	/**
	 *  Read the body of the log event assuming that the (sequence #, type)
	 *  pair has already been read.
     */
    protected void readBodyFromLog(InputStream is)
	    throws IOException, EInvalidLogEvent, EMgramFormatError
    {
	    // Log bodies are decoded by the same routine as stream bodies, with TTL conversion turned
	    // off.
	    readBodyFromStream(is, false);
    }

	/**
	 *  Returns the size of this event in memory.
	 */
    protected abstract int memSizeBody();

	public void saveMemory()
	{
	}

	/**
	 * Blocks the caller until exec reports the flush or setFlushUnflushable gives up on it.
	 * m_notify is written before the state is read again under the monitor, and notifyFlushed
	 * writes the state before reading m_notify. Both fields are volatile, so at least one side
	 * sees the other's write and a wakeup cannot be lost. The loop re-checks after every wait,
	 * which covers spurious wakeups.
	 */
	public void waitForFlush() throws InterruptedException
	{
		if (m_flushState == NOTIFY_FALSE) {
			m_notify = true;

			synchronized (this) {
				while (m_flushState == NOTIFY_FALSE) {
					wait();
				}
			}
		}

		// Re-opens cancelLog's window once the wait has ended, whatever the outcome.
		m_waitingForFlush = false;

		// The unflushable outcome is reported to the caller as InterruptedException rather than as
		// a normal return.
		if (m_flushState == NOTIFY_WILL_NEVER_HAPPEN) {
			throw new InterruptedException();
		}
	}

	/**
	 * The state is written before m_notify is read, which is the counterpart of the ordering in
	 * waitForFlush.
	 */
	private void notifyFlushed()
	{
		m_flushState = NOTIFY_TRUE;

		if (m_notify) {
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/**
	 * Wakes any waiter, which then throws InterruptedException; isFlushed stays false.
	 */
	public void setFlushUnflushable()
	{
		m_flushState = NOTIFY_WILL_NEVER_HAPPEN;

		if (m_notify) {
			synchronized (this) {
				notifyAll();
			}
		}
	}

	protected void onFlush()
	{
	}

    /**
     *  Abstract method that must be overridden.
     *  This routine is called by recovery to do the work associated with
     *  an event once we are sure it was (a) committed and (b) not already
     *  done prior to a crash.
     */
    public abstract void redo(RecoveryMgr rm);


	/**
	 *  Read a log event from an input stream.
     */
    public static final LogEvent readFromLog(InputStream is)
	    throws EInvalidLogEvent, IOException, EMgramFormatError
    {
	    long                seqno        = StreamUtil.readLong(is);
	    short               type         = StreamUtil.readShort(is);
	    // An unknown type aborts here with EUnknownLogEventType before any body bytes are
	    // consumed.
	    LogEvent            evt          = getEventObject(type);

		evt.m_logged = true;
	    evt.m_seqno = seqno;
    	evt.readBodyFromLog(is);
	    int checkno = StreamUtil.readInt(is);
	    // Only the low 32 bits are compared, because write2log writes (int) m_seqno. Example: a
	    // sequence number of 0x100000005 needs a trailer of 5; any other value means the body was
	    // misread or the record is damaged, and ECorruptLogEvent is thrown.
	    if (checkno != (int) seqno)
		    throw new ECorruptLogEvent();

		if (evt.CALLBACK) {
	        Object[] params = new Object[1];
    	    params[0] = evt;
        	evt.callback("Log Event Read", 2, params);
		}

    	return evt;
    }

    /**
     *  Return a newly constructed event object of the indicated type.
     */
    public static LogEvent getEventObject(short type)
	throws EUnknownLogEventType
	{
		LogEvent            evt = null;

		switch (type) {
		case NON_LOGGABLE_EVT:
			evt = new DummyNonLoggableEvt();
			break;
		case EOF_TYPE:
            evt = new EOFEvent();
            break;

		case EOL_TYPE:
			evt = new EOLEvent();
			break;

		case QUEUE_MSG_TYPE:
		case QUEUE_MSG_TYPE_V5_0:
		case QUEUE_MSG_TYPE_V5_0_2:
		case QUEUE_MSG_TYPE_V5_1:
			evt = new QueueMsgEvt(type);
			break;

        case GUAR_MSG_TYPE_V4_0:
		case GUAR_MSG_TYPE_V5_0:
		case GUAR_MSG_TYPE_V5_0_2:
        	evt = new GuarMsgEvt(type);
            break;

        case CLIENT_ACK_TYPE_V4_0:
		case CLIENT_ACK_EVT_TYPE_V5_0:
		case CLIENT_ACK_EVT_TYPE_V6_0:
		case CLIENT_ACK_EVT_TYPE:
			evt = new ClientAckEvt(type);
			break;

        case SUBSCRIBE_TYPE_V4_0:
		case SUBSCRIBE_TYPE_V5_0:
		case SUBSCRIBE_TYPE_V6_0:
		case SUBSCRIBE_TYPE:
			evt = new SubscribeEvt(type);
			break;

        case SUBSCRIBE_FOR_SELECTOR_TYPE_V4_0:
		case SUBSCRIBE_FOR_SELECTOR_TYPE_V5_0:
		case SUBSCRIBE_FOR_SELECTOR_TYPE_V6_0:
		case SUBSCRIBE_FOR_SELECTOR_TYPE:
			evt = new SubscribeEvtForSelector(type);
			break;

		case GS_SUBSCRIBE_TYPE_V5_0:
		case GS_SUBSCRIBE_TYPE_V6_0:
		case GS_SUBSCRIBE_TYPE:
			evt = new GSSubscribeEvt(type);
			break;

		case UNSUBSCRIBE_TYPE_V6_2:
		case UNSUBSCRIBE_TYPE:
			evt = new UnsubscribeEvt(type);
            break;

		case SYNC_QUEUE_MSG_TYPE:
		case SYNC_QUEUE_MSG_TYPE_V5_0:
		case SYNC_QUEUE_MSG_TYPE_V5_0_2:
		case SYNC_QUEUE_MSG_TYPE_V5_1:
			evt = new SyncQueueMsgEvt(type);
            break;

		case SYNC_GUAR_MSG_EVT_V6_0:
		case SYNC_GUAR_MSG_TYPE:
		    evt = new SyncGuarMsgEvt(type);
            break;

		case QUEUE_MSG_ACKED_TYPE:
		case QUEUE_MSG_ACKED_TYPE_V6_0:
			evt = new QueueMsgAckedEvt(type);
			break;

        case CONNECT_TYPE:
            evt = new ConnectEvt();
            break;

        case UNREGISTER_TYPE:
            evt = new UnregisterEvt();
            break;

		case IB_GUAR_ACK_DONE_TYPE:
		case IB_GUAR_ACK_XCHG_TYPE:
			// Both interbroker acknowledgement codes are passed to the hook, which chooses the
			// concrete class.
			evt = InterbrokerHook.constructIBLogEvent(type);
			break;

		case NO_DUP_COMMIT_BEG_TYPE:
		case NO_DUP_COMMIT_BEG_TYPE_V4_0:
		case NO_DUP_COMMIT_BEG_TYPE_V6_0:
			evt = new NoDupCommitBegEvt(type);
			break;

		case UNSUBSCRIBE_ALL_TYPE:
			evt = new UnsubscribeAllEvt();
			break;

		case SYNC_BEGIN_TYPE:
			evt = new SyncBeginEvt();
			break;

		case SYNC_END_TYPE:
			evt = new SyncEndEvt();
			break;

		case QUEUE_MSG_SEND_TYPE:
		case GR_GUAR_QUEUEACK_DONE_TYPE:
		case GR_GUAR_QUEUEACK_XCHG_TYPE:
		case GR_INDOUBT_QREENQUEUE_TYPE:
		case QUEUE_MSG_SEND_TYPE_V5_1:
			// Queue send and the routing acknowledgement and re-enqueue codes are built by
			// RouterManager from the code.
			evt = RouterManager.constructGRLogEvent(type);
			break;

		case QUEUE_MSG_MOVE_TYPE:
		case QUEUE_MSG_MOVE_TYPE_V5_1:
			evt = new QueueMsgMoveEvt(type);
			break;

	case QUEUE_MSG_MOVE_TO_TOPIC_TYPE_V7_0:
	    evt = new QueueMsgMoveToTopicEvt(type);
	    break;

        case TXN_PRECOMMIT_TYPE:
		case TXN_PRECOMMIT_TYPE_V500:
		case TXN_PRECOMMIT_TYPE_V6_0:
			evt = new TxnPrecommitEvt(type);
            break;

        case TXN_COMMIT_TYPE:
		case TXN_COMMIT_TYPE_V6_0:
            evt = new TxnCommitEvt(type);
            break;

        case SYNC_TXN_TYPE:
		case SYNC_TXN_TYPE_V3C1:
		case SYNC_TXN_TYPE_V500:
		case SYNC_TXN_TYPE_V6_0:
			evt = new SyncTxnEvt(type);
			break;

        case TXN_PREPARE_TYPE:
		case TXN_PREPARE_TYPE_V500:
		case TXN_PREPARE_TYPE_V6_0:
			evt = new TxnPrepareEvt(type);
            break;

	case TXN_ABORT_TYPE:
	case TXN_ABORT_TYPE_V6_0:
		evt = new TxnAbortEvt(type);
            break;

	case TXN_ABORT_BEGIN_TYPE:
		case TXN_ABORT_BEGIN_TYPE_V6_0:
		evt = new TxnAbortBeginEvt(type);
            break;

		case CHANNEL_TXN_SYNC_TYPE:
		case CHANNEL_TXN_SYNC_TYPE_V500:
		case CHANNEL_TXN_SYNC_TYPE_V6_0:
			evt = new ChannelTxnSyncEvt(type);
			break;

		case GLB_TXN_BEGIN_TYPE:
		case GLB_TXN_BEGIN_TYPE_V6_0:
            evt = new GlobalTxnBeginEvt(type);
            break;

		case GLB_TXN_ABORT_TYPE:
		case GLB_TXN_ABORT_TYPE_V6_0:
            evt = new GlobalTxnAbortEvt(type);
            break;

		case GLB_TXN_SYNC_TYPE:
		case GLB_TXN_SYNC_TYPE_V500:
		case GLB_TXN_SYNC_TYPE_V6_0:
            evt = new GlobalTxnSyncEvt(type);
            break;

		case GLB_TXN_COMMIT_TYPE:
		case GLB_TXN_COMMIT_TYPE_V6_0:
            evt = new GlobalTxnCommitEvt(type);
            break;

        case MSG_DELIVERED_TYPE:
            evt = new MsgDeliveredEvt();
            break;

		case DURABLE_DISCONNECT_TYPE:
            evt = new DurableDisconnectEvt();
            break;

		case GLB_TXN_PRECOMMIT_TYPE:
		case GLB_TXN_PRECOMMIT_TYPE_V500:
		case GLB_TXN_PRECOMMIT_TYPE_V6_0:
            evt = new GlobalTxnPrecommitEvt(type);
            break;

		case GLB_TXN_PREPARE_TYPE:
		case GLB_TXN_PREPARE_TYPE_V500:
		case GLB_TXN_PREPARE_TYPE_V6_0:
            evt = new GlobalTxnPrepareEvt(type);
            break;

		case PROXY_DOUBT_RESOLVED_TYPE:
			evt = new ProxyDoubtResolvedEvt();
			break;

		case UNFILTERED_TYPE:
            evt = new UnfilteredEvt();
			break;

        case CONNECTION_ID_TYPE:
            evt = new ConnectionIdEvt();
            break;

	case BATCH_SPLIT_TYPE:
	    evt = new BatchSplitEvt();
	    break;

	case DURABLE_SMO_UPDATE_TYPE:
	    evt = new DurableSMOUpdateEvt();
	    break;

	case DELETE_END_TYPE:
	    evt = new DeleteEndEvt();
	    break;

	case SYNC_SUBSCRIPTION_DELETE_TYPE:
	    evt = new SyncSubscriptionDeleteEvt();
	    break;

	case DELIVERY_LIST_TYPEV6_1:
		evt = new DeliveryListEvt(type);
		break;

	case DELIVERY_LIST_EVT_V6_2:
	case DELIVERY_LIST_EVT_V7_6_2_HF:
	case DELIVERY_LIST_EVT_V7_6_2_HF_V2:
		evt = new DeliveryListEvt(type);
		break;

	case DURABLE_STATS_TYPE:
	    evt = new DurableStatsEvent();
	    break;

	case SYNC_DELETE_MSG_EVT:
	case SYNC_DELETE_MSG_EVT_6_1:
		evt = new SyncDeleteMsgEvt(type);
		break;
	case REPLY_ACK_TYPE:
		evt = new ReplyAckEvt();
		break;
	case COUNTER_TYPE:
		evt = new CounterEvt();
		break;
	case SYNC_COUNTER_TYPE:
		evt = new SyncCounterEvt();
		break;
	case GUAR_MSG_EVT_V6_2:
	case GUAR_MSG_EVT_V7_6_2_HF:
	case GUAR_MSG_EVT_V7_6_2_HF_V2:
		evt = new GuarMsgEvt(type);
		break;

	case DURABLE_SUBSCRIPTION_MSG_TRIM_EVT_V7_0_2_99:
		evt = new DurableTrimEvt();
		break;
	case TXN_BEGIN_TYPE:
	case TXN_BEGIN_TYPE_V6_0:
		evt = new TxnBeginEvt(type);
		break;
	case GLB_TXN_END_TYPE_V6_0:
		evt = new GlobalTxnEndEvt(type);
		break;
	case GLB_TXN_JOIN_TYPE_V6_0:
		evt = new GlobalTxnJoinEvt(type);
		break;
	case GLB_TXN_SUSPEND_TYPE_V6_0:
		evt = new GlobalTxnSuspendEvt(type);
		break;
	case GLB_TXN_RESUME_TYPE_V6_0:
		evt = new GlobalTxnResumeEvt(type);
		break;

	case TEMP_QUEUE_CREATION_EVT:
		evt = new TempQueueCreationEvt();
		break;

	case TEMP_QUEUE_DELETION_EVT:
		evt = new TempQueueDeletionEvt();
		break;

	case SYNC_TEMP_QUEUE_EVT:
		evt = new SyncTempQueueEvt();
		break;

	case MSG_RESTORE_BEGIN_EVT:
		evt = new MsgRestoreBeginEvt();
		break;

	case MSG_RESTORE_END_EVT:
		evt = new MsgRestoreEndEvt();
		break;

	case SYNC_MSG_RESTORE_EVT:
		evt = new SyncMsgRestoreEvt();
		break;

	case GROUP_MSG_ALLOCATE_EVT:
		evt = new GroupMsgAllocationEvt();
		break;

	case GROUP_MSG_DEALLOCATE_EVT:
		evt = new GroupMsgDeallocationEvt();
		break;

	case SYNC_GROUP_MSG_ALLOCATE_EVT:
		evt = new SyncGroupMsgAllocationEvt();
		break;

	case SYNC_QUEUE_MSG_MOVE_TYPE:
		evt = new SyncQueueMsgMoveEvt();
		break;

	case SYNC_QUEUE_MSG_MOVE_TO_TOPIC_TYPE:
		evt = new SyncQueueMsgMoveToTopicEvt();
		break;

	case QUEUE_MSG_GROUP_ASSIGN_EVT:
		evt = new QueueMsgGroupAssignEvt();
		break;

	case QUEUE_MSG_GROUP_UNASSIGN_EVT:
		evt = new QueueMsgGroupUnassignEvt();
		break;

	case SYNC_QUEUE_MSG_GROUPS_EVT:
		evt = new SyncQueueMsgGroupsEvt();
		break;
		
	// remote master related events
	case RM_INBOUND_EVT:
	case RM_INBOUND_EVT_V7_5:
		evt = new RMInboundEvt(type);
		break;
		
	case RM_INBOUND_END_EVT:
	case RM_INBOUND_END_EVT_V7_5:
		evt = new RMInboundEndEvt(type);
		break;
		
	case SYNC_RM_INBOUND_EVT:
	case SYNC_RM_INBOUND_EVT_V7_5:
		evt = new SyncRMInboundEvt(type);
		break;
		
	case RM_OUTBOUND_EVT:
	case RM_OUTBOUND_EVT_V7_5:
		evt = new RMOutboundEvt(type);
		break;
		
	case RM_OUTBOUND_END_EVT:
	case RM_OUTBOUND_END_EVT_V7_5:
		evt = new RMOutboundEndEvt(type);
		break;
		
	case SYNC_RM_OUTBOUND_EVT:
	case SYNC_RM_OUTBOUND_EVT_V7_5:
		evt = new SyncRMOutboundEvt(type);
		break;
		
	case OPERATION_CONTEXT_ADD_EVT:
	case OPERATION_CONTEXT_ADD_EVT_V7_5:
		evt = new OperationContextAddEvt(type);
		break;
		
	case OPERATION_CONTEXT_REMOVE_EVT:
		evt = new OperationContextRemoveEvt(type);
		break;
		
	case SYNC_OPERATION_CONTEXT_EVT:
	case SYNC_OPERATION_CONTEXT_EVT_V7_5:
		evt = new SyncOperationContextEvt(SYNC_OPERATION_CONTEXT_EVT);
		break;
		
		// Reached by the AVAILABLE codes and any value not listed above, including corrupt type
		// fields.
		default:
			throw new EUnknownLogEventType(type + "");
		}

		return evt;
	}

	/**
	 *  Write this log event to an output stream.
     */
    public final void write2log(OutputStream os, long maxbytes)
		throws IOException, ELogEventTooLong
    {
		if (DEBUG) debug("WRITING");

        maxbytes -= BASELENGTH;
        if (maxbytes < 0) throw new ELogEventTooLong(this);

        short type = type();

        StreamUtil.writeLong(m_seqno, os);
        StreamUtil.writeShort(type, os);
		// The subclass must respect the reduced budget itself and throw ELogEventTooLong if its
		// body would exceed it.
		writeBodyToLog(os, maxbytes);
        StreamUtil.writeInt((int) m_seqno, os);

		if (CALLBACK) {
        	Object[] params = new Object[3];
        	params[0] = new Short(type);
        	params[1] = os;
        	params[2] = this;
        	callback("Log Event Written", 0, params);
		}
    }

    /**
     * Marks the event as logged unless it was canceled.
     */
	public synchronized boolean startLog()
	{
		if (m_canceled) return false;

		m_inQueue = false;
		m_flushState = NOTIFY_FALSE;
		m_logged = true;
		return true;
	}

    public void prepareToFire() {}

    /**
     * Runs once the event is on stable storage. The order matters: the log limiter is released
     * first, then waiters are woken, and onFlush runs last, so a thread returning from
     * waitForFlush can proceed before onFlush has finished.
     */
    public void exec()
    {
		if (CALLBACK) {
        	Object[]       params = new Object[1];
        	params[0] = this;
        	callback("Log Event Flushed", 1, params);
		}

       	AgentRegistrar.getAgentRegistrar().getLogManager().releaseLimiter(this);

		notifyFlushed();

		onFlush();
    }

    public boolean utilizeActionProcessor()
    {
        return false;
    }

    /**
     * Return the amount of memory in bytes used by this event while it is
     * being buffered for logging in memory or persistent storage.
     */
    public int memsize()
	{
		// The fixed 26 bytes are added to the subclass body size once and cached. The body size is
		// not recomputed afterwards, so the value reflects the body when memsize was first called.
		if (m_memsize == 0) m_memsize = 26 + memSizeBody();
		return m_memsize;
    }

    /**
     * Calculate the number of bytes required for this object when
     * serialized.  Total number of bytes for serialization is BASELENGTH
     * plus the result of this subclass version.
     */
    public final int serializedLength()
	{
		// Uses the 14-byte log framing constant, not the 12-byte stream header that streamLength
		// uses.
		return BASELENGTH + serializedSizeBody();
	}
	protected abstract int serializedSizeBody();

	/**
	 *  Write ourself to an output stream.
     */
    public final void writeToStream(OutputStream os) throws IOException
	{
		// The one-argument form always turns TTL conversion on.
		writeToStream(os, true);
	}
	/**
	 * Writes the stream header as 1 version byte, 8-byte sequence number, 2-byte type and the
	 * replicate-only boolean, then the body. readFromStream expects exactly this order.
	 */
	public final void writeToStream(OutputStream os, boolean tteTTLConvert)
		throws IOException
	{
		os.write(STREAM_VERSION);
		StreamUtil.writeLong(this.getSeqNo(), os);
		StreamUtil.writeShort(this.type(), os);
		StreamUtil.writeBoolean(m_replicateOnly, os);
		writeBodyToStream(os, tteTTLConvert);
	}
	protected abstract void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
		throws IOException;

	/**
	 *  Returns an initialized log event from an input stream.
     */
    public static final IStateEvent readFromStream(InputStream is, boolean tteTTLConvert)
		throws IOException, EMgramFormatError
	{
		LogEvent	le = null;
		byte        version = StreamUtil.readByte(is);
		long        seqno = StreamUtil.readLong(is);
		short       type = StreamUtil.readShort(is);

		boolean		isReplicateOnly = false;
		// Streams with a version below 2 carry no replicate-only byte, so reading it there would
		// consume the first body byte.
		if (version >= 2){
			isReplicateOnly = StreamUtil.readBoolean(is);
		}
		le = LogEvent.getEventObject(type);
		le.readBodyFromStream(is, tteTTLConvert);
		// The sequence number and flag are applied only after the body is decoded, so body
		// decoding sees the default sequence number of -1 rather than the stored value.
		le.setSeqNo(seqno);
		le.setReplicateOnly(isReplicateOnly);
		return le;
	}
	protected abstract void readBodyFromStream(InputStream is, boolean tteTTLConvert)
		throws IOException, EMgramFormatError;

	@Override
	public String toString()
	{
		String s = getClass().getName();
		// Keeps only the simple class name. If the name has no dot, lastIndexOf returns -1 and the
		// whole name is used.
		return s.substring(s.lastIndexOf(".") +1) + " seqno = " + m_seqno + " : " ;
	}

	/**
	 * Amount of bytes the log event takes up on disk or storage object.
	 */
	public final int length()
	{
		// Reports the stream size, not the log size: the same event counts 12 header bytes here
		// but 14 framing bytes in serializedLength.
		return streamLength();
	}
	public int streamLength()
	{
		// 12 is the stream header: 1 version byte + 8 sequence bytes + 2 type bytes + 1
		// replicate-only byte, so keep this in step with writeToStream if the header
		// changes.
		return 12 + streamSizeBody();
	}
	protected abstract int streamSizeBody();

}
