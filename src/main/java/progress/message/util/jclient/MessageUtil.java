package progress.message.util.jclient;

import java.io.Serializable;
import java.util.Enumeration;

import javax.jms.JMSException;

import progress.message.jclient.DestinationFactory;
import progress.message.jimpl.Message;
import progress.message.jimpl.Session;

/** Conversion of another provider's JMS messages into this client's. */
public final class MessageUtil
{
    private MessageUtil()
    {
    }

    /**
     * A message of this client with the body, the settable header fields (correlation id, type,
     * reply-to) and the properties of the given JMS message, created through the session.
     */
    public static Message copyMessage(javax.jms.Message msg, Session session) throws JMSException
    {
        javax.jms.Message copy;
        if (msg instanceof javax.jms.TextMessage)
            copy = session.createTextMessage(((javax.jms.TextMessage) msg).getText());
        else if (msg instanceof javax.jms.ObjectMessage)
            copy = session.createObjectMessage(((javax.jms.ObjectMessage) msg).getObject());
        else if (msg instanceof javax.jms.BytesMessage)
        {
            javax.jms.BytesMessage in = (javax.jms.BytesMessage) msg;
            javax.jms.BytesMessage out = session.createBytesMessage();
            // reset starts the body from its beginning, so the whole body is copied even after a
            // partial read.
            in.reset();
            byte[] buf = new byte[4096];
            // The loop runs until readBytes returns -1 at the end of the body.
            for (int n; (n = in.readBytes(buf)) > 0;)
                out.writeBytes(buf, 0, n);
            copy = out;
        }
        else if (msg instanceof javax.jms.MapMessage)
        {
            javax.jms.MapMessage in = (javax.jms.MapMessage) msg;
            javax.jms.MapMessage out = session.createMapMessage();
            for (Enumeration e = in.getMapNames(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                out.setObject(name, in.getObject(name));
            }
            copy = out;
        }
        else if (msg instanceof javax.jms.StreamMessage)
        {
            javax.jms.StreamMessage in = (javax.jms.StreamMessage) msg;
            javax.jms.StreamMessage out = session.createStreamMessage();
            in.reset();
            try
            {
                // StreamMessage has no end test, so MessageEOFException after the last field ends
                // the loop.
                while (true)
                    out.writeObject(in.readObject());
            }
            catch (javax.jms.MessageEOFException end)
            {
            }
            copy = out;
        }
        else
            copy = session.createMessage();

        // The message id, timestamp, destination, delivery mode, priority and expiration are not
        // copied. Sending sets them.
        copy.setJMSCorrelationID(msg.getJMSCorrelationID());
        copy.setJMSType(msg.getJMSType());
        // The reply-to goes through DestinationFactory because the copy belongs to this client.
        copy.setJMSReplyTo(DestinationFactory.createSonicDestination(msg.getJMSReplyTo()));
        for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            // getObjectProperty returns only the wrapper types and String, which setObjectProperty
            // accepts.
            copy.setObjectProperty(name, msg.getObjectProperty(name));
        }
        // This cast holds only if the session creates this client's Message.
        return (Message) copy;
    }
}
