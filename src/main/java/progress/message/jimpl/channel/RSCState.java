package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * A state of a recoverable stream channel (0 sender, 1 receiver, 2 retry timeout, 3 disconnected).
 */
public interface RSCState
{
    public void ackReceived();
    public int getCurrentState();
    public void handleMessage(StreamMessage m);
    /**
     * Returns the state to use from now on; the caller replaces its reference with it.
     */
    public RSCState setNextState(int channelState);
    public void setUUID(String value, int wait) throws JMSException;
}
