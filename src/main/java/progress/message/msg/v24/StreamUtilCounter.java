package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;

/**
 * Reads payload fields from a stream and counts the bytes read, so the payload knows how much of
 * the message length is left for the body. Unlike msg.StreamUtilCounter, a UTF string comes back
 * in its raw form (2-byte length, then the bytes), which v24 payloads keep and write back as is.
 */
final class StreamUtilCounter {
  /**
   * Bytes consumed so far. Only the read methods and incrementCounter change it.
   */
  private int m_counter = 0;

  int getCounter() {
    return m_counter;
  }

  void incrementCounter(int n) {
    m_counter += n;
  }

  byte readByte(InputStream is) throws IOException {
    byte b = StreamUtil.readByte(is);
    // Counted only after a full read, so a read that throws leaves the count as it was.
    m_counter += 1;
    return b;
  }

  short readShort(InputStream is) throws IOException {
    short s = StreamUtil.readShort(is);
    m_counter += 2;
    return s;
  }

  int readInt(InputStream is) throws IOException {
    int i = StreamUtil.readInt(is);
    m_counter += 4;
    return i;
  }

  long readLong(InputStream is) throws IOException {
    long l = StreamUtil.readLong(is);
    m_counter += 8;
    return l;
  }

  long read6ByteLong(InputStream is) throws IOException {
    long l = StreamUtil.read6ByteLong(is);
    m_counter += 6;
    return l;
  }

  void readBytes(InputStream is, byte[] b, int off, int len) throws IOException {
    StreamUtil.readBytes(is, b, off, len);
    m_counter += len;
  }

  /** A UTF string as it was on the stream: the 2-byte length followed by that many bytes. */
  byte[] readUTFString(InputStream is) throws IOException {
    // Masked so that lengths from 32768 to 65535 do not turn negative.
    int len = StreamUtil.readShort(is) & 0xffff;
    byte[] b = new byte[len + 2];
    b[0] = (byte) (len >> 8);
    b[1] = (byte) len;
    StreamUtil.readBytes(is, b, 2, len);
    // Counts the 2 length bytes too; for example, a 5-byte string adds 7.
    m_counter += len + 2;
    return b;
  }
}
