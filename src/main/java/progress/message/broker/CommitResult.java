package progress.message.broker;

/**
 * The outcome of recording a transaction commit in the duplicate detection table: a result code
 * (0 committed, 14 duplicate, 13 for a channel in the wrong state; others abort) and the time of
 * the commit already recorded.
 */
public class CommitResult
{
    private int m_result;
    private long m_timeStamp;

    public CommitResult()
    {
        // Result 0 with timestamp 0.
        this(0, 0);
    }

    public CommitResult(int result, long timeStamp)
    {
        m_result = result;
        m_timeStamp = timeStamp;
    }

    public int getResult()
    {
        return m_result;
    }

    public long getTimeStamp()
    {
        return m_timeStamp;
    }
}
