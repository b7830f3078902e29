package progress.message.net.ssl.jsafe;

import progress.message.net.ESocketConfigException;

/**
 * Server-side SSL control: the client control's settings; trusted CA certificates are given only
 * when clients must authenticate, so configuring them also makes the client certificate required.
 */
public class jsafeSSLServerControl extends jsafeSSLClientControl
{
    public jsafeSSLServerControl() throws ESocketConfigException
    {
        super();
    }

    public boolean configureTrustDecider(String caCerts, String trustDecider) throws ESocketConfigException
    {
        boolean ok = super.configureTrustDecider(caCerts, trustDecider);
        // The call only adds to the client control's checks: client certificates become required
        // once the CA certificates load, and a false result changes nothing.
        if (ok)
            context.setClientAuthRequired(true);
        return ok;
    }
}
