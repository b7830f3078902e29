package progress.message.crypto;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISecureInputStream;

/**
 * Decrypts what a connection reads, for the built-in DES message protection: whole 8-byte
 * blocks, with the session key unless a message key has been set. The reader tells it through
 * bytesExpected how many encrypted bytes (message and pad) the next payload takes; without that
 * it decrypts whatever whole blocks are available.
 */
public class SecureInputStream extends InputStream implements ISecureInputStream
{
    private static final int BLOCK = MessageProtection.BLOCK_SIZE;

    private final InputStream m_is;
    private final IMessageProtection m_mp;
    private final byte[] m_buffer;
    private byte[] m_key;
    /**
     * -1 means nothing is buffered. bytesExpected resets to it, so unread bytes of the last block
     * are dropped.
     */
    private int m_location = -1;
    private int m_bufferSize;
    private int m_bytesExpected = -1;

    /**
     * @param buffer the work buffer (its length is rounded down to whole blocks, at least one)
     */
    public SecureInputStream(InputStream is, IMessageProtection mp, byte[] buffer)
    {
        m_is = is;
        m_mp = mp;
        // Example: a 20-byte buffer rounds to 16, and a new array is made since 20 is not 16. A
        // 16-byte one is used as is. null or 5 bytes gives a new 8-byte array.
        int len = Math.max(BLOCK, buffer == null ? 0 : buffer.length - buffer.length % BLOCK);
        m_buffer = (buffer != null && buffer.length == len) ? buffer : new byte[len];
    }

    public InputStream getInputStream()
    {
        return this;
    }

    public void setMessageKey(byte[] rawKey)
    {
        m_key = rawKey;
    }

    public void useSessionKey()
    {
        m_key = null;
    }

    public void bytesExpected(int bytesExpected)
    {
        m_bytesExpected = bytesExpected;
        m_location = -1;
    }

    private void readBlock() throws IOException
    {
        int n;
        // Reading no more than the payload takes keeps the next payload's bytes out of this block.
        if (m_bytesExpected > 0)
            n = Math.min(m_buffer.length, m_bytesExpected);
        else
        {
            int available = m_is.available();
            // At least one block, so the read waits for 8 bytes even when available() is 0.
            // Example: available 21 reads 16 if the buffer allows.
            n = Math.min(m_buffer.length, Math.max(BLOCK, available - available % BLOCK));
        }
        // Reached when bytesExpected, or what is left of it, is not a multiple of 8, e.g. 12.
        if (n % BLOCK != 0)
            throw new IOException("Encrypted data is not a whole number of blocks: " + n);
        int read = 0;
        // read may return fewer bytes than asked, so loop until the whole block is in.
        while (read < n)
        {
            int r = m_is.read(m_buffer, read, n - read);
            if (r < 0)
                throw new EOFException();
            read += r;
        }
        try
        {
            // The key is chosen per block, so setMessageKey or useSessionKey takes effect at the
            // next block.
            if (m_key == null)
                m_mp.decryptWithSessionKey(m_buffer, 0, n, m_buffer, 0);
            else
                m_mp.decrypt(m_key, m_buffer, 0, n, m_buffer, 0);
        }
        catch (ESecurityGeneralException e)
        {
            throw new IOException("Decryption failed: " + e.getMessage());
        }
        // Once the count reaches 0, block sizes come from available() again.
        if (m_bytesExpected > 0)
            m_bytesExpected -= n;
        m_bufferSize = n;
        m_location = 0;
    }

    public synchronized int read() throws IOException
    {
        if (m_location < 0 || m_location >= m_bufferSize)
            readBlock();
        // & 0xFF gives 0 to 255. End of stream throws EOFException instead of returning -1.
        return m_buffer[m_location++] & 0xFF;
    }

    public synchronized int read(byte[] b, int off, int len) throws IOException
    {
        if (off < 0 || len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        int count = 0;
        // Blocks until len bytes are read; it never returns fewer than len or -1.
        while (count < len)
        {
            if (m_location < 0 || m_location >= m_bufferSize)
                readBlock();
            int n = Math.min(len - count, m_bufferSize - m_location);
            System.arraycopy(m_buffer, m_location, b, off + count, n);
            m_location += n;
            count += n;
        }
        return count;
    }

    public synchronized int available()
    {
        // Counts only decrypted bytes already buffered, not what the underlying stream holds.
        return m_location < 0 ? 0 : m_bufferSize - m_location;
    }

    public void close() throws IOException
    {
        m_is.close();
    }
}
