package progress.message.xa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;

import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

class XidImplTest
{
    /**
     * An Xid of a class other than XidImpl, so equality has to rest on the format id and the
     * contents of the two byte arrays.
     */
    static Xid foreign(int f, byte[] g, byte[] b)
    {
        return new Xid()
        {
            public int getFormatId() { return f; }
            public byte[] getGlobalTransactionId() { return g; }
            public byte[] getBranchQualifier() { return b; }
        };
    }

    @Test
    void wireRoundTripKeepsIdentity() throws Exception
    {
        // the XA transaction request carries the xid as writebody wrote it; the broker reads it back
        XidImpl x = new XidImpl(foreign(7, new byte[] { 1, 2, 3 }, new byte[] { 9 }));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        x.writebody(new DataOutputStream(bo));
        XidImpl y = new XidImpl();
        y.readbody(new DataInputStream(new ByteArrayInputStream(bo.toByteArray())));
        assertEquals(x, y);
        assertEquals(x.hashCode(), y.hashCode());
        // recover hands back TxnInfos, which must find the branches registered under plain Xids
        assertEquals(x, new TxnInfo(5, y, (short) 2));
        // Only the branch qualifier differs (9 against 8), and that alone makes the xids unequal.
        assertNotEquals(x, new XidImpl(foreign(7, new byte[] { 1, 2, 3 }, new byte[] { 8 })));
    }
}
