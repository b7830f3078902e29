package progress.message.broker;

/**
 * The settings a temporary queue is created or updated with: global, read/write only and
 * exclusive modes, and the maximum size (the broker's temporary queue size unless set).
 */
public class QueueAttributes
{
    private final String m_name;
    /**
     * All modes start off; the setters apply no checks between the flags, so callers keep
     * combinations consistent.
     */
    private boolean m_global = false;
    private boolean m_readOnly = false;
    private boolean m_readExclusive = false;
    private boolean m_writeOnly = false;
    private boolean m_writeExclusive = false;
    /**
     * Taken from the broker setting when the object is built; setMaxQSize overrides it for this
     * queue only.
     */
    private int m_maxQSize = Config.MAX_TEMPORARY_QUEUE_SIZE;

    public QueueAttributes(String name)
    {
        m_name = name;
    }

    public String getName() { return m_name; }

    public boolean getGlobal() { return m_global; }
    public void setGlobal(boolean global) { m_global = global; }

    public boolean getReadOnly() { return m_readOnly; }
    public void setReadOnly(boolean readOnly) { m_readOnly = readOnly; }

    public boolean getReadExclusive() { return m_readExclusive; }
    public void setReadExclusive(boolean readExclusive) { m_readExclusive = readExclusive; }

    public boolean getWriteOnly() { return m_writeOnly; }
    public void setWriteOnly(boolean writeOnly) { m_writeOnly = writeOnly; }

    public boolean getWriteExclusive() { return m_writeExclusive; }
    public void setWriteExclusive(boolean writeExclusive) { m_writeExclusive = writeExclusive; }

    public int getMaxQSize() { return m_maxQSize; }
    public void setMaxQSize(int maxQSize) { m_maxQSize = maxQSize; }
}
