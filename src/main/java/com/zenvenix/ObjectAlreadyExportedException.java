/*
 * Final object exception whose message is the constructor's string argument.
 */
package com.zenvenix;

public final class ObjectAlreadyExportedException extends ObjectException {

    public ObjectAlreadyExportedException(String name) {
        super(name);
    }
}
