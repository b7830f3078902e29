package progress.message.crypto;

import progress.message.zclient.ISHA;

/**
 * SHA-1, 20-byte hashes: password hashes and handshake proofs.
 */
public class SHA extends MessageDigest implements ISHA
{
    public SHA()
    {
        // Same algorithm as KeyGen's private SHA1; this one also implements the client's ISHA.
        super("SHA-1");
    }
}
