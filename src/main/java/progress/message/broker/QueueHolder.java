package progress.message.broker;

/**
 * The configuration of one queue as read from the broker's configuration (start property
 * QUEUES_HASHTABLE): name, type, size limits, global and read-exclusive flags, whether it is a
 * cluster queue, and its message group settings. The queue processor builds the queue from it at
 * start and then clears it.
 */
public class QueueHolder
{
    private String m_queueName;
    private String m_queueType;
    private int m_maxSize;
    private int m_saveThreshold;
    private boolean m_global;
    private boolean m_readExclusive;
    private boolean m_clustered;

    /**
     * Message group settings are not constructor arguments; they stay off, null or 0 until set.
     */
    private boolean m_messageGroupEnabled = false;
    private String m_messageGroupIDPropertyName;
    private int m_messageGroupIdleTimeoutInSeconds;
    private int m_messageGroupMaxWaitTimeInSeconds;
    private int m_messageGroupMinReceivers;

    /**
     * @param maxSize the queue's size limit in kilobytes
     * @param saveThreshold the in-memory size in kilobytes above which messages are kept on disk only
     */
    public QueueHolder(String queueName, String queueType, int maxSize, int saveThreshold,
                       boolean global, boolean readExclusive, boolean clustered)
    {
        m_queueName = queueName;
        m_queueType = queueType;
        m_maxSize = maxSize;
        m_saveThreshold = saveThreshold;
        m_global = global;
        m_readExclusive = readExclusive;
        m_clustered = clustered;
    }

    public String getQueueName() { return m_queueName; }
    public String getQueueType() { return m_queueType; }
    public int getMaxSize() { return m_maxSize; }
    public int getSaveThreshold() { return m_saveThreshold; }
    public boolean isGlobal() { return m_global; }
    public boolean isReadExclusive() { return m_readExclusive; }
    public boolean isClustered() { return m_clustered; }

    public boolean isMessageGroupEnabled() { return m_messageGroupEnabled; }
    public void setMessageGroupEnabled(boolean b) { m_messageGroupEnabled = b; }
    public String getMessageGroupIDPropertyName() { return m_messageGroupIDPropertyName; }
    public void setMessageGroupIDPropertyName(String name) { m_messageGroupIDPropertyName = name; }
    public int getMessageGroupIdleTimeoutInSeconds() { return m_messageGroupIdleTimeoutInSeconds; }
    public void setMessageGroupIdleTimeoutInSeconds(int s) { m_messageGroupIdleTimeoutInSeconds = s; }
    public int getMessageGroupMaxWaitTimeInSeconds() { return m_messageGroupMaxWaitTimeInSeconds; }
    public void setMessageGroupMaxWaitTimeInSeconds(int s) { m_messageGroupMaxWaitTimeInSeconds = s; }
    public int getMessageGroupMinReceivers() { return m_messageGroupMinReceivers; }
    public void setMessageGroupMinReceivers(int n) { m_messageGroupMinReceivers = n; }

    /** Drops the configuration once the queue has been built from it. */
    public void clear()
    {
        // Only the reference fields are dropped; sizes and flags keep their values. Afterwards the
        // name, type and group property getters return null, and toString prints null for them.
        m_queueName = null;
        m_queueType = null;
        m_messageGroupIDPropertyName = null;
    }

    public String toString()
    {
        // Sizes print in kilobytes as given to the constructor; e.g. max 1024 and save 256 print
        // as "max=1024K, save=256K". Flags appear only when set.
        return "QueueHolder[" + m_queueName + ", " + m_queueType + ", max=" + m_maxSize + "K, save=" + m_saveThreshold + "K"
            + (m_global ? ", global" : "") + (m_readExclusive ? ", exclusive" : "") + (m_clustered ? ", clustered" : "") + "]";
    }
}
