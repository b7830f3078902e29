package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import progress.message.util.EAssertFailure;
import progress.message.zclient.SessionConfig;

/**
 * The following wrapper provides a framework that can mimic
 * an ObjectOutputStream. We use this when clients send us
 * custom objects.
 * <P>
 * Note: We use shadow byte arrays in this framework because
 * we need to (potentially) write data to an object output
 * stream.
 * <P>
 * This class serves as the basis for payload serialization.
 */

public class DefaultPayloadOutputWrapper implements ObjectOutput {

    /**
     * Primitive writes go into m_baos. Objects are serialized into m_obaos, and each sync appends
     * their new bytes to m_baos.
     */
    private DataOutputStream m_os;
    private SneakyByteArrayOutputStream m_baos;

    private ObjectOutputStream m_oos;
    private ByteArrayOutputStream m_obaos;
    /**
     * Count of m_obaos bytes already appended, so each byte is appended once. For example, with 40
     * copied and 95 now written, bytes 40 to 94 (55 bytes) are appended and this becomes 95.
     */
    private int m_oboasPos = 0;
    
    private DefaultPayload m_pay;
    
    public DefaultPayloadOutputWrapper(DefaultPayload pay) {
        m_pay = pay;
        m_baos = new SneakyByteArrayOutputStream();
        m_os = new DataOutputStream(m_baos);
    }
    
    public void flush() throws IOException {
        // Keep the payload body in sync with what was written.
        synchronizeUnderlyingByteArrayReference();
    }
    
    /**
     * Hands the payload m_baos's own buffer together with the valid length. That array can be
     * longer than len and is dropped when the stream grows.
     */
    public void synchronizeUnderlyingByteArrayReference() throws IOException {
        // Append only the object bytes not copied yet
        if (m_obaos != null) {
            // Flushes first so buffered object bytes reach m_obaos before they are counted.
            m_oos.flush();
            byte [] byteInfo = m_obaos.toByteArray();
            int objectSize = byteInfo.length - m_oboasPos;
            m_baos.write(byteInfo, m_oboasPos, objectSize);
            m_oboasPos = byteInfo.length;
        }

        m_os.flush();
        byte [] latest = m_baos.getUnderlyingByteArray();
        int len = m_baos.size();
        m_pay.setBody(latest, len);
    }

    /**
     * Writes a short (16 bits) to the underlying output stream.
     * 
     * @param val
     * @exception IOException
     */
    public void writeShort(int val) throws IOException {
        // Every write syncs, so the payload body always holds all bytes written so far.
        m_os.writeShort(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeShort(short val) throws IOException {
        m_os.writeShort(val);
        synchronizeUnderlyingByteArrayReference();
    }
    
    /**
     * Writes a signed integer (32 bits) to the underlying output stream.
     * 
     * @param val
     * @exception IOException
     */
    public void writeInt(int val) throws IOException {
        m_os.writeInt(val);
        synchronizeUnderlyingByteArrayReference();
    }
    
    /**
     * Writes a signed long (64 bits) integer to the underlying output stream.
     * 
     * @param val
     * @exception IOException
     */
    public void writeLong(long val) throws IOException {
        m_os.writeLong(val);
        synchronizeUnderlyingByteArrayReference();
    }

    // ----------------------------------------------------------------
    // These methods are all part of the ObjectOutput interface

    public void write(int val) throws IOException {
        m_os.write(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void write(byte [] val) throws IOException {
        m_os.write(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void write(byte [] b, int off, int len) throws IOException {
        m_os.write(b, off, len);
        synchronizeUnderlyingByteArrayReference();
    }

    public void writeBoolean(boolean val) throws IOException {
        m_os.writeBoolean(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeByte(int val) throws IOException {
        m_os.writeByte(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeChar(int val) throws IOException {
        m_os.writeChar(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeFloat(float val) throws IOException {
        m_os.writeFloat(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeDouble(double val) throws IOException {
        m_os.writeDouble(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeBytes(String val) throws IOException {
        m_os.writeBytes(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeChars(String val) throws IOException {
        m_os.writeChars(val);
        synchronizeUnderlyingByteArrayReference();
    }
    public void writeUTF(String val) throws IOException {
        m_os.writeUTF(val);
        synchronizeUnderlyingByteArrayReference();
    }

    /**
     * Broker only. The object stream is created on first use, and its header lands in the body
     * right after the primitive bytes written before it.
     */
    public void writeObject(Object obj) throws IOException {
        if (!SessionConfig.IN_BROKER)
            throw new EAssertFailure("Cannot use mgram object serialization from client");
        
        if (m_obaos == null) {
            m_obaos = new ByteArrayOutputStream();
            m_oos = new ObjectOutputStream(m_obaos);
        }
            
        m_oos.writeObject(obj);
        synchronizeUnderlyingByteArrayReference();
    }

    /**
     * Finishes with an exactly sized copy, so the body no longer shares m_baos's buffer.
     */
    public void close() throws IOException {
        if (m_obaos != null) {
            m_oos.flush();
            byte [] byteInfo = m_obaos.toByteArray();
            m_baos.write(byteInfo, m_oboasPos, byteInfo.length - m_oboasPos);
            m_oboasPos = byteInfo.length;
            m_oos.close();
        }
        byte [] b = m_baos.toByteArray();
        m_pay.setBody(b, b.length);
        m_os.close();
    }
    
    // ----------------------------
    // Exposes the internal buffer without copying it
    class SneakyByteArrayOutputStream extends ByteArrayOutputStream {
        public byte [] getUnderlyingByteArray() {
            return buf;
        }
    }
}
