/*
 * Reports a link class or protocol name that has no implementation; the name is bracketed in the
 * message.
 */
package com.galletro.blackbird.nwlink;

public class ENwLinkInvalidClassException extends ENwLinkException {
    public ENwLinkInvalidClassException(String className) {
        super("invalid link class ["+className+"]");
    }
}
