package progress.message.broker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.transaction.xa.Xid;
import progress.message.util.StreamUtil;
import progress.message.xa.XidImpl;

/**
 * Log event of an XA transaction commit: a commit with the branch's xid.
 */
public class GlobalTxnCommitEvt extends TxnCommitEvt
{
    private Object m_xid;

    /**
     * The base commit is always built with false for its last argument.
     */
    GlobalTxnCommitEvt(int tid, Object pxid, long requestId)
    {
        super(tid, requestId, false);
        m_xid = pxid;
    }

    GlobalTxnCommitEvt(short type)
    {
        super(type);
    }

    Object getXid()
    {
        return m_xid;
    }

    public short type()
    {
        return GLB_TXN_COMMIT_TYPE_V6_0;
    }

    protected int memSizeBody()
    {
        return super.memSizeBody() + xidSize(m_xid);
    }

    protected int serializedSizeBody()
    {
        return super.serializedSizeBody() + xidSize(m_xid);
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // If the body does not fit in maxbytes, ELogEventTooLong is thrown before anything is
        // written.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        // The base body comes first and the xid last; readBodyFromStream reads them in the same
        // order.
        super.writeBodyToStream(os, tteTTLConvert);
        writeXid(m_xid, os);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException
    {
        super.readBodyFromStream(in, tteTTLConvert);
        m_xid = readXid(in);
    }

    private static XidImpl toXidImpl(Object xid)
    {
        // A foreign Xid is wrapped in a new XidImpl on every call.
        return xid instanceof XidImpl ? (XidImpl) xid : new XidImpl((Xid) xid);
    }

    private static int xidSize(Object xid)
    {
        if (xid == null)
            return 1;
        XidImpl x = toXidImpl(xid);
        // This sum must match what writeXid writes. Example: a 10-byte global id and a 5-byte
        // branch qualifier give 1+4+2+10+2+5 = 24. A null xid costs only the 1-byte flag.
        return 1 + 4 + 2 + x.getGlobalTransactionId().length + 2 + x.getBranchQualifier().length;
    }

    private static void writeXid(Object xid, OutputStream os) throws IOException
    {
        StreamUtil.writeBoolean(xid != null, os);
        if (xid != null) {
            DataOutputStream dos = new DataOutputStream(os);
            toXidImpl(xid).writebody(dos);
            dos.flush();
        }
    }

    private static Object readXid(InputStream in) throws IOException
    {
        // A false flag means the event was written with no xid.
        if (!StreamUtil.readBoolean(in))
            return null;
        XidImpl x = new XidImpl();
        x.readbody(new DataInputStream(in));
        return x;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoTxnCommit(this);
    }


    public String toString()
    {
        return super.toString() + "GlobalTxnCommitEvt" + " xid= " + m_xid;
    }
}
