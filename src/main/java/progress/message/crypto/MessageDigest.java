package progress.message.crypto;

import java.nio.charset.StandardCharsets;

/**
 * A message digest fed in pieces. digest() returns the hash of everything added since the last
 * digest and starts over. Strings are hashed as their UTF-8 bytes.
 */
public abstract class MessageDigest
{
    /**
     * One platform digest per instance, and it is not thread safe, so callers sharing one must
     * synchronize.
     */
    private final java.security.MessageDigest m_md;

    protected MessageDigest(String algorithm)
    {
        try
        {
            m_md = java.security.MessageDigest.getInstance(algorithm);
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            // Unchecked, so subclass constructors need no throws clause.
            throw new IllegalStateException(algorithm + " is not available: " + e.getMessage());
        }
    }

    /** The length of the hash in bytes. */
    public int getDigestLength()
    {
        return m_md.getDigestLength();
    }

    public void add(String s)
    {
        if (s == null)
            throw new IllegalArgumentException(prAccessor.getString("STR025"));
        m_md.update(s.getBytes(StandardCharsets.UTF_8));
    }

    public void add(byte[] b)
    {
        if (b == null)
            throw new IllegalArgumentException(prAccessor.getString("STR030"));
        m_md.update(b);
    }

    public void add(byte[] b, int off, int len)
    {
        if (b == null)
            throw new IllegalArgumentException(prAccessor.getString("STR030"));
        if (len < 0)
            throw new IllegalArgumentException(prAccessor.getString("STR031"));
        if (off < 0)
            throw new IllegalArgumentException(prAccessor.getString("STR032"));
        // Range checks give this class's own message before the platform update would throw.
        if (off + len > b.length)
            throw new IllegalArgumentException(prAccessor.getString("STR033"));
        m_md.update(b, off, len);
    }

    public byte[] digest()
    {
        return m_md.digest();
    }

    /**
     * Writes the first len bytes of the hash (at most its length) to out at off and starts over.
     */
    public void digest(byte[] out, int off, int len)
    {
        byte[] h = m_md.digest();
        // A shorter len truncates the hash, and the digest starts over either way. Example with
        // MD5: len 8 copies 8 of 16 bytes, and len 20 copies 16.
        System.arraycopy(h, 0, out, off, Math.min(len, h.length));
    }
}
