package com.bradetec.ws.util.xml;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

import net.sf.saxon.om.NamespaceResolver;

/**
 * Prefix-to-URI map used both as a JAXP NamespaceContext and as a Saxon NamespaceResolver.
 */
public class NamespaceContextImpl implements NamespaceContext, NamespaceResolver
{
	public NamespaceContextImpl()
	{
		this.clearNamespaces();
	}
	
	/**
	 * Resets to the built-in prefixes, including the empty prefix mapped to the empty URI.
	 */
	public void clearNamespaces()
	{
		namespacesByPrefix_.clear();
		
		// write in defaults
		this.declareNamespace("xml", "http://www.w3.org/XML/1998/namespace");
		this.declareNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
		this.declareNamespace("saxon", "http://saxon.sf.net/");
		this.declareNamespace("xs", "http://www.w3.org/2001/XMLSchema");
		this.declareNamespace("", "");
	}
	
	/**
	 * Redeclaring a prefix replaces its earlier URI; null prefix or uri throws.
	 */
	public void declareNamespace(String prefix, String uri) throws IllegalArgumentException
	{
		if (prefix == null || uri == null)
		{
			throw new IllegalArgumentException("Namespace prefix or uri is null");
		}
		
		namespacesByPrefix_.put(prefix, uri);
	}
		
	public String getNamespaceURI(String prefix)
	{
		return (String)namespacesByPrefix_.get(prefix);
	}
	
	/**
	 * Several prefixes can share a URI, and the hashtable order decides which one is returned.
	 */
	public String getPrefix(String uri)
	{
		if (uri != null)
		{
		    for (Enumeration prefixes = namespacesByPrefix_.keys(); prefixes.hasMoreElements();)
		    {
		        String prefix = (String)prefixes.nextElement();
		        String uriForPrefix = (String)namespacesByPrefix_.get(prefix);
		        
		        if (uriForPrefix.equals(uri))
		        {
		            return prefix;
		        }
		    }
		}
		return null;
	}
	/// <summary>
	/// Returns an iterator over the prefixes that are bound to the supplied namespace URI
	/// </summary>
	/**
	* @param uri the namespace URI to be matched
	* @return an iterator over the prefixes that are bound to the supplied namespace URI
	*/
	public Iterator getPrefixes(String uri)
	{
		// A null URI yields an empty iterator rather than an exception.
		ArrayList prefixList = new ArrayList();
		
		if (uri != null)
		{
		    for (Enumeration prefixes = namespacesByPrefix_.keys(); prefixes.hasMoreElements();)
		    {
		        String prefix = (String)prefixes.nextElement();
		        String uriForPrefix = (String)namespacesByPrefix_.get(prefix);
		        
		        if (uriForPrefix.equals(uri))
		        {
		            prefixList.add(prefix);
		        }
		    }
		}
		
		return prefixList.iterator();
	}
	/// <summary>
	/// Get an iterator over all the prefixes registered in this namespace resolver
	/// </summary>
	/**
	* @return an iterator over the prefixes registered in this namespace resolver
	*/	
	public Iterator iteratePrefixes()
	{
		ArrayList prefixList = new ArrayList();
		
		for (Enumeration prefixes = namespacesByPrefix_.keys(); prefixes.hasMoreElements();)
		{
			String prefix = (String)prefixes.nextElement();
			prefixList.add(prefix);
		}
		
		return prefixList.iterator();
	}	
    
    /**
     * With useDefault false the empty prefix always resolves to the empty URI, whatever is
     * declared; a null prefix throws.
     */
    public String getURIForPrefix(String prefix, boolean useDefault)
    {
        if (prefix.length()==0 && !useDefault)
        {
            return "";
        }
        
        return (String)namespacesByPrefix_.get(prefix);
    }
    
    // keyed by prefix; several prefixes may map to the same namespace
	private Hashtable namespacesByPrefix_ = new Hashtable();	
}
