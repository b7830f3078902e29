package progress.message.ft;

import progress.message.zclient.ClientSecurityContext;

/**
 * What dynamic sync carries of one registered client context to the standby: its ids, last
 * connection time, whether it is a broker connection, and a copy of its security context.
 */
public class ClientContextDescriptor
{
    /**
     * Plain holder with no checks: each field stays 0, false or null until its setter is called.
     */
    private long m_clientId;
    private String m_userId;
    private String m_appId;
    private long m_lastConnectedTime;
    private boolean m_interbroker;
    /**
     * Kept exactly as passed; the descriptor makes no copy itself, so the caller supplies the
     * copy.
     */
    private ClientSecurityContext m_csc;

    public long getClientId() { return m_clientId; }
    public void setClientId(long clientId) { m_clientId = clientId; }

    public String getUserId() { return m_userId; }
    public void setUserId(String userId) { m_userId = userId; }

    public String getAppId() { return m_appId; }
    public void setAppId(String appId) { m_appId = appId; }

    public long getLastConnectedTime() { return m_lastConnectedTime; }
    public void setLastConnectedTime(long time) { m_lastConnectedTime = time; }

    public boolean isInterbroker() { return m_interbroker; }
    public void setInterbroker(boolean interbroker) { m_interbroker = interbroker; }

    public ClientSecurityContext getCSC() { return m_csc; }
    public void setCSC(ClientSecurityContext csc) { m_csc = csc; }
}
