package com.bradetec.mf.common;

import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.INameChangeHandler;

/**
 * Registration for the change notifications of the directory file system: element changes by
 * logical path, and folder and element renames.
 */
public interface IDirectoryFileSystemNotifications
{
    /** Told about the changes of every element. */
    public void registerFSElementChangeHandler(IElementChangeHandler handler);

    /** Told about the changes of the element at a logical path. */
    public void registerFSElementChangeHandler(String elementPath, IElementChangeHandler handler);

    /**
     * Counterpart of the registration without a path. It does not remove registrations made for a
     * logical path.
     */
    public void unregisterFSElementChangeHandler(IElementChangeHandler handler);

    /**
     * Counterpart of the registration for one logical path. Pass the same path the handler was
     * registered with.
     */
    public void unregisterFSElementChangeHandler(String elementPath, IElementChangeHandler handler);

    /**
     * Told about folder and element renames.
     */
    public void registerNameChangeHandler(INameChangeHandler handler);

    public void unregisterNameChangeHandler(INameChangeHandler handler);
}
