package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that writes into a DataOutput, so stream-based writers can fill a message.
 */
public class WrappedDataOutputStream extends OutputStream
{
    private final DataOutput m_out;

    public WrappedDataOutputStream(DataOutput out)
    {
        m_out = out;
    }

    /** One byte: writeByte, since a message's write(int) writes the four bytes of an int. */
    public void write(int b) throws IOException
    {
        m_out.writeByte(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        // The range goes straight through as raw bytes, with no length written.
        m_out.write(b, off, len);
    }
}
