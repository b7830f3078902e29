package progress.message.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the blocks CompressedBlockOutputStream writes and gives back the original bytes.
 */
public class CompressedBlockInputStream extends InputStream
{
    private final InputStream m_in;
    private final IMetricsListener m_listener;
    private final Inflater m_inflater = new Inflater();
    private byte[] m_block = new byte[0];
    private int m_pos;
    private int m_count;

    public CompressedBlockInputStream(InputStream in, IMetricsListener listener)
    {
        m_in = in;
        m_listener = listener;
    }

    /** Reads the next block; false at the end of the stream before a block starts. */
    private boolean readBlock() throws IOException
    {
        byte[] head = new byte[8];
        int first = m_in.read();
        // Only an end of stream before the first header byte ends the stream normally.
        if (first < 0)
            return false;
        head[0] = (byte)first;
        StreamUtil.readBytes(m_in, head, 1, 7);
        int clen = ArrayUtil.readInt(head, 0);
        int len = ArrayUtil.readInt(head, 4);
        // The lengths are checked before allocating, since negative values cannot be array sizes.
        if (clen < 0 || len < 0)
            throw new IOException("corrupt compressed block header");
        byte[] compressed = new byte[clen];
        StreamUtil.readBytes(m_in, compressed, 0, clen);
        if (m_listener != null)
            m_listener.updateBytesRcvdStats(clen + 8);
        // The buffer only grows, so it ends up the size of the largest block seen.
        if (m_block.length < len)
            m_block = new byte[len];
        // Each block is a separate deflate stream, so the inflater is reset for each one.
        m_inflater.reset();
        m_inflater.setInput(compressed);
        try
        {
            int n = 0;
            while (n < len && !m_inflater.finished())
            {
                int k = m_inflater.inflate(m_block, n, len - n);
                // A zero result while input or a dictionary is wanted means the block is short.
                // Stopping avoids looping forever, and the length check below reports it.
                if (k == 0 && (m_inflater.needsInput() || m_inflater.needsDictionary()))
                    break;
                n += k;
            }
            if (n != len)
                throw new IOException("compressed block holds " + n + " bytes, header says " + len);
        }
        catch (DataFormatException e)
        {
            throw new IOException("corrupt compressed block: " + e.getMessage());
        }
        m_pos = 0;
        m_count = len;
        return true;
    }

    public int read() throws IOException
    {
        // This loops because a block whose original length is 0 leaves nothing to read.
        while (m_pos >= m_count)
            if (!readBlock())
                return -1;
        return m_block[m_pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        while (m_pos >= m_count)
            if (!readBlock())
                return -1;
        int n = Math.min(len, m_count - m_pos);
        System.arraycopy(m_block, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    public int available()
    {
        // Counts only bytes left in the current decoded block, not input still compressed.
        return m_count - m_pos;
    }

    public void close() throws IOException
    {
        m_inflater.end();
        m_in.close();
    }
}
