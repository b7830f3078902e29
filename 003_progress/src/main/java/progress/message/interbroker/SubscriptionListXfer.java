package progress.message.interbroker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.SubscribeEvt;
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
 * when the neighbour connects: the neighbour's id, the kind of entries (subject subscriptions),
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
        try {
            neighborId = m.readLong();
            if (m.readShort() != Interbroker.SUBJECT_SUBSCRIPTION)
                return;
        } catch (IOException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
            return;
        }
        WrappedDataInputStream in = new WrappedDataInputStream(m);
        while (m.available() > 0) {
            ISubject subject;
            Label label;
            try {
                subject = Subject.createFromStream(in);
                label = Label.unserialize(m);
            } catch (IOException e) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
                return;
            }
            try {
                m_reg.subscribe(new SubscribeEvt(null, neighborId, subject, label));
            } catch (Exception e) {
                BrokerComponent.getComponentContext().logMessage(
                    "Cannot subscribe neighbor " + neighborId + " to " + subject.getSubjectString(), e, 2);
            }
        }
    }
}
