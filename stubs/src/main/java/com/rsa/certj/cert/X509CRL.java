// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

/** An X.509 CRL read from DER or PEM bytes, or an empty one whose fields are set. */
public class X509CRL extends CRL
{
    private java.security.cert.X509CRL m_crl;
    private X500Name m_issuer;
    private Date m_thisUpdate;
    private Date m_nextUpdate;

    public X509CRL()
    {
    }

    /** Reads the CRL that starts at offset (the last argument is not used here). */
    public X509CRL(byte[] data, int offset, int special) throws CertificateException, CRLException
    {
        m_crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(data, offset, data.length - offset));
        m_issuer = new X500Name(m_crl.getIssuerX500Principal());
        m_thisUpdate = m_crl.getThisUpdate();
        m_nextUpdate = m_crl.getNextUpdate();
    }

    public X500Name getIssuerName()
    {
        return m_issuer;
    }

    public void setIssuerName(X500Name issuer)
    {
        m_issuer = issuer;
    }

    public Date getThisUpdate()
    {
        return m_thisUpdate;
    }

    public void setThisUpdate(Date d)
    {
        m_thisUpdate = d;
    }

    public Date getNextUpdate()
    {
        return m_nextUpdate;
    }
}
