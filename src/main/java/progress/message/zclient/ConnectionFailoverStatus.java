package progress.message.zclient;

/**
 * What a broker tells a connecting client about fault tolerance: its state and the URLs the
 * client can reconnect to (the redundant URLs of the acceptor, the broker's own URLs and the
 * standby broker's URLs).
 */
public class ConnectionFailoverStatus implements FailoverStatus
{
    private final int m_state;
    private final String[] m_redundantURLs;
    private final String[] m_localURLs;
    private final String[] m_standbyURLs;

    /**
     * The arrays are kept as given, not copied, and the getters return those same arrays, so a
     * caller's changes show here.
     */
    public ConnectionFailoverStatus(int state, String[] redundantURLs, String[] localURLs, String[] standbyURLs)
    {
        m_state = state;
        m_redundantURLs = redundantURLs;
        m_localURLs = localURLs;
        m_standbyURLs = standbyURLs;
    }

    public int getState()
    {
        return m_state;
    }

    public String[] getRedundantURLs()
    {
        return m_redundantURLs;
    }

    public String[] getLocalURLs()
    {
        return m_localURLs;
    }

    public String[] getStandbyURLs()
    {
        return m_standbyURLs;
    }
}
