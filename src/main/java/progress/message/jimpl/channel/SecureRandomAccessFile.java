package progress.message.jimpl.channel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyManagementException;

import javax.crypto.Cipher;

/**
 * A file of a recoverable file channel, read and written at any position. Without a key it is a
 * plain file. With a DES or DESede key its content is kept encrypted on disk through a
 * CipherBlock: a control block holding a check value and the clear length, then the data in
 * separately encrypted blocks of CipherBlock.Block_Size clear bytes.
 */
public class SecureRandomAccessFile
{
    /** The block size of the ciphers used; encrypted transfers pad their buffers to it. */
    public static int Block_Size = 8;

    /**
     * Check value stored first in the control block. If the decrypted control block does not start
     * with it, the file was written with another key or is not in this format.
     */
    private static final long CTRL_MAGIC = 0x5352414643544C31L;
    /**
     * Control block layout: the check value in bytes 0 to 7, then the clear length in bytes 8 to
     * 15, both big-endian.
     */
    private static final int CTRL_LENGTH = 16;

    private final RandomAccessFile m_file;
    private final CipherBlock m_block;
    private final boolean m_writable;
    private long m_pos = 0;
    /**
     * Clear length of the encrypted content, kept apart from the file's size on disk, which also
     * holds the control block.
     */
    private long m_length = 0;

    /**
     * Opens the file in mode "r" or "rw"; encrypted when algorithm ("DES" or "DESede") and key are
     * given.
     *
     * @exception InvalidKeyException the key does not suit the algorithm
     * @exception KeyManagementException the existing file was encrypted with another key
     */
    public SecureRandomAccessFile(File file, String mode, String algorithm, Key key)
        throws IOException, InvalidKeyException, KeyManagementException
    {
        m_file = new RandomAccessFile(file, mode);
        // Only a mode containing 'w' writes back the cached block and the control block.
        m_writable = mode.indexOf('w') >= 0;
        if (key == null)
        {
            m_block = null;
            return;
        }
        try
        {
            // A null algorithm means DES.
            m_block = new CipherBlock(m_file, CipherBlock.Block_Size, algorithm == null ? "DES" : algorithm, key, mode);
            // An empty file is new. A writable one gets a control block with length 0 at once; a
            // read-only one keeps length 0.
            if (m_file.length() == 0)
            {
                if (m_writable)
                    writeCtrl();
                return;
            }
            byte[] ctrl;
            try
            {
                ctrl = m_block.readCtrlBlock(CTRL_LENGTH);
            }
            catch (IOException e)
            {
                throw new KeyManagementException("The file cannot be decrypted with this key");
            }
            // A short control block or a wrong check value also counts as a key mismatch.
            if (ctrl.length != CTRL_LENGTH || getLong(ctrl, 0) != CTRL_MAGIC)
                throw new KeyManagementException("The file cannot be decrypted with this key");
            m_length = getLong(ctrl, 8);
        }
        catch (InvalidKeyException | KeyManagementException e)
        {
            // Key failures close the file before being passed on.
            m_file.close();
            throw e;
        }
    }

    /** True when key is a DES key. */
    public static boolean isValidDESKey(Key key)
    {
        return isValidKey("DES/ECB/PKCS5Padding", key);
    }

    /** True when key is a DESede (triple DES) key. */
    public static boolean isValidDESedeKey(Key key)
    {
        return isValidKey("DESede/ECB/PKCS5Padding", key);
    }

    private static boolean isValidKey(String transformation, Key key)
    {
        if (key == null)
            return false;
        try
        {
            // A key is valid when a cipher of that transformation accepts it for encryption. Any
            // exception, including a missing provider, counts as invalid.
            Cipher.getInstance(transformation).init(Cipher.ENCRYPT_MODE, key);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public synchronized void seek(long pos) throws IOException
    {
        // With encryption the position is only recorded; the block holding it is loaded on the
        // next read or write.
        if (m_block == null)
            m_file.seek(pos);
        else
            m_pos = pos;
    }

    /** The clear length of the file. */
    public synchronized long length() throws IOException
    {
        return m_block == null ? m_file.length() : m_length;
    }

    /** Reads up to len bytes at the current position; -1 at the end of the file. */
    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (m_block == null)
            return m_file.read(b, off, len);
        if (len == 0)
            return 0;
        // Reads stop at the clear length, not at the file's size on disk.
        if (m_pos >= m_length)
            return -1;
        // Example: length 100, position 90 and len 64 read at most 10 bytes. The cast is safe
        // because the result is never above len.
        int want = (int) Math.min(len, m_length - m_pos);
        int done = 0;
        while (done < want)
        {
            // Loads the block holding m_pos and copies from it, so one read may span several
            // blocks.
            checkBlock(m_block.readBlock(m_pos));
            int n = m_block.read(b, off + done, want - done);
            // A block that yields nothing ends the read early with what was gathered.
            if (n <= 0)
                break;
            done += n;
            m_pos += n;
        }
        // -1 only when nothing at all was read.
        return done == 0 ? -1 : done;
    }

    /** Writes len bytes at the current position. */
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (m_block == null)
        {
            m_file.write(b, off, len);
            return;
        }
        int done = 0;
        while (done < len)
        {
            // Loads the block at m_pos before writing into it, so one write may span several
            // blocks.
            checkBlock(m_block.readBlock(m_pos));
            int n = m_block.write(b, off + done, len - done);
            done += n;
            m_pos += n;
        }
        // Writing past the end extends the clear length; writing inside it leaves the length as it
        // is.
        if (m_pos > m_length)
            m_length = m_pos;
    }

    /** Writes all len bytes at the current position (the receiver's block write). */
    public void write2(byte[] b, int off, int len) throws IOException
    {
        write(b, off, len);
    }

    /** Stores the cached block and the clear length, then forces the file to disk. */
    public synchronized void sync() throws IOException
    {
        // The cached block and the control block are written before the descriptor sync, so both
        // reach disk.
        flush();
        m_file.getFD().sync();
    }

    public synchronized void close() throws IOException
    {
        // The file is closed even when flushing fails.
        try
        {
            flush();
        }
        finally
        {
            m_file.close();
        }
    }

    private void flush() throws IOException
    {
        // Nothing is stored for a plain or read-only file.
        if (m_block == null || !m_writable)
            return;
        try
        {
            m_block.writeBlock();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Cipher failures other than IOException surface as an IOException keeping the cause.
            throw new IOException("Unable to encrypt data: " + e.getMessage(), e);
        }
        // The control block is written after the data, so the stored length covers what was
        // written.
        writeCtrl();
    }

    private void writeCtrl() throws IOException
    {
        byte[] ctrl = new byte[CTRL_LENGTH];
        putLong(ctrl, 0, CTRL_MAGIC);
        putLong(ctrl, 8, m_length);
        // A negative result means the control block could not be written.
        if (m_block.writeCtrlBlock(ctrl) < 0)
            throw new IOException("Unable to write the control block");
    }

    private static void checkBlock(int result) throws IOException
    {
        // -1 from the block is a write failure and -2 a read failure; any other value passes.
        if (result == -1)
            throw new IOException("Unable to write data to disk.");
        if (result == -2)
            throw new IOException("Unable to read data from disk.");
    }

    private static long getLong(byte[] b, int off)
    {
        // Big-endian: bytes 01 02 03 04 05 06 07 08 give 0x0102030405060708.
        long v = 0;
        for (int i = 0; i < 8; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static void putLong(byte[] b, int off, long v)
    {
        // Fills from the last byte backwards, lowest byte last, matching getLong.
        for (int i = 7; i >= 0; i--)
        {
            b[off + i] = (byte) v;
            v >>>= 8;
        }
    }
}
