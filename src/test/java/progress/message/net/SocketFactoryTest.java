package progress.message.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.Test;

class SocketFactoryTest {
    @Test
    void tcpFactoryOpensALoopbackConnection() throws Exception {
        ProgressSocketFactory f = ProgressSocketFactory.getFactory(ProgressSocketFactory.getType("TCP"));
        ProgressServerSocket server = f.createProgressServerSocket(null, 0, 5, ProgressInetAddress.getLocalLoopbackAddress(), null);
        try {
            ProgressSocket client = f.createProgressSocket(null, "127.0.0.1", server.getLocalPort(), null, null, 2000);
            ProgressSocket accepted = server.accept();
            accepted.setSoTimeout(2000);
            client.getOutputStream().write(42);
            assertEquals(42, accepted.getInputStream(1024, 0, 0).read());
            assertEquals(server.getLocalPort(), client.getPort());
            assertTrue(client.getInetAddress().isLoopbackAddress());
            assertEquals("127.0.0.1", accepted.getLocalInetAddress().getHostAddress(true));
            client.close();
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
        ProgressServerSocket s = f.createProgressServerSocket(null, 0, 1, null);
        int port = s.getLocalPort();
        s.close();
        assertThrows(IOException.class, () -> f.createProgressSocket(null, "127.0.0.1", port, null, null, 1000));
        assertEquals("[0:0:0:0:0:0:0:1]", ProgressInetAddress.getByName("::1").getHostAddress(true));
    }
}
