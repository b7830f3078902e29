package com.bradetec.mx.config;

import java.util.Map;
import java.util.Set;

/**
 * A typed map of named attributes in a config element; values are simple values, nested maps
 * and lists (IAttributeMap, IAttributeList) or references to other beans (IConfigBean).
 */
public interface IAttributeMap extends Map, Cloneable
{
    /**
     * Redeclared public because Object.clone is protected.
     */
    public Object clone();

    /**
     * Attributes are reached by plain name here, or by IConfigPath below for nested members.
     * getAttribute declares no exception, unlike the metadata lookup.
     */
    public Object getAttribute(String attributeName);

    public IAttributeMetaData getAttributeMetaData(String attributeName) throws ConfigAttributeException;

    /**
     * Typed setters can throw ConfigAttributeException; the inherited Map.put cannot throw checked
     * exceptions.
     */
    public void setAttribute(String attributeName, Object attributeValue) throws ConfigAttributeException;

    public Object removeAttribute(String attributeName) throws ConfigAttributeException;

    public Object getAttribute(IConfigPath attributeName);

    public IAttributeMetaData getAttributeMetaData(IConfigPath attributeName) throws ConfigAttributeException;

    public void setAttribute(IConfigPath attributeName, Object attributeValue) throws ConfigAttributeException;

    public Object removeAttribute(IConfigPath attributeName) throws ConfigAttributeException;

    /**
     * Returns the selection as a new attribute map, and is declared to throw nothing, unlike
     * removeAttributes.
     */
    public IAttributeMap getAttributes(Set attributeNames);

    public void setAttributes(IAttributeMap attributes) throws ConfigAttributeException;

    public IAttributeMap removeAttributes(Set attributeNames) throws ConfigAttributeException;

    public Set getAttributeNames();

    public IAttributeDescription getAttributeDescription();

    public IAttributeMap createAttributeMap(String attributeName) throws ConfigAttributeException;

    public IAttributeList createAttributeList(String attributeName) throws ConfigAttributeException;

    /**
     * The handback object is passed together with the listener. Registration here is per attribute
     * path within the map.
     */
    public void addConfigChangeListener(IConfigPath attributeName, IConfigChangeListener listener, Object handback)
        throws ConfigServiceException;

    public void removeConfigChangeListener(IConfigPath attributeName, IConfigChangeListener listener, Object handback)
        throws ConfigServiceException;

    /**
     * Checked separately from each set, so a map may be incomplete while it is being built.
     */
    public void validateComplete() throws ConfigAttributeException;

    public String toXML();
}
