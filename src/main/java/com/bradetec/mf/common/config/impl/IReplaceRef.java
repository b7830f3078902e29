package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.Reference;

/**
 * Maps element names to other names (e.g. storage names to logical ones).
 */
public interface IReplaceRef
{
    public Reference replace(Reference ref);

    /**
     * The same mapping for a bare element name, as NextVersionToken uses it.
     */
    public String replace(String name);
}
