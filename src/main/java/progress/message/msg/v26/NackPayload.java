/*
 * Nack payload carrying a single tracking number. The number is kept both as a long and as a
 * 6-byte buffer; reading from a stream fills both, and each setter updates both, so no sync work
 * is left for later. The buffer is what gets written and copied out, and the number is exchanged
 * as a property map under one key for format conversion. Ack-handle setters and getters for client
 * ID, error and subject tracking throw assertion failures.
 */
package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import progress.message.msg.IAckHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.MemoryUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.prAccessor;

/**
 * Payload carrying the tracking number of a nacked mgram.
 */
public final class NackPayload extends Payload implements IAckHandle
{
    /**
     * Six bytes are written with write6ByteLong, so only the low 48 bits of the tracking number
     * are stored.
     */
    public static final int NACK_PAYLOAD_LENGTH = 6;

    /**
     * Tracking number of the Nack
     */
    private long m_trackingNum;
    private byte[] m_payload = new byte[NACK_PAYLOAD_LENGTH];
    static final int s_nackMemSize = MemoryUtil.estimateBaseSize(NackPayload.class);

    @Override
    protected void dump()
    {
        PrintStream log = SessionConfig.getLog();

        synchronized(log) {
            log.println("Nacked Tracking Number: " + getTrackingNumber());
        }
    }

    /**
     * Construct a NackPayload over the given Mgram
     * @param m the Mgram
     */
    public NackPayload(Mgram m)
    {
        super(m);
    }

    /**
     * @return the fixed length of the Payload
     */
    @Override
    public int length()
    {
        return NACK_PAYLOAD_LENGTH;
    }

    @Override
    protected int memoryLength()
    {
        sync();
        // Estimated object size plus the 6-byte buffer.
        return s_nackMemSize + NACK_PAYLOAD_LENGTH;
    }

    @Override
    protected boolean isDirty()
    {
        // Setters write straight into the buffer, so there is never pending state to flush.
        return false;
    }

    /**
     * Read the Payload off the InputStream
     * @param is the InputStream
     */
    @Override
    protected void initPayloadFromStream(InputStream is, StreamUtilCounter sc) throws IOException, EMgramFormatError
    {
        StreamUtil.readBytes(is, m_payload, 0, NACK_PAYLOAD_LENGTH);
        // The long is decoded from the same 6 bytes just read into the buffer.
        m_trackingNum = ArrayUtil.read6ByteLong(m_payload, 0);
    }

    /**
     * Create a byte array representation of this Payload.
     * @return the byte array representation
     */
    @Override
    public byte[] toByteArray()
    {
        sync();
        byte[] result = new byte[NACK_PAYLOAD_LENGTH];

        // A copy is returned so callers cannot change the stored bytes.
        System.arraycopy(m_payload, 0, result, 0, NACK_PAYLOAD_LENGTH);

        return result;
    }

    @Override
    public Object clone(Mgram m) throws CloneNotSupportedException
    {
        // The shallow clone is pointed at the new owning mgram and given its own buffer, so the
        // two payloads do not share bytes.
        NackPayload ap = (NackPayload)super.clone();
        ap.m_mgram = m;

        if (m_payload != null) {
            ap.m_payload = new byte[m_payload.length];
            System.arraycopy(m_payload, 0, ap.m_payload, 0, m_payload.length);
        }

        return ap;
    }

    /**
     * Nothing to sync.
     */
    @Override
    protected void syncPayload() { }

    byte[] getRawPayload()
    {
        sync();
        // Returns the internal buffer itself, not a copy.
        return m_payload;
    }

    /**
     * Write this Payload to an OutputStream
     * @param os the OutputStream
     */
    @Override
    public void writeToStream(OutputStream os) throws IOException
    {
        sync();
        os.write(m_payload);
    }

    public void setClientID(long id)
    {
        // Nack payloads hold only a tracking number, so every other ack field is rejected.
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public long getClientID()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setErr(short err)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public short getErr()
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public boolean isSubjectAck()
    {
        return false;
    }

    public short getSubjectTracking()
    {
        // -1 is returned because subject tracking is never set here.
        return -1;
    }

    public long getTrackingNumber()
    {
        return m_trackingNum;
    }

    public void setSubjectTracking(short subjectTracking)
    {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
    }

    public void setTrackingNumber(long number)
    {
        m_trackingNum = number;
        // The buffer is rewritten at once so it matches the long.
        setTrackingNumber(number, m_payload);
    }

    public static void setTrackingNumber(long number, byte[] buffer)
    {
        // Writes at offset 0, so the buffer must hold at least 6 bytes.
        ArrayUtil.write6ByteLong(buffer, 0, number);
    }

    @Override
    public IAckHandle getAckHandle()
    {
        return this;
    }

    @Override
    public HashMap getPayloadProperties()
    {
        HashMap result = new HashMap();
        result.put("ACK_TRACKING_NUMBER", new Long(m_trackingNum));
        return result;
    }

    public void setPayloadProperties(HashMap map)
    {
        // The map must hold a Long under this key; a missing entry makes the unboxing throw.
        m_trackingNum = ((Long)map.get("ACK_TRACKING_NUMBER")).longValue();
        setTrackingNumber(m_trackingNum, m_payload);
    }
}
