package com.bradetec.mf.common.config;

/**
 * A change of a configuration element a component registered interest in.
 */
public interface IElementChange
{
    /** The element after the change: the delta for a modification, else the whole element. */
    public IBasicElement getElement();

    /** 0 new element, 1 modified (the element is a delta), 2 deleted, 3 replaced. */
    public short getChangeType();
}
