/*
 * Signals that a link class, or its creation method, could not be loaded or reached.
 */
package com.galletro.blackbird.nwlink;

public class ENwLinkClassLoadException extends ENwLinkException {
    public ENwLinkClassLoadException(String message) {
        super(message);
    }
}
