package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;

/**
 * Holds the attributes of cached read-only elements, so the elements themselves can be kept light.
 */
public interface IElementCache
{
    public void storeAttributes(Element element);

    /**
     * Gives back the attributes kept by storeAttributes for this element.
     */
    public IAttributeSet getAttributes(Element element);
}
