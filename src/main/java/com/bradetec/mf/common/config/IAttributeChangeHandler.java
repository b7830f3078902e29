package com.bradetec.mf.common.config;

/**
 * Told when a registered attribute, set or list changes or is deleted.
 */
public interface IAttributeChangeHandler
{
    /**
     * The item was changed; newValue is the new value, or an IDeltaAttributeSet /
     * IDeltaAttributeList for a changed set or list.
     */
    public void itemModified(Object newValue);

    /**
     * The item was deleted.
     */
    public void itemDeleted();
}
