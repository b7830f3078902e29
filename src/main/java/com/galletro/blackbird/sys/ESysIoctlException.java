package com.galletro.blackbird.sys;

/**
 * This class wraps a <code>Blackbird</code> exceptions.
 *
 */
public class ESysIoctlException extends ESysException {
    /**
     * Message embeds the failing detail.
     */
    public ESysIoctlException(String arg) {
        super("IOCTL exception [" + arg + "]");
    }
}
