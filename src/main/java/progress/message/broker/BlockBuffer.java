package progress.message.broker;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/**
 * Buffers for reading and writing blocks.
 */
public class BlockBuffer extends DebugObject {

    /*
    * The size of a block. Read from RandomAccessBlockFile.
    */
    private static int SIZE;

    /*
    * Size of the data in a block.  (One int is used for a checksum.)
    */
    private static int DATASIZE;

    /*
    * Our main data chunk, sized to contain *two* block sizes of info.
    * The second block can hold a mirror copy of the first (see mirror()).
    */
    private byte[] m_buffer;

    // Static constructor
    static {
        // The block size is fixed at class load. The last 4 bytes of each block hold the checksum,
        // so DATASIZE is 4 less.
        SIZE = RandomAccessBlockFile.getBlockSize();
        DATASIZE = SIZE - 4;
    }
    
    public static int getBlockSize() {
    	return SIZE;
    }
    
    public static int getDataSize() {
    	return DATASIZE;
    }
    
    public byte[] getBuffer() {
    	return m_buffer;
    }

    public BlockBuffer() {
        super(DebugState.GLOBAL_DEBUG_ON
            ? "BlockBuffer"
            : null);
                
        // Two blocks, so mirror() can keep a copy of the first in the second half.
        m_buffer = new byte[2 * SIZE];
    }

    public synchronized int read(int off) throws IOException {
        if (off < 0 || off >= DATASIZE) {
            throw new EInvalidBufferOffset(off);
        }
        // Masked so the result is 0..255 rather than a signed byte.
        return m_buffer[off] & 0xFF;
    }

    public synchronized int read(int bufoff, byte[] b, int off, int len)
        throws IOException {
        if (len == 0) {
            return 0;
        }
        // NB: need the null-pointer exception
        byte x = b[off];
        // Touching both ends also makes an out-of-range destination fail before anything is
        // copied.
        x = b[off + len - 1];

        if (bufoff < 0 || bufoff >= DATASIZE) {
            throw new EInvalidBufferOffset(bufoff);
        }
        if (bufoff + len > DATASIZE) {
            // Reads past the data area are shortened. bufoff = DATASIZE - 10 with len 50 copies 10
            // bytes and returns 10. Checksum bytes are never returned.
            len = DATASIZE - bufoff;
        }
        System.arraycopy(m_buffer, bufoff, b, off, len);
        return len;
    }

    public synchronized int read(int bufoff, byte[] b) throws IOException {
        return read(bufoff, b, 0, b.length);
    }

    public synchronized void write(int off, int b) throws IOException {
        if (DEBUG) { debug("writing offset " + off); }
        if (off < 0 || off >= DATASIZE) {
            throw new EInvalidBufferOffset(off);
        }
        m_buffer[off] = (byte)b;
    }

    public synchronized int write(int bufoff, byte[] b, int off, int len)
        throws IOException {
        if (len == 0) {
            return 0;
        }
        // NB: need the null-pointer exception
        byte x = b[off];
        x = b[off + len - 1];

        if (bufoff < 0 || bufoff > DATASIZE) {
            // One past the end is legal
            throw new EInvalidBufferOffset(bufoff);
        }
        // bufoff equal to DATASIZE passes the check above, then len becomes 0 and nothing is
        // written.
        if (bufoff + len > DATASIZE) {
            len = DATASIZE - bufoff;
        }
        System.arraycopy(b, off, m_buffer, bufoff, len);
        return len;
    }

    public synchronized int write(int bufoff, byte[] b) throws IOException {
        return write(bufoff, b, 0, b.length);
    }

    public synchronized int readInt(int off) {
        // Big-endian with no range check, so offsets can reach the checksum and the mirror half.
        return (m_buffer[off++] & 0xFF) << 24 |
            (m_buffer[off++] & 0xFF) << 16 |
            (m_buffer[off++] & 0xFF) << 8 |
            (m_buffer[off] & 0xFF);
    }

    public synchronized void writeInt(int off, int i) {
        m_buffer[off++] = (byte)((i >>> 24) & 0xFF);
        m_buffer[off++] = (byte)((i >>> 16) & 0xFF);
        m_buffer[off++] = (byte)((i >>> 8) & 0xFF);
        m_buffer[off] = (byte)(i & 0xFF);
    }

    public synchronized void writeChecksum() {
        int cs = calcChecksum();
        writeInt(DATASIZE, cs);
    }

    public synchronized boolean checksumOk() {
        return calcChecksum() == readInt(DATASIZE);
    }

    // Note that the last four bytes are not included in this calculation
    private int calcChecksum() {
        int sum = 0;
        int off = 0;
        // A wrapping int sum of big-endian words at 0, 4, ..., DATASIZE-4. With DATASIZE 12 it
        // adds the words at 0, 4 and 8. Bytes past the last full word are not counted.
        for (; off <= DATASIZE - 4; off += 4)
            sum += readInt(off);
        return sum;
    }

    public synchronized void swap(BlockBuffer b) {
        byte[] temp = m_buffer;
        // Exchanges the arrays only; no bytes are copied.
        m_buffer = b.m_buffer;
        b.m_buffer = temp;
    }
    
    synchronized void mirror(){
        // Copies the whole first block, checksum included, into the second half.
        System.arraycopy(m_buffer,0,m_buffer,SIZE,SIZE);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

}
