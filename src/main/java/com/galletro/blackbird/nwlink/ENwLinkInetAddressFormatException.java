/*
 * Reports an address that could not be read as host:port, joining the address and a detail text
 * into the message.
 */
package com.galletro.blackbird.nwlink;

public class ENwLinkInetAddressFormatException extends ENwLinkException {
    public ENwLinkInetAddressFormatException(String address, String detail) {
        super("Inet Address {"+address+"} format error. " + detail);
    }
}
