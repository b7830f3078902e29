package progress.message.jclient.channel;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import javax.jms.JMSException;

import progress.message.jclient.Channel;
import progress.message.jclient.ChannelListener;
import progress.message.jclient.ChannelStatus;

/**
 * A channel that transfers a file and can be saved and resumed after a failure, optionally with its
 * recovery file encrypted. Implemented by progress.message.jimpl.channel.RecoverableFileChannel.
 */
public interface RecoverableFileChannel extends Channel
{
    public String getFilename();

    /**
     * The saved file holds the state the channel can be resumed from after a failure.
     */
    public void save(File file) throws JMSException, IOException;

    /**
     * DES and DESede are standard cipher names. The key passed must suit the cipher the method
     * names.
     */
    public void setDES(Key key) throws JMSException;

    public void setDESede(Key key) throws JMSException;

    public void pause() throws JMSException;

    public void resume() throws JMSException;

    public void cancel() throws JMSException;

    public void setBlockSize(int blockSize) throws JMSException;

    public ChannelStatus getChannelStatus();

    public void setChannelListener(ChannelListener listener);

    /** Resumes a channel restored from its recovery log (Connection.getUnfinishedChannels/getChannel). */
    public void continueTransfer() throws JMSException;
}
