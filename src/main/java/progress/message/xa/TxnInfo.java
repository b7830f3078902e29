package progress.message.xa;

/**
 * A prepared (in-doubt) XA transaction as the broker reports it to recover: the Xid with the
 * broker's transaction id and status.
 */
public class TxnInfo extends XidImpl
{
    static final long serialVersionUID = -2607839517720713466L;

    /**
     * equals and hashCode are inherited, so two TxnInfos with the same Xid are equal whatever
     * their tid and status.
     */
    private final int m_tid;
    private final short m_status;

    /**
     * Copies the Xid's format id and arrays through XidImpl(Xid), so later changes to xid's arrays
     * do not reach this object.
     */
    public TxnInfo(int tid, XidImpl xid, short status)
    {
        super(xid);
        m_tid = tid;
        m_status = status;
    }

    /** The broker's transaction id. */
    public int getTid()
    {
        return m_tid;
    }

    public String toString()
    {
        return super.toString() + " tid=" + m_tid + " status=" + m_status;
    }
}
