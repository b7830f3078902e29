package progress.message.msg.v25;

import progress.message.util.EAssertFailure;
import progress.message.zclient.prAccessor;

/** The dynamic header of a plain version 25 mgram: just the message length. */
public class DefaultDynamicHeader extends DynamicHeader {
  /** A header for the mgram m; null for a header template not tied to any mgram. */
  public DefaultDynamicHeader(Mgram m) {
    // Wraps a v26 plain header tied to m's v26 mgram, so both views share one length.
    super(new progress.message.msg.v26.DefaultDynamicHeader(m == null ? null : m.getV26Mgram()));
  }

  /** Sets the message length in the bytes of a plain header. */
  public static void setMessageLength(int messageLength, byte[] dynamicHeader) {
    progress.message.msg.v26.DefaultDynamicHeader.setMessageLength(messageLength, dynamicHeader);
  }

  /** A plain header has no pad. */
  public void setMessagePad(int pad) {
    // Always throws. Only SecureDynamicHeader accepts a pad or a security byte.
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /** A plain header has no security byte. */
  public void setSecurityAttributeByte(byte security) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
}
