package com.bradetec.net.http.jms;

import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * The command to handle a send confirmation.
 * 
 */
public class JmsHttpCommandConfirmSend implements JmsHttpCommand
{
    /**
     * -1 until parseRequest reads the reference id; the OK response echoes whatever value is held.
     */
    private long refId = -1;
    
    /**
     * Create a new JmsHttpCommandConfirmSend instance.
     * 
     * @param config The configuration information
     */
    public JmsHttpCommandConfirmSend(JmsHttpConfig config)
    {        
    }
    
    /**
     * Parse the http request into JMS Message.
     */
    public Message parseRequest(JmsHttpInRequest request, JmsHttpConfig config) 
    	throws PropertyMissingException, PropertyBadValueException, JMSException, MessageHandlingException
    {
        // Only the reference id is needed; no JMS message is produced, so parseRequest returns
        // null.
        refId = request.getPropertyLong("X-JMS-SonicMQ_ReferenceUniqueID", true);
        
        return null;
    }
    
    /**
     * Create response.
     */
	public void createResponse(JmsHttpInResponse response, Message message)
	{
	    response.createOKResponse(refId);
	}
	
	/**
     * Create response with IMgram as the body content
     */
    public void createContentResponse(JmsHttpInResponse response, IMgram mgram)
    {
        // Content is never returned for a confirmation; both content variants reduce to the plain
        // OK response.
        createResponse(response, null);
    }
    
    /**
     * Create response with IMgram as the body content
     */
    public void createEncodedContentResponse(JmsHttpInResponse response, IMgram mgram, String encoding)
    {
        createContentResponse(response, null);
    }
}
