package progress.message.jimpl.channel;

/**
 * Decides what a windowed sender or receiver does when its window cannot move on (no
 * acknowledgement in time, a failed send): retry, reset, or pass it on to the channel's
 * controller.
 */
public interface WindowController
{
    /** A window problem of the given status (0 timeout, 1 error, 3 internal error) and its cause. */
    public void windowControl(int status, Exception e);

    /** The window was cancelled. */
    public void cancel();
}
