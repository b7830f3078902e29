package progress.message.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import progress.message.util.EAssertFailure;

class CryptoTest {
    static class Encrypter extends DESString {
        final byte[] salt;
        Encrypter(int fill) { salt = new byte[16]; java.util.Arrays.fill(salt, (byte) fill); }
        protected byte[] getSalt() { return salt; }
    }

    @Test
    void storedPasswordRoundTripAndForeignTextIsRejected() throws Exception {
        Encrypter e = new Encrypter(0);
        String enc = e.DESEncrypt("s3cret-\u00e9");
        assertNotEquals("s3cret-\u00e9", enc);
        assertEquals("s3cret-\u00e9", e.DESDecrypt(enc));
        assertThrows(IOException.class, () -> new Encrypter(1).DESDecrypt(enc));
        assertThrows(IOException.class, () -> e.DESDecrypt("plain text, never encrypted"));
    }

    @Test
    void passwordEncryptedDataRoundTripNeedsTheRightPassword() throws Exception {
        byte[] clear = "BROKER_NAME=b1\n".getBytes(StandardCharsets.UTF_8);
        byte[] enc = PBETool.readStream(clear, "pw");
        assertArrayEquals(clear, PBETool.readPBEStream(enc, "pw"));
        // a wrong password fails the padding check, or (1 time in 256, the salt being random) gives other bytes
        try {
            assertFalse(java.util.Arrays.equals(clear, PBETool.readPBEStream(enc, "other")));
        } catch (IOException expected) {
        }
        assertThrows(IOException.class, () -> PBETool.readPBEStream(clear, "pw"));
    }

    @Test
    void passwordEncryptedDataIsNoLongerWrittenWithDesButOldDataStillReads() throws Exception {
        byte[] clear = "BROKER_NAME=b1\n".getBytes(StandardCharsets.UTF_8);
        byte[] enc = PBETool.readStream(clear, "pw");
        assertNotEquals("PBE1", new String(enc, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(clear, PBETool.readPBEStream(enc, "pw"));
        // the form written before: "PBE1", salt, iteration count, PBEWithMD5AndDES
        byte[] salt = {1, 2, 3, 4, 5, 6, 7, 8};
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("PBEWithMD5AndDES");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance("PBEWithMD5AndDES")
            .generateSecret(new javax.crypto.spec.PBEKeySpec("pw".toCharArray())), new javax.crypto.spec.PBEParameterSpec(salt, 1000));
        byte[] body = c.doFinal(clear), old = new byte[16 + body.length];
        System.arraycopy("PBE1".getBytes(StandardCharsets.US_ASCII), 0, old, 0, 4);
        System.arraycopy(salt, 0, old, 4, 8);
        progress.message.util.ArrayUtil.writeInt(old, 12, 1000);
        System.arraycopy(body, 0, old, 16, body.length);
        assertArrayEquals(clear, PBETool.readPBEStream(old, "pw"));
    }

    @Test
    void protectedMessageRoundTripAndMacCheck() throws Exception {
        byte[] master = "0123456789abcdef-master-secret!".getBytes(StandardCharsets.US_ASCII);
        MessageProtection send = new MessageProtection(), recv = new MessageProtection();
        byte[] key = send.generateSessionKey(master, 56);
        send.init(1, key);
        recv.init(2, key);
        byte[] msg = "hello, protected".getBytes(StandardCharsets.US_ASCII);
        byte[] buf = new byte[send.getOutputSize(msg.length - 3)];
        assertEquals(16, buf.length);
        System.arraycopy(msg, 0, buf, 0, 16);
        send.encryptWithSessionKey(buf, 0, 16, buf, 0);
        assertFalse(java.util.Arrays.equals(msg, buf));
        recv.decryptWithSessionKey(buf, 0, 16, buf, 0);
        assertArrayEquals(msg, buf);

        byte[] dk = send.generateDigestKey(master), mac = new byte[16];
        send.mac(dk, 0, 8, msg, 0, msg.length, mac, 0, 16);
        assertTrue(recv.verifyMac(dk, 0, 8, msg, 0, msg.length, mac, 0, 16));
        msg[0] ^= 1;
        assertFalse(recv.verifyMac(dk, 0, 8, msg, 0, msg.length, mac, 0, 16));
        assertEquals(0, send.generateSessionKey(master, 40)[0] & ~0x0E);

        byte[] wire = new byte[24];
        System.arraycopy(msg, 0, wire, 0, 16);
        send.encryptWithSessionKey(wire, 0, 16, wire, 0);
        send.encrypt(dk, new byte[8], 0, 8, wire, 16);
        SecureInputStream sis = new SecureInputStream(new java.io.ByteArrayInputStream(wire), recv, new byte[12]);
        sis.bytesExpected(16);
        byte[] got = new byte[16];
        assertEquals(16, sis.read(got, 0, 16));
        assertArrayEquals(msg, got);
        sis.setMessageKey(dk);
        sis.bytesExpected(8);
        assertEquals(8, sis.read(got, 0, 8));
        assertArrayEquals(new byte[8], java.util.Arrays.copyOf(got, 8));
        assertThrows(java.io.EOFException.class, sis::read);
        assertThrows(EAssertFailure.class, () -> send.generateSessionKey(master, 64));
        assertThrows(EAssertFailure.class, () -> send.encryptWithSessionKey(buf, 0, 5, buf, 0));
    }

    @Test
    void passwordHashLoadedByNameAsTheUserDatabaseDoes() throws Exception {
        progress.message.zclient.ISHA sha = (progress.message.zclient.ISHA)
            Class.forName("progress.message.crypto.SHA").getDeclaredConstructor().newInstance();
        sha.add("ab");
        sha.add(new byte[] {'c'});
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", progress.message.util.Hex.toString(sha.digest()));
    }

    @Test
    void digestInPiecesEqualsDigestOfTheWhole() {
        MD5 a = new MD5();
        a.add("ab");
        a.add(new byte[] {'x', 'c', 'y'}, 1, 1);
        MD5 b = new MD5();
        b.add("abc");
        assertArrayEquals(b.digest(), a.digest());
        assertThrows(IllegalArgumentException.class, () -> a.add(new byte[2], 1, 2));
    }
}
