package progress.message.msg.v25;

import progress.message.zclient.IMessageProtection;

/** The dynamic header of a secure version 25 mgram: the plain header dh plus the security fields. */
public class SecureDynamicHeader extends DynamicHeader {
  public SecureDynamicHeader(IMessageProtection mp, DynamicHeader dh) {
    // Builds a v26 secure header on dh's v26 header.
    super(new progress.message.msg.v26.SecureDynamicHeader(mp, dh.getV26Header()));
  }

  private progress.message.msg.v26.SecureDynamicHeader secure() {
    // The cast holds because the constructor always passes a v26 SecureDynamicHeader.
    return (progress.message.msg.v26.SecureDynamicHeader) m_dh;
  }

  public void setMessagePad(int pad) {
    secure().setMessagePad(pad);
  }

  public void setSecurityAttributeByte(byte security) {
    secure().setSecurityAttributeByte(security);
  }
}
