package progress.message.dbsc;

import progress.message.db.EDatabaseException;

/**
 * What schema definitions share: the status listener and its notices, the log target, and the
 * steps a schema without them does not need (no upgrade steps, no compaction).
 */
public abstract class SchemaDefBase implements ISchemaDef
{
    /**
     * May stay null; every notice is then dropped.
     */
    private IStatusListener m_listener;

    /**
     * May be null when never set; subclasses must check it before logging.
     */
    protected LogTarget m_logTarget;

    public void setStatusListener(IStatusListener listener)
    {
        m_listener = listener;
    }

    public void setLogTarget(LogTarget lt)
    {
        m_logTarget = lt;
    }

    /** Every version this broker can upgrade from has the current schema objects. */
    public void upgradeAll(int fromVersion) throws EDatabaseException
    {
        notifyUpgrade("Schema objects of version " + fromVersion + " are current");
    }

    /**
     * Does nothing by default, so a schema without compaction needs no override.
     */
    public void compact(String workingDir) throws EDatabaseException
    {
    }

    public void stopCompact()
    {
    }

    protected void notifyUpgrade(String message)
    {
        if (m_listener != null)
            m_listener.upgradingSchema(message);
    }

    protected void notifyDbObjectCreate(String name)
    {
        if (m_listener != null)
            m_listener.creatingSchemaObj(IStatusListener.DB_OBJECT, name, true);
    }

    protected void notifyTableCreate(String name)
    {
        if (m_listener != null)
            m_listener.creatingSchemaObj(IStatusListener.TABLE, name, true);
    }

    protected void notifyIndexCreate(String name)
    {
        if (m_listener != null)
            m_listener.creatingSchemaObj(IStatusListener.INDEX, name, true);
    }

    /**
     * Sends created false, the only notice in this class that does.
     */
    protected void notifyIndexNotCreated(String name)
    {
        if (m_listener != null)
            m_listener.creatingSchemaObj(IStatusListener.INDEX, name, false);
    }
}
