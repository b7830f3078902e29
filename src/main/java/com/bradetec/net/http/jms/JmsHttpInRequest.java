/*
 * Reads the X-JMS- headers of an incoming HTTP request and turns them into a JMS message and its
 * settings, handing each parsed value to the matching superclass handler. createMessage picks the
 * message type, either from an explicit header or from the Content-Type through the configured
 * mappings. handleCommonProperties then applies the optional headers in a fixed sequence. The
 * receive queue and timeout are kept in fields for a later poll, and only handleReceiveDestination
 * and handleReceiveTimeout fill them.
 */
package com.bradetec.net.http.jms;

import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import javax.jms.JMSException;

import org.mortbay.http.HttpRequest;

import progress.message.jclient.Message;

public class JmsHttpInRequest extends HttpInRequest
{
    /**
     * Queue that a poll reads from; stays null until handleReceiveDestination runs.
     */
    private String m_receiveQ   = null;
    /**
     * Poll wait, in the same units as the X-JMS-Timeout header; starts at 1000, and
     * handleReceiveTimeout never lets it drop below that.
     */
    private int m_timeout       = 1000;

    public JmsHttpInRequest(HttpRequest req)
    {
      super(req);
    }

    
    public String   getReceiveQueue()
    {
      return m_receiveQ;
    }
    
    public int      getReceiveTimeout()
    {
      return m_timeout;
    }
    
    
    
    /**
     * An explicit X-JMS-MessageType header wins; the Content-Type is mapped through the config's
     * content mappings only when that header is absent.
     */
    protected Message createMessage(JmsHttpConfig config) throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        // see if we have overridden the message type
        String messageType = getProperty("X-JMS-MessageType", false);

        // if not, then use the content-type to determine the message factory implementation to use
        if (messageType == null) 
        {
            String contentType = getProperty("Content-Type", false);
            messageType = contentTypeToMessageType(contentType, config.getContentMappings());
        }

	return super.createMessage(messageType, "X-JMS-MessageType");
    }

    protected void handleDestination(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// Queue and topic headers are mutually exclusive: both present fails with
	// PropertyBadValueException, and neither present fails only when required is true; otherwise
	// the one value, or two nulls, go to the superclass.
	String queue = getProperty("X-JMS-DestinationQueue", false);
	String topic = getProperty("X-JMS-DestinationTopic", false);
	
	if (required && topic == null && queue == null)
	  {
	    throw (new PropertyMissingException("Destination"));
	  }
	
	if (topic != null && queue != null)
	  {
	    throw (new PropertyBadValueException("X-JMS-DestinationQueue and X-JMS-DestinationTopic defined."));
	  }
	
	super.handleDestination(queue, topic); 
      }

    protected void handleDeliveryMode(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// The required flag goes to the getter, so a missing header raises an exception only when
	// required is true.
	String value = getProperty("X-JMS-DeliveryMode", required);
	super.handleDeliveryMode(value, "X-JMS-DeliveryMode");
      }
    
    protected void handlePriority(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// Priority is parsed as an int, and the header name is passed along with it.
	int value = getPropertyInt("X-JMS-Priority", required);
	super.handlePriority(value, "X-JMS-Priority");
      }

    protected void handleTimeToLive(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// Time-to-live is parsed as a long before it is handed on.
	long value = getPropertyLong("X-JMS-TimeToLive", required);
	super.handleTimeToLive(value);
      }
    
    protected void handleCorrelationID(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	String value = getProperty("X-JMS-CorrelationID", required);
	super.handleCorrelationID(value);
      }

    protected void handleType(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	String value = getProperty("X-JMS-Type", required);
	super.handleType(value);
      }
    
    protected void handleReplyTo(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// Follows the same exclusivity rule as handleDestination: both headers fail, and neither fails
	// only when required.
	String queue = getProperty("X-JMS-ReplyToQueue", false);
	String topic = getProperty("X-JMS-ReplyToTopic", false);

	if (required && topic == null && queue == null)
	  {
	    throw (new PropertyMissingException("ReplyTo"));
	  }
	    
	if (topic != null && queue != null)
	  {
	    throw (new PropertyBadValueException("X-JMS-ReplyToQueue and X-JMS-ReplyToTopic defined."));
	  }
	
	super.handleReplyTo(queue, topic);
      }

    protected void handleNotifyUndeliv(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	Boolean value = getPropertyBoolean("X-JMS-SonicMQ_NotifyUndelivered", required);
	super.handleNotifyUndeliv(value);
      }

    protected void handlePreserveUndeliv(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	Boolean value =  getPropertyBoolean("X-JMS-SonicMQ_PreserveUndelivered", required);
	super.handlePreserveUndeliv(value);
      }

    protected void handleDestinationUndeliv(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// Two headers describe the undelivered destination: its name, and a boolean saying whether it
	// is a queue.
	String undelDestName = getProperty("X-JMS-SonicMQ_DestinationUndelivered", required);
	Boolean undelDestIsQueue = getPropertyBoolean("X-JMS-SonicMQ_DestinationUndeliveredIsQueue", required);
	
	String undelDestType;
	// The boolean maps to a type string: true gives "QUEUE", false gives "TOPIC", absent gives
	// null; for example IsQueue=false with name X is passed on as ("TOPIC", X).
	if (undelDestIsQueue == null)
	  {
	    undelDestType = null;
	  }
	else if (undelDestIsQueue.booleanValue() == true)
	  {
	    undelDestType = "QUEUE";
	  }
	else
	  {
	    undelDestType = "TOPIC";
	  }
	super.handleDestinationUndeliv(undelDestType, undelDestName);
      }

    protected void handleProperties() throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        // Copied verbatim as a string property of the same name, and only when present; it writes
        // straight to m_message, so the message must already exist before this runs.
        String value = getProperty("X-JMS-Properties", false);
        if (value != null)
        {
	    m_message.setStringProperty("X-JMS-Properties", value);
        }
    }
    

    protected void handleOptionalProperties() throws PropertyMissingException, PropertyBadValueException, JMSException
      {
	// Group id and sequence are both optional here and go to the superclass together.
	String id  = getProperty(   "X-JMSX-GroupID", false);
	int seq = getPropertyInt("X-JMSX-GroupSeq", false);
	
	super.handleOptionalProperties(id, seq);
      }
    
    /**
     * Every header handler runs with required=false, so none of these headers is mandatory here; a
     * malformed value still throws and skips the remaining steps.
     */
    protected void handleCommonProperties() throws JMSException, PropertyBadValueException,  PropertyMissingException
      {
	// Validate Common PushProperties  Simple

	handleCorrelationID(    false ); 
	handleDeliveryMode(     false ); 
	handlePriority(         false ); 
	handleTimeToLive(       false );

	// Validate Common PushProperties  Complex 

	handleReplyTo(                 false ); 
	handleType(                    false ); 

	handleNotifyUndeliv(           false ); 
	handlePreserveUndeliv(         false ); 
	handleDestinationUndeliv(      false );
	handleOptionalProperties();
	handleProperties();		

	// check for propagating other properties on channel
	handleCopyAllProperties();

        // The request URL and method handlers run last, after all X-JMS- headers and copied
        // properties.
        handleRequestURL();
        handleRequestMethod();
      }

    protected boolean isIgnoredHTTPProperty(String key) 
    {
        // A key is ignored if either the JMS helper's list or the superclass's rules say so; the
        // helper is checked first.
        if (JmsHttpHelper.isIgnoredHTTPProperty(key))
            return true;
        return super.isIgnoredHTTPProperty(key);
    }
    
    protected void  handleReceiveTimeout(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        m_timeout = getPropertyInt("X-JMS-Timeout", required);
        // Clamped to a floor of 1000: a header value of 250 becomes 1000, while 5000 stays 5000.
        if (m_timeout < 1000)
        {
            m_timeout = 1000;
        }
    }

    protected void  handleReceiveDestination(boolean required) throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        // Stores the queue name that the poll path later reads through getReceiveQueue.
        m_receiveQ = getProperty("X-JMS-ReceiveQueue", required);
    }
    
}// ends class JmsHttpInRequest
