/*
 * Parses configuration bean XML with SAX, either from a path or URL or from an in-memory string,
 * using one of three handlers. VersionHandler and IdentityHandler read only the root element's
 * attributes, while Handler builds a whole ConfigBeanImpl by walking nested elements. It does so
 * with two stacks that move in step: one of attribute descriptions and one of container objects.
 * Each static parse method creates a Xerces reader, turns off external entities, attaches its
 * handler and reads the result from the handler's fields once parsing returns. Any SAXException is
 * converted into a ConfigServiceException, and the exception embedded in it becomes the cause when
 * there is one.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses xml documents corresponding to instances of configuration beans.
 */
public class ConfigBeanDocument {

    public final static boolean DEBUG = false;

    /**
     * Only static members and nested classes are used, so the outer class is never instantiated.
     */
    private ConfigBeanDocument() {
    }

    /**
     * Reads only the root element's version attribute into m_version, which parseVersion returns
     * after the parse completes. Nested elements are ignored once the root has been seen.
     */
    public static class VersionHandler extends DefaultHandler  {

        /**
         * Set on the first startElement call so that only the root element is examined.
         */
        private boolean m_startedRootElement = false;
        /**
         * Supplied by the parser before any element event; used only to put the system id, line
         * and column into error messages.
         */
        Locator m_locator = null;
        String m_version = null;

        public VersionHandler() {
        }

        public void setDocumentLocator(Locator locator) {
            m_locator = locator;
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts)
            throws SAXException {

            // The first element reported is the document root. Every later element skips this
            // block.
            if (!m_startedRootElement) {
                m_startedRootElement = true;
                // get version and make sure it exists.
                int length = atts.getLength();
                for (int i = 0; i < length; i++) {
                    // Attributes are matched by local name, so a prefixed attribute such as
                    // "x:version" also counts as version.
                    if (atts.getLocalName(i).equals("version")) {
                        m_version = atts.getValue(i);
                    }
                }

                // A root without a version attribute stops the parse here. parseVersion turns this
                // SAXException into a ConfigServiceException.
                if (m_version == null) {
                    throw new SAXException("Error in configuration document '" +
                                           m_locator.getSystemId() + "' " +
                                           "at line number '" + m_locator.getLineNumber() + "' " +
                                           "column number '" + m_locator.getColumnNumber() + "' " +
                                           ": config bean element '" + localName +
                                           "' has no 'version' attribute defined.");
                }
            }
        }
    }

    /**
     * Collects the root element's identity, meaning its local name as the type name plus its name,
     * version and productVersion attributes. parseIdentity and parseIdentityContent read these
     * fields after parsing. Name and version are required, and productVersion is optional.
     */
    public static class IdentityHandler extends DefaultHandler {

        private boolean m_startedRootElement = false;
        Locator m_locator = null;
        String m_name = null;
        String m_typeName = null;
        String m_version = null;
        String m_productVersion = null;

        public IdentityHandler() {
        }

        public void setDocumentLocator(Locator locator) {
            m_locator = locator;
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts)
            throws SAXException {

            if (!m_startedRootElement) {
                m_startedRootElement = true;
                // The type name is the root's local name, not an attribute, so for <Foo name=...
                // version=...> m_typeName is "Foo".
                m_typeName = localName;
                // get name, version, and productVersion and make sure elements exist.
                int length = atts.getLength();
                for (int i = 0; i < length; i++) {
                    if (atts.getLocalName(i).equals("name")) {
                        // The raw attribute value is passed through Util.url2Name before it is
                        // stored.
                        m_name = Util.url2Name(atts.getValue(i));
                    } else if (atts.getLocalName(i).equals("version")) {
                        m_version = atts.getValue(i);
                    } else if (atts.getLocalName(i).equals("productVersion")) {
                        m_productVersion = atts.getValue(i);
                    }
                }

                // Only name and version are checked; m_productVersion may still be null when
                // parsing succeeds.
                if (m_name == null) {
                    throw new SAXException("Error in configuration document '" +
                                           m_locator.getSystemId() + "' " +
                                           "at line number '" + m_locator.getLineNumber() + "' " +
                                           "column number '" + m_locator.getColumnNumber() + "' " +
                                           ": config bean element '" + localName +
                                           "' has no 'name' attribute defined.");
                }

                if (m_version == null) {
                    throw new SAXException("Error in configuration document '" +
                                           m_locator.getSystemId() + "' " +
                                           "at line number '" + m_locator.getLineNumber() + "' " +
                                           "column number '" + m_locator.getColumnNumber() + "' " +
                                           ": config bean element '" + localName +
                                           "' has no 'version' attribute defined.");
                }
            }
        }
    }

    /**
     * Builds a ConfigBeanImpl from a full document. m_configObjectDescs holds the description
     * governing the current element's children, starting with the config type for the root.
     * m_parentConfigObjects holds the open containers: the bean, then any maps or lists. Leaf
     * elements collect their text in m_characterContent. endElement turns that text into a value
     * and attaches it to the container on top of the stack. CDATA inside TOOL_ANNOTATION becomes
     * the bean's annotation.
     */
    public static class Handler extends DefaultHandler implements LexicalHandler {
        /**
         * The result of the parse, read directly by parse and parseContent. It is set when the
         * root element starts.
         */
        ConfigBeanImpl m_bean = null;
        private boolean m_startedRootElement = false;
        /**
         * Containers still being filled, in element nesting order; the bean is at the bottom once
         * the root starts.
         */
        Stack m_parentConfigObjects = new Stack();
        /**
         * Descriptions in step with element nesting. Every non-annotation element pushes one in
         * startElement and pops it in endElement.
         */
        Stack m_configObjectDescs = new Stack();
        /**
         * Non-null only while inside a leaf element, so text between container children such as
         * indentation is dropped.
         */
        StringBuffer m_characterContent = null;
        IConfigServer m_configServer = null;
        IConfigType m_configType = null;
        Locator m_locator = null;
        /**
         * When true, startElement first tries to reuse an existing bean with the same name from
         * the config server instead of creating a new one.
         */
        boolean m_replaceConfigBean = false;

        /**
         * Property key used to carry an unenumerated map entry's name from startElement to
         * endElement on that entry's attribute description.
         */
        private static final String UNENUM_NAME = "com.bradetec.mx.config.impl.ConfigBeanDocument.unenumName";

        // for annotation.
        private boolean isAnnotation = false;

        /**
         * True between startCDATA and endCDATA, while characters() copies text into m_contentCDATA
         * as well.
         */
        private boolean m_isCData = false;
        /**
         * Reused for every CDATA section and reset to length zero in endCDATA.
         */
        private StringBuffer m_contentCDATA = new StringBuffer();

        /**
         * Leaves m_replaceConfigBean false, so a new bean is always created.
         */
        public Handler(IConfigServer configServer) {
            this.m_configServer = configServer;
        }

        public Handler(IConfigServer configServer, boolean replaceConfigBean) {
            this.m_configServer = configServer;
            this.m_replaceConfigBean = replaceConfigBean;
            
        }

        public void setDocumentLocator(Locator locator) {
            this.m_locator = locator;
        }

        public void startElement(String namespaceURI, String localName,
                                 String qName, Attributes atts)
            throws SAXException {

            // Root element: validates identity attributes, resolves the config type and creates or
            // reuses the bean before any child is seen.
            if (!m_startedRootElement) {
                m_startedRootElement = true;
                // get name and version and make sure they exist.
                String name = null;
                String version = null;
                String productVersion = null;
                int length = atts.getLength();
                for (int i = 0; i < length; i++) {
                    if (atts.getLocalName(i).equals("name")) {
                        name = Util.url2Name(atts.getValue(i));
                    } else if (atts.getLocalName(i).equals("version")) {
                        version = atts.getValue(i);
                    } else if (atts.getLocalName(i).equals("productVersion")) {
                        productVersion = atts.getValue(i);
                    }
                }

                if (name == null) {
                    throw new SAXException("Error in configuration document '" +
                                           m_locator.getSystemId() + "' " +
                                           "at line number '" + m_locator.getLineNumber() + "' " +
                                           "column number '" + m_locator.getColumnNumber() + "' " +
                                           ": config bean element '" + localName +
                                           "' has no 'name' attribute defined.");
                }

                if (version == null) {
                    throw new SAXException("Error in configuration document '" +
                                           m_locator.getSystemId() + "' " +
                                           "at line number '" + m_locator.getLineNumber() + "' " +
                                           "column number '" + m_locator.getColumnNumber() + "' " +
                                           ": config bean element '" + localName +
                                           "' has no 'version' attribute defined.");
                }

                // A type already set on the handler must match the root's local name. Otherwise
                // the type is loaded from the server by that name and the root's version.
                if (m_configType != null) {
                    if (!m_configType.getName().equals(localName)) {
                        throw new SAXException("Error in configuration document '" +
                                               m_locator.getSystemId() + "' " +
                                               "at line number '" + m_locator.getLineNumber() + "' " +
                                               "column number '" + m_locator.getColumnNumber() + "' " +
                                               ": configuration type '" + localName +
                                               "' does not match " + m_configType.getName() + ".");
                    }
                }
                else {
                    // try to get actual type object from config server.
                    try {
                        // A null result and a ConfigServiceException are both reported as a
                        // missing type; the server's exception is not chained into the
                        // SAXException.
                        this.m_configType = m_configServer.loadConfigType(localName, version);

                        if (this.m_configType == null) {
                            throw new SAXException("Error in configuration document '" +
                                                   m_locator.getSystemId() + "' " +
                                                   "at line number '" + m_locator.getLineNumber() + "' " +
                                                   "column number '" + m_locator.getColumnNumber() + "' " +
                                                   ": configuration type '" + localName +
                                                   "' does not exist in config server.");
                        }
                    }
                    catch (ConfigServiceException e) {
                        throw new SAXException("Error in configuration document '" +
                                               m_locator.getSystemId() + "' " +
                                               "at line number '" + m_locator.getLineNumber() + "' " +
                                               "column number '" + m_locator.getColumnNumber() + "' " +
                                               ": configuration type '" + localName +
                                               "' does not exist in config server.");
                    }
                }

                // The config type serves as the description for the root's children and is read
                // back as an IAttributeDescription when they start.
                m_configObjectDescs.push(m_configType);
                try {
                    // In replace mode any failure to load or cast the existing element is
                    // swallowed, leaving m_bean null, so a fresh bean is created below.
                    if (m_replaceConfigBean) {
                        try {
                            m_bean = (ConfigBeanImpl)m_configServer.loadConfigElement(name);
                        }
                        catch (Exception e) {
                        }
                    }

                    // A reused bean is cleared first. The type's initial values are then reapplied
                    // unless the bean is a prototype instance, so values absent from the document
                    // revert to those defaults rather than to old contents.
                    if (m_bean != null) {
                        m_bean.clear();
                        if (!m_bean.isPrototypeInstance() &&
                            ((ConfigTypeImpl)m_configType).hasInitialValues()) {
                            ((ConfigTypeImpl)m_configType).applyInitialValuesTo(m_bean);
                        }
                    }
                    else {
                        // The constructor needs the concrete ConfigServer, so a server of another
                        // class fails the cast and is wrapped at the catch below.
                        m_bean = new ConfigBeanImpl(name, localName, version, (ConfigServer)m_configServer);
                    }
                    m_parentConfigObjects.push(m_bean);
                }
                catch (Exception e) {
                    throw new SAXException(e);
                }
            }
            else {
                // annotation element.
                if (localName.equals("TOOL_ANNOTATION")) {
                    isAnnotation = true;
                }
                else {
                    // The top description is the one for the enclosing element. For a direct child
                    // of the root it is the config type.
                    IAttributeDescription parentAttrDesc = (IAttributeDescription)(m_configObjectDescs.peek());
                    if (parentAttrDesc == null) {
                        throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" +
                                               m_locator.getSystemId() + "' " +
                                               "at line number '" + m_locator.getLineNumber() + "' " +
                                               "column number '" + m_locator.getColumnNumber() + "' " +
                                               ": An attribute description for the parent of the element '" + localName + "' does not exist.");
                    }
                    // Child descriptions are looked up by element local name, so an element the
                    // parent's description does not declare aborts the parse.
                    IAttributeDescription attrDesc = parentAttrDesc.getAttributeDescription(localName);
                    if (attrDesc == null) {
                        throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" +
                                               m_locator.getSystemId() + "' " +
                                               "at line number '" + m_locator.getLineNumber() + "' " +
                                               "column number '" + m_locator.getColumnNumber() + "' " +
                                               ": An attribute description for the element '" + localName + "' does not exist.");
                    }
                    // Pushed for leaves too, because endElement pops one description for every
                    // non-annotation element.
                    m_configObjectDescs.push(attrDesc);
                    String name = null;
                    // In an unenumerated map the key comes from the child's name attribute, not
                    // its element name. For example, <entry name="alpha"> is stored under "alpha"
                    // instead of "entry". Unlike the root's name, this value is not passed through
                    // Util.url2Name.
                    if (parentAttrDesc.getProperty("mx.config.unenumMap") != null) {
                        // get attributes of current element
                        int length = atts.getLength();
                        for (int i = 0; i < length; i++) {
                            if (atts.getLocalName(i).equals("name")) {
                                name = atts.getValue(i);
                                break;
                            }
                        }

                        if (name == null) {
                            throw new SAXException("Error in configuration document '" +
                                                   m_locator.getSystemId() + "' " +
                                                   "at line number '" + m_locator.getLineNumber() + "' " +
                                                   "column number '" + m_locator.getColumnNumber() + "' " +
                                                   ": element '" + localName +
                                                   "' in unenumerated attribute map does not have 'name' attribute defined.");
                        }

                        // The name is parked on the shared description and removed in endElement.
                        // This is why the property must be cleared there before the next sibling
                        // with the same description starts.
                        try {
                            // For this to work properly, we need to clear this property in endElement().
                            ((AttributeDescriptionImpl)attrDesc).setProperty(UNENUM_NAME, name);
                        }
                        catch (ConfigServiceException e) {
                            throw new SAXException(e);
                        }
                    }

                    // Map and list elements get a new empty container that their own children
                    // fill. Any other type is a leaf whose text is collected in a new buffer.
                    if (attrDesc.getType().equals(IAttributeMap.class)) {
                        AttributeMapImpl attrMap = new AttributeMapImpl(attrDesc);
                        m_parentConfigObjects.push(attrMap);
                    }
                    else if (attrDesc.getType().equals(IAttributeList.class)) {
                        AttributeListImpl attrList = new AttributeListImpl(attrDesc);
                        m_parentConfigObjects.push(attrList);
                    }
                    else {
                        m_characterContent = new StringBuffer();
                    }
                }
            }
        }

        /**
         * Text inside a CDATA section goes to the CDATA buffer and, when inside a leaf, also to
         * the leaf buffer. A CDATA value in a leaf therefore still reaches validate().
         */
        public void characters(char[] ch, int offset, int length)
            throws SAXException {
            if (m_isCData) {
                m_contentCDATA.append(ch, offset, length);
            }

            if (m_characterContent != null) {
                m_characterContent.append(ch, offset, length);
            }
        }

        public void startCDATA() throws SAXException {
            this.m_isCData = true;
        }

        /**
         * Inside TOOL_ANNOTATION, each CDATA section calls setAnnotation with that section's text
         * alone. The buffer is then emptied so the next section starts fresh.
         */
        public void endCDATA() throws SAXException {
            m_isCData = false;
            if (isAnnotation) {
                m_bean.setAnnotation(m_contentCDATA.toString());
            }
            m_contentCDATA.setLength(0);
        }

        /**
         * Comments and the DTD and entity callbacks below are ignored; the handler is registered
         * as a lexical handler only for the CDATA events.
         */
        public void comment(char ch[], int start, int length)
            throws SAXException {
        }

        // LexicalHandler implementation
        public void startDTD(String name, String publicId, String systemId)
            throws SAXException {
        }

        public void endDTD()
            throws SAXException {
        }

        public void startEntity(String name)
            throws SAXException {
        }

        public void endEntity(String name)
            throws SAXException {
        }

        /**
         * Closes the current element by popping its description and, for containers, its
         * container, then attaching the finished value to the parent container now on top.
         */
        public void endElement(String namespaceURI, String localName, String quName)
            throws SAXException {

            Object configObject = null;
            if (localName.equals("TOOL_ANNOTATION")) {
                isAnnotation = false;
            }
            else {
                // Pops the description pushed by the matching startElement.
                IAttributeDescription attrDesc = (IAttributeDescription)(m_configObjectDescs.pop());
                if (attrDesc.getType().equals(IAttributeMap.class)) {
                    // The completed map or list leaves the stack and becomes the value stored in
                    // its parent.
                    configObject = m_parentConfigObjects.pop();
                }
                else if (attrDesc.getType().equals(IAttributeList.class)) {
                    configObject = m_parentConfigObjects.pop();
                }
                else {
                    // Leaf text is converted and checked by the description's validate. Resetting
                    // the buffer to null stops later whitespace from being collected.
                    String content = m_characterContent.toString();
                    m_characterContent = null;
                    try {

                        configObject = attrDesc.validate(content);
                    }
                    catch (ConfigServiceException e) {
                        throw new SAXException(e);
                    }
                }
                try {
                    // After the pop, the top description belongs to the enclosing element and
                    // decides whether the value goes into a map or a list. For top-level children
                    // the config type must report IAttributeMap, so the value is set on the bean
                    // through the map cast.
                    IAttributeDescription parentAttrDesc = (IAttributeDescription)(m_configObjectDescs.peek());
                    if (parentAttrDesc.getType().equals(IAttributeMap.class)) {
                        try {
                            IAttributeMap attrMap = (IAttributeMap)(m_parentConfigObjects.peek());
                            // If we saved it, get the unenum name back and set it.
                            String unenumName = (String)((AttributeDescriptionImpl)attrDesc).removeProperty(UNENUM_NAME);
                            if (unenumName != null) {
                                attrMap.setAttribute(unenumName, configObject);
                            } else {
                                attrMap.setAttribute(localName, configObject);
                            }
                        }
                        catch (ConfigServiceException e) {
                            throw new SAXException(e);
                        }
                    }
                    else if (parentAttrDesc.getType().equals(IAttributeList.class)) {
                        try {
                            IAttributeList attrList = (IAttributeList)(m_parentConfigObjects.peek());
                            // List entries are appended in document order.
                            attrList.addAttribute(configObject);
                        }
                        catch (ConfigServiceException e) {
                            throw new SAXException(e);
                        }
                    }
                    else {
                        // A parent description that is neither a map nor a list cannot hold
                        // children, so the parse stops.
                        throw new SAXException("Configuration bean document parser encountered an internal error while parsing configuration document '" +
                                               m_locator.getSystemId() + "' " +
                                               "at line number '" + m_locator.getLineNumber() + "' " +
                                               "column number '" + m_locator.getColumnNumber() + "' " +
                                               ": element '" + localName + "' has unknown parent element type.");
                    }
                }
                catch (EmptyStackException e) {
                }
            }
        }
    }

    // Keeps the parser from resolving external entities.
    private static void disableExternalEntities(XMLReader parser)
        throws SAXException {

        // setFeature throws a SAXException subclass if the reader does not recognize a feature,
        // which each caller wraps as a parse failure.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * Same as the three-argument form with replacement off, so a new bean is always built.
     */
    public static IConfigBean parse(String beanDocumentURL, IConfigServer configServer)
        throws ConfigServiceException {

        return parse(beanDocumentURL, configServer, false);
    }

    public static IConfigBean parse(String beanDocumentURL,
                                    IConfigServer configServer,
                                    boolean replaceConfigBean)
        throws ConfigServiceException {

        try {
            Handler handler = new Handler(configServer, replaceConfigBean);
            // The Xerces parser is requested by class name. If it cannot be loaded, the
            // SAXException is wrapped below like any other parse error.
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(parser);
            parser.setContentHandler(handler);
            // Registering the handler as lexical handler is required for startCDATA and endCDATA
            // to fire; without it, annotations are never set.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);

            // Any string not already starting with "file:" gets the prefix. For example,
            // "/etc/beans/a.xml" becomes "file:/etc/beans/a.xml", and that prefixed form also
            // appears in error parameters.
            if (!beanDocumentURL.startsWith("file:")) {
                beanDocumentURL = "file:"+beanDocumentURL;
            }
            parser.parse(beanDocumentURL);
            // After a successful parse the root element has set m_bean, either reused or newly
            // created.
            return handler.m_bean;
        }
        catch (SAXException e) {
            // An embedded exception, such as one wrapped from a ConfigServiceException in the
            // handler, is preferred as the cause over the SAXException that carried it.
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException("cbd-parse-failed", new Object[]{beanDocumentURL}, ex);
            }
            throw new ConfigServiceException("cbd-parse-failed", new Object[]{beanDocumentURL}, e);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cbd-parse-failed", new Object[]{beanDocumentURL}, e);
        }
    }

    /**
     * Reads only the root element's version attribute; a document without one fails instead of
     * returning null.
     */
    public static String parseVersion(String typeURL)
        throws ConfigServiceException {

        try {
            VersionHandler handler = new VersionHandler();
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(parser);
            parser.setContentHandler(handler);
            // Same "file:" prefixing as parse, so a plain path is read as a local file.
            if (!typeURL.startsWith("file:")) {
                typeURL = "file:"+typeURL;
            }
            parser.parse(typeURL);
            return handler.m_version;
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException("cbd-parse-version-failed", new Object[]{typeURL}, ex);
            }
            throw new ConfigServiceException("cbd-parse-version-failed", new Object[]{typeURL}, e);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{typeURL}, e);
        }
    }

    /**
     * Immutable result of parseIdentity and parseIdentityContent. Name and version are never null
     * there, and productVersion may be.
     */
    public static class ConfigBeanIdentity {
        final public String m_name;
        final public String m_typeName;
        final public String m_version;
        final public String m_productVersion;

        public ConfigBeanIdentity(String name, String typeName, String version, String productVersion) {
            this.m_name = name;
            this.m_typeName = typeName;
            this.m_version = version;
            this.m_productVersion = productVersion;
        }

        /**
         * Shows name, type and version; productVersion is not included.
         */
        public String toString() {
            return "ConfigBeanIdentity { "+m_name+" ["+m_typeName+","+m_version+"] }";
        }
    }

    /**
     * Builds the identity from the root element alone, using the same "file:" prefixing and error
     * wrapping as parse.
     */
    public static ConfigBeanIdentity parseIdentity(String beanDocumentURL)
        throws ConfigServiceException {

        try {
            IdentityHandler handler = new IdentityHandler();
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(parser);
            parser.setContentHandler(handler);
            if (!beanDocumentURL.startsWith("file:")) {
                beanDocumentURL = "file:"+beanDocumentURL;
            }

            parser.parse(beanDocumentURL);
            // The handler has already rejected documents lacking name or version, so only
            // m_productVersion can be null here.
            return new ConfigBeanIdentity(handler.m_name, handler.m_typeName,
                                          handler.m_version, handler.m_productVersion);
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{beanDocumentURL}, ex);
            }
            throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{beanDocumentURL}, e);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cbd-parse-identity-failed", new Object[]{beanDocumentURL}, e);
        }
    }

    /**
     * Like parseIdentity but reads the document from a string. With no system id, error messages
     * from the handler show null for the document name.
     */
    public static ConfigBeanIdentity parseIdentityContent(String beanDocumentContents)
        throws ConfigServiceException {

        try {
            IdentityHandler handler = new IdentityHandler();
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(parser);
            parser.setContentHandler(handler);

            StringReader stringReader = new StringReader(beanDocumentContents);
            InputSource inputSource = new InputSource(stringReader);

            parser.parse(inputSource);
            return new ConfigBeanIdentity(handler.m_name, handler.m_typeName,
                                          handler.m_version, handler.m_productVersion);
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                // No document name is available for the message parameters, so only the key and
                // cause are passed.
                throw new ConfigServiceException("cbd-parse-identity-content-failed", ex);
            }
            throw new ConfigServiceException("cbd-parse-identity-content-failed", e);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cbd-parse-identity-content-failed", e);
        }
    }

    /**
     * Same as the three-argument form with replacement off.
     */
    public static IConfigBean parseContent(String beanDocumentContents, IConfigServer configServer)
        throws ConfigServiceException {

        return parseContent(beanDocumentContents, configServer, false);
    }

    /**
     * Builds a bean from a string with the same Handler and lexical-handler setup as parse, but
     * without any "file:" handling.
     */
    public static IConfigBean parseContent(String beanDocumentContents,
                                           IConfigServer configServer,
                                           boolean replaceConfigBean)
        throws ConfigServiceException {

        try {
            Handler handler = new Handler(configServer, replaceConfigBean);
            XMLReader parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
            disableExternalEntities(parser);
            parser.setContentHandler(handler);
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);

            StringReader stringReader = new StringReader(beanDocumentContents);
            InputSource inputSource = new InputSource(stringReader);

            parser.parse(inputSource);
            // As with parse, the bean comes from the handler's field once the root element has
            // been processed.
            return handler.m_bean;
        }
        catch (SAXException e) {
            Exception ex = e.getException();
            if (ex != null) {
                throw new ConfigServiceException("cbd-parse-content-failed", ex);
            }
            throw new ConfigServiceException("cbd-parse-content-failed", e);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cbd-parse-content-failed", e);
        }
    }
}
