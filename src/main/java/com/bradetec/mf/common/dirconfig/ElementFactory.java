package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.xml.XMLDocumentHandler;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Creates directory elements, new or from their XML form.
 */
public final class ElementFactory
{
    private ElementFactory()
    {
    }

    /**
     * A new, writable element.
     */
    public static IDirElement createElement(String name, String type, String releaseVersion)
    {
        return new Element(name, type, releaseVersion);
    }

    /**
     * All ConfigElements of the XML document, in document order. With a domain name, a Domain
     * element of another name is refused.
     */
    public static IDirElement[] importElementsFromXML(String xml, String domainName) throws Exception
    {
        return parse(xml, domainName).getElements();
    }

    /**
     * The last ConfigElement of the XML document.
     */
    public static IDirElement importFromXML(String xml, String domainName) throws Exception
    {
        return parse(xml, domainName).getElement();
    }

    /**
     * The first ConfigElement of the given type in the XML document; null when there is none.
     */
    public static IDirElement importElementFromXML(String xml, String domainName, String type) throws Exception
    {
        IDirElement[] elements = importElementsFromXML(xml, domainName);
        for (int i = 0; i < elements.length; i++)
        {
            // A null type throws NullPointerException once there is one element; an element whose
            // type is null just does not match.
            if (type.equals(elements[i].getIdentity().getType()))
                return elements[i];
        }
        return null;
    }

    private static XMLDocumentHandler parse(String xml, String domainName) throws Exception
    {
        XMLDocumentHandler handler = new XMLDocumentHandler();
        handler.setDomainName(domainName);
        handler.setKeepElements(true);

        // A new factory on every call, so the features set below never reach any other parser.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With namespace awareness the handler gets namespace URIs and local names, not just
        // qualified names.
        factory.setNamespaceAware(true);
        // Secure processing, no external entities and no external DTD loading keep the parse from
        // reading any file or URL named in the XML.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        // CDATA sections carry string values, which the handler learns of as a lexical handler
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        // Any SAX or I/O failure reaches the caller through the declared Exception; no handler is
        // returned then.
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }
}
