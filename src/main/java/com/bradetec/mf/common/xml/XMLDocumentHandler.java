/*
 * Builds configuration elements from a SAX stream and, when a directory service is set, imports
 * each finished element into it. Start-tag events are dispatched by local name, and a stack of
 * open containers tracks where each new set, list, type or value belongs; an ElementID element
 * sits at the bottom. Sets and lists nested in a set are held as name-less placeholders until a
 * following AttributeName supplies their name. String values are deferred until CDATA text or the
 * next tag arrives. The service, domain and keep flag must be set before parsing, because
 * startDocument only creates the stack.
 */
package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDSImport;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.ITypeCollection;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX document handler implementation for MF configuration elements
 */
public class XMLDocumentHandler 
    extends DefaultHandler 
    implements ContentHandler, LexicalHandler
{
	/**
	 * Stack of open containers: the IDirElement from ElementID at the bottom, then attribute sets,
	 * lists, set types and NamedCollection placeholders that are waiting for a name.
	 */
	protected Stack elements;
	/**
	 * Set when a ConfigElement starts, so the next AttributeSet maps onto the element's own root
	 * attribute set instead of creating a nested one.
	 */
	protected boolean topAttributeSet;
	protected IDirectoryAdminService m_directoryService;
	protected Locator m_locator;
	protected String m_strDomain;
	protected IDirElement m_dirElement;
	/**
	 * Filled only while m_keepElements is true; holds every element that reaches its ConfigElement
	 * end tag, in document order.
	 */
	protected ArrayList m_elements;
	/**
	 * Collects text between startCDATA and endCDATA; it is emptied after each section is consumed.
	 */
	protected StringBuffer m_contentCDATA;
	protected boolean m_isCData;
	/**
	 * Queue of pending string attributes or items. startElement flushes any pending entry before a
	 * new Attribute can add one, so it holds at most one entry.
	 */
	protected ArrayList m_stringElements;
	boolean m_keepElements;
	
	/**
	 * The stack stays null until startDocument, so no element event may arrive before it.
	 */
	public XMLDocumentHandler()
	{
	    elements = null;
	    topAttributeSet = false;
	    m_directoryService = null;
	    m_locator = null;
	    m_strDomain = null;
	    m_dirElement = null;
	    m_elements = new ArrayList();
	    m_contentCDATA = new StringBuffer();
	    m_isCData = false;
	    m_stringElements = new ArrayList(1);
	    m_keepElements = false;
	}
	
	public void setDirectoryService( IDirectoryAdminService directoryService )
	{
	    m_directoryService = directoryService;
	}
	
	public void setDomainName( String name )
	{
	    m_strDomain = name;
	}
	
	public void setKeepElements( boolean keep )
	{
	    m_keepElements = keep;
	}
	
	public IDirElement getElement()
	{
	    return m_dirElement;
	}
	
	/**
	 * Returns a new array each call; it is empty unless setKeepElements(true) was called before
	 * parsing.
	 */
	public IDirElement[] getElements()
	{
	    IDirElement[] elements = new IDirElement[ m_elements.size() ];
	    m_elements.toArray( elements );
	    return elements;
	}
	
	
	/**********************************************************
	 * Implements ContentHandler methods
	 ***********************************************************/	
	public void setDocumentLocator( Locator locator )
	{
	    m_locator = locator;
	}
	
	public void startDocument() throws SAXException
	{
		elements = new Stack();
	}

	/**
	 * Only text inside CDATA sections is kept; plain character data between tags is dropped.
	 */
	public void characters(char[] ch, int start, int length)
	{
	    if ( m_isCData )
	        m_contentCDATA.append( ch, start, length );
	}
	
	/**
	 * Domain and Directory are checked before the main chain, and any failure from a helper is
	 * rethrown as a SAXParseException carrying the current parser position.
	 */
	public void startElement( String uri, String localpart, String rawname, Attributes attributes )
		throws SAXException
	{
	    try
	    {
			if ( localpart.equals( "Domain" ) )
			    checkDomain( attributes.getValue( "name" ) );
			 
			if ( localpart.equals( "Directory" ) )
			    createDirectory( attributes );
	
			if ( localpart.equals( "ConfigElement" ) )
				topAttributeSet = true;
			else
			{
			    // A string Attribute that received no CDATA is completed here with its value
			    // attribute before the next tag is handled.
			    if ( m_stringElements.size() == 1 )
			        addStringAttribute( null );
			    
			    if ( localpart.equals( "ElementID" ) )
			        createElement( attributes );
			    else if ( localpart.equals( "AttributeSet" ) )
			        createAttributeSet( attributes );
			    else if ( localpart.equals( "AttributeList" ) )
			        createAttributeList( attributes );
			    else if ( localpart.equals( "AttributeSetType" ) )
			        createAttributeSetType( attributes );
			    else if ( localpart.equals( "AttributeName" ) )
			        createAttributeName( attributes );
			    else if ( localpart.equals( "Attribute" ) )
			        createAttribute( attributes );
			    else if ( localpart.equals( "ListItem" ) )
			        createListItem( attributes );
			}
	    }
	    catch( Exception e )
	    {
	        throw new SAXParseException( e.getMessage(), m_locator, e );
	    }
	}

	/**
	 * Only container tags pop the stack; Attribute, ListItem and AttributeName push nothing, so
	 * they need no pop.
	 */
	public void endElement( String uri, String localpart, String rawname ) throws SAXException
	{
	    if ( m_stringElements.size() == 1 )
	        addStringAttribute( null );
	    
        if ( localpart.equals( "AttributeSet" ) )
	        elements.pop();
	    else if ( localpart.equals( "AttributeList" ) )
	        elements.pop();
	    else if ( localpart.equals( "AttributeSetType" ) )
	        elements.pop();
		else if ( localpart.equals( "ConfigElement" ) )
		{
		    // Once all nested containers have been popped, the element pushed for ElementID is
		    // back on top.
		    m_dirElement = (IDirElement)elements.peek();
		    if ( m_keepElements )
		        m_elements.add( m_dirElement );
		    
		    // Without a directory service, elements are only recorded in m_dirElement and, if
		    // kept, in m_elements.
		    if ( m_directoryService != null )
		   		addElementToDS( m_dirElement );
		    
			elements.pop();
		}
	}

	public void endDocument() throws SAXException
	{
	}
	
	/**********************************************************
	 * Implements LexicalHandler methods
	 ***********************************************************/
    public void startDTD(String name, String publicId, String systemId) throws SAXException {}

    public void endDTD() throws SAXException {}

    public void startEntity(String name) throws SAXException {}

    public void endEntity(String name) throws SAXException {}

    public void startCDATA() throws SAXException
    {
        m_isCData = true;
    }
    
    /**
     * Placeholder markers in the collected text are turned back into real CDATA delimiters, which
     * cannot appear literally inside a CDATA section. For example, "a]_MF_]>b" becomes "a]]>b".
     * The result becomes the value of the pending string attribute, so a CDATA section with no
     * pending string Attribute fails.
     */
    public void endCDATA() throws SAXException
    {
        m_isCData = false;
        String tmp = XMLStringWriter.replaceAll( m_contentCDATA.toString(), "<![_MF_CDATA[", "<![CDATA[" );
        String data = XMLStringWriter.replaceAll( tmp, "]_MF_]>", "]]>" );
        addStringAttribute( data );
        m_contentCDATA.setLength( 0 );
    }
    
    public void comment(char[] ch, int start, int length) throws SAXException {}


	/**********************************************************
	 * Private methods
	 ***********************************************************/
	
	private void addElementToDS( IDirElement dirElement )
		throws SAXException
	{
		try 
		{
		    ( (IDSImport)m_directoryService ).importedElement( dirElement.doneUpdate() );
		}
		catch (Exception e)
		{
		    cleanup();
		    throw new SAXParseException( e.getMessage(), m_locator, e );
		}
	}
	
	/**
	 * Requires a directory service. Creates any missing ancestors first, then the directory
	 * itself, and does nothing if the directory already exists.
	 */
	private void createDirectory( Attributes attributes )
	    throws SAXException
	{
	    if ( m_directoryService == null )
	        throw new SAXException( "Directory element can't be specified." );
	    
	    String dirName = attributes.getValue( "name" );
	    
	    try
	    {
	        if ( !checkDirectoryExistance( dirName ) )
	        {
	            buildParentDirectories( dirName );
	            m_directoryService.createDirectory( dirName );
	        }
	    }
	    catch (Exception ex)
	    {
	        throw new SAXException( ex.getMessage(), ex );
	    }
	}
	
	/**
	 * Builds absolute paths from every name component except the last and creates each one that is
	 * missing. For components [a, b, c] it checks "/a" and then "/a/b", leaving "c" to the caller.
	 */
	private void buildParentDirectories( String dirName )
		throws DirectoryServiceException, VersionOutofSyncException, ConfigException
	{
	    EntityName name = new EntityName( dirName );
	    String[] parentsList = name.getNameComponents();
	    String fullName = "";
	    
	    if ( parentsList.length == 0 )
	        return;
	    
	    for ( int i = 0; i < parentsList.length - 1; i++ )
	    {
	        fullName += "/" + parentsList[ i ];
	        if ( !checkDirectoryExistance( fullName ) )
		        m_directoryService.createDirectory( fullName );
	    }
	}
	
	/**
	 * A null identity means nothing exists under that name. An element with that name is treated
	 * as an error rather than as an existing directory.
	 */
	private boolean checkDirectoryExistance( String name )
		throws DirectoryServiceException, VersionOutofSyncException
	{
	    boolean exist = false;

	    IIdentity identity = m_directoryService.getIdentity( name );
	    if ( identity instanceof IElementIdentity )
	        throw new DirectoryServiceException( "Can't create directory, domain contain element with same name" );
	    
	    if ( identity != null )
	        exist = true;
	    
	    return exist;
	}
	
	/**
	 * The new element becomes the bottom of the stack for this ConfigElement; a missing attribute
	 * is passed on as null.
	 */
	private void createElement( Attributes attributes )
	{
	    String name = attributes.getValue( "name" );
	    String type = attributes.getValue( "type" );
	    String releaseVersion = attributes.getValue( "releaseVersion" );
	    
        IDirElement configElement = ElementFactory.createElement( name, type, releaseVersion );
		elements.push( configElement );
	}

	/**
	 * Handles three cases. The first set under a ConfigElement is the element's root set. A set
	 * inside a set has no name yet, so a type-1 placeholder holding the tag's attributes is
	 * pushed. A set inside a list is added as an unnamed item with an optional type. A placeholder
	 * still on top means the previous set or list never got its AttributeName.
	 */
	private void createAttributeSet( Attributes attributes )
	    throws AttributeSetTypeException, ReadOnlyException, ConfigException
	{
	    IAttributeSet attrSet = null;
	    
        if ( topAttributeSet )
		{
			attrSet = ( (IDirElement)elements.peek() ).getAttributes();
			// Clearing the flag makes any later AttributeSet in this element a nested one.
			topAttributeSet = false;
		}
		else 
		{
		    Object parent = elements.peek();
		    if ( parent instanceof IAttributeSet )
		    {
		        NamedCollection attrs = new NamedCollection( 1 );
		        attrs.setAttributes( attributes );
		        elements.push( attrs );
		    }
		    else if ( parent instanceof IAttributeList )
		    {
		        IAttributeSetType setType = null;
		        String type = attributes.getValue( "type" );
	            if ( type != null )
	            {
	                setType = getAttributeSetType( type );
	            }
	            
		    	attrSet = ((IAttributeList)parent).addNewAttributeSetItem( setType );
		    }
		    else if ( parent instanceof NamedCollection )
		    {
		        cleanup();
		        throw new ConfigException( "Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
		    }
		}
		
	    if ( attrSet != null )
	    	elements.push( attrSet );
	}
	

	/**
	 * Mirrors createAttributeSet: inside a set a type-0 placeholder waits for its name, and inside
	 * a list a new unnamed list item is pushed.
	 */
	private void createAttributeList( Attributes attributes )
		throws AttributeSetTypeException, ReadOnlyException, ConfigException
	{	    
	    IAttributeList attrList = null;
	    
	    Object parent = elements.peek();
	    
	    if ( parent instanceof IAttributeSet )
	    {
	        NamedCollection attrs = new NamedCollection( 0 );
	        attrs.setAttributes( attributes );
	        elements.push( attrs );
	    }
	    else if ( parent instanceof IAttributeList )
	    {
	        attrList =  ( ( IAttributeList )parent ).addNewAttributeListItem();
	    }
	    else if ( parent instanceof NamedCollection )
	    {
	        cleanup();
	        throw new ConfigException( "Parent element must have a name, which specified as 'name' attribute of AttributeName element.");
	    }
	    
	    if ( attrList != null )
	        elements.push( attrList );
	}
	

	/**
	 * Reuses an existing set type of that name or creates one, and pushes it so that following
	 * AttributeName tags add names to it.
	 */
	private void createAttributeSetType( Attributes attributes )
		throws ReadOnlyException, ConfigException, AttributeSetTypeException
	{
	    if ( elements.peek() instanceof NamedCollection )
	    {
	        cleanup();
	        throw new ConfigException( "Parent element must have a name, which specified as 'name' attribute of AttributeName element.");	        
	    }
	    
	    IAttributeSetType attrSetType = getAttributeSetType( attributes.getValue( "name" ) );
	    if ( attrSetType != null )
			elements.push( attrSetType );
	}
	
	/**
	 * The current stack top must be an ITypeCollection. The type is looked up first and created
	 * only if the lookup returns null.
	 */
	private IAttributeSetType getAttributeSetType( String type )
		throws AttributeSetTypeException, ReadOnlyException, ConfigException
	{
	    ITypeCollection parent = (ITypeCollection)elements.peek();
	    
        IAttributeSetType attrSetType = parent.getAttributeSetType( type );
        if ( attrSetType == null )
        {
            attrSetType = parent.createAttributeSetType( type );
        }
        return attrSetType;
	}
	


	/**
	 * The type attribute must be present; a missing one fails on equalsIgnoreCase and is reported
	 * through startElement. Types that match none of the branches are ignored.
	 */
	private void createAttribute( Attributes attributes )
		throws AttributeSetTypeException, ReadOnlyException, ConfigException
	{
		if ( elements.peek() instanceof NamedCollection )
		{
	        cleanup();
	        throw new ConfigException( "Parent element must have a name, which specified as 'name' attribute of AttributeName element.");	        
		}
		
		String name = attributes.getValue( "name" );
		String value = attributes.getValue( "value" );
		String type = attributes.getValue( "type" );
		
		IAttributeSet parent = (IAttributeSet)elements.peek();
		
		if ( type.equalsIgnoreCase( "integer" ) )
		{
			// A missing value defaults to zero, false, an empty string or the epoch date. A
			// malformed number throws, and startElement wraps the exception.
			parent.setIntegerAttribute( name, new Integer( ( value == null ) ? "0" : value ) );
		}
		else if ( type.equalsIgnoreCase( "long" ) )
		{
			parent.setLongAttribute( name, new Long( ( value == null ) ? "0" : value ) );
		}
		else if ( type.equalsIgnoreCase( "boolean" ) )
		{
			parent.setBooleanAttribute( name, new Boolean( ( value == null ) ? "false" : value ) );
		}
		else if ( type.equalsIgnoreCase( "bigdecimal" ) )
		{
			parent.setDecimalAttribute( name, new BigDecimal( ( value == null ) ? "0" : value ) );
		}
		else if ( type.equalsIgnoreCase( "string" ) )
		{
		    String strValue = ( value == null ) ? "" : value;
		    // String values are not stored yet, so a following CDATA section can replace the value
		    // attribute; addStringAttribute writes them later.
		    m_stringElements.add( new StringAttributeInfo( name, strValue, parent ) );
		}
		else if ( type.equalsIgnoreCase( "reference" ) )
		{
			parent.setReferenceAttribute( name, new Reference( ( value == null )? "": value ) );
		}
		else if ( type.equalsIgnoreCase( "bytes" ) )
		{
			byte[] bytes = ByteStringConverter.getBytesFromString(( ( value == null )? "": value ));
			parent.setBytesAttribute( name, bytes );
		}
		else if ( type.equalsIgnoreCase( "date" ) )
		{
			// Uses the Date(String) constructor, so value must be in a form that constructor can
			// parse.
			parent.setDateAttribute( name, new Date( ( value == null ) ? "January 1, 1970" : value ) );
		}
	}
	
	/**
	 * Same conversions as createAttribute, but values are appended to the list on top of the
	 * stack. String items are queued with an empty name, since list items have none.
	 */
	private void createListItem( Attributes attributes )
		throws ReadOnlyException, ConfigException
	{
		if ( elements.peek() instanceof NamedCollection )
		{
	        cleanup();
	        throw new ConfigException( "Parent element must have a name, which specified as 'name' attribute of AttributeName element.");	        
		}
		
		String value = attributes.getValue( "value" );
		String type = attributes.getValue( "type" );
		
		IAttributeList parent = (IAttributeList)elements.peek();
		
		if ( type.equalsIgnoreCase( "integer" ) )
		{
			parent.addIntegerItem( new Integer( ( value == null ) ? "0" : value ) );
		}
		else if ( type.equalsIgnoreCase( "long" ) )
		{
			parent.addLongItem( new Long( ( value == null ) ? "0" : value ) );
		}
		else if ( type.equalsIgnoreCase( "boolean" ) )
		{
			parent.addBooleanItem( new Boolean( ( value == null ) ? "false" : value ) );
		}
		else if ( type.equalsIgnoreCase( "bigdecimal" ) )
		{
			parent.addDecimalItem( new BigDecimal( ( value == null ) ? "0" : value ) );
		}
		else if ( type.equalsIgnoreCase( "string" ) )
		{
	        String strValue = ( value == null ) ? "" : value;
		    m_stringElements.add( new StringAttributeInfo( "", strValue, parent ) );
		}
		else if ( type.equalsIgnoreCase( "reference" ) )
		{
			parent.addReferenceItem( new Reference( ( value == null )? "": value ) );
		}
		else if ( type.equalsIgnoreCase( "bytes" ) )
		{
			byte[] bytes = ByteStringConverter.getBytesFromString( ( ( value == null )? "": value ) );
			parent.addBytesItem( bytes );
		}
		else if ( type.equalsIgnoreCase( "date" ) )
		{
			parent.addDateItem( new Date( ( value == null ) ? "January 1, 1970" : value ) );
		}		
	}
	
	private void createNewListItem( Object parent, Attributes attributes )
	{
	}

	private void createDeletedListItem( Object parent, Attributes attributes )
	{
	}
	
	/**
	 * Under a placeholder, the placeholder is popped and replaced by the real named set or list.
	 * Under a set type, the name is recorded in that type. In any other position the tag is
	 * ignored.
	 */
	private void createAttributeName( Attributes attributes )
		throws ReadOnlyException, AttributeSetTypeException, ConfigException
	{
	    Object parent = elements.peek();
	    
	    if ( parent instanceof NamedCollection )
	    {
	        NamedCollection attrs = (NamedCollection)elements.pop();
	        createNamedCollection( attributes.getValue( "name" ), attrs );
	    }
	    else if ( parent instanceof IAttributeSetType )
	    {
	        ( (IAttributeSetType)parent ).addAttributeName( attributes.getValue( "name" ) );
	    }
	}
	
	/**
	 * After the pop, the stack top is the parent set. Type 0 creates a list; any other type
	 * creates a set, resolving its optional type from the parent.
	 */
	private void createNamedCollection( String name, NamedCollection attrs )
		throws AttributeSetTypeException, ReadOnlyException, ConfigException
	{
	    Object parent = elements.peek();
	    
	    if ( attrs.getType() == 0 )
	    {
	        IAttributeList attrList = ( ( IAttributeSet )parent ).createAttributeList( name );
	        elements.push( attrList );
	    }
	    else
	    {
	        IAttributeSetType setType = null;
	        String type = attrs.getValue( "type" );
            if ( type != null )
            {
                setType = getAttributeSetType( type );
            }

	        IAttributeSet attrSet = ( ( IAttributeSet )parent ).createAttributeSet( name, setType );
	        elements.push( attrSet );
	    }
	    
	}
	
	/**
	 * When no domain was configured, every Domain tag is accepted.
	 */
	private void checkDomain( String domainName )
	    throws InvalidXMLException
	{
	    if ( m_strDomain == null )
	        return;
	    
	    if ( !domainName.equals( m_strDomain ) )
	        throw new InvalidXMLException( "Can't import data from different domain" );
	    
	}
	
	/**
	 * A null value means use the value attribute captured when the string Attribute started;
	 * otherwise the CDATA text is used. Writes a named attribute to a set or appends an item to a
	 * list, then clears the queue. Called with nothing pending, it rejects the text.
	 */
	private void addStringAttribute( String value )
	    throws SAXException
	{
	    if ( m_stringElements.size() == 0 )
	        throw new SAXException( "(#PCDATA) can be entered for 'string' type only." );
	    
	    StringAttributeInfo attrInfo = (StringAttributeInfo)m_stringElements.get( 0 );
	    Object parent = attrInfo.getParent();
	    
	    if ( value == null )
	        value = attrInfo.getValue();
	    
	    try
	    {
		    if ( parent instanceof IAttributeSet )
		    {
			    ( (IAttributeSet)parent).setStringAttribute( attrInfo.getName(), value );
		    }
		    else if ( parent instanceof IAttributeList )
		    {
	            ( (IAttributeList)parent).addStringItem( value );
		    }
	    }
	    catch ( Exception ex )
	    {
	        throw new SAXException( ex );
	    }
	    
	    m_stringElements.clear();
	}
	
	/**
	 * After this the stack is null and the service reference is gone, so parsing cannot continue.
	 * A new parse recreates the stack but needs the service set again.
	 */
	private void cleanup()
	{
	    elements.removeAllElements();
	    elements = null;
	    if ( m_directoryService != null )
	        m_directoryService = null;

	    m_dirElement = null;
	    m_locator = null;
	}
	
	/**
	 * Placeholder for a set or list whose name comes from a later AttributeName: type 0 stands for
	 * a list, 1 for a set. It copies the start tag's attributes, keyed by local name.
	 */
	class NamedCollection
	{
	    private HashMap m_attrs;
	    private int m_collectionType;
	    
	    NamedCollection( int type )
	    {
	        m_attrs = null;
	        m_collectionType = type;
	    }
	    
	    private void setAttributes( Attributes attrs )
	    {
	        // Copies the attributes because the SAX Attributes object is only valid during its
	        // startElement call.
	        m_attrs = new HashMap( attrs.getLength() );
	        for ( int i = 0; i < attrs.getLength(); i++ )
	            m_attrs.put( attrs.getLocalName( i ), attrs.getValue( i ) );
	    }
	    
	    private String getValue( String attrName )
	    {
	        return (String)m_attrs.get( attrName );
	    }
	    
	    private int getType()
	    {
	        return m_collectionType;
	    }
	}

	/**
	 * Pending string value: the attribute name (empty for list items), the value taken from the
	 * tag, and the set or list that will receive it.
	 */
	class StringAttributeInfo
	{
		private String m_attrName;
		private String m_attrValue;
		private Object m_attrParent;
		
		StringAttributeInfo( String name, String value, Object parent )
		{
		    m_attrName = null;
		    m_attrValue = null;
		    m_attrParent = null;
		    
		    m_attrName = name;
		    m_attrValue = value;
		    m_attrParent = parent;
		}
		
		protected String getName()
		{
		    return m_attrName;
		}
		
		protected String getValue()
		{
		    return m_attrValue;
		}
		
        protected Object getParent()
        {
            return m_attrParent;
        }
	}
}
