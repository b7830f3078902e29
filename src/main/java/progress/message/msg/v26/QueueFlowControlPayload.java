package progress.message.msg.v26;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.HashMap;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.msg.StreamUtilCounter;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.SessionConfig;

/**
 * The payload of a queue flow control mgram (type 18 block, 19 resume): a routing byte (1 when the
 * destination is a routing queue) and the destination in UTF form (2-byte length, then the bytes).
 */
public final class QueueFlowControlPayload extends Payload implements IQueueFlowControlHandle {
  private boolean m_isRouting;
  /**
   * Always the whole UTF form, length prefix included, so length() is 1 plus its size, even before
   * any read.
   */
  private byte[] m_utfDestination = new byte[2];
  private String m_destination = "";

  public QueueFlowControlPayload(Mgram m) {
    super(m);
  }

  /** The payload bytes for a destination whose UTF form is the first utfLength bytes of utfDestination. */
  public static byte[] createPayload(boolean routing, byte[] utfDestination, int utfLength) {
    // utfLength must not exceed utfDestination.length or arraycopy throws; a 10-byte UTF form
    // gives 11 bytes.
    byte[] result = new byte[1 + utfLength];
    result[0] = (byte) (routing ? 1 : 0);
    System.arraycopy(utfDestination, 0, result, 1, utfLength);
    return result;
  }

  protected void initPayloadFromStream(InputStream is, StreamUtilCounter c) throws IOException, EMgramFormatError {
    m_isRouting = StreamUtil.readByte(is) > 0;
    m_utfDestination = StreamUtil.readUTFString(is);
    try {
      m_destination = StringUtil.UTFToString(m_utfDestination, 0);
    } catch (UTFDataFormatException e) {
      // Bad UTF is reported as a format error of the mgram, not a plain IOException.
      throw new EMgramFormatError("flow control destination: " + e.getMessage());
    }
  }

  protected boolean isDirty() {
    return false;
  }

  protected void syncPayload() {
  }

  protected int memoryLength() {
    // An in-memory estimate: 32 for the object, the UTF bytes, 2 bytes per char of the string.
    return 32 + m_utfDestination.length + 2 * m_destination.length();
  }

  public int length() {
    return 1 + m_utfDestination.length;
  }

  protected byte[] toByteArray() {
    return createPayload(m_isRouting, m_utfDestination, m_utfDestination.length);
  }

  public void writeToStream(OutputStream os) throws IOException {
    os.write(m_isRouting ? 1 : 0);
    os.write(m_utfDestination);
  }

  protected void dump() {
    SessionConfig.logln("queue flow control: destination=" + m_destination + " routing=" + m_isRouting);
  }

  public IQueueFlowControlHandle getQueueFlowControlHandle() {
    return this;
  }

  public String getFlowDestination() {
    return m_destination;
  }

  public boolean getFlowRoutingBit() {
    return m_isRouting;
  }

  public HashMap getPayloadProperties() {
    HashMap p = new HashMap();
    p.put("QFC_ROUTING", Boolean.valueOf(m_isRouting));
    p.put("QFC_DESTINATION", m_destination);
    return p;
  }

  public void setPayloadProperties(HashMap p) {
    // QFC_ROUTING must be present or unboxing throws.
    m_isRouting = ((Boolean) p.get("QFC_ROUTING")).booleanValue();
    m_destination = (String) p.get("QFC_DESTINATION");
    try {
      m_utfDestination = StringUtil.stringToUTF(m_destination);
    } catch (UTFDataFormatException e) {
      // The same 2-byte form the field starts with, so length() and writeToStream stay in step.
      m_utfDestination = new byte[2];
    }
  }
}
