package progress.message.util.jclient;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;

import progress.message.util.EPropertyCheckFailed;
import progress.message.util.PropertyChecker;

/**
 * Reads the fields StreamMessageOutputStream writes, converting them by the JMS stream message
 * table. A field that cannot be converted (or whose text does not parse as a number) is not
 * consumed: the next read gets it again. A bytes field can be read in pieces with readBytes.
 */
public class StreamMessageInputStream
{
    private final ObjectInput m_in;
    /**
     * This is kept apart from m_pending because a NULL field makes null a valid pending value.
     */
    private boolean m_havePending;
    private Object m_pending;
    private byte[] m_bytes;
    /**
     * -1 means no bytes field is in progress. Otherwise this is the next position in m_bytes.
     */
    private int m_bytesPos = -1;

    public StreamMessageInputStream(ObjectInput in)
    {
        m_in = in;
    }

    private Object peekField() throws IOException
    {
        // While a bytes field is part read, any other read fails instead of skipping its rest.
        if (m_bytesPos >= 0)
            throw new IOException("A bytes field has not been read to its end");
        if (!m_havePending)
        {
            int tag = m_in.read();
            if (tag < 0)
                throw new EOFException("End of stream message");
            // The value is decoded once and held, so a failed conversion leaves it for the next
            // read.
            m_pending = readValue((byte)tag);
            m_havePending = true;
        }
        return m_pending;
    }

    private Object readValue(byte tag) throws IOException
    {
        switch (tag)
        {
            case StreamMessageOutputStream.NULL: return null;
            case StreamMessageOutputStream.BOOLEAN: return Boolean.valueOf(m_in.readBoolean());
            case StreamMessageOutputStream.BYTE: return Byte.valueOf(m_in.readByte());
            case StreamMessageOutputStream.SHORT: return Short.valueOf(m_in.readShort());
            case StreamMessageOutputStream.CHAR: return Character.valueOf(m_in.readChar());
            case StreamMessageOutputStream.INT: return Integer.valueOf(m_in.readInt());
            case StreamMessageOutputStream.LONG: return Long.valueOf(m_in.readLong());
            case StreamMessageOutputStream.FLOAT: return Float.valueOf(m_in.readFloat());
            case StreamMessageOutputStream.DOUBLE: return Double.valueOf(m_in.readDouble());
            case StreamMessageOutputStream.STRING:
            // STRING and BYTES share one layout: a 4-byte length, then bytes. A STRING's bytes are
            // decoded as UTF-8.
            case StreamMessageOutputStream.BYTES:
                byte[] b = new byte[m_in.readInt()];
                m_in.readFully(b);
                return tag == StreamMessageOutputStream.BYTES ? (Object)b
                       : new String(b, java.nio.charset.StandardCharsets.UTF_8);
            default:
                throw new IOException("Corrupt stream message: field type " + tag);
        }
    }

    private void consumed()
    {
        m_havePending = false;
        m_pending = null;
    }

    private static IOException conversion(Object v, String type)
    {
        return new IOException("Invalid type conversion: " + (v == null ? "null" : v.getClass().getName()) + " to " + type);
    }

    public boolean readBoolean() throws IOException
    {
        Object v = peekField();
        // consumed() runs only after the conversion succeeds, so EPropertyCheckFailed leaves the
        // field pending. The other typed reads follow the same pattern.
        try { boolean r = PropertyChecker.checkBooleanProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "boolean"); }
    }

    public byte readByte() throws IOException
    {
        Object v = peekField();
        try { byte r = PropertyChecker.checkByteProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "byte"); }
    }

    public short readShort() throws IOException
    {
        Object v = peekField();
        try { short r = PropertyChecker.checkShortProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "short"); }
    }

    public char readChar() throws IOException
    {
        Object v = peekField();
        // A null field read as char throws NullPointerException rather than a conversion error,
        // and it stays pending.
        if (v == null)
            throw new NullPointerException("null field read as char");
        // Only a Character converts to char; a String does not.
        if (!(v instanceof Character))
            throw conversion(v, "char");
        consumed();
        return (Character)v;
    }

    public int readInt() throws IOException
    {
        Object v = peekField();
        try { int r = PropertyChecker.checkIntProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "int"); }
    }

    public long readLong() throws IOException
    {
        Object v = peekField();
        try { long r = PropertyChecker.checkLongProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "long"); }
    }

    public float readFloat() throws IOException
    {
        Object v = peekField();
        try { float r = PropertyChecker.checkFloatProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "float"); }
    }

    public double readDouble() throws IOException
    {
        Object v = peekField();
        try { double r = PropertyChecker.checkDoubleProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "double"); }
    }

    public String readString() throws IOException
    {
        Object v = peekField();
        try { String r = PropertyChecker.checkStringProperty(v); consumed(); return r; }
        catch (EPropertyCheckFailed e) { throw conversion(v, "String"); }
    }

    public Object readObject() throws IOException
    {
        Object v = peekField();
        // Any field is accepted. A byte[] is returned as the array itself.
        consumed();
        return v;
    }

    /**
     * Reads the next piece of a bytes field into buf.
     * @return the number of bytes read; a count below buf.length ends the field (0 for an empty
     *         field or after a last full piece); -1 for a null field
     */
    public int readBytes(byte[] buf) throws IOException
    {
        if (m_bytesPos < 0)
        {
            Object v = peekField();
            // Only a byte[] or null is accepted; a String field fails and stays pending.
            if (v != null && !(v instanceof byte[]))
                throw conversion(v, "byte[]");
            // The field is taken off the stream here, and its bytes are kept in m_bytes until
            // fully handed out.
            consumed();
            if (v == null)
                return -1;
            m_bytes = (byte[])v;
            m_bytesPos = 0;
        }
        // For example, with a buf of 4: a 10-byte field gives 4, 4, 2; an 8-byte field gives 4, 4,
        // 0; an empty field gives 0.
        int n = Math.min(buf.length, m_bytes.length - m_bytesPos);
        System.arraycopy(m_bytes, m_bytesPos, buf, 0, n);
        m_bytesPos += n;
        if (n < buf.length)
        {
            m_bytesPos = -1;
            m_bytes = null;
        }
        return n;
    }
}
