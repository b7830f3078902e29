package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.TextMessage;
import progress.message.zclient.Envelope;

/**
  XML-specific JMS message type that contains XML text. The body can also be
  accessed as a DOM org.w3c.dom.Document or as a SAX InputSource.<p>
 */
public class XMLMessage
  extends TextMessage
  implements progress.message.jclient.XMLMessage
{
  // Type of data, text or document object model(DOM)
  private int m_xmlModel = 0;

  // DOM document  
  private XMLdomMessage m_dom = null;

  private String m_XMLdomMessageClassname = "progress.message.jimpl.xmessage.XMLdomMessageImpl";
				  
  private final String DEFAULT_SAX_PARSER  = "org.apache.xerces.jaxp.SAXParserFactoryImpl";
  
  private String m_SAXParserFactory;

  // Valid values for the m_xmlModel field
  private static final int XML_TEXT = 0;
  private static final int XML_DOM  = 1;
  private static final int XML_SAX  = 2;
  private static final int XML_OBJECT = 3;
  private boolean m_namespaceAware = false;

  /**
    Constructs an XMLMessage object consisting of an initially "read/write" message
    body and empty headers.
   */
  public XMLMessage()
  {
    // Body type 7 marks the envelope as an XML message.
    m_zenvelope.setBodyType((short) 7);
  }
  /**
   * Constructs an XMLMessage object for the specified envelope.
   * @param envelope The envelope containing the header fields and body buffer.
   * This envelope is used internally as the core of the concrete message
   * object.
   */
   XMLMessage(Envelope envelope)
   {
     super(envelope);
   }
   
  /**
    Clones the current instance.
   */
  public Object clone()
  {  
    // An active DOM is serialized into the body first, so the copy gets the text; the copy
    // then drops the shared DOM while this message keeps it.
    try {
      marshal();
    } catch (JMSException e) {
      throw new RuntimeException(e);
    }
    XMLMessage msg = (XMLMessage)super.clone();
    msg.setXmlModel(XML_TEXT);
    return msg;
  }

  /**
    Clears (i.e., assigns null to) the message body.
    @exception JMSException should never be thrown
  */
  public void clearBody()
      throws JMSException
  {
    // The DOM is dropped before the text body is cleared, so a later getText cannot marshal an old
    // document.
    setXmlModel(XML_TEXT);
    super.clearBody();
  }

  /**
    Defines the XML data.
	@param string XML string data
    @exception JMSException if the text cannot be written
    @exception MessageNotWriteableException if body is read only
  */
  public void setText
     (String string)
     throws JMSException
  { 
    if (m_bodyReadOnly)
      throw new MessageNotWriteableException ("");
    try {  
      // Clearing first makes writeUTF replace the body instead of appending to it.
      m_zenvelope.getMessage().setBody(null);
      m_zenvelope.getMessage().writeUTF(string);
      setXmlModel(XML_TEXT);
    } catch(IOException e) {
         throw JMSExceptionUtil.createJMSException (e);
    }
  }

  /**
    Gets the XML data. Data is a DOM type, marshall DOM data object and return to string type data
    @exception JMSException if the body cannot be read
  */
  public String getText()
      throws JMSException
  {
    // While the DOM model is active the body buffer was emptied, so the document must be
    // serialized back into text before the text is read.
    if (getXmlModel() == XML_DOM)
      marshal();
    return super.getText();
  }
  
  /**
	This method converts the implementation of message-body type from "Document"
	to character string type.
	
	@exception JMSException
  */
  public void marshal()
    throws JMSException, MessageNotWriteableException
  {

    if (getXmlModel() == XML_DOM) {
      try {

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		m_dom.marshal(bout);
		// The DOM is serialized as UTF-8 and stored as a UTF string; the model stays XML_DOM, so
		// later edits to the document need marshal to be called again.
		String string = bout.toString("UTF-8");

		m_zenvelope.getMessage().setBody(null);
        m_zenvelope.getMessage().writeUTF(string);		

      } catch (IOException e) {
        throw JMSExceptionUtil.createJMSException(e);
      }
    }
  }  
  /**
   * Define the data model type for this XMLMessage
   */
  private void setXmlModel(int model)
  {
    m_xmlModel = model;

    // Cleanup the other models
    if (model != XML_DOM) {
      if (m_dom != null)
	    m_dom = null;
    }
  }  
  /**
   * Get the data model associated with this instance of XMLMessage
   */
  private int getXmlModel()
  {
    return m_xmlModel;
  }

  
  /**
   * Get the root element of this XMLMessage
   * Gets a reference(document object model) of XMLMessage
   * @returns Document or null if initially created, with no data set via setText()
   * @exception JMSException
   */
  public Document getDocument()
     throws JMSException
  {
    // A cached DOM is reused only if its namespace setting still matches; changing
    // setNamespaceAware forces a re-parse from the text.
    if ((getXmlModel() == XML_DOM) &&
      (m_dom.isNamespaceAware() == m_namespaceAware))
		return m_dom.getDocument();

		String body = null;
		try {

		// Rewinds the body so getText reads from the start; an empty buffer is skipped.
		if(m_zenvelope.getMessage().cap() != 0)
        	m_zenvelope.getMessage().gotoByte(0);
		body = getText();
      
    } catch (Exception e) {
       throw JMSExceptionUtil.createJMSException(e);
    }

    try{
      
	  m_dom = createXMLdomMessage();
	  m_dom.setNamespaceAware(m_namespaceAware);
	  // unmarshal data and set into the xml message body
      if (body != null) {
        ByteArrayInputStream l_bis = new ByteArrayInputStream(body.getBytes("UTF-8"));
        m_dom.parse(l_bis);
      } 

      // After parsing, the DOM is the only copy of the body; the text is rebuilt from it by
      // marshal or getText.
      m_zenvelope.getMessage().setBody(null);
      setXmlModel(XML_DOM);	  
      return m_dom.getDocument();

    }catch(Exception e) {
       throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_002"), e);
    } 
  }


  /**
   * Set the XMLMessage object with the given Document
   * @param aDoc document to associate with this xml message
   * @exception JMSException
   */
  public void setDocument(Document aDoc)
     throws JMSException
  {
    if (m_bodyReadOnly) 
       throw new MessageNotWriteableException (""); 
	   
    m_zenvelope.getMessage().setBody(null);

    // An existing DOM holder is reused, which keeps its factory and namespace settings.
    if (getXmlModel() != XML_DOM) {

      m_dom = createXMLdomMessage();
      setXmlModel(XML_DOM);
	}
	m_dom.setDocument(aDoc);
  }

  /**
   * Set namespace aware flag to XMLMessageImpl 
   * @param aware true/false
   */
  public void setNamespaceAware (boolean aware)
  {
    m_namespaceAware = aware;
  }

  /**
   * Get namespace aware flag from XMLMessageImpl
   * @return true/false
   */

  public boolean isNamespaceAware ()
  {
    return m_namespaceAware;
  }

  /**
   * Create XMLdomMessage instance
   * @exception JMSException
   */
  private XMLdomMessage createXMLdomMessage()
    throws JMSException
  {
    try{
      Class c = Class.forName(m_XMLdomMessageClassname);
      return (XMLdomMessage) c.newInstance();
    }
    catch(Exception e) {
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_005"), e);
    }
  }
  

  /**
     Set XMLdomMessage class name for the xml message. By default, 
     XMLdomMessageImpl will be used. This method is to set specific 
     implementation. In order to set a new xml message class, it can 
     only be set before any document object model(DOM) is created, i.e.
     setDocument() and getDocument() methodes are not called.
     
     @param classname java class name for xml message
     @exception JMSException
  */
  public void setXMLdomMessageClassname (String classname)
    throws JMSException
  {
    // The DOM class cannot be swapped while a DOM from the current class is active.
    if (getXmlModel() == XML_DOM)
      throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_006"), null);
  
    m_XMLdomMessageClassname = classname;
  }

  /**
     Get XMLdomMessage class name of this xml message. There are two classes 
     associated with XMLMessage. One is this xml message class itself. The 
     other is the class that implements XMLdomMessage interface. The interface
     is used to support DOM. The class can be configured to provide other 
     implementations. The default one is XMLdomMessageImpl class.

     @return class name
  */
  public String getXMLdomMessageClassname ()
  {
    return m_XMLdomMessageClassname;
  }

  /**
   * Create a SAX InputSource for parsing this XMLMessage.  The message body
   * must be read only, otherwise MessageNotReadableException is thrown.
   *
   * To use the returned InputSource do the following:
   * <pre>
   * SAXParserFactory sf = SAXParserFactory.newInstance ();
   * SAXParser p = sf.newSAXParser();
   * p.parse (inputsource,yourHandler);  // yourHandler extends HandlerBase
   * </pre>
   * If no SAX parser factory is configured, 'org.apache.xerces.jaxp.SAXParserFactoryImpl'
   * is set; this can be changed by calling setSAXParserFactory (classname)
   */
  public InputSource getSAXInputSource()
     throws JMSException
  {
    // SAX parsing is allowed only on a received or read-only body; a writable body throws
    // MessageNotReadableException.
    if (!m_bodyReadOnly) 
       throw new MessageNotReadableException ("");
 
	InputSource saxInputsrc = null;
	ByteArrayInputStream l_bis = null;
	String body = null;
    try {

		if(m_zenvelope.getMessage().cap() != 0)
        	m_zenvelope.getMessage().gotoByte(0);
		body = getText();
      
    } catch (Exception e) {
       throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_007"), e);
    }

	// A message with no text yields a null InputSource instead of an exception.
	if(body == null)
		return null;

	try {
		l_bis = new ByteArrayInputStream(body.getBytes("UTF-8"));
	
		saxInputsrc = new InputSource(l_bis);
		// Switching to XML_SAX drops any cached DOM.
		setXmlModel (XML_SAX);	 

		// The default parser name is stored only when neither a setter call nor the system
		// property supplied one; the InputSource itself does not use it.
		if(getSAXParserFactory() == null)
			setSAXParserFactory(DEFAULT_SAX_PARSER);
		
		return saxInputsrc;

	} catch(Exception e) {
       throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_008"), e);
    } 
    
  }

  /**
   * Set/Get Document Builder Factory Name. This routine is provided
   * to allow the standard DOM Factory Name property to 
   * be provided to the XMLMessage.
   */
  public String getDocumentBuilderFactory ()
  {
    // A DOM holder is created lazily just to carry the factory name. It is not the active model,
    // so a later setDocument replaces it and drops the setting.
    if (m_dom == null) m_dom = new XMLdomMessageImpl ();
    return m_dom.getDocumentBuilderFactory();
  }
  public void setDocumentBuilderFactory(String classname)
  {
    if (m_dom == null) m_dom = new XMLdomMessageImpl ();
    m_dom.setDocumentBuilderFactory(classname);
  }

  /**
   * Set/Get SAX Parser Name. This routine is provided to allow
   * the standard SAX Factory Name property to be provided to 
   * the getSAXInputSource. If none has been set, the value of the
   * "javax.xml.parsers.SAXParserFactory" system property is returned.
   */
  public String getSAXParserFactory ()
  {
    if (m_SAXParserFactory != null) return m_SAXParserFactory;
    // The system property is read on first use and cached, so later changes to the property are
    // ignored.
    m_SAXParserFactory = System.getProperty("javax.xml.parsers.SAXParserFactory");
    return m_SAXParserFactory;
  }
  public void setSAXParserFactory(String classname)
      throws JMSException
  {
      m_SAXParserFactory = classname;

  }

}
