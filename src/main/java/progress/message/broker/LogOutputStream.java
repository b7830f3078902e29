package progress.message.broker;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a log stream file from a logical position on, block after block; each block written
 * carries the file's current write sequence number. Moving onto the protected block throws
 * EProtectedBlockReached. Data reaches the file on flush or sync.
 */
public class LogOutputStream extends OutputStream
{
    private final LogStreamFile m_file;
    private final ILogRandomAccessFile m_raf;
    private final LogBlockBuffer m_block;
    private long m_pos;

    LogOutputStream(LogStreamFile file, ILogRandomAccessFile raf, LogBlockBuffer block)
    {
        m_file = file;
        m_raf = raf;
        m_block = block;
    }

    public synchronized void seek(long pos) throws IOException, EProtectedBlockReached
    {
        m_pos = pos;
        m_block.setBlockPos(m_raf, pos);
    }

    public synchronized long getFilePointer() throws IOException
    {
        return m_pos;
    }

    public synchronized void write(int b) throws IOException
    {
        // Put the block buffer at m_pos before each write, because an earlier write or seek may
        // have left it on another block.
        m_block.setBlockPos(m_raf, m_pos);
        m_block.write(b);
        m_pos++;
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        int done = 0;
        while (done < len) {
            m_block.setBlockPos(m_raf, m_pos);
            // The block may take fewer bytes than asked, up to its end, so the loop moves to the
            // next block for the rest.
            int n = m_block.write(b, off + done, len - done);
            done += n;
            m_pos += n;
        }
    }

    /** Writes the blocks held so far to the file. */
    public synchronized void flush() throws IOException
    {
        m_block.flush(m_raf);
    }

    /** Writes the blocks held so far and syncs the file to the disk. */
    public synchronized void sync() throws IOException
    {
        // Flush first, so the held blocks are in the file when it is synced.
        flush();
        m_raf.sync();
    }

    public String toString()
    {
        return "LogOutputStream " + m_file.getPath() + " pos= " + m_pos;
    }
}
