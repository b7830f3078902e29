package com.bradetec.mf.common.view;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.IDirElement;

/**
 * The logical view of the directory: a tree of folders and links to stored elements, kept in one
 * directory element.
 */
public interface IView
{
    /**
     * The directory element that holds the whole tree of this view.
     */
    public IDirElement getConfigElement();

    public IElementIdentity getIdentity();

    public IView getNextVersion(INextVersionToken token);

    public boolean hasRootFolder();

    public IFolder getRootFolder();

    /**
     * The folder or link at a full logical path ("/" is the root folder).
     */
    public IViewElement getElement(String name) throws ViewException, ConfigException;

    /**
     * Takes a full logical path, unlike IFolder.list, which lists its own folder.
     */
    public String[] list(String folderPath) throws ViewException, ConfigException;

    public void createFolder(String path) throws ViewException, ReadOnlyException, ConfigException;

    public void link(String name, String linkedObjectName, boolean complex) throws ConfigException, ViewException;

    public void delete(String name) throws ConfigException, ViewException;

    public void rename(String oldName, String newName) throws ViewException, ReadOnlyException, ConfigException;

    /**
     * The full logical paths of the links to linkedObjectName.
     */
    public String[] lookupLink(String linkedObjectName);

    /**
     * The meta attribute names defined for folders.
     */
    public IAttributeSetType getFolderAttributeSetType();

    /**
     * The meta attribute names defined for elements (links).
     */
    public IAttributeSetType getLinkAttributeSetType();

    /**
     * A view can be dirty while doneUpdate still has changes to return.
     */
    public boolean isDirty();

    /**
     * Ends an update and returns its changes; null when there are none.
     */
    public IDeltaView doneUpdate() throws ReadOnlyException;
}
