// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.ssl.external;

import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

/**
 * The default Truster: a peer chain is trusted when it leads to one of the SSLParams' CA
 * certificates (PKIX path validation, without revocation checks).
 */
public class CertVerifier implements Truster
{
    /** 0 when the chain is trusted; otherwise an AlertException. */
    public int verifyCertificate(SSLParams params, X509Certificate[] certChain, CipherSuite cipherSuite)
        throws AlertException, SSLException
    {
        X509Certificate[] cas = params.getCACertificates();
        if (certChain == null || certChain.length == 0)
            throw new AlertException("No peer certificate");
        if (cas == null || cas.length == 0)
            throw new AlertException("No trusted CA certificate");
        try
        {
            Set anchors = new HashSet();
            for (int i = 0; i < cas.length; i++)
            {
                anchors.add(new TrustAnchor(cas[i].getJDKCertificate(), null));
                // a peer presenting a trusted certificate itself is trusted
                if (cas[i].getJDKCertificate().equals(certChain[0].getJDKCertificate()))
                    return 0;
            }
            List path = new ArrayList();
            for (int i = 0; i < certChain.length; i++)
                path.add(certChain[i].getJDKCertificate());
            PKIXParameters p = new PKIXParameters(anchors);
            p.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(path), p);
            return 0;
        }
        catch (Exception e)
        {
            throw new AlertException("Untrusted certificate chain: " + e.getMessage());
        }
    }
}
