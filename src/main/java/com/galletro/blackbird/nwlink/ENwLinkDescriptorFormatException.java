/*
 * Reports a malformed link descriptor; the message holds the rejected string and the expected
 * protocol, address and property layout.
 */
package com.galletro.blackbird.nwlink;

public class ENwLinkDescriptorFormatException extends ENwLinkException {
    public ENwLinkDescriptorFormatException(String descriptor) {
        super("Invalid format of link descriptor {"+descriptor+"}. Descriptor must be of format '<protocol>://<address>&[prop=name]&...&[prop=name]'");
    }
}
