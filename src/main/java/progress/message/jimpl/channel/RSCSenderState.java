/*
 * Active sending role (code 0) of a recoverable stream channel. Ack and message callbacks are
 * no-ops, and setUUID fails with a JMS IllegalStateException.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCSenderState implements RSCState {

  private RecoverableStreamChannel m_rsc;

  public RSCSenderState(RecoverableStreamChannel rsc) {
    m_rsc = rsc;
  }

  public void ackReceived() {
  }

  public void handleMessage(StreamMessage m) {
  }

  public int getCurrentState() {
    return 0;
  }

  public void setUUID(String value, int wait) throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("SET_UUID_ON_ACTIVE_CHANNEL"));
  }

  /**
   * Code 2 wraps this object so the retry-timeout state can later hand it back, and 3 creates a
   * new disconnect state. 1 is refused, so a sender cannot become a receiver without
   * disconnecting.
   */
  public RSCState setNextState(int channelState) {
    switch(channelState) {
      case 3:
        return new RSCDisconnectState(m_rsc);
      case 0:
        return this;
      case 2:
        return new RSCSenderRetryTimeoutState(m_rsc, this);
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
