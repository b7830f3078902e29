package progress.message.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import progress.message.util.ArrayUtil;

/**
 * Password-based encryption of whole files and byte streams (encrypted configuration files).
 * The encrypted form is the 4 bytes "PBE2", an 8-byte random salt, a 4-byte iteration count and
 * the data encrypted with AES-256/CBC under the key and IV PBKDF2WithHmacSHA256 draws from the
 * password and salt. The "PBE1" form written before (PBEWithMD5AndDES) is still read.
 */
public final class PBETool
{
    private static final byte[] MAGIC = { 'P', 'B', 'E', '2' };
    private static final byte[] MAGIC_DES = { 'P', 'B', 'E', '1' };
    private static final int SALT_LENGTH = 8;
    private static final int HEADER_LENGTH = MAGIC.length + SALT_LENGTH + 4;
    private static final int ITERATIONS = 100000;
    private static final SecureRandom s_random = new SecureRandom();

    private PBETool() {}

    private static Cipher cipher(int mode, String password, byte[] salt, int iterations, boolean des) throws GeneralSecurityException
    {
        if (!des)
        {
            byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                       .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, 384)).getEncoded();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(k, 0, 32, "AES"), new IvParameterSpec(k, 32, 16));
            return c;
        }
        SecretKeyFactory kf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
        c.init(mode, kf.generateSecret(new PBEKeySpec(password.toCharArray())), new PBEParameterSpec(salt, iterations));
        return c;
    }

    /** Encrypts clearText with password. */
    public static byte[] readStream(byte[] clearText, String password) throws IOException
    {
        byte[] salt = new byte[SALT_LENGTH];
        s_random.nextBytes(salt);
        try
        {
            byte[] enc = cipher(Cipher.ENCRYPT_MODE, password, salt, ITERATIONS, false).doFinal(clearText);
            byte[] out = new byte[HEADER_LENGTH + enc.length];
            System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
            System.arraycopy(salt, 0, out, MAGIC.length, SALT_LENGTH);
            ArrayUtil.writeInt(out, MAGIC.length + SALT_LENGTH, ITERATIONS);
            System.arraycopy(enc, 0, out, HEADER_LENGTH, enc.length);
            return out;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Encryption failed: " + e.getMessage());
        }
    }

    /**
     * Decrypts what readStream made.
     * @throws IOException if the data is not in the encrypted form or the password is wrong
     */
    public static byte[] readPBEStream(byte[] encrypted, String password) throws IOException
    {
        boolean des = Arrays.equals(Arrays.copyOf(encrypted, MAGIC.length), MAGIC_DES);
        if (encrypted.length < HEADER_LENGTH || !des && !Arrays.equals(Arrays.copyOf(encrypted, MAGIC.length), MAGIC))
            throw new IOException("Data is not password encrypted");
        byte[] salt = Arrays.copyOfRange(encrypted, MAGIC.length, MAGIC.length + SALT_LENGTH);
        int iterations = ArrayUtil.readInt(encrypted, MAGIC.length + SALT_LENGTH);
        if (iterations < 1)
            throw new IOException("Data is not password encrypted");
        try
        {
            return cipher(Cipher.DECRYPT_MODE, password, salt, iterations, des)
                   .doFinal(encrypted, HEADER_LENGTH, encrypted.length - HEADER_LENGTH);
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Decryption failed (wrong password?): " + e.getMessage());
        }
    }

    /** Reads the file and decrypts it. */
    public static byte[] readPBEStream(String file, String password) throws IOException
    {
        return readPBEStream(Files.readAllBytes(Paths.get(file)), password);
    }
}
