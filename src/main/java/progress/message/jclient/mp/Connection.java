package progress.message.jclient.mp;

/**
 * A managed client connection: a jclient connection with adaptive pacing settings, which the
 * sessions created afterwards copy.
 */
public interface Connection extends progress.message.jclient.Connection
{
    public void setAdaptivePacing(boolean enableAdaptivePacing);

    public boolean getAdaptivePacing();

    public void setAdaptivePacingBatchSize(int batchSize);

    public int getAdaptivePacingBatchSize();

    /** The pacing timer in seconds. */
    public void setAdaptivePacingTimer(int seconds);

    public int getAdaptivePacingTimer();

    public String getConnectionName();
}
