package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.SubscribeEvt;
import progress.message.broker.UnsubscribeEvt;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Receives a fragment of a neighbour's subscription list ($ISYS.IB.subscriptionListXfer), sent
 * when the neighbour connects and for each later change of its subscriptions (entries to drop
 * carry subjects only, InterbrokerSession.SUBJECT_UNSUBSCRIPTION): the neighbour's id, the kind of entries (subject subscriptions),
 * then subject and label pairs. Each subject is subscribed to on behalf of the neighbour, so that
 * what is published here reaches it.
 */
class SubscriptionListXfer implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    SubscriptionListXfer(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        Message m = env.getMessage();
        long neighborId;
        short type;
        try {
            neighborId = m.readLong();
            type = m.readShort();
            // Any other kind of entry drops the whole fragment unread.
            if (type != Interbroker.SUBJECT_SUBSCRIPTION && type != InterbrokerSession.SUBJECT_UNSUBSCRIPTION)
                return;
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        WrappedDataInputStream in = new WrappedDataInputStream(m);
        // Entries are read until the message is used up, so an empty fragment changes nothing.
        while (m.available() > 0) {
            ISubject subject;
            Label label = null;
            try {
                subject = Subject.createFromStream(in);
                if (type == InterbrokerSession.SUBJECT_UNSUBSCRIPTION) {
                    try {
                        // A failed removal is logged, and the loop goes on with the next entry.
                        m_reg.unsubscribe(new UnsubscribeEvt(null, neighborId, subject));
                    } catch (Exception e) {
                        BrokerComponent.getComponentContext().logMessage(
                            "Cannot unsubscribe neighbor " + neighborId + " from " + subject.getSubjectString(), e, 2);
                    }
                    // Removal entries carry no label, so the loop moves on without reading one.
                    continue;
                }
                label = Label.unserialize(m);
            } catch (IOException e) {
                // A broken entry ends this fragment. Entries already applied from it stay in
                // force.
                BrokerComponent.getComponentContext().logMessage(e, 2);
                return;
            }
            try {
                // The neighbour's id stands as the subscriber. A failure is logged for that entry
                // alone, and the rest are still processed.
                m_reg.subscribe(new SubscribeEvt(null, neighborId, subject, label));
            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(
                    "Cannot subscribe neighbor " + neighborId + " to " + subject.getSubjectString(), e, 2);
            }
        }
    }
}
