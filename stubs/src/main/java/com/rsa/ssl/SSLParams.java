// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl;

import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.ssl.external.CertVerifier;
import com.rsa.ssl.external.Truster;

/**
 * The settings of SSL sockets: own certificate chain and key, trusted CA certificates, the
 * Truster that judges the peer's chain, cipher suites and protocol versions. The sockets made
 * with it run on a JSSE SSLContext built from these settings.
 *
 * Versions are 768 (SSL 3.0) and 769 (TLS 1.0). The JDK refuses both by default, so 769 also
 * allows the later TLS versions (1.1 to 1.3): 769 reads "TLS 1.0 or later".
 */
public class SSLParams
{
    private final JSAFE_SecureRandom m_random = new JSAFE_SecureRandom();
    private X509Certificate[] m_chain;
    private PrivateKey m_key;
    private final List m_cas = new ArrayList();
    private CipherSuite[] m_suites;
    private Truster m_truster;
    private String[] m_protocols;
    private boolean m_needClientAuth;
    private int m_debug;
    private PrintStream m_debugOut = System.out;

    public SSLParams() throws SSLException
    {
    }

    public JSAFE_SecureRandom getRandom()
    {
        return m_random;
    }

    public void addCertificateChainAndKey(X509Certificate[] chain, JSAFE_PrivateKey key) throws SSLException
    {
        if (chain == null || chain.length == 0 || key == null)
            throw new SSLException("A certificate chain and a key are needed");
        m_chain = chain;
        m_key = key.getJDKKey();
    }

    /** The key is PKCS #8, DER or PEM, encrypted with the password or not. */
    public void addCertificateChainAndKey(X509Certificate[] chain, byte[] key, char[] password) throws SSLException
    {
        if (chain == null || chain.length == 0 || key == null)
            throw new SSLException("A certificate chain and a key are needed");
        try
        {
            byte[] der = SSLUtils.fromPEM(key);
            PKCS8EncodedKeySpec spec;
            try
            {
                EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                spec = info.getKeySpec(SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(new PBEKeySpec(password)));
            }
            catch (java.io.IOException notEncrypted)
            {
                spec = new PKCS8EncodedKeySpec(der);
            }
            String alg = chain[0].getJDKCertificate().getPublicKey().getAlgorithm();
            m_key = KeyFactory.getInstance(alg).generatePrivate(spec);
            m_chain = chain;
        }
        catch (Exception e)
        {
            throw new SSLException("Unable to read the private key: " + e.getMessage());
        }
    }

    /** The certificates are DER or PEM bytes, the peer's own first. */
    public void addCertificateChainAndKey(byte[][] chain, byte[] key, char[] password) throws SSLException
    {
        X509Certificate[] certs = new X509Certificate[chain.length];
        try
        {
            for (int i = 0; i < chain.length; i++)
                certs[i] = new X509Certificate(chain[i], 0, 0);
        }
        catch (CertificateException e)
        {
            throw new SSLException("Unable to read a certificate: " + e.getMessage());
        }
        addCertificateChainAndKey(certs, key, password);
    }

    public void addCACertificate(X509Certificate cert)
    {
        m_cas.add(cert);
    }

    /** The trusted CA certificates, or null when there are none. */
    public X509Certificate[] getCACertificates()
    {
        return m_cas.isEmpty() ? null : (X509Certificate[]) m_cas.toArray(new X509Certificate[m_cas.size()]);
    }

    public void setCipherSuites(CipherSuite[] suites) throws SSLException
    {
        if (suites == null || suites.length == 0)
            throw new SSLException("No cipher suite enabled");
        m_suites = suites;
    }

    public CipherSuite[] getCipherSuites() throws SSLException
    {
        return m_suites == null ? CipherSuiteLists.All_Ciphers() : m_suites;
    }

    public void setTruster(Truster truster)
    {
        m_truster = truster;
    }

    public void setVersions(int[] versions) throws SSLException
    {
        List p = new ArrayList();
        for (int i = 0; versions != null && i < versions.length; i++)
        {
            if (versions[i] == 768)
                p.add("SSLv3");
            else if (versions[i] == 769)
            {
                p.add("TLSv1");
                p.add("TLSv1.1");
                p.add("TLSv1.2");
                p.add("TLSv1.3");
            }
            else
                throw new SSLException("Unsupported protocol version " + versions[i]);
        }
        if (p.isEmpty())
            throw new SSLException("No protocol version enabled");
        m_protocols = (String[]) p.toArray(new String[p.size()]);
    }

    /** Servers: whether clients must present a trusted certificate. */
    public void setClientAuthRequired(boolean on)
    {
        m_needClientAuth = on;
    }

    public void setDebug(int level)
    {
        m_debug = level;
    }

    public void setDebugOutput(PrintStream out)
    {
        m_debugOut = out;
    }

    // ---- used by the stand-in's sockets ----

    boolean isClientAuthRequired()
    {
        return m_needClientAuth;
    }

    String[] getJSSEProtocols()
    {
        return m_protocols;
    }

    String[] getJSSECipherSuites()
    {
        if (m_suites == null)
            return null;
        String[] names = new String[m_suites.length];
        for (int i = 0; i < names.length; i++)
            names[i] = m_suites[i].getJSSEName();
        return names;
    }

    void debug(String msg)
    {
        if (m_debug > 0 && m_debugOut != null)
            m_debugOut.println("SSL: " + msg);
    }

    /** A JSSE context with these settings; the Truster (default a CertVerifier) judges peers. */
    SSLContext createContext() throws SSLException
    {
        try
        {
            KeyManager[] km = null;
            if (m_key != null)
            {
                char[] pwd = new char[0];
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null, null);
                java.security.cert.Certificate[] chain = new java.security.cert.Certificate[m_chain.length];
                for (int i = 0; i < chain.length; i++)
                    chain[i] = m_chain[i].getJDKCertificate();
                ks.setKeyEntry("key", m_key, pwd, chain);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pwd);
                km = kmf.getKeyManagers();
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(km, new TrustManager[] { new TrusterManager() }, m_random.getJDKRandom());
            return ctx;
        }
        catch (Exception e)
        {
            throw new SSLException("Unable to set up SSL: " + e.getMessage());
        }
    }

    private final class TrusterManager implements X509TrustManager
    {
        private void check(java.security.cert.X509Certificate[] chain) throws CertificateException
        {
            X509Certificate[] certs = new X509Certificate[chain == null ? 0 : chain.length];
            for (int i = 0; i < certs.length; i++)
                certs[i] = new X509Certificate(chain[i]);
            CertVerifier v = m_truster instanceof CertVerifier ? (CertVerifier) m_truster : new CertVerifier();
            try
            {
                v.verifyCertificate(SSLParams.this, certs, null);
            }
            catch (SSLException e)
            {
                throw new CertificateException(e.getMessage());
            }
        }

        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException
        {
            check(chain);
        }

        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException
        {
            check(chain);
        }

        public java.security.cert.X509Certificate[] getAcceptedIssuers()
        {
            java.security.cert.X509Certificate[] r = new java.security.cert.X509Certificate[m_cas.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = ((X509Certificate) m_cas.get(i)).getJDKCertificate();
            return r;
        }
    }
}
