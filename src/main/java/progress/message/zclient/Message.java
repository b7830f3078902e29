/*
 * Holds a message subject and a growable byte buffer that serves as both a big-endian binary
 * writer and reader, implementing ObjectOutput and ObjectInput over the same array. Writes append
 * at m_count through ensureWrite, which grows the array and, when the body is marked protected,
 * copies it first so an array shared with a clone is not changed in place. Cursor reads advance
 * m_cRead, while the At variants read at a given position without moving it; both check against
 * m_count and throw EOFException past it. Strings use a modified UTF-8 form with a four-byte
 * length prefix, and Java objects go through serialization streams created lazily over the buffer.
 * The clone methods share or copy the array and use the protected flag to get copy-on-write
 * between messages.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.ENonrepudiationFailed;
import progress.message.client.ENotImplemented;
import progress.message.client.EPrivacyCompromised;
import progress.message.resources.prMessageFormat;
import progress.message.util.CCLObjectInputStream;
import progress.message.util.WrappedDataOutputStream;

public class Message implements ObjectInput, ObjectOutput, Cloneable, IMessage
{		
	
	/**
	 * Subject of the message; stays null when the message is built from a body alone, which
	 * isSubjectSet and toString allow for.
	 */
	private ISubject   	m_subject;
	/**
	 * Backing buffer; only the first m_count bytes are valid and the rest is spare capacity. May
	 * be null until the first write.
	 */
	protected byte      m_data[];
	/**
	 * Growth step for ensureWrite; zero means double the array. Every constructor and setBody in
	 * this class sets it to zero.
	 */
	protected int		m_capInc;
	/**
	 * Number of valid bytes, which is also where the next write goes and the bound that every read
	 * check uses.
	 */
	protected int		m_count;
	/**
	 * Read cursor for the reads without a position argument; the At variants leave it alone.
	 */
	protected int		m_cRead;
    /**
     * Size of a fresh buffer, 256 bytes, and the minimum size when a body slice is copied in.
     */
    private static int	INITIAL_CAPACITANCE = 0x100;
	/**
	 * Created on the first writeObject and reused, so the serialization header is written once,
	 * before the first object.
	 */
	private transient ObjectOutputStream	oostream;
	/**
	 * Wraps m_data as it was when first created; each object read resets it to the start and skips
	 * to m_cRead.
	 */
	private transient ByteArrayInputStream	bistream;
	private transient ObjectInputStream		oistream;
    
    /**
     * When true, m_data may be shared with a clone, so ensureWrite copies it through unprotectData
     * before any change.
     */
    private boolean     m_dataProtected = false;
   
	// this constructor is used by Message.clone() to create a shallow copy of a Message
	private Message(Message msg)
	{	
		// Fields are copied by reference: m_data and both object streams are shared with the
		// source, while bistream is left null, so the copy builds its own on its first object
		// read.
		m_subject = msg.m_subject;
		m_data = msg.m_data;
		m_capInc = msg.m_capInc;
		m_count = msg.m_count;
		m_cRead = msg.m_cRead;
        // The flag is copied as it stands, so protectedClone must set it before calling this for
        // both messages to carry it.
        m_dataProtected = msg.m_dataProtected;
		oostream = msg.oostream;
		oistream = msg.oistream;
	}
	
	/**
	 * Leaves m_data null; the first write allocates the 256-byte buffer.
	 */
	public Message(){
		m_capInc = 0;
		m_count = 0;
		m_cRead = 0;		
	}

	public Message(String subject) {
		m_capInc = 0;
		m_count = 0;
		m_cRead = 0;
		m_subject = new Subject(subject);
	}

	public Message(String subject, byte[] body) 
	{
		// Delegates to Message(byte[]) so the body array is kept as given, then adds the subject.
		this(body);
		m_subject = new Subject(subject);
	}
	
	public Message(byte[] body) {
		// Keeps the caller's array without copying and marks all of it valid. Because m_count
		// equals its length, the first write grows into a new array, so the caller's array is not
		// written to.
		m_data = body;		
		m_capInc = 0;
		m_count = body == null ? 0 : body.length;
		m_cRead = 0;
	}

	public Message(byte[] body, int index, int length) {
		// A null body leaves m_data null through setBody(null).
		if (body == null)
		{
			setBody(null);
		}
		else if (length != 0 && index + length <= body.length)
		{
			// Example: length 10 from index 5 gives a 256-byte array holding bytes 5..14 at 0..9,
			// with m_count 10. A zero length or a slice running past the end falls to the empty
			// 256-byte buffer below.
			m_data = new byte[Math.max(INITIAL_CAPACITANCE, length)];
			System.arraycopy(body, index, m_data, 0, length);
			m_capInc = 0;
			m_count = length;
			m_cRead = 0;
		}
		else
		{
			m_data = new byte[INITIAL_CAPACITANCE];
			m_capInc = 0;
			m_count = 0;
			m_cRead = 0;
		}
	}

	public String[] getPublishers() 
	{
		// Always throws; no publisher list is kept.
		throw new ENotImplemented(prAccessor.getString("STR061"));
	}

	public ISubject getSubject() {
		return m_subject;
	}

	public Message setSubject(ISubject subject) {
		
		m_subject = subject;
		
		return this;
	}

	public Message setSubject(String subject) {
		
		m_subject = new Subject(subject);
	
		return this;
	}

	public byte[] getBody() throws EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException {
		
		if (m_data == null)
		{
			return null;
		}
		
		// Returns a new array of exactly m_count bytes, so spare capacity is dropped and later
		// writes to this message do not show through; null only when no buffer exists.
		byte[] dataTrimed = new byte[m_count];
	
		System.arraycopy(m_data, 0, dataTrimed, 0, m_count);
		
		return dataTrimed;
	}

	public byte[] getRawBody() {
		// Returns the backing array itself, which can be longer than the data; pair it with
		// getRawBodyLength and do not write into it while a clone may share it.
		return m_data;
	}

	public int getRawBodyLength() {
		return m_count;
	}

	public void protect() {
		// Only writes react to this flag; reads are unaffected.
		m_dataProtected = true;
	}

	public Message setBody(byte[] body) {
		
		// Takes the array as is and resets the flag and both cursors; the first later write copies
		// into a larger array since m_count equals its length.
		m_data = body;
        m_dataProtected = false;
		m_capInc = 0;
		m_count = body == null ? 0 : body.length;
		m_cRead = 0;

		return this;
	}

	public Message setBody(byte[] body, int index, int length) {
		
        m_dataProtected = false;
        
		// Like the slicing constructor, except that a null or empty body also yields an empty
		// 256-byte buffer rather than a null one.
		if (body == null || body.length == 0 || length == 0 || index + length > body.length)
		{
			m_data = new byte[INITIAL_CAPACITANCE];
			m_capInc = 0;
			m_count = 0;
			m_cRead = 0;
		}
		else
		{
			m_data = new byte[Math.max(INITIAL_CAPACITANCE, length)];
			System.arraycopy(body, index, m_data, 0,length);		
			m_capInc = 0;
			m_count = length;
			m_cRead = 0;
		}
		
		return this;
	}

	public boolean isSubjectSet()
	{			
		// Checks for null first, so a message built without a subject reports false.
		return  m_subject != null && m_subject.isSubjectSet();
	}

	public String toString()
	{
		return super.toString()+" Subject: "+(m_subject != null ? m_subject.getSubjectString() : null);
	}
		
	public void readFully(byte[] b) throws IOException,
	 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// Reads at the cursor, then advances by the array length; on EOFException the cursor does
		// not move.
		readFullyAt(m_cRead, b);
		m_cRead += b.length;
	}

	public void readFullyAt(int pos, byte[] b) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
        // The check throws before any byte is copied, so a short body leaves b unchanged.
        ensureReadAt(pos, b.length);
        System.arraycopy( m_data, pos, b, 0, b.length);
	}

	public void readFully(byte[] b, int off, int len) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		readFullyAt(m_cRead, b, off, len);
		m_cRead += len;
	}

	public void readFullyAt(int pos,byte[] b, int off, int len) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		if (b == null) 
			throw new NullPointerException();
			
		// Validates the destination range the way InputStream does, then the source, so no partial
		// copy happens.
		if (off < 0 || len < 0 || off + len > b.length) 
			throw new IndexOutOfBoundsException();
		
		ensureReadAt(pos, len);
		System.arraycopy(m_data, pos, b, off, len);
	}

	public int skipBytes(int amount) throws IOException, EGeneralException
	{
		// Truncates the long result of skip to int; see skip for the end-of-data rule.
		return (int) skip(amount);
	}

	public void gotoByte(int offset) throws IOException, EGeneralException
	{
		// Bounded by cap(), the array length, not by m_count, so the cursor can land in spare
		// capacity where later reads fail the m_count check. With m_data null, cap() is 0 and
		// every offset throws.
		if (offset >= 0 && offset < cap()) m_cRead = offset;
		else throw new EOFException(""+cap());
	}

	public boolean readBoolean() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		boolean b = readBooleanAt(m_cRead);
		m_cRead++;
		return b;
	}

	public boolean readBooleanAt(int pos) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
    {
        ensureReadAt(pos, 1);
        byte b = m_data[pos];
        // Only the byte 1 reads as true; 0 and any other value read as false, matching
        // writeBoolean, which writes 1 or 0.
        return (b == 1) ? true : false;
    }

	public byte readByte() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// Checks against countUnread rather than a position; the post-increment then advances the
		// cursor.
		ensureRead(1);
		return m_data[m_cRead++];
	}

	public byte readByteAt(int pos) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
        ensureReadAt(pos, 1);
        return m_data[pos];
	}

	public int readUnsignedByte() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// The mask removes sign extension: byte 0xF0 reads as 240 instead of -16.
		return readByte() & 0xff;
	}

	public int readUnsignedByteAt(int pos) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return readByteAt(pos) & 0xff;
	}

	public short readShort() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		short s = readShortAt(m_cRead);
		m_cRead += 2;
		return s;
	}

	public short readShortAt(int pos) throws IOException,
	 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
        ensureReadAt(pos, 2);
        // Big-endian: bytes 0x12 0x34 give 0x1234. The high byte is not masked, so 0xFF 0xFE
        // sign-extends and the short cast keeps it as -2.
        return (short) (m_data[pos++] << 8 | m_data[pos++] & 0xff);
	}

	public int readUnsignedShort() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// readShort of 0xFF 0xFE is -2; the mask turns it into 65534.
		return readShort() & 0xffff;
	}

	public int readUnsignedShortAt(int pos) throws IOException,
	 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return readShortAt(pos) & 0xffff;
	}

	public char readChar() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		char c = readCharAt(m_cRead);
		m_cRead += 2;
		return c;
	}

	public char readCharAt(int pos) throws IOException,
	 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
        ensureReadAt(pos, 2);
        // The char cast drops the sign-extended upper bits, so 0x00 0x41 gives 'A' and 0x80 0x00
        // gives 0x8000.
        return (char) (m_data[pos++] << 8 | m_data[pos++] & 0xff);
	}

	public int readInt() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		int i = readIntAt(m_cRead);
		m_cRead += 4;
		return i;
	}

	public int readIntAt(int pos) throws IOException,
	 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
        ensureReadAt(pos, 4);
        // Big-endian: 0x00 0x00 0x01 0x02 gives 258. The first byte is left unmasked because
        // shifting it by 24 puts its sign into bit 31 anyway.
        return m_data[pos++] << 24 | (m_data[pos++] & 0xff) << 16 | (m_data[pos++] & 0xff) << 8 | m_data[pos++] & 0xff;
	}

	public long readLong() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		long x = readLongAt(m_cRead);
		m_cRead += 8;
		return x;
	}

	public long readLongAt(int pos) throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
        ensureReadAt(pos, 8);
        
        // Each byte is widened to long before shifting, since an int shift by 32 or more would
        // wrap around.
        return
                    (((long)m_data[pos++] & 0xff) << 56) |
                    (((long)m_data[pos++] & 0xff) << 48) | 
                    (((long)m_data[pos++] & 0xff) << 40) |
                    (((long)m_data[pos++] & 0xff) << 32) |
                    (((long)m_data[pos++] & 0xff) << 24) |
                    (((long)m_data[pos++] & 0xff) << 16) |
                    (((long)m_data[pos++] & 0xff) << 8) | ((long)m_data[pos++] & 0xff);    
	}

	public float readFloat() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// Reinterprets the four bits without numeric conversion, undoing write(float), which
		// stores floatToIntBits.
		return Float.intBitsToFloat(readInt());
	}

	public float readFloatAt(int pos) throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return Float.intBitsToFloat(readIntAt(pos));
	}

	public double readDouble() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return Double.longBitsToDouble(readLong());
	}
	public double readDoubleAt(int pos) throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return Double.longBitsToDouble(readLongAt(pos));
	}

	public String readLine() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// readLineAt drops the newline, so the cursor moves past the text plus one byte for it.
		// Example: "ab\ncd" at 0 returns "ab" and moves to 3. When the last line has no newline
		// that extra byte would pass the end, hence the clamp to m_count.
		String s = readLineAt(m_cRead);
		if (s == null) return null;
		m_cRead += s.length()+1;
		if (m_cRead > m_count) m_cRead = m_count;
		return s;
	}
	public String readLineAt(int pos) throws IOException,
	 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// Each byte becomes one char directly, with no character decoding, until a newline or
		// m_count. An empty line gives ""; null comes only when nothing at all could be read.
		StringBuffer input = new StringBuffer();
		int c;
		while (((c = readAt(pos++)) != -1) && (c != '\n'))
			input.append((char) c);
		if ((c == -1) && (input.length() == 0))
			return null;
		return input.toString();
	}

	public String readUTF() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// The cursor moves past the 4-byte prefix plus the encoded byte count, not the char count;
		// "é" takes 2 bytes, so the cursor moves 6.
		String s = readUTFAt(m_cRead);
		m_cRead += lengthUTFAt(m_cRead)+4;
		return s;
	}

	public String readShortUTF() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// Same as readUTF with a 2-byte length prefix instead of 4.
		String s = readShortUTFAt(m_cRead);
		m_cRead += readShortAt(m_cRead)+2;
		return s;
	}

	public byte readUTFToByte() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// The text must be a decimal byte such as "-5"; anything else makes Byte.valueOf throw
		// NumberFormatException before the cursor moves.
		byte b = Byte.valueOf(readUTFAt(m_cRead)).byteValue();
		m_cRead += lengthUTFAt(m_cRead)+4;
		return b;
	}

	public String readUTFAt(int pos) throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return readUTFAt(pos, false);
	}
	private String readShortUTFAt(int pos) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
    {
        return readUTFAt(pos, true);
    }
	private String readUTFAt(int pos, boolean shortString) throws IOException,
                            EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		
		// Decodes the modified UTF-8 form that writeUTF produces. count tracks encoded bytes
		// consumed against utflen while strlen counts chars produced; str can hold utflen chars
		// since every char takes at least one byte. A negative length makes the allocation throw
		// NegativeArraySizeException.
		int utflen = 0;
		if (shortString) {
		    utflen = readShortAt(pos);
		} else {
		    utflen = readIntAt(pos);
		}
		pos += (shortString ? 2 : 4);
		char str[] = new char[utflen];
		int count = 0;
		int strlen = 0;
		while (count < utflen)
		{
			int c = readByteAt(pos++) & 0xff;
			int char2, char3;
			// The top four bits of the lead byte choose the sequence length: 0-7 one byte, 12-13
			// two, 14 three; continuation bytes and four-byte leaders are rejected.
			switch (c >> 4)
			{
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
				case 7 :
					/* 0xxxxxxx */
					count++;
					str[strlen++] = (char) c;
					break;
				case 12 :
				case 13 :
					/* 110x xxxx 10xx xxxx */
					count += 2;
					// Checked before reading further, so a sequence cannot run past the declared
					// length.
					if (count > utflen)
						throw new UTFDataFormatException();
					char2 = readByteAt(pos++) & 0xff;
					if ((char2 & 0xC0) != 0x80)
						throw new UTFDataFormatException();
					// Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, 'é'. The pair C0 80 decodes
					// to char 0, which is how writeUTF stores it.
					str[strlen++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14 :
					/* 1110 xxxx 10xx xxxx 10xx xxxx */
					count += 3;
					if (count > utflen)
						throw new UTFDataFormatException();
					char2 = readByteAt(pos++) & 0xff;
					char3 = readByteAt(pos++) & 0xff;
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
						throw new UTFDataFormatException();
					// Example: E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC.
					str[strlen++] = (char) (((c & 0x0F) << 12) |
							((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
					break;
				default :
					/* 10xx xxxx, 1111 xxxx */
					throw new UTFDataFormatException();
			}
		}
		return new String(str, 0, strlen);
	}

	public int lengthUTF() throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		return lengthUTFAt(m_cRead);
	}

	public int lengthUTFAt(int pos) throws IOException,
		 			EIntegrityCompromised, EPrivacyCompromised, ENonrepudiationFailed, EGeneralException
	{
		// The first 4 bytes of a UTF string hold its encoded length in bytes
		return readIntAt(pos);
	}

	/**
	 * This private method does not throw exceptions
	 * @return the character as an integer or -1 if the end of the buffer was reached.
	 */
	private int readAt(int pos) {
		// Bounded by m_count, so spare capacity past the written data reads as the end.
		if (m_data != null && pos < m_count)
			return m_data[pos];
		else
			return -1;
	}

	public void write(int data) {
		// Writes all four bytes of the int, high byte first; single bytes go through write(byte)
		// and writeByte.
		ensureWrite(4);
		m_data[m_count++] = (byte) ((data >>> 24) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 16) & 0xFF);
		m_data[m_count++] = (byte) ((data >>>  8) & 0xFF);
		m_data[m_count++] = (byte) ((data >>>  0) & 0xFF);
	}

	public void write(byte[] data) {
		ensureWrite(data.length);
		System.arraycopy(data, 0, m_data, m_count, data.length);
		m_count += data.length;
	}

	public void write(byte[] b, int off, int len) {
		if (b == null) 
			throw new NullPointerException();
			
		// The range is checked before ensureWrite, so a bad range leaves the buffer and the
		// protected flag unchanged.
		if (off < 0 || len < 0 || off + len > b.length) 
			throw new IndexOutOfBoundsException();
		
		ensureWrite(len);
		System.arraycopy(b, off, m_data, m_count, len);
		m_count += len;
	}

	public void writeBoolean(boolean v) {
		// Writes 1 or 0, the values readBooleanAt maps back to true and false.
		if (v) write((byte) 1);
		else   write((byte) 0);
	}

	public void writeByte(int v) {
		write((byte) v);
	}

	public void writeShort(int v) {
		// The casts choose the overload: writeShort and writeChar keep the low 16 bits and write
		// two bytes, writeByte keeps the low 8 bits and writes one.
		write((short) v);
	}

	public void writeChar(int v) {
		write((char) v);
	}

	public void writeInt(int v) {
		write(v);
	}

	public void writeLong(long v) {
		write(v);
	}

	public void writeFloat(float v) {
		write(v);
	}

	public void writeDouble(double v) {
		write(v);
	}

	public void writeBytes(String s) {
		// Only the low 8 bits of each char are kept, so chars above 0xFF lose their high byte;
		// writeUTF or writeChars keep them.
		char cc[] = s.toCharArray();
		for (char c:cc)
			write((byte) c);
	}

	public void writeChars(String s) {
		// Two bytes per UTF-16 unit, high byte first, with no length prefix.
		write(s);
	}

	public void writeUTF(String str) throws IOException
	{
		// Two passes: the first counts encoded bytes so the buffer grows once and the length can
		// precede the data. Example: "Aé€" counts 1+2+3 = 6 and writes 00 00 00 06 41 C3 A9 E2 82
		// AC. Char 0 takes the two-byte branch as C0 80, and each surrogate half takes three
		// bytes.
		int utflen = 0;
		char cc[] = str.toCharArray();
		
		for(char c:cc)
		{
			if ((c >= 0x0001) && (c <= 0x007F))
				utflen++;
			else if (c > 0x07FF)
				utflen += 3;
			else
				utflen += 2;
		}
		
		if (utflen > Integer.MAX_VALUE)
			throw new UTFDataFormatException(
			prMessageFormat.format(prAccessor.getString("STR062"), new Object[] {str}));
		
		// The extra 4 bytes hold the length prefix.
		ensureWrite(utflen + 4);
		
		// Write out a four byte (int) length so that we'll know later
		// when we read it back in.  NOTE:  this is different than standard
		// DataOutputStream implementations which write out a short.
		m_data[m_count++] = (byte) (0xFF & (utflen >> 24));
		m_data[m_count++] = (byte) (0xFF & (utflen >> 16));
		m_data[m_count++] = (byte) (0xFF & (utflen >>  8));
		m_data[m_count++] = (byte) (0xFF & (utflen >>  0));
		
		for(char c:cc)
		{
			if ((c >= 0x0001) && (c <= 0x007F))
				m_data[m_count++] = (byte) c;
			
			else if (c > 0x07FF)
			{
				m_data[m_count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				m_data[m_count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
				m_data[m_count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
			}
			else
			{
				m_data[m_count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
				m_data[m_count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
			}
    	}
	}

	public void write(byte data) {
		ensureWrite(1);
		m_data[m_count++] = data;
	}

	public void write(char data) {
		ensureWrite(2);
		m_data[m_count++] = (byte) ((data >>> 8) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 0) & 0xFF);
	}

	public void write(char[] data) {
		// Room for the whole array is reserved once, then filled in place; the short, int and long
		// array overloads do the same.
		ensureWrite(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			m_data[m_count++] = (byte) ((data[i] >>> 8) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 0) & 0xFF);
	    }
	}

	public void write(short data) {
		ensureWrite(2);
		m_data[m_count++] = (byte) ((data >>> 8) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 0) & 0xFF);
	}

	public void write(short[] data) {
		ensureWrite(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			m_data[m_count++] = (byte) ((data[i] >>> 8) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 0) & 0xFF);
	    }
	}

	public void write(int[] data) {
		ensureWrite(data.length * 4);
		for (int i = 0; i < data.length; i++) {
			m_data[m_count++] = (byte) ((data[i] >>> 24) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 16) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>>  8) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>>  0) & 0xFF);
	    }
	}

	public void write(long data) {
		ensureWrite(8);
		m_data[m_count++] = (byte) ((data >>> 56) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 48) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 40) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 32) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 24) & 0xFF);
		m_data[m_count++] = (byte) ((data >>> 16) & 0xFF);
		m_data[m_count++] = (byte) ((data >>>  8) & 0xFF);
		m_data[m_count++] = (byte) ((data >>>  0) & 0xFF);
	}

	public void write(long[] data) {
		ensureWrite(data.length * 8);
		for (int i = 0; i < data.length; i++) {
			m_data[m_count++] = (byte) ((data[i] >>> 56) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 48) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 40) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 32) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 24) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>> 16) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>>  8) & 0xFF);
			m_data[m_count++] = (byte) ((data[i] >>>  0) & 0xFF);
	    }
	}

	public void write(float data) {
		// Stores the IEEE bits as an int, which readFloat turns back into the same value.
		write(Float.floatToIntBits(data));
	}

	public void write(float[] data) throws IOException {
		// Each element goes through write(float), so the buffer may grow several times during one
		// call.
		for (int i = 0; i < data.length; i++) {
			write(data[i]);
	    }
	}

	public void write(double data) {
		write(Double.doubleToLongBits(data));
	}

	public void write(double[] data) {
		for (int i = 0; i < data.length; i++) {
			write(data[i]);
	    }
	}

	public void write(String data) {
		int len = data.length();
		// Same byte layout as write(char[]).
		ensureWrite(len * 2);
		for (int i = 0; i < len; i++) {
			char ch = data.charAt(i);
			m_data[m_count++] = (byte) ((ch >>> 8) & 0xFF);
			m_data[m_count++] = (byte) ((ch >>> 0) & 0xFF);
		}
	}

	protected void ensureWrite(int len) {
	    // Runs first so that a shared array is copied before growth or any write touches it.
	    unprotectData();
		if (m_data == null) {m_data = new byte[INITIAL_CAPACITANCE];}
		int curCap = m_data.length;
		int reqCap = m_count + len;
		// Example: length 256, m_count 250, len 10 needs 260; doubling gives 512. Only the m_count
		// valid bytes are carried into the new array.
		if (curCap < reqCap) {
			byte curData[] = m_data;

			int newCap;
			if (m_capInc > 0) {
				newCap = curCap + m_capInc;
			} else {
				newCap = curCap * 2;
			}
			// A large single write can exceed one doubling: an empty 256-byte buffer asked for
			// 1000 bytes gets exactly 1000.
			if (newCap < reqCap) newCap = reqCap;

			m_data = new byte[newCap];
			System.arraycopy(curData, 0, m_data, 0, m_count);
		}
	}

	protected void ensureRead(int len) throws EOFException {
		if (countUnread() < len) throw new EOFException();
	}
    
    protected void ensureReadAt(int pos, int len) throws EOFException {
        // Compares against m_count, not the array length, so spare capacity cannot be read; the
        // cursor is not consulted.
        if (pos + len > m_count) throw new EOFException();
    }
    

	/**
	 * @return amount of data that can be read without throwing an EOFException
	 */
	public int countUnread() {return m_count - m_cRead;}

	/**
	 * @return total capacity in bytes of underlying array
	 */
	public int cap() {
		if (m_data == null) {return 0;}
		return m_data.length;
	}

	/**
	 * @return capacity increment
	 */
	public int capInc() {
		return m_capInc;
	}

	/**
	 * @return number of bytes written to this object
	 */
	public int count() {return m_count;}

	public final int read(byte data[]) throws EOFException {
		// All or nothing: EOFException comes before any copy if fewer than data.length bytes
		// remain; otherwise the array is filled and its length returned.
		ensureRead(data.length);
		System.arraycopy(m_data, m_cRead, data, 0, data.length);
		m_cRead += data.length;
		return data.length;
	}

	public final void read(char data[]) throws EOFException {
		// The whole array is checked first, then two big-endian bytes per char are read, reversing
		// write(char[]).
		ensureRead(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			data[i] = (char) ((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xff));
	    }
	}

	public final void read(short data[]) throws EOFException {
		ensureRead(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			data[i] = (short) ((m_data[m_cRead++] << 8) | (m_data[m_cRead++] & 0xff));
	    }
	}

	public final void read(int data[]) throws EOFException {
		ensureRead(data.length * 4);
		for (int i = 0; i < data.length; i++) {
			data[i] = (m_data[m_cRead++] << 24) |
				((m_data[m_cRead++] & 0xff) << 16) |
				((m_data[m_cRead++] & 0xff) << 8) |
				( m_data[m_cRead++] & 0xff);
	    }
	}

	public final void read(long data[]) throws EOFException {
		ensureRead(data.length * 8);
		for (int i = 0; i < data.length; i++) {
			// The first byte is widened without a mask because shifting by 56 puts its sign into
			// bit 63 anyway.
			data[i] = ((long) m_data[m_cRead++] << 56) |
				((long)(m_data[m_cRead++] & 0xff) << 48) |
				((long)(m_data[m_cRead++] & 0xff) << 40) |
				((long)(m_data[m_cRead++] & 0xff) << 32) |
				((long)(m_data[m_cRead++] & 0xff) << 24) |
				((long)(m_data[m_cRead++] & 0xff) << 16) |
				((long)(m_data[m_cRead++] & 0xff) <<  8) |
				((long) m_data[m_cRead++] & 0xff);
	    }
	}
 
	
	/**
	 * Creates and returns a deep copy of this message.
	 * The source is marked as having protected data.
	 */
	@Override
    public Object clone()
	{	
        Message copy = new Message(this);
        // The copy receives the source's flag value while already holding a private array.
        if (m_data != null) {copy.m_data = m_data.clone();}
        m_dataProtected = true;	
        return copy;
		
	}
    
    /**
     * Creates and returns a shallow copy of this message, preserving the current
     * value of the protected flag
     */
    public Object shallowClone()
    {
        // Unless the source is protected, writes through either message change the array the other
        // reads, while their m_count values diverge.
        return new Message(this);
    }
    
    /**
     * Creates and returns a shallow copy of this message, but sets the protected flag 
     * to true for the source and destination message body
     */
    public Object protectedClone()
    {
        // Set before the copy so the constructor passes the flag on; the first write on either
        // message then copies the array, leaving the other as it was.
        m_dataProtected = true;
        Message copy = new Message(this);
        
        return copy;
    }
    
    private void unprotectData()
    {
        // The flag is cleared after copying, so only the first write pays for the copy; with a
        // null array it is just cleared.
        if (m_dataProtected)
        {
            if (m_data!=null) {m_data = m_data.clone();}
            m_dataProtected = false;
        }
    }
  
	/**
	 * Approximate memory size of the body buffer and the subject
	 */
	public int length() {		
		// Counts the whole array capacity, not just the m_count valid bytes.
		return (m_data != null ? m_data.length : 0) +
			(m_subject != null ? m_subject.memoryLength() : 0);
	}

	public int available() {
		return countUnread();
	}

	/**
	 * Nothing to release; the buffer stays readable and writable after close.
	 */
	public void close() {}

	public int read() throws IOException {
		// Returns -1 at the end, otherwise 0..255, following the InputStream convention.
		if (countUnread() < 1) return -1;
		return readByte() & 0xff;
	}

	public int read(byte[] b, int offset, int len) {
		int delta = readAt(m_cRead, b, offset, len);
		// Advances only when something was copied, so -1 at the end leaves the cursor alone.
		if (delta > 0) m_cRead += delta;
		return delta;
	}
	public int readAt(int pos, byte[] b, int offset, int len) {
		// Copies the smallest of the bytes left after pos, b.length and len. Example: m_count 10,
		// pos 8, len 5 copies 2. Returns 0 for len 0 and -1 when nothing is left.
		int count = m_count - pos;
		if (count > b.length) count = b.length;
		if (count > len)      count = len;
		if (count <= 0) return len == 0 ? 0 : -1;

		System.arraycopy(/*src*/ m_data, /*srcPos*/ pos,
						 /*dest*/ b, /*destPos*/ offset, count);
		return count;
	}

	public Object readObject()
	throws ClassNotFoundException, IOException {
		int start;
		// On the first call start is taken before ObjectInputStream is built; its constructor
		// reads the stream header, so those header bytes count toward the cursor advance. Later
		// calls reuse that stream and expect no new header.
		if (bistream == null) {
			bistream = new ByteArrayInputStream(m_data);

			bistream.reset();
			bistream.skip(m_cRead);
			start = bistream.available();
			oistream = new ObjectInputStream(bistream);
		} else {
			// With no mark set, reset returns to offset 0, and skip then positions the stream at
			// the cursor.
			bistream.reset();
			bistream.skip(m_cRead);
			start = bistream.available();
		}
        final Object o = oistream.readObject();
		// The cursor advances by the bytes the stream consumed, measured from available().
		m_cRead += (start - bistream.available());
		return o;
	}

	public Object readObjectMessage()
	throws ClassNotFoundException, IOException 
	{
		// Unlike readObject, a new ObjectInputStream is built on every call, so each object must
		// begin with its own stream header.
		if (bistream == null) {
			bistream = new ByteArrayInputStream(m_data);
		}
		
        Object o = null;
		int start;
		try {
			bistream.reset();
			bistream.skip(m_cRead);
			start=bistream.available();
			
			oistream = new ObjectInputStream(bistream);

			o = oistream.readObject();
		} catch (ClassNotFoundException e) {
			// The same bytes are read again with CCLObjectInputStream, except when java.version is
			// missing or starts with 1.0. or 1.1., where the exception is rethrown.
			String JVMver = System.getProperty("java.version");
			if (JVMver == null || JVMver.startsWith("1.1.") ||  JVMver.startsWith("1.0."))
				throw e;
			bistream.reset();
			bistream.skip(m_cRead);
			start=bistream.available();
			
			oistream = new CCLObjectInputStream(bistream);

			o = oistream.readObject();
		}
		m_cRead += (start - bistream.available());
		return o;
	}

	public long skip(long amount) {
		// Example: m_count 10, cursor 7: skip(2) moves to 9 and returns 2; skip(5) would pass the
		// end, so the cursor goes to 10 and 3 is returned. A negative amount that stays at or
		// above 0 moves the cursor back, and zero returns 0.
		if (((m_cRead + amount) > m_count) || ((m_cRead + amount) < 0)) {
			if (amount != 0) {
				amount = m_count - m_cRead;
				m_cRead = m_count;
			}
		}
		else {
			m_cRead += amount;
		}

		return amount;
	}

	public void flush() throws IOException {}

	public void writeObject(Object obj) throws IOException {
		// The stream is built once over this message, so the serialization header precedes only
		// the first object, the layout readObject expects.
		if (oostream == null) {
			oostream = new ObjectOutputStream(new WrappedDataOutputStream(this));
		}
		oostream.writeObject(obj);
	}

}
