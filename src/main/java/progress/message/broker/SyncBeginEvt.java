package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A syncpoint begins: the broker is writing its state to the database.
 */
public class SyncBeginEvt extends LogEvent
{
    public SyncBeginEvt()
    {
    }

    /**
     * The body is empty: the event type alone marks the start, and every size is zero.
     */
    public short type()
    {
        return SYNC_BEGIN_TYPE;
    }

    protected int memSizeBody()
    {
        return 0;
    }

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
     * Recovery pairs this with the SyncEndEvt that closes the same syncpoint.
     */
    public void redo(RecoveryMgr rm)
    {
        rm.redoSyncBegin();
    }

    public String toString()
    {
        return super.toString() + "SyncBeginEvt";
    }
}
