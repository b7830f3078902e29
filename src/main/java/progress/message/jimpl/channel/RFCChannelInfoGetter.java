package progress.message.jimpl.channel;

/**
 * The state of a recoverable file channel on top of the channel state: the file, the position
 * reached in it, and how far the transfer got.
 */
public class RFCChannelInfoGetter extends ChannelInfoGetter
{
    /**
     * A plain holder: the setters store what they are given, with no range checks and no
     * synchronization.
     */
    private long m_currentPos;
    private String m_filename;
    private boolean m_complete;
    private boolean m_ackSynAckReceived;
    private boolean m_saving;

    public long getCurrentPos()
    {
        return m_currentPos;
    }

    public void setCurrentPos(long value)
    {
        m_currentPos = value;
    }

    public String getFilename()
    {
        return m_filename;
    }

    public void setFilename(String value)
    {
        m_filename = value;
    }

    public boolean isComplete()
    {
        return m_complete;
    }

    public void setComplete(boolean value)
    {
        m_complete = value;
    }

    public boolean isAckSynAckReceived()
    {
        return m_ackSynAckReceived;
    }

    public void setAckSynAckReceived(boolean value)
    {
        m_ackSynAckReceived = value;
    }

    public boolean isSaving()
    {
        return m_saving;
    }

    public void setSaving(boolean value)
    {
        m_saving = value;
    }
}
