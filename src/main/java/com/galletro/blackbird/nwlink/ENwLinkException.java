/*
 * Base exception of the link package; it wraps either a cause or a plain message.
 */
package com.galletro.blackbird.nwlink;

import com.galletro.blackbird.sys.ESysException;

public class ENwLinkException extends ESysException {
    public ENwLinkException(Throwable cause) { super(cause); }
    public ENwLinkException(String message) { super(message); }
}
