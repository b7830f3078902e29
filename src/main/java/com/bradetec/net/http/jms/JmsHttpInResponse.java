/*
 * Fills the HTTP response sent back to a JMS-over-HTTP client: status code, reason and X-JMS-
 * headers describing either the sent message or a content reply. createResponse is the common base
 * that sets the version, the optional reference id and the status. createOKResponse adds the sent
 * message's header fields on top of it. createContentResponse copies the reply message's fields
 * before the superclass writes the body.
 */
package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.MessageHandlingException;

import javax.jms.Destination;
import javax.jms.Queue;

import org.mortbay.http.HttpResponse;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

public class JmsHttpInResponse extends HttpInResponse
{
    public JmsHttpInResponse(HttpResponse res)
     {
       super(res);
     }

    protected void createOKResponse(long id)
    {
	createOKResponse(id, null);
    }

    protected void createOKResponse(long id, Message message)
    {
	createResponse(id, 200, null);
	if (message != null)
	{
		// Any failure while reading the message stops the copying silently; headers already set
		// stay, and the 200 code is kept.
		try
		{
		    setProperty("X-JMS-Timestamp", message.getJMSTimestamp());
		    setProperty("X-JMS-Expiration", message.getJMSExpiration());
		    setProperty("X-JMS-MessageID", message.getJMSMessageID());
		    setProperty("X-JMS-Priority", message.getJMSPriority());
		    setProperty("X-JMS-DeliveryMode", message.getJMSDeliveryMode());

		    Destination dest = message.getJMSDestination();
		    if (dest != null)
		    {
			// The header name tells the client whether the destination is a queue or a topic.
			if (dest instanceof Queue)
			    setProperty("X-JMS-DestinationQueue", dest.toString());
			else
			    setProperty("X-JMS-DestinationTopic", dest.toString());
		    }
		}
		catch (Exception ex)
		{
		    // ignored
		}
	}
	else
	{
	    // Without a message, only the current time is reported.
	    setProperty("X-JMS-Timestamp", System.currentTimeMillis());
	}
    }

    protected void createResponse(long id, int code, String message)
    {
	setProperty("X-JMS-Version", "jmshttp/1.0");

	// Non-positive ids, such as -1, add no reference header.
	if (id > 0)
	    setProperty("X-JMS-SonicMQ_ReferenceUniqueID", id);

	if (message != null)
        {
            setProperty("X-JMS-Description", message);
            setReason(message);
        }

	// The status code is set last, after all headers.
	setCode(code);
    }

    public void createContentResponse(IMgram mgram) throws MessageHandlingException, Exception
    {
        setProperty("X-JMS-CorrelationID",   getCorrelationID(mgram));
        setProperty("X-JMS-DeliveryMode",    getDeliveryMode(mgram));
        setProperty("X-JMS-MessageID",       getMessageID(mgram));
        setProperty("X-JMS-MessageType",     getMessageType(mgram));
        setProperty("X-JMS-Priority",        getPriority(mgram));
        setProperty("X-JMS-Timestamp",       getTimestamp(mgram));
        setProperty("X-JMS-Type",            getType(mgram));

        super.createContentResponse(mgram);
    }
} // ends class JmsHttpInResponse
