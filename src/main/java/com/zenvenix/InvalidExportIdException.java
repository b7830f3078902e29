/*
 * Object exception whose message is just the string given to its constructor.
 */
package com.zenvenix;

public class InvalidExportIdException extends ObjectException {

    public InvalidExportIdException(String name) {
        super(name);
    }
}
