package com.galletro.blackbird.sys;

/**
 * This class wraps a <code>Blackbird</code> exceptions.
 *
 */
public class ESysHnameFormatException extends ESysException {
    /**
     * Message embeds the rejected text.
     */
    public ESysHnameFormatException(String arg) {
        super("invalid format [" + arg + "]");
    }
}
