/*
 * Holds the disconnected role (code 3) of a recoverable stream channel. Among the RSC states, only
 * this one accepts setUUID, passing it straight to the channel. Acks and messages are rejected
 * with an assertion failure.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.util.EAssertFailure;

public class RSCDisconnectState implements RSCState {

  private RecoverableStreamChannel m_rsc;

  public RSCDisconnectState(RecoverableStreamChannel rsc) {
    m_rsc = rsc;
  }

  public void setUUID(String value, int wait) throws JMSException {
    m_rsc.setUUIDinternal(value, wait);
  }

  public void ackReceived() {
    throw new EAssertFailure("Invalid operation on disconnected channel");
  }

  public void handleMessage(StreamMessage m) {
    throw new EAssertFailure("Invalid operation on disconnected channel");
  }

  public int getCurrentState() {
    return 3;
  }

  /**
   * From 3 the channel may move to 0 or 1, each as a fresh state object. 2 is refused, so a
   * retry-timeout state can only be entered from the sender or receiver states.
   */
  public RSCState setNextState(int channelState) {
    switch(channelState) {
      case 0:
        return new RSCSenderState(m_rsc);
      case 1:
        return new RSCReceiverState(m_rsc);
      case 3:
        return this;
      default:
        throw new EAssertFailure("Invalid State Transition");
    }
  }
}
