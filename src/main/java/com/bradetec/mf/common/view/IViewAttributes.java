package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;

import java.util.HashMap;

/**
 * The string meta attributes of a view element. Their names are those defined for folders or
 * for elements (IView.getFolderAttributeSetType / getLinkAttributeSetType).
 */
public interface IViewAttributes
{
    /**
     * @exception ConfigException if name is not a defined meta attribute, or the view is read-only
     */
    public void setAttribute(String name, String value) throws ConfigException;

    /**
     * Name to value of the meta attributes that have a value.
     */
    public HashMap getAttributes();
}
