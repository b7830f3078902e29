package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IMgram;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Syncpoint record: a queue message move whose log write was still in progress when the syncpoint began. The body is that of QueueMsgMoveEvt.
 */
public class SyncQueueMsgMoveEvt extends LogEvent
{
    private String m_newQueueName;
    private IMgram m_msg;
    private long m_oldTracking;
    private boolean m_isNewTempQueue;
    private short m_eventType = SYNC_QUEUE_MSG_MOVE_TYPE;

    /** Used when reading. */
    SyncQueueMsgMoveEvt()
    {
    }

    /**
     * @param newQueueName the queue the message goes to
     * @param msg the message
     * @param oldTracking the tracking number of the copy that is removed, 0 when it stays
     * @param isNewTempQueue whether the new queue is temporary
     */
    public SyncQueueMsgMoveEvt(String newQueueName, IMgram msg, long oldTracking, boolean isNewTempQueue)
    {
        m_newQueueName = newQueueName;
        m_msg = msg;
        m_oldTracking = oldTracking;
        m_isNewTempQueue = isNewTempQueue;
        // The replicate-only flag is taken from the message and is not part of the body; reading
        // sets it again the same way.
        setReplicateOnly(msg.isNonPersistentReplicated());
    }

    public String getNewQueueName() { return m_newQueueName; }

    public IMgram getMessage() { return m_msg; }

    public long getOldTracking() { return m_oldTracking; }

    public boolean isNewTempQueue() { return m_isNewTempQueue; }

    public short type()
    {
        return SYNC_QUEUE_MSG_MOVE_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncQueueMsgMove(this);
    }

    public void saveMemory()
    {
        // Skipped while no message has been set or read.
        if (m_msg != null)
            m_msg.saveMemory();
    }

    private int baseSize()
    {
        // The UTF queue name, 1 for the temp-queue flag and 8 for the old tracking number. The
        // message follows these fields.
        return StringUtil.lengthUTF(m_newQueueName) + 1 + 8;
    }

    protected int memSizeBody()
    {
        // 32 bytes over the serialized size is an in-memory estimate.
        return 32 + baseSize() + m_msg.serializedLength();
    }

    protected int serializedSizeBody()
    {
        return baseSize() + m_msg.serializedLength();
    }

    protected int streamSizeBody()
    {
        // The stream form is sized by the message's network length, while the log form is sized by
        // its serialized length.
        return baseSize() + m_msg.networkLength();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // The order must match readBodyFromStream: name, flag, tracking number, then the message
        // last.
        StreamUtil.writeUTF(m_newQueueName, os);
        StreamUtil.writeBoolean(m_isNewTempQueue, os);
        StreamUtil.writeLong(m_oldTracking, os);
        MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException, EMgramFormatError
    {
        // Interned, so recovered records for the same queue share one String.
        m_newQueueName = StreamUtil.readUTF(is).intern();
        m_isNewTempQueue = (true) ? StreamUtil.readBoolean(is) : false;
        m_oldTracking = StreamUtil.readLong(is);
        m_msg = MgramSerializer.getMgramSerializer().unserialize(is, tteTTLConvert);
        // The recovered message is bound to the queue named in this record.
        m_msg.getBrokerHandle().setLocalQueueName(m_newQueueName);
        setReplicateOnly(m_msg.isNonPersistentReplicated());
    }

    public String toString()
    {
        return super.toString() + "SyncQueueMsgMoveEvt queue= " + m_newQueueName + " oldTracking= " + m_oldTracking;
    }
}
