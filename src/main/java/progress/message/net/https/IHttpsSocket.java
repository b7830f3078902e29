package progress.message.net.https;

import progress.message.security.cert.X509Certificate;

/**
 * A connection that came in over HTTPS, with the certificate its client presented.
 */
public interface IHttpsSocket
{
    /** The client's certificate, or null when it presented none. */
    public X509Certificate getPeerCertificate();

    /**
     * The chain behind getPeerCertificate, as the client presented it.
     */
    public X509Certificate[] getPeerCertificateChain();
}
