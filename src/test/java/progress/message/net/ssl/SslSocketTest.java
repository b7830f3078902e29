package progress.message.net.ssl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

import com.bradetec.security.ssl.CipherSuiteUtil;
import com.bradetec.security.ssl.SSLUtil;

import progress.message.net.*;

class SslSocketTest {
    static ProgressServerSocket server(ProgressSocketFactory f) throws Exception {
        Properties p = new Properties();
        p.put("SSL_CERTIFICATE_CHAIN", SslTestKeys.keyStore("broker").getPath());
        p.put("SSL_CERTIFICATE_CHAIN_FORM", "PKCS12");
        p.put("SSL_PRIVATE_KEY_PASSWORD", "changeit");
        return f.createProgressServerSocket(null, 0, 5, ProgressInetAddress.getLocalLoopbackAddress(), p);
    }

    static Hashtable<String, String> client(String trusted) throws Exception {
        Hashtable<String, String> h = new Hashtable<>();
        h.put("SSL_CA_CERTIFICATES_DIR", SslTestKeys.caDir(trusted));
        return h;
    }

    @Test
    void handshakeAndDataOverLoopback() throws Exception {
        ProgressSocketFactory f = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType("ssl"));
        ProgressServerSocket server = server(f);
        try {
            CompletableFuture<Integer> got = CompletableFuture.supplyAsync(() -> {
                try {
                    ProgressSocket s = server.accept();
                    s.setSoTimeout(5000);
                    s.startTransportHandshake();
                    int b = s.getInputStream().read();
                    s.getOutputStream().write(b + 1);
                    s.getOutputStream().flush();
                    return b;
                } catch (IOException e) { throw new RuntimeException(e); }
            });
            ProgressSocket c = f.createProgressSocket(null, "127.0.0.1", server.getLocalPort(), client("broker"), null);
            c.getOutputStream().write(41);
            c.getOutputStream().flush();
            assertEquals(42, c.getInputStream().read());
            assertEquals(41, got.get(5, TimeUnit.SECONDS));
            assertEquals("broker", c.getPeerCertificate().getSubjectCommonName());
            c.close();
        } finally {
            server.close();
        }
    }

    @Test
    void untrustedCertificateIsRefused() throws Exception {
        ProgressSocketFactory f = ProgressSocketFactory.getFactory(ProgressSocketFactory.SSL);
        ProgressServerSocket server = server(f);
        try {
            CompletableFuture.runAsync(() -> {
                try { server.accept().startTransportHandshake(); } catch (IOException e) { }
            });
            assertThrows(IOException.class, () ->
                f.createProgressSocket(null, "127.0.0.1", server.getLocalPort(), client("other"), null));
        } finally {
            server.close();
        }
    }

    @Test
    void cipherSuiteNamesMapToJsse() {
        assertEquals("TLS_RSA_WITH_AES_128_CBC_SHA", CipherSuiteUtil.getJSSECipherSuiteFromRSA("rsa_with_aes_128_cbc_sha"));
        assertNull(CipherSuiteUtil.getJSSECipherSuiteFromRSA("TLS_AES_128_GCM_SHA256"));
        assertEquals(java.util.List.of("A", "B"), SSLUtil.getCipherSuites(" A, B;A ", false));
        assertNull(SSLUtil.getCipherSuites(" ", false));
    }

    @Test
    void ldapsCrlServerIsTrustedThroughItsOwnTrustStore() throws Exception {
        SSLContext.getDefault().getSocketFactory();   // the process's default SSL context is in use already
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(SslTestKeys.keyStore("localhost"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        try (SSLServerSocket ss = (SSLServerSocket) sc.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Boolean> handshake = CompletableFuture.supplyAsync(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) { s.startHandshake(); return true; }
                catch (IOException e) { return false; }
            });
            LDAPCRLStoreParameters primary = new LDAPCRLStoreParameters("ldaps://localhost:" + ss.getLocalPort());
            primary.setTrustStore(SslTestKeys.keyStore("localhost").getPath());
            primary.setTrustStorePassword("changeit");
            LDAPCRLStore store = new LDAPCRLStore();
            store.setPrimaryCRLStoreParameters(primary);
            assertNull(store.getCRLByDP("cn=ca"));   // the server closes after the handshake, speaking no LDAP
            assertTrue(handshake.get(10, TimeUnit.SECONDS));
        }
    }
}
