package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;

/**
 * A folder of the logical view: holds folders and links.
 */
public interface IFolder extends IViewElement
{
    /**
     * The names of the folders and links in this folder.
     */
    public String[] list();

    /**
     * The folder or link of that name (any case); null when there is none.
     */
    public IViewElement getViewElement(String name) throws ViewException;

    /**
     * Names are matched without regard to case, as for all view elements.
     */
    public void createFolder(String name) throws ViewException, ConfigException;

    /**
     * Creates a link to a stored element (complex: to a storage directory holding a configuration
     * of several elements).
     */
    public void link(String name, String linkedObjectName, boolean complex) throws ViewException, ConfigException;
}
