package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * End of a log file: the log goes on at the start of the other file.
 */
public class EOFEvent extends LogEvent
{
    public EOFEvent()
    {
    }

    public short type()
    {
        return EOF_TYPE;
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
     * Redo has nothing to replay. This event only marks where the file ends.
     */
    public void redo(RecoveryMgr rm)
    {
        // reading goes on in the other file
    }

    public String toString()
    {
        return super.toString() + "EOFEvent";
    }
}
