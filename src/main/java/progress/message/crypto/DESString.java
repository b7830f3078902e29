package progress.message.crypto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short strings (stored passwords) with DES. The subclass supplies a salt; its MD5 hash
 * gives the key (first 8 bytes) and the initialization vector (last 8). The text's UTF-8 bytes
 * are encrypted in CBC mode with PKCS5 padding and the result is written in Base64.
 */
public abstract class DESString
{
    /** The secret the key and initialization vector are derived from. */
    protected abstract byte[] getSalt();

    /**
     * A new cipher for every call, built from the current salt. The same salt always gives the
     * same key and vector, so equal texts encrypt to equal strings.
     */
    private Cipher cipher(int mode) throws IOException
    {
        MD5 md5 = new MD5();
        md5.add(getSalt());
        byte[] h = md5.digest();
        try
        {
            Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // Bytes 0-7 of the 16-byte MD5 hash are the key and bytes 8-15 the initialization
            // vector.
            c.init(mode, new SecretKeySpec(h, 0, 8, "DES"), new IvParameterSpec(Arrays.copyOfRange(h, 8, 16)));
            return c;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("DES is not available: " + e.getMessage());
        }
    }

    protected String DESEncrypt(String clearText) throws IOException
    {
        try
        {
            // PKCS5 padding always adds 1 to 8 bytes: 5 UTF-8 bytes become 8, and 8 become 16.
            byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(clearText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(enc);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Encryption failed: " + e.getMessage());
        }
    }

    /**
     * @throws IOException if encoded is not text this class encrypted with the same salt
     */
    protected String DESDecrypt(String encoded) throws IOException
    {
        byte[] enc;
        try
        {
            // trim() accepts stored values that carry surrounding spaces or a line end.
            enc = Base64.getDecoder().decode(encoded.trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Not an encrypted string: " + e.getMessage());
        }
        try
        {
            // A wrong salt or damaged data shows up here, mostly as a padding failure.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(enc), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Decryption failed: " + e.getMessage());
        }
    }
}
