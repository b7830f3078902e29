package com.bradetec.mf.common;

/**
 * Runtime data that can write itself as a fragment of an XML document.
 */
public interface IXMLFragment
{
    /**
     * Returns only a fragment, so the caller supplies the surrounding document.
     */
    public String toXMLFragment();
}
