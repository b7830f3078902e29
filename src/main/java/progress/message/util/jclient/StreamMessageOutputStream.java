package progress.message.util.jclient;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Writes the fields of a JMS stream message body: each field is a type byte followed by its
 * value, so StreamMessageInputStream can read it back with the JMS type conversions.
 */
public class StreamMessageOutputStream
{
    /**
     * The values are the stored format, and StreamMessageInputStream.readValue switches on the
     * same constants. Renumbering one breaks bodies already written.
     */
    static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, CHAR = 4, INT = 5, LONG = 6,
                      FLOAT = 7, DOUBLE = 8, STRING = 9, BYTES = 10;

    private final ObjectOutput m_out;

    public StreamMessageOutputStream(ObjectOutput out)
    {
        m_out = out;
    }

    public void writeBoolean(boolean v) throws IOException { m_out.writeByte(BOOLEAN); m_out.writeBoolean(v); }

    public void writeByte(byte v) throws IOException { m_out.writeByte(BYTE); m_out.writeByte(v); }

    public void writeShort(short v) throws IOException { m_out.writeByte(SHORT); m_out.writeShort(v); }

    public void writeChar(char v) throws IOException { m_out.writeByte(CHAR); m_out.writeChar(v); }

    public void writeInt(int v) throws IOException { m_out.writeByte(INT); m_out.writeInt(v); }

    public void writeLong(long v) throws IOException { m_out.writeByte(LONG); m_out.writeLong(v); }

    public void writeFloat(float v) throws IOException { m_out.writeByte(FLOAT); m_out.writeFloat(v); }

    public void writeDouble(double v) throws IOException { m_out.writeByte(DOUBLE); m_out.writeDouble(v); }

    /** A string of any length: a 4-byte length, then UTF-8. */
    public void writeString(String v) throws IOException
    {
        // A null v throws here, before anything is written. Use writeObject for a null field.
        byte[] b = v.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        m_out.writeByte(STRING);
        // The length counts encoded bytes, not characters.
        m_out.writeInt(b.length);
        m_out.write(b);
    }

    public void writeBytes(byte[] v) throws IOException
    {
        writeBytes(v, 0, v.length);
    }

    public void writeBytes(byte[] v, int off, int len) throws IOException
    {
        m_out.writeByte(BYTES);
        // Only the slice is written, so its length is len, not v.length.
        m_out.writeInt(len);
        m_out.write(v, off, len);
    }

    /**
     * @throws IOException for a type other than the primitive wrappers, String and byte[]
     */
    public void writeObject(Object o) throws IOException
    {
        // A NULL field has a tag and no value, and reads back as null.
        if (o == null) m_out.writeByte(NULL);
        else if (o instanceof Boolean) writeBoolean((Boolean)o);
        else if (o instanceof Byte) writeByte((Byte)o);
        else if (o instanceof Short) writeShort((Short)o);
        else if (o instanceof Character) writeChar((Character)o);
        else if (o instanceof Integer) writeInt((Integer)o);
        else if (o instanceof Long) writeLong((Long)o);
        else if (o instanceof Float) writeFloat((Float)o);
        else if (o instanceof Double) writeDouble((Double)o);
        else if (o instanceof String) writeString((String)o);
        else if (o instanceof byte[]) writeBytes((byte[])o);
        else
            throw new IOException("Invalid stream message field type: " + o.getClass().getName());
    }
}
