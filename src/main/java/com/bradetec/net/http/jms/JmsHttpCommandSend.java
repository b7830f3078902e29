package com.bradetec.net.http.jms;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpDupDetect;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.jms.JMSException;

import progress.message.jclient.Message;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;

/**
 * The command to handle a send request
 * 
 */
public class JmsHttpCommandSend implements JmsHttpCommand
{
    /**
     * The JmsHttpConfig instance.
     */
    private JmsHttpConfig config;
    
    /**
     * The HttpClientContext instance.
     */
    private HttpClientContext context;
    
    /**
     * The unique id of JMS message.
     */
    private long uniqueId = -1;
    
    /**
     * Create a new JmsHttpCommandSend instance.
     * 
     * @param config The configuration information.
     * @param httpContext The HttpClientContext instance.
     */
    public JmsHttpCommandSend(JmsHttpConfig config, HttpClientContext httpContext)
	{
		this.config = config;
		this.context = httpContext;
	}
		
    /**
     * Parse the header into a JMS Message.
     */
	public Message parseRequest(JmsHttpInRequest request, 
								 JmsHttpConfig config)
		throws PropertyMissingException, PropertyBadValueException,
			   JMSException, MessageHandlingException, UnsupportedEncodingException
	{
		// 1. Extract all of the JMS props
		// Create the appropriate message
	    request.createMessage(config);
	    // The destination must be set before common properties and content are applied to the
	    // message.
	    request.handleDestination(true);
	    
		// Set common JMS props
	    request.handleCommonProperties();
	    		
		// 2. Check for duplicates
		if (config.isDupDetect())
		{
		    // All requests are required to supply a unique id.
			uniqueId = request.getPropertyLong("X-JMS-SonicMQ_UniqueID", false);
			
			// -1 means the unique id was not supplied.
			if (uniqueId == -1)
				throw new PropertyMissingException("X-JMS-SonicMQ_UniqueID");

			// Check duplicate
			if ( !HttpDupDetect.check(uniqueId, 
									  context.getCSC().getUid(), 
									  "http") ) // Duplicate detected
			{
				// Log a duplicate msg detect warning.
				Object[] obj = new Object[3];
				obj[0] = "X-JMS-SonicMQ_UniqueID";
				obj[1] = String.valueOf(uniqueId);				
				obj[2] = HttpHelper.SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()));
				String msg = prAccessor.getString("HTTP4JMS_DUPLICATE_MESSAGE_ID");
				BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(msg, obj), 
                                                        3);
				
				// A null message tells the caller there is nothing to send for a duplicate.
				return null; // Simply return from processing without a message
			}
		}
		// 3. Extract and check content - this is after the duplicate check
		request.handleEncodedContent();
		
		// 4. Check if we have a message now			
		return request.getMessage();
	}
	
	/**
     * Create response.
     */
	public void createResponse(JmsHttpInResponse response, Message message)
	{
	    response.createOKResponse(uniqueId, message);
	    
		// Set confirm if neccessary
		if (config.isRequestConfirm())
		{
			// The confirm header is added only when the configuration asks for send confirmation.
			response.setProperty("X-JMS-Confirm", true);
		}		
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
    public void createEncodedContentResponse(JmsHttpInResponse response, IMgram mgram, String reqEncoding)
    {

        // Try to convert the mgram into an HTTP content object
         try
         {
            response.createEncodedContentResponse(mgram, reqEncoding);
         }
         catch (MessageHandlingException e)
         {
             response.createResponse(500, e.getMessage());    
         }
         catch (Exception e)
         {
            response.createResponse(500, "Failed to process content reply.");
         }
    }        

}
