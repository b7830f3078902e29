package com.bradetec.mf.framework;

/**
 * A framework component that serves the whole domain under a global ID (the directory service's
 * "DIRECTORY SERVICE") besides its instance name.
 */
public interface IGlobalFrameworkComponent extends IFrameworkComponent
{
    /**
     * The ID the domain knows the component by, as opposed to its instance name.
     */
    public String getGlobalID();
}
