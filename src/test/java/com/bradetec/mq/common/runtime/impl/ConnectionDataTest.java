package com.bradetec.mq.common.runtime.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.IMessageHeader;

import java.io.*;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ConnectionDataTest {

    // The broker's dropConnections reads the ID parts by connection type (AgentRegistrar).
    @Test
    void idPartsFollowTheConnectionTypeAndSurviveSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The fourth argument is the connection type: 4 takes the ID parts as node then
            // broker. 2 takes the one part as broker, and 1 as connect ID. The last argument is
            // the member ref.
            out.writeObject(new ConnectionData("u", new String[] {"node1", "b1"}, "h", 4, 7));
        }
        // Written and read back, so the ID parts and member ref must survive serialization.
        IConnectionData routing = (IConnectionData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(routing.isRoutingConnection());
        assertEquals("node1", routing.getNode());
        assertEquals("b1", routing.getBroker());
        // A routing connection has no connect ID.
        assertNull(routing.getConnectID());
        assertEquals(7L, routing.getConnectionMemberRef());

        IConnectionData cluster = new ConnectionData("u", new String[] {"peer"}, "h", 2, 8);
        assertEquals("peer", cluster.getBroker());
        assertNull(cluster.getNode());
        IConnectionData app = new ConnectionData("u", new String[] {"c1"}, "h", 1, 9);
        assertEquals("c1", app.getConnectID());
        assertNull(app.getBroker());
    }

    // The broker returns browsed message headers to the JMX client serialized.
    @Test
    void headerWithoutBrokerNameIsSerialized() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new MessageHeader(new MessageHeaderToken("ID:1", 3, "b1"), new Hashtable()));
        }
        // Only the message ID is checked after the round trip.
        IMessageHeader header = (IMessageHeader) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("ID:1", ((MessageHeaderToken) header.getToken()).getJMSMessageID());
    }
}
