package com.bradetec.net.http.direct;

import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.HttpConstants;
import com.bradetec.net.http.HttpHelper;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;

import org.mortbay.http.HttpRequest;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.Message;
import progress.message.jimpl.Queue;

/// Handler for an inbound HTTP request to a URL alias entry that creates
/// JMS messages from the request, and resolves the destinations used for
/// sending and receiving.

public class DirectHttpInRequest extends HttpInRequest {

    protected String m_destinationURLforReceive = null;


    public DirectHttpInRequest(HttpRequest request)
    {
        super(request);
    }

    /**
     * create JMS message
     */
    protected Message createMessage(Hashtable contentMaps) throws PropertyMissingException, PropertyBadValueException, JMSException, MessageHandlingException{
        // GET requests always become a plain MESSAGE type, whatever Content-Type they carry; other
        // methods map the Content-Type through contentMaps.
        String messageType = null;
        if (isGet()) {
            messageType = "MESSAGE";
        }
        if (messageType == null) {
            String contentType = getProperty("Content-Type", false);
            messageType = contentTypeToMessageType(contentType, contentMaps);
        }

        return super.createMessage(messageType, "Content-Type");
    }


    /** target destination, preferring an already mapped JMS destination.
    * 
    * @param queue - destination queue from config.
    * @param topic - destination topic from config.
    * @exception PropertyMissingException
    * @exception PropertyBadValueException
    * @exception JMSException
    */
    @Override
    protected void handleDestination( String queue, String topic ) throws PropertyMissingException, PropertyBadValueException, JMSException
    {
        // A destination already resolved by mapJMSDestination wins over the queue and topic names,
        // so the check that exactly one is set applies only when nothing was mapped.
        Destination dest = getJMSDestionation();
        if (dest != null) {
            super.handleDestination(dest);
            return;
        }
        else if (topic == null && queue == null) {
            throw new PropertyMissingException("DestinationQueue or DestinationTopic");
        }
        else if (topic != null && queue != null) {
            throw new PropertyBadValueException("DestinationQueue and DestinationTopic defined.");
        }
        super.handleDestination(queue, topic);
    }

    @Override
    protected void handleReplyTo( String queue, String topic ) throws PropertyBadValueException, JMSException
    {
        // No reply-to at all is allowed and leaves the message unchanged; having both a queue and
        // a topic is rejected.
        if (topic == null && queue == null) {
            return;
        }
        else if (topic != null && queue != null) {
            throw new PropertyBadValueException("ReplyToQueue and ReplyToTopic defined.");
        }
        super.handleReplyTo(queue, topic);
    }

    /**
     * Process configurable properties, and update Message.
     *
     * @param config
     * @exception JMSException JMS error.
     * @exception PropertyBadValueException a configured property has a bad value.
     * @exception PropertyMissingException a required property is missing.
     */
    public void handleCommonProperties(DirectHttpInConfig config) throws JMSException, PropertyBadValueException, PropertyMissingException {

            // Order matters: the destination goes first so a missing or conflicting destination
            // fails before any other property is applied to the message.
            handleDestination(
                config.destinationQueue, config.destinationTopic);
            handleDeliveryMode(config.deliveryMode,"DeliveryMode");
            handlePriority(config.priority,"Priority");
            handleTimeToLive(config.timeToLive);
            handleReplyTo(
                config.replyToQueue, config.replyToTopic);
            handleType(config.type);
            handleNotifyUndeliv(config.notifyUndelivered);
            handlePreserveUndeliv(config.preserveUndelivered);
            handleDestinationUndeliv(config.undeliveredDestinationType, config.undeliveredDestinationName);
            handleCopyAllProperties();
            handleRequestURL();
            handleRequestMethod();

    }

    /**
     *  Creates the JMS message from the request, using the given config.
     */
    protected Message handleMessage(DirectHttpInConfig config) throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException, UnsupportedEncodingException {
        // Steps must run in this order: createMessage sets m_message, which the property handlers
        // and handleEncodedContent then modify.
        Hashtable contentMaps = config.getContentMappings();
        // create the message:
        createMessage( contentMaps );
        // set the configured properties:
        handleCommonProperties(config);
        // finish it off:
        handleEncodedContent();
        return m_message;
    }


    public void mapJMSDestination(DirectHttpInConfig config) throws Exception {
        // The mapped destination is cached per request, so later calls with a different config
        // keep the first result.
        if (m_jmsDestination == null) {
            m_jmsDestination = getJMSDestination(config, getRequest().getPath());
        }
    }

    public void mapReceiveDestination(DirectHttpInConfig config) throws Exception {
        // Cached like the JMS destination; a JNDI URL is stored as the looked-up destination's
        // toString, and a null lookup leaves it unset so the next call tries again.
        if (m_destinationURLforReceive == null) {
            String url = getReceiveURL( config, getRequest().getPath() );
            if ( url != null ){
                if (HttpHelper.isJndi( url )) {
                     Destination q = HttpHelper.jndiDestinationLookup( this, url );
                     if (q != null) {
                       m_destinationURLforReceive  = q.toString();
                     }
                 } else {
                    m_destinationURLforReceive = url;
                 }
             }
        }
    }


    /// getJMSDestination() resolves the configured destination to a Destination.
    /// <P>A configured destination URL (with the request path suffix applied) is
    /// looked up through JNDI; Sonic URLs are first converted to a JNDI entry.</P>
    /// <P>Otherwise the configured queue or topic name is used.</P>
    /// @return the resolved Destination, or null if none is configured
    public Destination getJMSDestination(DirectHttpInConfig config, String requestPath) throws MalformedURLException, DestinationLookupException
    {
        if (m_jmsDestination != null) {
            return m_jmsDestination;
        }

        try {
            if (config.destinationURL != null) {
                // The request path is applied to the configured URL before any lookup, so one
                // alias entry can reach different destinations.
                String url =  HttpHelper.applySuffix(config.urlEntryName, config.destinationURL, requestPath );
                if ( HttpHelper.isSonic( url ))
                    url = HttpHelper.sonicToJndiEntry( url );
                m_jmsDestination = HttpHelper.jndiDestinationLookup( this, url );
            } else if (config.destinationQueue != null) {
                // The queue name is used only when no destination URL is set, and the topic name
                // only when neither a URL nor a queue is set.
                m_jmsDestination = new Queue(config.destinationQueue, true);
            } else if (config.destinationTopic != null) {
                m_jmsDestination = DestinationFactory.createTopic(config.destinationTopic);
            }
        } catch (JMSException jmsException) {
            // JMS failures are wrapped so callers see a single DestinationLookupException type.
            throw new DestinationLookupException(this, jmsException);
        }
        return m_jmsDestination;
    }


    /**
     * Resolves the configured receive URL for the request path.
     * @return the receive URL, or null if none is configured.
     */
    private String getReceiveURL(DirectHttpInConfig config, String requestPath) throws MalformedURLException, Exception
    {
        if( m_destinationURLforReceive != null )
            return m_destinationURLforReceive;

        if( config.receiveURL != null ) {
            // The suffix comes from the caller's request path, which is why "../" is checked on
            // the final URL before it is returned.
            String url = HttpHelper.applySuffix(config.urlEntryName, config.receiveURL, requestPath );
            HttpConstants.DEBUG("request.getSonicfsURL for: " + requestPath + " result URL" + url, 0);
            // reject attempts to access a level above the root
            if (url.indexOf("../") != -1)
                throw new Exception("HTTP_NOT_AUTHORIZED: " + url);
            else if (!HttpHelper.isSonicfs(url) && !HttpHelper.isJndi(url)) {
                // we dont officially support anything but sonicfs or JNDI for receive
                throw new Exception("sonicfs or JNDI protocol expected: " + url);
            }
            return url;
        }
        else return null;
    }

    /**
     * Retrieve file and return as byte[].
     * @return byte[] contains file content
     */
    public byte[] readSonicfsFile() throws Exception {
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            // Reads the cached receive URL, so mapReceiveDestination must have stored a sonicfs
            // URL first; any failure is reported as one generic exception carrying only the URL.
            InputStream in = HttpHelper.getSonicfsFile(m_destinationURLforReceive);
            byte[] buf = new byte[2048];
            int len = 0;
            // read returns -1 at end of stream; a 0-length read is written as nothing and the loop
            // goes on.
            while ((len = in.read(buf)) >= 0) {
                bos.write(buf, 0, len);
            }
            in.close();
        } catch (Exception e) {
            throw new Exception("Failed to retrieve file: " + m_destinationURLforReceive);
        }
        return bos.toByteArray();
    }

    /**
     *  get destination queue name for JNDI
     */
     String getReceiveQueueName(){
      // A non-sonicfs receive URL is taken to be a resolved queue name; this and isFileRetrival
      // are exact opposites whenever a URL is set.
      if( m_destinationURLforReceive != null && !HttpHelper.isSonicfs(m_destinationURLforReceive)){
        return m_destinationURLforReceive;
      } else
        return null;
     }



     /**
     * indicator of file retrieval, whether current m_destinationURLforReceive value is a sonicfs URL
     */
    boolean isFileRetrival(){
      if( m_destinationURLforReceive != null && HttpHelper.isSonicfs(m_destinationURLforReceive) ) {
         return true;
      } else
        return false;
    }

}
