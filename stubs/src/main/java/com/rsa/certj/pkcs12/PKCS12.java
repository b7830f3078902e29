// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.pkcs12;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

/** A PKCS#12 file: the certificate chain and private keys of its key entries. */
public class PKCS12
{
    private final List m_certs = new ArrayList();
    private final List m_keys = new ArrayList();

    /** Reads the file with the password (the second argument is not used here). */
    public PKCS12(CertJ certJ, Object unused, char[] password, String file)
        throws IOException, GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file))
        {
            ks.load(in, password);
        }
        for (Enumeration e = ks.aliases(); e.hasMoreElements();)
        {
            String alias = (String) e.nextElement();
            if (!ks.isKeyEntry(alias))
                continue;
            m_keys.add(new JSAFE_PrivateKey((PrivateKey) ks.getKey(alias, password)));
            java.security.cert.Certificate[] chain = ks.getCertificateChain(alias);
            for (int i = 0; chain != null && i < chain.length; i++)
                m_certs.add(new X509Certificate((java.security.cert.X509Certificate) chain[i]));
        }
    }

    /** The certificates, the key entries' chains in order; null when there are none. */
    public Certificate[] getCertificates()
    {
        return m_certs.isEmpty() ? null : (Certificate[]) m_certs.toArray(new Certificate[m_certs.size()]);
    }

    public JSAFE_PrivateKey[] getKeys()
    {
        return (JSAFE_PrivateKey[]) m_keys.toArray(new JSAFE_PrivateKey[m_keys.size()]);
    }
}
