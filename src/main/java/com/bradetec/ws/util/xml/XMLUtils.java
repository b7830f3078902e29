/*
 * Holds one Saxon configuration, a namespace context and a transformer factory, and uses them for
 * XPath, XSLT and tree building. Namespaces added through setNamespaces go into the shared
 * context, which every XPath evaluation uses. Documents parsed from strings or readers are built
 * on the instance configuration. The static factory methods return fresh library factories that
 * are not tied to the instance's settings.
 */
package com.bradetec.ws.util.xml;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.event.Builder;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;
import net.sf.saxon.xpath.JAXPXPathStaticContext;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.xpath.XPathExpressionImpl;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLUtils
{
	public XMLUtils() throws TransformerConfigurationException
	{    		
	    // Starts from the default prefixes (xml, xsl, saxon, xs and the empty prefix), which later
	    // setNamespaces calls can add to or override.
	    m_namespaceContext = new NamespaceContextImpl();  // put in default namespaces
	    
		// whitespace stripping is turned off
	    m_tfrmFactory = new TransformerFactoryImpl(m_configuration);
	    
	    // m_configuration is set by its field initializer before this constructor body runs, so
	    // the factory shares the configuration that computeXPath and createNodeInfo use to build
	    // documents.
	    m_tfrmFactory.setAttribute("http://saxon.sf.net/feature/version-warning", false);
	    // Keeps whitespace-only text nodes in source documents, so XSLT output keeps them too.
	    m_tfrmFactory.setAttribute("http://saxon.sf.net/feature/strip-whitespace", "none");
	}
	
	/**
	 * Each entry is declared as prefix to URI. An existing prefix is replaced, and a null key or
	 * value makes declareNamespace throw IllegalArgumentException. A null map does nothing.
	 */
	public void setNamespaces(Map nameSpaces)
	{	
	    if (nameSpaces != null)
	    {		
	    	for (Iterator namespaceIter = nameSpaces.keySet().iterator(); namespaceIter.hasNext(); )
	    	{
	    		String prefix = (String) namespaceIter.next();			
	    		String uri = (String)nameSpaces.get(prefix);
	    		
	    		m_namespaceContext.declareNamespace(prefix, uri);
	    	}
	    }    
	}

	/**
	 * Same as the Map form, but it reads prefix and URI pairs from Namespace objects. A null list
	 * does nothing.
	 */
	public void setNamespaces(List nameSpaces)
	{	
	    if (nameSpaces != null)
	    {
	    	for (Iterator namespaceIter = nameSpaces.iterator(); namespaceIter.hasNext();)
	    	{
	    		Namespace ns = (Namespace)namespaceIter.next();
	    		m_namespaceContext.declareNamespace(ns.getPrefix(), ns.getNamespaceUri());
	    	}
	    }
	}
	    	

    /******************************************************************************
     * Parses the string into a document and evaluates the XPath against it.
    * ****************************************************************************/
    public Value computeXPath(String value, String xpathExpression) throws TransformerException
    {		
	InputSource is = new InputSource(new StringReader(value));
	SAXSource ss = new SAXSource(is);    
	// Parses the string with the instance configuration, and the expression is then evaluated with
	// the document node as its context.
	NodeInfo node = m_configuration.buildDocument(ss);
    	return computeXPath(node, xpathExpression);
    }
    
    /******************************************************************************
     * Evaluates the XPath against the document that owns the element.
    * ****************************************************************************/
    public Value computeXPath(Element value, String xpathExpression) throws TransformerException
    {
    	// we need to create a wrapper around the document in order to support XPath evaluation
    	DocumentWrapper node = new DocumentWrapper(value.getOwnerDocument(), "", m_configuration);
    
        // The wrapper covers the element's whole owner document, so the context node is the
        // document root, not the element. Relative paths are resolved from the root.
        return computeXPath(node, xpathExpression);
    } 

    
    /******************************************************************************
     * Evaluates the XPath expression and retrieves the results as a sequence.
     * ****************************************************************************/
    public Value computeXPath(NodeInfo nodeInfo, String xpathExpression) throws TransformerException
    {		    
	// The evaluator uses the node's own configuration, which can differ from the instance
	// configuration when a NodeInfo built elsewhere is passed in.
	XPathEvaluator xpe = new XPathEvaluator(nodeInfo.getConfiguration());
	JAXPXPathStaticContext staticContext = xpe.getStaticContext();
	
	// Turns on XPath 1.0 backwards-compatibility mode for the expression.
	staticContext.setBackwardsCompatibilityMode(true);
	
	// Prefixes in the expression resolve through the shared context, so they must be declared with
	// setNamespaces before this call.
	staticContext.setNamespaceContext(m_namespaceContext);		
	
	XPathExpressionImpl expr = xpe.createExpression(xpathExpression);
	
	expr.setContextNode(nodeInfo);    
	
    SequenceIterator iter = expr.rawIterator(nodeInfo);        
	// Reads the whole result sequence eagerly into a SequenceExtent, so the returned value does
	// not depend on the live iterator.
	return new SequenceExtent(iter);        
    }
        
    /************************************************************************************
     * Applies the given stylesheet source to the document string.
     **********************************************************************************/    
    public String computeXSLT(String doc, StreamSource xsltSS) throws TransformerException
    {  
	StreamSource xsltDoc = new StreamSource(new StringReader(doc));

	// Compiles the stylesheet again on every call. No compiled Templates are kept between calls.
	Transformer transformer = m_tfrmFactory.newTransformer(xsltSS);
	
	// Perform the transformation on the input document

	StringWriter result = new StringWriter();
	transformer.transform(xsltDoc, new StreamResult(result));
		
	return result.toString();
    }
    
    /** This version takes in the XSLT stylesheet as a string
     * @param doc
     * @param xsltExpression
     * @return
     * @throws TransformerException
     */
    public String computeXSLT(String doc, String xsltExpression) throws TransformerException
    {  
	    StreamSource xsltDoc = new StreamSource(new StringReader(doc));
	    StreamSource xsltSS = new StreamSource(new StringReader(xsltExpression));

		// The stylesheet text is parsed and compiled on each call, and the output is collected
		// into a String.
		Transformer transformer = m_tfrmFactory.newTransformer(xsltSS);
		
		// Perform the transformation on the input document
	
		StringWriter result = new StringWriter();
		transformer.transform(xsltDoc, new StreamResult(result));
			
		return result.toString();
    }

    public String computeXSLT(Source docSource, Reader inputStream) throws TransformerException
    {      
        InputSource xslt = new InputSource(inputStream);
        SAXSource xsltSS = new SAXSource(xslt);
    	
    	// Reads the stylesheet through a SAX source over the reader, then applies it to the given
    	// document source.
    	Transformer transformer = m_tfrmFactory.newTransformer(xsltSS);
    	
    	// Perform the transformation on the input document
    
    	StringWriter result = new StringWriter();
    	transformer.transform(docSource, new StreamResult(result));
    	
    	return result.toString();	        
    }
    

    /******************************************************************************
     * Builds a Saxon tree from the reader and returns the DOM document wrapping it.
     *****************************************************************************/
    public Document createDOMDocument(Reader rdr) throws TransformerException
    {
	    NodeInfo n = createNodeInfo(rdr);
	    Node node = getDOMNode(n);
	    // Returns the owner document of the DOM wrapper around the built tree.
	    return node.getOwnerDocument();
    }

    /******************************************************************************
     * Builds a Saxon tree from the reader.
    * ****************************************************************************/    
    public NodeInfo createNodeInfo(Reader rdr) throws TransformerException   
    {		
	    SAXSource inputDocSource = new SAXSource(new InputSource(rdr));
	    // Builds the tree on the instance configuration, so the result can be used with the
	    // evaluators and transformers created here.
	    NodeInfo nodeInfo = Builder.build(inputDocSource, null, m_configuration);

	    return nodeInfo;
    }

    /******************************************************************************
     * Wraps a Saxon NodeInfo as a DOM node.
     ******************************************************************************/
    public static Node getDOMNode(NodeInfo n)
    {
	    return NodeOverNodeInfo.wrap(n);
    }

    /**
     * Returns a new factory with its own configuration. Only the version warning is turned off;
     * whitespace stripping is not set, unlike the instance factory.
     */
    public static TransformerFactory getTransformerFactory()
    {	
    	TransformerFactoryImpl factory = new TransformerFactoryImpl();
    	factory.setAttribute("http://saxon.sf.net/feature/version-warning", false);    		
    	return factory;
    }   
   
        
    /**
     * Each call returns a new Xerces parser factory.
     */
    public static SAXParserFactory getSAXParserFactory()
    {
        return new SAXParserFactoryImpl();
    }

    public static DocumentBuilderFactory getDocumentBuilderFactory()
    {
        return new DocumentBuilderFactoryImpl();
    }

    private TransformerFactory m_tfrmFactory;
    private NamespaceContextImpl m_namespaceContext;
    /**
     * Shared by the transformer factory and by document building, so trees built here are
     * compatible with the transformers.
     */
    private Configuration m_configuration = new Configuration();
}
