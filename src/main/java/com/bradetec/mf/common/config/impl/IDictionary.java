package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;

/**
 * Name-to-value storage behind an attribute set; a typed one refuses names its type lacks.
 */
interface IDictionary
{
    int size();

    String[] attributes();

    Object[] values();

    /**
     * A typed dictionary throws AttributeSetTypeException here, and on put and remove, for a name
     * its type lacks.
     */
    Object get(String attName) throws AttributeSetTypeException;

    Object put(String attName, Object value) throws AttributeSetTypeException;

    Object remove(String attName) throws AttributeSetTypeException;

    /**
     * Called when the owning set is removed from its tree.
     */
    void delete();

    int estimateSize();
}
