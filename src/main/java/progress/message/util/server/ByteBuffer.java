package progress.message.util.server;

import java.io.EOFException;

import progress.message.util.IStream;

/**
 * The ByteBuffer class is used to perform reads and writes of primitive Java types including String.  The data is contained
 * in a byte array that is resized dynamically if needed.  Read and write operations maintain pointers to the current location
 * so successive writes (or reads) begin from the end of what was just written (or read).  This supports writing multiple objects
 * into a byte array from which we can later read these Objects in their order of insertion.
 *
 * At any given moment, there are only bytes written into the buffer and bytes read back out.  The number of bytes written will
 * be in the set [0, cap()] and the number of bytes read in the set [0, m_count].
 */
public class ByteBuffer implements IStream, IByteBuffer {
  // The byte array used to contain the data.
  protected byte[] m_data;

  // The amount the buffer is incremented by if the current capacity is exceeded.
  protected int m_capInc;

  // The current number of bytes written from position 0 to m_count-1.
  protected int m_count;

  // The current position in the m_data.
  protected int m_cRead;

  /**
   * Capacity used by the no-argument constructor.
   */
  private static final int INITIAL_CAPACITANCE = 256;

  /**
   * Constructs a byte buffer with the specified capacity.
   * If the capacity is exceeded, the byte buffer will be incremented by capInc.
   * @param initialCap - the byte buffer's initial capacity.
   * @param capInc - the amount the byte buffer is incremented by if the initial
   * capacity is exceeded.
   * @throws NegativeArraySizeException - If initialCap is negative.
   */
  public ByteBuffer(int initialCap, int capInc) {
    // A zero initialCap still works, because ensureWrite grows to at least the required size even
    // when doubling 0 gives 0.
    m_data = new byte[initialCap];
    m_capInc = capInc;
    m_count = 0;
    m_cRead = 0;
  }

  /**
   * Constructs a byte buffer with the specified capacity and capInc = 0.
   * @param initialCap - the byte buffer's initial capacity.
   * @throws NegativeArraySizeException - If initialCap is negative.
   */
  public ByteBuffer(int initialCap) {
    this(initialCap, 0);
  }

  /**
   * Constructs a byte buffer with m_data, capInc = 0 and initialCap = data.length
   * @param data
   */
  public ByteBuffer(byte[] data) {
    // The caller's array becomes the backing store, so writes before any growth change it. All of
    // it counts as written and unread.
    m_data = data;
    m_capInc = 0;
    m_count = data.length;
    m_cRead = 0;
  }

  /**
   * Constructs a byte buffer with an initial capacity of INITIAL_CAPACITANCE
   * and capInc = 0.
   */
  public ByteBuffer() {
    this(INITIAL_CAPACITANCE);
  }

  /**
   * Return the current number of bytes written.
   * @return the count m_count.
   */
  public final int count() {
    return m_count;
  }

  /**
   * Return the current number of bytes read.
   * @return the count m_cRead.
   */
  public final int countRead() {
    return m_cRead;
  }

  /**
   * Return the current number of unread bytes.
   * @return the count m_count - m_cRead.
   */
  public final int countUnread() {
    // Can be negative after gotoByte or skipBytes, which check against cap() rather than m_count.
    // ensureRead then rejects every positive read.
    return m_count - m_cRead;
  }

  /**
   * Return the current capacity of the byte buffer.
   * @return the capacity m_data.length.
   */
  public final int cap() {
    return m_data.length;
  }

  /**
   * Return the current capacity amount of the byte buffer.
   * @return the capacity amount m_capInc.
   */
  public final int capInc() {
    return m_capInc;
  }

  /**
   * Return the byte buffer's data array.
   * @return the byte buffer's data array.
   */
  public final byte[] data() {
    return m_data;
  }

  /**
   * Return the trimmed data array only containing the number of elements
   * that have been written.
   * @return the trimmed data array.
   */
  public final byte[] dataTrim() {
    byte[] dataTrimed = new byte[m_count];
    // Copies only the written prefix [0, m_count), whatever the read position.
    System.arraycopy(m_data, 0, dataTrimed, 0, m_count);
    return dataTrimed;
  }

  /**
   * If the specified offset is within the buffer,
   * makes it the new buffer offset. Otherwise, throws an EOFException.
   * @param offset index at which the new buffer offset should be located.
   * @exception EOFException thrown if specified offset is not in the buffer.
   */
  public void gotoByte(int offset) throws EOFException {
    // The limit is capacity, not m_count, so an offset into unwritten space is accepted.
    if (offset < 0 || offset >= cap()) {
      throw new EOFException("" + cap());
    } else {
      m_cRead = offset;
    }
  }

  /**
   * If the specified number of bytes are in the buffer (after current offset),
   * skips this number of bytes; otherwise, throws an EOFException.
   * @param amount number of the bytes to be skipped.
   * @exception EOFException thrown if there are less bytes after buffer offset
   * than the number to be skipped.
   */
  public void skipBytes(int amount) throws EOFException {
    // A negative amount moves the read position backwards, as long as it stays at or above 0.
    if (m_cRead + amount > cap() || m_cRead + amount < 0) {
      throw new EOFException("" + cap());
    } else {
      m_cRead += amount;
    }
  }

  /**
   * Write a single byte to the data array at position count.
   * Increment count once following the write.
   */
  public final void write(byte data) {
    ensureWrite(1);
    // Growing first keeps m_count within cap() for the store below.
    m_data[m_count++] = data;
  }

  /**
   * Write an array of bytes to the data array beginning at position count.
   * Increment count by the number of bytes written following the write.
   * @param data - the data to be written.
   */
  public final void write(byte[] data) {
    // One capacity check covers the whole array, so the loop stores without further growth.
    ensureWrite(data.length);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = data[i];
    }
  }

  /**
   * Read data.length bytes from the data array beginning at position
   * m_cRead.
   * Increment m_cRead by the number of bytes read following the read.
   * @param data - the array to fill with data.
   * @exception EOFException - Read past the end of the data
   */
  public final void read(byte[] data) throws EOFException {
    ensureRead(data.length);
    for (int i = 0; i < data.length; i++) {
      data[i] = m_data[m_cRead++];
    }
  }

  /**
   * Return a single byte from the input stream.
   * Increment m_cRead by 1 following the read.
   * @return a single byte from the input stream.
   * @exception EOFException - Read past the end of the data
   */
  public final byte readByte() throws EOFException {
    ensureRead(1);
    return m_data[m_cRead++];
  }

  /**
   * Write one character to the byte array.  The bytes are ordered
   * big endian, the high byte being written first.
   * @param data - the character to be written.
   */
  public final void write(char data) {
    ensureWrite(2);
    // The byte cast keeps the low 8 bits; the 0xff mask adds nothing. 'A' (0x0041) is stored as
    // 0x00, 0x41.
    m_data[m_count++] = (byte) ((byte) (data >>> 8) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data) & 0xff);
  }

  /**
   * Write an array of characters to the byte array using the rules discussed in
   * <code>write(char)</code> method. Increment count by data.length*2.
   * @param data - the array of characters to be wrtten.
   */
  public final void write(char[] data) {
    ensureWrite(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 8) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i]) & 0xff);
    }
  }

  /**
   * Read an array of characters from the byte array using the rules discussed
   * in <code>write(char)</code> method. Increment m_cRead by data.length*2.
   * @param data - the array to fill with characters from the array. The size
   * of the array will determine the number of characters that will be read.
   * @exception EOFException - Read past the end of the array.
   */
  public final void read(char[] data) throws EOFException {
    ensureRead(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      // A negative high byte sign-extends, but the outer char cast drops those bits. The low byte
      // must be masked, or its extension would overwrite the high byte. Bytes 0x12, 0x80 give
      // 0x1280.
      data[i] = (char) ((char) (m_data[m_cRead++]) << 8 | (char) (m_data[m_cRead++]) & 0xff);
    }
  }

  /**
   * Return a character from the data array. The bytes are assumed to be
   * ordered big endian, the high byte first.
   * Increment m_cRead by a count of 2.
   * @return the character read from the byte array.
   * @exception EOFException - Read past the end of the array.
   */
  public final char readChar() throws EOFException {
    ensureRead(2);
    return (char) ((char) (m_data[m_cRead++]) << 8 | (char) (m_data[m_cRead++]) & 0xff);
  }

  /**
   * Write one short to the byte array.  The bytes are ordered
   * big endian, the high byte being written first.
   * @param data - the short to be written to the array.
   */
  public final void write(short data) {
    ensureWrite(2);
    m_data[m_count++] = (byte) ((byte) (data >>> 8) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data) & 0xff);
  }

  /**
   * Write a short array to the byte array using the rules discussed in
   * <code>write(short)</code> method.  Increment count by data.length*2.
   * @param data - the short array to be written.
   *
   */
  public final void write(short[] data) {
    ensureWrite(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 8) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i]) & 0xff);
    }
  }

  /**
   * Read a short array from the byte array using the rules discussed in
   * <code>write(short)</code> method.
   * The size of the input short array determines the number of bytes to
   * read.  Increment m_cRead by data.length*2.
   * @param data - the short array to fill from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final void read(short[] data) throws EOFException {
    ensureRead(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      // Same decoding as read(char[]). The outer short cast drops the high byte's sign extension,
      // and the low byte needs its mask. Bytes 0xFF, 0x80 give -128.
      data[i] = (short) ((short) (m_data[m_cRead++]) << 8 | (short) (m_data[m_cRead++]) & 0xff);
    }
  }

  /**
   * Read a short from the byte array using the rules discussed in
   * <code>write(short)</code>.  Increment m_cRead by 2.
   * @return the short value read from the array.
   * @exception EOFException - Read past the end of the data.
   */
  public final short readShort() throws EOFException {
    ensureRead(2);
    return (short) ((short) (m_data[m_cRead++]) << 8 | (short) (m_data[m_cRead++]) & 0xff);
  }

  /**
   * Write an int to the byte array.  The bytes are ordered
   * big endian.  i.e.  data = 98 76 54 11
   *                       m_data[3] = 11
   *                       m_data[2] = 54
   *                       m_data[1] = 76
   *                       m_data[0] = 98
   * @param data - the int to write to the array.
   */
  public final void write(int data) {
    ensureWrite(4);
    m_data[m_count++] = (byte) ((byte) (data >>> 24) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 16) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 8) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data) & 0xff);
  }

  /**
   * Write an int array to the byte array using the rules discussed in
   * <code>write(int)</code> method.  Increment count by 4*data.length.
   * @param data - the int array to be written.
   */
  public final void write(int[] data) {
    ensureWrite(data.length * 4);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 24) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 16) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 8) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i]) & 0xff);
    }
  }

  /**
   * Read the int array from the byte array using the rule discussed in
   * <code>write(int)</code> method. The number bytes read will be 4*data.length.
   * The ints read will be placed in the input int array.  Increment m_cRead by
   * data.length*4.
   * @param data - the int array to fill.
   * @exception EOFException - Read past the end of the data.
   */
  public final void read(int[] data) throws EOFException {
    ensureRead(data.length * 4);
    for (int i = 0; i < data.length; i++) {
      // The first byte is left unmasked because shifting by 24 pushes its sign-extension bits out
      // of the int. The other three must be masked.
      data[i] = (int) (m_data[m_cRead++]) << 24 | ((int) (m_data[m_cRead++]) & 0xff) << 16 |
                       ((int) (m_data[m_cRead++]) & 0xff) << 8 | (int) (m_data[m_cRead++]) & 0xff;
    }
  }

  /**
   * Read and return the int from the byte array using the rules discussed in
   * <code>write(int)</code> method.  Increment m_cRead by 4.
   * @return the int value read from the array.
   * @exception EOFException - Read past the end of the data.
   */
  public final int readInt() throws EOFException {
    ensureRead(4);
    return (int) (m_data[m_cRead++]) << 24 | ((int) (m_data[m_cRead++]) & 0xff) << 16 |
                  ((int) (m_data[m_cRead++]) & 0xff) << 8 | (int) (m_data[m_cRead++]) & 0xff;
  }

  /**
   * Write a long to the byte array.  The bytes are ordered
   * big endian, the high byte being written first.
   * @param data - the long to write to the array.
   */
  public final void write(long data) {
    ensureWrite(8);
    m_data[m_count++] = (byte) ((byte) (data >>> 56) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 48) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 40) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 32) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 24) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 16) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data >>> 8) & 0xff);
    m_data[m_count++] = (byte) ((byte) (data) & 0xff);
  }

  /**
   * Write a long array to the byte array using the rules discussed in
   * <code>write(long)</code> method.  Increment count by 8*data.length.
   * @param data - the long array to be written.
   */
  public final void write(long[] data) {
    ensureWrite(data.length * 8);
    for (int i = 0; i < data.length; i++) {
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 56) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 48) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 40) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 32) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 24) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 16) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i] >>> 8) & 0xff);
      m_data[m_count++] = (byte) ((byte) (data[i]) & 0xff);
    }
  }

  /**
   * Read the long array from the byte array using the rule discussed in
   * <code>write(long)</code> method. The number bytes read will be 8*data.length.
   * The longs read will be placed in the input long array.  Increment m_cRead by
   * data.length*8.
   * @param data - the long array to fill.
   * @exception EOFException - Read past the end of the data.
   */
  public final void read(long[] data) throws EOFException {
    ensureRead(data.length * 8);
    for (int i = 0; i < data.length; i++) {
      // As in read(int[]), the first byte needs no mask, since shifting by 56 discards its
      // extension bits.
      data[i] = (long) (m_data[m_cRead++]) << 56 | ((long) (m_data[m_cRead++]) & 0xff) << 48 |
                        ((long) (m_data[m_cRead++]) & 0xff) << 40 | ((long) (m_data[m_cRead++]) & 0xff) << 32 |
                        ((long) (m_data[m_cRead++]) & 0xff) << 24 | ((long) (m_data[m_cRead++]) & 0xff) << 16 |
                        ((long) (m_data[m_cRead++]) & 0xff) << 8 | ((long) (m_data[m_cRead++]) & 0xff);
    }
  }

  /**
   * Read and return the long from the byte array using the rule discussed in
   * <code>write(long)</code> method.  Increment m_cRead by 8.
   * @return the long value read from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final long readLong() throws EOFException {
    ensureRead(8);
    // Masking every byte, the first included, gives the same value as read(long[]).
    return (long) (m_data[m_cRead++] & 0xff) << 56 | ((long) (m_data[m_cRead++] & 0xff) << 48) |
                        ((long) (m_data[m_cRead++] & 0xff) << 40) | ((long) (m_data[m_cRead++] & 0xff) << 32) |
                        ((long) (m_data[m_cRead++] & 0xff) << 24) | ((long) (m_data[m_cRead++] & 0xff) << 16) |
                        ((long) (m_data[m_cRead++] & 0xff) << 8) | ((long) (m_data[m_cRead++] & 0xff));
  }

  /**
   * Write a float to the byte array.  This method treats the float as an int
   * and writes the corresponding int bits to the array.
   * @param data - the float to write to the array.
   */
  public final void write(float data) {
    // floatToIntBits maps every NaN to one canonical pattern, so NaN payloads do not survive a
    // round trip.
    write(Float.floatToIntBits(data));
  }

  /**
   * Write an array of floats to the byte array.
   * This method performs a series of write(float) operations.
   * @param data - the float array to write to the array.
   */
  public final void write(float[] data) {
    // There is no up-front capacity check; each write(int) grows the array as needed.
    for (int i = 0; i < data.length; i++) {
      write(data[i]);
    }
  }

  /**
   * Read an array of floats from the byte array.
   * This method performs a series of readFloat() operations.
   * @param data - the float array to fill from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final void read(float[] data) throws EOFException {
    // The total length is not checked first, so an EOFException can leave data partly filled and
    // m_cRead past the floats already read.
    for (int i = 0; i < data.length; i++) {
      data[i] = readFloat();
    }
  }

  /**
   * Read and return a float from the byte array.  This method assumes that
   * the float has been treated as an int during the write process.
   * @return a float value read from the array.
   * @exception EOFException - Read past the end of the data.
   */
  public final float readFloat() throws EOFException {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Write a double to the byte array.  This method treats the double as a long
   * and writes the corresponding long bits to the array.
   * @param data - the double to write to the array.
   */
  public final void write(double data) {
    // doubleToLongBits maps every NaN to one canonical pattern, as in write(float).
    write(Double.doubleToLongBits(data));
  }

  /**
   * Write an array of doubles to the byte array.
   * This method performs a series of write(double) operations.
   * @param data - the double array to write to the array.
   */
  public final void write(double[] data) {
    for (int i = 0; i < data.length; i++) {
      write(data[i]);
    }
  }

  /**
   * Read an array of doubles from the byte array.
   * This method performs a series of readDouble() operations.
   * @param data - the double array to fill from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final void read(double[] data) throws EOFException {
    // As in read(float[]), a failure midway leaves data partly filled and m_cRead moved.
    for (int i = 0; i < data.length; i++) {
      data[i] = readDouble();
    }
  }

  /**
   * Read and return a double from the byte array.  This method assumes that
   * the double has been treated as a long during the write process.
   * @return a double value read from the array.
   * @exception EOFException - Read past the end of the data.
   */
  public final double readDouble() throws EOFException {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Write the String to the byte array.  This method treats the String as a
   * series of characters and each character wil be written using the rules set
   * by the write(char) method.  The number of bytes written will be 2*len.
   * Increment count by 2*len following the write.
   * @param data - the String to write to the byte array.
   */
  public final void write(String data) {
    // No length prefix is written, so the reader must pass the same char count to readString. Each
    // UTF-16 unit takes 2 bytes, so a surrogate pair takes 4.
    int len = data.length();
    ensureWrite(len * 2);

    for (int i = 0; i < len; i++) {
      char ch = data.charAt(i);
      m_data[m_count++] = (byte) ((byte) (ch >>> 8) & 0xff);
      m_data[m_count++] = (byte) ((byte) (ch) & 0xff);
    }
  }

  /**
   * Read the String of a given length from the byte array.  The read process
   * will simply read characters from the array and create a new String from the
   * set of characters.  Increment m_cRead by 2*len.
   * @param len - the number of characters to read.
   * @return the String read from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final String readString(int len) throws EOFException {
    // A negative len passes ensureRead and then fails in the array allocation with
    // NegativeArraySizeException.
    ensureRead(len * 2);
    char[] chars = new char[len];

    for (int i = 0; i < len; i++) {
      chars[i] = (char) ((char) (m_data[m_cRead++]) << 8 |
                         ((char) (m_data[m_cRead++]) & 0xff));
    }

    return new String(chars);
  }

  /**
   * Write a boolean to the byte array.  This writes one byte with a value
   * of 0 to represent false and 1 to represent true.
   * @param data - the boolean to write to the byte array.
   */
  public final void write(boolean data) {
    if (data) {
      write((byte)1);
    } else {
      write((byte)0);
    }
  }

  /**
   * Write an array of booleans to the byte array.  This method makes a series
   * of write() calls.
   * @param data - the boolean array to write to the byte array.
   */
  public final void write(boolean[] data) {
    // Reserving the full length here means the per-element write(boolean) calls never grow the
    // array.
    ensureWrite(data.length);
    for (int i = 0; i < data.length; i++) {
      write(data[i]);
    }
  }

  /**
   * Read an array of booleans from the byte array.  This method makes a series
   * of readBoolean() calls.
   * @param data - the boolean array to fill from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final void read(boolean[] data) throws EOFException {
    // Checking the whole length first means an EOFException leaves data and m_cRead untouched.
    ensureRead(data.length);
    for (int i = 0; i < data.length; i++) {
      data[i] = readBoolean();
    }
  }

  /**
   * Read and return a boolean from the byte array.  The value of the byte read
   * will be tested.  If it is 1, return true.  Otherwise, return false.
   * @return the boolean read from the byte array.
   * @exception EOFException - Read past the end of the data.
   */
  public final boolean readBoolean() throws EOFException {
    ensureRead(1);
    byte b = m_data[m_cRead++];
    // Only the byte 1 reads as true; values such as 2 or -1 read as false.
    return b == 1 ? true : false;
  }

  /**
   * Merge the passed in byte buffer bb with this byte buffer.  bb is
   * appended to the end of the unread portion of this byte buffer.  When
   * the merge is complete, this byte buffer will contain the data for both
   * byte buffers.  The unread data will be everything previously unread in
   * this byte buffer and all of bb.  The read pointer, m_cRead will point
   * to the beginning of this unread data.  The write pointer, m_count will
   * point to the end of this unread data.
   * @param bb
   */
  public final void merge(ByteBuffer bb) {
    // Already-read bytes of both buffers are dropped. bb's bytes are copied, and its pointers are
    // left as they were.
    byte[] merged = new byte[countUnread() + bb.countUnread()];
    System.arraycopy(m_data, m_cRead, merged, 0, countUnread());
    // countUnread() here still refers to the old m_data and m_cRead, so the fields must be
    // replaced only after both copies.
    System.arraycopy(bb.data(), bb.countRead(), merged, countUnread(), bb.countUnread());
    // Capacity now equals the content size, so the next write grows the array.
    m_data    = merged;
    m_count   = merged.length;
    m_cRead   = 0;
  }

  /**
   * Split a byte buffer into multiple byte buffers each of maximum threshold
   * bytes.  This method returns a series of byte buffers.  The single byte
   * buffer that was broken down into multiple byte buffers, should be
   * discarded.
   * @param threshold
   * @return the split ByteBuffers.
   */
  public final ByteBuffer[] split(int threshold) {
    // Works from index 0 to m_count and ignores m_cRead, so already-read bytes are included in the
    // chunks.
    int count = m_count;
    ByteBuffer remaining = this;
    // 10 bytes at threshold 4 give ceil(2.5) = 3 chunks of 4, 4 and 2 bytes. An empty buffer gives
    // an empty array.
    int chunkCount = (int) Math.ceil((double) count / (double) threshold);
    ByteBuffer[] chunks = new ByteBuffer[chunkCount];
    ByteBuffer subBuffer;
    byte[] subData;
    byte[] restData;
    for (int i = 0; i < chunkCount; i++) {
      // only one buffer left
      if (count <= threshold) {
        // If everything fits in the first chunk, chunks[0] is this buffer itself, not a copy.
        // Otherwise the last chunk is a fresh buffer over the tail.
        chunks[i] = remaining;
      }
      else {
        // create subBuffer of threshold bytes
        subData = new byte[threshold];
        // Each new chunk wraps its own array with m_count = threshold and m_cRead = 0.
        System.arraycopy(remaining.data(), 0, subData, 0, threshold);
        subBuffer = new ByteBuffer(subData);
        chunks[i] = subBuffer;
        // create remaining from the rest of the bytes
        count = count - threshold;
        restData = new byte[count];
        // The tail is copied into a new array on every pass, so the total bytes copied grow with
        // the square of the chunk count.
        System.arraycopy(remaining.data(), threshold, restData, 0, count);
        remaining = new ByteBuffer(restData);
      }
    }
    return chunks;
  }

  /**
   * Returns a string representation of the byte buffer;
   */
  public String toString() {
    // m_data prints as the array's type and identity hash, not its bytes.
    return "m_data: " + m_data +
      "m_count: " + m_count +
      "m_cRead: " + m_cRead;
  }

  /**
   * Grow the byte array if needed so that the write will succeed.
   * @param len - The number of bytes to write.
   */
  protected final void ensureWrite(int len) {
    int curCap = m_data.length;
    int reqCap = m_count + len;
    if (curCap < reqCap) {
      byte[] curData = m_data;
      int newCap;
      if (m_capInc > 0) {
        // Fixed increments when capInc > 0, otherwise doubling; either result is raised to reqCap
        // if it is short. With cap 256, capInc 100 and count 256, writing 300 bytes makes 356 too
        // small, so the new capacity is 556.
        newCap = curCap + m_capInc;
      } else { // m_capInc <= 0
        newCap = curCap * 2;
      }
      if (newCap < reqCap) {
        newCap = reqCap;
      };
      m_data = new byte[newCap];
      // Only the written prefix is copied; bytes between m_count and the old capacity are not
      // kept.
      System.arraycopy(curData, 0, m_data, 0, m_count);
    }
  }

  /**
   * Ensure that a read can occur for len bytes.
   * @param len - number of bytes to attempt to read.
   * @throws EOFException - Attempt to read past the end of the data.
   */
  protected final void ensureRead(int len) throws EOFException {
    // A zero or negative len always passes.
    if (countUnread() < len) {
      throw new EOFException();
    }
  }

}
