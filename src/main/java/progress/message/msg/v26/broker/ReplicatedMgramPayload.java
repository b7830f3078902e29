package progress.message.msg.v26.broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import progress.message.msg.IMgram;
import progress.message.msg.IReplicatedMgramHandle;
import progress.message.msg.MgramFactory;
import progress.message.msg.StreamUtilCounter;
import progress.message.msg.v26.Mgram;
import progress.message.msg.v26.Payload;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * The payload of a replicated mgram: another mgram sent on to the standby broker, in its stored
 * (serialized) form after the tte/ttl convert flag.
 */
final class ReplicatedMgramPayload extends Payload implements IReplicatedMgramHandle
{
    /**
     * Base object size used by memoryLength; the replicated mgram's own size is added to it.
     */
    static final int s_replicatedMgramPayloadMemSize =
        MemoryUtil.estimateBaseSize(ReplicatedMgramPayload.class);

    private IMgram m_replicated;
    private boolean m_tteTTLConvert;

    /** A payload to be read from a stream. */
    ReplicatedMgramPayload(Mgram m)
    {
        super(m);
    }

    ReplicatedMgramPayload(Mgram m, IMgram replicated, boolean tteTTLConvert)
    {
        super(m);
        m_replicated = replicated;
        m_tteTTLConvert = tteTTLConvert;
    }

    public IMgram getReplicatedMgram()
    {
        return m_replicated;
    }

    public IReplicatedMgramHandle getReplicatedMgramHandle()
    {
        return this;
    }

    /** Never dirty: the payload is written from the replicated mgram each time. */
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
        return s_replicatedMgramPayloadMemSize + (m_replicated == null ? 0 : m_replicated.memoryLength());
    }

    public int length()
    {
        // Serializes the whole replicated mgram on every call; a write failure yields 0.
        byte[] bytes = toByteArray();
        return bytes == null ? 0 : bytes.length;
    }

    public void writeToStream(OutputStream os) throws IOException
    {
        // The convert flag goes first because the reader needs it before it can unserialize the
        // mgram's TTE.
        StreamUtil.writeBoolean(m_tteTTLConvert, os);
        MgramFactory.getMgramFactory().serialize(os, m_replicated, m_tteTTLConvert);
    }

    protected void initPayloadFromStream(InputStream is, StreamUtilCounter c)
        throws IOException, EMgramFormatError
    {
        m_tteTTLConvert = StreamUtil.readBoolean(is);
        m_replicated = MgramFactory.getMgramFactory().unserialize(is, m_tteTTLConvert);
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
            return null;
        }
    }

    public void dump()
    {
        PrintStream log = SessionConfig.getLog();
        // Locked on the log so output from other threads does not interleave with this line.
        synchronized (log)
        {
            log.print("Replicated mgram: " + m_replicated);
        }
    }
}
