package progress.message.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Compresses its data in blocks: each block is written as a 4-byte compressed length, a 4-byte
 * original length, then the deflated bytes. A block is written when it is full and on flush, so
 * the peer can decompress everything flushed so far.
 */
public class CompressedBlockOutputStream extends OutputStream
{
    private final OutputStream m_out;
    private final IMetricsListener m_listener;
    private final byte[] m_block;
    private int m_count;
    private byte[] m_compressed;
    private final Deflater m_deflater = new Deflater();

    public CompressedBlockOutputStream(OutputStream out, int blockSize, IMetricsListener listener)
    {
        m_out = out;
        m_listener = listener;
        m_block = new byte[blockSize];
        // Extra room for deflate output larger than its input: blockSize 8192 gives 9280. The loop
        // below doubles it if that is still short.
        m_compressed = new byte[blockSize + blockSize / 8 + 64];
    }

    public void write(int b) throws IOException
    {
        // A full block is written only when more data arrives, so the last bytes wait for flush or
        // close.
        if (m_count == m_block.length)
            writeBlock();
        m_block[m_count++] = (byte)b;
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            if (m_count == m_block.length)
                writeBlock();
            int n = Math.min(len, m_block.length - m_count);
            System.arraycopy(b, off, m_block, m_count, n);
            m_count += n;
            off += n;
            len -= n;
        }
    }

    private void writeBlock() throws IOException
    {
        // Empty blocks are never written, so a flush with nothing pending only flushes the
        // underlying stream.
        if (m_count == 0)
            return;
        m_deflater.reset();
        m_deflater.setInput(m_block, 0, m_count);
        // finish makes each block a complete deflate stream that the reader can inflate on its
        // own.
        m_deflater.finish();
        int clen = 0;
        while (!m_deflater.finished())
        {
            // The buffer doubles whenever deflate has filled it without finishing.
            if (clen == m_compressed.length)
            {
                byte[] n = new byte[m_compressed.length * 2];
                System.arraycopy(m_compressed, 0, n, 0, clen);
                m_compressed = n;
            }
            clen += m_deflater.deflate(m_compressed, clen, m_compressed.length - clen);
        }
        byte[] head = new byte[8];
        ArrayUtil.writeInt(head, 0, clen);
        ArrayUtil.writeInt(head, 4, m_count);
        m_out.write(head);
        m_out.write(m_compressed, 0, clen);
        if (m_listener != null)
            m_listener.updateBytesDelvdStats(clen + 8);
        m_count = 0;
    }

    public void flush() throws IOException
    {
        writeBlock();
        m_out.flush();
    }

    public void close() throws IOException
    {
        // The last partial block is written before the deflater is released.
        flush();
        m_deflater.end();
        m_out.close();
    }
}
