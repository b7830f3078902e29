package progress.message.jimpl.channel;

/** Told of problems on a channel's fragment path; the recoverable channels retry or give up. */
public interface ChannelController
{
    /** A fragment path problem: 0 timeout, 3 error. */
    public void channelFragmentControl(int errorCode, Exception cause);

    public void cancel();
}
