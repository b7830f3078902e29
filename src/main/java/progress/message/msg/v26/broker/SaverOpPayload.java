package progress.message.msg.v26.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.IReplicateableSaverOp;
import progress.message.broker.durable.DurableRemoveOp;
import progress.message.msg.ISaverOpHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.Payload;
import progress.message.util.MemoryUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISaverOp;
import progress.message.zclient.SessionConfig;

/**
 * The payload of a database mgram: a saver operation replicated to the standby broker. It is
 * written as the operation's type byte followed by the operation; the type tells which saver
 * rebuilds it (the queue message saver for 0, 1, 2, 11 and 12, a durable remove for 10, the
 * message saver for the others).
 */
final class SaverOpPayload extends Payload implements ISaverOpHandle
{
    /**
     * Base object size used by memoryLength; the operation's own size is added to it.
     */
    static final int s_saverOpPayloadMemSize = MemoryUtil.estimateBaseSize(SaverOpPayload.class);

    private IReplicateableSaverOp m_op;
    /** the replication tracking number, written after the type byte when the mgram is guaranteed */
    private long m_trackingNum;

    /** A payload to be read from a stream. */
    SaverOpPayload(Mgram m)
    {
        super(m);
    }

    public ISaverOp getSaverOp()
    {
        return m_op;
    }

    public void setSaverOp(ISaverOp op)
    {
        m_op = (IReplicateableSaverOp)op;
    }

    public ISaverOpHandle getSaverOpHandle()
    {
        return this;
    }

    public void setGuarenteed(long tracking)
    {
        m_trackingNum = tracking;
    }

    public long getGuarenteedTrackingNum()
    {
        return m_trackingNum;
    }

    /** Never dirty: the payload is written from the operation each time. */
    protected boolean isDirty()
    {
        // No serialized bytes are kept, so there is nothing to go stale.
        return false;
    }

    protected void syncPayload()
    {
    }

    protected int memoryLength()
    {
        return s_saverOpPayloadMemSize + (m_op == null ? 0 : m_op.memsize());
    }

    public int length()
    {
        // One type byte, 6 tracking bytes when guaranteed, then the operation. For example, a
        // guaranteed 40-byte operation gives 47.
        return 1 + (m_mgram.isGuarenteed() ? 6 : 0) + m_op.length();
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        // write(int) sends only the low 8 bits of the type.
        os.write(m_op.getType());
        // Whether the tracking number is present depends on the mgram's guaranteed flag, on both
        // write and read, so that flag must be set before this payload is written or read.
        if (m_mgram.isGuarenteed())
            progress.message.util.StreamUtil.write6ByteLong(m_trackingNum, os);
        m_op.writeToStream(os);
    }

    protected void initPayloadFromStream(InputStream is, StreamUtilCounter c)
        throws IOException, EMgramFormatError
    {
        // read() returns -1 at end of stream, which means there is no operation at all.
        int type = is.read();
        if (type < 0)
            throw new EMgramFormatError("saver operation type missing");
        if (m_mgram.isGuarenteed())
            m_trackingNum = progress.message.util.StreamUtil.read6ByteLong(is);
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();
        Object op;
        switch (type)
        {
            case 0:
            case 1:
            case 2:
            case 11:
            case 12:
                // The type byte is passed on so the saver builds the matching operation kind.
                op = reg.getQueueMsgSaver().buildQMsgSaverOp((byte)type, is);
                break;
            case 10:
                DurableRemoveOp remove = new DurableRemoveOp();
                remove.readFromStream(is);
                op = remove;
                break;
            default:
                op = reg.getMsgSaver().buildMsgSaverOp((byte)type, is);
                break;
        }
        // This also rejects a null from a builder, because instanceof is false for null.
        if (!(op instanceof IReplicateableSaverOp))
            throw new EMgramFormatError("unknown saver operation type " + type);
        m_op = (IReplicateableSaverOp)op;
    }

    protected byte[] toByteArray()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            writeToStream(baos);
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            // A write failure yields null rather than an exception.
            return null;
        }
    }

    public void dump()
    {
        PrintStream log = SessionConfig.getLog();
        synchronized (log)
        {
            log.print("Saver operation: " + m_op);
        }
    }
}
