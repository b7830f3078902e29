package progress.message.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.security.cert.X509Certificate;

/**
 * A connection's socket, whatever carries it (TCP, SSL, HTTP tunnel or an in-process pipe).
 */
public interface ISocket
{
    /**
     * The sized forms take maximum, minimum and initial buffer sizes. An implementation may use
     * only some of them: the EVS socket's input uses only maxSize.
     */
    InputStream getInputStream(int maxSize, int minSize, int initialSize) throws IOException;

    OutputStream getOutputStream(int maxSize, int minSize, int initialSize) throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    long getKeepAliveTimeout();

    void close() throws IOException;

    void startProgressHandshake() throws IOException;

    void startProgressRenegotiate() throws IOException;

    void startTransportHandshake() throws IOException;

    void setSoTimeout(int timeout) throws IOException;

    int getPort();

    ProgressInetAddress getInetAddress();

    int getLocalPort();

    ProgressInetAddress getLocalInetAddress();

    X509Certificate getCertificate();

    X509Certificate getPeerCertificate();

    X509Certificate[] getPeerCertificateChain();

    String getAcceptorName();

    String getRemoteAddress();

    String getLocalAddress();
}
