package com.bradetec.mf.common.config;

/**
 * Identity of a named configuration entity (an element or a folder).
 */
public interface IIdentity
{
    /**
     * The full path name, e.g. "/a/b/element".
     */
    public String getName();

    /**
     * The path components of the name, e.g. {"a", "b", "element"}.
     */
    public String[] getNameComponents();
}
