package com.bradetec.mf.common.config;

/**
 * A change of an element of the directory file system; it also gives the element's logical path.
 */
public interface IFSElementChange extends IElementChange
{
    /**
     * The element's logical name, not its storage name.
     */
    public String getLogicalPath();
}
