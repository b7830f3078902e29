package progress.message.zclient;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.VersionData;

/**
** Client connection parameters sent by the client at connect time.
*/

public final class ClientConnectParms implements IResumeCredentials, Cloneable
{
    /**
     * Format version written by serialize; a value below 2 omits the product name and version
     * fields on both write and read.
     */
    static final byte CURRENT_VERSION = 2;

    /**
    ** version.  This field is defaulted to the current version;
    ** unserialize sets it from the stream, and it selects the
    ** serialized format.
    */
    private short m_version = CURRENT_VERSION;

    /** max bytes allowed before blocking sends */
    private long m_clientTransactionBufferSize;

    /** Fault-Tolerant Reconnect timeout */
    private long m_faultTolerantReconnectTimeout;

    /** Initial connect timeout */
    private long m_initialConnectTimeout;

    /** If a reconnect, this is the socket id that we wish to resume */
    private long m_resumeSocketId;

    /** If a reconnect, this is the sequence number that we wish to resume */
    private long m_clientResumeSeqNr;

    /** product name, and version information: */
    private String m_name;
    private short m_majorVersion;
    private byte m_minorVersion;
    private byte m_pointVersion;
    private int m_buildNumber;

    public ClientConnectParms()
    {
        // for serialization
    }

    /**
     * Fills in a fixed product name and version so the server receives them when the version is 2
     * or more; the initial connect timeout is left at 0.
     */
    public ClientConnectParms(long clientTransactionBufferSize,
                              long faultTolerantReconnectTimeout,
                              long resumeSocketId,
                              long clientResumeSeqNr)
    {
        m_clientTransactionBufferSize = clientTransactionBufferSize;
        m_faultTolerantReconnectTimeout = faultTolerantReconnectTimeout;

        m_resumeSocketId = resumeSocketId;
        m_clientResumeSeqNr = clientResumeSeqNr;

        m_name = "SonicMQ/Java";
        m_majorVersion = 8;
        m_minorVersion = 5;
        m_pointVersion = 1;
        m_buildNumber = 548;
    }

    public long getClientTransactionBufferSize() { return m_clientTransactionBufferSize; }
    public long getFaultTolerantReconnectTimeout() { return m_faultTolerantReconnectTimeout; }
    public long getInitialConnectTimeout() { return m_initialConnectTimeout; }
    /**
    * If a reconnect, this is the socket id that we wish to resume
    */
    public long getResumeSocketId() { return m_resumeSocketId; }  // from IResumeCredentials
    /**
    * If a reconnect, this is the sequence number that we wish to resume
    */
    public long getClientResumeSeqNr() { return m_clientResumeSeqNr; }  // from IResumeCredentials

    public void setClientTransactionBufferSize(long clientTransactionBufferSize) { m_clientTransactionBufferSize = clientTransactionBufferSize; }
    public void setFaultTolerantReconnectTimeout(long faultTolerantReconnectTimeout) { m_faultTolerantReconnectTimeout = faultTolerantReconnectTimeout; }
    public void setInitialConnectTimeout(long initialConnectTimeout) { m_initialConnectTimeout = initialConnectTimeout; }

    /**
    ** used to restore from reconnect credentials...
    */
    public void setResumeSocketId(long resumeSocketId) { m_resumeSocketId = resumeSocketId; }
    /**
    ** used to restore from reconnect credentials...
    */
    public void setClientResumeSeqNr(long clientResumeSeqNr) { m_clientResumeSeqNr = clientResumeSeqNr; }

    /**
    ** Get the version; set from the stream at unserialization time.
    */
    public short getVersion() { return m_version; }

    /**
    ** sets the version number, which selects the format written by serialize.
    */
    public void setVersion(short vers) {m_version = vers;}

    /**
     * Field order must match serialize exactly: short version, four longs, then the product fields
     * only when version is 2 or more.
     */
    public static ClientConnectParms unserialize(DataInput in) throws IOException
    {
        ClientConnectParms parms = new ClientConnectParms();
        // The version is read first because it decides whether the product fields follow.
        parms.m_version = in.readShort();
        parms.m_clientTransactionBufferSize = in.readLong();
        parms.m_faultTolerantReconnectTimeout = in.readLong();
        parms.m_resumeSocketId = in.readLong();
        parms.m_clientResumeSeqNr = in.readLong();
        // For an older version the product fields stay null and 0, so getProductVersion returns
        // null.
        if (parms.m_version >= 2) {
            parms.m_name = in.readUTF();
            parms.m_majorVersion = in.readShort();
            parms.m_minorVersion = in.readByte();
            parms.m_pointVersion = in.readByte();
            parms.m_buildNumber = in.readInt();
        }
        return parms;
    }

    /**
     * The initial connect timeout is never written, so it is 0 after a round trip through
     * unserialize.
     */
    public void serialize(OutputStream os) throws IOException
    {
        StreamUtil.writeShort(m_version, os);
        StreamUtil.writeLong(m_clientTransactionBufferSize, os);
        StreamUtil.writeLong(m_faultTolerantReconnectTimeout, os);
        StreamUtil.writeLong(m_resumeSocketId, os);
        StreamUtil.writeLong(m_clientResumeSeqNr, os);
        if (m_version >= 2) {
            StreamUtil.writeUTF(m_name, os);
            StreamUtil.writeShort(m_majorVersion, os);
            StreamUtil.writeByte(m_minorVersion, os);
            StreamUtil.writeByte(m_pointVersion, os);
            StreamUtil.writeInt(m_buildNumber, os);
        }
    }

    /**
     * Same layout as the DataInput overload; the two readers must be changed together.
     */
    public static ClientConnectParms unserialize(InputStream in) throws IOException
    {
        ClientConnectParms parms = new ClientConnectParms();

        parms.m_version = StreamUtil.readShort(in);
        parms.m_clientTransactionBufferSize = StreamUtil.readLong(in);
        parms.m_faultTolerantReconnectTimeout = StreamUtil.readLong(in);
        parms.m_resumeSocketId = StreamUtil.readLong(in);
        parms.m_clientResumeSeqNr = StreamUtil.readLong(in);
        if (parms.m_version >= 2) {
            parms.m_name = StreamUtil.readUTF(in);
            parms.m_majorVersion = StreamUtil.readShort(in);
            parms.m_minorVersion = StreamUtil.readByte(in);
            parms.m_pointVersion = StreamUtil.readByte(in);
            parms.m_buildNumber = StreamUtil.readInt(in);
        }
        return parms;
    }

    /**
     * Counts the version short, the name bytes plus 2, four longs (32) and 8 more for the product
     * version fields, matching the bytes written by serialize when the version is 2 or more.
     */
    public int length()
    {
        int size;
        // The name is null when built with the no-argument constructor or read from a version
        // below 2.
        size = StringUtil.lengthUTF(m_name);
        return 2 + size+2 + 8+8+8+8 + 8;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // No comma follows the version, so it runs into "TX Buffer" in the output.
        sb.append("Version="+m_version);
        sb.append("TX Buffer="+m_clientTransactionBufferSize);
        sb.append(",FT Reconnect="+m_faultTolerantReconnectTimeout);
        sb.append(",Init connect="+m_initialConnectTimeout);
        sb.append(",Resume sockid="+m_resumeSocketId);
        sb.append(",Resume seqnr="+m_clientResumeSeqNr);
        sb.append(",Name="+m_name);
        sb.append(",pdtVers= "+m_majorVersion + "." + m_minorVersion + "." + m_pointVersion + " B " + m_buildNumber);
        return sb.toString();
    }

    /**
     * Shallow copy; every field is a primitive or an immutable String, so the copy shares no
     * mutable state.
     */
    public Object clone()
    {
        try{ return super.clone(); }
        catch (CloneNotSupportedException ex) { throw new InternalError(); }
    }


    public VersionData getProductVersion()
    {
        // A major version of 0 means no product version was sent (version below 2 or a
        // default-built object).
        if ( m_majorVersion == 0) {
            return null;
        }
        else {
            return new VersionData(m_name, m_majorVersion, m_minorVersion,
                                          m_pointVersion, m_buildNumber);
        }
    }



}
