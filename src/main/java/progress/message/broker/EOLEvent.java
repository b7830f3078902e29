package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * End of the log: nothing was written after it in this pass over the file.
 */
public class EOLEvent extends LogEvent
{
    public EOLEvent()
    {
    }

    public short type()
    {
        return EOL_TYPE;
    }

    /**
     * There is no body, only the event header, so all three sizes are zero.
     */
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

    /**
     * Nothing is written, so maxbytes can never be exceeded and ELogEventTooLong is never thrown.
     */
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
     * Redo has nothing to replay. This event only marks the end of the log.
     */
    public void redo(RecoveryMgr rm)
    {
        // reading stops here
    }

    public String toString()
    {
        return super.toString() + "EOLEvent";
    }
}
