package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.FCEvent;

/**
 * A flow control event on the connection to a cluster neighbour: the neighbour named
 * blockedBroker cannot send to this broker (the receiving broker) at the given priority, or can
 * again. It travels between the two brokers as an admin message ($ISYS.IB blocked/resumed).
 */
public class IBFCEvent extends FCEvent
{
    public IBFCEvent(boolean resumed)
    {
        super(resumed);
        contentTypes = CONTENT_PUBSUB;
    }

    /**
     * The receiving side names itself; it does not track which of its subscribers hold up the
     * flow, so the lists of blocking subscribers stay empty.
     */
    public void addBlockingCCData() throws IOException
    {
        // A name set before, such as the neighbour named by IBFlowControlTracker, is kept; only an
        // unset one falls back to this broker.
        if (receivingBroker == null)
            receivingBroker = Config.BROKER_NAME;
        // A null client context adds no blocking subscribers.
        addBlockingCCData((IClientContext) null);
    }
}
