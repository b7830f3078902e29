package progress.message.util.jclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.Test;

class StreamMessageStreamTest {
    @Test
    void fieldsConvertByTheJmsTableAndAFailedReadKeepsTheField() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        StreamMessageOutputStream out = new StreamMessageOutputStream(oos);
        out.writeShort((short) 7);
        out.writeString("12");
        out.writeBytes(new byte[] {1, 2, 3, 4, 5}, 1, 4);
        out.writeObject(null);
        out.writeChar('x');
        oos.flush();
        StreamMessageInputStream in = new StreamMessageInputStream(new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())));
        // A short cannot be read as a byte; the failed read leaves the field in place, so readLong
        // still gets 7 from it.
        assertThrows(IOException.class, in::readByte);
        assertEquals(7L, in.readLong());
        assertEquals(12, in.readInt());
        byte[] buf = new byte[2];
        assertEquals(2, in.readBytes(buf));
        assertArrayEquals(new byte[] {2, 3}, buf);
        // Partway through a bytes field, a read of another type fails and leaves the rest of the
        // field for readBytes.
        assertThrows(IOException.class, in::readString);
        assertEquals(2, in.readBytes(buf));
        // 0 ends the four-byte field {2, 3, 4, 5} after two full reads; the -1 that follows is the
        // null written by writeObject(null).
        assertEquals(0, in.readBytes(buf));
        assertEquals(-1, in.readBytes(buf));
        assertThrows(IOException.class, in::readInt);
        assertEquals("x", in.readString());
        assertThrows(EOFException.class, in::readObject);
    }
}
