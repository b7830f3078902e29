package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * An mgram of a type or subtype that is not expected at this point of the conversation (reported
 * to the peer as error -20).
 */
public class EUnexpectedMgram extends Exception {
  /**
   * Transient: after serialization the mgram is dropped and getMgram returns null.
   */
  private final transient IMgram m_mgram;

  public EUnexpectedMgram(IMgram m) {
    super(m == null ? "unexpected mgram" : "unexpected mgram of type " + m.getType());
    m_mgram = m;
  }

  public IMgram getMgram() {
    return m_mgram;
  }
}
