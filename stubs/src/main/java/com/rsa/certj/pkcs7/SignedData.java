// Stand-in for the SSL/PKI toolkit class of this name (no registry serves the toolkit): only the
// members the project calls, working on the JDK's java.security and JSSE.
package com.rsa.certj.pkcs7;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import java.security.cert.CertificateFactory;

import com.rsa.certj.cert.X509Certificate;

/** PKCS#7 signed data, read for its certificates (readInit with the DER bytes, then readFinal). */
public class SignedData extends ContentInfo
{
    private ContentInfo m_content;
    private byte[] m_data;
    private Vector m_certs;

    public void setContentInfo(ContentInfo content)
    {
        m_content = content;
    }

    public void readInit(byte[] data, int offset, int len)
    {
        m_data = new byte[len];
        System.arraycopy(data, offset, m_data, 0, len);
    }

    /** Parses what readInit was given (a PKCS#7 structure or a series of certificates). */
    public void readFinal() throws PKCS7Exception
    {
        if (m_data == null)
            throw new PKCS7Exception("readInit was not called");
        try
        {
            Collection c = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(m_data));
            m_certs = new Vector();
            for (Iterator it = c.iterator(); it.hasNext();)
                m_certs.addElement(new X509Certificate((java.security.cert.X509Certificate) it.next()));
        }
        catch (Exception e)
        {
            throw new PKCS7Exception("Not a PKCS #7 certificate chain: " + e.getMessage());
        }
    }

    /** The certificates (com.rsa.certj.cert.X509Certificate), after readFinal. */
    public Vector getCertificates()
    {
        return m_certs;
    }
}
