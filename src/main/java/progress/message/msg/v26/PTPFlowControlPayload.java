package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import progress.message.msg.IPTPFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The payload of a point-to-point flow control mgram (type 37): the subtype (1 blocked, 2 resume
 * request, 3 resume reply, 4 resumed), whether the destination is a topic, the destination subject
 * and, for a queue on another node, the routing.
 *
 * <pre>
 * byte subType, byte flags (1 pub/sub, 2 routing follows), subject, UTF routing
 * </pre>
 */
public final class PTPFlowControlPayload extends Payload implements IPTPFlowControlHandle {
  private byte m_subType;
  private boolean m_isPubSub;
  private ISubject m_subject;
  private String m_routing;

  public PTPFlowControlPayload(Mgram m) {
    super(m);
  }

  /** The payload bytes of a flow control mgram about subject. */
  public static byte[] createPayload(ISubject subject, String routing, boolean isPubSub, byte subType) {
    // 64 is only the starting capacity; the stream grows for longer subjects.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
    try {
      write(bos, subType, isPubSub, subject, routing);
    } catch (IOException e) {
      // not thrown by a byte array stream
    }
    return bos.toByteArray();
  }

  private static void write(OutputStream os, byte subType, boolean isPubSub, ISubject subject, String routing) throws IOException {
    os.write(subType);
    // Bit 1 is pub/sub and bit 2 means a routing string follows. A pub/sub flow with routing
    // writes 3; without routing nothing is written for it.
    os.write((isPubSub ? 1 : 0) | (routing != null ? 2 : 0));
    (subject == null ? new Subject("") : subject).writeToStream(os);
    if (routing != null) {
      StreamUtil.writeUTF(routing, os);
    }
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError {
    m_subType = StreamUtil.readByte(is);
    int flags = StreamUtil.readByte(is);
    m_isPubSub = (flags & 1) != 0;
    m_subject = Subject.createFromStream(is);
    m_routing = ((flags & 2) != 0) ? StreamUtil.readUTF(is) : null;
  }

  /**
   * Nothing is cached: toByteArray and writeToStream build the bytes from the fields each time, so
   * there is never anything to sync.
   */
  protected boolean isDirty() {
    return false;
  }

  protected void syncPayload() {
  }

  protected int memoryLength() {
    // An in-memory estimate: 32 for the object, 2 bytes per routing char.
    return 32 + (m_subject == null ? 0 : m_subject.memoryLength()) + (m_routing == null ? 0 : 2 * m_routing.length());
  }

  public int length() {
    // Must equal what write() produces: 2 for subtype and flags, the subject (an empty one when
    // null, as write uses), and the routing only when present.
    return 2 + (m_subject == null ? new Subject("") : m_subject).getSerializedLength()
        + (m_routing == null ? 0 : StringUtil.lengthUTF(m_routing));
  }

  protected byte[] toByteArray() {
    return createPayload(m_subject, m_routing, m_isPubSub, m_subType);
  }

  public void writeToStream(OutputStream os) throws IOException {
    write(os, m_subType, m_isPubSub, m_subject, m_routing);
  }

  protected void dump() {
    SessionConfig.logln("ptp flow control: subtype=" + m_subType + " pubsub=" + m_isPubSub
        + " subject=" + (m_subject == null ? "none" : m_subject.getSubjectString()) + " routing=" + m_routing);
  }

  public IPTPFlowControlHandle getPTPFlowControlHandle() {
    return this;
  }

  public byte getSubType() {
    return m_subType;
  }

  /** Changes the subtype, as a flow control reply does with the request it answers. */
  public void setSubType(byte subType) {
    // The bytes are remade from the fields, so no sync is needed; only the mgram's cached length
    // is reset.
    m_subType = subType;
    if (m_mgram != null) {
      m_mgram.resetCachedPayloadMemLen();
    }
  }

  public boolean isPubSub() {
    return m_isPubSub;
  }

  public ISubject getFlowSubject() {
    return m_subject;
  }

  public String getRouting() {
    return m_routing;
  }

  public HashMap getPayloadProperties() {
    HashMap p = new HashMap();
    p.put("PFC_SUBTYPE", Byte.valueOf(m_subType));
    p.put("PFC_PUBSUB", Boolean.valueOf(m_isPubSub));
    if (m_subject != null) p.put("PFC_SUBJECT", m_subject);
    if (m_routing != null) p.put("PFC_ROUTING", m_routing);
    return p;
  }

  public void setPayloadProperties(HashMap p) {
    // PFC_SUBTYPE and PFC_PUBSUB must be present or unboxing throws; a missing subject or routing
    // becomes null.
    m_subType = ((Byte) p.get("PFC_SUBTYPE")).byteValue();
    m_isPubSub = ((Boolean) p.get("PFC_PUBSUB")).booleanValue();
    m_subject = (ISubject) p.get("PFC_SUBJECT");
    m_routing = (String) p.get("PFC_ROUTING");
  }
}
