package com.galletro.blackbird.nwlink.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galletro.blackbird.io.EIOException;
import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.pdu.PDUPacketData;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLNwLinkTest {
    static IIOConnection open(boolean active, String url) throws Exception {
        return IONetworkConnection.create(active, url, true, PDUPacketSerializer.create(),
                PDUPacketNetworkConnectionPingPacketManager.create(), null);
    }

    static String url(String stores) throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "ssl://127.0.0.1:" + s.getLocalPort() + stores;
        }
    }

    /** A PKCS12 key store (password "secret") holding one key pair whose certificate has the given subject and keytool options. */
    static String keyStore(Path dir, String dname, String... options) throws Exception {
        String ks = dir.resolve(dname.substring(3) + ".p12").toString();
        java.util.List<String> cmd = new java.util.ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "bb", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", dname,
                "-validity", "1", "-storetype", "PKCS12", "-keystore", ks, "-storepass", "secret", "-keypass", "secret"));
        cmd.addAll(Arrays.asList(options));
        Process kt = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        kt.getInputStream().readAllBytes();
        assertEquals(0, kt.waitFor());
        return ks;
    }

    /** Over a key store made here, packets larger than one TLS record go both ways; a client that does not trust the key is refused. */
    @Test
    void sslConnectionCarriesDataBothWays(@TempDir Path dir) throws Exception {
        String ks = keyStore(dir, "CN=localhost", "-ext", "SAN=ip:127.0.0.1");
        String stores = "&keystore=" + ks + "&keystorepassword=secret&truststore=" + ks + "&truststorepassword=secret";

        String url = url(stores);
        IIOConnection server = open(false, url);
        CompletableFuture<IIOConnection> accepted = CompletableFuture.supplyAsync(() -> {
            try { return server.accept(10000); } catch (Exception e) { throw new RuntimeException(e); }
        });
        IIOConnection client = open(true, url);
        client.connect();
        IIOConnection peer = accepted.get();
        server.close();

        byte[] big = new byte[70000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) i;
        client.write(PDUPacketData.create(big), null, 0);
        client.flush(null);
        PDUPacketData got = (PDUPacketData) peer.receive(10000).getNext();
        assertArrayEquals(big, Arrays.copyOfRange(got.getData(), got.getDataOffset(), got.getDataOffset() + got.getDataLength()));

        peer.write(PDUPacketData.create(new byte[] {42}), null, 0);
        peer.flush(null);
        assertEquals(42, ((PDUPacketData) client.receive(10000).getNext()).getData()[0]);
        client.close();
        peer.close();

        String url2 = url("&keystore=" + ks + "&keystorepassword=secret");
        IIOConnection server2 = open(false, url2);
        CompletableFuture<Object> refused = CompletableFuture.supplyAsync(() -> {
            try { return server2.accept(10000); } catch (Exception e) { return e; }
        });
        IIOConnection stranger = open(true, url2);
        assertThrows(EIOException.class, stranger::connect);
        assertTrue(refused.get() instanceof EIOException, String.valueOf(refused.get()));
        stranger.close();
        server2.close();
    }

    /** A trusted certificate that names another host than the one connected to is refused. */
    @Test
    void sslConnectionRefusesCertificateForOtherHost(@TempDir Path dir) throws Exception {
        String ks = keyStore(dir, "CN=elsewhere.example");
        String url = url("&keystore=" + ks + "&keystorepassword=secret&truststore=" + ks + "&truststorepassword=secret");
        IIOConnection server = open(false, url);
        CompletableFuture<Object> refused = CompletableFuture.supplyAsync(() -> {
            try { return server.accept(10000); } catch (Exception e) { return e; }
        });
        IIOConnection client = open(true, url);
        assertThrows(EIOException.class, client::connect);
        assertTrue(refused.get() instanceof EIOException, String.valueOf(refused.get()));
        client.close();
        server.close();
    }
}
