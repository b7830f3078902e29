package com.bradetec.mf.comm;

/**
 * The listener of a global (domain-wide) component subscription, such as the Directory
 * Service's: told when another instance already holds the component's global subscription.
 */
public interface IGlobalComponentListener
{
    /** Another instance of the global component named componentName is connected already. */
    public void globalComponentAlreadyExists(String componentName);
}
