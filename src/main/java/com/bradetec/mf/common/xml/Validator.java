package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Parses an XML document of configuration elements into a directory service: the elements go
 * through an XMLDocumentHandler to the service's import. One handler serves all parses of this
 * validator, so a document can be read again (resetXMLData) with the state of the previous pass.
 */
public class Validator
{
    private Reader m_reader;
    private XMLReader m_parser;
    private boolean m_validation;
    private IDirectoryAdminService m_directoryService;
    private XMLDocumentHandler m_handler;

    public Validator(Reader reader)
    {
        m_reader = reader;
    }

    public void createSAXParser()
    {
        // Dropping the parser makes the next parseData build a new one using the current
        // validation setting.
        m_parser = null;
    }

    public void setDirectoryService(IDirectoryAdminService directoryService)
    {
        m_directoryService = directoryService;
    }

    /**
     * With validation on, the parser also checks the document against its DTD, if it has one.
     */
    public void setValidation(boolean validation)
    {
        // Read only when a parser is built. Once one exists, call createSAXParser for a change to
        // take effect.
        m_validation = validation;
    }

    /**
     * Creates the handler the elements pass through; a Domain element of another name than
     * domainName is refused.
     */
    public void setContentHandler(String domainName)
    {
        // The handler takes the directory service set so far, so setDirectoryService must come
        // first.
        m_handler = new XMLDocumentHandler();
        m_handler.setDomainName(domainName);
        m_handler.setDirectoryService(m_directoryService);
    }

    public void resetXMLData(Reader reader)
    {
        m_reader = reader;
    }

    /**
     * @exception InvalidXMLException if the document cannot be parsed or imported
     */
    public void parseData() throws DirectoryServiceException
    {
        if (m_handler == null)
            setContentHandler(null);
        try
        {
            if (m_parser == null)
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setValidating(m_validation);
                // Secure processing and no external entities keep the parser from fetching files
                // or URLs the document names.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                if (!m_validation)
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                m_parser = factory.newSAXParser().getXMLReader();
            }
            // Set on every parse because setContentHandler may have made a new handler since the
            // parser was built.
            m_parser.setContentHandler(m_handler);
            m_parser.setErrorHandler(m_handler);
            // The handler also receives lexical events such as CDATA sections, where
            // ElementBuilder puts string values.
            m_parser.setProperty("http://xml.org/sax/properties/lexical-handler", m_handler);
            m_parser.parse(new InputSource(m_reader));
        }
        catch (SAXException e)
        {
            // A DirectoryServiceException from the import comes wrapped in the SAXException. It is
            // unwrapped so callers see the service's own failure.
            Exception cause = e.getException();
            if (cause instanceof DirectoryServiceException)
                throw (DirectoryServiceException) cause;
            throw new InvalidXMLException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new InvalidXMLException(e.toString());
        }
        catch (javax.xml.parsers.ParserConfigurationException e)
        {
            throw new InvalidXMLException(e.toString());
        }
    }
}
