package progress.message.broker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * A file of the recovery log (or of a transaction's contents), written and read in blocks. Each
 * block holds its data and, in its last 8 bytes, the sequence number it was written under, so a
 * reader can tell blocks of the current pass over the file from older ones. Positions in the
 * streams are logical: they count data bytes only. The block holding the last syncpoint can be
 * protected: a writer that reaches it gets EProtectedBlockReached.
 */
public class LogStreamFile extends DebugObject
{
    static final int DEFAULT_BLOCK_SIZE = 8192;

    private final String m_path;
    private final int m_blockSize;
    private final RAF m_raf;
    private final LogBlockBuffer m_readBlock;
    private final LogBlockBuffer m_writeBlock;
    private LogInputStream m_is;
    private LogOutputStream m_os;

    /** Opens the file, creating it when missing, with the configured block size. */
    public LogStreamFile(String path) throws IOException
    {
        // Values of zero or less fall back to 8192-byte blocks and 16 buffered blocks.
        this(path, Config.LOG_BLOCK_SIZE > 0 ? Config.LOG_BLOCK_SIZE : DEFAULT_BLOCK_SIZE,
             Config.LOG_BUFFERED_BLOCKS > 0 ? Config.LOG_BUFFERED_BLOCKS : 16);
    }

    public LogStreamFile(String path, int blockSize, int bufferedBlocks) throws IOException
    {
        // The debug name is built only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "LogStreamFile " + path : null);
        m_path = path;
        m_blockSize = blockSize;
        // Mode "rw" creates the file when it is missing.
        m_raf = new RAF(new RandomAccessFile(path, "rw"));
        // Reading and writing share one buffer: writing resumes in the block where reading
        // stopped, on the data read, and a read sees what was written before it is flushed.
        LogBuffer buffer = new LogBuffer(path, m_raf, blockSize, Math.max(1, bufferedBlocks));
        m_readBlock = new LogBlockBuffer(path + " read", buffer, blockSize, true);
        m_writeBlock = new LogBlockBuffer(path + " write", buffer, blockSize, false);
    }

    String getPath()
    {
        return m_path;
    }

    /** The stream that reads the file; there is one for each file. */
    public synchronized LogInputStream getInputStream()
    {
        // Created once and then reused; the lock makes concurrent callers get the same stream.
        if (m_is == null)
            m_is = new LogInputStream(this, m_raf, m_readBlock);
        return m_is;
    }

    /** The stream that writes the file; there is one for each file. */
    public synchronized LogOutputStream getOutputStream()
    {
        if (m_os == null)
            m_os = new LogOutputStream(this, m_raf, m_writeBlock);
        return m_os;
    }

    public long getCurrentReadSequenceNumber()
    {
        return m_readBlock.getCurrentSequenceNumber();
    }

    public void setReadSequenceNumber(long seq)
    {
        m_readBlock.setSequenceNumber(seq);
    }

    public long getCurrentWriteSequenceNumber()
    {
        return m_writeBlock.getCurrentSequenceNumber();
    }

    public void setWriteSequenceNumber(long seq)
    {
        m_writeBlock.setSequenceNumber(seq);
    }

    /** Starts a new pass: blocks written from now on carry the next sequence number. */
    public void incSequenceNumber()
    {
        // Only the write sequence number moves on; the read sequence number stays as it was.
        m_writeBlock.setSequenceNumber(m_writeBlock.getCurrentSequenceNumber() + 1);
    }

    public void protectFilePos(long pos)
    {
        m_writeBlock.protectFilePos(pos);
    }

    public void unprotect()
    {
        m_writeBlock.unprotect();
    }

    /** The number of data bytes that whole blocks of physicalsize bytes hold. */
    public long LogicalSize(long physicalsize)
    {
        return m_writeBlock.LogicalSize(physicalsize);
    }

    /** Makes the file at least size bytes long, so that its space is taken when the log starts. */
    public synchronized void setSize(long size) throws IOException
    {
        // Round up to whole blocks: size 10000 with 8192-byte blocks gives 2 blocks, 16384 bytes;
        // size 0 gives 0.
        long blocks = (size + m_blockSize - 1) / m_blockSize;
        long len = blocks * m_blockSize;
        // The file never shrinks here.
        if (m_raf.length() < len)
            m_raf.setLength(len);
    }

    /** Writes what the output stream holds and syncs the file to the disk. */
    public synchronized void sync() throws IOException
    {
        // Without an output stream nothing is held for writing, so only the file is synced.
        if (m_os != null)
            m_os.sync();
        else
            m_raf.sync();
    }

    public synchronized void close() throws IOException
    {
        // Flush the held blocks before closing; they are not synced.
        if (m_os != null)
            m_os.flush();
        m_raf.close();
    }

    /** Copies a log file, in pieces of blockSize bytes. */
    static void copy(String fromPath, String toPath, int blockSize) throws FileNotFoundException, IOException
    {
        RandomAccessFile from = new RandomAccessFile(fromPath, "r");
        try {
            RandomAccessFile to = new RandomAccessFile(toPath, "rw");
            try {
                // Truncate so that a longer earlier target keeps no old tail after the copied
                // data.
                to.setLength(0);
                byte[] buf = new byte[blockSize];
                int n;
                // read returns -1 at the end of the file; with a blockSize of 0 it returns 0 and
                // nothing is copied.
                while ((n = from.read(buf)) > 0)
                    to.write(buf, 0, n);
                // Sync before closing, so the copy is on disk when this method returns.
                to.getFD().sync();
            } finally {
                to.close();
            }
        } finally {
            from.close();
        }
    }

    /** The file through java.io.RandomAccessFile. */
    static final class RAF implements ILogRandomAccessFile
    {
        private final RandomAccessFile m_file;

        RAF(RandomAccessFile f)
        {
            m_file = f;
        }

        public void seek(long pos) throws IOException
        {
            m_file.seek(pos);
        }

        public long length() throws IOException
        {
            return m_file.length();
        }

        public void setLength(long newLength)
        {
            try {
                // An IOException is rethrown unchecked as IllegalStateException, with the original
                // as its cause.
                m_file.setLength(newLength);
            } catch (IOException e) {
                throw new IllegalStateException(e.toString(), e);
            }
        }

        public void sync() throws IOException
        {
            m_file.getFD().sync();
        }

        public void close() throws IOException
        {
            m_file.close();
        }

        public int readRAF(byte[] b) throws IOException
        {
            return readRAF(b, 0, b.length);
        }

        /** Reads as much as the file holds, up to len bytes; 0 at the end of the file. */
        public int readRAF(byte[] b, int off, int len) throws IOException
        {
            int total = 0;
            // RandomAccessFile.read may return fewer bytes than asked, so keep reading until len
            // bytes are read or the file ends with -1.
            while (total < len) {
                int n = m_file.read(b, off + total, len - total);
                if (n < 0)
                    break;
                total += n;
            }
            return total;
        }

        public void write(byte[] b) throws IOException
        {
            m_file.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            m_file.write(b, off, len);
        }
    }
}
