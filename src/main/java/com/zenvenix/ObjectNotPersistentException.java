package com.zenvenix;

/**
 * <code>ObjectNotPersistentException</code> is thrown if an application attempts
 * an operation on a non-persistent object when a persistent object
 * is required.
 */
public final class ObjectNotPersistentException extends ObjectException {
    /**
     * The argument's toString runs at construction, so the argument must be non-null.
     */
    public ObjectNotPersistentException(Object nonPersistent) {
        super("A persistent object was required in this context, but the object: \"" + nonPersistent.toString() + "\" was not persistent.");
    }
}
