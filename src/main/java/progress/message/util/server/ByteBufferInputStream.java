/*
 * Reads big-endian primitives and strings from a byte array through the position and limit fields
 * inherited from ByteArrayInputStream. Every reader checks the remaining byte count first and
 * throws EOFException rather than returning partial data. readUTF and readChars expect the
 * two-byte length prefix that ByteBufferOutputStream's writeUTF and writeChars put first.
 */
package progress.message.util.server;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * Stream of bytes that provides a common API for deserializing data types
 * from a stream of bytes.
 */
public class ByteBufferInputStream
extends    ByteArrayInputStream
implements DataInput
{

  public
  ByteBufferInputStream(byte[] buf)
  {
    super(buf);
  }

  /**
   * The inherited constructor starts the position at offset and ends the readable range at offset
   * + length or at the end of buf, whichever comes first.
   */
  public
  ByteBufferInputStream(byte[] buf, int offset, int length)
  {
    super(buf, offset, length);
  }

  public void
  setOffset(int offset)
  {
    // Positions are indexes into the whole buf, not relative to a constructor offset; count is
    // left as it is.
    this.pos = offset;
  }

  public int
  getOffset()
  {
    return this.pos;
  }

  // java.io.DataInput methods
  public void
  readFully(byte[] b)
  throws IOException, NullPointerException
  {
    if (b == null) {
      throw new NullPointerException();
    }

    // -1 comes only when no bytes remain. A shorter read also throws, as b cannot be filled.
    if (read(b, 0, b.length) < b.length) {
      throw new EOFException();
    }
  }

  public void
  readFully(byte[] b, int off, int len)
  throws IOException, NullPointerException, IndexOutOfBoundsException
  {
    if (b == null) {
      throw new NullPointerException();
    }

    if ((off < 0) || (len < 0) || (off + len > b.length)) {
      throw new IndexOutOfBoundsException();
    }

    if (read(b, off, len) < len) {
      throw new EOFException();
    }
  }

  public int
  skipBytes(int n)
  throws IOException
  {
    // Returns the number actually skipped, which is less than n when fewer bytes remain.
    return (int) skip(n);
  }

  public boolean
  readBoolean()
  throws IOException
  {
    // The check is needed because read() returns -1 at the end, which the cast would turn into a
    // valid-looking byte.
    if (count == pos) {
      throw new EOFException();
    }

    // Any nonzero byte reads as true.
    return (read() != 0);
  }

  public byte
  readByte()
  throws IOException
  {
    if (count == pos) {
      throw new EOFException();
    }

    return (byte) read();
  }

  public int
  readUnsignedByte()
  throws IOException
  {
    if (count == pos) {
      throw new EOFException();
    }

    // Yields 0 to 255; the guard above keeps -1 out.
    return read();
  }

  public short
  readShort()
  throws IOException
  {
    if (available() < 2) {
      throw new EOFException();
    }

    byte a = (byte) read();
    byte b = (byte) read();
    return (short) ((a << 8) | (b & 0xFF));
  }

  public int
  readUnsignedShort()
  throws IOException
  {
    if (available() < 2) {
      throw new EOFException();
    }

    byte a = (byte) read();
    byte b = (byte) read();
    return ((a & 0xFF) << 8) | (b & 0xFF);
  }

  public char
  readChar()
  throws IOException
  {
    if (available() < 2) {
      throw new EOFException();
    }

    byte a = (byte) read();
    byte b = (byte) read();
    return (char) ((a << 8) | (b & 0xFF));
  }

  public int
  readInt()
  throws IOException
  {
    if (available() < 4) {
      throw new EOFException();
    }

    byte a = (byte) read();
    byte b = (byte) read();
    byte c = (byte) read();
    byte d = (byte) read();
    // Each byte is masked before shifting so a negative byte cannot spread ones into higher bits;
    // bytes 00 00 01 02 give 258.
    return ((a & 0xFF) << 24) | ((b & 0xFF) << 16) | ((c & 0xFF) << 8) | (d & 0xFF);
  }

  public long
  readLong()
  throws IOException
  {
    if (available() < 8) {
      throw new EOFException();
    }

    byte a = (byte) read();
    byte b = (byte) read();
    byte c = (byte) read();
    byte d = (byte) read();
    byte e = (byte) read();
    byte f = (byte) read();
    byte g = (byte) read();
    byte h = (byte) read();
    return ((long)(a & 0xFF) << 56L) | ((long)(b & 0xFF) << 48L) |
           ((long)(c & 0xFF) << 40L) | ((long)(d & 0xFF) << 32L) |
           ((long)(e & 0xFF) << 24L) | ((long)(f & 0xFF) << 16L) |
           ((long)(g & 0xFF) << 8L) | ((long)(h & 0xFF));
  }

  public float
  readFloat()
  throws IOException
  {
    // Rebuilds the float from its raw 32 bits, as written by writeFloat.
    int raw = readInt();
    return Float.intBitsToFloat(raw);
  }

  public double
  readDouble()
  throws IOException
  {
    long raw = readLong();
    return Double.longBitsToDouble(raw);
  }

  /**
   * @see java.io.DataInputStream#readLine
   */
  public String
  readLine()
  throws IOException
  {
    StringBuffer input = new StringBuffer();
    int c;

    // Each byte becomes one char; a '\r' before the '\n' stays in the result, and the '\n' is
    // consumed but not returned.
    while (((c = read()) != -1) && (c != '\n')) {
       input.append((char)c);
    }

    // Null means the end came before any byte; an empty line returns "".
    if ((c == -1) && (input.length() == 0)) {
       return null;
    }

    return input.toString();
  }

  /**
   * @see java.io.DataInputStream#readUTF
   */
  public String
  readUTF()
  throws IOException
  {
    // The length prefix counts encoded bytes, not chars, and is read unsigned, so it ranges from 0
    // to 65535.
    int utflen = readShort() & 0xFFFF;

    char[] str = new char[utflen];
    int count = 0;
    int strlen = 0;

    while (count < utflen) {
      int c = readByte() & 0xFF;
      switch (c >> 4) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          /* 0xxxxxxx */
          count++;
          str[strlen++] = (char)c;
          break;

        case 12: case 13:
          /* 110x xxxx   10xx xxxx*/
          count += 2;

          // The byte count is checked before reading the rest of a sequence so a multi-byte char
          // cannot run past the declared length.
          if (count > utflen) {
            throw new UTFDataFormatException();
          }

          int second = readByte() & 0xFF;
          if ((second & 0xC0) != 0x80) {
            throw new UTFDataFormatException();
          }

          // For bytes C3 A9, 0x03 shifted left 6 gives 192, plus 0x29 gives 233, the char 'é'.
          str[strlen++] = (char) (((c & 0x1F) << 6) | (second & 0x3F));
          break;

        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx */
          count += 3;

          if (count > utflen) {
            throw new UTFDataFormatException();
          }

          second = readByte() & 0xFF;
	  int third = readByte() & 0xFF;

          if (((second & 0xC0) != 0x80) || ((third & 0xC0) != 0x80)) {
            throw new UTFDataFormatException();
          }

          str[strlen++] = (char) (((c & 0x0F) << 12) | ((second & 0x3F) << 6) | ((third & 0x3F) << 0));
          break;

        default:
          /* 10xx xxxx,  1111 xxxx */
          throw new UTFDataFormatException();
      }
    }

    // The number of chars produced may be less than utflen
    return new String(str, 0, strlen);
  }

  /**
   * @see java.io.DataInputStream#readChars()
   */
  public String
  readChars()
  throws IOException
  {
    // The count is read as a signed short, and each char then takes two bytes.
    int len = readShort();

    char[] str = new char[len];
    for (int i = 0; i < len; ++i) {
      str[i] = readChar();
    }

    return new String(str);
  }

  public String
  toString()
  {
     return "ByteBufferInputStream: pos = " + pos + ", count = " + count +
            "buf.length = " + buf.length;
  }

  private void
  debug(String s)
  {
    System.out.println("ByteBufferInputStream: " + s);
  }

}
