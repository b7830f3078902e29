package progress.message.broker;

/**
 * Where a syncpoint of the recovery log starts: the number of the log file and the position in
 * it. Recovery reads the log from the last completed syncpoint on.
 */
public final class SyncpointLoc
{
    private final short m_fileNo;
    private final long m_filePos;

    public SyncpointLoc(short fileNo, long filePos)
    {
        m_fileNo = fileNo;
        m_filePos = filePos;
    }

    public short getFileNo()
    {
        return m_fileNo;
    }

    public long getFilePos()
    {
        return m_filePos;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof SyncpointLoc))
            return false;
        SyncpointLoc s = (SyncpointLoc) o;
        // Equal only when both the file number and the position match.
        return s.m_fileNo == m_fileNo && s.m_filePos == m_filePos;
    }

    public int hashCode()
    {
        // The position's high and low halves are folded as Long.hashCode does, then combined with
        // the file number times 31.
        return m_fileNo * 31 + (int) (m_filePos ^ (m_filePos >>> 32));
    }

    public String toString()
    {
        return "SyncpointLoc file= " + m_fileNo + " pos= " + m_filePos;
    }
}
