package progress.message.zclient;

/**
 * A client's request to connect, as the broker sees it before the client is authenticated: the
 * user id the client connects as.
 */
public class ConnectRequest
{
    private final String m_uid;

    public ConnectRequest(String uid)
    {
        m_uid = uid;
    }

    public String getUid()
    {
        return m_uid;
    }

    public String toString()
    {
        // The class name shows which kind of request this is, so subclasses need not override it.
        return getClass().getName() + "[" + m_uid + "]";
    }
}
