package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;

/**
 * Answers the "java" command of a service (Service.register binds it to the service's command
 * subject for "java"): a request gets a reply with the Java runtime the broker runs in, its
 * version and vendor, each as a UTF string. A message that is not a request gets no answer.
 */
public class ProgressJMSClassHandler extends MessageHandler
{
    /**
     * Binds at construction, so the handler answers from the moment it is built.
     */
    public ProgressJMSClassHandler(String subject) throws EGeneralException
    {
        super(null);
        bind(subject);
    }

    public void handleMessage(Session s, Envelope env)
    {
        if (!env.isRequest())
            return;
        try
        {
            Message rep = new Message();
            // The requester reads the two strings in this order, version then vendor; swapping or
            // adding fields changes the reply format.
            rep.writeUTF(System.getProperty("java.version"));
            rep.writeUTF(System.getProperty("java.vendor"));
            s.reply(rep, env);
        }
        catch (EGeneralException e)
        {
            // A failed reply is only logged; the requester gets no answer and the handler keeps
            // serving later requests.
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (java.io.IOException e)
        {
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
