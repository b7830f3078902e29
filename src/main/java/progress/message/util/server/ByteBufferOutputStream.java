/*
 * Serializes primitives and strings big-endian into the growing buf of ByteArrayOutputStream, with
 * count as the write position. setOffset moves that position so later writes overwrite earlier
 * bytes, and getBuffer exposes the backing array, whose bytes past count are not data. writeUTF
 * writes a two-byte placeholder, encodes, then writes the real length into it.
 */
package progress.message.util.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;

/**
 * Class that implements a stream of bytes and provides a method by which
 * primitive Java data types can be serialized into a stream of bytes.
 */
public class ByteBufferOutputStream
extends    ByteArrayOutputStream
implements DataOutput
{

  public
  ByteBufferOutputStream()
  {
    super();
  }

  public
  ByteBufferOutputStream(int size)
  {
    super(size);
  }

  public
  ByteBufferOutputStream(byte[] initBuffer)
  {
    // Writes go into the caller's array until it must grow; the parent then copies into a larger
    // array, so getBuffer returns a different array from then on.
    buf = initBuffer;
  }

  public byte[]
  getBuffer()
  {
    // Fetch this after writing, since growth replaces the array.
    return buf;
  }

  public void
  setOffset(int offset)
  {
    this.count = offset;
  }

  /**
   * Writes the whole array; an IndexOutOfBoundsException raised by the
   * underlying copy is swallowed.
   */
  public void
  write(byte[] b)
  throws NullPointerException
  {
    try {
      super.write(b, 0, b.length);
    } catch (IndexOutOfBoundsException ioobe) {
    }
  }

  /**
   * @exception NullPointerException b is null
   * @exception IndexOutOfBoundsException b.length - off < len
   */
  public void
  write(byte[] b, int off, int len)
  throws NullPointerException, IndexOutOfBoundsException
  {
    super.write(b, off, len);
  }

  public void
  writeBoolean(boolean v)
  {
    super.write(v ? 1 : 0);
  }

  public void
  writeByte(int v)
  {
    super.write(v);
  }

  public void
  writeShort(int v)
  {
    // Only the low 16 bits of v are kept; 0x1234 writes 0x12 then 0x34.
    super.write((byte)(0xFF & (v >> 8)));
    super.write((byte)(0xFF & (v)));
  }

  public void
  writeChar(int v)
  {
    super.write((byte)(0xFF & (v >> 8)));
    super.write((byte)(0xFF & (v)));
  }

  public void
  writeInt(int v)
  {
    super.write((byte)(0xFF & (v >> 24)));
    super.write((byte)(0xFF & (v >> 16)));
    super.write((byte)(0xFF & (v >> 8)));
    super.write((byte)(0xFF & (v)));
  }

  public void
  writeLong(long v)
  {
    super.write((byte)(0xFF & (v >> 56)));
    super.write((byte)(0xFF & (v >> 48)));
    super.write((byte)(0xFF & (v >> 40)));
    super.write((byte)(0xFF & (v >> 32)));
    super.write((byte)(0xFF & (v >> 24)));
    super.write((byte)(0xFF & (v >> 16)));
    super.write((byte)(0xFF & (v >> 8)));
    super.write((byte)(0xFF & (v)));
  }

  public void
  writeFloat(float v)
  {
    int raw = Float.floatToIntBits(v);
    writeInt(raw);
  }

  public void
  writeDouble(double v)
  {
    long raw = Double.doubleToLongBits(v);
    writeLong(raw);
  }

  public void
  writeBytes(final String s)
  throws NullPointerException
  {
    if (s == null) {
      throw new NullPointerException();
    }

    char[] cc = s.toCharArray();
    for (char c : cc) {
      // Only the low byte of each char is written; the high byte is dropped.
      super.write(c);
    }
  }

  public void
  writeChars(final String s)
  throws NullPointerException
  {
    if (s == null) {
      throw new NullPointerException();
    }

    // This count prefix is what readChars reads back before the chars.
    writeShort((short)s.length());

    char[] cc = s.toCharArray();
    for (char c : cc) {
      writeChar(c);
    }
  }

  public void
  writeUTF(final String s)
  throws NullPointerException
  {
    if (s == null) {
      throw new NullPointerException();
    }

    // Two bytes are reserved for the length, which is only known after encoding.
    int saveCountPos = this.count;
    writeShort((short)0);

    char[] cc = s.toCharArray();
    for (char c : cc) {
      // A zero char fails this test and falls to the two-byte branch, giving C0 80, so the output
      // never holds a zero byte for it.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        super.write((byte)c);
      }
      else if (c > 0x07FF) {
	super.write((byte)(0xE0 | ((c >> 12) & 0x0F)));
        super.write((byte)(0x80 | ((c >> 6) & 0x3F)));
        super.write((byte)(0x80 | (c & 0x3F)));
      }
      else {
	// For 'é' (0xE9) this writes 0xC3 then 0xA9.
	super.write((byte)(0xC0 | ((c >> 6) & 0x1F)));
        super.write((byte)(0x80 | (c & 0x3F)));
      }
    }

    // The length counts encoded bytes; "aé" gives 3, so the output is 00 03 61 C3 A9.
    int utflen = this.count - saveCountPos - 2;

    // this.buf is read after all writes, so the patch lands in the current array even if it grew
    // while encoding.
    this.buf[saveCountPos] = ((byte)(0xFF & (utflen >> 8)));
    this.buf[saveCountPos+1] = ((byte)(0xFF & utflen));
  }

}
