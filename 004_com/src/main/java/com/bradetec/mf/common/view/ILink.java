package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;

import java.util.HashMap;

/**
 * A link of the logical view to a stored element, or (complex) to a storage directory.
 */
public interface ILink extends IViewElement
{
    public String getLinkedObjectName();

    public boolean isComplex();

    /**
     * The meta attributes of a complex link (folder meta attributes).
     */
    public HashMap getComplexAttributes();

    public void setComplexAttributes(HashMap attributes) throws ConfigException;
}
