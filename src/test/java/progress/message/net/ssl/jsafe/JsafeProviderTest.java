package progress.message.net.ssl.jsafe;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import progress.message.net.ssl.*;

/** The toolkit provider, on its stand-in: the same handshake, data and refusal as with JSSE. */
class JsafeProviderTest {
    @Test
    void handshakeDataAndRefusal() throws Exception {
        ISSLImpl impl = new jsafeSSLImpl();
        ISSLControl server = impl.createSSLServerControl();
        // Same PKCS12 key store and password as the JSSE tests.
        assertTrue(server.configureKeyAndCertificate(SslTestKeys.keyStore("broker").getPath(), "PKCS12", null, null, "changeit"));
        assertTrue(server.configureCipherSuites(null));
        ISSLServerSocket ss = impl.createSSLServerSocket(InetAddress.getLoopbackAddress(), 0, 5, server, new Hashtable());
        try {
            // Accepting runs on another thread because createSSLSocket completes the handshake
            // before it returns.
            CompletableFuture<Integer> got = CompletableFuture.supplyAsync(() -> {
                try {
                    ISSLSocket s = ss.accept();
                    s.setSoTimeout(5000);
                    int b = s.getImpl().getInputStream().read();
                    // Answers 7 with 8, showing the server read the client's byte.
                    s.getImpl().getOutputStream().write(b + 1);
                    return b;
                } catch (IOException e) { throw new RuntimeException(e); }
            });
            ISSLSocket c = impl.createSSLSocket("127.0.0.1", ss.getImpl().getLocalPort(), client("broker"), new Hashtable());
            c.getImpl().getOutputStream().write(7);
            assertEquals(8, c.getImpl().getInputStream().read());
            assertEquals(7, got.get(5, TimeUnit.SECONDS));
            assertEquals("broker", c.getPeerCertificate().getSubjectCommonName());

            // The same listening socket takes a second connection for the refusal; server-side
            // errors are ignored.
            CompletableFuture.runAsync(() -> { try { ss.accept().startHandshake(); } catch (IOException e) { } });
            assertThrows(IOException.class, () ->
                impl.createSSLSocket("127.0.0.1", ss.getImpl().getLocalPort(), client("other"), new Hashtable()));
        } finally {
            ss.getImpl().close();
        }
    }

    /**
     * Client control trusting only the named CA directory.
     */
    static ISSLControl client(String trusted) throws Exception {
        ISSLControl c = new jsafeSSLImpl().createSSLClientControl();
        assertTrue(c.configureCipherSuites(null));
        assertTrue(c.configureTrustDecider(SslTestKeys.caDir(trusted), null));
        return c;
    }
}
