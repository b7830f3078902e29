/*
 * Reads an XML Schema document with the Xerces grammar preparser and turns each global element in
 * the substitution group of the config-bean element into a ConfigTypeImpl whose attribute
 * descriptions mirror the element's content model. parse drives the work: parseSchema builds a
 * schema model, stripNonBeanDecl and orderElements pick and order the bean elements, and
 * buildConfigType walks each one. The build methods recurse through all, sequence and choice
 * groups, which become attribute maps, lists and unenumerated maps, while simple types become
 * atomic descriptions with their facets. The static s_configServer, set by parse, is read by every
 * builder that creates descriptions, lists, maps or references, so parse must set it before any
 * build runs.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.XMLEntityManager;
import org.apache.xerces.impl.dv.DatatypeException;
import org.apache.xerces.impl.dv.ValidationContext;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.dv.util.HexBin;
import org.apache.xerces.impl.xpath.regex.RegularExpression;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSAttributeDecl;
import org.apache.xerces.impl.xs.XSAttributeUseImpl;
import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 
 This class is for de-serializing <code>xsd:schema</code> fragments that represent
 configuration beans.
 */
public class ConfigTypeDocument
{
    // property IDs
    public static final String SYMBOL_TABLE = "http://apache.org/xml/properties/internal/symbol-table";
    /**
     * Property key under which parseSchema hands the preparser its grammar pool, so the parsed
     * grammar is collected in that pool.
     */
    public static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";

    /** Namespaces feature id (http://xml.org/sax/features/namespaces). */
    protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";

    /** Validation feature id (http://xml.org/sax/features/validation). */
    protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";

    /** Schema validation feature id (http://apache.org/xml/features/validation/schema). */
    protected static final String SCHEMA_VALIDATION_FEATURE_ID =
        "http://apache.org/xml/features/validation/schema";

    /** Schema full checking feature id (http://apache.org/xml/features/validation/schema-full-checking). */
    protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID =
        "http://apache.org/xml/features/validation/schema-full-checking";

    /**
     * Name of the substitution group head. isConfigBeanDecl accepts an element only if this name
     * appears among its heads, not when the element itself carries the name.
     */
    private static final String CONFIG_BEAN_ELEMENT_NAME = "config-bean";

    /**
     * Walks over base types stop at this name, because in XML Schema the anyType definition is its
     * own base type and the walk would otherwise never end.
     */
    private static final String ANY_TYPE_NAME = "anyType";
    /**
     * Base type name that marks an element as an attribute map in isAttributeMapDecl. It is
     * matched by local name only, without its namespace.
     */
    private static final String ATTRIBUTE_MAP_TYPE_NAME = "attributeMap";
    private static final String ATTRIBUTE_LIST_TYPE_NAME = "attributeList";
    /**
     * A fixed attribute with this name on an attribute element becomes the description text
     * instead of a user property, and its converted value must be a String.
     */
    private static final String DESCRIPTION_ATTRIBUTE = "description";

    /**
     * Messages are built as a prefix, then an element or type name, then one of the suffixes
     * below, e.g. INV_ATTR + "port" + INV_ATTR_MIXED_CONTENT gives "Invalid attribute type: port :
     * mixed content: ...".
     */
    private static final String INV_CFG_TYPE = "Invalid configuration type: ";
    private static final String INV_CFG_TYPE_SIMPLE_CONTENT = 
            " : simple content: configuration bean element can not contain text.";    
    private static final String INV_CFG_TYPE_MIXED_CONTENT = 
            " : mixed content: configuration bean element can not contain text.";    
    private static final String INV_CFG_TYPE_UNKNOWN_CONTENT = 
            " : unknown content type.";    
    private static final String INV_CFG_TYPE_SIMPLE_TYPE = 
            " : simple type: configuration bean element can not contain text.";    

    /**
     * Prefix for failures in _buildAttributeMapDescription; the suffixes used with it are appended
     * without an element name.
     */
    private static final String INV_ATTR_MAP = "Invalid attribute map type: ";
    private static final String INV_ATTR_MAP_RPT_ELMT = " : repeated element: attribute element can occur in attribute map at most once.";
    private static final String INV_ATTR_MAP_OPTRPT_GRP = " : optional or repeated all group: a group of attribute elements must occur in attribute map exactly once.";
    private static final String INV_ATTR_MAP_SEQ_GRP = " : sequence group: attribute elements of an attribute map must be specified within a choice group.";
    private static final String INV_ATTR_MAP_WILD_CARD = " : wild card: an attribute map can not contain a wild card element.";
    private static final String INV_ATTR_MAP_CHC_GRP = " : choice group: attribute elements of an attribute map must be specified within a choice group.";
    private static final String INV_ATTR_MAP_EMPT_GRP = " : empty group.";
    private static final String INV_ATTR_MAP_UNK_GRP = " : unknown group type.";
    private static final String INV_ATTR = "Invalid attribute type: ";
    private static final String INV_ATTR_MIXED_CONTENT = " : mixed content: attribute element can not contain both text and child elements.";
    private static final String INV_ATTR_UNK_CONTENT = " : unknown content type.";
    private static final String INV_ATTR_LIST_TYPE = " : list simple type: list simple types for attribute values are not supported";
    private static final String INV_ATTR_UNION_TYPE = " : union simple type: union simple types for attribute values are not supported";
    private static final String INV_ATTR_WILDCARD_TYPE = " : wildcard simple type: wildcard simple types for attribute values are not supported";
    private static final String INV_ATTR_UNK_TYPE = " : unknown simple type.";
    private static final String INV_ATTR_WILDCARD_CONTENT = " : wild card: an attribute map can not contain a wild card element.";
    private static final String INV_ATTR_CHOICE_CONTENT = " : choice group: attribute elements of an attribute map must be specified within an all group.";
    private static final String INV_ATTR_EMPTY_CONTENT = " : empty group.";
    private static final String INV_ATTR_UNKNOWN_CONTENT = " : unknown group type.";
    private static final String INV_ATTR_PROPERTY_NOT_FIXED = " : no fixed value: user defined attribute properties must have a fixed value.";
    private static final String INV_ATTR_DESCRIPTION_NOT_STRING = " : description not a string: attribute description must be a string.";
    private static final String INV_ATTR_UNSUPPORTED_PRIM_TYPE = "unsupported primitive type";
    private static final String INV_ATTR_INVALID_PRIM_TYPE = "invalid primitive type";

    /**
     * Prefix reused by the list builder and also by several map and composite checks.
     */
    private static final String INV_ATTR_LIST = "Invalid attribute list type: ";
    private static final String INV_ATTR_LIST_MULT_ELEMS = " : multiple element types: attribute lists can only contain a single type of element.";

    /**
     * Turns every report the preparser makes, warnings included, into an XNIException, so the
     * first problem in a schema ends the parse; parse catches it and rethrows it as a
     * ConfigServiceException.
     */
    static class ErrorHandler implements XMLErrorHandler
    {
        /**
         * Warnings are not tolerated here: they stop parsing exactly like errors.
         */
        public void warning(String domain, String key, XMLParseException ex) throws XNIException
        {
            error(domain, key, ex);
        }

        public void fatalError(String domain, String key, XMLParseException ex) throws XNIException
        {
            // Fatal errors take the same path, so the preparser never continues after one.
            error(domain, key, ex);
        }

        public void error(String domain, String key, XMLParseException ex) throws XNIException
        {
            throw new XNIException(stripScheme(ex.getExpandedSystemId())
                    + ":" + (ex.getLineNumber() + 1)
                    + ":" + ex.getColumnNumber()
                    + ", " + ex.getMessage()
                    + " See W3C Recommendation '" + domain + "'", ex);
        }

        /**
         * Drops everything up to and including the first colon, e.g. "file:/cfg/a.xsd" becomes
         * "/cfg/a.xsd"; a string without a colon is returned unchanged.
         */
        private String stripScheme(String uri)
        {
            int index = uri.indexOf(":");
            return index >= 0 ? uri.substring(index + 1) : uri;
        }
    }

    /**
     * Wraps the preparsed grammar as an XSModel together with the version and location hint that
     * parseSchema derived from the document URL. Both values are the same for every element of the
     * schema.
     */
    static class ConfigSchema{
        protected XSModel xsModel = null;
        protected String version = null;
        protected String location = null;

        public ConfigSchema(SchemaGrammar grammar,String version,String locationHint){
            // The model is built once here, so the getters below only query it by component kind.
            xsModel = grammar.toXSModel();
            this.version = version;
            location = locationHint;
        }
        /**
         * Each getter returns the global components of one kind from the model; parse uses the
         * element declarations.
         */
        public XSNamedMap getGlobalAttrDecls(){
            return xsModel.getComponents(XSConstants.ATTRIBUTE_DECLARATION);
        }
        public XSNamedMap getGlobalAttrGrpDecls(){
            return xsModel.getComponents(XSConstants.ATTRIBUTE_GROUP);
        }
        public XSNamedMap getGlobalElemDecls(){
            return xsModel.getComponents(XSConstants.ELEMENT_DECLARATION);
        }
        public XSNamedMap getGlobalGroupDecls(){
            return xsModel.getComponents(XSConstants.MODEL_GROUP_DEFINITION);
        }
        public XSNamedMap getGlobalNotationDecls(){
            return xsModel.getComponents(XSConstants.NOTATION_DECLARATION);
        }
        public XSNamedMap getGlobalIDConstraintDecls(){
            return xsModel.getComponents(XSConstants.IDENTITY_CONSTRAINT);
        }
        public XSNamedMap getGlobalTypeDecls(){
            return xsModel.getComponents(XSConstants.TYPE_DEFINITION);
        }
        /**
         * The tag name is ignored: all elements of one schema share the version taken from its
         * URL.
         */
        public String getElementVersion(String elementTagName){
            return version;
        }
        /**
         * Delegates to getLocation, which picks a component schema for three fixed tag names.
         */
        public String getElementDocumentLocation(String elementTagName){
            return getLocation(elementTagName);
        }

        /**
         * Three fixed tag names map to component schemas under an mf directory; any other tag gets
         * the schema's own location. The path is first turned to forward slashes, which also
         * rewrites the stored field, so later calls see the same form.
         */
        private String getLocation(String elementTagName){
            location = location.replace('\\','/');
            if(elementTagName.equals("MF_COMPONENT")){
                // A location outside an mf directory points up and into it: "C:\cfg\app\X.xsd"
                // becomes "C:/cfg/app/X.xsd", which has no "/mf/", so the result is
                // "../mf/Component.xsd". Inside mf the sibling file is used.
                if(location.indexOf("/mf/")==-1){
                    return "../mf/Component.xsd";
                }else{
                    return "./Component.xsd";
                }
            }else if(elementTagName.equals("MF_APPLICATION_COMPONENT")){
                if(location.indexOf("/mf/")==-1){
                    return "../mf/ApplicationComponent.xsd";
                }else{
                    return "./ApplicationComponent.xsd";
                }
            }else if(elementTagName.equals("MF_FRAMEWORK_COMPONENT")){
                if(location.indexOf("/mf/")==-1){
                    return "../mf/FrameworkComponent.xsd";
                }else{
                    return "./FrameworkComponent.xsd";
                }
            }else return location;
        }
    }
    // end ConfigSchema

    // encodes the spaces of a URL as %20
    private static String quoteSpaces (String url){
        // Copies the string character by character, replacing only the space character, so "my
        // cfg/a.xsd" becomes "my%20cfg/a.xsd"; tabs and other characters stay as they are.
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<url.length();i++){
            char c = url.charAt(i);
            if(c==' '){buf.append("%20");}
            else {buf.append(c);}
        }
        return buf.toString ();
    }

    /**
     * Preparses one schema document into a ConfigSchema, or returns null when the preparser yields
     * no grammar. A document that cannot be opened or read raises ConfigServiceException, while
     * schema errors surface as the XNIException thrown by ErrorHandler.
     */
    private static ConfigSchema parseSchema(String namespaceURI, String schemaDocURL)
        throws ConfigServiceException
    {
        // version is extracted from doc url
        SymbolTable symbolTable = new SymbolTable();
        // Both strings are replaced by the canonical copies held in the preparser's symbol table,
        // so they are the same instances the Xerces components store.
        namespaceURI = symbolTable.addSymbol(namespaceURI);
        schemaDocURL = symbolTable.addSymbol(schemaDocURL);
        XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbolTable);
        // Registers the built-in XML Schema loader; passing null leaves the choice of loader to
        // Xerces.
        preparser.registerPreparser(XMLConstants.W3C_XML_SCHEMA_NS_URI, null);

        // need grammar pool to get the grammar event
        XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
        // Entity manager supplied as the resolver for the documents the schema pulls in.
        XMLEntityManager entityResolver = new XMLEntityManager();
        preparser.setErrorHandler(new ErrorHandler());
        preparser.setEntityResolver(entityResolver);
        preparser.setProperty(GRAMMAR_POOL, grammarPool);
        preparser.setFeature(NAMESPACES_FEATURE_ID, true);
        // Validation runs with schema checking on, while full schema checking stays off, so the
        // costlier constraint checks such as particle restriction rules are not run.
        preparser.setFeature(VALIDATION_FEATURE_ID, true);
        preparser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
        preparser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, false);

        // use the schema document URL as the location hint
        String locationHint = schemaDocURL;

        // extract the version from the schema document URL
        String version = ConfigBeanDocument.parseVersion(schemaDocURL);

        // now attempt to parse the named schema document
        XMLInputSource xmlInputSource = null;
        SchemaGrammar schemaGrammar = null;

        try {
            // Any URL not already starting with file: is treated as a local path, e.g.
            // "/cfg/a.xsd" becomes "file:/cfg/a.xsd". The location hint taken above keeps the
            // caller's unprefixed form.
            if(!schemaDocURL.startsWith("file:")){
                schemaDocURL = "file:" + schemaDocURL;
            }
            
            URL url = new URL(schemaDocURL);
            // The stream is opened here; the system id passed with it lets the preparser resolve
            // relative references and report locations.
            xmlInputSource = new XMLInputSource(null, schemaDocURL, null, url.openStream(), null);
        } catch (IOException ex) {
            // The message argument is the prefixed URL that failed to open.
            throw new ConfigServiceException("cant-open-schema-document", new Object[] { schemaDocURL }, ex);
        }

        try
        {
            // Schema faults raise XNIException from ErrorHandler and pass through this method
            // untouched; only I/O failures are wrapped here.
            schemaGrammar = (SchemaGrammar) preparser.preparseGrammar(XMLConstants.W3C_XML_SCHEMA_NS_URI, xmlInputSource);
        }
        catch (IOException ex)
        {
            throw new ConfigServiceException("parse-failed", new Object[] { schemaDocURL }, ex);
        }


        // did we get a new grammar?
        if (schemaGrammar != null)
        {
            return new ConfigSchema(schemaGrammar, version, locationHint);
        }

        return null;
    }
    
    // returns true if the element is substitutable for the config-bean element
    private static boolean isConfigBeanDecl(XSElementDeclaration element)
    {
        // Climbs the substitution-group heads one step at a time, starting from the element's head
        // rather than the element itself. Example: Server in the group of Component, which is in
        // the group of config-bean, returns true after two steps; an element with no head returns
        // false.
        while (
            (element = element.getSubstitutionGroupAffiliation()) != null &&
            !element.getName().equals(CONFIG_BEAN_ELEMENT_NAME));

        return element != null;
    }

    /**
     * Looks from the base type of the element's type upward, so the element's own type is never
     * compared and only types derived from the attribute map type qualify.
     */
    private static boolean isAttributeMapDecl(XSElementDeclaration element)
    {
        // walk the base types up to anyType looking for the attribute map type
        XSTypeDefinition elementBaseType = element.getTypeDefinition().getBaseType();
        while (!elementBaseType.getName().equals(ANY_TYPE_NAME)) {
            if (elementBaseType.getName().equals(ATTRIBUTE_MAP_TYPE_NAME))
            {
                return true;
            }            
            elementBaseType = elementBaseType.getBaseType();
        }
        return false;
    }

    /**
     * Same base-type walk as isAttributeMapDecl, testing for the attribute list type name instead.
     */
    private static boolean isAttributeListDecl(XSElementDecl element)
    {
        // walk the base types up to anyType looking for the attribute list type
        XSTypeDefinition elementBaseType = element.getTypeDefinition().getBaseType();
        while (!elementBaseType.getName().equals(ANY_TYPE_NAME)) {
            if (elementBaseType.getName().equals(ATTRIBUTE_LIST_TYPE_NAME))
            {
                return true;
            }            
            elementBaseType = elementBaseType.getBaseType();
        }
        return false;
    }
    
    /**
     * Set by parse and read by every builder that creates descriptions, lists, maps or references,
     * so it must hold the current server before any build starts.
     */
    protected static ConfigServer s_configServer = null;
    
    /**
     * Fills configType from one config-bean element: bean-level properties first, then a check
     * that the type is complex with a top-level all group, then the map of attribute descriptions.
     * Properties are set before the checks, so a rejected type already has them, but the exception
     * reaches parse before the type is added to its result.
     */
    public static void buildConfigType(ConfigTypeImpl configType, XSElementDeclaration configTypeDeclaration) throws ConfigServiceException {
        
        // set the config bean type to attribute map
        configType.setType(IAttributeMap.class);
        // should nillable be used on config types?
        configType.setProperty("mx.config.nillable", new Boolean(configTypeDeclaration.getNillable()));
        // process value constraints. XSObject does not have a method that returns the 
        // value object so it has to be cast to XSElementDecl.
        if (configTypeDeclaration.getConstraintType() == XSConstants.VC_FIXED) {
            // Fixed values come from the Xerces declaration's stored value and are converted like
            // any attribute value, e.g. an int-derived type yields an Integer.
            configType.setProperty("mx.config.fixed",convertValue(((XSElementDecl)configTypeDeclaration).fDefault.actualValue, configTypeDeclaration.getTypeDefinition()));
        }
        if (configTypeDeclaration.getConstraintType() == XSConstants.VC_DEFAULT) {
            Object obj = convertValue(((XSElementDecl)configTypeDeclaration).fDefault.actualValue, configTypeDeclaration.getTypeDefinition());
            // The default value is also printed to standard error on every import.
            System.err.println("ConfigType: name = " + configTypeDeclaration.getName() + ": " + "mx.config.default" + " = " + obj);
            configType.setProperty("mx.config.default", obj);
        }
        // The type name is null for an anonymous type. The namespace recorded is the
        // declaration's, unlike addElementProperties, which records the type's.
        configType.setProperty("mx.config.schemaTypeName", configTypeDeclaration.getTypeDefinition().getName());
        configType.setProperty("mx.config.schemaNamespace", configTypeDeclaration.getNamespace());
      
        // Rejected because a bean element may not hold text.
        if (
            configTypeDeclaration.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
            throw new ConfigServiceException(
                    INV_CFG_TYPE_SIMPLE_CONTENT
                    + configTypeDeclaration.getName()
                    + INV_CFG_TYPE_SIMPLE_TYPE);
        }
        
        // the declaration's type must be complex
        XSComplexTypeDefinition configTypeTypeDefinition = (XSComplexTypeDefinition) configTypeDeclaration.getTypeDefinition();
        
        // the declaration's top level particle must be a model group
        if (!(configTypeTypeDefinition.getParticle().getTerm() instanceof XSModelGroup)) {            
            throw new ConfigServiceException(
                    INV_CFG_TYPE + configTypeDeclaration.getName() +
                            ": the element declaring this config type " +
                            "does not contain model group: the item in a config type must be declared within a model group.");
        }

        XSModelGroup topLevelConfigTypeGroup = (XSModelGroup)configTypeTypeDefinition.getParticle().getTerm();        

        // An all group is required, so each item of a bean appears at most once and in any order;
        // a sequence or choice at the top level is rejected with a message naming the element.
        if (topLevelConfigTypeGroup.getCompositor() != XSModelGroup.COMPOSITOR_ALL) {            
            throw new ConfigServiceException(
                    INV_CFG_TYPE + configTypeDeclaration.getName() +
                            ": the element declaring this config type " +
                            "does not contain sequence model group: " +
                            "the items in a config type must be declared within an all model group.");
        }

        // Items are added to the description map the config type already owns, so nothing needs to
        // be set back afterwards.
        AttributeDescriptionMapImpl descriptionMap = configType.getAttributeDescriptions();
        buildAttributeMapDescription(descriptionMap, topLevelConfigTypeGroup);
    }

    /**
     * Entry for enumerated maps: the caller hands an all group, and the shared loop runs with the
     * maxOccurs check on.
     */
    private static void buildAttributeMapDescription(AttributeDescriptionMapImpl mapDescription, XSModelGroup modelGroup) throws ConfigServiceException {
        
        // check if the map is defined within an all group
        if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_ALL) {            
            throw new ConfigServiceException(
                    INV_ATTR_LIST
                    + ": element declaration's type does not contain sequence model group: "
                    + "the items in an attribute map type must be declared within an all model group.");
        }
        
        _buildAttributeMapDescription(mapDescription,modelGroup,true);        
    }
    
    /**
     * Entry for unenumerated maps built from a choice group; the shared loop runs without the
     * maxOccurs limit, so a choice item may repeat.
     */
    private static void buildUnenumAttributeMapDescription(AttributeDescriptionMapImpl mapDescription, XSModelGroup modelGroup) throws ConfigServiceException {

        // check if the map is defined within a choice group
        if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_CHOICE) {            
            throw new ConfigServiceException(
                    INV_ATTR_LIST
                    + ": element declaration's type does not contain sequence model group: "
                    + "the items in an attribute map type must be declared within an all model group.");
        }
        
        _buildAttributeMapDescription(mapDescription,modelGroup,false);        
    }

    /**
     * Turns each element particle of the group into an attribute description keyed by the
     * element's local name, recursing through buildAttributeDescription for nested maps and lists.
     * With enumeratedMap true, any particle allowed more than once is rejected; a particle that is
     * not an element, such as a nested group or wildcard, is rejected in both modes.
     */
    private static void _buildAttributeMapDescription(AttributeDescriptionMapImpl mapDescription, XSModelGroup modelGroup,boolean enumeratedMap) throws ConfigServiceException {
        
        // for each item in the map
        XSObjectList mapItems = modelGroup.getParticles();
        for (int j = 0; j < mapItems.getLength(); j++) {
            XSParticle attributeParticle = (XSParticle)mapItems.item(j);            
            // all group particles can occur at most once
            if (enumeratedMap && attributeParticle.getMaxOccurs() > 1) {
                throw new ConfigServiceException(
                        INV_ATTR_MAP
                        + INV_ATTR_MAP_RPT_ELMT);
            }            
            
            // the particle must be an element
            if (!(attributeParticle.getTerm() instanceof XSElementDeclaration)) {            
                throw new ConfigServiceException(
                        INV_ATTR_LIST +
                            ": model group contains non-element particle: " +
                            "the items in an attribute map type must be declared " +
                            "as elements directly within an all model group.");
            }
            XSElementDeclaration attributeDeclaration = (XSElementDeclaration) attributeParticle.getTerm();
            
            // map the element into an attribute description
            AttributeDescriptionImpl attributeDescription = new AttributeDescriptionImpl(s_configServer);
            buildAttributeDescription(attributeDescription, attributeDeclaration);

            // Occurrence bounds are stored as Longs after the nested build, e.g. minOccurs 0 and
            // maxOccurs 1 for an optional item.
            attributeDescription.setProperty("mx.config.minOccurs", new Long(attributeParticle.getMinOccurs()));
            attributeDescription.setProperty("mx.config.maxOccurs", new Long(attributeParticle.getMaxOccurs()));

            // The key is the element's local name, so the map's keys follow the schema's element
            // names.
            mapDescription.setAttributeDescription(attributeDeclaration.getName(), attributeDescription);
        }
    }
    
    /**
     * Routes one element to the empty, composite or atomic builder by content type, then adds the
     * element-level properties, so every description that returns normally carries them.
     */
    private static void buildAttributeDescription(AttributeDescriptionImpl attributeDescription, XSElementDeclaration attributeDeclaration) throws ConfigServiceException {
        
        // attribute declarations can be completed in one of three ways
        // (1) atomic type:             ATOMIC
        // (2) attribute list type:     COMPOSITE: model group type of sequence with single particle
        // (3) attribute map type:      COMPOSITE: model group type of all containing element particles

        // determine which it is, falling back to the general type for simple types
        if (
            // might be a simple element
            attributeDeclaration.getTypeDefinition().getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE) {

            // this attribute declaration might fall into one of three content models
            XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)attributeDeclaration.getTypeDefinition();
            // The content type is checked before any cast to a model group, so mixed and unknown
            // content fail with a message naming the element.
            switch (complexType.getContentType()) 
            {
                //          must contain no children or text
                case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
                    // Empty content still needs a type: attribute map or list, chosen by base
                    // type.
                    buildEmptyAttributeDescription(attributeDescription, attributeDeclaration);
                    break;
                    
                //          must contain a single model group
                case XSComplexTypeDefinition.CONTENTTYPE_ELEMENT:
                    buildCompositeAttributeDescription(attributeDescription, attributeDeclaration);
                    break;
                    
                //          must contain only simple type
                case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
                    // Simple content with attributes: the value type comes from the simple content
                    // and the attributes supply user-defined properties.
                    buildAtomicAttributeDescription(attributeDescription, attributeDeclaration);
                    break;
                        
                case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
                    throw new ConfigServiceException(
                            INV_ATTR + attributeDeclaration.getName()
                            + INV_ATTR_MIXED_CONTENT);
                
                default:
                    throw new ConfigServiceException(
                        INV_ATTR + attributeDeclaration.getName()
                        + INV_ATTR_UNK_CONTENT);
                    
            }
            
        } else {
            // the ACTUAL SIMPLE CONTENT : simple type and their corresponding class
            XSSimpleTypeDefinition simpleType = (XSSimpleTypeDefinition)attributeDeclaration.getTypeDefinition();            
            // A plain simple-typed element has no attributes, so only the value type and its
            // facets are recorded.
            buildAtomicAttributeDescription(attributeDescription,simpleType); 
            
        } 
        addElementProperties(attributeDescription, attributeDeclaration);       
        
    }

    /** Adds the attributes on an element to the attribute description. */
    private static void addElementProperties(IAttributeDescription attributeDescription, XSElementDeclaration attributeDeclaration) throws ConfigServiceException {
        ((AttributeDescriptionImpl)attributeDescription).setProperty("mx.config.nillable",new Boolean(attributeDeclaration.getNillable()));
        // Fixed and default are exclusive in XML Schema, so at most one of the two properties is
        // set. The value is the declaration's parsed value run through convertValue, e.g. a
        // hexBinary default becomes a byte array.
        if (attributeDeclaration.getConstraintType() == XSConstants.VC_FIXED) {
            ((AttributeDescriptionImpl)attributeDescription).setProperty("mx.config.fixed",convertValue(((XSElementDecl)attributeDeclaration).fDefault.actualValue, attributeDeclaration.getTypeDefinition()));
        }
        else if (attributeDeclaration.getConstraintType() == XSConstants.VC_DEFAULT) {

            Object defaultValue = ((XSElementDecl)attributeDeclaration).fDefault.actualValue;
            ((AttributeDescriptionImpl)attributeDescription).setProperty("mx.config.default", convertValue(defaultValue, attributeDeclaration.getTypeDefinition()));
        }
        ((AttributeDescriptionImpl)attributeDescription).setProperty("mx.config.schemaTypeName",attributeDeclaration.getTypeDefinition().getName());
        ((AttributeDescriptionImpl)attributeDescription).setProperty("mx.config.schemaNamespace",attributeDeclaration.getTypeDefinition().getNamespace());
    }

    /** Adds the user defined properties defined as attributes of the element to the attribute description. */
    private static void addUserDefinedAttributeProperties(AttributeDescriptionImpl attributeDescription,XSElementDeclaration attributeDeclaration) throws ConfigServiceException {
        // add any user defined properties
        // if a complex type with simple content has attributes then 
        // they define their user defined properties
        XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)attributeDeclaration.getTypeDefinition();
        // Attribute uses of a complex type include those it inherits, so attributes declared on an
        // ancestor type also become properties.
        XSObjectList attributeUses = complexType.getAttributeUses();
        for (int i=0; i<attributeUses.getLength(); i++) {
            XSAttributeUse attributeUse = (XSAttributeUse)attributeUses.item(i);
            XSAttributeDeclaration attributeDecl = attributeUse.getAttrDeclaration();
            // get the property value: attributes without a fixed value are skipped
            Object property = null;
            // A fixed value on the use wins over one on the declaration; an attribute fixed in
            // neither place is skipped, so only fixed attributes carry properties. Example: an
            // attribute named unit with fixed "ms" yields the property unit = "ms".
            if (attributeUse.getConstraintType() == XSConstants.VC_FIXED) {
                property = convertValue(((XSAttributeUseImpl)attributeUse).fDefault.actualValue,attributeDecl.getTypeDefinition());
            } else {
                if (attributeDecl.getConstraintType() == XSConstants.VC_FIXED) {
                    property = convertValue(((XSAttributeDecl)attributeDecl).getValInfo().actualValue,attributeDecl.getTypeDefinition());
                } else {
                    continue;
                }
            }
            // need to watch for the description attribute
            if (attributeDecl.getName().equals(DESCRIPTION_ATTRIBUTE)) {
                // The description must convert to a String; a description typed as, say, an int
                // arrives as an Integer and is rejected.
                if (property instanceof String) {
                    attributeDescription.setDescription((String)property);                        
                } else {
                    throw new ConfigServiceException(
                            INV_ATTR + attributeDeclaration.getName()
                            + INV_ATTR_DESCRIPTION_NOT_STRING);
                }
            } else {
                // The property key is the attribute's local name as written in the schema.
                attributeDescription.setProperty(attributeDecl.getName(),property);                    
            }
        }        
    }
    
    /**
     * Yields a map when the base-type walk finds the attribute map type and a list otherwise; no
     * child descriptions are added, only fixed attribute properties.
     */
    private static void buildEmptyAttributeDescription(AttributeDescriptionImpl attributeDescription,XSElementDeclaration attributeDeclaration) throws ConfigServiceException {
        // the empty content is an attribute map or an attribute list because defining an
        // element with an empty content model did not make sense, since if it has no
        // attributes then what's the point of having it at all, and if it has attributes,
        // these must be expressed in an attribute map or attribute list.
        if (isAttributeMapDecl(attributeDeclaration)) {
            attributeDescription.setType(IAttributeMap.class);            
        } else {
            attributeDescription.setType(IAttributeList.class);            
        }

        // add in any user defined properties
        addUserDefinedAttributeProperties(attributeDescription,attributeDeclaration);
    }
    
    /**
     * Only atomic simple content is accepted; list, union and absent varieties raise
     * ConfigServiceException with the complex type's name.
     */
    private static void buildAtomicAttributeDescription(AttributeDescriptionImpl attributeDescription,XSElementDeclaration attributeDeclaration) throws ConfigServiceException {
        XSComplexTypeDefinition complexType = (XSComplexTypeDefinition)attributeDeclaration.getTypeDefinition();            
        switch (complexType.getSimpleType().getVariety())
        {
            // can not support the wildcard type
            case XSSimpleTypeDefinition.VARIETY_ABSENT:
                throw new ConfigServiceException(
                    INV_ATTR + complexType.getName()
                    + INV_ATTR_WILDCARD_TYPE);                    
            
            case XSSimpleTypeDefinition.VARIETY_UNION:
                throw new ConfigServiceException(
                    INV_ATTR + complexType.getName()
                    + INV_ATTR_UNION_TYPE);                    
                
            case XSSimpleTypeDefinition.VARIETY_LIST:
                throw new ConfigServiceException(
                    INV_ATTR + complexType.getName()
                    + INV_ATTR_LIST_TYPE);                    
            
            case XSSimpleTypeDefinition.VARIETY_ATOMIC:
                // The simple content's own type drives the class and facets; the element's
                // attributes then become user-defined properties.
                buildAtomicAttributeDescription(attributeDescription, complexType.getSimpleType());
                addUserDefinedAttributeProperties(attributeDescription,attributeDeclaration);
                return;

                
            default:
                // A variety outside the four known values raises Error rather than
                // ConfigServiceException, so it passes any handler that catches only the checked
                // exception.
                throw new Error(
                    INV_ATTR + complexType.getName()
                    + INV_ATTR_UNK_TYPE);            
            
        }
    }

    /**
     * Records the value class, the primitive type name and each facet the simple type defines.
     * Class and name are set first, so an unsupported primitive fails before any facet is read.
     */
    private static void buildAtomicAttributeDescription(AttributeDescriptionImpl attributeDescription,XSSimpleTypeDefinition attributeType) throws ConfigServiceException {
        attributeDescription.setType(getAtomicClassType(attributeType));
        // The primitive kind read from the Xerces class is the same code the class lookup switches
        // on.
        attributeDescription.setProperty("mx.config.simpleTypeName", getSimpleTypeName(((XSSimpleType)attributeType).getPrimitiveKind()));        

        // regardless of what the exact simple type is, we get the facets that
        // need to be applied to it
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_WHITESPACE) != 0) {
            // Stored as the Xerces whitespace code, where preserve, replace and collapse are 0, 1
            // and 2.
            try {
                // get the whitespace value
                attributeDescription.setProperty("mx.config.whiteSpace",new Long(((XSSimpleType)attributeType).getWhitespace()));
            } catch (DatatypeException e) {
                throw new ConfigTypeException(e.getKey(), e.getArgs(), e);                
            }
        }
        
        // Length-type facets are read back in lexical form and parsed into Longs, with a missing
        // lexical value taken as 0; e.g. maxLength "32" becomes 32L. The same handling applies to
        // the facets below up to fractionDigits.
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_LENGTH) != 0) {
            String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_LENGTH);
            if (constraintValue == null) {
                constraintValue = "0";
            }
            attributeDescription.setProperty("mx.config.length",new Long(constraintValue));
        }
        
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_MINLENGTH) != 0) {
            String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_MINLENGTH);
            if (constraintValue == null) {
                constraintValue = "0";
            }
            attributeDescription.setProperty("mx.config.minLength",new Long(constraintValue));
        }
        
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_MAXLENGTH) != 0) {
            String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_MAXLENGTH);
            if (constraintValue == null) {
                constraintValue = "0";
            }
            attributeDescription.setProperty("mx.config.maxLength",new Long(constraintValue));
        }            
        
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_TOTALDIGITS) != 0) {
             String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_TOTALDIGITS);
             if (constraintValue == null) {
                 constraintValue = "0";
             }
             attributeDescription.setProperty("mx.config.totalDigits",new Long(constraintValue));
        }
        
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_FRACTIONDIGITS) != 0) {
            String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_FRACTIONDIGITS);
            if (constraintValue == null) {
                constraintValue = "0";
            }
            attributeDescription.setProperty("mx.config.fractionDigits",new Long(constraintValue));
        }

        // there is a hierarchy of regex expressions that can be defined
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_PATTERN) != 0) {
            // Each pattern string becomes one regex map, in list order.
            StringList constraintValues = attributeType.getLexicalPattern();
            // An empty pattern list leaves the property unset.
            if (constraintValues.getLength() > 0) {
                // a list of regular expression descriptions
                attributeDescription.setProperty("mx.config.pattern", buildPatternDescription(constraintValues));
            }
        }
        
        // Enumeration values are kept in their lexical form, not converted to the value class,
        // e.g. an int enumeration stores the strings "1" and "2".
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_ENUMERATION) != 0) {                
            StringList constraintValues = attributeType.getLexicalEnumeration();
            attributeDescription.setProperty("mx.config.enumeration", buildEnumerationDescription(constraintValues));
        }
        
        // Bounds are validated against the type to obtain a value object and then passed through
        // convertValue, so an int-derived type with maxInclusive "100" stores Integer 100, while a
        // plain decimal type stores the validated object unchanged.
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_MAXINCLUSIVE) != 0) {

            try {
                // need to "validate" in order to force correct object type
                String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_MAXINCLUSIVE);
                // The no-facet context skips facet checks, which a bound such as maxExclusive "10"
                // would otherwise fail against its own type, since 10 is not below 10.
                Object maxInclusive = ((XSSimpleType)attributeType).validate(constraintValue, s_noFacetContext, null);
                maxInclusive = convertValue(maxInclusive, attributeType);
                attributeDescription.setProperty("mx.config.maxInclusive", maxInclusive);
            } catch (DatatypeException e) {                
                // this SHOULD NEVER HAPPEN... as we've already put defined these facets
                throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
            }
        }
        
        // Same conversion as maxInclusive; only the property name differs.
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_MAXEXCLUSIVE) != 0) {
            
            try {
                // need to "validate" in order to force correct object type
                String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_MAXEXCLUSIVE);
                Object maxExclusive = ((XSSimpleType)attributeType).validate(constraintValue, s_noFacetContext, null);
                maxExclusive = convertValue(maxExclusive, attributeType);
                attributeDescription.setProperty("mx.config.maxExclusive", maxExclusive);
            } catch (DatatypeException e) {                
                // this SHOULD NEVER HAPPEN... as we've already put defined these facets
                throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
            }
        }
        
        // Same conversion as maxInclusive, stored under the minExclusive key.
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_MINEXCLUSIVE) != 0) {
            
            try {
                // need to "validate" in order to force correct object type
                String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_MINEXCLUSIVE);
                Object minExclusive = ((XSSimpleType)attributeType).validate(constraintValue, s_noFacetContext, null);
                minExclusive = convertValue(minExclusive, attributeType);
                attributeDescription.setProperty("mx.config.minExclusive",minExclusive);
            } catch (DatatypeException e) {                
                // this SHOULD NEVER HAPPEN... as we've already put defined these facets
                throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
            }
        }
        
        // Same conversion as maxInclusive, stored under the minInclusive key.
        if ((attributeType.getDefinedFacets() & XSSimpleType.FACET_MININCLUSIVE) != 0) {
            try {
                // need to "validate" in order to force correct object type
                String constraintValue = attributeType.getLexicalFacetValue(XSSimpleType.FACET_MININCLUSIVE);
                Object minInclusive = ((XSSimpleType)attributeType).validate(constraintValue, s_noFacetContext, null);
                minInclusive = convertValue(minInclusive, attributeType);
                attributeDescription.setProperty("mx.config.minInclusive",minInclusive);
            } catch (DatatypeException e) {                
                // this SHOULD NEVER HAPPEN... as we've already put defined these facets
                throw new ConfigTypeException(e.getKey(), e.getArgs(), e);
            }
        }
        
    }

    /**
     * Accepts only a sequence holding exactly one element particle and stores that element's
     * description under its name with its occurrence bounds; e.g. a sequence holding one element
     * named host gives a single entry "host".
     */
    private static void buildAttributeListDescription(AttributeDescriptionMapImpl listDescription, XSModelGroup modelGroup) throws ConfigServiceException {
        
        // check if the list is defined within a sequence group
        if (modelGroup.getCompositor() != XSModelGroup.COMPOSITOR_SEQUENCE) {            
            throw new ConfigServiceException(
                    INV_ATTR_LIST
                    + ": element declaration's type does not contain sequence model group: "
                    + "the item in an attribute list must be declared within a sequence model group.");
        }

        // check if there is a single item in the list
        if (modelGroup.getParticles().getLength() != 1) {            
            throw new ConfigServiceException(
                    INV_ATTR_LIST
                    + ": element declaration's type does not contain single particle : "
                    + "an attribute list type must be declared with a single list item.");
        }
        
        XSParticle listItemParticle = (XSParticle)modelGroup.getParticles().item(0);
        
        // the particle must be an element
        if (!(listItemParticle.getTerm() instanceof XSElementDeclaration)) {            
            throw new ConfigServiceException(
                    INV_ATTR_LIST
                    + ": element declaration's type does not contain element declaration : " 
                    + "the type of list item in an attribute list must be declared using a single element declaration.");
        }
        
        XSElementDeclaration listItemDeclaration = (XSElementDeclaration)listItemParticle.getTerm();
        
        // map the element into an attribute description
        AttributeDescriptionImpl listItemDescription = new AttributeDescriptionImpl(s_configServer);
        
        // Recursion lets the list item itself be a map, a list or an atomic value.
        buildAttributeDescription(listItemDescription,listItemDeclaration);
                
        // Bounds are stored on the item description, not on the list, e.g. an item with minOccurs
        // 1 records 1L.
        listItemDescription.setProperty("mx.config.minOccurs", new Long(listItemParticle.getMinOccurs()));
        listItemDescription.setProperty("mx.config.maxOccurs", new Long(listItemParticle.getMaxOccurs()));
        
        listDescription.setAttributeDescription(listItemDeclaration.getName(), listItemDescription);
    }
    
    /**
     * Picks the composite kind from the compositor of the type's top-level group: all makes an
     * enumerated map, sequence a list, and choice an unenumerated map flagged by
     * mx.config.unenumMap. Fixed attributes of the element are then added as user properties.
     */
    private static void buildCompositeAttributeDescription(AttributeDescriptionImpl compositeAttributeDescription, XSElementDeclaration compositeAttributeDeclaration) throws ConfigServiceException {
        // there are three sub cases
        // (1) list
        // (2) map
        // (3) unenumerated map
        
        // the declaration's type must be complex
        if (compositeAttributeDeclaration.getTypeDefinition().getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
            throw new ConfigServiceException(
                    INV_ATTR + compositeAttributeDeclaration.getName() + 
                    ": element declaration is a simple type: " + 
                    "composite attribute type must be declared using a complex element type."
                    );
        }
        
        // the declaration's type must be complex
        XSComplexTypeDefinition compositeAttributeTypeDefinition = (XSComplexTypeDefinition)compositeAttributeDeclaration.getTypeDefinition();
        
        // the declaration's top level particle must be a model group
        if (!(compositeAttributeTypeDefinition.getParticle().getTerm() instanceof XSModelGroup)) {            
            throw new ConfigServiceException(
                    INV_ATTR + compositeAttributeDeclaration.getName() +
                            ": element declaration's type does not contain model group: " +
                            "the item in a composite attribute type must be declared within a model group.");
        }
            
        XSModelGroup compositeAttributeGroup = (XSModelGroup) compositeAttributeTypeDefinition.getParticle().getTerm();
        switch (compositeAttributeGroup.getCompositor())
        {                
            // an all group is an attribute map type
            case XSModelGroup.COMPOSITOR_ALL:
                {
                    // so it must be an attribute map type                    
                    compositeAttributeDescription.setType(IAttributeMap.class);
                    AttributeDescriptionMapImpl descriptionMap = compositeAttributeDescription.getAttributeDescriptions();                    
                    buildAttributeMapDescription(descriptionMap, compositeAttributeGroup);                 
                }
                break;

            // if it is a sequence then it must be an attribute list type
            case XSModelGroup.COMPOSITOR_SEQUENCE:
                {
                    // so it must be an attribute list type                    
                    compositeAttributeDescription.setType(IAttributeList.class);
                    AttributeDescriptionMapImpl descriptionMap = compositeAttributeDescription.getAttributeDescriptions();
                    buildAttributeListDescription(descriptionMap, compositeAttributeGroup);                 
                }
                break;

            // a choice group is mapped as an unenumerated attribute map
            case XSModelGroup.COMPOSITOR_CHOICE:
                {
                    // so it must be an attribute map type                    
                    compositeAttributeDescription.setType(IAttributeMap.class);
                    AttributeDescriptionMapImpl descriptionMap = compositeAttributeDescription.getAttributeDescriptions();                    
                    buildUnenumAttributeMapDescription(descriptionMap, compositeAttributeGroup);
                    // The flag is set after the children are built, so a failure inside the choice
                    // leaves it unset.
                    compositeAttributeDescription.setProperty("mx.config.unenumMap",new Boolean(true));
                }
                break;
                
            default:                
                throw new ConfigServiceException(
                    INV_ATTR_LIST + compositeAttributeDeclaration.getName() +
                        ": element declaration's type contains unknown model group type: " +
                        "the item in a composite attribute type must be declared within a model group.");
        }        
        
        addUserDefinedAttributeProperties(compositeAttributeDescription,compositeAttributeDeclaration);
    }
    
    /**
     * Builds a list of the lexical enumeration strings in the order the schema gives them.
     */
    private static AttributeListImpl buildEnumerationDescription(StringList enumeration) throws ConfigServiceException {
        AttributeListImpl enumerationDesc = new AttributeListImpl(s_configServer);
                        
        // preserve the enumeration order as defined in the schema
	    for (int i=0; i<enumeration.getLength();i++) {
	    	enumerationDesc.addAttribute(enumeration.item(i));
	    }
        return enumerationDesc;
    }

    /**
     * Compiles each pattern with the Xerces regular expression engine and stores it as a map of
     * pattern text and options, one map per pattern, in list order.
     */
    private static AttributeListImpl buildPatternDescription(StringList pattern) throws ConfigServiceException {
        AttributeListImpl patternDesc = new AttributeListImpl(s_configServer);
        
        for (int i=0; i<pattern.getLength(); i++) {
            RegularExpression regex = new RegularExpression(pattern.item(i));            
            AttributeMapImpl regexDesc = buildRegexDescription(regex);
            patternDesc.addAttribute(regexDesc);
        }
        
        return patternDesc;
    }

    private static AttributeMapImpl buildRegexDescription(RegularExpression regex) throws ConfigServiceException {

        AttributeMapImpl regexDesc = null;
        
        regexDesc = new AttributeMapImpl(s_configServer);            
        regexDesc.setAttribute("mx.config.regex.pattern", regex.getPattern());
        regexDesc.setAttribute("mx.config.regex.options", regex.getOptions());            
        return regexDesc;
    }
    
    /**
     * Maps the primitive kind to the Java class used for values. Decimal is split by derivation:
     * int or unsignedInt gives Integer, anything else under integer gives Long, other decimals
     * give BigDecimal. The int test must come first because int also derives from integer; e.g.
     * xs:short derives from int and maps to Integer, while xs:long maps to Long.
     */
    private static Class getAtomicClassType(XSSimpleTypeDefinition attributeType) throws ConfigServiceException {
        // determine atomic type       
        switch (((XSSimpleType)(attributeType)).getPrimitiveKind())
        {   
            case XSSimpleType.PRIMITIVE_STRING:
                return String.class;
                
            case XSSimpleType.PRIMITIVE_BOOLEAN:
                return Boolean.class;
                
            case XSSimpleType.PRIMITIVE_DECIMAL:
                // here we will use certain types
                if (isIntType(attributeType)) 
                {                   
                    return Integer.class;
                }
                else if (isLongType(attributeType))
                {   
                    return Long.class;
                }
                else 
                {
                    return BigDecimal.class;
                }            
                
            case XSSimpleType.PRIMITIVE_DATETIME:
                return Date.class;
            
            case XSSimpleType.PRIMITIVE_ANYURI:
                // anyURI values map to configuration elements, in step with convertValue turning
                // them into ConfigReference objects.
                return IConfigElement.class;
                
            // unsupported simple types
            case XSSimpleType.PRIMITIVE_FLOAT:            
            case XSSimpleType.PRIMITIVE_DOUBLE:
            case XSSimpleType.PRIMITIVE_DURATION:
            case XSSimpleType.PRIMITIVE_TIME:
            case XSSimpleType.PRIMITIVE_DATE:
            case XSSimpleType.PRIMITIVE_GYEARMONTH:
            case XSSimpleType.PRIMITIVE_GYEAR:
            case XSSimpleType.PRIMITIVE_GMONTHDAY:
            case XSSimpleType.PRIMITIVE_GDAY:
            case XSSimpleType.PRIMITIVE_GMONTH:
            case XSSimpleType.PRIMITIVE_BASE64BINARY:
            case XSSimpleType.PRIMITIVE_QNAME:
            case XSSimpleType.PRIMITIVE_NOTATION:
                // Unsupported primitives raise ConfigServiceException; the message carries no type
                // name.
                throw new ConfigServiceException(
                    INV_ATTR
                    + INV_ATTR_UNSUPPORTED_PRIM_TYPE);            

            case XSSimpleType.PRIMITIVE_HEXBINARY:
            // hexBinary values are held as raw bytes, decoded in convertValue.
            return byte[].class;
            
            // to remove compiler complaints
            default:
                // Only reached for a primitive kind outside the listed cases; raises Error rather
                // than the checked exception.
                throw new Error(
                    INV_ATTR
                    + INV_ATTR_INVALID_PRIM_TYPE);
        }
    }

    /**
     * Gives the XML Schema name of a primitive kind for the mx.config.simpleTypeName property;
     * decimal-derived types all report decimal even when their class is Integer or Long.
     */
    private static String getSimpleTypeName(short primitiveKind) throws ConfigServiceException {
        // determine atomic type       
        switch (primitiveKind)
        {   
            case XSSimpleType.PRIMITIVE_STRING:
                return "string";
                
            case XSSimpleType.PRIMITIVE_BOOLEAN:
                return "boolean";
                
            case XSSimpleType.PRIMITIVE_DECIMAL:
                return "decimal";
                
            case XSSimpleType.PRIMITIVE_DOUBLE:
                return "double";
                
            case XSSimpleType.PRIMITIVE_DATETIME:
                return "dateTime";
                                
            case XSSimpleType.PRIMITIVE_ANYURI:
                return "anyURI";
                
            case XSSimpleType.PRIMITIVE_HEXBINARY:
                return "hexBinary";
                    
            // unsupported simple types
            case XSSimpleType.PRIMITIVE_FLOAT:            
            case XSSimpleType.PRIMITIVE_DURATION:
            case XSSimpleType.PRIMITIVE_TIME:
            case XSSimpleType.PRIMITIVE_DATE:
            case XSSimpleType.PRIMITIVE_GYEARMONTH:
            case XSSimpleType.PRIMITIVE_GYEAR:
            case XSSimpleType.PRIMITIVE_GMONTHDAY:
            case XSSimpleType.PRIMITIVE_GDAY:
            case XSSimpleType.PRIMITIVE_GMONTH:
            case XSSimpleType.PRIMITIVE_BASE64BINARY:
            case XSSimpleType.PRIMITIVE_QNAME:
            case XSSimpleType.PRIMITIVE_NOTATION:
                throw new ConfigServiceException(
                    INV_ATTR
                    + INV_ATTR_UNSUPPORTED_PRIM_TYPE);            
            
            // to remove compiler complaints
            default:
                throw new Error(
                    INV_ATTR
                    + INV_ATTR_INVALID_PRIM_TYPE);
        }
    }       
    
    /**
     * Turns a Xerces value object into the stored Java value by the type's ancestry: int-derived
     * to Integer, integer-derived to Long, anyURI-derived to ConfigReference, hexBinary-derived to
     * bytes, and anything else returned as is. The int test precedes the long test because int
     * also derives from integer.
     */
    private static Object convertValue(Object obj,XSTypeDefinition type) {

        if (isIntType(type)) {
            return convert2Integer(obj);
        } else if (isLongType(type)) {
            return convert2Long(obj);
        } else if (isReferenceType(type)) {
            // the value is a reference in the shorthand notation, setup as a 
            // ConfigReference object
            String reference = obj.toString();
            // The reference is built from the value's string form, e.g. a default of
            // "servers/main" becomes a ConfigReference holding that text.
            return new ConfigReference(reference,s_configServer);
		} else if (isByteArrayType(type)) {
			// the value's hex string form is decoded into its bytes
			String byteArrayStringRepresentation = obj.toString();
			// The hex text is decoded, so the stored bytes are the binary value itself.
			return HexBin.decode(byteArrayStringRepresentation);
        } else {
            return obj;
        }
    }
    
    /**
     * Range bounds used by convert2Integer to clamp values into the int range.
     */
    protected final static BigDecimal MAX_INT = BigDecimal.valueOf(Integer.MAX_VALUE);
    protected final static BigDecimal MIN_INT = BigDecimal.valueOf(Integer.MIN_VALUE);

    /**
     * Parses the value's string form as a BigDecimal, clamps it to the int range and drops any
     * fraction: "3000000000" becomes 2147483647, "-5000000000" becomes -2147483648 and "12.7"
     * becomes 12. A string form that is not a decimal number raises NumberFormatException.
     */
    private static Integer convert2Integer(Object value) {
        // trick to convert to min-max range for Integer like object

        BigDecimal tmp = new BigDecimal(value.toString());
        tmp = MAX_INT.min(tmp);
        tmp = MIN_INT.max(tmp);
        return new Integer(tmp.intValue());        
    }

    /**
     * Bounds for convert2Long, in the same role as MAX_INT and MIN_INT.
     */
    protected final static BigDecimal MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
    protected final static BigDecimal MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);

	/**
	 * Same clamping as convert2Integer over the long range, e.g. an unsignedLong of
	 * 18446744073709551615 becomes 9223372036854775807.
	 */
	private static Long convert2Long(Object value) {
		// trick to convert to min-max range for Long like object

		BigDecimal tmp = new BigDecimal(value.toString());
		tmp = MAX_LONG.min(tmp);
		tmp = MIN_LONG.max(tmp);
		return new Long(tmp.longValue());
	}

	// true if the type is derived from int
    static boolean isIntType(XSTypeDefinition type) {
        // Walks base types starting from the type itself; steps with a null name are passed over,
        // and the walk stops at anyType, which is its own base. Names are compared without
        // namespaces: xs:unsignedShort reaches unsignedInt and yields true, while xs:long passes
        // integer and decimal and ends at anyType with false.
        XSTypeDefinition def = type;
        while(def != null){
            if(def.getName()!=null){
                if(def.getName().equals("anyType")){
                    return false;
                }else if(
                        def.getName().equals("int") ||
                        def.getName().equals("unsignedInt")
                        ){
                    return true;
                }
            }
            def = def.getBaseType();
        }
        return false;
    }

	// true if the type is derived from integer
	static boolean isLongType(XSTypeDefinition type) {
		// Same walk, looking for integer; int-derived types match too, which is why callers test
		// isIntType first. E.g. xs:nonNegativeInteger returns true on its first step up.
		XSTypeDefinition def = type;
		while (def != null) {
			if (def.getName() != null) {
				if (def.getName().equals("anyType")) {
					return false;
				} else if (def.getName().equals("integer")) {
					return true;
				}
			}
			def = def.getBaseType();
		}
		return false;
	}

    // true if type is derived from anyURI
    static boolean isReferenceType(XSTypeDefinition type) {
        // Same walk, looking for anyURI.
        XSTypeDefinition def = type;
        while(def != null){
            if(def.getName()!=null){
                if(def.getName().equals("anyType")){
                    return false;
                }else if(def.getName().equals("anyURI")){
                    return true;
                }
            }
            def = def.getBaseType();
        }
        return false;
    }

    // true if type is derived from hexBinary
    static boolean isByteArrayType(XSTypeDefinition type) {
        // Same walk, looking for hexBinary.
        XSTypeDefinition def = type;
        while(def != null){
            if(def.getName()!=null){
                if(def.getName().equals("anyType")){
                    return false;
                }else if(def.getName().equals("hexBinary")){
                    return true;
                }
            }
            def = def.getBaseType();
        }
        return false;
    }

    // true if type is derived from decimal
    static boolean isDecimalType(XSTypeDefinition type) {
        // Same walk, looking for decimal; every integer type matches as well, e.g. xs:int reaches
        // decimal after long and integer.
        XSTypeDefinition def = type;
        while(def != null){
            if(def.getName()!=null){
                if(def.getName().equals("anyType")){
                    return false;
                }else if(def.getName().equals("decimal")){
                    return true;
                }
            }
            def = def.getBaseType();
        }
        return false;
    }

    /**
     * Validation context used when bound facets are parsed: facet and extra checks are off and
     * normalization is on, so a bound's lexical text becomes a value without being tested against
     * the very facets it defines. No namespaces, entities or IDs are tracked, and prefix and
     * symbol lookups return null.
     */
    static final ValidationContext s_noFacetContext = new ValidationContext() {
        public boolean useNamespaces() { return false; }
        public boolean needFacetChecking() { return false; }
        public boolean needExtraChecking() { return false; }
        public boolean needToNormalize() { return true; }
        public boolean isEntityDeclared(String name) { return false; }
        public boolean isEntityUnparsed(String name) { return false; }
        public boolean isIdDeclared(String name) { return false; }
        public void addId(String name) {}
        public void addIdRef(String name) {}
        public String getSymbol(String symbol) { return null; }
        public String getURI(String prefix) { return null; }
        public java.util.Locale getLocale() { return java.util.Locale.getDefault(); }
    };	

    /**
     * Every member is static, so no instance is needed.
     */
    private ConfigTypeDocument() {
        // hidden constructor
    }

    /**
     * Parses one schema and returns a new list of ConfigTypeImpl objects for the bean elements not
     * yet in the server's type cache; an element whose name and version are cached is skipped
     * silently. A null namespace, URL or server raises IllegalArgumentException; path may be null,
     * which skips annotations. The list may be empty but is never null.
     */
    public static Collection parse(String namespaceURI, String schemaDocURL, ConfigServer configServer, String path) throws ConfigServiceException {
        if (namespaceURI == null) {
            throw new IllegalArgumentException("namespaceURI is null");
        }
        if (schemaDocURL == null) {
            throw new IllegalArgumentException("schemaDocURL is null");
        }
        if (configServer == null) {
            throw new IllegalArgumentException("configServer is null");
        }
		// save the config server
        s_configServer = configServer;
        
        List configTypes = new ArrayList();

        try
        {
            // parse the schema for this namespace
            ConfigSchema configSchema = parseSchema(namespaceURI, schemaDocURL);
            if (configSchema != null)
            {
                // get all global element declarations
                Collection globalElemDecls = stripNonBeanDecl(configSchema.getGlobalElemDecls());
					// The sorted order is the order in which types are built and added to the
					// returned list.
					globalElemDecls = orderElements(globalElemDecls);
                Iterator i = globalElemDecls != null ? globalElemDecls.iterator() : Collections.EMPTY_LIST.iterator();
                while (i.hasNext()) {
                    XSElementDecl elemDecl = (XSElementDecl)i.next();

                    // Version and hint come from the schema as a whole; the hint differs by name
                    // only for the three fixed component tags handled in ConfigSchema.
                    String version = configSchema.getElementVersion(elemDecl.fName);
                    String schemaLocationHint = configSchema.getElementDocumentLocation(elemDecl.fName);

                    // A null version stops the whole import, including types already built for
                    // earlier elements.
                    if (version == null) {
                        // every element declaration must have a version
                        throw new ConfigServiceException("Element declaration '" + elemDecl.fName + "' does not have a version.");
                    }
                    
                    // check to make sure the type (name and version) has not already been imported
                    if (configServer.getTypeCache().lookup(elemDecl.fName, version) == null)
                    {	
                        // The debug line goes through the server before the type is built.
                        configServer.debugPrintln("Importing type : " + elemDecl.getName() + " v" + version + ", location = " + schemaLocationHint);
                        // get the config bean declaration as an element
            			
                        ConfigTypeImpl configType = null;
                        // (name,version,configserver)
                        configType = new ConfigTypeImpl(elemDecl.getName(), version,s_configServer);
                        // Any ConfigServiceException from the build propagates out and discards
                        // the list built so far.
                        buildConfigType(configType,elemDecl);
                        
                        // check if we need to add annotations
                        if(path!=null){
                        	buildAnnotations(configType,path);
                        }

                        // Set last, after annotations, from the per-element hint.
                        configType.setProperty("mx.config.schemaLocationHint", schemaLocationHint);
                        configTypes.add(configType);
                    }
                }
            }
            return configTypes;
        }
        catch (XNIException ex)
        {
            // Schema errors thrown by ErrorHandler during preparsing land here and are reported as
            // a parse failure of the document URL.
            throw new ConfigServiceException("parse-failed", new Object[] { schemaDocURL }, ex);
        }
    }

	/**
	 * Returns a sorted copy and leaves the input collection as it is. The comparator reads each
	 * element's direct head, which is present for every element here because stripNonBeanDecl
	 * keeps only elements that have one.
	 */
	private static Collection orderElements(Collection c){
		List res = new ArrayList(c);
		Comparator com = new Comparator(){
			public int compare(Object o1, Object o2) {
				XSElementDecl e1 = (XSElementDecl) o1;
				XSElementDecl e2 = (XSElementDecl) o2;
				// Direct head-member pairs are decided by name first. Example: A heads B, so
				// compare(A, B) is -1 and compare(B, A) is 1.
				if (e2.getSubstitutionGroupAffiliation().getName().equals(e1.getName())) {
					return -1;
				} else if (e1.getSubstitutionGroupAffiliation().getName().equals(e2.getName())) {
					return 1;
				} else
					// Unrelated pairs are ordered by the length of their substitution chain, so
					// heads still come before the elements that substitute for them.
					return substitutionDepth(e1) - substitutionDepth(e2);
			}
			// This equals compares comparators, not elements; the sort does not use it.
			public boolean equals(Object obj) {
			return false;}
	
			};
			// Collections.sort is a stable merge sort, so elements the comparator ranks equal keep
			// the schema map's order.
			Collections.sort(res,com);
			return res;

	}

	/**
	 * Counts the steps up the substitution-group chain, e.g. 2 for an element in the group of
	 * Component, which is in the group of config-bean, when config-bean has no head of its own.
	 */
	private static int substitutionDepth(XSElementDeclaration element){
		int depth = 0;
		while ((element = element.getSubstitutionGroupAffiliation()) != null) {
			depth++;
		}
		return depth;
	}
		

    /**
     * Keeps, in map order, only the global elements that substitute directly or indirectly for
     * config-bean; the cast to the Xerces declaration class gives parse access to its name field.
     */
    private static Collection stripNonBeanDecl(XSNamedMap map){
        List res = new ArrayList();
        for(int i=0; i<map.getLength();i++){
            XSElementDecl elemDecl = (XSElementDecl)map.item(i);
            if(isConfigBeanDecl(elemDecl)){
                res.add(elemDecl);
            }
        }
        return res;
    }

	/**
	Add the javadoc annotations to the specified ConfigType
	*/
	private static void buildAnnotations(ConfigTypeImpl configType, String path){
		// Reads the file named after the type in the given directory, e.g. path "docs" and type
		// Server give docs/Server.properties. Any failure while opening or loading only prints a
		// warning and leaves data null, which ends the method with no annotations added.
		Properties data = null;
		String fileName = path + File.separator + configType.getName() + ".properties";
		try{		
			FileInputStream in = new FileInputStream(new File(fileName));
			data = new Properties();
			data.load(in);
			in.close();
		}catch(Exception e){
			System.err.println("WARNING: Can't find property file for " + configType.getName() + " type in the specified path " + path);
		}
		// check if the properties were not loaded
		if(data==null) return;
		
		// enumerate over the data anotations
		Enumeration names = data.propertyNames();
		// Progress goes to standard output, while the missing-file warning goes to standard error.
		System.out.println("Imported javadocs ...");
		while(names.hasMoreElements()){
			String key = (String)names.nextElement();
			// Keys ending in tooltip lose their last dot-separated segment and set the tooltip
			// annotation, e.g. "port.tooltip" sets the tooltip of the port attribute; other keys
			// set the schema annotation on the attribute at that path.
			boolean isTooltip =key.endsWith("tooltip"); 
			String value = data.getProperty(key);
			key =  isTooltip ? key.substring(0,key.lastIndexOf(".")) : key;
			IConfigPath configPath = new ConfigPathImpl(key);
                        // Keys that name no attribute description are ignored.
                        AttributeDescriptionImpl desc = (AttributeDescriptionImpl)configType.getAttributeDescription(configPath);
            		try{
                        	if(desc!=null){
                            		if(isTooltip)desc.setProperty("mx.config.tooltipAnnotation",value);
                            		else desc.setProperty("mx.config.schemaAnnotation",value);
				}
			}catch(ConfigServiceException e){/* can't happen */}
		}
		// Printed once after all keys, naming the annotated type and its version.
		System.out.println("    type = " + configType.getName() + " version = " + configType.getVersion());
    }
}
