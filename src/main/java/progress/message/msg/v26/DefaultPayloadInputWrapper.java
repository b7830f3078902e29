/*
 * Reads a payload's raw body through one ByteArrayInputStream that a DataInputStream and, after
 * the first readObject call, an ObjectInputStream both consume. Primitive reads delegate to the
 * DataInputStream. Bytes are consumed in the order they sit in the buffer, so callers must read
 * fields in the order they were written. Object reading works only inside the broker and accepts
 * only boxed primitives and strings.
 */
package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

/**
 * The following wrapper provides an underlying framework that can mimic
 * an ObjectInputStream. The objects it reads are limited to the
 * parameters of replicated reflection calls (boxed primitives and strings).
 * <P>
 * This wrapper is used as part of our payload framework for serialization
 */

public class DefaultPayloadInputWrapper implements ObjectInput {
    /**
     * The filter accepts the listed classes and rejects every other class through the trailing
     * "!*". Number is listed because boxed numeric types carry it as their superclass descriptor,
     * which the filter also checks.
     */
    private static final ObjectInputFilter PARAMETER_FILTER =
        ObjectInputFilter.Config.createFilter("java.lang.Number;java.lang.Long;java.lang.Integer;java.lang.Short;java.lang.Byte;"
            + "java.lang.Double;java.lang.Float;java.lang.Boolean;java.lang.Character;java.lang.String;!*");
    private DefaultPayload m_pay;
    private ByteArrayInputStream m_bais;
    private ObjectInputStream m_ois;
    private DataInputStream m_dis;
    
    public DefaultPayloadInputWrapper(DefaultPayload pay) {
        m_pay = pay;
        // Every reader created later starts from this stream's position, so they share one cursor
        // over the body bytes.
        m_bais = new ByteArrayInputStream(m_pay.getRawBodyBuffer());
        m_dis = new DataInputStream(m_bais);
    }

    public Object readObject() throws ClassNotFoundException, IOException {
        // The check runs before any byte is consumed, so a client-side call leaves the stream
        // position unchanged.
        if (!SessionConfig.IN_BROKER)
            throw new EAssertFailure("Cannot use mgram object serialization from client");
        
        // The ObjectInputStream constructor reads a stream header at the current position, so the
        // header must follow any primitives read before the first readObject.
        if (m_ois == null) {
            m_ois = new ObjectInputStream(m_bais);
            // The filter must be set before the first object is read.
            m_ois.setObjectInputFilter(PARAMETER_FILTER);
        }
        
        return m_ois.readObject();
    }

    public int read() throws IOException {
        return m_dis.read();
    }
    
    public int read(byte[] b) throws IOException {
        return m_dis.read(b);
    }
    
    public int read(byte[] b, int off, int len) throws IOException {
        return m_dis.read(b, off, len);
    }
    
    public long skip(long n) throws IOException {
        return m_dis.skip(n);
    }
    
    /**
     * This is the count of unread bytes left in the shared body buffer.
     */
    public int available() throws IOException {
        return m_bais.available();
    }
    
    public void close() throws IOException {
        m_dis.close();
        // The object stream exists only after readObject has been called at least once.
        if (m_ois != null) {
            m_ois.close();
        }
        m_bais.close();
    }

    public void readFully(byte[] b) throws IOException {
        m_dis.readFully(b);
    }
    
    public void readFully(byte[] b, int off, int len) throws IOException {
        m_dis.readFully(b, off, len);
    }
    
    public int skipBytes(int n) throws IOException {
        return m_dis.skipBytes(n);
    }
    
    public boolean readBoolean() throws IOException {
        return m_dis.readBoolean();
    }
    
    public byte readByte() throws IOException {
        return m_dis.readByte();
    }
    
    public int readUnsignedByte() throws IOException {
        return m_dis.readUnsignedByte();
    }
    
    public short readShort() throws IOException {
        return m_dis.readShort();
    }
    
    public int readUnsignedShort() throws IOException {
        return m_dis.readUnsignedShort();
    }
    
    public char readChar() throws IOException {
        return m_dis.readChar();
    }
    
    public int readInt() throws IOException {
        return m_dis.readInt();
    }
    
    public long readLong() throws IOException {
        return m_dis.readLong();
    }
    
    public float readFloat() throws IOException {
        return m_dis.readFloat();
    }
    
    public double readDouble() throws IOException {
        return m_dis.readDouble();
    }

    public String readLine() throws IOException {
        // Each byte becomes one char, up to a line terminator, with no charset decoding.
        return m_dis.readLine();
    }
    
    public String readUTF() throws IOException {
        return m_dis.readUTF();
    }
}
