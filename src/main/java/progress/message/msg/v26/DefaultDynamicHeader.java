package progress.message.msg.v26;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.MgramDeliveryContext;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * The dynamic header of a plain (not secured) mgram: the length of the payload that follows, as a
 * 4-byte int, and for subject format 4 the subject in its serialized form (a multi-subject the broker
 * delivers, with its subjects' tracking numbers).
 *
 * The length is taken from the mgram's payload whenever the header is written, so a header never
 * goes out with a stale length; a header without an mgram (a template of MgramCreator) keeps the
 * length it was given.
 */
public class DefaultDynamicHeader extends DynamicHeader {
  static final int LENGTH_POS = 0;
  /**
   * The 4-byte length alone; for subject format 4, length() adds the subject's serialized length.
   */
  static final int BASE_LENGTH = 4;

  private int m_messageLength = 0;
  private ISubject m_subject = null;
  private boolean m_dirty = true;

  public DefaultDynamicHeader(Mgram m) {
    super(m);
  }

  /**
   * The subject reference is shared, not copied. m_dirty starts true, so the copy takes its length
   * from its own mgram the first time it is written.
   */
  DefaultDynamicHeader(DefaultDynamicHeader dh, Mgram m) {
    super(dh, m);
    m_messageLength = dh.m_messageLength;
    m_subject = dh.m_subject;
  }

  /** Sets the length in the serialized form of a default dynamic header. */
  public static void setMessageLength(int messageLength, byte[] dynamicHeader) {
    ArrayUtil.writeInt(dynamicHeader, LENGTH_POS, messageLength);
  }

  boolean isDirty() {
    return m_dirty;
  }

  /**
   * The length is refreshed before the header counts as clean, so a header written after a payload
   * change carries the new payload length.
   */
  void syncDynamicHeader() {
    refreshMessageLength();
    m_dirty = false;
  }

  /**
   * Takes the length of the mgram's payload, when the mgram has one.
   */
  private void refreshMessageLength() {
    if (m_mgram != null) {
      try {
        m_messageLength = m_mgram.getPayloadLength();
      } catch (NullPointerException e) {
        // the mgram has neither a payload nor its bytes yet: keep the length given
      }
    }
  }

  private boolean carriesSubject() {
    return m_mgram != null && m_mgram.getSubjectFormat() == 4;
  }

  /**
   * Read in the order writeToStream writes: the length, then the subject for format 4 only. A
   * subject read but not set is kept as null; length() and writeToStream then count and write an
   * empty Subject in its place.
   */
  void initDynamicHeaderFromStream(InputStream is, IMessageProtection secAlgo, ClientSecurityContext ctx) throws IOException {
    m_messageLength = StreamUtil.readInt(is);
    if (carriesSubject()) {
      ISubject s = Subject.createFromStream(is);
      m_subject = s.isSubjectSet() ? s : null;
    }
    m_dirty = false;
  }

  public int getMessageLength() {
    return m_messageLength;
  }

  public void setMessageLength(int messageLength) {
    m_messageLength = messageLength;
  }

  public int getMessagePad() {
    return 0;
  }

  public byte getSecurity() {
    return 0;
  }

  public byte[] getMessageKey() {
    return null;
  }

  public byte[] getDigest() {
    return null;
  }

  IMessageProtection getMessageProtection() {
    return null;
  }

  /**
   * memoryLength depends on the subject, so the mgram's cached memory length is dropped.
   */
  public void setSubject(ISubject s) {
    m_subject = s;
    m_dirty = true;
    if (m_mgram != null) {
      m_mgram.resetCachedDynamicHeaderMemLen();
    }
  }

  public ISubject getSubject() {
    return m_subject;
  }

  int length() {
    int len = BASE_LENGTH;
    if (carriesSubject()) {
      // A null subject is counted as an empty Subject, the same one writeToStream writes, so
      // length() matches the bytes written.
      len += (m_subject == null ? new Subject() : m_subject).getSerializedLength();
    }
    return len;
  }

  int memoryLength() {
    return s_dhMemSize + 8 + (m_subject == null ? 0 : m_subject.memoryLength());
  }

  public byte[] toByteArray() {
    // Presized with length(), which counts the same fields writeToStream writes.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(length());
    try {
      writeToStream(bos, (MgramDeliveryContext) null);
    } catch (IOException e) {
      // not thrown by a byte array stream
    }
    return bos.toByteArray();
  }

  byte[] toByteArray(IMessageProtection alg) {
    return toByteArray();
  }

  void writeToStream(OutputStream os, MgramDeliveryContext ctx) throws IOException {
    // Syncing first means the length written is the payload's current one, not the one last set or
    // read.
    syncDynamicHeader();
    StreamUtil.writeInt(m_messageLength, os);
    if (carriesSubject()) {
      (m_subject == null ? new Subject() : m_subject).writeToStream(os);
    }
  }

  void writeToStream(OutputStream os, IMessageProtection algo, MgramDeliveryContext ctx) throws IOException {
    writeToStream(os, ctx);
  }

  DynamicHeader getSecureDynamicHeader(IMessageProtection algo) {
    return new SecureDynamicHeader(algo, this);
  }

  DynamicHeader getNonSecureDynamicHeader() {
    return this;
  }

  void dump() {
    SessionConfig.logln("dynamic header: length=" + m_messageLength
        + (m_subject == null ? "" : " subject=" + m_subject.getSubjectString()));
  }

  void protect() {
    // nothing is shared with clones: the subject is replaced, never changed in place
  }

  Object protectedClone(Mgram m) throws CloneNotSupportedException {
    return clone(m);
  }
}
