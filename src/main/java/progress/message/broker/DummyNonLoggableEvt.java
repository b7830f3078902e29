package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An event that only passes through the log queue (to wait for the events before it) and is never written.
 */
public class DummyNonLoggableEvt extends LogEvent
{
    public DummyNonLoggableEvt()
    {
    }

    public short type()
    {
        // The body is empty, so all three sizes are 0 and reading and writing do nothing. The four
        // methods must stay matched.
        return NON_LOGGABLE_EVT;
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
     * Has nothing to replay, since this event never reaches the log.
     */
    public void redo(RecoveryMgr rm)
    {
        // never logged
    }

    public String toString()
    {
        return super.toString() + "DummyNonLoggableEvt";
    }
}
