/*
 * Builds JMS message objects from XML documents that describe them. The root element's type
 * attribute selects an empty message class. Header descriptions are applied through a table of
 * adapters keyed by header name, and the root's child part or body elements become either the text
 * body or the parts of a multipart message. Each message and part entry point accepts a DOM
 * document, an input stream or a string. The stream and string forms parse with the shared
 * builder, and all forms pass the root element down one internal path. Part content comes from a
 * URL in file-ref, inline text or a serialized child element, and otherwise falls back to an empty
 * string or an empty byte array.
 */
package com.bradetec.util.msgutil.impl;

import com.bradetec.util.msgutil.ConverterException;
import com.bradetec.util.msgutil.XmlToJMSMessageConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.activation.MimeType;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import progress.message.jclient.DestinationFactory;
import progress.message.jclient.Header;
import progress.message.jclient.Part;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;

public class XmlToJMSMessageConverterImpl implements XmlToJMSMessageConverter
{
    /**
     * Shared by every stream and string entry point. If the constructor fails to create it, it
     * stays null, and those entry points then fail with a NullPointerException that is wrapped in
     * ConverterException.
     */
    private DocumentBuilder m_builder;

    public XmlToJMSMessageConverterImpl()
    {
        try
        {
            // A failure here is printed and swallowed, so construction itself never throws.
            m_builder = BuilderFactory.newBuilder();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }   
        // Field initializers run before the constructor body, so m_headerAdapterMap is already a
        // non-null map here even though it is declared below.
        sethdrMap();
    }
    /**
     * Lookup is by exact, case-sensitive header name. Any name not registered here is handled by
     * defaultAdapter and becomes a message property.
     */
    private Map m_headerAdapterMap = new HashMap();

    /**
     * Registers one adapter for each of the ten standard JMS header fields the converter can set
     * directly.
     */
    private void sethdrMap()
    {
        m_headerAdapterMap.put("JMSPriority", new JMSPriorityAdapter());
        m_headerAdapterMap.put("JMSDeliveryMode", new JMSDeliveryModeAdapter());
        m_headerAdapterMap.put("JMSReplyTo", new JMSReplyToAdapter());
        m_headerAdapterMap.put("JMSExpiration", new JMSExpirationAdapter());
        m_headerAdapterMap.put("JMSDestination", new JMSDestinationAdapter());
        m_headerAdapterMap.put("JMSRedelivered", new JMSRedeliveredAdapter());
        m_headerAdapterMap.put("JMSTimestamp", new JMSTimestampAdapter());
        m_headerAdapterMap.put("JMSType", new JMSTypeAdapter());
        m_headerAdapterMap.put("JMSCorrelationID", new JMSCorrelationIDAdapter());
        m_headerAdapterMap.put("JMSMessageID", new JMSMessageIDAdapter());
    }
    
     
    /**
     * Converts the string value to the boxed type named by the java type, matching the full class
     * name case-insensitively, and stores it as an object property. For example, type
     * java.lang.Integer with value 42 stores Integer 42. Unrecognized type names keep the string.
     * A malformed number throws NumberFormatException, which reaches callers as
     * ConverterException. Boolean.valueOf never throws and gives false for anything but "true" in
     * any case.
     */
    static class PropertyAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType) throws Exception
        {
            String jType = headerType.getJavaType();
            
            // no java type given: set the value as a plain string property
            if (jType == null)
            {
                msg.setObjectProperty(headerType.getName(), headerType.getValue());
                return;
            }
            
            if (jType.equalsIgnoreCase("java.lang.Boolean"))
                msg.setObjectProperty(headerType.getName(), Boolean.valueOf(headerType.getValue()));
            else if (jType.equalsIgnoreCase("java.lang.Byte"))
                msg.setObjectProperty(headerType.getName(), Byte.valueOf(headerType.getValue()));
            else if (jType.equalsIgnoreCase("java.lang.Short"))
                msg.setObjectProperty(headerType.getName(), Short.valueOf(headerType.getValue()));
            else if (jType.equalsIgnoreCase("java.lang.Integer"))
                msg.setObjectProperty(headerType.getName(), Integer.valueOf(headerType.getValue()));
            else if (jType.equalsIgnoreCase("java.lang.Long"))
                msg.setObjectProperty(headerType.getName(), Long.valueOf(headerType.getValue()));
            else if (jType.equalsIgnoreCase("java.lang.Float"))
                msg.setObjectProperty(headerType.getName(), Float.valueOf(headerType.getValue()));
            else if (jType.equalsIgnoreCase("java.lang.Double"))
                msg.setObjectProperty(headerType.getName(), Double.valueOf(headerType.getValue()));
            else
                msg.setObjectProperty(headerType.getName(), headerType.getValue());            
        }
    }
    
    /**
     * Applies nothing, so a header routed to this adapter is dropped.
     */
    static class NullAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
        }
    }
    
    static class JMSTimestampAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            // The value must be a decimal long, in milliseconds as JMS defines; otherwise
            // NumberFormatException propagates.
            msg.setJMSTimestamp(Long.parseLong(headerType.getValue()));
        }
    }
    
    static class JMSExpirationAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            // Same parsing rule as the timestamp: a decimal long, with parse failures propagating.
            msg.setJMSExpiration(Long.parseLong(headerType.getValue()));            
        }
    }
    
    static class JMSPriorityAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            // Parsed as a plain int; the 0 to 9 JMS range is not checked here.
            msg.setJMSPriority(Integer.parseInt(headerType.getValue()));            
        }
    }
    
    static class JMSCorrelationIDAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            msg.setJMSCorrelationID(headerType.getValue());            
        }
    }
    
    static class JMSMessageIDAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            msg.setJMSMessageID(headerType.getValue());            
        }
    }
    
    static class JMSDestinationAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            // The destination kind comes from the header's destination type, not from the value.
            msg.setJMSDestination(toDestination(headerType));            
        }
    }
    
    static class JMSReplyToAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            msg.setJMSReplyTo(toDestination(headerType));                     
        }
    }
    
    static class JMSDeliveryModeAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            // Expects the numeric JMS constant, for example 2 for persistent, because text such as
            // PERSISTENT makes parseInt throw.
            msg.setJMSDeliveryMode(Integer.parseInt(headerType.getValue()));        
        }
    }
    
    static class JMSRedeliveredAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            // Only "true", ignoring case, gives true; every other value, including a missing one,
            // gives false.
            msg.setJMSRedelivered(Boolean.parseBoolean(headerType.getValue()));                    
        }
    }
    
    static class JMSTypeAdapter implements JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType)throws Exception
        {
            msg.setJMSType(headerType.getValue());            
        }
    }
    
    /**
     * Turns a header value into a topic or queue name according to its destination type, compared
     * case-insensitively. A missing type throws. Any type other than Topic or Queue returns null,
     * which the calling adapter then sets as the header value.
     */
    private static Destination toDestination(HeaderType headerType)
    throws Exception
    {
        Object value = headerType.getValue();
        String destType = headerType.getDestType();
        if (destType == null)
            throw new Exception("Unknown Destination Type: " + value);
   
        if (destType.equalsIgnoreCase("Topic"))
            return DestinationFactory.createTopic((String)value);
        else if (destType.equalsIgnoreCase("Queue"))
            return DestinationFactory.createQueue((String)value);
        else
            return null;
    }
    
    /**
     * Fallback for unregistered header names, and also used by setParts to store a text body's
     * content-id and content-type as properties.
     */
    JMSHeaderAdapter defaultAdapter = new PropertyAdapter();

    /**
     * One implementation per header kind; each maps a parsed header description onto the message.
     */
    interface JMSHeaderAdapter
    {
        public void setJMSProperty(Message msg, HeaderType headerType) throws Exception;
    }

   
    /**
     * Returns true only when the root element's namespace resolves to a schema and the root's
     * local name equals that schema's message element name. Any exception, including one from a
     * null document, yields false rather than propagating.
     */
    public boolean isMessage(Document document)
    {
        boolean result = false;
        try
        {
            Element documentElement = document.getDocumentElement();
            if (documentElement != null)
            {
                String nameSpace = documentElement.getNamespaceURI();
                Schema schema = SchemaFactory.newSchema(nameSpace);
                if (schema != null)
                {
                    String localName = documentElement.getLocalName();
    				if (schema.messageLocalName().equals(localName))
                    {
    				    result = true;
                    }
                }
            }
        }
    	catch (Exception e)
        {
            result = false;
    	}
    	return result;
    }

    /**
     * Uses the given document's root directly, so m_builder is not involved.
     */
    public Message createMessage(Document document) throws ConverterException
    {
       		Message msg = null;
       		try {
      			msg = createMessageInternal( document.getDocumentElement());
       		}
       		catch (Exception e) {
      			throw new ConverterException("Not able to create Message from Document", e);
       		}
       		return msg;
        }

    public Message createMessage(InputStream inputStream) throws ConverterException
    {
       		Message msg = null;
       		try {
                Document doc = m_builder.parse(inputStream);
                msg = createMessageInternal( doc.getDocumentElement());
       		}
       		catch (Exception e) {
      			throw new ConverterException("Not able to create Message from InputStream", e);
       		}
       		return msg;
        }


    public Message createMessage(String content) throws ConverterException
	    {
       		Message msg = null;
    		try {
    			// getBytes uses the platform default charset, so non-ASCII content is encoded in
    			// that charset before the parser reads it.
    			InputStream is = new ByteArrayInputStream(content.getBytes());
    			Document doc =  m_builder.parse(is);	
    			msg = createMessageInternal( doc.getDocumentElement());
    		}
			catch (Exception e) {
				throw new ConverterException("Not able to create Message String", e);
			}
			return msg;
		}

    
   
    /**
     * Builds a standalone part from a document whose root element is itself a part description.
     */
    public Part createMessagePart(Document document) throws ConverterException
		{
    		Part part = null;
    		try
    		{
    			part = createPartInternal(document.getDocumentElement());
    		}
    		catch (Exception e) {
    			throw new ConverterException("Not able to create Part Document", e);
    		}
    		return part;
    	}

    public Part createMessagePart(InputStream inputStream) throws ConverterException
	    {
    		Part part = null;
    		try
    		{
    			Document doc = m_builder.parse(inputStream);
    			part = createPartInternal(doc.getDocumentElement());
    			
    		}
    		catch (Exception e) {
    			throw new ConverterException("Not able to create Part InputStream", e);
    		}
    		return part;
    	}
   
    public Part createMessagePart(String content) throws ConverterException
	{
    		Part part = null;
    		try
    		{
    			InputStream is = new ByteArrayInputStream(content.getBytes());
    			Document doc = m_builder.parse(is);
    			part = createPartInternal(doc.getDocumentElement());
    			
    		}
    		catch (Exception e) {
    			throw new ConverterException("Not able to create Part String", e);
    		}
    		return part;
    	}
  

    /**
     * The order is lookup, empty message, headers, then body. Because setParts runs after
     * setHeaders, the Content-ID and Content-Type properties it writes for a text body override
     * header elements of the same name. An unknown type attribute throws ConverterException before
     * any message is created.
     */
    private Message createMessageInternal(Element documentElement) throws Exception
    {
    	String messageTypeStr = documentElement.getAttribute("type");
		MessageType messageType = MessageType.lookup(messageTypeStr);
	    if(messageType == null) 
	    	throw new ConverterException("Unsupported serialization message type: " + messageTypeStr);
	    
		Message msg = getEmptyMsg(messageType);
  		setHeaders(documentElement, msg);
  		msg = setParts(messageType, documentElement, msg);
   		
  		return msg;
    }
    
    private Part createPartInternal( Element documentElement) throws Exception
		{
    		Element element = null;
        	// This multipart message only serves as the factory for createPart and is discarded;
        	// the part is not added to it.
        	Message msg = new MultipartMessage();
        	return populatePart(documentElement,msg);
    	}
    
    private Part populatePart(Element partElement, Message msg) throws Exception
    {
    	// Content and content-id are set when the part is created; the remaining attributes are
    	// then copied as part headers.
    	Part part = getNewMsgPart(msg,partElement);
    	setPartHeaders(part, partElement);
    	return (part != null) ?  part : null;
    }
    
    /**
     * Copies every attribute of the part element into the part header except content-type and
     * content-id, which createPart and setContentId have already set. Names are compared in exact
     * lowercase, and file-ref is copied like any other attribute. For example, x-a="1" becomes
     * header field x-a with value 1.
     */
    private void setPartHeaders(Part part,Element partElement) throws JMSException
    {
    	// Part Headers
    	Header newPartHeaders = part.getHeader();
        NamedNodeMap nnm = partElement.getAttributes();
        for (int j=0; j<nnm.getLength(); j++)
        {
            Attr at = (Attr) nnm.item(j);
            String headerName = at.getName();
            // Content-Type and Content-ID attributes are already set 
            // in the part; we don't have to set them again in the part
            if (!headerName.equals("content-type") && !headerName.equals("content-id"))
            {
                String headerVal = at.getValue();
                newPartHeaders.setHeaderField(headerName, headerVal);
            }
        }
    }
    
    /**
     * Maps the four supported types to new instances; any other MessageType value throws.
     */
    private Message getEmptyMsg(MessageType messageType) throws Exception
    {
        Message msg = null;
        switch (messageType)
        {
        case XML_MESSAGE:
            msg = new XMLMessage();
            break;
        case TEXT_MESSAGE:
            msg = new TextMessage();
            break;
        case MULTI_PART_MESSAGE:
            msg = new MultipartMessage();
            break;
        case MESSAGE:
            msg = new progress.message.jimpl.Message();
            break;
          
        default:
            throw new Exception("Unsupported serialization message type: " + messageType);
        }
        return msg;
    }
    
       
	/**
	 * True only when the MIME primary type is text. For example, text/xml; charset=UTF-8 gives
	 * true and application/xml gives false; unparseable values give false instead of throwing.
	 */
	private static boolean isTextContent(String contentType)
	{
	    try
		{
	        MimeType mimeType = new MimeType(contentType);
	        String type = mimeType.getPrimaryType();            
	        return "text".equals(type);
	    }
	    catch (Exception e)
	    {
	        return false;
	    }
	}
    
    private Message setHeaders(Element msgElement, Message msg) throws Exception
    {
    	// Headers are applied in list order, so if a name appears twice, the later value is the
    	// one left on the message.
    	ArrayList headerTypes =  HeaderType.parse(msgElement);
    	int hdrCount = headerTypes.size();
        HeaderType hdr = null;
    	String hdrName = null;
    	
        for(int i=0; i< hdrCount; i++) {
        	 hdr = (HeaderType) headerTypes.get(i);
             
        	 Object jmsDestHeaderValue = null;
             
             JMSHeaderAdapter adapterHdr = (JMSHeaderAdapter) m_headerAdapterMap.get(hdr.getName());
             if ( adapterHdr == null )
             {
                 adapterHdr = defaultAdapter;
             }
             adapterHdr.setJMSProperty(msg, hdr);
        } 
        return msg;
    }
    
    /**
     * Collects only direct element children whose local name is part or body, keeping document
     * order, and then fills the message according to its type.
     */
    private Message setParts(MessageType messageType, Element msgElement, Message msg) throws Exception
    {
    	// collect parts from the current msgElement
    	NodeList children = msgElement.getChildNodes();
    	ArrayList parts = new ArrayList();
        int childrenCount = children.getLength();
        for(int i=0; i<childrenCount; i++) 
        {
            if (children.item(i) instanceof Element) 
            {
                Element child = (Element)children.item(i);
                if (child.getLocalName().equals("part") || child.getLocalName().equals("body")) 
                {
                	parts.add(child);
                }
            }
        }
        // now add the parts depending upon the type of message
        int partCount = parts.size();
        switch (messageType)
        {
        case XML_MESSAGE:
        case TEXT_MESSAGE:
	        // For XML and text messages only the first collected element is used; any later ones
	        // are ignored. The cast requires both message classes to be TextMessage instances.
	        if (partCount > 0) 
	        {
	        	// Byte content, from a non-text file-ref or an empty non-text body, is decoded
	        	// with the platform default charset.
	        	Element bodyElement = (Element)parts.get(0);
	        	Object bodyContent = getPartContent(bodyElement);
	        	((TextMessage)msg).setText( (bodyContent instanceof byte[]) ? new String((byte[])bodyContent) : (String)bodyContent );
	        	// get attributes
	        	String contentId			= bodyElement.getAttribute("content-id");
	            String contentType    		= bodyElement.getAttribute("content-type");
	            
	            // Both values are stored as plain string properties, because the HeaderType
	            // carries no java type.
	            if(contentId != null){
	            	HeaderType contentIdHdr = new HeaderType("Content-ID", contentId, null, null);
	            	defaultAdapter.setJMSProperty(msg, contentIdHdr);
	            }
	            if( contentType != null ) {
	            	HeaderType contentTypeHdr = new HeaderType("Content-Type", contentType, null, null);
	            	defaultAdapter.setJMSProperty(msg, contentTypeHdr);
	            }
	        }
        	break;
        case MULTI_PART_MESSAGE:
        	MultipartMessage mpm  = (MultipartMessage)msg;    	
	    	
            // Each collected element becomes one part, in document order, with its extra
            // attributes copied as part headers.
            for(int i=0; i<partCount; i++) 
            {
                Element partElement = (Element)parts.get(i);
                Part newPart = getNewMsgPart(mpm,partElement);
                setPartHeaders(newPart, partElement);
            	mpm.addPart(newPart);            	
            }
            break;
        // Child elements are ignored for a plain message.
        case MESSAGE: // a plain message has headers only
            break;
        default:
            throw new Exception("Unsupported serialization message type: " + messageType);
            
        }
        return msg;
    }
    
  
    /**
     * This method converts the Msg xmlParts into JMSMessageParts
     * The part content and part attributes are converted to JMSMessage
     * part content and headers respectively
     */
    private Part getNewMsgPart(Message msg, Element partType) throws Exception
    {
        String contentId			= partType.getAttribute("content-id");
        String contentType    		= partType.getAttribute("content-type");
        String fileRef				= partType.getAttribute("file-ref");
    	
        Object partContents = null;
                
        // A non-blank file-ref takes precedence over any inline content.
        if (fileRef != null && !fileRef.trim().equals(""))
        {
        	partContents = getFileContents(fileRef, contentType);
        }
        else
        {
            // Only the first child node is examined. For example, a newline before a nested
            // element makes the content that whitespace string rather than the element.
            Node childNode = partType.getFirstChild();
            if (childNode instanceof Text)
            {
                partContents = childNode.getNodeValue(); // if it's a simple text content
            }
            else if (childNode instanceof Element)
            {
     	        // A nested element is carried as its XML text.
     	        partContents = SerializeUtils.serializeNodeAsXml(childNode);	        	
            }
        }
        
        // Get default contentType if no content specified
        if (partContents == null)
        {
        	// An empty part gets a typed empty value. For example, text/plain gives an empty
        	// string and image/png gives a zero-length byte array.
        	if (isTextContent(contentType))
        	{
        		partContents = new String("");
        	}
        	else
        	{
        		partContents = new byte[0];
        	}
        }
        
        // The message must be a MultipartMessage, since it is the factory for the part; the
        // content type is passed through unchanged.
        Part newPart = ((MultipartMessage)msg).createPart(partContents, contentType);
        newPart.getHeader().setContentId(contentId);
        
        return newPart;
    }

    /**
     * Derives content by the same rules as getNewMsgPart but returns the raw value for a single
     * text body instead of creating a part.
     */
    private Object getPartContent(Element partElement) throws Exception
    { 
        String contentId			= partElement.getAttribute("content-id");
        String contentType    		= partElement.getAttribute("content-type");
        String fileRef				= partElement.getAttribute("file-ref");
    	
        Object partContents = null;
                
        if (fileRef != null && !fileRef.trim().equals(""))
        {
        	partContents = getFileContents(fileRef, contentType);
        }
        else
        {
            Node childNode = partElement.getFirstChild();
            if (childNode instanceof Text)
            {
                partContents = childNode.getNodeValue(); // if it's a simple text content
            }
            else if (childNode instanceof Element)
            {
     	        partContents = SerializeUtils.serializeNodeAsXml(childNode);	        	
            }
        }
        
        // Get default contentType if no content specified
        if (partContents == null)
        {
        	if (isTextContent(contentType))
        	{
        		partContents = new String("");
        	}
        	else
        	{
        		partContents = new byte[0];
        	}
        }      
        return partContents;
    }
    
    /**
     * fileRef must be a URL that java.net.URL accepts; a malformed URL or a read failure is
     * wrapped in ConverterException. Text types are read through the content type, and all others
     * are read as raw bytes.
     */
    private Object getFileContents(String fileRef, String contentType) throws ConverterException
    {
    	InputStream inputStream = null;
    	try
    	{
	    	URL url = new URL(fileRef);
			inputStream = url.openStream();
			if (isTextContent(contentType))
			{
				return SerializeUtils.getTextContent(inputStream, contentType);
			}
			else
			{
				return SerializeUtils.getBinaryContent(inputStream);
			}
    	}
    	catch (Exception e)
    	{
			throw new ConverterException("Not able to get part, file content", e);
    	}
    	finally
    	{
    		// Close failures are ignored so that they cannot replace the returned content or the
    		// original exception.
    		try
    		{
    			if (inputStream != null)
    			{
    				inputStream.close();
    			}
    		}
    		catch (Throwable e)
    		{
    			// nop
    		}
    	}
    }
   
}
