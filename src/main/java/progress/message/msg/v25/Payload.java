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
  /**
   * Null only for a subclass built with the Mgram constructor.
   */
  private final progress.message.msg.v26.Payload m_p;

  /** The mgram of a payload kind of its own (a subclass); null for a version 26 payload's wrapper. */
  protected Mgram m_mgram;

  Payload(progress.message.msg.v26.Payload p) {
    m_p = p;
  }

  /**
   * A payload of a kind of its own for the mgram m (a subclass that reads and writes its own
   * form); it wraps no version 26 payload and has no properties of its own.
   */
  protected Payload(Mgram m) {
    m_p = null;
    m_mgram = m;
  }

  /** The payload as the v25 mgram holds it. */
  public progress.message.msg.v26.Payload getV26Payload() {
    return m_p;
  }

  public HashMap getPayloadProperties() {
    // Without a v26 payload, an empty map comes back, a new one on each call.
    return m_p == null ? new HashMap() : m_p.getPayloadProperties();
  }

  public void setPayloadProperties(HashMap properties) {
    // Without a v26 payload, the given properties are dropped.
    if (m_p != null)
      m_p.setPayloadProperties(properties);
  }
}
