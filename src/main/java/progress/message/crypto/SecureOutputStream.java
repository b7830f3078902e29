package progress.message.crypto;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureOutputStream;

/**
 * Encrypts what a connection writes, for the built-in DES message protection: whole 8-byte
 * blocks, with the session key unless a message key has been set. flush ends a payload: the
 * last partial block is filled with zeros (the pad the dynamic header announces) and written.
 */
public class SecureOutputStream extends OutputStream implements ISecureOutputStream
{
    private static final int BLOCK = MessageProtection.BLOCK_SIZE;

    private final OutputStream m_os;
    private final IMessageProtection m_mp;
    private final byte[] m_buffer;
    private byte[] m_key;
    private int m_count;

    /**
     * @param buffer the work buffer (its length is rounded down to whole blocks, at least one)
     */
    public SecureOutputStream(OutputStream os, IMessageProtection mp, byte[] buffer)
    {
        m_os = os;
        m_mp = mp;
        // The buffer length is cut down to whole blocks, with one block as the minimum. With
        // 8-byte blocks, a 20-byte buffer gives 16, and a null or 5-byte buffer gives 8.
        int len = Math.max(BLOCK, buffer == null ? 0 : buffer.length - buffer.length % BLOCK);
        // The caller's buffer is used only if its length is already a whole number of blocks.
        // Otherwise a new array of len bytes is used and the caller's buffer is not touched.
        m_buffer = (buffer != null && buffer.length == len) ? buffer : new byte[len];
    }

    public OutputStream getOutputStream()
    {
        return this;
    }

    public void setMessageKey(byte[] key)
    {
        m_key = key;
    }

    public void useSessionKey()
    {
        m_key = null;
    }

    /** Encrypts and writes the first n bytes of the buffer (a whole number of blocks). */
    private void writeBlocks(int n) throws IOException
    {
        try
        {
            // Encryption is done in place, so writeBlocks must only be given a whole number of
            // blocks.
            if (m_key == null)
                m_mp.encryptWithSessionKey(m_buffer, 0, n, m_buffer, 0);
            else
                m_mp.encrypt(m_key, m_buffer, 0, n, m_buffer, 0);
        }
        catch (ESecurityGeneralException e)
        {
            throw new IOException("Encryption failed: " + e.getMessage());
        }
        m_os.write(m_buffer, 0, n);
        m_count = 0;
    }

    /**
     * Synchronized because every write shares m_buffer and m_count.
     */
    public synchronized void write(int b) throws IOException
    {
        m_buffer[m_count++] = (byte) b;
        // A full buffer is written at once, so m_count is always below the buffer length when the
        // next byte arrives.
        if (m_count == m_buffer.length)
            writeBlocks(m_count);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (off < 0 || len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        while (len > 0)
        {
            // Copies no more than the free space; a long array goes out in several full buffers.
            int n = Math.min(len, m_buffer.length - m_count);
            System.arraycopy(b, off, m_buffer, m_count, n);
            m_count += n;
            off += n;
            len -= n;
            if (m_count == m_buffer.length)
                writeBlocks(m_count);
        }
    }

    /** Writes out the rest of the payload, padded with zeros to a whole block. */
    public synchronized void flush() throws IOException
    {
        // Nothing is buffered, so nothing is written; no empty padded block is sent.
        if (m_count > 0)
        {
            // The bytes from m_count up to n are the zero pad, which brings the payload to a whole
            // block as writeBlocks needs.
            int n = m_count + DES.computePad(m_count);
            java.util.Arrays.fill(m_buffer, m_count, n, (byte) 0);
            writeBlocks(n);
        }
    }

    public void close() throws IOException
    {
        // Flushing first keeps the last partial block from being lost when the stream closes.
        flush();
        m_os.close();
    }
}
