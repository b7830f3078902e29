package progress.message.gr;

import java.io.IOException;

import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.FCEvent;

/**
 * A flow control event on a dynamic routing connection: this broker (of routing node
 * blockedRoutingNode) cannot send to the broker of another routing node (blockingRoutingNode) at
 * the given priority, or can again. It travels to the other broker in a flow control report
 * mgram, whose receiver adds the data of its own connection.
 */
public class GRFCEvent extends FCEvent
{
    public GRFCEvent(boolean resumed)
    {
        super(resumed);
        // A routing connection carries published messages by default. GRFlowControlTracker
        // switches this to CONTENT_PTP when one destination is blocked.
        contentTypes = CONTENT_PUBSUB;
    }

    /**
     * The receiving side names itself; it does not track which of its subscribers hold up the
     * flow, so the lists of blocking subscribers stay empty.
     */
    public void addBlockingCCData() throws IOException
    {
        // Only fields the sender left unset are filled, so values already carried in the report
        // are kept.
        if (receivingBroker == null)
            receivingBroker = Config.BROKER_NAME;
        if (blockingRoutingNode == null)
            blockingRoutingNode = Config.ROUTING_NODE_NAME;
        addBlockingCCData((IClientContext) null);
    }
}
