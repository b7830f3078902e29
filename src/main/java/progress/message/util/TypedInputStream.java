package progress.message.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads what TypedOutputStream writes.
 */
public class TypedInputStream
{
    private final DataInputStream m_in;

    public TypedInputStream(DataInputStream in)
    {
        m_in = in;
    }

    public short readShort() throws IOException
    {
        return m_in.readShort();
    }

    public int readInt() throws IOException
    {
        return m_in.readInt();
    }

    /** Fills b completely. */
    public void readBytes(byte[] b) throws IOException
    {
        m_in.readFully(b);
    }

    public String readString() throws IOException
    {
        // This presence byte matches TypedOutputStream.writeString: false means null, so null and
        // "" stay distinct.
        if (!m_in.readBoolean())
            return null;
        // The 4-byte length has no upper bound here. The array is sized straight from it.
        byte[] b = new byte[m_in.readInt()];
        m_in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** @throws IOException for an unknown type tag */
    public Object readObject() throws IOException
    {
        // Tag values are the TypedOutputStream constants; both sides must keep them in step.
        byte tag = m_in.readByte();
        switch (tag)
        {
            case TypedOutputStream.NULL: return null;
            case TypedOutputStream.BOOLEAN: return Boolean.valueOf(m_in.readBoolean());
            case TypedOutputStream.BYTE: return Byte.valueOf(m_in.readByte());
            case TypedOutputStream.SHORT: return Short.valueOf(m_in.readShort());
            case TypedOutputStream.CHAR: return Character.valueOf(m_in.readChar());
            case TypedOutputStream.INT: return Integer.valueOf(m_in.readInt());
            case TypedOutputStream.LONG: return Long.valueOf(m_in.readLong());
            case TypedOutputStream.FLOAT: return Float.valueOf(m_in.readFloat());
            case TypedOutputStream.DOUBLE: return Double.valueOf(m_in.readDouble());
            // A STRING value carries its own presence byte after the tag.
            case TypedOutputStream.STRING: return readString();
            case TypedOutputStream.BYTES:
                // A byte array is a 4-byte length then the bytes, with no presence byte.
                byte[] b = new byte[m_in.readInt()];
                m_in.readFully(b);
                return b;
            default:
                throw new IOException("Unknown value type " + tag);
        }
    }
}
