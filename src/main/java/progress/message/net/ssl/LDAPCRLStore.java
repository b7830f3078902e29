package progress.message.net.ssl;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import progress.message.zclient.SessionConfig;

/**
 * Fetches CRLs from LDAP: the distribution point is the DN of the CA's entry, whose
 * certificateRevocationList attribute holds the CRL. The primary server is asked first, then the
 * backup.
 */
public class LDAPCRLStore extends CRLStore
{
  /**
   * Both names are requested because servers differ in which one they return; the ;binary form is
   * tried first.
   */
  private static final String[] CRL_ATTRS = { "certificateRevocationList;binary", "certificateRevocationList" };

  private LDAPCRLStoreParameters m_primary = null;
  private LDAPCRLStoreParameters m_backup = null;

  public synchronized void setPrimaryCRLStoreParameters(LDAPCRLStoreParameters p) { m_primary = p; }
  public synchronized void setBackupCRLStoreParameters(LDAPCRLStoreParameters p) { m_backup = p; }

  public synchronized void init() throws InvalidCRLStoreParametersException
  {
    // A primary server is required, while the backup is optional.
    if (m_primary == null)
      throw new InvalidCRLStoreParametersException(prAccessor.getString("LDAP_SERVERS_UNREACHABLE_ERROR"));
    m_primary.validate();
    if (m_backup != null)
      m_backup.validate();
    // Logged at info level once the settings have been checked.
    SessionConfig.logMessage(prAccessor.getString("CRL_CHECKING_ENABLED"), SessionConfig.getLevelInfo());
  }

  public byte[] getCRLByDP(String distributionPoint)
  {
    LDAPCRLStoreParameters[] servers;
    // Both servers are read in one snapshot under the lock, so a concurrent set does not mix
    // servers within one fetch. The LDAP calls then run without holding the lock.
    synchronized (this) { servers = new LDAPCRLStoreParameters[] { m_primary, m_backup }; }
    for (int i = 0; i < servers.length; i++)
    {
      if (servers[i] == null)
        continue;
      // A null from the primary server, whether from a missing entry, a missing attribute or a
      // naming error, moves on to the backup.
      byte[] crl = fetch(servers[i], distributionPoint);
      if (crl != null)
        return crl;
    }
    // Warns only when every configured server fails; the caller gets null.
    SessionConfig.logMessage(prAccessor.getString("CRLS_NOT_AVAILABLE_ERROR") + distributionPoint,
                             SessionConfig.getLevelWarning());
    return null;
  }

  private byte[] fetch(LDAPCRLStoreParameters server, String dn)
  {
    if (DEBUG) System.out.println(prAccessor.getString("LDAP_SERVER_INFO_CONNECTING") + server);
    InitialDirContext ctx = null;
    try
    {
      // Must run before the context is made, since the LDAPS connection is opened with the JSSE
      // settings in force at that moment.
      server.applySSLSettings();
      ctx = new InitialDirContext(server.getEnvironment());
      Attributes attrs = ctx.getAttributes(dn, CRL_ATTRS);
      for (int i = 0; i < CRL_ATTRS.length; i++)
      {
        Attribute a = attrs.get(CRL_ATTRS[i]);
        // Only byte[] values are accepted. The binary-attributes setting in getEnvironment is what
        // makes JNDI return these attributes as byte[] rather than String.
        if (a != null && a.get() instanceof byte[])
          return (byte[])a.get();
      }
      // The entry exists but holds no CRL attribute: null is returned and nothing is logged here.
      return null;
    }
    catch (NamingException e)
    {
      SessionConfig.logMessage(prAccessor.getString("LDAP_SERVER_INFO_CONNECT_ERROR") + server + ": " + e.getMessage(),
                               SessionConfig.getLevelWarning());
      return null;
    }
    finally
    {
      // The context is closed on every path, and a failure to close is ignored.
      if (ctx != null)
        try { ctx.close(); } catch (NamingException e) { /* closing anyway */ }
    }
  }

  protected void close() { }
}
