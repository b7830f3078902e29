/*
 * Wraps the sender state object (code 0) while the channel reports code 2. Acks and messages are
 * forwarded to the wrapped sender, and setUUID is refused as on an active channel.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCSenderRetryTimeoutState implements RSCState {

  private RSCSenderState m_senderState;
  private RecoverableStreamChannel m_rsc;
  private boolean m_resumeReplyRequested = false;

  RSCSenderRetryTimeoutState(RecoverableStreamChannel rsc, RSCSenderState sender) {
    m_rsc = rsc;
    m_senderState = sender;
  }
  public void setUUID(String value, int wait) throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("SET_UUID_ON_ACTIVE_CHANNEL"));
  }

  public void ackReceived() {
    m_senderState.ackReceived();
  }

  public void handleMessage(StreamMessage m) {
    m_senderState.handleMessage(m);
  }

  /**
   * Only 0, which returns the original sender object, or 2, which stays here, are accepted. A
   * request for 3 or 1 throws EAssertFailure, so disconnecting requires returning to 0 first.
   */
  public RSCState setNextState(int channelState) {

    switch(channelState) {
      case 0:
        return m_senderState;

      case 2:
        return this;

      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }

  public int getCurrentState() {
    return 2;
  }

}
