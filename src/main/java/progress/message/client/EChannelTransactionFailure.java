package progress.message.client;

public class EChannelTransactionFailure extends ETransactionFailure
{
    private static final int ERROR_ID = 122;

    /**
     * Constructs a EChannelTransactionFailure with no detail message.
     */
    public EChannelTransactionFailure()
    {
        super(ERROR_ID);
    }

    /**
     * Constructs a EChannelTransactionFailure with the specified detail message.
     */
    public EChannelTransactionFailure(String detail)
    {
        super(ERROR_ID, detail);
    }

    /**
     * Constructs a EChannelTransactionFailure with the given error id and detail message.
     */
    public EChannelTransactionFailure(int id, String detail)
    {
        // Lets the caller give an error id other than 122.
        super(id, detail);
    }

    /** Absolute time (ms) until which the channel stays active. */
    public long getTime()
    {
        return m_time;
    }

    public void setTime(long time)
    {
        m_time = time;
    }

    /**
     * 0 until setTime is called.
     */
    private long m_time;
}
