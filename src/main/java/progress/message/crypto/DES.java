package progress.message.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.EAssertFailure;

/**
 * Single DES on whole 8-byte blocks (ECB, no padding): callers pad their data themselves, see
 * computePad. An instance is set up once for one direction with init and then used for any
 * number of doFinal calls. The connect handshakes load it by name as a zclient.IDES.
 */
public class DES implements progress.message.zclient.IDES
{
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 2;
    public static final int BLOCK_SIZE = 8;

    private Cipher m_cipher;

    /** The bytes to add to length bytes to fill the last 8-byte block (0 when it is full). */
    public static int computePad(int length)
    {
        // Example: length 13 gives (8 - 5) % 8 = 3, and length 16 gives 8 % 8 = 0, so a full last
        // block adds nothing.
        return (BLOCK_SIZE - length % BLOCK_SIZE) % BLOCK_SIZE;
    }

    /**
     * @param mode ENCRYPT (1) or DECRYPT (2)
     * @param key the first 8 bytes are the key
     */
    public void init(int mode, byte[] key)
    {
        if (mode != ENCRYPT && mode != DECRYPT)
            throw new EAssertFailure(java.text.MessageFormat.format(prAccessor.getString("STR010"), Integer.toString(mode)));
        try
        {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            // Only key[0..7] is used, and SecretKeySpec throws IllegalArgumentException when key
            // has fewer than 8 bytes from offset 0.
            c.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            // Assigned only after the cipher init succeeded, so a failed init leaves the earlier
            // cipher, or null, in place.
            m_cipher = c;
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(prAccessor.getString("STR009") + ": " + e.getMessage(), e);
        }
    }

    /**
     * Runs len bytes (a multiple of 8) of in from inOff through the cipher into out at outOff;
     * in and out may be the same array.
     */
    public void doFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
    {
        if (m_cipher == null)
            throw new EAssertFailure(prAccessor.getString("STR009"));
        // A partial last block is refused here; callers add computePad(len) bytes first.
        if (len % BLOCK_SIZE != 0)
            throw new EAssertFailure(java.text.MessageFormat.format(prAccessor.getString("STR001"), "DES"));
        try
        {
            // After doFinal the cipher is back in its initialized state, so one init serves any
            // number of calls.
            m_cipher.doFinal(in, inOff, len, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e.getMessage(), e);
        }
    }
}
