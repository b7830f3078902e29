package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.ConfigServerUtility;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IInitialValues;
import com.bradetec.mf.common.xml.XMLStringWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.DeferredTextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class InitialValuesImpl implements IInitialValues {
	// node types
	private static final int TYPE_MAP = 0;
	private static final int TYPE_LIST = 1;
	private static final int TYPE_VALUE = 2;

	// document tags
	private static final String DOCUMENT_ELEMENT_NAME = "initialValues";
	
	// attribute tags
	private static final String TYPE_ATTR_NAME = "type";
	private static final String VERSION_ATTR_NAME = "version";

	private File m_file = null; 
	private Document m_document = null; 
	private IConfigServer m_server = null;

	public InitialValuesImpl( String type, String version, IConfigServer server ) throws IllegalArgumentException, ParserConfigurationException {
		if ( type == null || type.trim().length() == 0 ) {
			throw new IllegalArgumentException ( "Type is not defined" );			
		}

		if ( version == null || version.trim().length() == 0 ) {
			throw new IllegalArgumentException ( "Version is not defined" );			
		}
		
		m_server = server;
		
	    // Any failure to find the type is rethrown as IllegalArgumentException carrying only the
	    // message.
	    try {
			confirmType ( type, version );			
	    } catch ( Exception e ) {
			throw new IllegalArgumentException ( e.getMessage() );            
	    }
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The root element carries the type and version attributes, which the file-based
		// constructor later requires.
		m_document = builder.getDOMImplementation().createDocument ( "www.vendor.example", DOCUMENT_ELEMENT_NAME, null);
		m_document.getDocumentElement().setAttribute(TYPE_ATTR_NAME, type);
		m_document.getDocumentElement().setAttribute(VERSION_ATTR_NAME, version);
	}

	public InitialValuesImpl( File file, IConfigServer server ) throws Exception {
		m_file = file; 
		// The bytes are decoded with the platform default charset.
		m_document = getDocument(new String(readFile(file.toString())));
		m_server = server;
		
		// Attributes that are absent, or hold only whitespace, read as null through
		// getType/getVersion.
		if ( getType() == null ) {
			throw new Exception ( "Type information missing from '" + file + "'" );
		} 
		if ( getVersion() == null ) {
			throw new Exception ( "Version information missing from '" + file + "'" );
		} 
		// The type and version must exist on the server. If they don't, the exception propagates
		// to the caller unchanged, unlike the other constructor.
		confirmType ( getType(), getVersion() );			
	}

	/**
	 * @return - the type of config
	 */
	public String getType() {
		String value = m_document.getDocumentElement().getAttribute(TYPE_ATTR_NAME);
		return ( value != null && value.trim().length() > 0? value.trim() : null );
	}

	/**
	 * @return - the version of the config
	 */
	public String getVersion() {
		String value = m_document.getDocumentElement().getAttribute(VERSION_ATTR_NAME);
		return ( value != null && value.trim().length() > 0? value.trim() : null );
	}
	
	/**
	 * @see com.bradetec.mx.config.IInitialValues#isNew()
	 */
	public boolean isNew() {
		return m_file == null;
	}
	
	// ========================================================================
	//	 I M P L E M E N T A T I O N
	// ========================================================================	

	/**
	 * @see com.bradetec.mx.config.IInitialValues#pathIterator()
	 */
	public Iterator pathIterator() {
		return null;
	}
	
	public Object get( IConfigPath attrPath) {
		Element node = m_document.getDocumentElement();
		for ( int i=0; i<attrPath.size(); i++) {
			String attrName = attrPath.getComponent(i);
			node = getChildElement ( node, attrName ); 
			if ( node == null ) {
				return null;
			}
		}
		return getValueFromNode ( node );
	}
	
	public void set( IConfigPath attrPath, Object value ) {
		Element node = m_document.getDocumentElement();
		for ( int i=0; i<attrPath.size(); i++) {
			String attrName = attrPath.getComponent(i);
			// Missing elements along the path are created, so an empty document can take a deep
			// path such as A.B.C in one call.
			Element childNode = getChildElement ( node, attrName );
			if ( childNode == null ) {
				childNode = m_document.createElement ( attrName );
				node.appendChild( childNode );
			}
			node = childNode;
		}
		// The text node starts with the last path component and is overwritten at once with the
		// value. Any text the element already holds is removed first, so get() returns the new
		// value.
		NodeList oldChildren = node.getChildNodes();
		for ( int j=oldChildren.getLength()-1; j>=0; j-- ) {
			if ( oldChildren.item(j) instanceof Text ) {
				node.removeChild( oldChildren.item(j) );
			}
		}
		Node valueNode = m_document.createTextNode ( attrPath.getLastComponent() );	
		// A null value throws NullPointerException here, after any missing elements have already
		// been added to the path.
		valueNode.setNodeValue(value.toString());
		node.appendChild( valueNode );
	}

	public Object remove( IConfigPath attrPath ) {
		Element node = m_document.getDocumentElement();
		for ( int i=0; i<attrPath.size(); i++) {
			String attrName = attrPath.getComponent(i);
			node = getChildElement ( node, attrName ); 
			if ( node == null ) {
				return null;
			}
		}
		Object res = getValueFromNode( node );
		Node parent = node.getParentNode( );
		if ( parent != null ) {
			
			parent.removeChild( node );

			// Remove any parsed text nodes left in the parent.
			NodeList parentChildren = parent.getChildNodes();			
			// Walks backwards because removing a child shifts the later indexes of the live
			// NodeList.
			for ( int j=parentChildren.getLength()-1; j>=0; j-- ) {
				Node aChild = parentChildren.item(j);
				// Removes every parsed text node from the parent, which includes indentation
				// whitespace read from a file, so the parent can count as empty below. Text nodes
				// created by set() are a different class and stay.
				if ( aChild instanceof DeferredTextImpl ) {
					parent.removeChild( aChild );
				}
			}
			// If the parent is left without children we'll delete it too.
			if ( !parent.hasChildNodes() && parent.getParentNode() != null && parent != m_document.getDocumentElement() ) {
				parent.getParentNode().removeChild(parent);
			}
		}
		return res;
	}
	
	public void validate() throws ConfigServiceException {
	}
	
	public void save() throws Exception {
		if( isNew() ) {
			throw new Exception( "File is new - use saveAs to specify file name" );
		}
		saveAs( m_file );
	}
	
	public void saveAs( File file ) throws Exception {
		// m_file is replaced before writing, so a failed write still leaves save() pointing at the
		// new file.
		m_file = file;
		writeFile( m_file, this.toString() );
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" ?>").append("\r\n");
		toString(sb, 0, m_document.getDocumentElement());
		return sb.toString();
	}
	
	// ========================================================================
	//	 P R I V A T E  & P R O T E C T E D	 M E T H O D S
	// ========================================================================	

	/**
	 * See if the IV File type/version given is found within the Configuration Store.
	 * @param type
	 * @param version
	 * @throws Exception
	 */
	
	private void confirmType ( String type, String version ) throws Exception {
		try {
			m_server.loadConfigType(type, version);
		} catch ( ConfigServiceException e ) {
			throw new Exception ( "ConfigType '" + type + "' v" + version + " is not in the DS" );
		}
	}

	/**
	 * Takes the parent element and returns the named child Element.
	 * @param parent
	 * @param name - the name of the child require.
	 * @return Element - the element with specified name if it exists. null if doesn't exist
	 */
	private Element getChildElement ( Element parent, String name ) {
		NodeList child = parent.getChildNodes();
		for ( int i=0; i<child.getLength(); i++ ) {
			Node aChild = child.item(i);
			// Matches on node name only and returns the first match, so duplicate sibling names
			// hide every copy after the first. A path component equal to "#text" would fail on the
			// cast.
			if ( aChild.getNodeName().equals(name) ) {
				return ( Element )aChild;
			}			
		}
		return null;
	}
	
	/**
	 * Returns string representation off this IV.
	 * @param sb
	 * @param indent
	 * @param parent
	 */
	private void toString ( StringBuffer sb, int indent, Element parent ) {
		// Each nesting level indents by four spaces, so depth 2 gets eight spaces.
		sb.append( pad(indent) ).append("<").append(parent.getNodeName());
		
		// Now if this is a value we just want it on one line.
		Object value = getValueFromNode ( parent );
		if ( value != null )  {
			// Value text and attribute values are XML escaped before they are appended.
			sb.append(">").append(XMLStringWriter.escape(value.toString())).append("</").append(parent.getNodeName()).append(">").append("\r\n");
		} else {
			// Add attributes... if any
			NamedNodeMap attr = parent.getAttributes();
			if ( attr != null && attr.getLength() > 0 ) {
				for ( int i=0; i<attr.getLength(); i++ ) {
					Attr aAttr = (Attr) attr.item(i);
					sb.append(" ");
					sb.append(aAttr.getName()).append("=").append('"').append(XMLStringWriter.escape(aAttr.getValue())).append('"');
				}
			}
			sb.append(">").append("\r\n");
			
			// recurse the children
			NodeList children = parent.getChildNodes();
			for ( int i=0; i<children.getLength(); i++ ) {
				// Only element children are written. Whitespace text from the parsed input is
				// dropped, and pad() supplies the indentation instead.
				if ( children.item(i) instanceof Element ) {
					toString ( sb, indent+1, (Element ) children.item(i) );
				}
			}
			sb.append( pad(indent) ).append("</").append(parent.getNodeName()).append(">").append("\r\n");
		}
	}

	/**
	 * Returns the pad characters for formating.
	 * @param indent
	 * @return String of pad characters.
	 */
	private String pad ( int indent ) {
		StringBuffer sb = new StringBuffer();
		for ( int i=0; i<indent; i++ ) {
			sb.append("    ");
		}
		return sb.toString();
	}
	
	protected static Element getDocumentElement( String content ) throws Exception {
		Document document = getDocument(	content );
		return document.getDocumentElement();
	}
	
	protected static byte[] readFile( String filename ) throws Exception {
		File file = new File( filename );
		FileInputStream fis = null;
		try {
			if( !file.exists() ) {
				throw new Exception( "File '" + file + "' does not exist" );
			}
			fis = new FileInputStream(file);
			// The buffer is sized from available() and filled by a single read(), so the whole
			// file must arrive in one call.
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			return buf;
		} finally {
			if( fis != null ) {
				fis.close();
			}
		}
	}
	
	protected static void writeFile( File file, String content ) throws Exception {
		File parent = file.getParentFile();
		if ( parent != null ) {
			parent.mkdirs();
		}
		
		Writer writer = null;
		try {
			writer = new FileWriter(file);
			writer.write ( content );
			writer.flush();
		} finally {
			if( writer != null ) {
				writer.close();
			}
		}
	}
	
	
	public static final IConfigType attach( IConfigServer server, String url ) throws Exception {
		String content = new String(readFile(url));
		Element element = getDocumentElement(content);
		
		String type = element.getAttribute ( TYPE_ATTR_NAME );
		String version = element.getAttribute( VERSION_ATTR_NAME );
		
		// getAttribute returns an empty string rather than null for a missing attribute, so an
		// empty type or version passes these checks and goes on to the lookup.
		if ( type == null ) {
			throw new Exception ( "Type information missing from '" + url + "'" );
		} 
		
		if ( version == null ) {
			throw new Exception ( "Version information missing from '" + url + "'" );
		}
		
		IConfigType configType = server.loadConfigType( type, version );
		if ( configType != null ) {
			// set the default values
			((ConfigTypeImpl)configType).setInitialValues ( content );	
		} else {
			throw new Exception ( "Type '" + type + "' v" + version + " not found in DS" );
		}
		return configType;	
	}
	
	public static final IConfigType attach( IConfigType configType, String url ) throws Exception {
		String content = new String(readFile(url));
		Element element = getDocumentElement(content);
		
		String type = element.getAttribute ( TYPE_ATTR_NAME );
		String version = element.getAttribute( VERSION_ATTR_NAME );
		
		if ( type == null ) {
			throw new Exception ( "Type information missing from '" + url + "'" );
		} 
		
		if ( version == null ) {
			throw new Exception ( "Version information missing from '" + url + "'" );
		}
		
		// The type and version read from the file are used only in messages and are never compared
		// with configType.
		if ( configType == null ) {
			throw new Exception ( "Type '" + type + "' v" + version + " not found in DS" );
		}
		// set the default values
		((ConfigTypeImpl)configType).setInitialValues ( content );	
		return configType;	
	}
	
	/**
	 * Assigns the attribute value string representations to the newly created configs.
	 * 
	 * @param newBean - newly created config 
	 * @param content - xml string data for the init values.
	 */
	public static final void apply( IConfigBean newBean, String content ) throws ConfigServiceException {
		try {
			Element root = getDocumentElement(content);
			NodeList child = root.getChildNodes();
			// Only element children of the root are applied. The root's own type and version
			// attributes are not applied to the bean.
			for ( int i=0; i<child.getLength(); i++ ) {
				if ( child.item(i) instanceof Element ) {
					_apply ( newBean, (Element) child.item(i) );
				}
			}
		}
		catch ( Exception e )
		{
			throw new ConfigServiceException("apply", e);
		}
	}

	/**
	 * Applys individual Element representing a config or attribute.
	 * @param parentMap - the map in which we are setting the attribute on.
	 * @param element - the element we are applying to the config.
	 */
	private static void _apply ( IAttributeMap parentMap, Element element )	throws ConfigServiceException
	{
		try
		{
			int attrType = getAttributeTypeFromNode(element);
			String name = element.getNodeName();
			switch ( attrType ) {
				case TYPE_MAP :

					// An existing map is reused and a missing one is created before its children
					// are applied, so values merge into whatever the bean already holds.
					IAttributeMap childMap = (IAttributeMap) parentMap.getAttribute ( name );
					if ( childMap == null ) {
						// need to add the attribute map
						parentMap.setAttribute(name, parentMap.createAttributeMap(name));
						childMap = (IAttributeMap) parentMap.getAttribute ( name );
					}

					// need to get all the values of this element
					NodeList children = element.getChildNodes();
					for ( int i=0; i<children.getLength(); i++ ) {
						if ( children.item(i) instanceof Element ) {
							_apply ( childMap, (Element) children.item(i) );
						}
					}
					break;

				case TYPE_LIST :
					throw new Exception("AttributeList not supported!");

				case TYPE_VALUE :
					// We have to know the type in order to convert to a type.
					IAttributeDescription ad = parentMap.getAttributeDescription().getAttributeDescription(name);
					Object value = ad.validate( getValueFromNode ( element ) );
					if ( value instanceof ConfigReference) {
						System.out.println ( "Config Reference Attribute " + ((ConfigReference)value).getElementName());
					}
					parentMap.setAttribute( name, value );
					break;

				default :
					break;
			}
		}
		catch ( Exception e )
		{
			// Every failure, including an unsupported type or a failed validation, is wrapped in a
			// ConfigServiceException.
			throw new ConfigServiceException("test", e);
		}
	}

	/**
	 * Determines the attribute type.
	 * @param element
	 * @return TYPE_XXXX
	 */
	private static int getAttributeTypeFromNode( Element element ) throws Exception {
		String typeAttr = element.getAttribute ( TYPE_ATTR_NAME );
		// With no type attribute the kind is inferred from the content. An empty element is
		// treated as a map.
		if ( typeAttr == null || typeAttr.trim().length() <= 0 ) {	// default is attribute map
			NodeList children = element.getChildNodes();
			if ( children != null && children.getLength() != 0 )
			{
				// An element counts as a value only when its single child is a text node.
				// Whitespace around child elements in a parsed file adds text siblings, so such an
				// element falls through to TYPE_MAP.
				if ( children.getLength() == 1 && children.item(0) instanceof Text ) {
					return TYPE_VALUE;
				} else {
					return TYPE_MAP;	// this type has children so it is an attribute map
				}
			} else {
				return TYPE_MAP;	// default is always attribute map
			}
 		} else {
 			// The comparison is exact and case-sensitive after the blank check. A value like "
 			// map" is rejected.
 			if ( typeAttr.equals ( "map" ) ) {
 				return TYPE_MAP;
 			}
 			else if ( typeAttr.equals ( "list" ) ) {
 				return TYPE_LIST;
 			}
 			throw new Exception ( "Not a supported type '" + typeAttr + "'" );
 		}
	}

	/**
	 * Returns the value of the element.
	 * @param element given
	 * @return the value, null if no value to return
	 */
	private static String getValueFromNode( Element element ) {
		NodeList list = element.getChildNodes();
		if ( list != null &&
			 list.getLength() == 1 &&
			 list.item(0) instanceof Text ) {
			// Only surrounding whitespace is trimmed, so "  30 " yields "30". An element holding
			// mixed content or several nodes gives null.
			return ((Text)list.item(0)).getNodeValue().trim();
		}
		return null;
	}

	/**
	 * Returns DocumentBuilderFactory with default attributes.
	 * @return DocumentBuilderFactory
	 */
	private static DocumentBuilderFactory getFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// Namespace-aware parsing leaves getNodeName returning the prefixed name, which is what
		// path components are matched against.
		factory.setNamespaceAware(true);
		factory.setAttribute( "http://xml.org/sax/features/validation", Boolean.FALSE );
		// do not resolve external entities or DTDs
		try {
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		} catch ( ParserConfigurationException e ) {
			// feature not supported by this parser
		}
		factory.setExpandEntityReferences(false);
		return factory;
	}
			
	public static Document getDocument( String content ) throws Exception {
		DocumentBuilder builder = getFactory().newDocumentBuilder();
		// Warnings are treated as fatal too, so any parser complaint aborts the load.
		builder.setErrorHandler( new ErrorHandler() {
			public void warning(SAXParseException e) throws SAXException {
				throw e;
			}
			public void error(SAXParseException e) throws SAXException {
				throw e;
			}
			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return builder.parse(new InputSource(new StringReader(content)));
	}

	// ========================================================================
	//	TESTING
	// ========================================================================	
	private static final IConfigPath TEST1_ATTR = ConfigFactory.createConfigPath("MONITORING.STATUS_POLL_INTERVAL"); 
	private static final IConfigPath TEST2_ATTR = ConfigFactory.createConfigPath("COMPONENTS.entry0.CONFIG_REF");
	private static final IConfigPath TEST3_ATTR = ConfigFactory.createConfigPath("DOMAIN_NAME");
	private static final IConfigPath TEST4_ATTR = ConfigFactory.createConfigPath("COMPONENTS.entry0.DEPLOYMENT_PARAMETERS.aUniqueKey.value");
	
	/**
	 * Main for testing.
	 * @param arg
	 */
	public static void main ( String[] arg ) {
		ConfigServerUtility csu = null;
		try {
			csu = new ConfigServerUtility();
			csu.connect("Domain1", "localhost", "Administrator", "Administrator", true);			
			IInitialValues iv = new InitialValuesImpl ( new File ( "C:\\SonicMQ62\\MQ6.2\\schema\\mf\\Container.iv" ), csu.getConfigServer() );
			System.out.println ( iv.toString() );
			System.out.println ( TEST1_ATTR + " = " + iv.get ( TEST1_ATTR ));
			System.out.println ( TEST2_ATTR + " = " + iv.get ( TEST2_ATTR ));
			iv.remove( TEST1_ATTR );
			iv.remove( TEST3_ATTR );
			iv.set( TEST1_ATTR, "23232" );
			iv.set( TEST4_ATTR, "this is a test" );
			System.out.println ( TEST4_ATTR + " = " + iv.get ( TEST4_ATTR ) );
			System.out.println ( iv );
			iv.saveAs( new File ( "C:\\SonicMQ62\\MQ6.2\\schema\\mf\\Test.iv") );
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		finally
		{
			if ( csu != null ) {
				try {
					csu.disconnect();
				} catch ( ConfigServiceException e ) {
					e.printStackTrace();
				}
			}
		}
	}	 		
}
