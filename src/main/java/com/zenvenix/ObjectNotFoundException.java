/*
 * Non-final object exception whose message is the constructor's string argument.
 */
package com.zenvenix;

public class ObjectNotFoundException extends ObjectException {

    public ObjectNotFoundException(String name) {
        super(name);
    }
}
