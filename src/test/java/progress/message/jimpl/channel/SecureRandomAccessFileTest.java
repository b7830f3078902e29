package progress.message.jimpl.channel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyManagementException;
import java.util.Random;
import javax.crypto.KeyGenerator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecureRandomAccessFileTest {
    @TempDir File dir;

    @Test
    void encryptedFileResumesAfterReopenAndReadsBackWhole() throws Exception {
        Key key = KeyGenerator.getInstance("DESede").generateKey();
        // A generated DESede key passes the DESede check and fails the single-DES one.
        assertTrue(SecureRandomAccessFile.isValidDESedeKey(key));
        assertFalse(SecureRandomAccessFile.isValidDESKey(key));
        byte[] data = new byte[20000];
        new Random(7).nextBytes(data);
        File f = new File(dir, "part");

        SecureRandomAccessFile w = new SecureRandomAccessFile(f, "rw", "DESede", key);
        // Syncing and closing after 9000 bytes stands for a transfer broken off. The reopened file
        // must report those 9000 plain bytes as its length.
        w.write2(data, 0, 9000);
        w.sync();
        w.close();                       // broken off after 9000 bytes
        w = new SecureRandomAccessFile(f, "rw", "DESede", key);
        assertEquals(9000, w.length());
        // length() counts plain bytes, so a resumed writer can seek to it and carry on.
        w.seek(9000);                    // resumed where the saved position says
        w.write2(data, 9000, data.length - 9000);
        w.close();

        byte[] raw = Files.readAllBytes(f.toPath());
        assertNotEquals(0, raw.length);
        // A 16-byte run of the plain data must not appear in the raw file, showing the contents
        // are stored encrypted.
        assertFalse(new String(raw, "ISO-8859-1").contains(new String(data, 100, 16, "ISO-8859-1")));

        SecureRandomAccessFile r = new SecureRandomAccessFile(f, "r", "DESede", key);
        byte[] back = new byte[data.length];
        int n = 0, k;
        while ((k = r.read(back, n, 3000)) > 0) n += k;
        assertEquals(-1, r.read(back, 0, 1));
        r.close();
        assertEquals(data.length, n);
        assertArrayEquals(data, back);

        Key other = KeyGenerator.getInstance("DESede").generateKey();
        // Opening with a different key is refused with KeyManagementException rather than
        // returning garbled data.
        assertThrows(KeyManagementException.class, () -> new SecureRandomAccessFile(f, "r", "DESede", other));
    }
}
