package com.bradetec.security.cert;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

/**
 * BrokerKeyStore for broker certificates and private key manipulation.
 *
 * @see BrokerCertificateStore
 */
public class BrokerKeyStore
{
    /**
     * Returns a singleton instance.
     * @param type  the keystore type
     * @return      the key store instance
     */
    public static BrokerKeyStore getInstance(String type)
    {
        // Only the type from the first call is used; later types are ignored. The unlocked check
        // has the same non-volatile double-check pattern as BrokerCertificateStore.
        if (s_keyStore == null)
	{
	    synchronized (_sync)
	    {
		if (s_keyStore == null)
		{                   
                    s_keyStore = new BrokerKeyStore(type);
                }
	    }
        }
        return s_keyStore;
    }
    private static BrokerKeyStore s_keyStore = null;
    private static Object _sync = new Object();

    private static boolean DEBUG = false;

    private BrokerKeyStore(String type)
    {
       m_keyStoreType = type;
    }

    /** Java SE compliant keystore */
    private KeyStore  m_keyStore = null;;
    private String m_keyStoreType = null;
    private String m_url = null;
    private char[] m_pwd = null;

    private String m_defaultAlias = null;
    private char[] m_defaultKeyPassword = null;

    /**
     * Loads JSSE Keystore.
     *
     * @param url       URL to load keystore
     * @param password  password to the keystore
     */
    public synchronized void load(String url, char[] password)
        throws Exception
    {
        setURL(url);
        setPassword(password);

        loadInternal();
    }
    /**
     * Loads Keystore from internal member fields.
     */
    private void loadInternal()
        throws Exception
    {
        // Cleared first, so a failed validation or load leaves no keystore rather than the
        // previous one.
        m_keyStore = null;
        if (m_url == null || m_url.length() == 0)
            throw new KeyStoreException ("invalid path.");

        if (m_pwd == null || m_pwd.length == 0)
            throw new KeyStoreException ("invalid password.");

        // JKS is always used; m_keyStoreType is stored but never read here.
        m_keyStore = KeyStore.getInstance ("JKS");
        try
        {
            // The stream opened here is not closed by this code.
            m_keyStore.load (new URL (m_url).openConnection().getInputStream(), m_pwd);
        }
        catch (Exception ex)
        {
            m_keyStore = null;
            throw ex;
        }
    }
    /**
     * Sets default alias to be used as default component credential
     * and verifies that both exist and loadable.
     * @param alias alias of this keystore entry
     * @param pwd   password for alias
     * @throws KeyStoreException
     */
    public void setDefaultCertificate (String alias, String pwd)
        throws KeyStoreException
    {
        m_defaultAlias = alias;
        // A null pwd throws NullPointerException after the alias has already been replaced.
        m_defaultKeyPassword = pwd.toCharArray();
        verifyDefaultCertificateAndPrivateKey();
    }
    /**
     * Replaces the default alias and/or password with the non-null inputs
     * and verifies the resulting default entry.
     * @param alias alias of this keystore entry
     * @param pwd   password for alias
     * @throws KeyStoreException
     */
    public synchronized void resetDefaultCertificate (String alias, String pwd)
        throws KeyStoreException
    {
        if (alias != null)
            m_defaultAlias = alias;
        if (pwd != null)
            m_defaultKeyPassword = pwd.toCharArray();

        verifyDefaultCertificateAndPrivateKey();
    }
    /**
     * Verifies that both <I>m_defaultAlias</I> and <I>m_defaultKeyPassword</I> exist
     * and loadable.
     * @throws KeyStoreException
     * @see #setDefaultCertificate
     */
    private void verifyDefaultCertificateAndPrivateKey()
        throws KeyStoreException
    {
        // getCertificate and getKey return null instead of throwing, so any lookup failure shows
        // up only as this single exception.
        X509Certificate cert = getCertificate (m_defaultAlias);
        Key key = getKey (m_defaultAlias, m_defaultKeyPassword);
        if (cert == null || key == null)
            throw new KeyStoreException ("Unable to retrieve the certificate and/or private for " + m_defaultAlias);

        if (DEBUG){
            System.out.println ("Default X.509 V3 token : " + cert);
        }
    }
    /**
     * Returns the keystore containing certificates and private keys
     * @return the database
     */
    public synchronized KeyStore getKeyStore()
    {
      return m_keyStore;
    }
    /**
     * Returns a X.509 digital certificate from internal store.
     * @return a X509 certificate of this keystore
     */
    public X509Certificate getDefaultCertificate()
    {
      return getCertificate (m_defaultAlias);
    }
    /**
     * Returns a private key from internal store.
     * @return a private key of this keystore
     */
    public Key getDefaultPrivateKey()
    {
      return getKey (m_defaultAlias, m_defaultKeyPassword);
    }
    /**
     * Returns a X.509 digital certificate from store for the given alias.
     *
     * @param   alias		alias of X.509 certificate to retrieve
     * @return                  the X.509 certificate stored with the alias
     */
    public synchronized X509Certificate getCertificate (String alias)
    {
      X509Certificate cert = null;
      try
      {
          if (m_keyStore != null && alias != null)
          {
                cert = (X509Certificate) m_keyStore.getCertificate(alias);
          }
      }
      catch (KeyStoreException ex)
      {
      }
      return cert;
    }
    /**
     * Returns a private key from store for the given alias and password.
     *
     * @param   alias		alias of X.509 certificate to retrieve
     * @param   pwd         password for this alias
     * @return              the private key stored at location
     */
    public synchronized Key getKey (String alias, char[] pwd)
    {
      Key key = null;
      try
      {
          if (m_keyStore != null && alias != null && pwd != null)
          {
              key = m_keyStore.getKey (alias, pwd);
          }
      }
      catch (GeneralSecurityException ex)
      {
      }
      return key;
    }

    /**
     * Sets the URL of default keystore; anything not using the "sonicfs"
     * scheme is treated as a local file path.
     *
     * @param	url at which the keystore is retrieved.
     */
    public void setURL (String url)
    {
        m_url = url;
        if (m_url == null)
        {
            return;
        }
        int index = url.indexOf(":");
        if ((index >= 0)
              && (url.substring(0, index).equalsIgnoreCase("sonicfs")))
        {
            return;
        }
        m_url = "file:///" + url;
    }

    /**
     * Sets the password to the default keystore
     *
     * @param	pwd password for the broker keystore.
     */
    public void setPassword( char[] pwd )
    {
      // The array is kept, not copied, so later changes by the caller show up here.
      m_pwd = pwd;
    }

    /**
     * Reloads the keystore (url, pwd members).
     * @throws Exception whatever keystore wants to throw
     */
    public synchronized void reload()
        throws Exception
    {
        // Uses the last URL and password set; if the load fails, the keystore ends up null.
        loadInternal();
    }
    /**
     * Resets the keystore to null state.
     */
    public synchronized void reset()
    {
        m_keyStore = null;
    }

    public String getDefaultAlias()
    {
        return m_defaultAlias;
    }
    public char[] getDefaultKeyPassword()
    {
        return m_defaultKeyPassword;
    }
}
