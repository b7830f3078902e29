/*
 * Builds the outgoing HTTP request that carries a JMS message to an HTTP endpoint, mapping the
 * message's header fields and properties onto X-JMS- headers. buildReceiveRequest runs the
 * handlers in a fixed sequence: the action and message type first, then the header fields,
 * undelivered-message settings, group and custom properties, then credentials, and finally the
 * content type and body. buildConfirmRequest produces a short confirm-push request that carries
 * only a reference id.
 */
package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpRoutingInfo;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.UnsupportedJMSMessageTypeException;

import java.io.UnsupportedEncodingException;

import progress.message.msg.IMgram;

public class JmsHttpOutRequest extends HttpOutRequest
{
    protected void handleMessageID(IMgram mgram)
      {
	setProperty("X-JMS-MessageID",
		    getMessageID(  mgram ));
      }

    protected void handleDeliveryMode(IMgram mgram)
      {
	setProperty("X-JMS-DeliveryMode",
		    getDeliveryMode( mgram ));
      }
    
    protected void handleType( IMgram mgram)
      {
	String value = getType( mgram );
	// A null or empty JMS type produces no header; handleCorrelationID applies the same rule.
	if (value != null && value.equals( "") == false )
	  setProperty("X-JMS-Type",  value  );
      }

    protected void handleCorrelationID(IMgram mgram)
      {
	String value = getCorrelationID( mgram );
	if (value != null && value.equals( "") == false )
	  setProperty("X-JMS-CorrelationID",
		      value              
		      );
      }
    
    protected void handlePriority(IMgram mgram)
      {
	setProperty("X-JMS-Priority",         
		    getPriority( mgram )
		    );
      }
    
    protected void handleTimeToLive(IMgram mgram)
      {
	setProperty("X-JMS-TimeToLive",  
		    getTimeToLive( mgram )
		    );
      }

    protected void handleDestination(IMgram mgram)
      {
	String queue = getDestinationQueue( mgram );
	String topic = getDestinationTopic( mgram );

	// A queue wins over a topic; with neither, an error line is printed and no destination header
	// is sent.
	if (queue != null)
	  {
	    setProperty("X-JMS-DestinationQueue",   queue       );
	  }
	else if (topic != null)
	  {
	    setProperty("X-JMS-DestinationTopic", topic    );
	  }
	else
	  {
	    
	    System.out.println("**** ERROR : handleDestination error" );
	  }
	
      }

    protected void handleReplyTo(IMgram mgram)
        {
            String queue = getReplyToQueue( mgram );
            String topic = getReplyToTopic( mgram );

            // Reply-to is optional, so a message with neither a queue nor a topic adds nothing.
            if (queue != null)
              {
                setProperty("X-JMS-ReplyToQueue", queue       );
              }
            else if (topic != null)
              {
                setProperty("X-JMS-ReplyToTopic", topic    );
              }
          }


    protected void handleMessageType( IMgram mgram ) throws MessageHandlingException
    {
	String msgType = getMessageType(mgram);
	// A type the getter cannot map aborts the build with UnsupportedJMSMessageTypeException; by
	// then only the version and action headers are set.
	if (msgType == null)
	{
	    throw new UnsupportedJMSMessageTypeException(com.bradetec.net.http.prAccessor.getString("HTTP_ROUTING_UNSUPPORTED_JMS_MESSAGE_TYPE"));
	}
	setProperty("X-JMS-MessageType", msgType);
      }

    protected void handleTimestamp( IMgram mgram )
      {
	setProperty("X-JMS-Timestamp", getTimestamp( mgram ));
      }

    protected void handleAction(String action)
    {
	// Every request starts by stamping the protocol version next to the action.
	setProperty("X-JMS-Version", "jmshttp/1.0");
	setProperty("X-JMS-Action", action);
    }

    protected void handleUniqueID( long id )
      {
	 setProperty("X-JMS-SonicMQ_UniqueID", id);
      }

    protected void handleReferenceID( long id )
      {
	 setProperty("X-JMS-SonicMQ_ReferenceUniqueID", id);
      }

    protected void handleNotifyUndeliv(IMgram mgram)
      {
	String value = getNotifyUndeliv( mgram );
	if (value != null)
	    setProperty("X-JMS-SonicMQ_NotifyUndelivered", value);
      }

    protected void handlePreserveUndeliv(IMgram mgram)
      {
	String value = getPreserveUndeliv( mgram );
	if (value != null)
	{
	    setProperty("X-JMS-SonicMQ_PreserveUndelivered", value);
	}
      }

    protected void handleDestinationUndeliv(IMgram mgram)
      {
	String value = getDestinationUndeliv( mgram );
	if (value != null)
	{
	    // A "$Q."-prefixed value marks a queue: "$Q.orders" becomes IsQueue=true with name
	    // "orders". Any other value is sent unchanged with IsQueue=false, the same pair
	    // JmsHttpInRequest reads back.
	    if (value.startsWith("$Q."))
	    {
	        setProperty("X-JMS-SonicMQ_DestinationUndeliveredIsQueue", true);
	        setProperty("X-JMS-SonicMQ_DestinationUndelivered", value.substring("$Q.".length()));
	     }
	     else
	     {
	        setProperty("X-JMS-SonicMQ_DestinationUndeliveredIsQueue", false);
	        setProperty("X-JMS-SonicMQ_DestinationUndelivered", value);
	     }
	}
      }

    protected void handleOptionalProperties(IMgram mgram)
    {
	String value = getGroupID( mgram );
	if (value != null)
	    setProperty("X-JMSX-GroupID",  value);
		
	value = getGroupSeq( mgram ); 
	if (value != null)
	    setProperty("X-JMSX-GroupSeq",  value);
    }

    protected void handleProperties(IMgram mgram)
    {
        String value = getStringProperty( mgram , "X-JMS-Properties");
        if (value != null)
        {
	    setProperty("X-JMS-Properties",  value);
	}
    }
	
    public void buildRequest( IMgram mgram, HttpOutboundHandler handler) throws MessageHandlingException
      {
        // Pulls the unique id and routing info from the handler and delegates the build.
        buildReceiveRequest(mgram, handler.getUniqueID(), handler.getHttpRoutingInfo());
      }


    
    public void buildReceiveRequest( IMgram mgram, long uniqueID, HttpRoutingInfo routingInfo) throws MessageHandlingException
    {


	// Message headers
	handleAction("push-msg");
	// The message type is checked right after the action, so an unsupported type stops the build
	// before any other header is written.
	handleMessageType( mgram );
	handleDestination( mgram );
	handleReplyTo( mgram );
	handlePriority( mgram );
	handleTimeToLive( mgram );
	handleCorrelationID( mgram );
	handleType( mgram );
	handleDeliveryMode( mgram );
	handleMessageID( mgram );
	handleTimestamp( mgram );
	handleUniqueID( uniqueID );
	handleNotifyUndeliv( mgram );
	handlePreserveUndeliv( mgram );
	handleDestinationUndeliv( mgram );
	handleOptionalProperties( mgram );
        handleProperties( mgram );

        handleCopyAllProperties(mgram);

	// Get user identification
	String username = getStringProperty( mgram , "X-JMS-User");
	String password = null;

	// Credentials come from the message's X-JMS-User and X-JMS-Password properties when a user is
	// set there; otherwise both come from the routing info.
	if (username != null)
	{
	    password = getStringProperty( mgram , "X-JMS-Password");
	}
	else
	{
	    username = routingInfo.getUsername();;
	    password = routingInfo.getPassword();
	}
	
	
	// Send user identification
	if (username != null && !username.equals("AUTHENTICATED")) 
	{
	    // Reached only for a non-null user other than the literal "AUTHENTICATED"; that value
	    // sends no credentials at all.
	    setProperty("X-JMS-User", username);
	    // A null password goes out as an empty string, both in the header and in the HTTP
	    // authorization.
	    if (password == null)
	    {
		password = "";
	    }
	    setProperty("X-JMS-Password", password);

            // send HTTP auth info
            try {
                // An encoding failure here is swallowed, which leaves only the X-JMS- credential
                // headers.
                setAuthorization(username, password);
            } catch (UnsupportedEncodingException uee) {
                //swallow exception
            }
	}
	// Content type and body are written last, after all headers.
	handleContentType( mgram ); 
	handleContent( mgram );
    } // ends void buildReceiveRequest(IMgram mgram, long uniqueID, HttpRoutingInfo routingInfo)

    public void  buildConfirmRequest(long id)
    {
	// A confirm carries only the version, the action and the reference id of the message being
	// confirmed.
	handleAction("confirm-push");
	handleReferenceID(id);
    }

    protected boolean isIgnoredJMSProperty(String key)
    {    
        // The helper's list is checked first, then the superclass's rules.
        if (JmsHttpHelper.isIgnoredJMSProperty(key))
            return true;

        return super.isIgnoredJMSProperty(key);
    }
    
} // ends class JmsHttpOutRequest
