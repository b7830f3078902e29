package progress.message.msg.v25;

import java.util.HashMap;

import progress.message.msg.IMgramConverterHandle;

/**
 * The payload of a version 25 mgram. Payloads are described by the same property maps in both
 * versions (IMgramConverterHandle.IPayload), and the payload kinds are those of version 26; what
 * differs is that a v25 payload carries no routing of its own: the routing and the GSA flag travel
 * in the sideband data (SidebandData). MgramConverter25 moves them.
 */
public class Payload implements IMgramConverterHandle.IPayload {
  private final progress.message.msg.v26.Payload m_p;

  Payload(progress.message.msg.v26.Payload p) {
    m_p = p;
  }

  /** The payload as the v25 mgram holds it. */
  public progress.message.msg.v26.Payload getV26Payload() {
    return m_p;
  }

  public HashMap getPayloadProperties() {
    return m_p.getPayloadProperties();
  }

  public void setPayloadProperties(HashMap properties) {
    m_p.setPayloadProperties(properties);
  }
}
