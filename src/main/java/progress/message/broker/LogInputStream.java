package progress.message.broker;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a log stream file from a logical position on, block after block. Reading past the data
 * written throws EOFException; moving onto a block of an older pass than the blocks before it
 * throws ELogOutOfSequence.
 */
public class LogInputStream extends InputStream
{
    private final LogStreamFile m_file;
    private final ILogRandomAccessFile m_raf;
    private final LogBlockBuffer m_block;
    private long m_pos;

    LogInputStream(LogStreamFile file, ILogRandomAccessFile raf, LogBlockBuffer block)
    {
        m_file = file;
        m_raf = raf;
        m_block = block;
    }

    public synchronized void seek(long pos) throws IOException, ELogOutOfSequence
    {
        // The block is positioned first, so m_pos changes only if the move succeeded.
        m_block.setBlockPos(m_raf, pos);
        m_pos = pos;
    }

    public synchronized long getFilePointer() throws IOException
    {
        return m_pos;
    }

    public synchronized int read() throws IOException
    {
        m_block.setBlockPos(m_raf, m_pos);
        int b = m_block.read();
        m_pos++;
        return b;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        int done = 0;
        // Loops across block boundaries until len bytes are in; len 0 returns 0 at once.
        while (done < len) {
            m_block.setBlockPos(m_raf, m_pos);
            int n;
            try {
                n = m_block.read(b, off + done, len - done);
            } catch (EOFException e) {
                // An end of data after some bytes shortens the read instead of failing it.
                if (done == 0)
                    throw e;
                return done;
            }
            done += n;
            m_pos += n;
            // A zero-byte read ends the loop: bytes already read are returned, otherwise it is the
            // end of the data.
            if (n == 0 && done > 0)
                return done;
            if (n == 0)
                throw new EOFException("end of " + m_file.getPath() + " at " + m_pos);
        }
        return done;
    }

    public String toString()
    {
        return "LogInputStream " + m_file.getPath() + " pos= " + m_pos;
    }
}
