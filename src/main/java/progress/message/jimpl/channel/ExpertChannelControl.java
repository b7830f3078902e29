package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;

/** Low-level control of a stream channel, used by the recoverable channels that wrap it. */
public interface ExpertChannelControl
{
    /** Drops what the sender holds unacknowledged. */
    public void clear();

    public void stop();

    public void start();

    /** Sets the fragment sequence number from a byte position. */
    public void setSNFromBP(long bytePos);

    public void sendSynAck() throws JMSException;

    public void sendSynAck(boolean isDupDetect) throws JMSException;

    public void sendAckSynAck() throws JMSException;

    public void sendComplete(boolean isDupDetect) throws JMSException;

    public void completeUUID() throws IOException;

    public void handleError(JMSException jmse, boolean remote);
}
