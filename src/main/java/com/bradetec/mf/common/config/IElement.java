package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.query.AttributeName;

/**
 * A configuration element: an identity and a tree of attributes. Changes made to a writable
 * element are collected and handed over by doneUpdate.
 */
public interface IElement extends IBasicElement
{
    /**
     * The top-level attribute set.
     */
    public IAttributeSet getAttributes();

    /**
     * The value at a compound attribute name; an empty name gives the top-level set.
     */
    public Object getAttribute(AttributeName attributeName);

    /**
     * Setters of a read-only element throw ReadOnlyException.
     */
    public boolean isReadOnly();

    /**
     * True when the element is new or changed and doneUpdate was not called yet.
     */
    public boolean isDirty();

    /**
     * Ends an update: a new element returns itself, an existing one the delta of its changes. The
     * element is read-only afterwards.
     */
    public IBasicElement doneUpdate() throws ReadOnlyException;

    public IElement createWritableClone();

    public IElement createClone();

    /**
     * A writable copy that takes the given name, type and release version instead of this
     * element's.
     */
    public IElement createWritableClone(String elementName, String typeName, String releaseVersion);

    /**
     * Renames a new, writable element.
     */
    public void setName(String newName) throws ReadOnlyException;

    /**
     * Throws ReadOnlyException when the element is read-only.
     */
    public void removeSystemAttributes() throws ReadOnlyException, ConfigException;

    public String getArchiveName();

    public boolean isTemplate();

    public String getSuperElementName();

    public boolean isSuperElement();

    public boolean isSubclassedElement();

    public String[] getSubclassedList();

    public String getSuperToSubclassFrom();

    public IDeltaElement getSubclassingDelta();
}
