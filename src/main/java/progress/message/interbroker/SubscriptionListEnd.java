package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

/**
 * Receives the end of a neighbour's subscription list ($ISYS.IB.subscriptionListEnd): the
 * neighbour's id and the token of its connection. When the token is that of the neighbour's
 * current connection, the neighbour becomes active.
 */
class SubscriptionListEnd implements IMessageHandler
{
    private final Interbroker m_ib;

    SubscriptionListEnd(Interbroker ib)
    {
        m_ib = ib;
    }

    public void handleMessage(Session s, Envelope env)
    {
        Message m = env.getMessage();
        long neighborId;
        long token;
        try {
            neighborId = m.readLong();
            token = m.readLong();
        } catch (IOException e) {
            // A malformed message is logged at level 2 and dropped, so no neighbour is activated
            // by it.
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        Neighbor n = m_ib.getNeighborByID(neighborId);
        // A list end from an earlier connection of the same neighbour carries an old token and is
        // ignored. A list end for an unknown id is ignored too.
        if (n != null && n.getToken() == token)
            m_ib.activate(neighborId);
    }
}
