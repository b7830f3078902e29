package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import progress.message.jimpl.JMSExceptionUtil;

/**
 * XMLdomMessage message object implementation.
 * @see XMLdomMessage
 */

public class XMLdomMessageImpl implements XMLdomMessage
{

    //********************************************************
    //  Data members
    //********************************************************
    /** The Document object representing the XML */
    private Document m_doc = null;

    /** The class name of the DocumentBuilderFactory implementation.
      * When not set, it is taken from the
      * javax.xml.parsers.DocumentBuilderFactory system property. */
    private String m_DocumentBuilderFactory;

    /** The default parser to use when none specified */
    private final String DEFAULT_DOM_PARSER=
        "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";

    /** Holds value of property namespaceAware. */
    private boolean m_namespaceAware=false;

    public XMLdomMessageImpl()
    {
    }

    /** Return the Document representing the message body */
    public Document getDocument() throws JMSException
    {
        // The document is built once and cached, so later calls return the same instance until
        // setDocument or parse replaces it.
        if (m_doc != null)
            return m_doc;

        // When neither a class name nor the system property is set, the default name is stored so
        // getDocumentBuilderFactory no longer returns null.
        if (getDocumentBuilderFactory() == null)
            setDocumentBuilderFactory(DEFAULT_DOM_PARSER);

        // A fresh factory is made on each call, so the namespace setting in force at call time
        // applies.
        try
        {
            // local scoped plugin instance
            DocumentBuilderFactory plugfactory =
                DocumentBuilderFactory.newInstance(getDocumentBuilderFactory(), null);

            // aware of namespace
            plugfactory.setNamespaceAware(m_namespaceAware);
            m_doc = plugfactory.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException pce)
        {
            throw JMSExceptionUtil.createJMSException(pce.getMessage(), pce);
        }
        catch (FactoryConfigurationError fce)
        {
            // Factory lookup failures are Errors, not exceptions; they are turned into
            // JMSException without a cause so callers handle one exception type.
            throw JMSExceptionUtil.createJMSException(fce.getMessage(), null);
        }
        catch (NoClassDefFoundError nc)
        {
            throw JMSExceptionUtil.createJMSException(nc.getMessage(), null);
        }

        return m_doc;
    }

    /** Set the Document representing the message body */
    public void setDocument(Document aDoc)
    {
        m_doc = aDoc;
    }

    /** Writes the XML document to the stream as UTF-8 text */
    public void marshal(OutputStream out) throws JMSException
    {
        try {
            String m_domString = XMLUtils.nodeToString(m_doc);
            // The text is always encoded as UTF-8, whatever the platform default charset, so
            // readers must decode it as UTF-8.
            out.write(m_domString.getBytes("UTF-8"));
            out.flush();
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /** Parse the text representation into a Document object */
    public void parse(InputStream in) throws JMSException
    {
        if (getDocumentBuilderFactory() == null)
            setDocumentBuilderFactory(DEFAULT_DOM_PARSER);

        try
        {
            // local scoped plugin instance
            DocumentBuilderFactory plugfactory =
                DocumentBuilderFactory.newInstance(getDocumentBuilderFactory(), null);

            // aware of namespace
            plugfactory.setNamespaceAware(m_namespaceAware);
            // Features must be set on the factory before newDocumentBuilder, because they apply
            // only to builders created afterwards.
            disableExternalEntities(plugfactory);
            // The parsed document replaces any earlier one; if parsing throws, m_doc keeps its old
            // value.
            m_doc = plugfactory.newDocumentBuilder().parse(new InputSource(in));
        }
        catch (SAXException saxe)
        {
            // SAXParse, ioExc
            throw JMSExceptionUtil.createJMSException(saxe.getMessage(), saxe);
        }
        catch (ParserConfigurationException pce)
        {
            throw JMSExceptionUtil.createJMSException(pce.getMessage(), pce);
        }
        catch (FactoryConfigurationError fce)
        {
            throw JMSExceptionUtil.createJMSException(fce.getMessage(), null);
        }
        catch (NoClassDefFoundError nc)
        {
            throw JMSExceptionUtil.createJMSException(nc.getMessage(), null);
        }
        catch (IOException e) {
            throw JMSExceptionUtil.createJMSException(e);

        }
    }

    /** Turn off resolving of external entities and DTDs where the parser supports it */
    private static void disableExternalEntities(DocumentBuilderFactory factory)
    {
        trySetFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        trySetFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        trySetFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }

    /**
     * An unsupported feature is ignored so that parsers lacking it still work, but that setting
     * then has no effect.
     */
    private static void trySetFeature(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try
        {
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException e)
        {
            // feature not supported by this parser
        }
    }

    /** Get the DocumentBuilderFactory classname */
    public String getDocumentBuilderFactory()
    {
        if (m_DocumentBuilderFactory != null)
            return m_DocumentBuilderFactory;

        // A non-null property value is cached, so later changes to the property are not seen; a
        // null value is read again on each call.
        m_DocumentBuilderFactory = System.getProperty(
                "javax.xml.parsers.DocumentBuilderFactory");
        return m_DocumentBuilderFactory;
    }

    /** Set the DocumentBuilderFactory classname */
    public void setDocumentBuilderFactory(String classname)
    {
        m_DocumentBuilderFactory = classname;
    }

    /** Set the parser namespace aware */
    public void setNamespaceAware(boolean aware)
    {
        // This affects only documents built or parsed later; an already cached document keeps its
        // setting.
        m_namespaceAware = aware;
    }

    /** Return true if the parser is namespace aware */
    public boolean isNamespaceAware()
    {
        return(m_namespaceAware);
    }

}
