package progress.message.ft;

import progress.message.util.VersionData;
import progress.message.zclient.ClientSecurityContext;

/**
 * What one replication session between the brokers of a fault-tolerant pair is made of: the
 * session id (the token the brokers agreed on when they connected or converted a connection), the
 * peer's session protocol version and product version, and the security context the replication
 * channel runs under. Every channel of the session carries it; a channel whose context has another
 * session id belongs to an older session.
 */
public class ReplicationSessionContext
{
    /**
     * All fields are final, so one context can be shared by every channel of a session. Comparing
     * this id is how a channel of an older session is told apart.
     */
    private final long m_sessionId;
    private final byte m_peerVersion;
    private final ClientSecurityContext m_securityContext;
    private final VersionData m_partnerProductVersion;

    /**
     * Nothing is checked here; the context keeps exactly the values it was given.
     */
    public ReplicationSessionContext(long sessionId, byte peerVersion, ClientSecurityContext securityContext,
                                     VersionData partnerProductVersion)
    {
        m_sessionId = sessionId;
        m_peerVersion = peerVersion;
        m_securityContext = securityContext;
        m_partnerProductVersion = partnerProductVersion;
    }

    public long getSessionId()
    {
        return m_sessionId;
    }

    /** The peer's session protocol version. */
    public byte getPeerVerson()
    {
        return m_peerVersion;
    }

    public ClientSecurityContext getSecurityContext()
    {
        return m_securityContext;
    }

    public VersionData getPartnerProductVersion()
    {
        return m_partnerProductVersion;
    }

    public String toString()
    {
        // The security context is left out of this text.
        return "ReplicationSessionContext id= " + m_sessionId + " peerVersion= " + m_peerVersion
               + " partner= " + m_partnerProductVersion;
    }
}
