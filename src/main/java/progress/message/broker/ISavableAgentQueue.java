package progress.message.broker;

/**
 * A queue whose messages are saved to the store once it holds more than its save threshold.
 */
public interface ISavableAgentQueue
{
    /**
     * Threshold in kilobytes; messages beyond it are saved to the store.
     */
    public int getSaveThresholdInKiloBytes();
    public void setSaveThresholdInKiloBytes(int newSaveThreshold);
}
