package progress.message.interbroker;

import java.util.Hashtable;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * A message handler bound to all subjects under one prefix ("$ISYS.IB."). Each message is handed
 * to the handler added for the first level of its subject after the prefix (for example
 * "subscriptionListXfer"), or to the default handler when no handler was added for that name.
 * A subject directed at this broker carries the prefix after its directed levels.
 */
class MessageSubdispatcher extends MessageHandler
{
    private final String m_prefix;
    private final IMessageHandler m_default;
    private final Hashtable m_dispatchers = new Hashtable();

    MessageSubdispatcher(String prefix, IMessageHandler defaultHandler)
    {
        super(null);
        m_prefix = prefix;
        m_default = defaultHandler;
        try {
            // "#" binds every subject under the prefix. A bind failure is logged at level 2, and
            // the handler then receives nothing.
            bind(prefix + "#");
        } catch (EGeneralException e) {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    /** Messages whose subject's first level after the prefix is name go to handler. */
    void addDispatcher(String name, IMessageHandler handler)
    {
        m_dispatchers.put(name, handler);
    }

    void removeDispatcher(String name)
    {
        m_dispatchers.remove(name);
    }

    public void handleMessage(Session s, Envelope env)
    {
        IMessageHandler handler = null;
        ISubject subject = env.getMessage().getSubject();
        if (subject != null) {
            String str = subject.getSubjectString();
            // The prefix is searched anywhere in the subject. A directed subject
            // "a.b.$ISYS.IB.x.y" therefore resolves to "x".
            int i = str.indexOf(m_prefix);
            if (i >= 0) {
                String name = str.substring(i + m_prefix.length());
                int dot = name.indexOf('.');
                // "$ISYS.IB.subscriptionListXfer.q" gives "subscriptionListXfer". A bare
                // "$ISYS.IB." gives "", which only matches a handler added under "".
                if (dot >= 0)
                    name = name.substring(0, dot);
                handler = (IMessageHandler) m_dispatchers.get(name);
            }
        }
        if (handler == null)
            handler = m_default;
        // With no matching handler and no default, the message is dropped silently.
        if (handler != null)
            handler.handleMessage(s, env);
    }
}
