package progress.message.jimpl.channel;

import javax.jms.JMSException;

/** A channel visitor that also visits the recoverable file channel itself. */
public interface RFCChannelVisitor extends ChannelVisitor
{
    /**
     * RecoverableFileChannel.traverse calls this before the stream channel's own visits, so it
     * sees the file channel first.
     */
    public void onRecoverableFileChannel(RecoverableFileChannel rfc) throws JMSException;
}
