/*
 * Describes the schema of one configuration attribute: the Java class its values must have, a text
 * description, a map of properties and a map of nested attribute descriptions. A description is
 * loaded from an IAttributeSet by init and written back in the same layout by toAttributeSet.
 * Properties whose keys start with "mx.config." drive buildSimpleType, which turns them into a
 * Xerces XSSimpleType with facets. That type is built on the first validate call, cached, and
 * dropped whenever a property changes. validate(Object) checks an already typed value, and
 * validate(String) parses text into a value of the declared class.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.ConfigTypeException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.xerces.impl.dv.InvalidDatatypeFacetException;
import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.SchemaDVFactory;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.ValidationContext;
import org.apache.xerces.impl.dv.XSFacets;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.dv.util.HexBin;
import org.apache.xerces.impl.validation.ValidationState;

public class AttributeDescriptionImpl
    implements IAttributeDescription 
{
    /**
     * Owning config type, assigned by setOwner and cleared on clones; when non-null, property
     * changes cast it to ConfigTypeImpl to mark it modified, so an owner must be of that class.
     */
    protected IConfigType               m_owner                     = null;
    
    protected String                    m_description               = null;
    /**
     * Class that attribute values must be instances of; stays null when the stored set has no
     * "type" entry, and toString and both validate methods dereference it.
     */
    protected Class                     m_type                      = null;
    protected PropertyMapImpl           m_properties                = null;
    protected AttributeDescriptionMapImpl     m_attributeDescriptions     = null;

    /**
     * Cached simple type, built lazily by validate and reset to null by setProperty and
     * removeProperty so the next validate rebuilds it from the current facet properties.
     */
    protected XSSimpleType              m_xsSimpleType              = null;

	protected ConfigServer              m_configServer				= null;

    /**
     * Keys of the persisted attribute set; init reads and toAttributeSet writes these same four
     * entries.
     */
    protected static final String ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE   = "attributeDescriptions";
    protected static final String TYPE_ATTRIBUTE                     = "type";
    protected static final String DESCRIPTION_ATTRIBUTE              = "description";
	protected static final String PROPERTIES_ATTRIBUTE = "properties";

    /**
     * Leaves every field null, so init must run before calling methods that dereference the maps,
     * such as getPropertyNames or toString.
     */
    protected AttributeDescriptionImpl()
    {
        super();
    }
	
    /**
     * Starts with empty property and nested-description maps bound to the server; type and
     * description stay null until set.
     */
    protected AttributeDescriptionImpl( ConfigServer configServer )
	{
		super();
		
		m_configServer = configServer;
		
		m_attributeDescriptions = new AttributeDescriptionMapImpl( m_configServer );
		
		m_properties = new PropertyMapImpl( m_configServer );
	}

    protected AttributeDescriptionImpl( IAttributeSet description, ConfigServer configServer )
    {
        super();
        
        init( description, configServer );
    }
    
    /**
     * Rebuilds all state from a stored set, so a description saved by toAttributeSet reads back
     * the same; any failure, including an unknown class name, is rethrown unchecked with key
     * "ad-init-failed" and the cause.
     */
    protected void init( IAttributeSet dsAttributeSet, ConfigServer configServer )
    {
        try
        {
			m_configServer = configServer;
			
			IAttributeSet attributeDescrs = (IAttributeSet)dsAttributeSet.getAttribute( ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE );
			
			// A missing nested set is replaced by one created on the source set, so both maps are
			// always backed by a set even for data saved without them.
			if ( attributeDescrs == null )
			{
				attributeDescrs = dsAttributeSet.createAttributeSet( ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE );
			}
			
			m_attributeDescriptions = new AttributeDescriptionMapImpl( attributeDescrs, m_configServer );
			
			IAttributeSet properties = (IAttributeSet)dsAttributeSet.getAttribute( PROPERTIES_ATTRIBUTE );

			if ( properties == null )
			{
				properties = dsAttributeSet.createAttributeSet( PROPERTIES_ATTRIBUTE );
			}
			
			m_properties = new PropertyMapImpl( properties, m_configServer );

            m_description = (String)dsAttributeSet.getAttribute( DESCRIPTION_ATTRIBUTE );
			
			String typeValue = (String)dsAttributeSet.getAttribute( TYPE_ATTRIBUTE );
			
			// An absent type entry leaves m_type null rather than failing.
			if ( typeValue != null )
			{
				// Expects the fully qualified name written by toAttributeSet via getName, for
				// example "java.lang.Integer".
				m_type = Class.forName( typeValue );
			}
        }
        catch ( Exception e)
        {
            throw new ConfigServiceRuntimeException( "ad-init-failed", e );
        }
    }

    public String toString()
    {
		return toString( 0 );
    }

    /**
     * Renders a nested text block in which each indent level adds four spaces; for indent 1 every
     * body line starts with four spaces plus four more, and the properties and nested attributes
     * are rendered two levels deeper.
     */
    public String toString( int indent )
    {
		StringBuffer buffer = new StringBuffer();
		StringBuffer indentBuf = new StringBuffer();
		for  ( int i = 0; i < indent; i++ )
		{
			indentBuf.append( "    " );
		}
		String indentStr = indentBuf.toString();

		String className = getType().getName();
		// Keeps only the simple class name: for "java.lang.Integer" lastIndexOf gives 9, so the
		// substring from 10 is "Integer"; a name with no dot gives -1 + 1 = 0 and stays whole.
		String typeName = className.substring( className.lastIndexOf( "." ) + 1 );
		
		// The header line gets no indent prefix; only the lines after it are indented.
		buffer.append( "[" + typeName + "] =\n" );
		buffer.append( indentStr ).append( "{\n" );
		
		if ( getDescription() != null )
		{
			buffer.append( indentStr ).append( "    " ).append( "description = " + getDescription() + "\n" );

		}
	
		// The properties and attributes sections are printed only when their map is non-empty, so
		// an empty description prints just the header and braces.
		if ( m_properties.size() > 0 )
		{
			buffer.append( indentStr ).append( "    " ).append( "properties =\n" );
			buffer.append( indentStr ).append( "    " ).append( "{\n" );
			buffer.append( m_properties.toString( indent + 2 ) );
			buffer.append( indentStr ).append( "    " ).append( "}\n" );
		}

		if ( getAttributeDescriptions().size() > 0 )
		{
			buffer.append( indentStr ).append( "    " ).append( "attributes =\n" );
			buffer.append( indentStr ).append( "    " ).append( "{\n" );
			buffer.append( getAttributeDescriptions().toString( indent + 2 ) );
			buffer.append( indentStr ).append( "    " ).append( "}\n" );
		}

		buffer.append( indentStr ).append( "}\n" );

		return buffer.toString();
    }

    /**
     * super.clone copies description, type and server by reference; the two maps are cloned
     * separately so edits to the clone's properties or nested descriptions leave this object
     * unchanged, and the owner is cleared so setOwner can give the clone a new one.
     */
    public Object clone()
    {
		Object clonedImpl;
        try
        {
            AttributeDescriptionImpl clone = (AttributeDescriptionImpl)super.clone();

            clone.m_owner = null;
			clone.m_properties = (PropertyMapImpl)m_properties.clone();
			clone.m_attributeDescriptions = (AttributeDescriptionMapImpl)m_attributeDescriptions.clone();

			m_xsSimpleType = null;
			
			clonedImpl = clone;
        }
        catch ( CloneNotSupportedException e)
        {
            throw new ConfigServiceRuntimeException( "ad-clone-failed", e );
        }

		return clonedImpl; 
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription( String description )
    {
        m_description = description;
    }

    public Class getType()
    {
        return m_type;
    }

    public void setType( Class type )
    {
	// Null is rejected with an unchecked exception, so m_type can become null only through init.
	if ( type == null )
	{
	    throw new ConfigServiceRuntimeException( "ad-set-type-is-null" );
	}

        m_type = type;
    }
    
    public Object getProperty( String propertyName )
    {
        // Yields null both when the property map was never created and when the property is unset.
        Object value = null;
        if ( m_properties != null )
        {
            value = m_properties.getProperty( propertyName );
        }
		return value;
    }

    /**
     * Setting a property can change a facet, which is why the cached simple type is dropped after
     * each set.
     */
    public void setProperty( String propertyName, Object propertyValue )
	    throws ConfigServiceException
    {
        if ( m_properties != null )
        {
            m_properties.setProperty( propertyName, propertyValue );
            m_xsSimpleType = null;
            
            // mark owner modified, if present
            if ( m_owner != null )
            {
                ((ConfigTypeImpl)m_owner).setModified();
            }
        }
    }

    /**
     * Returns the removed value, or null if none; the cache is dropped either way, but the owner
     * is marked modified only when something was actually removed.
     */
    public Object removeProperty( String propertyName )
	    throws ConfigServiceException
    {
		Object ret = null;

        if ( m_properties != null )
        {
            ret = m_properties.removeProperty( propertyName );
            m_xsSimpleType = null;

           // mark owner modified, if present and property was removed
            if ( m_owner != null && ret != null )
            {
                ((ConfigTypeImpl)m_owner).setModified();
            }

        }
		
		return ret;
    }

    public Set getPropertyNames()
    {
		// Unlike getProperty, this has no null check and requires the property map to exist.
		return m_properties.getPropertyNames();
    }

    /**
     * @return Returns the m_attributeDescriptions.
     * @todo Should the IAttributeDescriptionMap be returned unmodifiable?
     */
    public AttributeDescriptionMapImpl getAttributeDescriptions()
    {
        return m_attributeDescriptions;
    }

    /**
     * @param attributeName
     * @return IAttributeDescription
     */
    public IAttributeDescription getAttributeDescription( String attributeName )
    {
        return m_attributeDescriptions.getAttributeDescription( attributeName );
    }

    /**
     * @param attributeName
     * @param attributeValue
     * @throws ConfigServiceException
     */
    public void setAttributeDescription( String attributeName, IAttributeDescription attributeValue )
	    throws ConfigServiceException
    {
        m_attributeDescriptions.setAttributeDescription( attributeName, attributeValue );
    }

    /**
     * @param attributeName
     * @return IAttributeDescription
     * @throws ConfigServiceException
     */
    public IAttributeDescription removeAttributeDescription( String attributeName )
	    throws ConfigServiceException
    {
        return m_attributeDescriptions.removeAttributeDescription( attributeName );
    }

    public Set getAttributeDescriptionNames()
    {
		return m_attributeDescriptions.getAttributeDescriptionNames();
    }

    /**
     * The path-based overloads let callers reach descriptions nested at any depth through the
     * nested map.
     */
    public IAttributeDescription getAttributeDescription( IConfigPath path )
    {
        return m_attributeDescriptions.getAttributeDescription( path );
    }

    public void setAttributeDescription( IConfigPath path, IAttributeDescription attributeValue )
            throws ConfigServiceException
    {
        m_attributeDescriptions.setAttributeDescription( path, attributeValue );
    }

    public IAttributeDescription removeAttributeDescription( IConfigPath path )
	    throws ConfigServiceException
	{
		return m_attributeDescriptions.removeAttributeDescription(path);
	}

    /**
     * Checks run in a fixed order: the simple type is built first, so a missing
     * "mx.config.simpleTypeName" property fails even for a null value; then null, container types,
     * the Java class and finally the facets are checked. For example, with m_type Integer a Long 5
     * fails isInstance and gets "config-attr-val-incorrect-type" before any facet is tested.
     */
    public void validate( Object value )
		throws ConfigServiceException
	{
        if ( m_xsSimpleType == null )
        {
            m_xsSimpleType = buildSimpleType();
        }
        
        if ( value == null )
        {
            throw new ConfigAttributeException( null, "config-attr-val-is-null" );
        }
        
        if ( m_type == IAttributeMap.class || m_type == IAttributeList.class )
        {
            throw new ConfigAttributeException( null, "config-attr-val-can-not-validate", new Object[] { value, m_type.getName() } );
        }

        // A ConfigReference stands for an element value and is accepted only when the declared
        // type is IConfigElement; all other values must be instances of m_type.
        if ( value instanceof ConfigReference )
        {
            if ( m_type != IConfigElement.class )
            {
                throw new ConfigAttributeException( null, "config-attr-val-incorrect-type", new Object[] { value, IConfigElement.class.getName(), m_type.getName() } );
            }
        }
        else if ( ! m_type.isInstance( value ) )
        {
            throw new ConfigAttributeException( null, "config-attr-val-incorrect-type", new Object[] { value, value.getClass().getName(), m_type.getName() } );
        }

        try 
        {
            ValidatedInfo validatedInfo = new ValidatedInfo();
            // The facets check the text form that Util.toString produces for the value; only the
            // value error is kept, since the parsed result is discarded.
            m_xsSimpleType.validate( Util.toString( value ), new ValidationState(), validatedInfo );
        }
        catch ( InvalidDatatypeValueException e )
        {
            // A Xerces rejection is rethrown as ConfigTypeException carrying the same key and
            // arguments.
            throw new ConfigTypeException( e.getKey(), e.getArgs(), e );
        }
    }
    
    /**
     * Parses text with the simple type, then converts the Xerces value to the declared Java class;
     * any class not matched below is returned exactly as Xerces produced it.
     */
    public Object validate( String content )
        throws ConfigServiceException
    {
        if ( m_xsSimpleType == null )
        {
            m_xsSimpleType = buildSimpleType();
        }
        
        if ( content == null )
        {
            throw new ConfigServiceException( "ad-validate-content-is-null", new Object[] { content } );
        }
        
        if ( m_type == IAttributeMap.class || m_type == IAttributeList.class )
        {
            throw new ConfigServiceException( "ad-validate-content-invalid-type" );
        }
              
        try
        {
            Object value = m_xsSimpleType.validate( content, new ValidationState(), new ValidatedInfo() );
            
            if ( getType() == Integer.class )
            {
                // The Xerces value goes through its text form into a BigDecimal, then intValue:
                // "42" becomes Integer 42, a fraction such as "12.7" is truncated to 12, and a
                // value beyond int range keeps only its low 32 bits.
                BigDecimal converted = new BigDecimal( value.toString() );
                value = new Integer( converted.intValue() );
            }
            else if ( getType() == Long.class )
            {
                BigDecimal converted = new BigDecimal( value.toString() );
                // Same route for Long via longValue, which truncates fractions and keeps only the
                // low 64 bits.
                value = new Long( converted.longValue() );
            }
            else if ( getType() == BigDecimal.class )
            {
                value = new BigDecimal( value.toString() );
            }
            else if ( getType() == IConfigElement.class )
            {
                // Reference text is turned into an element name with Util.url2Name and wrapped in
                // a ConfigReference bound to this server.
                value = new ConfigReference( Util.url2Name( (String)value ), m_configServer );
            }
            else if ( getType() == byte[].class )
            {
                // Hex text becomes bytes, for example "0A1F" gives the two bytes 0x0A and 0x1F.
                value = HexBin.decode( value.toString() );
            }
            else if ( getType() == Date.class )
            {
                // The cast requires the Xerces value to be an int array; that is not caught here,
                // so a ClassCastException from it propagates unwrapped.
                value = Util.convertToDate( (int[])value );

            }
                        
            return value;
        }
        catch ( InvalidDatatypeValueException e )
        {
            throw new ConfigTypeException( e.getKey(), e.getArgs(), e );
        }
    }

    /**
     * Mirror of init: writes the description, the type name only when set, and the properties and
     * nested descriptions into freshly created nested sets; any failure is rethrown unchecked with
     * key "ad-to-attr-set-failed".
     */
    public void toAttributeSet( IAttributeSet attrSet )
    {
        try
        {
			// Description
			attrSet.setStringAttribute( DESCRIPTION_ATTRIBUTE, getDescription() );

			// Type value
			if ( getType() != null )
			{
				attrSet.setStringAttribute( TYPE_ATTRIBUTE, getType().getName() );
			}

			// Properties
			IAttributeSet attributeProperties = attrSet.createAttributeSet( PROPERTIES_ATTRIBUTE );
			m_properties.toAttributeSet( attributeProperties );
			
			// Attribute description map
			IAttributeSet attributeAttributeDescriptions = attrSet.createAttributeSet( ATTRIBUTE_DESCRIPTIONS_ATTRIBUTE );
			m_attributeDescriptions.toAttributeSet( attributeAttributeDescriptions );
        }
        catch ( Exception e)
        {
            throw new ConfigServiceRuntimeException( "ad-to-attr-set-failed", e );
        }
    }

    /**
     * Builds an anonymous restriction of the built-in XML Schema type named by
     * "mx.config.simpleTypeName", then copies each facet property that is present into an XSFacets
     * and sets its bit. The missing-name exception is caught by the generic handler below and
     * rewrapped as "ad-build-simple-type-failed"; only facet errors reported by Xerces become
     * ConfigTypeException.
     */
    protected XSSimpleType buildSimpleType() throws ConfigServiceException
    {
        try
        {
			XSSimpleType simpleType;

			Object tmp;

            PropertyMapImpl properties = m_properties;
			tmp = properties.getProperty( "mx.config.simpleTypeName" );
			if ( tmp == null )
            {
                throw new ConfigServiceException( "ad-build-simple-type-not-atomic" );
            }
			String simpleTypeName = ( String ) tmp;
            XSSimpleType baseType = SchemaDVFactory.getInstance().getBuiltInType( simpleTypeName );
            simpleType = SchemaDVFactory.getInstance().createTypeRestriction( null, null, ( short ) 0, baseType, null );

            Object property = null;

            XSFacets facets = new XSFacets();
            // Bit mask telling applyFacets which facet fields to read; for example, with only
            // whiteSpace and length present it equals FACET_WHITESPACE | FACET_LENGTH.
            short presentFacets = 0;

            property = properties.getProperty( "mx.config.whiteSpace" );
            if ( property != null )
            {
                // Length, digit and whitespace facets must be stored as Long; any other class
                // fails the cast and ends in the generic failure.
                facets.whiteSpace = ((Long)property).shortValue();
                presentFacets |= XSSimpleType.FACET_WHITESPACE;
            }

            property = properties.getProperty( "mx.config.length" );
            if ( property != null )
            {
                facets.length = ((Long)property).intValue();
                presentFacets |= XSSimpleType.FACET_LENGTH;
            }

            property = properties.getProperty( "mx.config.minLength" );
            if ( property != null )
            {
                facets.minLength = ((Long)property).intValue();
                presentFacets |= XSSimpleType.FACET_MINLENGTH;
            }

            property = properties.getProperty( "mx.config.maxLength" );
            if ( property != null )
            {
                facets.maxLength = ((Long)property).intValue();
                presentFacets |= XSSimpleType.FACET_MAXLENGTH;
            }

            property = properties.getProperty( "mx.config.totalDigits" );
            if ( property != null )
            {
                facets.totalDigits = ((Long)property).intValue();
                presentFacets |= XSSimpleType.FACET_TOTALDIGITS;
            }

            property = properties.getProperty( "mx.config.fractionDigits" );
            if ( property != null )
            {
                facets.fractionDigits = ((Long)property).intValue();
                presentFacets |= XSSimpleType.FACET_FRACTIONDIGITS;
            }

            // The pattern list holds attribute maps, each giving one regex under
            // "mx.config.regex.pattern"; for example, "[a-z]+" and "[0-9]+" become
            // "[a-z]+|[0-9]+". An empty list leaves pattern null but still sets the bit.
            property = properties.getProperty( "mx.config.pattern" );
            if ( property != null )
            {
                AttributeListImpl enumerationDesc = (AttributeListImpl)property;
                
                for ( ListIterator iterator = enumerationDesc.listIterator(); iterator.hasNext(); )
                {
                    AttributeMapImpl regexDesc = (AttributeMapImpl)iterator.next();
                    
                    if ( facets.pattern == null )
                    {
                        facets.pattern = (String)regexDesc.getAttribute( "mx.config.regex.pattern" );
                    }
                    else
                    {
                        // Several patterns are joined with "|" into one alternation, so a value
                        // matching any of them is accepted.
                        facets.pattern += "|" + (String)regexDesc.getAttribute( "mx.config.regex.pattern" );
                    }
                }

                presentFacets |= XSSimpleType.FACET_PATTERN;
            }

            // Enumeration entries must be strings; the Vector is created on the first entry and
            // each value is appended in list order.
            property = properties.getProperty( "mx.config.enumeration" );
            if ( property != null )
            {
                AttributeListImpl enumerationDesc = (AttributeListImpl)property;
                
                for ( ListIterator iterator = enumerationDesc.listIterator(); iterator.hasNext(); )
                {
                    String enumeration = (String)iterator.next();
                    
                    if ( facets.enumeration == null )
                    {
                        facets.enumeration = new Vector();
                    }
                    
                    facets.enumeration.add( enumeration );
                }
                
                presentFacets |= XSSimpleType.FACET_ENUMERATION;
            }

            // Bounds are passed as text so Xerces parses them against the base type, for example
            // Long 100 becomes "100"; any property class works this way.
            property = properties.getProperty( "mx.config.maxInclusive" );
            if ( property != null )
            {
                facets.maxInclusive = property.toString();
                presentFacets |= XSSimpleType.FACET_MAXINCLUSIVE;
            }

            property = properties.getProperty( "mx.config.maxExclusive" );
            if ( property != null )
            {
                facets.maxExclusive = property.toString();
                presentFacets |= XSSimpleType.FACET_MAXEXCLUSIVE;
            }

            property = properties.getProperty( "mx.config.minExclusive" );
            if ( property != null )
            {
                facets.minExclusive = property.toString();
                presentFacets |= XSSimpleType.FACET_MINEXCLUSIVE;
            }

            property = properties.getProperty( "mx.config.minInclusive" );
            if ( property != null )
            {
                facets.minInclusive = property.toString();
                presentFacets |= XSSimpleType.FACET_MININCLUSIVE;
            }

            // A new validation state is created for each build.
            ValidationContext validationContext = new ValidationState();
            
			simpleType.applyFacets( facets, presentFacets, ( short ) 0, validationContext );

            return simpleType;
        }
        catch ( InvalidDatatypeFacetException e )
        {
            throw new ConfigTypeException( e.getKey(), e.getArgs(), e );
        }
        catch ( Exception e )
        {
            throw new ConfigServiceException( "ad-build-simple-type-failed", e );
        }
    }

    /**
     * Passes the owner down to the nested description map before recording it here, so nested
     * descriptions share the same owner; passing null clears the owner at both levels.
     */
    protected void setOwner( IConfigType configType) throws ConfigServiceException
    {
        if ( m_owner != null && configType != null )
        {
            new ConfigServiceException( "ad-set-owner-already-owned", new Object[] { configType.getName(), m_owner.getName() } );
        }

        m_attributeDescriptions.setOwner( configType );            

        m_owner = configType;
    }
}
