package progress.message.zclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/**
 * What a broker tells a connecting client: whether it is fault tolerant and its product version,
 * which a fault-tolerant peer that connects to it checks the direction of replication against.
 */
class BrokerConnectParmsTest
{
    @Test
    void theClientLearnsTheBrokersFaultToleranceAndVersionButNotFromAnOlderBroker() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The client parms may be null here; the product version read back is the current one.
        new BrokerConnectParms(4096, true, false, null).serialize(new DataOutputStream(bytes));
        BrokerConnectParms read =
            BrokerConnectParms.unserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(read.getFaultTolerantBroker());
        assertEquals(SessionConfig.getCurrentVersionData(), read.getBrokerProductVersion());

        // version 1 of the form: buffer size and the two flags only
        bytes.reset();
        DataOutputStream v1 = new DataOutputStream(bytes);
        // The leading short is the form version; a version 1 reader stops after the two flags.
        v1.writeShort(1);
        v1.writeLong(4096);
        v1.writeBoolean(true);
        v1.writeBoolean(false);
        read = BrokerConnectParms.unserialize(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(read.getFaultTolerantBroker());
        // A version 1 broker sends no product version, so it reads back as null.
        assertNull(read.getBrokerProductVersion());
    }
}
