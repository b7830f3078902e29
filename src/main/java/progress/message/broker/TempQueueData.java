package progress.message.broker;

/**
 * A temporary queue of a client as recovered from the log: its name, type, whether it is global,
 * and its maximum size in kilobytes.
 */
public class TempQueueData
{
    /**
     * All fields are final, so a record is fixed once built. No equals is defined, so instances
     * compare by identity.
     */
    private final String m_queueName;
    private final int m_queueType;
    private final boolean m_global;
    private final int m_maxSize;

    public TempQueueData(String queueName, int queueType, boolean global, int maxSize)
    {
        m_queueName = queueName;
        m_queueType = queueType;
        m_global = global;
        m_maxSize = maxSize;
    }

    public String getQueueName()
    {
        return m_queueName;
    }

    public int getQueueType()
    {
        return m_queueType;
    }

    public boolean isGlobal()
    {
        return m_global;
    }

    public int getMaxSize()
    {
        return m_maxSize;
    }

    public String toString()
    {
        return m_queueName + " type= " + m_queueType + " global= " + m_global + " maxSize= " + m_maxSize;
    }
}
