package progress.message.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes values that TypedInputStream reads back. A string is a presence byte then a 4-byte
 * length and UTF-8 bytes; an object is a type tag then its value (the JMS property types, String
 * and byte arrays).
 */
public class TypedOutputStream
{
    /**
     * These values are the wire format, and TypedInputStream switches on the same constants.
     * Renumbering one makes data already written unreadable.
     */
    static final byte NULL = 0, BOOLEAN = 1, BYTE = 2, SHORT = 3, CHAR = 4, INT = 5, LONG = 6,
                      FLOAT = 7, DOUBLE = 8, STRING = 9, BYTES = 10;

    private final DataOutputStream m_out;

    public TypedOutputStream(DataOutputStream out)
    {
        m_out = out;
    }

    public void writeShort(int v) throws IOException
    {
        m_out.writeShort(v);
    }

    public void writeInt(int v) throws IOException
    {
        m_out.writeInt(v);
    }

    /**
     * The raw bytes are written with no length, so the reader must already know the count;
     * readBytes fills its whole array.
     */
    public void writeBytes(byte[] b) throws IOException
    {
        m_out.write(b);
    }

    public void writeString(String s) throws IOException
    {
        // Null is a single false byte. "" is true followed by a length of 0.
        if (s == null)
        {
            m_out.writeBoolean(false);
            return;
        }
        // This is full UTF-8 with a 4-byte length, so there is no 65535-byte limit as in
        // StringUtil.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_out.writeBoolean(true);
        m_out.writeInt(b.length);
        m_out.write(b);
    }

    /**
     * @throws IOException for a type other than Boolean, Byte, Short, Character, Integer, Long,
     *         Float, Double, String or byte[]
     */
    public void writeObject(Object o) throws IOException
    {
        // Null is written as a bare tag with no value.
        if (o == null) m_out.writeByte(NULL);
        else if (o instanceof Boolean) { m_out.writeByte(BOOLEAN); m_out.writeBoolean((Boolean)o); }
        else if (o instanceof Byte) { m_out.writeByte(BYTE); m_out.writeByte((Byte)o); }
        else if (o instanceof Short) { m_out.writeByte(SHORT); m_out.writeShort((Short)o); }
        else if (o instanceof Character) { m_out.writeByte(CHAR); m_out.writeChar((Character)o); }
        else if (o instanceof Integer) { m_out.writeByte(INT); m_out.writeInt((Integer)o); }
        else if (o instanceof Long) { m_out.writeByte(LONG); m_out.writeLong((Long)o); }
        else if (o instanceof Float) { m_out.writeByte(FLOAT); m_out.writeFloat((Float)o); }
        else if (o instanceof Double) { m_out.writeByte(DOUBLE); m_out.writeDouble((Double)o); }
        else if (o instanceof String) { m_out.writeByte(STRING); writeString((String)o); }
        else if (o instanceof byte[])
        {
            // The length is written here because writeBytes writes none.
            m_out.writeByte(BYTES);
            m_out.writeInt(((byte[])o).length);
            m_out.write((byte[])o);
        }
        else
            throw new IOException("Cannot write a " + o.getClass().getName());
    }
}
