package com.zenvenix;

/**
 * Base class of the object-related ObjectStore exceptions.
 */
public class ObjectException extends ObjectStoreException {
    /**
     * Catching this type also catches every object-related exception that extends it.
     */
    public ObjectException(String message) {
        super(message);
    }
}
