package com.bradetec.net.http;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.security.cert.X509Certificate;
import progress.message.zclient.ProgressPasswordUser;

/**
 * Authenticates the users of HTTP-direct requests against the broker's own security database.
 * Without broker security every name is accepted as given. External authentication is left to
 * the callers.
 */
public final class AccessController
{
    private static final Object s_sync = new Object();
    private static AccessController s_controller = null;

    public static AccessController getController()
    {
        synchronized (s_sync)
        {
            if (s_controller == null)
                s_controller = new AccessController();
            return s_controller;
        }
    }

    /**
     * Read once, when the single instance is made; later changes to the setting are not seen.
     */
    private final boolean m_securityEnabled = Config.ENABLE_SECURITY;

    private AccessController()
    {
    }

    /**
     * The broker user of the name (or, with a certificate and no usable name, of the certificate's
     * common name), checking the password when it is required; null when not authenticated.
     */
    public ProgressPasswordUser authenticate(String name, String password, boolean passwordRequired,
                                             X509Certificate cert)
    {
        // The certificate is used only when no name came, or when the name is the AUTHENTICATED
        // placeholder. Any other given name wins over the certificate.
        if (cert != null && (name == null || "AUTHENTICATED".equals(name)))
        {
            try
            {
                name = cert.getSubjectCommonName();
            }
            catch (Exception e)
            {
                // A certificate without a readable common name authenticates no one.
                return null;
            }
            // The certificate stands for the password.
            passwordRequired = false;
        }
        if (name == null)
            return null;

        // Without broker security the name is not looked up and the password is not checked, even
        // when required.
        if (!m_securityEnabled)
            return new ProgressPasswordUser(name, password);

        if (passwordRequired && password == null)
            return null;

        ProgressPasswordUser user = AgentRegistrar.getAgentRegistrar().getUser(name);
        if (user == null)
            return null;
        if (!passwordRequired)
            return user;
        // An unknown name fails the same way as a wrong password.
        return user.authenticate(password) ? user : null;
    }
}
