package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A syncpoint ended: the database holds the broker state as of its beginning.
 */
public class SyncEndEvt extends LogEvent
{
    public SyncEndEvt()
    {
    }

    public short type()
    {
        return SYNC_END_TYPE;
    }

    protected int memSizeBody()
    {
        return 0;
    }

    /**
     * The body is empty; the event type alone marks the end of the syncpoint, and every size is
     * zero.
     */
    protected int serializedSizeBody()
    {
        return 0;
    }

    protected int streamSizeBody()
    {
        return 0;
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
    }

    /**
     * Recovery uses this to tell that the syncpoint begun by the matching SyncBeginEvt completed.
     */
    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncEnd();
    }

    public String toString()
    {
        return super.toString() + "SyncEndEvt";
    }
}
