/*
 * Active receiving role (code 1) of a recoverable stream channel. Ack and message callbacks do
 * nothing here, and setUUID fails with a JMS IllegalStateException.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCReceiverState implements RSCState {

  private RecoverableStreamChannel m_rsc;

  public RSCReceiverState(RecoverableStreamChannel rsc) {
    m_rsc = rsc;
  }

  public void setUUID(String value, int wait) throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("SET_UUID_ON_ACTIVE_CHANNEL"));
  }

  public void ackReceived() {
  }

  public void handleMessage(StreamMessage m) {
  }

  public int getCurrentState() {
    return 1;
  }

  /**
   * Code 2 wraps this same object so the retry-timeout state can later return it, and 3 builds a
   * fresh disconnect state. 0 is refused, so a receiver cannot switch straight to sending.
   */
  public RSCState setNextState(int channelState) {
    switch(channelState) {
      case 3:
        return new RSCDisconnectState(m_rsc);
      case 1:
        return this;
      case 2:
        return new RSCReceiverRetryTimeoutState(m_rsc, this);
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
