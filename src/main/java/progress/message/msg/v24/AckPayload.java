/*
 * Holds the payload of an ACK mgram. The payload is an optional pre-body followed by a fixed
 * 16-byte body: a 6-byte guaranteed tracking number when the mgram is guaranteed, then a 4-byte
 * transaction id when it has a transaction. Body setters write straight into the encoded body
 * buffer. Pre-body values are cached as bytes, rebuilt by sync() whenever they are marked dirty,
 * and patched in place by setGuarenteed/setTxn when the cache is current. toByteArray and length
 * call sync first, so they always see current pre-body values.
 */
package progress.message.msg.v24;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * Defines the payload which is sent as part of ACK mgrams
 */

public final class AckPayload extends Payload implements IAckHandle
{
    /**
     * The 16 bytes are a 6-byte tracking number at 0, a 2-byte err at 6 and an 8-byte client id at
     * 8 through 15.
     */
    private final byte ACK_PAYLOAD_LENGTH = 16;

    //layout offsets within the body buffer
    static private int s_trackingPos = 0;
    static private int s_errPos      = s_trackingPos + 6;  //6-byte tracking at 0, err follows at 6
    static private int s_clientIdPos = s_errPos + 2;       //short err at 6, client id follows at 8


    /**
     * Starts dirty, so the first sync builds the pre-body cache from the fields.
     */
    private boolean m_preBodyDirty   = true;
    private byte[]  m_preBodyBuffer  = null;

    private long    m_guarTrackingNum = -1;
    /**
     * Set by sync when the cached pre-body holds the guaranteed tracking number; setTxn uses it to
     * locate the txn id.
     */
    private boolean m_isGuarenteedInit= false;

    private long    m_trackingNum;
    private short   m_err;
    private long    m_clientID;

    private int     m_txnId;
    private boolean m_hasTxnIdInit = false;

    private byte[]  m_bodyBuffer = new byte[ACK_PAYLOAD_LENGTH];
    private boolean m_bodyDirty;

    /**
     * Constructs an empty ACK payload for the given mgram.
     */
    public AckPayload(Mgram m)
    {
        super(m);
    }

    @Override
    public Object clone(Mgram m) throws CloneNotSupportedException
    {
        // super.clone copies fields shallowly, so the mgram link and both buffers are replaced
        // below.
        AckPayload ap = (AckPayload)super.clone();
        ap.m_mgram = m;

        // The cached pre-body is copied only when it is current; otherwise the clone keeps the
        // dirty flag and rebuilds from its copied fields on its next sync.
        if (m_preBodyBuffer != null && !m_preBodyDirty)
        {
            ap.m_preBodyBuffer = new byte[m_preBodyBuffer.length];
            System.arraycopy(m_preBodyBuffer, 0,
                             ap.m_preBodyBuffer, 0, m_preBodyBuffer.length);
        }
        else
        {
            ap.m_preBodyBuffer = null;
        }

        // Deep copy, so setters on the clone do not change this payload's encoded body.
        ap.m_bodyBuffer = new byte[m_bodyBuffer.length];
        System.arraycopy(m_bodyBuffer, 0, ap.m_bodyBuffer, 0, m_bodyBuffer.length);

        return ap;
    }

    @Override
    void initPayloadFromStream(InputStream is)
            throws IOException, EMgramFormatError
    {

        // The read order (guaranteed tracking, transaction id, then the 16-byte body) must match
        // the order used by writePreBodyToStream.
        if (m_mgram.isGuarenteed())
        {
            m_guarTrackingNum = StreamUtil.read6ByteLong(is);
            m_preBodyDirty = true;
        }

        if (m_mgram.hasTxn())
        {
            m_txnId = StreamUtil.readInt(is);
            m_preBodyDirty = true;
        }

        StreamUtil.readBytes(is, m_bodyBuffer, 0, ACK_PAYLOAD_LENGTH);
        // Decodes the body so the getters agree with the bytes just read.
        m_trackingNum = ArrayUtil.read6ByteLong(m_bodyBuffer,s_trackingPos);
        m_err = ArrayUtil.readShort(m_bodyBuffer, s_errPos);
        m_clientID = ArrayUtil.readLong(m_bodyBuffer, s_clientIdPos);
        m_mgram.setStatus(3);
    }

    @Override
    void setGuarenteed(long tracking)
    {
        // In-place patching needs a current cache that already contains the tracking number, which
        // sits at offset 0.
        if (m_isGuarenteedInit && !m_preBodyDirty)
        {
            //fast, no allocations
            ArrayUtil.write6ByteLong(m_preBodyBuffer, 0, tracking);
        }
        else
        {
            //needs to be synced
            m_preBodyDirty = true;
        }

        m_guarTrackingNum = tracking;
    }

    @Override
    long getGuarenteedTrackingNum()
    {
        return m_guarTrackingNum;
    }

    @Override
    byte[] toByteArray()
    {
        int offset = 0;
        int preBodyLength = 0;

        sync();

        if (m_preBodyBuffer != null)
        {
            preBodyLength += m_preBodyBuffer.length;
        }
        // Example: a guaranteed mgram with a transaction has a 10-byte pre-body, giving a 26-byte
        // result.
        byte[] result = new byte[ACK_PAYLOAD_LENGTH + preBodyLength];

        if (preBodyLength > 0)
        {
            System.arraycopy(m_preBodyBuffer, 0, result, 0, preBodyLength);
            offset += preBodyLength;
        }

        System.arraycopy(m_bodyBuffer, 0, result, offset, ACK_PAYLOAD_LENGTH);

        return result;
    }

    @Override
    void sync()
    {
        // If the prebody is dirty, write it to a byte array so it can be 'cached'
        if (m_preBodyDirty)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try
            {
                writePreBodyToStream(bos);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            m_preBodyBuffer = bos.toByteArray();

            // These flags record which fields the new cache contains, so later setters can patch
            // it without reallocating.
            if (m_mgram.isGuarenteed())
                m_isGuarenteedInit = true;
            if (m_mgram.hasTxn())
                m_hasTxnIdInit = true;

            m_preBodyDirty = false;
        }
    }

    private void writePreBodyToStream(OutputStream os) throws IOException
    {
        // When dirty, this encodes from the fields, which is how sync fills its buffer. Otherwise
        // it replays the cache, and writes nothing if there is no cache.
        if (m_preBodyDirty)
        {
            boolean isGuarenteed = m_mgram.isGuarenteed();
            boolean isTxn = m_mgram.hasTxn();

            if (isGuarenteed)
                StreamUtil.write6ByteLong(m_guarTrackingNum, os);
            if (isTxn)
                StreamUtil.writeInt(m_txnId, os);
        }
        else if (m_preBodyBuffer != null)
        {
            os.write(m_preBodyBuffer);
        }
    }

    @Override
    void writeToStream(OutputStream os) throws IOException
    {
        // No sync here: a dirty pre-body is written straight from the fields without refreshing
        // the cache.
        writePreBodyToStream(os);
        os.write(m_bodyBuffer);
    }

    @Override
    void setTxn(int tid)
    {
        if (m_hasTxnIdInit && !m_preBodyDirty)
        {
            // The txn id follows the 6-byte guaranteed tracking number when that is present, and
            // sits at offset 0 otherwise.
            if (m_isGuarenteedInit)
                ArrayUtil.writeInt(m_preBodyBuffer, 6, tid);
            else
                ArrayUtil.writeInt(m_preBodyBuffer, 0, tid);
        }
        else
        {
            m_preBodyDirty = true;
        }

        m_txnId = tid;
    }

    @Override
    public int length()
    {
        // Examples: 16 with no pre-body, 20 with a transaction only, 22 when guaranteed only, 26
        // with both.
        sync();

        int length = 0;

        if (m_preBodyBuffer != null)
            length += m_preBodyBuffer.length;

        return length + m_bodyBuffer.length;
    }

    //-------------------------------------------------------------------------

    /**
    * returns the client ID.
    */
    public long getClientID()
    {
        return m_clientID;
    }

    /**
    * sets the client ID.
    */
    public void setClientID(long id)
    {
        m_clientID = id;
        // Each body setter updates the field and its encoded bytes together, because the body
        // takes no part in dirty tracking.
        ArrayUtil.writeLong(m_bodyBuffer, s_clientIdPos, m_clientID);
    }

    /**
    * returns the err code
    */
    public short getErr()
    {
        return m_err;
    }

    /**
    * sets the err code
    */
    public void setErr(short err)
    {
        m_err = err;
        ArrayUtil.writeShort(m_bodyBuffer, s_errPos, m_err);
    }

    /**
    * returns the tracking number.
    */
    public long getTrackingNumber()
    {
        return m_trackingNum;
    }

    /**
    * sets the tracking number
    */
    public void setTrackingNumber(long number)
    {
        m_trackingNum = number;
        ArrayUtil.write6ByteLong(m_bodyBuffer, s_trackingPos, m_trackingNum);
    }

    /**
    * returns this payload, which is its own ack handle
    */
    @Override
    public IAckHandle getAckHandle()
    {
        return this;
    }

    /**
     * @return false, as subject ACKs are not supported here
     */
    public boolean isSubjectAck()
    {
        return false;
    }

    /**
     * @return -1, as subject ACKs are not supported here
     */
    public short getSubjectTracking()
    {
        return -1;
    }

    /**
     * throws EAssertFailure, as subject ACKs are not supported here
     */
    public void setSubjectTracking(short subjectTracking)
    {
        throw new EAssertFailure("INVALID_OPERATION");
    }

}
