package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.*;

import java.net.MalformedURLException;
import org.junit.jupiter.api.Test;

class BrokerURLTest {
    static String parse(String s) throws Exception {
        BrokerURL u = new BrokerURL(s);
        return u.getBrokerProtocol() + " " + u.getBrokerHostName() + " " + u.getBrokerPort();
    }

    @Test
    void protocolsHostsAndDefaultPorts() throws Exception {
        // A bare host means tcp on 2506; ssl also defaults to 2506, http to 80 and https to 443.
        assertEquals("tcp localhost 2506", parse("localhost"));
        assertEquals("tcp b1 2507", parse("tcp://b1:2507"));
        // The protocol name is matched without regard to case.
        assertEquals("ssl b2 2506", parse("SSL://b2"));
        assertEquals("http proxy 80", parse("http://proxy"));
        assertEquals("https gw 443", parse(" https://gw/ "));
        // The brackets of an IPv6 literal are dropped from the host name, and toString puts them
        // back.
        assertEquals("tcp ::1 2600", parse("[::1]:2600"));
        assertEquals("ssl://[::1]:2600", new BrokerURL("ssl://[::1]:2600").toString());

        // a broker list is comma separated, each entry a URL of its own
        StringBuilder sb = new StringBuilder();
        for (String s : "tcp://a:1, ssl://b:2,http://c".split(","))
            sb.append(new BrokerURL(s)).append(' ');
        assertEquals("tcp://a:1 ssl://b:2 http://c:80 ", sb.toString());

        // Empty input, an unknown protocol, a port that is not a number or is out of range, an
        // unclosed bracket and an empty host each throw.
        for (String bad : new String[] {"", "ftp://x:1", "x:port", "x:0", "x:70000", "[::1", "://:5"})
            assertThrows(MalformedURLException.class, () -> new BrokerURL(bad), bad);
    }
}
