package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;

/**
 * The command to handle a poll request.
 * 
 */
public class JmsHttpCommandPoll implements JmsHttpCommand
{
   /**
    * the configuration information.
    */
    private JmsHttpConfig config = null;
    
    /**
     * the HttpClientContext instance.
     */
    private HttpClientContext context = null;
    
    /**
     * the unique id of JMS message.
     */
    private long uniqueId = -1;

    /**
     * The protocol handler instance.
     */
    private JmsHttpProtocolHandler handler = null;
    
    /**
     * the receive queue name.
     */
    private String receiveQueue;
    
    /**
     * The receive timeout value.
     */
    private int receiveTimeout;
    
    /**
     * Create a new JmsHttpCommandPoll instance.
     * 
     * @param config The configuration information
     * @param httpContext The HttpClientContext instance
     * @param handler The protocol handler instance
     */
	public JmsHttpCommandPoll(JmsHttpConfig config, HttpClientContext httpContext, JmsHttpProtocolHandler handler)
	{
		this.config = config;
		this.context = httpContext;
		// Assigns the field to itself, so uniqueId stays -1 for every poll response.
		this.uniqueId = uniqueId;
        this.handler = handler;
	}
	
    /**
     * Parse the http request into JMS Message.
     */
	public Message parseRequest(JmsHttpInRequest request, JmsHttpConfig config) 
	    throws PropertyMissingException, PropertyBadValueException, JMSException, MessageHandlingException
	{
	    // Get the receive queue header information.
	    request.handleReceiveDestination(true);
	    // The queue name is kept so a message that fails conversion can be restored to the same
	    // queue.
	    receiveQueue = request.getReceiveQueue();

	    // Get the receive timeout property.
	    request.handleReceiveTimeout(false);
	    receiveTimeout = request.getReceiveTimeout();
	    
	    return null;
	}
	
    /**
     * Create response.
     */
	public void createResponse(JmsHttpInResponse response, Message message)
	{
	    response.createOKResponse(uniqueId, message);
	}
	
	/**
     * Create response with IMgram as the body content
     */
    public void createContentResponse(JmsHttpInResponse response, IMgram mgram)
    {
        createEncodedContentResponse(response, mgram, "ISO-8859-1");
    }
    
    /**
     * Create response with IMgram as the body content
     */
    public void createEncodedContentResponse(JmsHttpInResponse response, IMgram mgram, String encoding)
    {
        // Try to convert the mgram into an HTTP content object
        try
        {
            response.createEncodedContentResponse(mgram, encoding);
        }
        catch (Exception e)
        {
            HttpConstants.DEBUG(e, 1);
            // put back the message onto the receive queue
            handler.restore(mgram, receiveQueue);
            response.createResponse(500, "Failed to process content reply.");
        }
    }    
}
