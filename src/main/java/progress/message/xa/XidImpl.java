package progress.message.xa;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A copy of a transaction manager's Xid that the client sends to the broker (in XA transaction
 * requests) and gets back (from recover). Two Xids are equal when their format id, global
 * transaction id and branch qualifier are.
 */
public class XidImpl implements Xid, Serializable
{
    static final long serialVersionUID = 3195542338105294361L;

    private int m_formatId;
    /**
     * Never null: the constructors and readbody always set an array, so writebody, equals and hex
     * need no null checks.
     */
    private byte[] m_gtrid = new byte[0];
    private byte[] m_bqual = new byte[0];

    /** An empty Xid, to be filled by readbody. */
    public XidImpl()
    {
    }

    public XidImpl(Xid xid)
    {
        m_formatId = xid.getFormatId();
        m_gtrid = copy(xid.getGlobalTransactionId());
        m_bqual = copy(xid.getBranchQualifier());
    }

    /**
     * A null array from the source Xid becomes an empty one; anything else is cloned.
     */
    private static byte[] copy(byte[] b)
    {
        return b == null ? new byte[0] : b.clone();
    }

    public int getFormatId()
    {
        return m_formatId;
    }

    /**
     * Returns a clone so that callers cannot change this Xid's bytes, or its hash code.
     */
    public byte[] getGlobalTransactionId()
    {
        return m_gtrid.clone();
    }

    public byte[] getBranchQualifier()
    {
        return m_bqual.clone();
    }

    /** Writes the format id, then the global transaction id and the branch qualifier, each after its length. */
    public void writebody(DataOutput out) throws IOException
    {
        out.writeInt(m_formatId);
        // Each length must fit in 16 bits, because readbody reads it back unsigned (up to 65535
        // bytes).
        out.writeShort(m_gtrid.length);
        out.write(m_gtrid);
        out.writeShort(m_bqual.length);
        out.write(m_bqual);
    }

    /** Reads what writebody wrote. */
    public void readbody(DataInput in) throws IOException
    {
        m_formatId = in.readInt();
        m_gtrid = new byte[in.readUnsignedShort()];
        in.readFully(m_gtrid);
        m_bqual = new byte[in.readUnsignedShort()];
        in.readFully(m_bqual);
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        // Equal to any Xid implementation with the same three values, not only to XidImpls.
        if (!(o instanceof Xid))
            return false;
        Xid x = (Xid) o;
        return m_formatId == x.getFormatId()
            && Arrays.equals(m_gtrid, x.getGlobalTransactionId())
            && Arrays.equals(m_bqual, x.getBranchQualifier());
    }

    public int hashCode()
    {
        return 31 * (31 * m_formatId + Arrays.hashCode(m_gtrid)) + Arrays.hashCode(m_bqual);
    }

    public String toString()
    {
        return "Xid(formatID=" + m_formatId + ", gtrid=" + hex(m_gtrid) + ", bqual=" + hex(m_bqual) + ")";
    }

    private static String hex(byte[] b)
    {
        StringBuilder s = new StringBuilder(2 * b.length);
        for (int i = 0; i < b.length; i++)
            s.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        return s.toString();
    }
}
