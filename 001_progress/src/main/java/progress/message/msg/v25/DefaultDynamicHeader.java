package progress.message.msg.v25;

import progress.message.util.EAssertFailure;
import progress.message.zclient.prAccessor;

/** The dynamic header of a plain version 25 mgram: just the message length. */
public class DefaultDynamicHeader extends DynamicHeader {
  public DefaultDynamicHeader(Mgram m) {
    super(new progress.message.msg.v26.DefaultDynamicHeader(m.getV26Mgram()));
  }

  /** A plain header has no pad. */
  public void setMessagePad(int pad) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }

  /** A plain header has no security byte. */
  public void setSecurityAttributeByte(byte security) {
    throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
  }
}
