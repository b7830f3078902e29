package com.bradetec.security.ssl;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Certificate helpers.
 */
public final class CertUtil
{
    private CertUtil()
    {
    }

    /**
     * Reads one X.509 certificate (DER or PEM) from the stream, which is closed afterwards.
     * @throws CertificateException if the content is not a certificate
     */
    public static X509Certificate loadX509Certificate(InputStream in) throws CertificateException
    {
        // Null is reported as a CertificateException, so callers handle a single exception type.
        if (in == null)
            throw new CertificateException("No certificate content");
        try
        {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        finally
        {
            // Closing in finally also closes the stream when parsing fails. A close error is
            // ignored so it cannot replace the parse result or exception.
            try
            {
                in.close();
            }
            catch (java.io.IOException e)
            {
                // nothing to do
            }
        }
    }
}
