/*
 * Link exception that wraps a failed I/O operation together with a label naming the step that
 * failed.
 */
package com.galletro.blackbird.nwlink;

public class ENwLinkIOException extends ENwLinkException {
    public ENwLinkIOException(String whatFailed, Exception cause) {
        super(cause);
        this.whatFailed = whatFailed;
    }
    
    private String whatFailed;
}
