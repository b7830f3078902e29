/*
 * Supplies a fixed table of keyed message texts for web-service inbound delivery, WSDL lookup and
 * JMS property errors, which ProgressResources reads through getContents.
 */
package com.bradetec.net.http.ws;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

public class prBundle extends ProgressResources
{
    double versionNumber = 1.0;
    Locale theLocale;
    
    /**
     * Returns the shared static array itself rather than a copy, so every caller sees the same
     * rows.
     */
    public Object[][] getContents() { return contents; }
    /**
     * Each row pairs a lookup key with a TranslatableString whose {0}, {1} and {2} placeholders
     * are filled by argument position.
     */
    static final Object contents[][] = {
    {"CONFIGURED_URL_INVALID", new TranslatableString("Configured URL is not valid: {0}", "WSHttpProtocolHandler", 80.0D, "", true)}, 
    {"WS_INBOUND_UNDELIVERABLE_TO_JMS", new TranslatableString("Failed to deliver inbound WS message, code={0} and reason={1}.", "WSHttpProtocolHandler", 80.0D, "", true)},
    {"WS_INBOUND_NO_WSDL", new TranslatableString("Unable to locate WSDL for path={0}.", "WSHttpProtocolHandler", 80.0D, "", true)},
    {"WS_OUTBOUND_PROPERTY_INVALID_TYPE", new TranslatableString("Invalid Type for JMS Property {0}, expected {1}, found {2}.", "AddressingFromJMSHandler", 80.0D, "", true)},
    {"WS_INBOUND_INTERNAL_ERROR", new TranslatableString("Internal Server Error", "WSHttpProtocolHandler", 80.0D, "", true)}
    };
}
