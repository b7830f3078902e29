package progress.message.jimpl.channel;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.jms.JMSException;

/**
 * This class serves as a mechanism for restoring a chain of RFC state objects after a
 * CACHE_RECONNECT. It traverses the object hierarchy created by the RFCChannelInfoGatherer and
 * uses the data to recreate the RFC objects before a disconnect occurred. It also provides
 * functionality for writing and reading RFC data from a persistent file stored locally.
 */
public abstract class RFCChannelRecoverer extends RFCChannelInfoGetter implements RFCChannelVisitor
{

    /**
     * Restoring happens in onRecoverableFileChannel and recover. These per-component callbacks are
     * therefore no-ops, so visiting the hierarchy changes nothing until the channel itself is
     * reached.
     */
    public void onControlSender(WindowedSender sender) {}

    public void onControlReceiver(WindowedReceiver receiver) {}

    public void onFragmentSender(WindowedSender sender) {}

    public void onFragmentReceiver(WindowedReceiver receiver) {}

    public void onChannelSender(ChannelSender sender) {}

    public void onChannelReceiver(ChannelReceiver receiver) {}

    public void onChannel(Channel channel) throws JMSException {}


    /**
     * This method reads in RFC state transition data from a persistent file
     */
    abstract void recover(RandomAccessFile raf) throws IOException;


    /**
     * This method undoes a previous recover method call
     */
    abstract void undoRecover(RandomAccessFile raf) throws IOException;
}
