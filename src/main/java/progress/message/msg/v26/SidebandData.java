package progress.message.msg.v26;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.ISidebandData;

/**
 * The JMS header fields and properties of a version 26 data mgram.
 *
 * <pre>
 * int     length of the whole form
 * byte    flags: 0x01 reply-to, 0x02 correlation id, 0x04 type, 0x08 extended type,
 *                0x10 routing, 0x20 properties, 0x40 GSA publication (v25 form only)
 * long    time stamp
 * long    broker id, long connection and local id (the message id)
 * byte    body type
 * UTF     each string whose flag is set, in the order of the flags
 * int     number of properties, then each: UTF name, a tag byte and the value
 * </pre>
 *
 * Property values: 1 Boolean, 2 Byte, 3 Short, 4 Integer, 5 Long, 6 Float, 7 Double, 8 String
 * (UTF, or 9 for a string longer than a UTF can hold: int length and UTF-8 bytes), 10 byte[].
 */
public class SidebandData implements ISidebandData {
  private static final int REPLY_TO = 0x01;
  private static final int CORRELATION_ID = 0x02;
  private static final int TYPE = 0x04;
  private static final int EXTENDED_TYPE = 0x08;
  private static final int ROUTING = 0x10;
  private static final int PROPERTIES = 0x20;
  private static final int GSA = 0x40;

  private long m_timestamp;
  private long m_brokerID;
  private long m_connectionAndLocalID;
  private byte m_bodyType;
  private String m_replyTo;
  private String m_correlationID;
  private String m_type;
  private String m_extendedType;
  private String m_routing;
  private boolean m_gsa;
  private Hashtable m_properties;

  /** the serialized form, valid while m_dirty is false */
  private byte[] m_buffer;
  /**
   * Starts dirty so that the first sync() builds the buffer even though nothing has been set yet.
   */
  private boolean m_dirty = true;

  public SidebandData() {
  }

  // ------------------------------------------------------------------ fields

  /** The properties, a table callers read and change in place (an empty one when there are none). */
  public Hashtable getProperties() {
    if (m_properties == null) {
      m_properties = new Hashtable();
    }
    // Marked dirty on every call, because the caller may change the returned table in place and
    // the cached form cannot notice that.
    m_dirty = true;
    return m_properties;
  }

  public void setProperties(Hashtable properties) {
    m_properties = properties;
    m_dirty = true;
  }

  public Object getProperty(String name) {
    return m_properties == null ? null : m_properties.get(name);
  }

  public String getReplyTo() {
    return m_replyTo;
  }

  public void setReplyTo(String replyTo) {
    m_replyTo = replyTo;
    m_dirty = true;
  }

  public String getCorrelationID() {
    return m_correlationID;
  }

  public void setCorrelationID(String id) {
    m_correlationID = id;
    m_dirty = true;
  }

  public String getType() {
    return m_type;
  }

  public void setType(String type) {
    m_type = type;
    m_dirty = true;
  }

  public String getExtendedType() {
    return m_extendedType;
  }

  public void setExtendedType(String type) {
    m_extendedType = type;
    m_dirty = true;
  }

  public long getTimestamp() {
    return m_timestamp;
  }

  public void setTimestamp(long timestamp) {
    m_timestamp = timestamp;
    m_dirty = true;
  }

  public long getBrokerID() {
    return m_brokerID;
  }

  public long getConnectionAndLocalID() {
    return m_connectionAndLocalID;
  }

  public void setMessageID(long brokerID, long connectionAndLocalID) {
    m_brokerID = brokerID;
    m_connectionAndLocalID = connectionAndLocalID;
    m_dirty = true;
  }

  public byte getBodyType() {
    return m_bodyType;
  }

  public void setBodyType(byte bodyType) {
    m_bodyType = bodyType;
    m_dirty = true;
  }

  public String getRouting() {
    return m_routing;
  }

  public void setRouting(String routing) {
    m_routing = routing;
    m_dirty = true;
  }

  /**
   * Whether the message is a global subscription (GSA) publication. Version 26 keeps this on the
   * routing handle of the payload; the v25 form carried it, with the routing, in the sideband.
   */
  protected boolean isGSAFlag() {
    return m_gsa;
  }

  protected void setGSAFlag(boolean gsa) {
    m_gsa = gsa;
    m_dirty = true;
  }

  // ------------------------------------------------------------------ serialized form

  public void sync() {
    if (!m_dirty && m_buffer != null) {
      return;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
    DataOutputStream dos = new DataOutputStream(bos);
    try {
      // Placeholder for the length, which is patched once the size is known. With no strings and
      // no properties the form is 4+1+8+8+8+1 = 30 bytes.
      dos.writeInt(0);
      // An empty table sets no PROPERTIES flag, so parse() gives back null for it rather than an
      // empty table.
      int flags = (m_replyTo != null ? REPLY_TO : 0) | (m_correlationID != null ? CORRELATION_ID : 0)
          | (m_type != null ? TYPE : 0) | (m_extendedType != null ? EXTENDED_TYPE : 0)
          | (m_routing != null ? ROUTING : 0) | (m_properties != null && !m_properties.isEmpty() ? PROPERTIES : 0)
          | (m_gsa ? GSA : 0);
      dos.writeByte(flags);
      dos.writeLong(m_timestamp);
      dos.writeLong(m_brokerID);
      dos.writeLong(m_connectionAndLocalID);
      dos.writeByte(m_bodyType);
      // The strings go out in flag order, which parse() relies on, since no names or tags separate
      // them.
      if (m_replyTo != null) dos.writeUTF(m_replyTo);
      if (m_correlationID != null) dos.writeUTF(m_correlationID);
      if (m_type != null) dos.writeUTF(m_type);
      if (m_extendedType != null) dos.writeUTF(m_extendedType);
      if (m_routing != null) dos.writeUTF(m_routing);
      if ((flags & PROPERTIES) != 0) {
        // The count comes first so the reader knows how many entries to read. Hashtable
        // enumeration order is arbitrary, which is harmless because the reader rebuilds a table.
        dos.writeInt(m_properties.size());
        Enumeration keys = m_properties.keys();
        while (keys.hasMoreElements()) {
          String name = (String) keys.nextElement();
          dos.writeUTF(name);
          writeValue(dos, m_properties.get(name));
        }
      }
      dos.flush();
    } catch (IOException e) {
      // Only writeValue can throw here, for a value of an unsupported type; the whole sync then
      // fails and the old buffer stays in place.
      throw new EAssertFailure("sideband data: " + e);
    }
    byte[] b = bos.toByteArray();
    // The length counts its own 4 bytes.
    ArrayUtil.writeInt(b, 0, b.length);
    m_buffer = b;
    m_dirty = false;
  }

  private static void writeValue(DataOutputStream dos, Object v) throws IOException {
    if (v instanceof Boolean) {
      dos.writeByte(1);
      dos.writeBoolean(((Boolean) v).booleanValue());
    } else if (v instanceof Byte) {
      dos.writeByte(2);
      dos.writeByte(((Byte) v).byteValue());
    } else if (v instanceof Short) {
      dos.writeByte(3);
      dos.writeShort(((Short) v).shortValue());
    } else if (v instanceof Integer) {
      dos.writeByte(4);
      dos.writeInt(((Integer) v).intValue());
    } else if (v instanceof Long) {
      dos.writeByte(5);
      dos.writeLong(((Long) v).longValue());
    } else if (v instanceof Float) {
      dos.writeByte(6);
      dos.writeFloat(((Float) v).floatValue());
    } else if (v instanceof Double) {
      dos.writeByte(7);
      dos.writeDouble(((Double) v).doubleValue());
    } else if (v instanceof String) {
      String s = (String) v;
      // Below 16384 chars the modified UTF-8 form is at most 16383*3 = 49149 bytes, inside the
      // 65535-byte limit of writeUTF. Longer strings use tag 9.
      if (s.length() < 16384) {
        dos.writeByte(8);
        dos.writeUTF(s);
      } else {
        // Tag 9 carries standard UTF-8 with an int length, not the modified UTF of tag 8.
        byte[] b = s.getBytes("UTF-8");
        dos.writeByte(9);
        dos.writeInt(b.length);
        dos.write(b);
      }
    } else if (v instanceof byte[]) {
      byte[] b = (byte[]) v;
      dos.writeByte(10);
      dos.writeInt(b.length);
      dos.write(b);
    } else {
      // A null value or any other type makes the whole form unwritable.
      throw new IOException("property value of type " + (v == null ? "null" : v.getClass().getName()));
    }
  }

  private static Object readValue(DataInputStream dis) throws IOException {
    byte tag = dis.readByte();
    switch (tag) {
      case 1: return Boolean.valueOf(dis.readBoolean());
      case 2: return Byte.valueOf(dis.readByte());
      case 3: return Short.valueOf(dis.readShort());
      case 4: return Integer.valueOf(dis.readInt());
      case 5: return Long.valueOf(dis.readLong());
      case 6: return Float.valueOf(dis.readFloat());
      case 7: return Double.valueOf(dis.readDouble());
      case 8: return dis.readUTF();
      case 9: {
        // The length prefix is the one written by writeValue for tags 9 and 10.
        byte[] b = new byte[dis.readInt()];
        dis.readFully(b);
        return new String(b, "UTF-8");
      }
      case 10: {
        byte[] b = new byte[dis.readInt()];
        dis.readFully(b);
        return b;
      }
      default:
        throw new IOException("property tag " + tag);
    }
  }

  public int getSerializedLength() {
    sync();
    return m_buffer.length;
  }

  /**
   * This is the cached array itself, so changing it changes what writeToStream sends.
   */
  public byte[] getRawSidebandBuffer() {
    sync();
    return m_buffer;
  }

  public byte[] getNewByteArray() {
    sync();
    // A copy, so the caller may change it without touching the cached form.
    return m_buffer.clone();
  }

  public void fromByteArray(byte[] b, int off) {
    // The stored length includes its own 4 bytes, so the copy starts at off and takes the length
    // field too.
    int len = ArrayUtil.readInt(b, off);
    byte[] form = new byte[len];
    System.arraycopy(b, off, form, 0, len);
    try {
      parse(form);
    } catch (IOException e) {
      // A malformed form is reported as an index error, as a short array would be.
      throw new ArrayIndexOutOfBoundsException("sideband data: " + e.getMessage());
    }
  }

  public int readFromStream(InputStream is) throws IOException {
    int len = StreamUtil.readInt(is);
    // Fewer than 4 bytes cannot even hold the length itself.
    if (len < 4) {
      throw new IOException("sideband data length " + len);
    }
    byte[] form = new byte[len];
    // The length has already been consumed from the stream; it is put back so that the form has
    // the same layout sync() produces and can serve as the cached buffer.
    ArrayUtil.writeInt(form, 0, len);
    StreamUtil.readBytes(is, form, 4, len - 4);
    parse(form);
    return len;
  }

  private void parse(byte[] form) throws IOException {
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(form, 4, form.length - 4));
    // readByte sign-extends, but every flag tested is below 0x80, so the extension bits are never
    // looked at.
    int flags = dis.readByte();
    m_timestamp = dis.readLong();
    m_brokerID = dis.readLong();
    m_connectionAndLocalID = dis.readLong();
    m_bodyType = dis.readByte();
    m_replyTo = (flags & REPLY_TO) != 0 ? dis.readUTF() : null;
    m_correlationID = (flags & CORRELATION_ID) != 0 ? dis.readUTF() : null;
    m_type = (flags & TYPE) != 0 ? dis.readUTF() : null;
    m_extendedType = (flags & EXTENDED_TYPE) != 0 ? dis.readUTF() : null;
    m_routing = (flags & ROUTING) != 0 ? dis.readUTF() : null;
    m_gsa = (flags & GSA) != 0;
    // Cleared first so properties from an earlier parse never survive into this one.
    m_properties = null;
    if ((flags & PROPERTIES) != 0) {
      int n = dis.readInt();
      // The initial capacity is twice the count and at least 4, which keeps the table from
      // rehashing while it is filled.
      m_properties = new Hashtable(Math.max(n * 2, 4));
      for (int i = 0; i < n; i++) {
        String name = dis.readUTF();
        m_properties.put(name, readValue(dis));
      }
    }
    // The parsed bytes become the cached form, so unchanged data is written back exactly as it was
    // read.
    m_buffer = form;
    m_dirty = false;
  }

  public void writeToStream(OutputStream os) throws IOException {
    sync();
    os.write(m_buffer);
  }

  /** A copy with its own property table (the values themselves are shared: they do not change). */
  public Object clone() {
    SidebandData sd = (SidebandData) shallowClone();
    if (m_properties != null) {
      // Only the table is copied; its values are shared with this object.
      sd.m_properties = (Hashtable) m_properties.clone();
    }
    // The buffer is copied as well, so a later sync on either object leaves the other's bytes
    // alone. m_dirty is copied by super.clone().
    sd.m_buffer = (m_buffer == null) ? null : m_buffer.clone();
    return sd;
  }

  /** A copy sharing the property table and the serialized form. */
  public Object shallowClone() {
    try {
      // Every field, the table and m_buffer included, is shared with the copy.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }
}
