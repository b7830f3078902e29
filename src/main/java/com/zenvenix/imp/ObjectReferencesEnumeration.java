package com.zenvenix.imp;

/**
 * interface for accessing lazy reference values in a sequential fashion.
 **/
public interface ObjectReferencesEnumeration {
    /**
     * see whether there are more elements in the enumeration
     **/
    boolean hasMoreElements();

    /**
     * gets the next element
     * 
     * @return the next object ref.
     **/
    int nextElement();

    /**
     * returns whether this is a lazy reference
     **/
    boolean isLazyRef();

    /**
     * returns the lazy reference type
     * 
     * @return the lazy reference type.
     **/
    ReferenceType getLazyRefType();

    /**
     * initializes the enumeration.
     * 
     * @param betIndex offset in array of ref being enumerated over.
     * @param elemNum  element number where this type field starts.
     **/
    void initialize(int betIndex, int elemNum);

    /**
     * resets the iteration.
     **/
    void reset();
}
