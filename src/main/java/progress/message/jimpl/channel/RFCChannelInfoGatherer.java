/*
 * Collects the state of an RFC object hierarchy as a visitor: each callback copies values from the
 * visited sender, receiver, channel or file channel into setters inherited from
 * RFCChannelInfoGetter. Values build up in that inherited state, so a later visit overwrites an
 * earlier one for the same field.
 */
package progress.message.jimpl.channel;

import java.io.IOException;

import javax.jms.JMSException;

/**
 * This class traverses an RFC state hierarchy and keeps track of the
 * objects in the hierarchy, which is used for resuming RFC states after
 * a disconnect a la CACHE_RECONNECT.
 */
public class RFCChannelInfoGatherer extends RFCChannelInfoGetter implements RFCChannelVisitor
{

    /**
     * The control sender records its last sent sequence number, while the control receiver records
     * its last good acknowledged one.
     */
    public void onControlSender(WindowedSender sender)
    {
        setControlSenderSequenceNumber(sender.getLastSentSN());
    }

    public void onControlReceiver(WindowedReceiver receiver)
    {
        setControlReceiverSequenceNumber(receiver.getLastGoodAckSN());
    }

    public void onFragmentSender(WindowedSender sender)
    {
        setFragmentSequenceNumber(sender.getLastSentSN());
    }

    /**
     * Shares the fragment sequence number with onFragmentSender, so whichever callback runs last
     * sets the stored value.
     */
    public void onFragmentReceiver(WindowedReceiver receiver)
    {
        setFragmentSequenceNumber(receiver.getLastGoodAckSN());
    }

    public void onChannelSender(ChannelSender sender)
    {
        setRemoteQueueName(sender.getRemoteQueueName());
        setLocalQueueName(sender.getLocalQueueName());
    }

    public void onChannelReceiver(ChannelReceiver receiver)
    {
        setRemoteQueueName(receiver.getRemoteQueueName());
        setLocalQueueName(receiver.getLocalQueueName());
    }

    public void onChannel(Channel channel) throws JMSException
    {
        setChannelClassName(channel.getChannelClassName());
        setUUID(channel.getUUID());
        setUUIDttl(channel.getUUIDttl());
        setWindowSize(channel.getWindowSize());
        setFragmentSize(channel.getFragmentSize());
        setRetryInterval(channel.getRetryInterval());
        setRetryCount(channel.getRetryCount());
        setChannelID(channel.getChannelID());
     }

    public void onRecoverableFileChannel(RecoverableFileChannel rfc)
    {
        try
        {
            // If a getter here throws IOException, the remaining setters are skipped and those
            // fields keep their earlier values.
            setCurrentPos(rfc.getCurrentPos());
            setFilename(rfc.getFilename());
            setComplete(rfc.isComplete());
            setAckSynAckReceived(rfc.isAckSynAckReceived());
        }
        catch (IOException ex)
        {
        }

    }

    public boolean isReceive()
    {
        return false;
    }

}
