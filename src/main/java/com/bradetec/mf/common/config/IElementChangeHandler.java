package com.bradetec.mf.common.config;

/**
 * Told of changes of directory elements it registered for.
 */
public interface IElementChangeHandler
{
    /**
     * Receives each change of an element this handler registered for.
     */
    public void handleElementChange(IElementChange elementChange);
}
