package com.bradetec.mx.config;

import java.util.List;

/**
 * A typed list of attribute values in a config element (simple values, nested maps and lists,
 * or references to other beans).
 */
public interface IAttributeList extends List, Cloneable
{
    /**
     * Redeclared public because Object.clone is protected.
     */
    public Object clone();

    /**
     * These typed methods can throw ConfigAttributeException. The inherited List methods cannot
     * throw checked exceptions, so failures there must be unchecked.
     */
    public void addAttribute(Object attributeValue) throws ConfigAttributeException;

    public void addAttribute(int index, Object attributeValue) throws ConfigAttributeException;

    public void setAttribute(int index, Object attributeValue) throws ConfigAttributeException;

    public void setAttribute(IConfigPath attributeName, Object attributeValue) throws ConfigAttributeException;

    public Object getAttribute(int index);

    public IAttributeMetaData getAttributeMetaData(int index);

    public Object getAttribute(IConfigPath attributeName);

    public IAttributeMetaData getAttributeMetaData(IConfigPath attributeName);

    /**
     * Overloads follow List: removal by index returns the removed value, removal by value returns
     * a boolean. An Integer argument selects the by-value form.
     */
    public Object removeAttribute(int index) throws ConfigAttributeException;

    public Object removeAttribute(IConfigPath attributeName) throws ConfigAttributeException;

    public boolean removeAttribute(Object attributeValue) throws ConfigAttributeException;

    /**
     * Adds the members of another attribute list rather than the list itself as one member.
     */
    public void addAttributes(IAttributeList attributes) throws ConfigAttributeException;

    public void addAttributes(int index, IAttributeList attributes) throws ConfigAttributeException;

    public boolean removeAttributes(IAttributeList attributes) throws ConfigAttributeException;

    public IAttributeDescription getAttributeDescription();

    public IAttributeMap createAttributeMap(String attributeName) throws ConfigAttributeException;

    public IAttributeList createAttributeList(String attributeName) throws ConfigAttributeException;

    /**
     * Checked separately from each add or set, so a list may be incomplete while it is being
     * built.
     */
    public void validateComplete() throws ConfigAttributeException;

    public String toXML();
}
