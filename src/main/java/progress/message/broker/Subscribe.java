package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Serves a client's subscribe request, $ISYS.admin.uid.appid.subscribeP28 (or .subscribe from a
 * client of a session version below 28): the registrar subscribes the client to the subject, with
 * its message selector, and the reply carries an int status: 0 when subscribed, -7 when the
 * security policy refuses it, otherwise the error id.
 */
final class Subscribe implements IMessageHandler
{
    private final AgentRegistrar m_reg;
    private final boolean m_sessionVersion28;

    Subscribe(AgentRegistrar reg, boolean sessionVersion28)
    {
        m_reg = reg;
        m_sessionVersion28 = sessionVersion28;
    }

    public void handleMessage(Session s, Envelope e)
    {
        int status;
        try
        {
            long id = AddrUtil.getIdFromAdmin(e.getSubject());
            Message req = e.getMessage();
            ISubject subject;
            Label label;
            String selector;
            boolean selectorAtBroker;
            boolean strictOrder;
            int flowToDisk;
            // The field order differs by version, and each branch must match the client's write
            // order exactly.
            if (m_sessionVersion28)
            {
                // subject, label, selector, flow to disk, flags (1 selector at broker, 2 strict order)
                subject = Subject.createFromStream(new WrappedDataInputStream(req));
                label = Label.unserialize(req);
                selector = req.readUTF();
                flowToDisk = req.readInt();
                byte flags = req.readByte();
                // For example, flags of 3 set both selector-at-broker and strict order.
                selectorAtBroker = (flags & 1) != 0;
                strictOrder = (flags & 2) != 0;
            }
            else
            {
                subject = new Subject(req.readUTF());
                label = Label.unserialize(req);
                selector = req.readUTF();
                selectorAtBroker = req.readBoolean();
                strictOrder = req.readBoolean();
                flowToDisk = req.readInt();
            }
            // An empty selector means no selector, so a plain subscribe event is used.
            SubscribeEvt evt = selector.length() == 0
                ? new SubscribeEvt(e, id, subject, label)
                : new SubscribeEvtForSelector(e, id, subject, label, new String[] { selector }, selectorAtBroker);
            evt.setDurableStrictMessageOrder(strictOrder);
            evt.setFlowToDisk(flowToDisk);
            // a client's own subscription: a durable one is told to the cluster (CWADS)
            m_reg.subscribeAndWaitForFlush(evt, false, false, null, true);
            status = 0;
        }
        catch (EInvalidAdminAddress x)
        {
            // the subject itself is malformed: no reply
            BrokerComponent.getComponentContext().logMessage(x, 2);
            return;
        }
        catch (ESecurityPolicyViolation x)
        {
            status = -7;
        }
        catch (EGeneralException x)
        {
            // An error id of 0 would read as success, so it is sent as -1.
            status = x.getErrorId() != 0 ? x.getErrorId() : -1;
        }
        catch (Exception x)
        {
            // The error is logged only outside shutdown, but the client still gets -1.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(x, 2);
            status = -1;
        }
        reply(s, e, status);
    }

    /**
     * A reply that cannot be sent is logged only outside shutdown and is not retried.
     */
    static void reply(Session s, Envelope e, int status)
    {
        try
        {
            Message rep = new Message();
            rep.writeInt(status);
            s.reply(rep, e);
        }
        catch (EGeneralException x)
        {
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(x, 2);
        }
    }
}
