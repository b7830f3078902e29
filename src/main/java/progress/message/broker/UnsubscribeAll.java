package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;

/**
 * Serves a client's $ISYS.admin.uid.appid.unsubscribeAll request: the registrar removes all the
 * client's subscriptions but its system ones, and the reply carries an int status, 0 when done.
 */
final class UnsubscribeAll implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    UnsubscribeAll(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope e)
    {
        try
        {
            m_reg.unsubscribeAllExternal(AddrUtil.getIdFromAdmin(e.getSubject()), true, true, e);
        }
        catch (EInvalidAdminAddress x)
        {
            BrokerComponent.getComponentContext().logMessage(x, 2);
            // An unusable admin address gets no reply, while an unregistered client still gets 0.
            return;
        }
        catch (EClientNotRegistered x)
        {
            // the client has gone away
        }
        // The status is always 0; no failure status is sent from here.
        Subscribe.reply(s, e, 0);
    }
}
