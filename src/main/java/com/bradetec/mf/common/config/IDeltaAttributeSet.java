package com.bradetec.mf.common.config;

/**
 * The changes made to one attribute set: deleted, modified and new attribute names, and the new
 * values (a nested IDeltaAttributeSet or IDeltaAttributeList for a changed nested set or list).
 */
public interface IDeltaAttributeSet
{
    public String[] getDeletedAttributesNames();

    /**
     * Names only; the value of each comes from getNewValue.
     */
    public String[] getModifiedAttributesNames();

    public String[] getNewAttributesNames();

    /**
     * The new value of a new or modified attribute.
     */
    public Object getNewValue(String attributeName) throws NotModifiedAttException;
}
