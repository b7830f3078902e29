package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/** Listens to the control path of a channel: status changes, acknowledgements, control messages. */
public interface InternalChannelListener
{
    public void onStatus(int status) throws JMSException, IOException;

    public void onAck(int sequenceNumber);

    public void handleMessage(StreamMessage msg);
}
