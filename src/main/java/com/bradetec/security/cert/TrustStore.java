package com.bradetec.security.cert;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * A store of trusted certificates, loaded from a URL with a password. Locations without a
 * "sonicfs" scheme are local file paths, as for BrokerKeyStore.
 */
public class TrustStore
{
    private KeyStore m_trustStore = null;
    private final String m_type;
    private String m_url = null;
    private char[] m_pwd = null;

    public TrustStore(String type)
    {
        m_type = type;
    }

    /**
     * Loads the store.
     *
     * @param url       location of the store
     * @param password  password to the store
     */
    public synchronized void load(String url, char[] password)
        throws Exception
    {
        setURL(url);
        setPassword(password);
        reload();
    }

    /**
     * Loads the store again from the last location and password set; if that fails, the store
     * is left empty (null).
     */
    public synchronized void reload()
        throws Exception
    {
        // Cleared first, so a failed reload (empty path, unreachable location, wrong password or
        // bad format) leaves the store empty rather than holding the previous contents.
        m_trustStore = null;
        if (m_url == null || m_url.length() == 0)
            throw new KeyStoreException("invalid path.");

        // No type given means JKS.
        KeyStore ks = KeyStore.getInstance(m_type == null ? "JKS" : m_type);
        try (InputStream in = new URL(m_url).openConnection().getInputStream())
        {
            ks.load(in, m_pwd);
        }
        // Set only after the load has finished, so the store is never partly loaded.
        m_trustStore = ks;
    }

    /** Empties the store. */
    public synchronized void reset()
    {
        m_trustStore = null;
    }

    /** @return the loaded certificates, or null when nothing is loaded */
    public synchronized KeyStore getTrustStore()
    {
        return m_trustStore;
    }

    /** Sets the location; anything not using the "sonicfs" scheme is a local file path. */
    public void setURL(String url)
    {
        m_url = url;
        // A null location stays null, so reload throws.
        if (url == null)
            return;
        int index = url.indexOf(":");
        if (index >= 0 && url.substring(0, index).equalsIgnoreCase("sonicfs"))
            return;
        m_url = "file:///" + url;
    }

    public void setPassword(char[] pwd)
    {
        m_pwd = pwd;
    }
}
