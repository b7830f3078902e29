package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;

import java.util.HashMap;

/**
 * A link of the logical view to a stored element, or (complex) to a storage directory.
 */
public interface ILink extends IViewElement
{
    /**
     * The storage name the link points to; IView.lookupLink maps it back to logical paths.
     */
    public String getLinkedObjectName();

    public boolean isComplex();

    /**
     * Makes the link complex: a link to an element of a storage directory that holds a
     * configuration of several elements.
     */
    public void setComplex() throws ConfigException;

    /**
     * The meta attributes of a complex link (folder meta attributes).
     */
    public HashMap getComplexAttributes();

    /**
     * Replaces the meta attributes of a complex link.
     */
    public void setComplexAttributes(HashMap attributes) throws ConfigException;
}
