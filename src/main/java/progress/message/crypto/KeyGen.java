package progress.message.crypto;

import java.util.Arrays;

/**
 * Derives the other values a cipher needs from a session key, the same way on both ends.
 */
public final class KeyGen
{
    private KeyGen() {}

    /** The initialization vector for key: the first 8 bytes of the SHA-1 hash of the key. */
    public static byte[] getIV(byte[] key)
    {
        // Both ends hash the same key, so they get the same vector without sending it.
        SHA1 sha = new SHA1();
        sha.add(key);
        // SHA-1 gives 20 bytes; only the first 8, one DES block, are kept.
        return Arrays.copyOf(sha.digest(), 8);
    }

    /** SHA-1 without the client interface, so KeyGen does not depend on the client package. */
    private static final class SHA1 extends MessageDigest
    {
        SHA1()
        {
            super("SHA-1");
        }
    }
}
