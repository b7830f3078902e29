package com.zenvenix;

/**
 * Stands for a persistent object whose class is not registered in this program. Such an object
 * stays hollow; its type name can still be read.
 */
public abstract class UnregisteredType extends Persistent {

    /** The type name without the brackets of array dimensions. */
    public abstract String getBasicTypeName();

    /** The type name with the brackets of array dimensions. */
    public abstract String getTypeName();
}
