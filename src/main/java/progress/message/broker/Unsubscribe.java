package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.util.WrappedDataInputStream;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.Subject;

/**
 * Serves a client's unsubscribe request, $ISYS.admin.uid.appid.unsubscribeP28 (or .unsubscribe
 * from a client of a session version below 28): the registrar removes the client's subscription to
 * the subject, and the reply carries an int status, 0 when done, otherwise the error id.
 */
final class Unsubscribe implements IMessageHandler
{
    private final AgentRegistrar m_reg;
    private final boolean m_sessionVersion28;

    Unsubscribe(AgentRegistrar reg, boolean sessionVersion28)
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
            // Clients of session version 28 send a serialized subject. Older ones send an int,
            // skipped here, and then the subject name as UTF.
            if (m_sessionVersion28)
                subject = Subject.createFromStream(new WrappedDataInputStream(req));
            else
            {
                req.readInt();
                subject = new Subject(req.readUTF());
            }
            m_reg.unsubscribe(new UnsubscribeEvt(e, id, subject));
            status = 0;
        }
        catch (EInvalidAdminAddress x)
        {
            BrokerComponent.getComponentContext().logMessage(x, 2);
            // A subject that yields no client id is logged, and the client gets no reply at all.
            return;
        }
        catch (EClientNotRegistered x)
        {
            // the client has gone away
            status = 0;
        }
        catch (EGeneralException x)
        {
            // An error id of 0 is sent as -1, so a failure never reads as success.
            status = x.getErrorId() != 0 ? x.getErrorId() : -1;
        }
        catch (Exception x)
        {
            // A failure during broker shutdown is not logged, but the client still gets -1.
            if (!Broker.isInShutdown())
                BrokerComponent.getComponentContext().logMessage(x, 2);
            status = -1;
        }
        Subscribe.reply(s, e, status);
    }
}
