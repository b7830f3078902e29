package com.bradetec.mf.common.config;

/**
 * A change handed to validators: the change type and element of IElementChange (0 created, 1
 * modified with a delta, 2 deleted) and the element as stored before the change.
 */
public interface IValidationElementChange extends IElementChange
{
    /**
     * The stored element before the change; null for a new element.
     */
    public IElement getBeforeImage();
}
