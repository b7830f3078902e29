package progress.message.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.Test;

class SocketFactoryTest {
    @Test
    void tcpFactoryOpensALoopbackConnection() throws Exception {
        ProgressSocketFactory f = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType("TCP"));
        // Port 0 lets the system pick a free port; backlog 5, bound to loopback only.
        ProgressServerSocket server = f.createProgressServerSocket(null, 0, 5, ProgressInetAddress.getLocalLoopbackAddress(), null);
        try {
            // Connecting before accept is fine: the connection waits in the backlog, so accept on
            // the same thread does not block.
            ProgressSocket client = f.createProgressSocket(null, "127.0.0.1", server.getLocalPort(), null, null, 2000);
            ProgressSocket accepted = server.accept();
            // A missing byte then fails the read after 2 s instead of hanging the test.
            accepted.setSoTimeout(2000);
            client.getOutputStream().write(42);
            assertEquals(42, accepted.getInputStream(1024, 0, 0).read());
            assertEquals(server.getLocalPort(), client.getPort());
            assertTrue(client.getInetAddress().isLoopbackAddress());
            assertEquals("127.0.0.1", accepted.getLocalInetAddress().getHostAddress(true));
            client.close();
            // Once the client has closed, the accepted side reads end of stream (-1).
            assertEquals(-1, accepted.getInputStream().read());
            accepted.close();
        } finally {
            server.close();
        }
    }

    @Test
    void unknownTypesAndClosedPortsFail() throws Exception {
        assertEquals(-1, ProgressSocketFactory.getType("ftp"));
        assertThrows(ESocketConfigException.class, () -> ProgressSocketFactory.getFactory(-1));
        ProgressSocketFactory f = ProgressSocketFactory.getFactory(ProgressSocketFactory.TCP);
        // A port the system picked and that is then closed, so the connect below is refused.
        ProgressServerSocket s = f.createProgressServerSocket(null, 0, 1, null);
        int port = s.getLocalPort();
        s.close();
        assertThrows(IOException.class, () -> f.createProgressSocket(null, "127.0.0.1", port, null, null, 1000));
        // With true, an IPv6 literal comes back in brackets, as in a URL host; the IPv4 loopback
        // above has none.
        assertEquals("[0:0:0:0:0:0:0:1]", ProgressInetAddress.getByName("::1").getHostAddress(true));
    }

    /** A one-connection proxy on loopback: answers CONNECT with the given status, then echoes. */
    private static java.net.ServerSocket proxy(String status, StringBuilder seen) throws IOException {
        java.net.ServerSocket ss = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (java.net.Socket c = ss.accept()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
                // Reads the CONNECT request up to the blank line that ends its headers, recording
                // each line.
                for (String l; (l = r.readLine()) != null && !l.isEmpty(); ) seen.append(l).append('\n');
                // Status line, one header and a blank line end the proxy's answer; the tunnel
                // starts after that.
                c.getOutputStream().write((status + "\r\nVia: test\r\n\r\n").getBytes("ISO-8859-1"));
                // Echoes one byte, which the tunnel test writes and reads back.
                c.getOutputStream().write(r.read());
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a proxy thread still waiting in accept cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return ss;
    }

    @Test
    void tunnelThroughAnHttpProxyAndItsRefusal() throws Exception {
        StringBuilder seen = new StringBuilder();
        progress.message.net.http.client.tunnel.IHttpProxyConfig cfg = new progress.message.net.http.client.tunnel.IHttpProxyConfig() {
            public String getProtocol() { return "http"; }
            public String getHost() { return "127.0.0.1"; }
            public int getPort() { return 0; }
            public String getUserName() { return "u"; }
            public String getUserPassword() { return "p"; }
        };
        try (java.net.ServerSocket ss = proxy("HTTP/1.0 200 Connection established", seen);
             java.net.Socket s = TCPProxy.connectProxy("broker", 2506, "127.0.0.1", ss.getLocalPort(), cfg)) {
            s.getOutputStream().write(7);
            assertEquals(7, s.getInputStream().read());
        }
        assertTrue(seen.toString().startsWith("CONNECT broker:2506 HTTP/1.0\n"));
        // Basic credentials are built from the config's user name and password.
        assertTrue(seen.toString().contains("Proxy-Authorization: Basic dTpw\n"));
        try (java.net.ServerSocket ss = proxy("HTTP/1.0 407 Proxy Authentication Required", new StringBuilder())) {
            // No proxy config on the refused call; the exception message must carry the 407
            // status.
            IOException e = assertThrows(IOException.class, () -> TCPProxy.connectProxy("broker", 2506, "127.0.0.1", ss.getLocalPort(), null));
            assertTrue(e.getMessage().contains("407"));
        }
    }
}
