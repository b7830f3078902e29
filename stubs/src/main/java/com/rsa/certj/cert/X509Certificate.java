// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;

/** An X.509 certificate, read from DER or PEM bytes. */
public class X509Certificate extends Certificate
{
    private final java.security.cert.X509Certificate m_cert;

    /** Reads the certificate that starts at offset (the last argument is not used here). */
    public X509Certificate(byte[] data, int offset, int special) throws CertificateException
    {
        this((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
             .generateCertificate(new ByteArrayInputStream(data, offset, data.length - offset)));
    }

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        m_cert = cert;
    }

    /** The JDK certificate behind this one. */
    public java.security.cert.X509Certificate getJDKCertificate()
    {
        return m_cert;
    }

    public X500Name getSubjectName()
    {
        return new X500Name(m_cert.getSubjectX500Principal());
    }

    public X500Name getIssuerName()
    {
        return new X500Name(m_cert.getIssuerX500Principal());
    }

    public int getVersion()
    {
        return m_cert.getVersion();
    }

    public byte[] getSerialNumber()
    {
        return m_cert.getSerialNumber().toByteArray();
    }

    public Date getStartDate()
    {
        return m_cert.getNotBefore();
    }

    public Date getEndDate()
    {
        return m_cert.getNotAfter();
    }

    /** The length of the signed part (the TBSCertificate). */
    public int getInnerDERLen() throws CertificateException
    {
        return m_cert.getTBSCertificate().length;
    }

    /** Copies the signed part to out at offset; returns its length. */
    public int getInnerDER(byte[] out, int offset) throws CertificateException
    {
        byte[] tbs = m_cert.getTBSCertificate();
        System.arraycopy(tbs, 0, out, offset, tbs.length);
        return tbs.length;
    }

    public byte[] getSignature()
    {
        return m_cert.getSignature();
    }

    /** True when valid at the date; expired or not yet valid: a CertificateException. */
    public boolean checkValidityDate(Date date) throws CertificateException
    {
        m_cert.checkValidity(date);
        return true;
    }

    public String toString()
    {
        return m_cert.getSubjectX500Principal().getName();
    }
}
