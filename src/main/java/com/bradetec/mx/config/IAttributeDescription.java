package com.bradetec.mx.config;

import java.util.Set;

/**
 * The description of an attribute in a config type: its Java type, its properties (facets,
 * defaults, ...) and, for maps and lists, the descriptions of its members.
 */
public interface IAttributeDescription extends Cloneable
{
    /** The maxOccurs property of a list or map member that may occur any number of times. */
    public static final Long LENGTH_UNBOUNDED = Long.valueOf(-1);

    /**
     * Public so that copies can be made outside the package. AttributeDescriptionMapImpl.clone
     * copies each member through this method.
     */
    public Object clone();

    public Class getType();

    public Object getProperty(String propertyName);

    public Set getPropertyNames();

    /**
     * Looks up a direct member by name. The path form below reaches nested members.
     */
    public IAttributeDescription getAttributeDescription(String attributeName);

    public IAttributeDescription getAttributeDescription(IConfigPath path);

    /**
     * Names of the direct members only, for map and list descriptions.
     */
    public Set getAttributeDescriptionNames();

    /** Checks a value against this description; throws if it does not meet it. */
    public void validate(Object value) throws ConfigServiceException;

    /** Parses the lexical form of a value of this description into its Java value. */
    public Object validate(String content) throws ConfigServiceException;
}
