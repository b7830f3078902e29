package com.galletro.blackbird.io.multi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.evs.IONetworkConnection;
import com.galletro.blackbird.pdu.PDUPacketNetworkConnectionPingPacketManager;
import com.galletro.blackbird.pdu.PDUPacketSerializer;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class WeightedFlowBalancerTest {
    static IIOConnection passive(String proto, String props) throws Exception {
        // Binding port 0 picks a free loopback port; the socket is closed before the connection is
        // created so the port is free for it.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        return IONetworkConnection.create(false, proto + "://127.0.0.1:" + port + props, true,
                PDUPacketSerializer.create(), PDUPacketNetworkConnectionPingPacketManager.create(), null);
    }

    /** A flow goes to the connection whose link has the highest "weight" property (tcp or ssl); ties keep the first. */
    @Test
    void flowGoesToHeaviestLink() throws Exception {
        IIOConnection[] c = {passive("tcp", "&weight=3"), passive("ssl", "&weight=7"), passive("tcp", "&weight=7"), passive("tcp", "")};
        try {
            IIOMultiConnectionFlowBalancer b = IOMultiConnectionWeightedFlowBalancer.create();
            // Weights 3, 7, 7 and none: the ssl link at index 1 wins the tie with the tcp link at
            // index 2 because it comes first.
            assertEquals(1, b.assignFlow(1, c, null));
            // A link without a weight ranks below weight 3, so index 1 of this array is chosen.
            assertEquals(1, b.assignFlow(1, new IIOConnection[] {c[3], c[0]}, null));
        } finally {
            for (IIOConnection x : c) x.close();
        }
    }
}
