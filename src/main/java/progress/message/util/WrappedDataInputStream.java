package progress.message.util;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * An InputStream that reads from a DataInput, so stream-based readers can read a message.
 */
public class WrappedDataInputStream extends InputStream
{
    private final DataInput m_in;

    public WrappedDataInputStream(DataInput in)
    {
        m_in = in;
    }

    /** The next byte, or -1 at the end of the input. */
    public int read() throws IOException
    {
        try
        {
            // DataInput signals the end by throwing EOFException. It is turned into InputStream's
            // -1.
            return m_in.readUnsignedByte();
        }
        catch (EOFException e)
        {
            return -1;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        // InputStream requires a zero-length read to return 0 without reading.
        if (len == 0)
            return 0;
        // ObjectInput has a bulk read of its own. Any other DataInput is read byte by byte.
        if (m_in instanceof ObjectInput)
            return ((ObjectInput)m_in).read(b, off, len);
        int n = 0;
        while (n < len)
        {
            int c = read();
            if (c < 0)
                return n == 0 ? -1 : n;
            b[off + n++] = (byte)c;
        }
        return n;
    }
}
