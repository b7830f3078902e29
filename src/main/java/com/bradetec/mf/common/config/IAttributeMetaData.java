package com.bradetec.mf.common.config;

/**
 * Facts about one attribute value.
 */
public interface IAttributeMetaData
{
    /**
     * True when the value comes from the template the element is subclassed from.
     */
    public boolean isFromTemplate();
}
