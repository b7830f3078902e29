package progress.message.jimpl.channel;

import progress.message.jimpl.Connection;

/**
 * The state of a channel gathered by visiting it, or read from its recovery log: its settings,
 * the sequence numbers of its windows and the names of its queues, and the connection to rebuild it on.
 */
public class ChannelInfoGetter
{
    /**
     * Restore loads this class by name and builds the channel with its no-argument constructor, so
     * it must name a Channel class that has one.
     */
    private String m_channelClassName;
    private String m_channelID;
    /**
     * Null is saved as absent and read back as null.
     */
    private String m_UUID;
    private int m_UUIDttl;
    private int m_windowSize;
    private int m_fragmentSize;
    private long m_retryInterval;
    private int m_retryCount;
    private int m_controlSenderSequenceNumber;
    private int m_controlReceiverSequenceNumber;
    private int m_fragmentSequenceNumber;
    /**
     * Both queue names are saved as empty strings when null, so after a restore they are never
     * null.
     */
    private String m_remoteQueueName;
    private String m_localQueueName;
    /**
     * Not saved in the recovery log; a restore sets the connection it was given.
     */
    private Connection m_connection;

    public String getChannelClassName()
    {
        return m_channelClassName;
    }

    public void setChannelClassName(String value)
    {
        m_channelClassName = value;
    }

    public String getChannelID()
    {
        return m_channelID;
    }

    public void setChannelID(String value)
    {
        m_channelID = value;
    }

    public String getUUID()
    {
        return m_UUID;
    }

    public void setUUID(String value)
    {
        m_UUID = value;
    }

    public int getUUIDttl()
    {
        return m_UUIDttl;
    }

    public void setUUIDttl(int value)
    {
        m_UUIDttl = value;
    }

    public int getWindowSize()
    {
        return m_windowSize;
    }

    public void setWindowSize(int value)
    {
        m_windowSize = value;
    }

    public int getFragmentSize()
    {
        return m_fragmentSize;
    }

    public void setFragmentSize(int value)
    {
        m_fragmentSize = value;
    }

    public long getRetryInterval()
    {
        return m_retryInterval;
    }

    public void setRetryInterval(long value)
    {
        m_retryInterval = value;
    }

    public int getRetryCount()
    {
        return m_retryCount;
    }

    public void setRetryCount(int value)
    {
        m_retryCount = value;
    }

    public int getControlSenderSequenceNumber()
    {
        return m_controlSenderSequenceNumber;
    }

    public void setControlSenderSequenceNumber(int value)
    {
        m_controlSenderSequenceNumber = value;
    }

    public int getControlReceiverSequenceNumber()
    {
        return m_controlReceiverSequenceNumber;
    }

    public void setControlReceiverSequenceNumber(int value)
    {
        m_controlReceiverSequenceNumber = value;
    }

    public int getFragmentSequenceNumber()
    {
        return m_fragmentSequenceNumber;
    }

    public void setFragmentSequenceNumber(int value)
    {
        m_fragmentSequenceNumber = value;
    }

    public String getRemoteQueueName()
    {
        return m_remoteQueueName;
    }

    public void setRemoteQueueName(String value)
    {
        m_remoteQueueName = value;
    }

    public String getLocalQueueName()
    {
        return m_localQueueName;
    }

    public void setLocalQueueName(String value)
    {
        m_localQueueName = value;
    }

    public Connection getConnection()
    {
        return m_connection;
    }

    public void setConnection(Connection value)
    {
        m_connection = value;
    }
}
