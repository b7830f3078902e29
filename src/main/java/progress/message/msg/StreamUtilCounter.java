package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;

/**
 * Reads through StreamUtil while counting the bytes read, so that a payload reader knows how much
 * of the message length is left.
 */
public class StreamUtilCounter {
  /**
   * Bytes read since the last reset; payload readers subtract it from the message length.
   */
  private int m_counter = 0;
  private final boolean m_counting;

  public StreamUtilCounter() {
    // Counting is on by default.
    this(true);
  }

  /** A reader that counts the bytes it reads only when counting is true. */
  public StreamUtilCounter(boolean counting) {
    m_counting = counting;
  }

  public void resetCounter() {
    // Call this before reading a new payload so that the count covers only that payload.
    m_counter = 0;
  }

  public int getCounter() {
    return m_counter;
  }

  public void incrementCounter(int n) {
    // When counting is off, the counter stays at whatever it was, normally 0.
    if (m_counting) {
      m_counter += n;
    }
  }

  public byte readByte(InputStream is) throws IOException {
    byte b = StreamUtil.readByte(is);
    incrementCounter(1);
    return b;
  }

  public boolean readBoolean(InputStream is) throws IOException {
    boolean b = StreamUtil.readBoolean(is);
    incrementCounter(1);
    return b;
  }

  public short readShort(InputStream is) throws IOException {
    short s = StreamUtil.readShort(is);
    incrementCounter(2);
    return s;
  }

  public int readInt(InputStream is) throws IOException {
    int i = StreamUtil.readInt(is);
    incrementCounter(4);
    return i;
  }

  public long readLong(InputStream is) throws IOException {
    long l = StreamUtil.readLong(is);
    incrementCounter(8);
    return l;
  }

  public long read6ByteLong(InputStream is) throws IOException {
    long l = StreamUtil.read6ByteLong(is);
    incrementCounter(6);
    return l;
  }

  public void readBytes(InputStream is, byte[] b, int off, int len) throws IOException {
    StreamUtil.readBytes(is, b, off, len);
    incrementCounter(len);
  }

  /**
   * Reads a UTF string written as a 2-byte length and the modified UTF-8 bytes.
   */
  public String readUTFString(InputStream is) throws IOException {
    // Masking with 0xffff keeps lengths 32768 to 65535 positive instead of letting the short
    // sign-extend.
    int len = StreamUtil.readShort(is) & 0xffff;
    byte[] b = new byte[len];
    StreamUtil.readBytes(is, b, 0, len);
    // Counts the 2 length bytes as well as the content; for example, a 3-byte string adds 5.
    incrementCounter(2 + len);
    // DataInputStream.readUTF needs the length prefix that was consumed above, so prefixLength
    // puts it back in front.
    java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(prefixLength(b)));
    return dis.readUTF();
  }

  private static byte[] prefixLength(byte[] b) {
    byte[] r = new byte[b.length + 2];
    // The length goes back big-endian; for example, 300 becomes 0x01 0x2C.
    r[0] = (byte) (b.length >>> 8);
    r[1] = (byte) b.length;
    System.arraycopy(b, 0, r, 2, b.length);
    return r;
  }
}
