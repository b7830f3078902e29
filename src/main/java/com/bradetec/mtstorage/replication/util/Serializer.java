package com.bradetec.mtstorage.replication.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization of the parameter maps sent between primary and backup.
 */
public final class Serializer
{
    /**
     * Static methods only; never instantiated.
     */
    private Serializer()
    {
    }

    /**
     * Returns the complete stream, header included, of a single object.
     */
    public static byte[] serialize( Serializable object ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing flushes the object stream's buffered data into bytes; without it the array could
        // be cut short.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads the object that starts at offset in buffer.
     * @throws IllegalArgumentException when the bytes are not a serialized object
     */
    public static Object unserialize( byte[] buffer, int offset )
    {
        try
        {
            // Reads from offset to the end of the buffer; bytes after the first object are left
            // unread.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer, offset, buffer.length - offset));
            return in.readObject();
        }
        catch (IOException e)
        {
            // Both failure kinds become IllegalArgumentException, carrying the original
            // exception's text in the message.
            throw new IllegalArgumentException("Cannot read a serialized object: " + e);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Cannot read a serialized object: " + e);
        }
    }
}
