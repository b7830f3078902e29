package progress.message.crypto;

/**
 * MD5, 16-byte hashes: the MACs of protected messages.
 */
public class MD5 extends MessageDigest
{
    public MD5()
    {
        // Throws IllegalStateException if the platform has no MD5.
        super("MD5");
    }
}
