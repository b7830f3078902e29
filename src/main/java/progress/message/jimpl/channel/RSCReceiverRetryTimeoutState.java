/*
 * Wraps the receiver state object (code 1) while the channel reports code 2. Acks and incoming
 * messages are forwarded to the wrapped receiver, and setUUID is refused as it is on any active
 * channel.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.jimpl.channel.util.prAccessor;
import progress.message.util.EAssertFailure;

public class RSCReceiverRetryTimeoutState implements RSCState {

  private RecoverableStreamChannel m_rsc;
  private RSCReceiverState m_receiverState;

  public RSCReceiverRetryTimeoutState(RecoverableStreamChannel rsc, RSCReceiverState receiverState) {
    m_rsc = rsc;
    m_receiverState = receiverState;
  }

  public void setUUID(String value, int wait) throws JMSException {
    throw new javax.jms.IllegalStateException(prAccessor.getString("SET_UUID_ON_ACTIVE_CHANNEL"));
  }

  public void ackReceived() {
    m_receiverState.ackReceived();
  }

  public void handleMessage(StreamMessage m) {
    m_receiverState.handleMessage(m);
  }

  public int getCurrentState() {
    return 2;
  }

  /**
   * Only 2 (stay) and 1 are allowed, and 1 hands back the same wrapped receiver object rather than
   * a new one. Disconnecting with 3 must therefore pass through 1 first.
   */
  public RSCState setNextState(int channelState) {
    switch(channelState) {
      case 2:
        return this;
      case 1:
        return m_receiverState;
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
